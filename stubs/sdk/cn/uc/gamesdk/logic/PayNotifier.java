// Stand-in for the UC game SDK's pay result notifier (an SDK class the bundled code uses but the app does not ship).
// The page reports code 1 for a paid order: the pay listener then hears 0 with the order; any other code is a failed pay (-10, no order).
package cn.uc.gamesdk.logic;

import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.info.OrderInfo;

public class PayNotifier {
    public static void notifyCp(OrderInfo orderInfo, int code) {
        if (code == 1) {
            CallbackDispatcher.notifyPay(0, orderInfo);
        } else {
            CallbackDispatcher.notifyPay(-10, null);
        }
    }
}
