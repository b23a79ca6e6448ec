/*
 * Runnable that closes whatever loading dialog is current, through the static
 * LoadingDialog.dismissCurrent, not through a stored dialog.
 */
package cn.uc.gamesdk.bridge;

import cn.uc.gamesdk.view.LoadingDialog;

final class WebBridge$10 implements Runnable {
    final WebBridge owner;
    final WebBridge bridge;

    WebBridge$10(WebBridge owner, WebBridge bridge) {
        this.owner = owner;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        LoadingDialog.dismissCurrent();
    }
}
