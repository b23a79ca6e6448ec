package com.melbelix.ui.drug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.alveza.EventEngine;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.alveza.util.TaskQueue;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.SentFrames;
import com.melbelix.slot.HireManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home list as the NPC function 10066 opens it: a friend chosen from it, that friend's home is asked to open. */
@RunWith(RobolectricTestRunner.class)
public class RankPanelTest {
    private NetHost host;
    private SentFrames frames;
    private PlayerUnit player;
    private GameState world;

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        frames = SentFrames.install();
        AssetLoader.install();                 // the packaged art
        Constructor<EventEngine> engine = EventEngine.class.getDeclaredConstructor();
        engine.setAccessible(true);
        Field instance = EventEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, engine.newInstance());
        GameClient.setInstance(new GongTouchUI());
        AndroidImage.initialize();
        GameRole.srv = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
        world = new GameState();
        GameState.setInstance(world);
        // The world builds its modules on the game queue once it starts.
        Method init = GameState.class.getDeclaredMethod("startInitTimer");
        init.setAccessible(true);
        init.invoke(world);
        TaskQueue.getGameQueue().processTasks();
        TaskQueue.getGameQueue().processTasks();
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    private static IconLabel button(int actionId) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(IconLabel.class)) {
            if (((IconLabel) c).onStop() == actionId && c.isShowing()) {
                return (IconLabel) c;
            }
        }
        throw new AssertionError("no button " + actionId);
    }

    @Test
    public void aChosenFriendsHomeIsVisited() throws Exception {
        Message2 friend = SentFrames.incoming(2400);   // a friend record: group 2, role 1056, user 56
        friend.writeLong(2L);
        friend.writeLong(1056L);
        friend.writeString("amy");
        friend.writeLong(56L);
        friend.writeString("note");
        friend.writeByte(2);
        friend.writeByte(3);
        friend.writeByte(4);
        friend.writeByte(0);
        friend.writeBoolean(true);
        friend.writeBoolean(false);
        friend.switchToRead();
        world.getRelationModule().onMessage(friend);

        ((GongTouchUI) GameClient.getInstance()).openFunction10066();
        RankPanel panel = null;
        for (int i = 0; i < ModeManager.getRootContainer().getChildCount(); i++) {
            if (ModeManager.getRootContainer().getChild(i) instanceof RankPanel) {
                panel = (RankPanel) ModeManager.getRootContainer().getChild(i);
            }
        }
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();   // the "friend added" notice
        for (Component2 row : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
            if (((WrapperPanel) row).getGap() == 10001) {
                ModeManager.setFocusedComponent(row);   // the friend's row (row 0 is the module's own entry)
            }
        }
        panel.onEngineEvent(null, 101);
        DataInputStream visit = frames.next(2700);
        assertEquals(1056L, visit.readLong());
        assertEquals(7L, visit.readLong());
    }
}
