// Stand-in for the UC game SDK's page data signer (an SDK class the bundled code uses but the app does not ship).
// The signing keys are on the SDK server, which cannot be had: every call answers failure.
package cn.uc.gamesdk.account;

import cn.uc.gamesdk.net.HttpResponse2;

public class SignHelper {
    public static HttpResponse2 sign(String data, String domain, String ver, String mode) {
        return HttpResponse2.failure("签名服务不可用");
    }

    public static HttpResponse2 verifySign(String data, String sign, String mode, String domain, String ver) {
        return HttpResponse2.failure("签名服务不可用");
    }
}
