// Stand-in for the UC game SDK's public UI style (an SDK class the bundled code uses but the app does not ship).
// CommonService compares the set style with SIMPLE; everything else counts as the standard style.

package cn.uc.gamesdk;

public enum UCUIStyle {
    SIMPLE, STANDARD
}
