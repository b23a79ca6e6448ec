// Stand-in for the UC game SDK's carrier (CMCC) game pay request (an SDK class the bundled code uses but the app does not ship).
// Carrier billing cannot be had here: send answers failure, the order stays unpaid.
package cn.uc.gamesdk.logic;

import cn.uc.gamesdk.entity.CmccAuthInfo;
import cn.uc.gamesdk.net.HttpResponse2;

public class GamePayRequest {
    public GamePayRequest(CmccAuthInfo info, String token, String payUrl, String ver, int type, int orderAmount,
            String tradeId, String domain) {
    }

    public HttpResponse2 send() {
        return HttpResponse2.failure("话费支付不可用");
    }
}
