package com.melbelix.ui.touch.army;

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
import com.alveza.ui.ModeManager;
import com.alveza.util.TaskQueue;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.alveza.o.widget.TabbedPanel;
import com.melbelix.net.UnionModule;
import com.melbelix.society.ui.SocietyRelationUI;
import com.melbelix.g.mail.MailManagerTest;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The union's army panel as the society window's union page opens it: its member tab asks for the members. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MailManagerTest.MeasuredPaint.class)   // fonts with a height: the member table measures its rows
public class ArmyPanelTest {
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
        SocietyRelationUI.resetInstance();
        MailManagerTest.MeasuredPaint.measure();
    }

    @After
    public void tearDown() throws Exception {
        MailManagerTest.MeasuredPaint.restore();
        SocietyRelationUI.resetInstance();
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
    public void theMemberTabAsksForTheMembers() throws Exception {
        Field joined = UnionModule.class.getDeclaredField("joined");   // the role is in a union (its 3101 info)
        joined.setAccessible(true);
        joined.set(world.getTaskManager(), Boolean.TRUE);
        GameClient.getInstance().showUnionInfo();
        Field tabs = ArmyPanel.class.getDeclaredField("tabs");
        tabs.setAccessible(true);
        Field panel = SocietyRelationUI.class.getDeclaredField("requestTab");
        panel.setAccessible(true);
        TabbedPanel strip = (TabbedPanel) tabs.get(panel.get(SocietyRelationUI.getInstance()));
        assertTrue(strip.isShowing());
        strip.onEngineEvent(strip, 100000995);   // the member tab
        assertEquals(0, frames.next(2404).available());
    }
}
