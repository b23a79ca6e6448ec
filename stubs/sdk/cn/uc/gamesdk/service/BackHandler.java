// Stand-in for the UC game SDK's page callback invoker (an SDK class the bundled code uses but the app does not ship).
// Calls the page's JavaScript function fn with arg (as a string) in the SDK page's web view, on the UI thread.
package cn.uc.gamesdk.service;

import android.webkit.WebView;

import cn.uc.gamesdk.bridge.WebBridge;
import cn.uc.gamesdk.common.GlobalState;
import cn.uc.gamesdk.log.Logger;

import org.json.JSONObject;

public class BackHandler {
    public static void invokeFunc(String fn, String arg) {
        final WebView view = WebBridge.webViewRef == null ? null : (WebView) WebBridge.webViewRef.get();
        final String script = "javascript:" + fn + "(" + JSONObject.quote(arg) + ");";
        Logger.debug("BackHandler", "invokeFunc", script);
        if (view != null) {
            GlobalState.uiHandler.post(new Runnable() {
                public void run() {
                    view.loadUrl(script);
                }
            });
        }
    }
}
