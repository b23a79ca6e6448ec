// Stand-in for the UC game SDK's listener registry (core.CallbackDispatcher) (an SDK class the bundled code uses but the app does not ship).
// Holds one listener per job and hands each notification to it once; the Alipay client is not available here, so aliPaySync answers unpaid.
package cn.uc.gamesdk.core;

import cn.uc.gamesdk.IGameUserLogin;
import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.UCFriendList;
import cn.uc.gamesdk.info.VipInfo;
import cn.uc.gamesdk.service.PayCallback;

public class CallbackDispatcher {
    private static UCCallbackListener initListener;
    private static UCCallbackListener loginListener;
    private static UCCallbackListener payListener;
    private static UCCallbackListener userCenterListener;
    private static UCCallbackListener vipInfoListener;
    private static UCCallbackListener friendListListener;
    private static UCCallbackListener isVipListener;
    private static IGameUserLogin gameUserLogin;

    public static void setInitListener(UCCallbackListener l) {
        initListener = l;
    }

    public static void setLoginListener(UCCallbackListener l) {
        loginListener = l;
    }

    public static void setPayListener(UCCallbackListener l) {
        payListener = l;
    }

    public static void setUserCenterListener(UCCallbackListener l) {
        userCenterListener = l;
    }

    public static void setVipInfoListener(UCCallbackListener l) {
        vipInfoListener = l;
    }

    public static void setFriendListListener(UCCallbackListener l) {
        friendListListener = l;
    }

    public static void setIsVipListener(UCCallbackListener l) {
        isVipListener = l;
    }

    public static void setGameUserLogin(IGameUserLogin login) {
        gameUserLogin = login;
    }

    public static IGameUserLogin getGameLoginListener() {
        return gameUserLogin;
    }

    private static void send(UCCallbackListener l, int code, Object data) {
        if (l != null) {
            l.callback(code, data);
        }
    }

    public static void notifyInit(int code, String msg) {
        send(initListener, code, msg);
    }

    public static void notifyLogin(int code, String msg) {
        send(loginListener, code, msg);
    }

    public static void notifyPay(int code, OrderInfo order) {
        send(payListener, code, order);
    }

    public static void notifyUserCenter(int code, String msg) {
        send(userCenterListener, code, msg);
    }

    public static void notifyVipInfo(int code, VipInfo info) {
        send(vipInfoListener, code, info);
    }

    public static void notifyFriendList(int code, UCFriendList list) {
        send(friendListListener, code, list);
    }

    public static void notifyIsVip(int code, boolean vip) {
        send(isVipListener, code, Boolean.valueOf(vip));
    }

    public static void aliPaySync(String payInfo, PayCallback cb) {
        cb.onPayResult(-10, null, "支付宝客户端不可用");
    }

    public static void reset() {
        loginListener = null;
        payListener = null;
        userCenterListener = null;
        vipInfoListener = null;
        friendListListener = null;
        isVipListener = null;
    }
}
