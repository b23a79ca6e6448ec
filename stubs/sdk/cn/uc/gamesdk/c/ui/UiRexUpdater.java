// Stand-in for the UC game SDK's UI resource updater (an SDK class the bundled code uses but the app does not ship).
// Nothing can be downloaded here, so there is never an update to unzip or apply: both answer false.
package cn.uc.gamesdk.c.ui;

import cn.uc.gamesdk.model.rex.RexProject;

public class UiRexUpdater {
    public static boolean unzipAndUpdate(boolean sdcardAvailable) {
        return false;
    }

    public static boolean update(RexProject project) {
        return false;
    }
}
