/*
 * Fetches a page body with a plain GET, then on the UI thread stops the spinner whether or not the
 * web view still exists, and shows the HTML.
 */
package cn.uc.gamesdk.bridge;

import cn.uc.gamesdk.i.http.HttpConnection;

import java.util.HashMap;

final class WebBridge$7 implements Runnable {
    final WebBridge owner;
    final String userAgent;
    final String url;
    final WebBridge bridge;

    WebBridge$7(WebBridge owner, String userAgent, String url, WebBridge bridge) {
        this.owner = owner;
        this.userAgent = userAgent;
        this.url = url;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        // Fetched off the UI thread with the web view's user agent, then shown in the web view.
        final String html = new HttpConnection(userAgent).getBodyStrByGet(url, new HashMap());
        bridge.runOnUiThread(new Runnable() {
            public void run() {
                bridge.spinnerStop();
                if (bridge.webView != null) {
                    bridge.currentUrl = url;
                    bridge.pushUrl(url);
                    // The URL is both the base URL, so relative links in the fetched HTML resolve
                    // against it, and the history URL.
                    bridge.webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", url);
                }
            }
        });
    }
}
