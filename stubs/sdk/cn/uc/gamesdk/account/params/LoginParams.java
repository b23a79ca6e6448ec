// Stand-in for the UC game SDK's login parameters (an SDK class the bundled code uses but the app does not ship).
// Fields only.
package cn.uc.gamesdk.account.params;

public class LoginParams {
    private String account;
    private int accountType;
    private String password;
    private boolean rememberPassword;
    private boolean autoLogin;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
