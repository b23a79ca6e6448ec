// Stand-in for the UC game SDK's context helper (core.GameContext; base.GameContext is the same class) (an SDK class the bundled code uses but the app does not ship).
// Reads the context GameConfig holds; tips and toasts are shown on the main looper.
package cn.uc.gamesdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class GameContext {
    public static Context getContext() {
        return GameConfig.context;
    }

    public static InputStream openAsset(String path) throws IOException {
        return getContext().getAssets().open(path);
    }

    public static void showTip(String msg) {
        toast(msg);
    }

    public static void toast(final String msg) {
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
