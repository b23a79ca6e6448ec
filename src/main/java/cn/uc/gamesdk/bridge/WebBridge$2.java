/*
 * Handler that applies page-progress messages to the bridge's progress bar. It stores the value on
 * the owner even when no bar exists, and ignores other message types.
 */
package cn.uc.gamesdk.bridge;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class WebBridge$2 extends Handler {
    final WebBridge owner;

    WebBridge$2(WebBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        // PROGRESS_UPDATE carries the page progress (0..100); the bar hides once the page is done.
        if (msg.what == WebBridge.PROGRESS_UPDATE && msg.obj instanceof Integer) {
            owner.progressValue = ((Integer) msg.obj).intValue();
            if (owner.progressBar != null) {
                owner.progressBar.setProgress(owner.progressValue);
                // Example: a value of 60 shows the bar at 60, and a value of 100 hides it.
                owner.progressBar.setVisibility(owner.progressValue < 100 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
