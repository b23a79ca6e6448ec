/*
 * Handles the SDK login result and stores a Notice in UcSdk.loginResult, the slot login2 polls. On
 * success it sends the SDK session id to the game server and reads the reply: a first byte of 0
 * means an error text follows, while any other value means account, password and cpid follow and
 * are saved as login info.
 */
package com.melbelix.uc;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;

import com.melbelix.Notice;
import com.melbelix.client.GameClient;
import com.alveza.message.LoginInfo;
import com.alveza.message.NetManager2;
import com.alveza.util.PooledByteBuffer;

final class LoginCallback implements UCCallbackListener {
    @Override
    public final void callback(int code, Object data) {
        String message = (String)data;
        switch(code) {
            // Code -600 is ignored if a result is already stored; otherwise it falls through to
            // default and records the message as an error.
            case -600:
                if (UcSdk.loginResult != null) {
                    return;
                }
            default:
                UcSdk.loginResult = Notice.create(UcSdk.errorMessage(message));
                break;
            case 0:
                try {
                    String sid = UCGameSDK.defaultSDK().getSid();
                    String url = NetManager2.getInstance().buildApiUrl("login/UcLogin?sid="+sid);
                    PooledByteBuffer resp = NetManager2.getInstance().httpRequest("GET",url);
                    int ret = resp.readUnsignedByte();
                    if(ret == 0){
                        String error = resp.readUTF();
                        throw new RuntimeException(error);
                    }else{
                        LoginInfo loginInfo = new LoginInfo();
                        loginInfo.account = resp.readUTF();
                        loginInfo.password = resp.readUTF();
                        loginInfo.cpid = resp.readInt();
                        NetManager2.getInstance().saveLoginInfo(loginInfo);
                        // Opens the client only when no login2 call is waiting, since login2 holds
                        // loginPending true until a result arrives.
                        if(!UcSdk.loginPending) {
                            GameClient.getInstance().open();
                        }
                        Notice n = new Notice();
                        n.flag = true;
                        UcSdk.loginResult = n;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    UcSdk.loginResult = Notice.create(e.toString());
                }
                // Set after both outcomes of the success code, including a failed server exchange.
                UcSdk.loggedIn = true;
        }
    }
}
