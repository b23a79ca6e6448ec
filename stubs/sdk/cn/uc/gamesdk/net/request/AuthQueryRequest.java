// Stand-in for the UC game SDK's carrier billing auth query (an SDK class the bundled code uses but the app does not ship).
// Request fields only.
package cn.uc.gamesdk.net.request;

import org.json.JSONObject;

public class AuthQueryRequest {
    private String serialNumber;
    private JSONObject commonParams;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCommonParams(JSONObject commonParams) {
        this.commonParams = commonParams;
    }
}
