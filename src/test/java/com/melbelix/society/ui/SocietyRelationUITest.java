package com.melbelix.society.ui;

import static com.melbelix.room.InWorld.button;
import static com.melbelix.room.InWorld.set;
import static com.melbelix.room.InWorld.tap;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.ToolBar;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.group.GroupModule;
import com.melbelix.relation.RelationModule;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The society dialog as the HUD opens it: the friend list paged by taps on its arrows, a number searched by taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // text is measured: the list counts the rows that fit, the buttons have a size
public class SocietyRelationUITest {
    private NetHost host;
    private SentFrames frames;
    private RelationModule relations;

    @Before
    public void setUp() throws Exception {
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        relations = new RelationModule();
        set("relationModule", relations);
        set("team", new GroupModule());
        SocietyRelationUI.resetInstance();
    }

    @After
    public void tearDown() throws Exception {
        SocietyRelationUI.resetInstance();   // listens to this test's modules
        host.uninstall();
    }

    private static Message2 friend(long userId, String name) {
        Message2 m = SentFrames.incoming(2400);
        m.writeLong(2L);
        m.writeLong(userId + 1000L);
        m.writeString(name);
        m.writeLong(userId);
        m.writeString("");
        m.writeByte(5);
        m.writeByte(1);
        m.writeByte(1);
        m.writeByte(0);
        m.writeBoolean(true);
        m.writeBoolean(false);
        m.switchToRead();
        return m;
    }

    @Test
    public void theFriendsArePagedAndANumberSearchedByTaps() throws Exception {
        relations.onSessionReady(GameState.getGameState());
        for (int i = 0; i < 12; i++) {
            relations.onMessage(friend(100L + i, "f" + i));   // more friends than a page shows
        }
        while (ModeManager.getActiveDialog() != null) {
            ((PopupPanel) ModeManager.getActiveDialog()).dismiss();   // each "friend added" notice read
        }
        GameClient.getInstance().setFlags((byte) 0);       // the society dialog at its relation lists
        InWorld.settle();
        Field lists = SocietyRelationUI.class.getDeclaredField("lists");
        lists.setAccessible(true);
        ToolBar friends = ((ToolBar[]) lists.get(SocietyRelationUI.getInstance()))[0];
        String top = friends.getRowKey(0);
        tap(button(9880108));                  // the next page
        assertEquals("f9", friends.getRowKey(0));
        tap(button(9880107));                  // and back
        assertEquals(top, friends.getRowKey(0));

        Message2 search = SentFrames.incoming(2481);   // the server lets the player search a role by number
        search.writeBoolean(true);
        search.switchToRead();
        relations.onMessage(search);
        InWorld.settle();
        Field field = SocietyRelationUI.class.getDeclaredField("searchField");
        field.setAccessible(true);
        ((MultiTapTextField) field.get(SocietyRelationUI.getInstance())).setText("123");
        tap(button(9880120));                  // search
        assertEquals(0, frames.next(1911).available());
    }
}
