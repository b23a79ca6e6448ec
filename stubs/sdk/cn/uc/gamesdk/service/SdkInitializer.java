// Stand-in for the UC game SDK's SDK initialisation against the SDK server (an SDK class the bundled code uses but the app does not ship).
// It first runs the SDK's local part, the UI resource check (UiRexController.checkInitialized: the bundled pages are
// copied into the app's files on the first start and checked on later ones), then answers the init listener exactly
// once, on the calling thread. The SDK server cannot be reached from here: by default init fails with -100.
// Settings (system properties): uc.sdk.init makes init answer that code instead (0 = SDK up); with 0, uc.sdk.server,
// the base URL of a server on this machine (e.g. http://127.0.0.1:PORT), gives the login ("ucid") and pay service
// addresses BASE/ucid and BASE/pay. Without it they stay empty and sign-in answers -10. Nobody is signed in either way.
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.c.ui.UiRexController;
import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.server.ServerConfig;

public class SdkInitializer {
    public static void start() {
        UiRexController.checkInitialized(false, UiRexController.initState, null);
        int code = Integer.getInteger("uc.sdk.init", -100);
        GameConfig.initialized = code == 0;
        String server = code == 0 ? System.getProperty("uc.sdk.server") : null;
        ServerConfig.setUrl("ucid", server == null ? null : server + "/ucid");
        ServerConfig.setUrl("pay", server == null ? null : server + "/pay");
        if (code != 0) {
            Logger.error("SdkInitializer", "start", "SDK Server 不可用，初始化失败");
        }
        CallbackDispatcher.notifyInit(code, code == 0 ? "初始化成功" : "初始化失败");
    }
}
