/*
 * Runnable that records the URL with pushUrl and then loads it in the bridge's web view. Without a
 * web view it does neither.
 */
package cn.uc.gamesdk.bridge;

final class WebBridge$6 implements Runnable {
    final WebBridge owner;
    final WebBridge bridge;
    final String url;

    WebBridge$6(WebBridge owner, WebBridge bridge, String url) {
        this.owner = owner;
        this.bridge = bridge;
        this.url = url;
    }

    @Override
    public final void run() {
        if (bridge.webView != null) {
            bridge.pushUrl(url);
            bridge.webView.loadUrl(url);
        }
    }
}
