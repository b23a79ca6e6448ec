// Stand-in for the UC game SDK's string helper (an SDK class the bundled code uses but the app does not ship).
// Null-safe empty and equality checks.
package cn.uc.gamesdk.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
