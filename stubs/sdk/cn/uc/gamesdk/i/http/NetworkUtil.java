// Stand-in for the UC game SDK's network state helper (an SDK class the bundled code uses but the app does not ship).
// Reads the connectivity service; no proxy is configured.
package cn.uc.gamesdk.i.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;

public class NetworkUtil {
    private static NetworkInfo active(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    public static String getApnType(Context context) {
        NetworkInfo info = active(context);
        if (info == null) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean useProxy(Context context) {
        return getProxyHost(context) != null;
    }

    public static String getProxyHost(Context context) {
        return null;
    }

    public static int getProxyPort(Context context) {
        return -1;
    }

    public static HttpHost getProxy(Context context) {
        String host = getProxyHost(context);
        return host == null ? null : new HttpHost(host, getProxyPort(context));
    }
}
