// Stand-in for the UC game SDK's device identity helper (an SDK class the bundled code uses but the app does not ship).
// The stand-in gives out no device or SIM identity: every value is "".
package cn.uc.gamesdk.util;

import android.content.Context;

public class DeviceInfo {
    public static String getDeviceKey(Context context) {
        return "";
    }

    public static String getSerialNumber(Context context) {
        return "";
    }

    public static String getImei(Context context) {
        return "";
    }

    public static String getImsi(Context context) {
        return "";
    }
}
