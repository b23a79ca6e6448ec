/*
 * Runnable that shows the loading dialog with the given text over the bridge when its flag is 1.
 * Any other flag value does nothing here.
 */
package cn.uc.gamesdk.bridge;

import cn.uc.gamesdk.view.LoadingDialog;

final class WebBridge$9 implements Runnable {
    final WebBridge owner;
    final WebBridge bridge;
    final String text;
    final int flag;

    WebBridge$9(WebBridge owner, WebBridge bridge, String text, int flag) {
        this.owner = owner;
        this.bridge = bridge;
        this.text = text;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Only SPINNER_SHOW (1) shows the spinner.
        if (flag == 1) {
            LoadingDialog.show(bridge, text);
        }
    }
}
