package com.melbelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.melbelix.ChatPanel;
import com.melbelix.ViewIds;
import com.melbelix.battle.BattleState;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.relation.RelationModule;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat as the player meets it: the native chat input GongActivity hands to the client opens from the HUD's chat
 * button, a face picked from its face grid (animation 606935214) goes into the line, the line goes out as 1701, and a
 * server's 1701 line ends up among the HUD's chat lines; opened for a private chat, it sends to that player only.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatInputTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private ChatPanel input;

    @Before
    public void setUp() throws Exception {
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        AssetLoader.install();        // the face animation and its word list "face"
        set(GameState.class, GameState.getGameState(), "relationModule", new RelationModule());
        set(GameState.class, GameState.getGameState(), "battle", new BattleState());
        GameSession.getInstance().getMainRole().setName2("me");
        set(GameState.class, GameState.getGameState(), "chatModule", new ChatModule());
    }

    @After
    public void tearDown() throws Exception {
        Looper looper = input == null ? null : (Looper) get("looper");
        if (looper != null) {
            looper.quitSafely();      // the input's own thread, if a failure left its dialog open
        }
        host.uninstall();
    }

    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private Object get(String name) throws Exception {
        Field f = ChatPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(input);
    }

    /** The input's field once its thread has set it (up to 5 s). */
    private Object await(String name) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Object value = get(name);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError(name + " not set");
    }

    /** Runs a tap on the input's own thread, where its dialogs live, and waits for it. */
    private void onInputThread(final Runnable tap) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failed = new Throwable[1];
        new Handler((Looper) await("looper")).post(new Runnable() {
            public void run() {
                try {
                    tap.run();
                } catch (Throwable t) {
                    failed[0] = t;
                }
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
    }

    @Test
    public void aFacePickedAndTextTypedGoOutAndTheServersLineReachesTheHud() throws Exception {
        input = new ChatPanel(host);
        GameClient.getInstance().sendMessage(input);   // what GongActivity.startGame does
        GameClient.getInstance().zoomOut();            // the chat button
        final AlertDialog dialog = (AlertDialog) await("sendDialog");
        onInputThread(new Runnable() {
            public void run() {
                dialog.findViewById(ViewIds.imageButton).performClick();   // the face picker
            }
        });
        final AlertDialog faces = (AlertDialog) await("itemDialog");
        onInputThread(new Runnable() {
            public void run() {
                GridView grid = (GridView) faces.findViewById(ViewIds.grid);
                assertEquals(4, grid.getAdapter().getCount());             // one cell per face sequence
                grid.performItemClick(null, 1, 1);
                ((EditText) dialog.findViewById(ViewIds.inputField)).append(" hi");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        });
        DataInputStream sent = frames.next(1701);
        assertEquals(0, sent.readByte());
        assertEquals("/f2 hi", sent.readUTF());

        Message2 line = SentFrames.incoming(1701);
        line.writeByte(1);
        line.writeByte(0);
        line.writeString("hello");
        line.writeString("amy");
        line.switchToRead();
        GameState.getGameState().getMessageBox().onMessage(line);
        Field lines = GongTouchUI.class.getDeclaredField("chatLines");
        lines.setAccessible(true);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            String shown = Arrays.toString((String[]) lines.get(GameClient.getInstance()));
            if (shown.contains("amy") && shown.contains("hello")) {
                return;
            }
        }
        throw new AssertionError("HUD chat lines: " + Arrays.toString((String[]) lines.get(GameClient.getInstance())));
    }

    @Test
    public void aPrivateChatOpenedForAPlayerGoesToHimAlone() throws Exception {
        input = new ChatPanel(host);
        GameClient.getInstance().sendMessage(input);
        GameClient.getInstance().startWhisper("bob");   // "private chat" in a player's menu
        final AlertDialog dialog = (AlertDialog) await("sendDialog");
        onInputThread(new Runnable() {
            public void run() {
                ((EditText) dialog.findViewById(ViewIds.inputField)).append("psst");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        });
        DataInputStream sent = frames.next(1701);
        assertEquals(5, sent.readByte());
        assertEquals("psst", sent.readUTF());
        assertEquals("bob", sent.readUTF());
    }
}
