// Stand-in for the UC game SDK's bridge service base (an SDK class the bundled code uses but the app does not ship).
// Holds the host and web view the controller hands each service.
package cn.uc.gamesdk.bridge.api;

import android.webkit.WebView;

import org.json.JSONObject;

public abstract class BridgeService {
    protected BridgeHost ctx;
    protected WebView webView;

    public void setContext(BridgeHost host, WebView view) {
        this.ctx = host;
        this.webView = view;
    }

    public abstract BridgeResult execute(String action, JSONObject params, String callbackId);

    public abstract boolean isSynch(String action);
}
