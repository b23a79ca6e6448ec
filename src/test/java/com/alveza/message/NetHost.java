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

import java.io.InputStream;
import java.lang.reflect.Field;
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

    public static NetHost install() {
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

    /** Forgets this activity again if it became the recorded instance, so a later test's activity is recorded. */
    public void uninstall() throws Exception {
        Field instance = UEActivity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) == this) {
            instance.set(null, null);
        }
    }
}
