// Stand-in for the UC game SDK's UC account service (account.AccountManager; core.AccountManager and logic.AccountManager are the same class) (an SDK class the bundled code uses but the app does not ship).
// The account server cannot be reached: login, register and password change answer failure; only the session id a response brings is kept.
package cn.uc.gamesdk.account;

import android.content.Context;

import cn.uc.gamesdk.account.params.LoginParams;
import cn.uc.gamesdk.account.params.RegisterParams;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.net.HttpResponse2;

public class AccountManager {
    public static HttpResponse2 login(LoginParams params) {
        return HttpResponse2.failure("账号服务不可用");
    }

    public static HttpResponse2 register(Context context, RegisterParams params) {
        return HttpResponse2.failure("账号服务不可用");
    }

    public static HttpResponse2 changePassword(Context context, String oldPassword, String password) {
        return HttpResponse2.failure("账号服务不可用");
    }

    public static boolean loadHistory(Context context) {
        return false;
    }

    public static void loginForRegister(Context context) {
        Logger.warn("AccountManager", "loginForRegister", "账号服务不可用");
    }

    public static void updateSid(String sid, int timeout) {
        GameConfig.sid = sid;
    }
}
