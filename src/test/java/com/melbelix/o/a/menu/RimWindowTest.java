package com.melbelix.o.a.menu;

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
import com.alveza.o.widget.TabbedPanel;
import com.alveza.ui.ComponentContainer;
import com.alveza.o.widget.MultiTapTextField;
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
import com.melbelix.g.mail.MailManagerTest;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The surroundings window: the nearby players' page asked for and listed, and a trade asked of one of them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailManagerTest.MeasuredPaint.class)   // fonts with a height: the page holds as many rows as fit
public class RimWindowTest {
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
        MailManagerTest.MeasuredPaint.measure();
    }

    @After
    public void tearDown() throws Exception {
        MailManagerTest.MeasuredPaint.restore();
        RimWindow.reset();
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
    public void nearbyPlayersArePagedAndOneIsAskedToTrade() throws Exception {
        RimWindow.getInstance().refresh();     // the HUD's surroundings button
        Field screen = RimWindow.class.getDeclaredField("screen");
        screen.setAccessible(true);
        TabbedPanel tabs = (TabbedPanel) screen.get(RimWindow.getInstance());
        tabs.onEngineEvent(tabs, 100000995);   // the players' tab
        DataInputStream page = frames.next(1599);
        assertEquals(0, page.readShort());
        assertTrue(page.readByte() > 0);

        Message2 players = SentFrames.incoming(1603);
        players.writeShort(1);
        players.writeByte(1);
        players.writeLong(31L);
        players.writeString("kim");
        players.writeByte(1);
        players.writeByte(4);
        players.writeByte(2);
        players.writeByte(9);
        players.writeShort(40);
        players.writeShort(6);
        players.switchToRead();
        world.getTeamManager().onMessage(players);
        Field list = RimWindow.class.getDeclaredField("entryList");
        list.setAccessible(true);
        assertEquals(1, ((ComponentContainer) list.get(RimWindow.getInstance())).getChildCount());

        Component2 row = ((ComponentContainer) list.get(RimWindow.getInstance())).getChild(0);
        RimWindow.getInstance().onEngineEvent(row, 445985);   // a tap on the row: the actions on that player
        button(9832).fireAction();             // trade
        DataInputStream trade = frames.next(3704);
        assertEquals(31L, trade.readLong());
    }
}
