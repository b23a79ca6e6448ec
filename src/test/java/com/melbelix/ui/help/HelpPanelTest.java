package com.melbelix.ui.help;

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
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keyword help: a topic from the server opens it with its text, and a typed keyword is asked for through the chat command. */
@RunWith(RobolectricTestRunner.class)
public class HelpPanelTest {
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
        Method cache = GameState.class.getDeclaredMethod("setCacheMode", boolean.class);
        cache.setAccessible(true);
        cache.invoke(world, Boolean.FALSE);    // the map is loaded: the world reads its messages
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
    public void aTopicIsShownAndATypedKeywordIsAsked() throws Exception {
        Message2 topic = SentFrames.incoming(1602);
        topic.writeString("herbs");
        topic.writeInt(1);
        topic.writeString("where");
        topic.writeString("east of town");
        topic.writeInt(0);
        topic.switchToRead();
        world.onMessage(topic);
        HelpPanel help = HelpPanel.onTick();
        assertTrue(help.isShowing());
        String text = help.contentPanel4.getListView().getText();
        assertTrue(text, text.contains("east of town"));

        help.inputField.setText("");
        help.getLeftButton().fireAction();     // nothing typed: a notice, nothing asked
        assertTrue(frames.quiet());
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();
        help.inputField.setText("leek");
        help.getLeftButton().fireAction();
        assertEquals("leek", frames.next(1598).readUTF());   // the keyword query, through the chat command "@kw:"
    }
}
