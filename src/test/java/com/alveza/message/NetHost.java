package com.alveza.message;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alveza.EventEngine;
import com.alveza.android.PlatformBridge;
import com.alveza.android.UEActivity;
import com.alveza.android.graphics.AndroidFont;
import com.alveza.android.input.InputManager;
import com.alveza.engine.GameEngine;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.Animation;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.util.TaskQueue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What UEActivity.onCreate sets up before the network code runs (under Robolectric): the activity instance with an
 * active Wi-Fi network (NetManager.checkNetwork), the engine host (login URL), a 480x320 screen, input, fonts, an
 * in-memory DataStore and a ResourceManager without packaged resources.
 */
public final class NetHost extends UEActivity {
    /** The DataStore of the test: files by name. */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();

    @Override
    public void startGame() {
    }

    static final class Screen extends GameEngine {
        Screen() {
            width = 480;
            height = 320;
            setInstance(this);
        }

        @Override
        protected void onFrame(int w, int h) {
        }
    }

    final class Store extends DataStore {
        Store() {
            setInstance(this);
        }

        public boolean exists(String name) {
            return files.remove(name) != null;
        }

        public byte[] load(String name) {
            return files.get(name);
        }

        public void save(String name, byte[] data, int length) {
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);
            files.put(name, copy);
        }
    }

    static final class Unpackaged extends ResourceManager {
        protected InputStream openRawStream(int resid) {
            return null;
        }
    }

    /**
     * Ends what an earlier test left running, as the end of the process would: Robolectric runs all test classes in one
     * class loader, so the engine's singletons and their threads outlive a test. Stops the engine loop, the IO queue's
     * thread and the game connection (marked online first, so that closing it starts no reconnect; a socket connection's
     * reader thread is let end it), and forgets them
     * and the caller-thread queues, so the next getInstance/start/getIoQueue makes new ones; takes the panels left
     * open off the UI root.
     */
    public static void reset() {
        try {
            stopAll();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void stopAll() throws Exception {
        EventEngine engine = EventEngine.getInstance();
        if (engine != null) {
            set(EventEngine.class, engine, "running", Boolean.FALSE);
            join((Thread) get(EventEngine.class, null, "loopThread"));
            set(EventEngine.class, null, "instance", null);
            set(EventEngine.class, null, "loopThread", null);
        }
        TaskQueue io = (TaskQueue) get(TaskQueue.class, null, "ioQueue");
        if (io != null) {
            io.stop();
            join((Thread) get(TaskQueue.class, io, "thread"));
        }
        set(TaskQueue.class, null, "ioQueue", null);
        set(TaskQueue.class, null, "engineQueue", null);
        set(TaskQueue.class, null, "gameQueue", null);
        Animation.scheduler = TaskQueue.getEngineQueue();   // popups animate on the next engine's queue
        NetManager2 net = NetManager2.instance;
        if (net != null) {
            net.setConnected(true);
            Session session = net instanceof NetManager ? ((NetManager) net).session : null;
            if (session instanceof SocketSession) {
                // The reader thread ends the connection itself when its input ends; a close from here meanwhile
                // would race its close of the same socket.
                Thread reader = (Thread) get(NetManager.class, net, "thread");
                Socket socket = (Socket) get(SocketSession.class, session, "socket");
                if (reader != null && socket != null) {
                    try {
                        socket.shutdownInput();
                    } catch (IOException alreadyClosed) {
                    }
                    join(reader);
                }
            }
            net.close();
        }
        NetManager2.instance = null;
        if (GameEngine.getInstance() != null) {
            ModeManager.setTooltipListener(null);   // a battle an earlier test left running would take the keys
            // Panels an earlier test opened stay on the UI root; their close hooks may fail outside that test's world.
            ComponentContainer root = ModeManager.getRootContainer();
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                try {
                    root.removeChild(root.getChild(i));
                } catch (RuntimeException closeHookFailed) {
                }
            }
        }
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Waits up to 2 s for a stopped thread; one blocked for good (waiting on a dialog nobody answers) is left. */
    private static void join(Thread thread) throws InterruptedException {
        if (thread != null && thread != Thread.currentThread()) {
            thread.join(2000);
        }
    }

    public static NetHost install() {
        reset();
        NetHost host = Robolectric.buildActivity(NetHost.class).get();
        EventEngine.setHost(new PlatformBridge(host), host);
        ConnectivityManager cm = (ConnectivityManager) UEActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetManager.createInstance();
        AndroidFont.initClassRef();
        new Screen();
        InputManager.register(new InputManager());
        host.new Store();
        ResourceManager.setInstance(new Unpackaged());
        return host;
    }

    /**
     * Stops what the test left running (see reset) and forgets this activity again if it became the recorded
     * instance, so a later test's activity is recorded.
     */
    public void uninstall() throws Exception {
        reset();
        Field instance = UEActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) == this) {
            instance.set(null, null);
        }
    }
}
