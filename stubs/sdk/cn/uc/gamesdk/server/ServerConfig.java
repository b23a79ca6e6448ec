// Stand-in for the UC game SDK's SDK server address book (an SDK class the bundled code uses but the app does not ship).
// The service URLs by key ("ucid" the login service, "pay" the pay service); the SDK server's init answer would bring
// them, here the stand-in init sets them from its setting (see SdkInitializer).
package cn.uc.gamesdk.server;

import java.util.HashMap;

public class ServerConfig {
    private static final HashMap<String, String> urls = new HashMap<String, String>();
    private static String debugHost;

    public static String getUrl(String key) {
        return urls.get(key);
    }

    public static void setUrl(String key, String url) {
        urls.put(key, url);
    }

    public static void setAlternateDebugHost(String host) {
        debugHost = host;
    }
}
