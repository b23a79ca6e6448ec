// Stand-in for the UC game SDK's shared SDK state (core.GameConfig; base.GameConfig is the same class) (an SDK class the bundled code uses but the app does not ship).
// Plain static fields the bundled code reads and writes; saveState/restoreState keep them across an activity restart.
package cn.uc.gamesdk.core;

import android.content.Context;
import android.os.Bundle;

import cn.uc.gamesdk.UCUIStyle;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import org.json.JSONObject;

public class GameConfig {
    public static Context context;
    public static Context appContext;
    public static boolean debugMode;
    public static boolean isDebug;
    public static boolean proEnvironment = true;
    public static boolean initialized;
    public static boolean loggedIn;
    public static boolean sdkUiShowing;
    public static String sid = "";
    public static String ucid = "";
    public static String gameName = "";
    public static String nickname = "";
    public static boolean isRandomPassword;
    public static String randomPassword = "";
    public static String gameAccountTitle = "";
    public static String gameUserLoginArgs;
    public static String channelId = "";
    public static GameParamInfo gameParamInfo;
    public static PaymentInfo paymentInfo;
    public static JSONObject commonParams = new JSONObject();
    public static UCUIStyle uiStyle = UCUIStyle.STANDARD;

    public static void saveState(Bundle out) {
        out.putBoolean("gc_debugMode", debugMode);
        out.putBoolean("gc_initialized", initialized);
        out.putBoolean("gc_loggedIn", loggedIn);
        out.putString("gc_sid", sid);
        out.putString("gc_ucid", ucid);
        out.putString("gc_channelId", channelId);
        out.putSerializable("gc_gameParamInfo", gameParamInfo);
        out.putSerializable("gc_paymentInfo", paymentInfo);
    }

    public static void restoreState(Bundle in) {
        debugMode = in.getBoolean("gc_debugMode", debugMode);
        initialized = in.getBoolean("gc_initialized", initialized);
        loggedIn = in.getBoolean("gc_loggedIn", loggedIn);
        sid = in.getString("gc_sid", sid);
        ucid = in.getString("gc_ucid", ucid);
        channelId = in.getString("gc_channelId", channelId);
        if (in.containsKey("gc_gameParamInfo")) {
            gameParamInfo = (GameParamInfo) in.getSerializable("gc_gameParamInfo");
        }
        if (in.containsKey("gc_paymentInfo")) {
            paymentInfo = (PaymentInfo) in.getSerializable("gc_paymentInfo");
        }
    }
}
