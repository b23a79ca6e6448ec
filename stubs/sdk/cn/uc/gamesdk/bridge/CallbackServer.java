// Stand-in for the UC game SDK's JS callback channel (an SDK class the bundled code uses but the app does not ship).
// Queues the scripts for the page; the page takes them with take().
package cn.uc.gamesdk.bridge;

import java.util.LinkedList;

public class CallbackServer {
    private final LinkedList<String> scripts = new LinkedList<String>();

    public synchronized void sendJavascript(String script) {
        scripts.add(script);
    }

    public synchronized String take() {
        return scripts.isEmpty() ? null : scripts.removeFirst();
    }
}
