// Stand-in for the UC game SDK's bridge web view client for API 11 and later (an SDK class the bundled code uses but the app does not ship).
// Same as BridgeWebViewClient.
package cn.uc.gamesdk.bridge;

public class BridgeWebViewClient11 extends BridgeWebViewClient {
    public BridgeWebViewClient11(WebBridge bridge) {
        super(bridge);
    }
}
