// Stand-in for the UC game SDK's UI resource verifier (an SDK class the bundled code uses but the app does not ship).
// Valid when an active project is recorded.
package cn.uc.gamesdk.logic.ui;

import cn.uc.gamesdk.data.rex.RexProjectStore;
import cn.uc.gamesdk.model.rex.RexProject;

public class RexVerifier {
    public static boolean isValid(boolean onSdcard) {
        RexProject project = new RexProjectStore().findActive(onSdcard);
        return project != null;
    }
}
