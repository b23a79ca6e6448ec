// Stand-in for the UC game SDK's UI message helper (an SDK class the bundled code uses but the app does not ship).
// showMessage shows a toast through GameContext.
package cn.uc.gamesdk.common;

import cn.uc.gamesdk.core.GameContext;

public class UiHelper {
    public static void showMessage(String msg) {
        GameContext.toast(msg);
    }
}
