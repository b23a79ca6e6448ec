// Stand-in for the UC game SDK's UC account history record (an SDK class the bundled code uses but the app does not ship).
// The account name and its JSON form for the page.
package cn.uc.gamesdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UcAccountRecord {
    private String account;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("account", account);
        } catch (JSONException e) {
            // a plain string value
        }
        return json;
    }
}
