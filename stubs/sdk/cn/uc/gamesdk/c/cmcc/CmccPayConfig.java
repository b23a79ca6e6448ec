// Stand-in for the UC game SDK's carrier (CMCC) pay channel config (an SDK class the bundled code uses but the app does not ship).
// Read from JSON text (result, payChannel, poUrl, moduleId, loginUrl, expire in ms); unreadable text gives no result, so the caller treats it as a failed download.
package cn.uc.gamesdk.c.cmcc;

import org.json.JSONException;
import org.json.JSONObject;

public class CmccPayConfig {
    private String result = "";
    private String payChannel;
    private String poUrl;
    private String moduleId;
    private String loginUrl = "";
    private long expire;

    public CmccPayConfig(String text) {
        this(text, false);
    }

    public CmccPayConfig(String text, boolean stored) {
        try {
            JSONObject json = new JSONObject(text == null ? "" : text);
            result = json.optString("result", "");
            payChannel = stored ? text : json.optString("payChannel", null);
            poUrl = json.optString("poUrl", null);
            moduleId = json.optString("moduleId", null);
            loginUrl = json.optString("loginUrl", "");
            expire = json.optLong("expire", 0L);
        } catch (JSONException e) {
            result = "";
        }
    }

    public String getResult() {
        return result;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl == null ? "" : loginUrl;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expire;
    }

    public String getPoUrl() {
        return poUrl;
    }

    public String getModuleId() {
        return moduleId;
    }
}
