// Stand-in for the UC game SDK's phone info helper (an SDK class the bundled code uses but the app does not ship).
// No phone or SIM identity is given out (""); the screen size comes from the display metrics.
package cn.uc.gamesdk.util;

import android.content.Context;

public class PhoneUtil {
    public static String getMobileNumber(Context context) {
        return "";
    }

    public static String getImei(Context context) {
        return "";
    }

    public static String getImsi(Context context) {
        return "";
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
