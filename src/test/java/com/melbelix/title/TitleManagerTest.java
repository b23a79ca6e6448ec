package com.melbelix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.alveza.EngineListener;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.melbelix.title.achieve.TitleAchieve;
import com.melbelix.ui.roleinfo.RoleStatUI;
import com.melbelix.ui.widget.PagedListPanel;
import org.robolectric.RobolectricTestRunner;

/**
 * Titles: the role dialog's title page (the worn title, a picked title's details asked for and shown, the worn title's
 * button), the 1552 list and current title, the 1517/1525 requests, and the expired / unknown title refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleManagerTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private TitleManager titles;
    private PlayerUnit player;
    private final List<Integer> events = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        // The refusal dialogs look at the engine's current state: an engine with none.
        InWorld.eventEngine();
        player = GameSession.getInstance().getMainRole();
        TitleManager.getInstance().release();
        titles = TitleManager.getInstance();
        titles.addListener(new EngineListener() {
            public boolean onEngineEvent(Object source, int id) {
                events.add(Integer.valueOf(id));
                return true;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        titles.release();
        TitleAchieve.reset();         // listens to this test's title manager
        RoleStatUI.destroyInstance();
        host.uninstall();
    }

    private static void title(Message2 m, long id, String text, long expiresAt) {
        m.writeLong(id);
        m.writeString(text);
        m.writeBoolean(expiresAt != 0L);
        if (expiresAt != 0L) {
            m.writeLong(expiresAt);
        }
        m.writeBoolean(true);
        m.writeInt(2);
        m.writeBoolean(false);
        m.writeInt(5);
    }

    /** 1552: "Hero" (11, worn) and "Old" (12, expired at game time 1). */
    private static Message2 list() {
        Message2 list = SentFrames.incoming(1552);
        list.writeShort(2);
        title(list, 11L, "Hero", 0L);
        title(list, 12L, "Old", 1L);
        list.writeBoolean(true);
        list.writeLong(11L);
        list.switchToRead();
        return list;
    }

    /** The role dialog opened at its title page after the 1552 list (a role named "me" wearing "Hero"). */
    private void titlePage() throws Exception {
        Field props = GameState.class.getDeclaredField("propsManager");
        props.setAccessible(true);
        props.set(GameState.getGameState(), com.melbelix.props.PropsManager.getInstance());
        TitleAchieve.reset();
        RoleStatUI.destroyInstance();
        player.setName2("me");
        titles.onMessage(list());
        GameClient.getInstance().setSpeed((byte) 5);           // the role dialog at its title page
        assertTrue(RoleStatUI.getInstance().isShowing());
    }

    /** The showing title row of this id, picked. */
    private static void pick(String id) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
            if (id.equals(((WrapperPanel) c).getPayload()) && c.isShowing()) {
                TitleAchieve.getInstance().show(c);
            }
        }
    }

    @Test
    public void theRoleDialogsTitlePageShowsTheWornTitleAndAsksForAPickedTitlesDetails() throws Exception {
        titlePage();
        Field current = TitleAchieve.class.getDeclaredField("currentLabel");
        current.setAccessible(true);
        assertTrue(((com.alveza.o.widget.IconLabel) current.get(TitleAchieve.getInstance())).getText().contains("Hero"));
        pick("11");                                            // the row picked
        RoleStatUI.getInstance().onEngineEvent(null, 100);     // details
        assertEquals(11L, frames.next(1518).readLong());
    }

    @Test
    public void theWornTitleIsKnownByItsTextNotByTheRolesName() throws Exception {
        titlePage();
        pick("11");                                            // "Hero", the worn one
        RoleStatUI.getInstance().onEngineEvent(null, 101);     // its wear / take off button: taken off
        assertEquals(11L, frames.next(1516).readLong());
    }

    @Test
    public void theDetailsWindowShowsTheTitlesDetails() throws Exception {
        titles.onMessage(list());
        TitleAchieve.getInstance();                            // listens to the title manager
        Message2 details = SentFrames.incoming(1553);          // "Hero": its label, no expiry, no values
        details.writeLong(11L);
        details.writeString("Hero");
        details.writeString("walks-a-lot");
        details.writeBoolean(false);
        details.writeByte(0);
        details.switchToRead();
        titles.onMessage(details);
        Field desc = TitleAchieve.class.getDeclaredField("descArea");
        desc.setAccessible(true);
        assertTrue(((PagedListPanel) desc.get(TitleAchieve.getInstance())).getListView().getText().contains("walks-a-lot"));
    }

    @Test
    public void theAchievementPageListsTheAchievementsOfThePackagedTree() throws Exception {
        AssetLoader.install();                                  // the packaged art and tables
        Field props = GameState.class.getDeclaredField("propsManager");
        props.setAccessible(true);
        props.set(GameState.getGameState(), com.melbelix.props.PropsManager.getInstance());
        TitleAchieve.reset();
        RoleStatUI.destroyInstance();
        titles.onSessionReady(GameState.getGameState());       // the tree is read as the world starts
        GameClient.getInstance().setSpeed((byte) 4);           // the role dialog at its achievement page
        List<String> rows = new ArrayList<String>();
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
            if (c.isShowing() && ((WrapperPanel) c).getPayload() instanceof DataNode) {
                rows.add(((DataNode) ((WrapperPanel) c).getPayload()).getText());
            }
        }
        assertEquals("[First steps]", rows.toString());
    }

    @Test
    public void theListSetsTheCurrentTitleAndOnlyALiveKnownTitleIsRequested() throws Exception {
        titles.onMessage(list());
        assertEquals(2, titles.getTitles().size());
        assertEquals("Hero", titles.getCurrentTitle().getText());

        titles.activateTitle(11L);
        assertEquals(11L, frames.next(1517).readLong());
        titles.activateTitle(12L);                 // expired: dropped locally, nothing sent
        assertNull(titles.findTitleById(12L));
        assertEquals("[211004]", events.toString());
        titles.activateTitle(99L);                 // unknown: a dialog only
        assertTrue(frames.quiet());

        titles.selectTitle(3);
        assertEquals(3, frames.next(1525).readInt());
    }

    @Test
    public void aRoleNotHereInA1551DoesNotStopTheLaterRolesTitles() throws Exception {
        Hero known = new Hero();
        known.setUid(42L);
        GameSession.getInstance().getRoleList().addLast(known);
        Message2 m = SentFrames.incoming(1551);
        m.writeByte(2);
        for (long uid = 41L; uid <= 42L; uid++) {          // 41 is not here, 42 is
            m.writeLong(uid);
            m.writeBoolean(true);
            m.writeString("Hero");
            m.writeBoolean(false);
            m.writeBoolean(false);
            m.writeInt(3);
        }
        m.switchToRead();
        titles.onMessage(m);
        GameSession.getInstance().getRoleList().remove(known);
        Field name = Hero.class.getDeclaredField("titleName");
        name.setAccessible(true);
        assertEquals("Hero", name.get(known));
    }
}
