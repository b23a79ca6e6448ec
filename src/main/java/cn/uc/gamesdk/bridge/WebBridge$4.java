package cn.uc.gamesdk.bridge;

final class WebBridge$4 implements Runnable {
    final WebBridge owner;
    final WebBridge bridge;
    final String url;

    WebBridge$4(WebBridge owner, WebBridge bridge, String url) {
        this.owner = owner;
        this.bridge = bridge;
        this.url = url;
    }

    @Override
    public final void run() {
        // A javascript: URL runs in the current page and is not a history entry.
        if (bridge.webView != null) {
            bridge.webView.loadUrl(url);
        }
    }
}
