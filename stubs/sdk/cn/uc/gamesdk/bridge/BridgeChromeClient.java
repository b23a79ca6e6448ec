// Stand-in for the UC game SDK's bridge chrome client (an SDK class the bundled code uses but the app does not ship).
// Passes page load progress to the bridge handler (message PROGRESS_UPDATE).
package cn.uc.gamesdk.bridge;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BridgeChromeClient extends WebChromeClient {
    protected final WebBridge bridge;

    public BridgeChromeClient(WebBridge bridge) {
        this.bridge = bridge;
    }

    public void onProgressChanged(WebView view, int progress) {
        Message.obtain(bridge.mHandler, WebBridge.PROGRESS_UPDATE, Integer.valueOf(progress)).sendToTarget();
    }
}
