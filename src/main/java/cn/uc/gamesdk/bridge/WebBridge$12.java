package cn.uc.gamesdk.bridge;

import android.webkit.WebView;

final class WebBridge$12 implements Runnable {
    @Override
    public final void run() {
        if (WebBridge.webViewRef != null) {
            WebView view = (WebView) WebBridge.webViewRef.get();
            if (view != null) {
                view.clearCache(false);
            }
        } else {
            // no web view yet: clear its cache as soon as it is created
            WebBridge.pendingCacheClear = true;
        }
    }
}
