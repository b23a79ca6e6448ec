// Stand-in for the UC game SDK's SDK info constants (an SDK class the bundled code uses but the app does not ship).
// The real "fr" value is not known here; the stand-in reports the platform name.
package cn.uc.gamesdk.core;

public class SdkInfoConst {
    public static final String fr = "android";
}
