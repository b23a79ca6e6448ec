// Stand-in for the UC game SDK's bridge controller (an SDK class the bundled code uses but the app does not ship).
// Registers the four services and lets the page call them by name ("common", "login", "pay", "sdkServer").
package cn.uc.gamesdk.bridge.api;

import android.webkit.JavascriptInterface;

import cn.uc.gamesdk.bridge.BridgeWebView;
import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.service.CommonService;
import cn.uc.gamesdk.service.LoginService;
import cn.uc.gamesdk.service.PayService;
import cn.uc.gamesdk.service.SdkServerService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeController {
    private final BridgeWebView webView;
    private final WebBridge host;
    private final HashMap<String, BridgeService> services = new HashMap<String, BridgeService>();

    public BridgeController(BridgeWebView webView, WebBridge host) {
        this.webView = webView;
        this.host = host;
    }

    public void init() {
        add("common", new CommonService());
        add("login", new LoginService());
        add("pay", new PayService());
        add("sdkServer", new SdkServerService());
        if (webView != null) {
            webView.addJavascriptInterface(this, "ucBridge");
        }
    }

    private void add(String name, BridgeService service) {
        service.setContext(host, webView);
        services.put(name, service);
    }

    @JavascriptInterface
    public String exec(String service, String action, String params, String callbackId) {
        BridgeService s = services.get(service);
        if (s == null) {
            return new BridgeResult(BridgeResult.Status.ERROR).toJsonString();
        }
        try {
            BridgeResult r = s.execute(action, new JSONObject(params == null ? "{}" : params), callbackId);
            return r == null ? new BridgeResult(BridgeResult.Status.NO_RESULT).toJsonString() : r.toJsonString();
        } catch (JSONException e) {
            return new BridgeResult(BridgeResult.Status.ERROR).toJsonString();
        }
    }

    public void onResume(boolean keepTimersAlive) {
    }

    public void onDestroy() {
        services.clear();
    }
}
