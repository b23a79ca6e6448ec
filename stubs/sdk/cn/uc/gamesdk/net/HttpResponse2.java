// Stand-in for the UC game SDK's SDK server response (an SDK class the bundled code uses but the app does not ship).
// success, code, message and data of one call; failure() is the answer when the SDK server cannot be reached.
package cn.uc.gamesdk.net;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse2 {
    private static UpdateIntervalListener intervalListener;

    private final boolean success;
    private final int code;
    private final String msg;
    private final Object data;

    public HttpResponse2(boolean success, int code, String msg, Object data) {
        this.success = success;
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static HttpResponse2 failure(String msg) {
        return new HttpResponse2(false, -1, msg, null);
    }

    public static void setIntervalListener(UpdateIntervalListener listener) {
        intervalListener = listener;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public JSONObject getResult() {
        return toJson();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            json.put("code", code);
            json.put("msg", msg);
            json.put("data", data);
        } catch (JSONException e) {
            // only plain values are put
        }
        return json;
    }
}
