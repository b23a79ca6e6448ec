// Stand-in for the UC game SDK's loading spinner dialog (an SDK class the bundled code uses but the app does not ship).
// One spinner at a time; show replaces it, dismissCurrent closes it.
package cn.uc.gamesdk.view;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {
    private static ProgressDialog current;

    public static void show(Context context, String text) {
        dismissCurrent();
        current = ProgressDialog.show(context, null, text, true, false);
    }

    public static void dismissCurrent() {
        if (current != null) {
            current.dismiss();
            current = null;
        }
    }
}
