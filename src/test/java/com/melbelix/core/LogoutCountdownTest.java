package com.melbelix.core;

import static org.junit.Assert.assertTrue;

import com.alveza.message.Message2;
import com.alveza.util.TaskQueue;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The logout countdown: the server's 2313 without its "stay" flag counts the given seconds down in a dialog and
 * then logs out (2610); with the flag nothing happens.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutCountdownTest {
    private InWorld world;

    @Before
    public void setUp() throws Exception {
        world = new InWorld();
    }

    @After
    public void tearDown() throws Exception {
        world.close();
    }

    private static void countdown(boolean stay, int seconds) {
        Message2 m = SentFrames.incoming(2313);
        m.writeBoolean(stay);
        m.writeInt(seconds);
        m.switchToRead();
        GameState.getGameState().onMessage(m);
    }

    @Test
    public void theCountdownLogsOutWhenItEnds() throws Exception {
        countdown(true, 1);
        countdown(false, 1);
        TaskQueue.getEngineQueue().processTasks();
        assertTrue("logged out before the countdown ended", world.frames.quiet());
        // the engine loop's work: the dialog's countdown runs on the engine queue
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            TaskQueue.getEngineQueue().processTasks();
        }
        world.frames.next(2610);
        assertTrue("one logout only", world.frames.quiet());
    }
}
