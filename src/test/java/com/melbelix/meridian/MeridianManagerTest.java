/*
 * Drives a MeridianManager directly and through the role dialog, feeding it hand-built server
 * frames and reading back what it sends. The first test checks the session request, the sorting of
 * a 1751 list into a type list, and how a refused 1752 upgrade is reported. The second test wires
 * the manager into GameState, loads a one-meridian list and fires the dialog's train event to see
 * which level is requested. Every event the manager fires is recorded in a shared list.
 */
package com.melbelix.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.alveza.EngineListener;
import com.alveza.message.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.melbelix.entity.GameRole;
import com.alveza.message.NetHost;
import org.junit.After;
import java.lang.reflect.Field;
import com.melbelix.meridian.ui.MeridianPanel;
import com.melbelix.ui.roleinfo.RoleStatUI;

/**
 * Meridians: the role dialog's meridian tab trains the picked meridian, the session request, the 1751 list sorted into
 * type lists, and a refused 1752 upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class MeridianManagerTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private MeridianManager meridians;
    /**
     * Each event the manager fires is recorded as its id, a space and its source's string form, so
     * a test can compare the whole event history as one list string.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        // A fresh manager per test keeps lists and listeners from carrying over; the listener
        // returns true for every event.
        meridians = new MeridianManager();
        meridians.addListener(new EngineListener() {
            public boolean onEngineEvent(Object source, int id) {
                heard.add(id + " " + source);
                return true;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The panel bound to this manager and the role dialog singleton are released before the
        // host is uninstalled, so the next test builds new ones.
        MeridianPanel.release(meridians);
        RoleStatUI.destroyInstance();
        host.uninstall();
    }

    @Test
    public void theListIsSortedByTypeAndARefusedUpgradeOnlyReportsItsText() throws Exception {
        meridians.onSessionReady(null);
        // Session ready sends a 1751 request with no body bytes, which available() of 0 confirms.
        assertEquals(0, frames.next(1751).available());

        Message2 list = SentFrames.incoming(1751);
        list.writeByte(10);
        list.writeByte(1);
        list.writeShort(201);
        list.writeString("Ren");
        // The byte after the name is the meridian type: 2 routes this entry into the type-two
        // list, as 1 routes the other test's entry to the first tab.
        list.writeByte(2);
        list.writeBoolean(false);
        list.writeBoolean(false);
        list.switchToRead();
        meridians.onMessage(list);
        assertEquals(1, meridians.getTypeTwoList().size());
        // assertSame shows that the lookup by id 201 and the type list hold one shared object, not
        // two copies.
        assertSame(meridians.findMeridian((short) 201), meridians.getTypeTwoList().get(0));

        Message2 refused = SentFrames.incoming(1752);
        refused.writeShort(201);
        refused.writeInt(35);
        refused.writeBoolean(false);
        refused.writeString("not enough gold");
        refused.switchToRead();
        meridians.onMessage(refused);
        // A refused upgrade fires exactly one event, whose source is the server's text, and the
        // frame's int 35 is still applied as the main role's gold.
        assertEquals("[1111101 not enough gold]", heard.toString());
        assertEquals(35, GameSession.getInstance().getMainRole().getGold());
    }

    @Test
    public void theRoleDialogsMeridianTabTrainsThePickedMeridian() throws Exception {
        // GameState's private module fields are set by reflection so the role dialog reads this
        // test's manager and the props singleton.
        Field module = GameState.class.getDeclaredField("meridianManager");
        module.setAccessible(true);
        module.set(GameState.getGameState(), meridians);
        Field props = GameState.class.getDeclaredField("propsManager");
        props.setAccessible(true);
        props.set(GameState.getGameState(), com.melbelix.props.PropsManager.getInstance());
        // Any panel or dialog left by an earlier test is dropped first, so the dialog is built
        // against the manager set above.
        MeridianPanel.release(null);
        RoleStatUI.destroyInstance();
        com.alveza.android.asset.AssetLoader.install();   // the meridian chart's packaged art
        Message2 list = SentFrames.incoming(1751);
        list.writeByte(10);
        list.writeByte(1);
        list.writeShort(101);         // level 1 of meridian 1, type 1 (the first tab)
        list.writeString("Du");
        list.writeByte(1);
        list.writeBoolean(false);
        list.writeBoolean(false);
        list.switchToRead();
        meridians.onMessage(list);

        GameClient.getInstance().setSpeed((byte) 3);          // the role dialog at its meridian tab
        assertTrue(RoleStatUI.getInstance().isShowing());
        RoleStatUI.getInstance().onEngineEvent(null, 100);    // train
        // Training asks for the next level: 101 is listed, so the 1752 request carries 102.
        assertEquals(102, frames.next(1752).readShort());
    }
}
