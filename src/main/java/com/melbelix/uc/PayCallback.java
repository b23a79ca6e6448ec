/*
 * Turns the SDK payment result into a CommandResult in the one-slot array that pay2 polls. Code
 * -10 fails and code 0 succeeds; every other code, -500 included, fails only if the slot is still
 * empty, so an earlier result is kept.
 */
package com.melbelix.uc;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.info.OrderInfo;

import com.melbelix.command.CommandResult;

final class PayCallback implements UCCallbackListener {
    private final CommandResult[] results;

    PayCallback(CommandResult[] results) {
        this.results = results;
    }

    @Override
    public final void callback(int code, Object data) {
        OrderInfo info = (OrderInfo)data;
        if(code == -10) {
            this.results[0] = CommandResult.fail();
        } else if(code == 0) {
            CommandResult result = CommandResult.ok();
            if(info != null) {
                String orderId = info.getOrderId();
                float amount = info.getOrderAmount();
                System.out.println("充值结果："+amount);
                int payWay = info.getPayWay();
                String payWayName = info.getPayWayName();
                // With order info, the amount becomes the score, the message joins uc, the pay way
                // name and its number with #, e.g. uc#X#3, and the order id goes in detail.
                result.score = amount;
                result.message = "uc#"+payWayName+"#"+payWay;
                result.detail = orderId;
            }
            this.results[0] = result;
        } else if(code == -500) {
            if(this.results[0] == null) {
                this.results[0] = CommandResult.fail();
            }
        } else if(this.results[0] == null) {
            this.results[0] = CommandResult.fail();
        }

    }
}
