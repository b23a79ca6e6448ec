// Stand-in for the UC game SDK's register parameters (an SDK class the bundled code uses but the app does not ship).
// Fields only.
package cn.uc.gamesdk.account.params;

public class RegisterParams {
    private String nickName;
    private String email;
    private String mobile;
    private String name;
    private String password;

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
