// Stand-in for the UC game SDK's bridge call result (an SDK class the bundled code uses but the app does not ship).
// A status and a JSON message for the page.
package cn.uc.gamesdk.bridge.api;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeResult {
    public enum Status {
        OK, NO_RESULT, ERROR
    }

    private final Status status;
    private final JSONObject message;
    private boolean keepCallback;

    public BridgeResult(Status status) {
        this(status, null);
    }

    public BridgeResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message;
    }

    public void setKeepCallback(boolean keep) {
        this.keepCallback = keep;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status.ordinal());
            json.put("message", message);
            json.put("keepCallback", keepCallback);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    public String toString() {
        return toJsonString();
    }
}
