// Stand-in for the UC game SDK's display helper (core.DisplayUtil; common.UiHelper.dipToPx is the same method) (an SDK class the bundled code uses but the app does not ship).
// Converts dp to pixels with the context display density.
package cn.uc.gamesdk.core;

public class DisplayUtil {
    public static int dipToPx(int dip) {
        float density = GameContext.getContext() == null ? 1f
                : GameContext.getContext().getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}
