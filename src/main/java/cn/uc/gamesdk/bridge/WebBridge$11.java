package cn.uc.gamesdk.bridge;

import cn.uc.gamesdk.common.UiHelper;
import cn.uc.gamesdk.view.LoadingDialog;

final class WebBridge$11 implements Runnable {
    final WebBridge owner;
    final WebBridge bridge;
    final String message;

    WebBridge$11(WebBridge owner, WebBridge bridge, String message) {
        this.owner = owner;
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public final void run() {
        // A failed page load ends the spinner and tells the player why.
        LoadingDialog.dismissCurrent();
        UiHelper.showMessage(message);
    }
}
