// Stand-in for the UC game SDK's JSON helper (an SDK class the bundled code uses but the app does not ship).
// Reads a value with a default, and writes a map as JSON text.
package cn.uc.gamesdk.util;

import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {
    public static String getString(JSONObject json, String key, String def) {
        return json == null ? def : json.optString(key, def);
    }

    public static int getInt(JSONObject json, String key, int def) {
        return json == null ? def : json.optInt(key, def);
    }

    public static String toJson(Map map) {
        return new JSONObject(map).toString();
    }
}
