// Stand-in for the UC game SDK's logger (log.Logger) (an SDK class the bundled code uses but the app does not ship).
// Writes to android.util.Log under the tag "UCGameSDK" when the level allows it; flush/close have nothing buffered.
package cn.uc.gamesdk.log;

import android.util.Log;

import cn.uc.gamesdk.UCLogLevel;

public class Logger {
    private static final String TAG = "UCGameSDK";
    private static UCLogLevel level = UCLogLevel.DEBUG;

    public static void setLevel(UCLogLevel newLevel) {
        if (newLevel != null) {
            level = newLevel;
        }
    }

    private static boolean on(UCLogLevel l) {
        return l.ordinal() >= level.ordinal();
    }

    private static String line(String tag, String method, String msg) {
        return tag + "." + method + ": " + msg;
    }

    public static void debug(String tag, String method, String msg) {
        if (on(UCLogLevel.DEBUG)) {
            Log.d(TAG, line(tag, method, msg));
        }
    }

    public static void debugWithDetail(String tag, String method, String kind, String msg) {
        debug(tag, method, kind + ": " + msg);
    }

    public static void trace(String method, String step, String msg) {
        debug("trace", method, step + " " + msg);
    }

    public static void trace(String tag, String method, String step, String msg) {
        debug(tag, method, step + " " + msg);
    }

    public static void timing(String tag, String method, String step, String msg) {
        debug(tag, method, step + " " + msg);
    }

    public static void stat(String business, String step, String content) {
        info("stat", business, step + " " + content);
    }

    public static void info(String tag, String method, String msg) {
        if (on(UCLogLevel.INFO)) {
            Log.i(TAG, line(tag, method, msg));
        }
    }

    public static void warn(String tag, String method, String msg) {
        if (on(UCLogLevel.WARN)) {
            Log.w(TAG, line(tag, method, msg));
        }
    }

    public static void error(String tag, String method, String msg) {
        if (on(UCLogLevel.ERROR)) {
            Log.e(TAG, line(tag, method, msg));
        }
    }

    public static void error(String tag, String method, String kind, String msg) {
        error(tag, method, kind + ": " + msg);
    }

    public static void error(String tag, String method, String msg, Throwable e) {
        if (on(UCLogLevel.ERROR)) {
            Log.e(TAG, line(tag, method, msg), e);
        }
    }

    public static void error(String tag, String method, String kind, String msg, Throwable e) {
        error(tag, method, kind + ": " + msg, e);
    }

    public static void errorWithCause(String tag, String method, String kind, String msg, Throwable e) {
        error(tag, method, kind, msg, e);
    }

    public static void exception(String tag, String method, String kind, String msg, Throwable e) {
        error(tag, method, kind, msg, e);
    }

    public static void logException(String tag, String method, String msg, Throwable e) {
        error(tag, method, msg, e);
    }

    public static void flush() {
    }

    public static void close() {
    }
}
