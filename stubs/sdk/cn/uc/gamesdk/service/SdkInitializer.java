// Stand-in for the UC game SDK's SDK initialisation against the SDK server (an SDK class the bundled code uses but the app does not ship).
// The SDK server cannot be reached from here: by default init fails, and the init listener hears -100 exactly once, on the calling thread.
// Setting: the system property uc.sdk.init (e.g. -Duc.sdk.init=0) makes init answer that code instead (0 = SDK up, with no
// login or pay service URL, so sign-in still answers "not signed in" and pay "unpaid").
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.log.Logger;

public class SdkInitializer {
    public static void start() {
        int code = Integer.getInteger("uc.sdk.init", -100);
        GameConfig.initialized = code == 0;
        if (code != 0) {
            Logger.error("SdkInitializer", "start", "SDK Server 不可用，初始化失败");
        }
        CallbackDispatcher.notifyInit(code, code == 0 ? "初始化成功" : "初始化失败");
    }
}
