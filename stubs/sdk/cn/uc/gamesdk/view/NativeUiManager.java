// Stand-in for the UC game SDK's native page manager (an SDK class the bundled code uses but the app does not ship).
// No native SDK page exists here: showing one closes the activity, whose finish() answers the waiting callback.
package cn.uc.gamesdk.view;

import android.app.Activity;

public class NativeUiManager {
    private static int currentPage = -1;

    public static void reset() {
        currentPage = -1;
    }

    public static void showPage(int pageId, Activity activity) {
        currentPage = pageId;
        activity.finish();
    }
}
