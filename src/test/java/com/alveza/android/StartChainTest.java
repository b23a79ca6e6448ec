/*
 * A Robolectric test of the engine start alone: EngineOnly replaces startGame with a flag, so
 * building it runs only the activity's own start. After that one pass, it checks that the
 * resource, storage, codec and event engine singletons exist, that the screen is landscape, and
 * that the engine sits in its loading state. It then checks that the codec's two transforms undo
 * each other, and how the back key's exit dialog behaves. Engine state is shared across tests, so
 * NetHost.reset runs before and after.
 */
package com.alveza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.alveza.EventEngine;
import com.alveza.LoadingState;
import com.alveza.codec.ByteCodec;
import com.alveza.engine.GameEngine;
import com.alveza.message.NetHost;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;

/** The engine part of the start (UEActivity.onCreate up to the loading screen) and the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartChainTest {

    /** The game's start (GongActivity.startGame) is not part of this chain. */
    public static class EngineOnly extends UEActivity {
        /**
         * Set only by the override below; shows the start chain reached startGame.
         */
        boolean started;

        /**
         * Records the call and does nothing more, so the game's own start stays out of the chain.
         */
        public void startGame() {
            started = true;
        }
    }

    @Before
    public void setUp() {
        NetHost.reset();   // start starts an engine only where no other test left one
    }

    @After
    public void tearDown() {
        // Leaves no engine behind for the next test, which then starts its own.
        NetHost.reset();
    }

    @Test
    public void onCreateBringsUpTheEngineWithTheLoadingScreenAndBackOpensTheExitDialog() throws Exception {
        // setup() drives the activity through create, start and resume.
        EngineOnly activity = Robolectric.buildActivity(EngineOnly.class).setup().get();
        // Runs the tasks the start posted to the main looper, so the checks below see their
        // effect.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.started);
        assertNotNull("AssetLoader installed", ResourceManager.getInstance());
        assertNotNull("SaveStorage registered", DataStore.getInstance());
        assertNotNull("ServiceRegistry installed the codec", ByteCodec.getInstance());
        assertNotNull(EventEngine.getHost());
        EventEngine engine = EventEngine.getInstance();
        assertNotNull("start2 ran", engine);
        // Follows from the w800dp-h480dp-land qualifier: 800 wide against 480 high.
        assertTrue(GameEngine.getInstance().getWidth() > GameEngine.getInstance().getHeight());
        assertTrue(engine.getCurrentState() instanceof LoadingState);
        // The current state must be the engine's own loading-state instance, not merely some
        // LoadingState.
        assertSame(engine.getLoadingState(), engine.getCurrentState());

        byte[] data = "session".getBytes("UTF-8");
        // transform followed by transformWithKey with key 1 must give back the original bytes.
        assertEquals("session", new String(ByteCodec.getInstance().transformWithKey(
                ByteCodec.getInstance().transform(data), 1), "UTF-8"));

        // Sent as a device would, a down then an up; the dialog is looked for only after both.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the exit dialog shows", dialog);
        assertTrue(dialog.isShowing());
        // Cancel only closes it; Home sends the user to the home screen (Exit ends the process: not pressed here)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        // Cancel starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A key up alone is enough here for a dialog to be the latest one, whose positive button
        // is Home.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Home is the intent with ACTION_MAIN and CATEGORY_HOME, which opens the home screen.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
