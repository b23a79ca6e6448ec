// Stand-in for the UC game SDK's UI resource manager (an SDK class the bundled code uses but the app does not ship).
// The project code is the one of the active project; reset copies the bundled UI resources again.
package cn.uc.gamesdk.c.ui;

import cn.uc.gamesdk.data.rex.RexProjectStore;
import cn.uc.gamesdk.model.rex.RexProject;

public class RexResourceManager {
    public static String getProjectCode() {
        RexProject project = new RexProjectStore().findActive(false);
        return project == null ? null : project.getCode();
    }

    public static void reset(boolean sdcardAvailable) {
        UiRexController.resetResource(sdcardAvailable);
    }
}
