package cn.uc.gamesdk.bridge;

final class WebBridge$3 implements Runnable {
    final WebBridge owner;
    final WebBridge bridge;

    WebBridge$3(WebBridge owner, WebBridge bridge) {
        this.owner = owner;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // With no URL nothing is loaded, so the loading spinner ends here.
        bridge.spinnerStop();
    }
}
