// Stand-in for the UC game SDK's carrier (CMCC) billing authorisation record (entity.CmccAuthInfo; cmcc.CmccAuthInfo is the same class) (an SDK class the bundled code uses but the app does not ship).
// Fields the billing code sets and reads; the config URL is the channel download URL, the session id is the authorised pay key.
package cn.uc.gamesdk.entity;

public class CmccAuthInfo {
    private long recordTime;
    private String deviceKey;
    private String loginUrl;
    private String ua;
    private String payKey;
    private String downUrl;
    private String referUrl;
    private String imei;
    private String imsi;
    private int downDelay;
    private int loginDelay;

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public void setPayKey(String payKey) {
        this.payKey = payKey;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public void setReferUrl(String referUrl) {
        this.referUrl = referUrl;
    }

    public String getConfigUrl() {
        return downUrl;
    }

    public String getSessionId() {
        return payKey;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setDownDelay(int downDelay) {
        this.downDelay = downDelay;
    }

    public void setLoginDelay(int loginDelay) {
        this.loginDelay = loginDelay;
    }
}
