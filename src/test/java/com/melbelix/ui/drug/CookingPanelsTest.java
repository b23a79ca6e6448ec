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
import com.melbelix.room.DishModule;
import com.melbelix.room.SentFrames;
import com.melbelix.slot.HireManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** All 13 cooking panels as the NPC functions 10111..10123 open them: each lists the recipes of its own category. */
@RunWith(RobolectricTestRunner.class)
public class CookingPanelsTest {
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
        DishUI.clearInstance();
    }

    @After
    public void tearDown() throws Exception {
        DishUI.clearInstance();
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
    public void eachFunctionOpensThePanelOfItsCategory() throws Exception {
        DishModule dishes = world.getTradeManager();
        dishes.onSessionReady(world);          // attached at the world's first 1504
        HireManager.getInstance().rank = 1;
        for (int k = 0; k < 13; k++) {
            Message2 batch = SentFrames.incoming(1952 + 2 * k);   // one recipe of category k, id 20 + k
            batch.writeByte(1);
            batch.writeShort(20 + k);
            batch.writeString("dish " + k);
            batch.writeByte(2);
            batch.writeByte(1);
            batch.writeByte(0);
            batch.writeByte(0);
            batch.writeString("plain");
            batch.writeByte(1);
            batch.writeShort(0);
            batch.switchToRead();
            dishes.onMessage(batch);
        }
        for (int k = 0; k < 13; k++) {
            GongTouchUI.class.getMethod("openFunction" + (10111 + k)).invoke(GameClient.getInstance());
            boolean listed = false;
            for (Component2 row : ModeManager.getRootContainer().getChildrenOfType(WrapperPanel.class)) {
                listed |= Short.valueOf((short) (20 + k)).equals(((WrapperPanel) row).getPayload()) && row.isShowing();
            }
            assertTrue("function " + (10111 + k), listed);
        }
    }
}
