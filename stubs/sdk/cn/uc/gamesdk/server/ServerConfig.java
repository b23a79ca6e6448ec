// Stand-in for the UC game SDK's SDK server address book (an SDK class the bundled code uses but the app does not ship).
// The service URLs come from the SDK server init answer, which cannot be had here, so no URL is known.
package cn.uc.gamesdk.server;

import java.util.HashMap;

public class ServerConfig {
    private static final HashMap<String, String> urls = new HashMap<String, String>();
    private static String debugHost;

    public static String getUrl(String key) {
        return urls.get(key);
    }

    public static void setAlternateDebugHost(String host) {
        debugHost = host;
    }
}
