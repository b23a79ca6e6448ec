// Stand-in for the UC game SDK's SDK pay request (an SDK class the bundled code uses but the app does not ship).
// The SDK pay service cannot be had here: send answers failure, the order stays unpaid.
package cn.uc.gamesdk.logic;

import android.content.Context;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.PaymentInfo;
import cn.uc.gamesdk.net.HttpResponse2;

public class PayRequest {
    public PayRequest(Context context, int payAmount, PaymentInfo paymentInfo, GameParamInfo gameParams) {
    }

    public HttpResponse2 send() {
        return HttpResponse2.failure("支付服务不可用");
    }
}
