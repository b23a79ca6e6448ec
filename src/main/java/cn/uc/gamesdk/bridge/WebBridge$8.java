package cn.uc.gamesdk.bridge;

import java.util.TimerTask;

final class WebBridge$8 extends TimerTask {
    final WebBridge owner;

    WebBridge$8(WebBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Runs shortly after a step back, once the web view has moved in its history.
        owner.onUpdateWebviewHistory();
    }
}
