// Stand-in for the UC game SDK's bridge web view (an SDK class the bundled code uses but the app does not ship).
// A WebView with the bridge clients set and JavaScript on.
package cn.uc.gamesdk.bridge;

import android.webkit.WebViewClient;
import android.webkit.WebView;

public class BridgeWebView extends WebView {
    public BridgeWebView(WebBridge bridge, BridgeChromeClient chromeClient, WebViewClient viewClient) {
        super(bridge);
        setWebChromeClient(chromeClient);
        setWebViewClient(viewClient);
    }

    public void setup() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(cn.uc.gamesdk.cache.CacheSettings.getCacheMode());
    }
}
