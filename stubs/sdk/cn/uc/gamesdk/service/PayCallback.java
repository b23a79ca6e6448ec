// Stand-in for the UC game SDK's pay client result callback (an SDK class the bundled code uses but the app does not ship).
// The one member PayService implements.
package cn.uc.gamesdk.service;

import cn.uc.gamesdk.info.OrderInfo;

public interface PayCallback {
    void onPayResult(int resultCode, OrderInfo orderInfo, String resultMessage);
}
