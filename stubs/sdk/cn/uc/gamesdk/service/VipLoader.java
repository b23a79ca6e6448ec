// Stand-in for the UC game SDK's UC VIP query (an SDK class the bundled code uses but the app does not ship).
// The SDK server cannot be reached: each query answers failure (-10) once.
package cn.uc.gamesdk.service;

import android.content.Context;

import cn.uc.gamesdk.core.CallbackDispatcher;

public class VipLoader {
    public static void loadVipInfo(Context context) {
        CallbackDispatcher.notifyVipInfo(-10, null);
    }

    public static void checkVip(Context context) {
        CallbackDispatcher.notifyIsVip(-10, false);
    }
}
