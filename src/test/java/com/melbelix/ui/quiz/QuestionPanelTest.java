package com.melbelix.ui.quiz;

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
import com.melbelix.notice.impl.ActivityNoticeManager;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quiz: the questions open it, an unanswered question is not submitted, the last answer reports the score. */
@RunWith(RobolectricTestRunner.class)
public class QuestionPanelTest {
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
    }

    @After
    public void tearDown() throws Exception {
        ActivityNoticeManager.getInstance().release();   // the quiz this test opened listens to it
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

    private static void question(Message2 m, int id, String text, int right) {
        m.writeInt(id);
        m.writeString(text);
        m.writeByte(3);
        m.writeString("red");
        m.writeString("green");
        m.writeString("blue");
        m.writeByte(right);
    }

    @Test
    public void twoAnswersAreScoredAndReported() throws Exception {
        Message2 quiz = SentFrames.incoming(3404);
        quiz.writeBoolean(true);
        quiz.writeShort(9);
        quiz.writeByte(2);
        question(quiz, 100, "sky?", 2);
        question(quiz, 101, "grass?", 1);
        quiz.switchToRead();
        ActivityNoticeManager.getInstance().onMessage(quiz);   // opens the quiz (GameClient.killPlayer)

        button(101).fireAction();              // nothing chosen: a notice only
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();
        button(10002).fireAction();            // blue: right
        button(101).fireAction();
        assertTrue(frames.quiet());
        button(10000).fireAction();            // red: wrong
        button(101).fireAction();
        DataInputStream report = frames.next(1339);
        assertEquals(7L, report.readLong());
        assertEquals(9, report.readShort());
        assertEquals(50, report.readByte());
        assertEquals(1, report.readByte());
    }
}
