package com.alveza.android.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alveza.EventEngine;
import com.alveza.GameState;
import com.alveza.android.StartChainTest;
import com.alveza.engine.GraphicsContext;
import com.alveza.input.KeyState;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Touches and keys given to the activity reach the current game state through the engine's input queue: down,
 * drag and up, the 1.5 s hold, and key down, the 1.5 s key repeat and key up (Android key codes mapped to the
 * engine's key ids).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class InputChainTest {

    /** A game state that writes down what input reaches it. */
    static final class Recorder extends GameState {
        final List<String> seen = new ArrayList<String>();

        private synchronized boolean add(String event) {
            seen.add(event);
            return true;
        }

        synchronized void clear() {
            seen.clear();
        }

        synchronized String events() {
            return seen.toString();
        }

        public boolean onMove(int x, int y) { return add("down " + x + "," + y); }
        public boolean onPress(int x, int y) { return add("drag " + x + "," + y); }
        public boolean onHover(int x, int y) { return add("up " + x + "," + y); }
        public boolean onRelease(int x, int y) { return add("hold " + x + "," + y); }
        public boolean isReleased(byte key) { return add("key down " + key); }
        public boolean isPressed(byte key) { return add("key repeat " + key); }
        public boolean isHeld(byte key) { return add("key up " + key); }
        public boolean processKeys(KeyState keys, int time) { return false; }
        public boolean onEngineEvent(Object source, int event) { return false; }
        public void onEvent(int id, Object data) { }
        public void onMessage(Message2 message) { }
        public void onStatus(int status) { }
        public void onError(int error) { }
        public void onOpen() { }
        public void onClose() { }
        public void onPostPaint(GraphicsContext g) { }
        public void drawForeground(GraphicsContext g) { }
        public void onLoad() { }
        public void onUnload() { }
        public void onPaint(GraphicsContext g) { }
        public void updateLogic() { }
    }

    private StartChainTest.EngineOnly activity;
    private Recorder state;

    @Before
    public void setUp() {
        NetHost.reset();
        activity = Robolectric.buildActivity(StartChainTest.EngineOnly.class).setup().get();
        state = new Recorder();
        EventEngine.getInstance().setState(state, false, true);
        for (long end = System.currentTimeMillis() + 5000; EventEngine.getInstance().getCurrentState() != state; pass(10))
            if (System.currentTimeMillis() > end) fail("the engine did not switch to the test state");
        pass(100);
    }

    @After
    public void tearDown() {
        NetHost.reset();
    }

    @Test
    public void touchesAndKeysReachTheGameStateInOrder() {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, 100, 50);
        touch(down, MotionEvent.ACTION_MOVE, 100, 50);   // no movement yet: dropped
        touch(down, MotionEvent.ACTION_MOVE, 120, 60);
        touch(down, MotionEvent.ACTION_UP, 120, 60);
        pass(200);
        assertEquals("[down 100,50, drag 120,60, up 120,60]", state.events());

        state.clear();
        touch(down, MotionEvent.ACTION_DOWN, 30, 40);
        await("hold 30,40");
        touch(down, MotionEvent.ACTION_UP, 30, 40);
        pass(200);
        assertEquals("[down 30,40, hold 30,40, up 30,40]", state.events());

        state.clear();
        key(true, KeyEvent.KEYCODE_DPAD_UP);
        await("key repeat 16");
        key(false, KeyEvent.KEYCODE_DPAD_UP);
        // a short press has no repeat; digit n is engine key n + 1
        key(true, KeyEvent.KEYCODE_5);
        key(false, KeyEvent.KEYCODE_5);
        pass(200);
        assertEquals("[key down 16, key repeat 16, key up 16, key down 6, key up 6]", state.events());
    }

    /** Events come some milliseconds apart, as from a device (the engine queue orders tasks by due time only). */
    private void touch(long downTime, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.onTouchEvent(e);
        e.recycle();
        pass(20);
    }

    private void key(boolean down, int code) {
        if (down) activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        else activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        pass(20);
    }

    /** Lets up to 3 s pass until the state has seen the event. */
    private void await(String event) {
        for (long end = System.currentTimeMillis() + 3000; !state.events().contains(event); pass(10))
            if (System.currentTimeMillis() > end) fail("no " + event + " in " + state.events());
    }

    /** Real time for the engine's threads, looper time for the main thread. */
    private static void pass(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
