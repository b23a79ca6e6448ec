// Stand-in for the UC game SDK's extra client info (an SDK class the bundled code uses but the app does not ship).
// No extra info is configured in this build: "".
package cn.uc.gamesdk.net;

public class ExtraInfo {
    public static String get() {
        return "";
    }
}
