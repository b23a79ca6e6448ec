package com.melbelix.ui.arena;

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
import com.alveza.ui.Component2;
import com.alveza.ui.Animation;
import com.alveza.ui.ModeManager;
import com.alveza.util.TaskQueue;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.alveza.o.widget.ToolBar;
import com.melbelix.g.mail.MailManagerTest;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The arena entry shows the ranking list: its first page asked for and filled. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailManagerTest.MeasuredPaint.class)   // fonts with a height: the list measures how many rows fit
public class ArenaRoleListPanelTest {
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
        player.setName2("ann");
        GameSession.getInstance().setMainRole(player);
        world = new GameState();
        GameState.setInstance(world);
        // The world builds its modules on the game queue once it starts.
        Method init = GameState.class.getDeclaredMethod("startInitTimer");
        init.setAccessible(true);
        init.invoke(world);
        TaskQueue.getGameQueue().processTasks();
        TaskQueue.getGameQueue().processTasks();
        Method cache = GameState.class.getDeclaredMethod("setCacheMode", boolean.class);
        cache.setAccessible(true);
        cache.invoke(world, Boolean.FALSE);    // the map is loaded: the world reads its messages
        ArenaRoleListPanel.release();
        MailManagerTest.MeasuredPaint.measure();
    }

    @After
    public void tearDown() throws Exception {
        MailManagerTest.MeasuredPaint.restore();
        ArenaRoleListPanel.release();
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
    public void theFirstPageIsAskedAndFilled() throws Exception {
        GameClient.getInstance().setPriority((byte) 0);     // the HUD's arena entry
        assertEquals(0, frames.next(2803).available());
        for (int i = 0; i < 20; i++) {
            Animation.scheduler.processTasks();    // the engine's frames: the list opens, then asks page 1
            Thread.sleep(50);
        }
        assertEquals(0, frames.next(2804).available());
        DataInputStream ask = frames.next(0x0AF5);
        assertEquals(0, ask.readShort());
        assertTrue(ask.readByte() > 0);        // as many rows as the opened list shows

        Message2 page = SentFrames.incoming(0x0933);
        page.writeShort(0);
        page.writeByte(1);
        page.writeString("kim");
        page.writeLong(900L);
        page.writeByte(1);
        page.switchToRead();
        world.getRankModule().onMessage(page);
        Field list = ArenaRoleListPanel.class.getDeclaredField("roleList");
        list.setAccessible(true);
        Field instance = ArenaRoleListPanel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ArenaRoleListPanel panel = (ArenaRoleListPanel) instance.get(null);
        assertTrue(panel.isShowing());
        assertEquals(1, ((ToolBar) list.get(panel)).getRowCount());
    }
}
