package com.melbelix.ui.quiz;

import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.notice.impl.ActivityNoticeManager;
import com.melbelix.room.InWorld;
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
        InWorld in = InWorld.ui();   // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        host = in.host;
        frames = in.frames;
        player = in.player;
        player.setName2("ann");
        world = in.state;
        InWorld.start(world);    // the map is loaded: the world reads its messages
    }

    @After
    public void tearDown() throws Exception {
        ActivityNoticeManager.getInstance().release();   // the quiz this test opened listens to it
        host.uninstall();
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
