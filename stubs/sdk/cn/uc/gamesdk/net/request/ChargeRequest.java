// Stand-in for the UC game SDK's carrier billing charge request (an SDK class the bundled code uses but the app does not ship).
// Request fields only.
package cn.uc.gamesdk.net.request;

import org.json.JSONObject;

public class ChargeRequest {
    private float amount;
    private JSONObject commonParams;
    private String sessionId;
    private String loginUrl;
    private String poUrl;
    private String moduleId;
    private String customInfo;
    private String grade;
    private String roleId;
    private String roleName;

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setCommonParams(JSONObject commonParams) {
        this.commonParams = commonParams;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public void setPoUrl(String poUrl) {
        this.poUrl = poUrl;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
