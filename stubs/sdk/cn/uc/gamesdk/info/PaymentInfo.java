// Stand-in for the UC game SDK's public payment request bean (an SDK class the bundled code uses but the app does not ship).
// The fields the game sets and the bundled SDK reads.

package cn.uc.gamesdk.info;

import java.io.Serializable;

public class PaymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String customInfo;
    private String roleId;
    private String roleName;
    private String grade;
    private float amount;
    private int serverId;
    private boolean allowContinuousPay;

    public String getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public boolean isAllowContinuousPay() {
        return allowContinuousPay;
    }
}
