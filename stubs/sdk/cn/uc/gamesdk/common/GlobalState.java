// Stand-in for the UC game SDK's UI thread handle (common.GlobalState) (an SDK class the bundled code uses but the app does not ship).
// The handler of the main looper; the debug flag is GameConfig.debugMode.
package cn.uc.gamesdk.common;

import android.os.Handler;
import android.os.Looper;

public class GlobalState {
    public static Handler uiHandler = new Handler(Looper.getMainLooper());
}
