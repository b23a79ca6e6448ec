// Stand-in for the UC game SDK's bridge chrome client for API 7 and later (an SDK class the bundled code uses but the app does not ship).
// Same as BridgeChromeClient.
package cn.uc.gamesdk.bridge;

public class BridgeChromeClient7 extends BridgeChromeClient {
    public BridgeChromeClient7(WebBridge bridge) {
        super(bridge);
    }
}
