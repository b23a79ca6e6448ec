package cn.uc.gamesdk.bridge;

final class WebBridge$5 implements Runnable {
    final WebBridge owner;
    final WebBridge bridge;

    WebBridge$5(WebBridge owner, WebBridge bridge) {
        this.owner = owner;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // A URL outside the white list is not loaded, so the loading spinner ends here.
        bridge.spinnerStop();
    }
}
