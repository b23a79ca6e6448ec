/*
 * Wraps the UC game SDK calls for initialization, login, user center and payment, turning their
 * callbacks into blocking calls. init, login2 and pay2 each start an SDK call and then poll every
 * 100 ms until a callback fills a shared slot. That slot is a one-element array for init and pay,
 * and the static loginResult for login. The initialized flag, set by onInitSuccess and cleared by
 * markUninitialized, gates login2 and pay2. context is taken from the activity in init and is
 * passed to every later SDK call.
 */
package com.melbelix.uc;

import android.content.Context;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import com.melbelix.GongActivity;
import com.melbelix.Notice;
import com.melbelix.ViewModule;
import com.melbelix.command.CommandResult;
import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.alveza.message.LoginInfo;
import com.alveza.message.NetManager2;
import com.alveza.message.ServerNode;

public final class UcSdk {
    private static Context context;
    private static boolean initialized = false;
    private static int cpId = 0;
    private static int gameId = 0;
    private static int serverId = 0;
    private static boolean debugMode = false;
    static UCCallbackListener loginListener = new LoginCallback();
    static boolean loginPending;
    /**
     * Volatile so that a value written from another thread is seen by the polling loop in login2.
     */
    static volatile Notice loginResult;
    static boolean loggedIn;

    protected static String errorMessage(String message) {
        return message;
    }

    public static void init() {
        context = GongActivity.getInstance();
        UCGameSDK sdk = UCGameSDK.defaultSDK();
        GameParamInfo info = new GameParamInfo();
        info.setCpId(cpId);
        info.setGameId(gameId);
        info.setServerId(serverId);
        // A one-element array, so the callback object created below can write a flag that this
        // method reads.
        boolean[] done = new boolean[1];

        try {
            sdk.initSDK(context, UCLogLevel.DEBUG, debugMode, info, new InitCallback(done));
        } catch (UCCallbackListenerNullException e) {
            e.printStackTrace();
        }

        // the init callback flips the flag
        while(!done[0]) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * After this, login2 and pay2 return failures without calling the SDK until onInitSuccess runs
     * again.
     */
    protected static void markUninitialized() {
        initialized = false;
    }

    /**
     * Makes the account task the current login delegate and lists it among the login modules, so
     * LoginState signs in through it.
     */
    protected static void onInitSuccess() {
        initialized = true;
        ViewModule.setCurrent(UcAccount.getInstance());
        ViewModule.register(UcAccount.getInstance());
    }

    /**
     * Clears loginResult first so that an earlier login's result is not returned; an SDK exception
     * comes back as a notice built from its text.
     */
    public static Notice login2() {
        if (initialized) {
            loginResult = null;
            loginPending = true;

            try {
                UCGameSDK.defaultSDK().login(context, loginListener);
            } catch (UCCallbackListenerNullException e) {
                return Notice.create(e.toString());
            }

            while(loginResult == null) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            loginPending = false;
            return loginResult;
        } else {
            return Notice.create("UC SDK 未初始化");
        }
    }

    /**
     * Unlike login2 and pay2, this does not check initialized and does not wait for the callback.
     */
    public static void openUserCenter() {
        try {
            UCGameSDK.defaultSDK().enterUserCenter(context, new NoopCallback());
        } catch (UCCallbackListenerNullException e) {
            e.printStackTrace();
        }

    }

    static CommandResult pay2() {
        if (initialized) {
            PaymentInfo info = new PaymentInfo();
            LoginInfo loginInfo = NetManager2.getInstance().getLoginInfo();
            PlayerUnit role = GameSession.getInstance().getMainRole();
            ServerNode node = NetManager2.getInstance().getConnectedNode();
            // Payment needs login info, a main role and a connected server node; if any is
            // missing, it fails without calling the SDK.
            if (role != null && loginInfo != null && node != null) {
                // Joins the literal 5, the account, the role uid and the node id with '*'; for
                // example, account abc, uid 42 and node 3 give "5*abc*42*3".
                info.setCustomInfo(new StringBuffer("5").append('*').append(loginInfo.account).append('*').append(role.getUid()).append('*').append(node.nodeId).toString());
                info.setRoleName(role.getName3());
                info.setGrade(new StringBuffer(String.valueOf(role.getLevel())).toString());
                info.setAmount(Float.valueOf((float)0));
                info.setServerId(serverId);
                // Filled by the pay callback; the loop below polls it every 100 ms.
                CommandResult[] results = new CommandResult[1];

                try {
                    UCGameSDK.defaultSDK().pay(context, info, new PayCallback(results));

                    while(results[0] == null) {
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return results[0];
                } catch (Throwable e) {
                    e.printStackTrace();
                    return CommandResult.fail();
                }
            } else {
                return CommandResult.fail();
            }
        } else {
            return CommandResult.fail();
        }
    }

}
