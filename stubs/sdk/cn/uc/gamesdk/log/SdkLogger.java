// Stand-in for the UC game SDK's web bridge logger (log.SdkLogger) (an SDK class the bundled code uses but the app does not ship).
// Writes to android.util.Log under the tag "UCGameSDK.web".
package cn.uc.gamesdk.log;

import android.util.Log;

public class SdkLogger {
    private static final String TAG = "UCGameSDK.web";

    public static void debug(String tag, String method, String msg) {
        Log.d(TAG, tag + "." + method + ": " + msg);
    }

    public static void warn(String tag, String method, String msg) {
        Log.w(TAG, tag + "." + method + ": " + msg);
    }

    public static void warnError(String tag, String method, String msg, Throwable e) {
        Log.w(TAG, tag + "." + method + ": " + msg, e);
    }

    public static void error(String tag, String method, String kind, String msg, Throwable e) {
        Log.e(TAG, tag + "." + method + ": " + kind + ": " + msg, e);
    }

    public static void profile(String tag, String method, String step, String msg) {
        Log.d(TAG, tag + "." + method + ": " + step + " " + msg);
    }
}
