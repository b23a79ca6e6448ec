// Stand-in for the UC game SDK's SDK initialisation against the SDK server (an SDK class the bundled code uses but the app does not ship).
// The SDK server cannot be reached from here: init fails, and the init listener hears -100 exactly once, on the calling thread.
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.log.Logger;

public class SdkInitializer {
    public static void start() {
        GameConfig.initialized = false;
        Logger.error("SdkInitializer", "start", "SDK Server 不可用，初始化失败");
        CallbackDispatcher.notifyInit(-100, "初始化失败");
    }
}
