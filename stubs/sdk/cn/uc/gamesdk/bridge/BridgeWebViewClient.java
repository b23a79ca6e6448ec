// Stand-in for the UC game SDK's bridge web view client (an SDK class the bundled code uses but the app does not ship).
// Reports page finished and load errors to the bridge.
package cn.uc.gamesdk.bridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    protected final WebBridge bridge;

    public BridgeWebViewClient(WebBridge bridge) {
        this.bridge = bridge;
    }

    public void onPageFinished(WebView view, String url) {
        bridge.onPageFinished(url);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        bridge.onReceivedError(errorCode, description, failingUrl);
    }
}
