// Stand-in for the UC game SDK's UI resource downloader (an SDK class the bundled code uses but the app does not ship).
// The resource server cannot be reached: every download fails, and a waiting listener hears false.
package cn.uc.gamesdk.c.ui;

import cn.uc.gamesdk.core.ResultCallback;
import cn.uc.gamesdk.model.rex.RexProject;

public class UiRexDownloader {
    public static volatile boolean downloading = false;
    public static final Object lock = new Object();
    public static ResultCallback downloadListener;

    public static boolean download(boolean sdcardAvailable, RexProject project) {
        synchronized (lock) {
            if (downloadListener != null) {
                downloadListener.onResult(Boolean.FALSE);
                downloadListener = null;
            }
        }
        return false;
    }

    public static boolean downloadWithInterval(boolean sdcardAvailable, RexProject project, int interval) {
        return download(sdcardAvailable, project);
    }
}
