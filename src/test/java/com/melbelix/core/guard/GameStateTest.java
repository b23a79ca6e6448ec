/*
 * Drives a GameState directly with server frames and checks which message ids reach a registered
 * recording module, and when. setUp installs a network host and frame recorder, swaps the static
 * IO queue for one that never runs, and sets up a client and main role. It also forces the
 * first-entry flag and the wait dialog so that the 1504 reply acts as a first entry. The map load
 * is simulated by calling the private setCacheMode(false), which flushes the messages held since
 * entry. tearDown puts the saved IO queue back and uninstalls the host.
 */
package com.melbelix.core.guard;

import static com.melbelix.room.InWorld.entered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.notice.api.NoticeManager;
import com.melbelix.entity.GameRole;
import com.melbelix.room.SentFrames;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.TaskQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The world state hands messages to its modules, and holds them back while a map loads. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
    private NetHost host;
    private Field ioQueue;
    private Object savedIoQueue;
    private GameState world;
    /**
     * Registered in setUp before any message arrives, so the tests observe both when the world
     * attaches it and what it receives.
     */
    private Recorder module;

    /** A module that records the ids it is handed. */
    static final class Recorder implements NoticeManager {
        /**
         * Set only by onSessionReady; the first test checks that it is still null before entry,
         * meaning the module is not yet attached.
         */
        GameState session;
        final ArrayBackedList ids = new ArrayBackedList();

        public void onSessionReady(GameState s) {
            session = s;
        }

        public void release() {
        }

        /**
         * Only the ids are kept, in arrival order, so a test can check both which messages were
         * delivered and in what order.
         */
        public void onMessage(Message2 m) {
            ids.addLast(new Integer(m.getMsgId()));
        }

        public void onEvent(int i, Object o) {
        }

        public void onStatus(int i) {
        }

        public void onError(int i) {
        }

        public void onOpen() {
        }

        public void onClose() {
        }
    }

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        SentFrames.install();
        // The 1504 reply queues the map load and the entry requests on the IO queue; a queue run by
        // nobody keeps them there (there is no map resource here), mapLoaded() stands for the load.
        ioQueue = TaskQueue.class.getDeclaredField("ioQueue");
        ioQueue.setAccessible(true);
        // Kept so that tearDown can restore it; otherwise later tests in this JVM would inherit a
        // queue that never runs.
        savedIoQueue = ioQueue.get(null);
        ioQueue.set(null, new TaskQueue(false));
        GameClient.setInstance(new GongTouchUI());
        AndroidImage.initialize();
        GameRole.shadowImage = GameImage.createEmpty(2, 2);
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
        world = new GameState();
        GameState.setInstance(world);
        // a new session: the world's modules attach at its first 1504 (onUnload resets this)
        Field first = GameState.class.getDeclaredField("firstEnter");
        first.setAccessible(true);
        first.set(null, Boolean.TRUE);
        // onLoad opens this dialog before 1504 is asked for; the reply closes it
        Field wait = GameState.class.getDeclaredField("waitDialog");
        wait.setAccessible(true);
        wait.set(world, new OptionDialog());
        module = new Recorder();
        world.registerModule(module);
    }

    @After
    public void tearDown() throws Exception {
        ioQueue.set(null, savedIoQueue);
        host.uninstall();
    }

    /**
     * An incoming frame with only its id, switched to read mode as a server frame would be.
     */
    private static Message2 message(int id) {
        Message2 m = SentFrames.incoming(id);
        m.switchToRead();
        return m;
    }

    /**
     * Reflective call to the private setCacheMode(false); the first test shows that this releases
     * the held messages in the order they arrived.
     */
    private void mapLoaded() throws Exception {
        Method cache = GameState.class.getDeclaredMethod("setCacheMode", boolean.class);
        cache.setAccessible(true);
        cache.invoke(world, Boolean.FALSE);
    }

    @Test
    public void aModuleGetsTheWorldsMessagesOnceEnteredAndHeldOnesAfterTheMapLoads() throws Exception {
        // An id that arrives before entry is dropped, not held: after the load only 2 ids appear,
        // 3998 and 3997, and 3999 is not among them.
        world.onMessage(message(3999));
        assertNull(module.session);
        assertEquals(0, module.ids.size());

        world.onMessage(entered());
        assertSame(world, module.session);
        // Entered but not loaded: these two are held, not delivered, until mapLoaded.
        world.onMessage(message(3998));
        world.onMessage(message(3997));
        assertEquals(0, module.ids.size());

        mapLoaded();
        assertEquals(2, module.ids.size());
        assertEquals(new Integer(3998), module.ids.get(0));
        assertEquals(new Integer(3997), module.ids.get(1));

        // Once the load is done, delivery is immediate: 3996 lands at index 2, after the two
        // flushed ids.
        world.onMessage(message(3996));
        assertEquals(new Integer(3996), module.ids.get(2));
    }

    @Test
    public void idsTheWorldHandlesItselfDoNotReachModules() throws Exception {
        world.onMessage(entered());
        mapLoaded();
        // A 1566 frame with a time-zone string is handled by the world itself, so the module count
        // stays at 0 even with caching off.
        Message2 zone = SentFrames.incoming(1566);
        zone.writeString("GMT+8");
        zone.switchToRead();
        world.onMessage(zone);
        assertEquals(0, module.ids.size());
    }
}
