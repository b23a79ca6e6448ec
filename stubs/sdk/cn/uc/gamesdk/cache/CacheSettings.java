// Stand-in for the UC game SDK's web cache setting (an SDK class the bundled code uses but the app does not ship).
// Keeps the chosen cache mode (1 = no cache, otherwise the default cache) for the next web view.
package cn.uc.gamesdk.cache;

import android.webkit.WebSettings;

public class CacheSettings {
    private static int cacheMode = WebSettings.LOAD_DEFAULT;

    public static void setCacheMode(int mode) {
        cacheMode = mode == 1 ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT;
    }

    public static int getCacheMode() {
        return cacheMode;
    }
}
