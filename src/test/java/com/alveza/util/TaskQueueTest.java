/*
 * Tests TaskQueue's timing and bookkeeping. It checks that a task waits one pass and its delay,
 * that a true result from execute queues the task again, that stopIfRunning drops it, that getSize
 * counts a task until it has run, and that a task already queued cannot be submitted again.
 */
package com.alveza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine, game and IO queues run every timer of the game (E1, E3, module timers). */
public class TaskQueueTest {

    /** Counts its runs; asks to be queued again while repeats are left. */
    private static final class Counter implements TaskAction {
        int runs;
        int repeats;

        /**
         * With repeats at 0 the first run returns false. With 10, the first ten runs return true
         * and the eleventh returns false.
         */
        public boolean execute(StateHolder holder) {
            runs++;
            return repeats-- > 0;
        }
    }

    @Test
    public void taskRunsOnlyOnceItsDelayHasPassedAndNotInTheSubmittingPass() throws Exception {
        TaskQueue queue = new TaskQueue(false);
        Counter now = new Counter();
        Counter later = new Counter();
        queue.submit(new StateHolder(now, 0));
        // The second argument is the delay; the 200 ms sleep below is longer than this task's 150.
        queue.submit(new StateHolder(later, 150));

        queue.processTasks();
        assertEquals("a task submitted before a pass waits for the next one", 0, now.runs);
        // The value returned is the wait until the next due task, which must fall in 1..150.
        int wait = queue.processTasks();
        assertEquals(1, now.runs);
        assertEquals(0, later.runs);
        assertTrue("the pass reports the time left to the next task: " + wait, wait > 0 && wait <= 150);

        Thread.sleep(200);
        queue.processTasks();
        assertEquals(1, later.runs);
        assertEquals("a task that returns false is not queued again", 1, now.runs);
    }

    @Test
    public void trueFromExecuteQueuesTheTaskAgainAndStopIfRunningCancelsIt() throws Exception {
        TaskQueue queue = new TaskQueue(false);
        Counter counter = new Counter();
        counter.repeats = 10;
        StateHolder holder = TaskQueue.obtainTask(counter, 0);
        queue.submit(holder);
        queue.processTasks();
        queue.processTasks();
        queue.processTasks();
        queue.processTasks();
        int runs = counter.runs;
        // Only a lower bound is checked, because how many runs fit in four passes depends on
        // timing.
        assertTrue("repeated at least twice: " + runs, runs >= 2);
        assertTrue(holder.isRunning());

        // Either the stop takes effect or the holder is already closed; both outcomes lead to it
        // being dropped.
        assertTrue(holder.stopIfRunning() || holder.isClosed());
        queue.processTasks();
        queue.processTasks();
        assertEquals("a closed task is dropped without running", runs, counter.runs);
        assertTrue("dropped tasks end idle", holder.isIdle());
    }

    /** ResourceUpdater stops its store queue once getSize() is 0: a task just submitted must count until it has run. */
    @Test
    public void aTaskCountsInTheSizeFromItsSubmitUntilItHasRun() {
        TaskQueue queue = new TaskQueue(false);
        Counter counter = new Counter();
        queue.submit(new StateHolder(counter, 0));
        // The task counts from submit, before any pass. Two passes are needed because a task
        // submitted before a pass waits for the next one.
        assertEquals(1, queue.getSize());
        queue.processTasks();
        queue.processTasks();
        assertEquals(1, counter.runs);
        assertEquals(0, queue.getSize());
    }

    @Test(expected = IllegalStateException.class)
    public void submittingAQueuedTaskTwiceFails() {
        TaskQueue queue = new TaskQueue(false);
        StateHolder holder = new StateHolder(new Counter(), 10);
        queue.submit(holder);
        // The holder is still queued, so this second submit must throw.
        queue.submit(holder);
    }
}
