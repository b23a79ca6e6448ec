package com.melbelix.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;
import cn.uc.gamesdk.view.SdkWebActivity;

import com.melbelix.command.CommandResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's pay callback against the SDK stand-in and the SDK's pay page (each answered once, unpaid), and its
 * rules for the SDK's codes.
 */
@RunWith(RobolectricTestRunner.class)
public class PayCallbackTest {
    private static UCCallbackListener counting(final int[] calls, final CommandResult[] results) {
        return new UCCallbackListener() {
            final PayCallback game = new PayCallback(results);

            public void callback(int code, Object data) {
                calls[0]++;
                game.callback(code, data);
            }
        };
    }

    @Test
    public void payThroughTheSdkIsAnsweredOnceAndStaysUnpaid() throws Exception {
        int[] calls = {0};
        CommandResult[] results = new CommandResult[1];
        PaymentInfo info = new PaymentInfo();
        info.setAmount(Float.valueOf(10f));

        UCGameSDK.defaultSDK().pay(RuntimeEnvironment.getApplication(), info, counting(calls, results));

        assertEquals(1, calls[0]);
        assertFalse(results[0].success);
        assertNull(results[0].detail);
    }

    @Test
    public void closingTheSdkPayPageIsAnsweredOnceAndStaysUnpaid() {
        int[] calls = {0};
        CommandResult[] results = new CommandResult[1];
        CallbackDispatcher.setPayListener(counting(calls, results));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdkWebActivity.class);
        intent.putExtra(SdkWebActivity.ACTIVITY_WORK_TYPE, SdkWebActivity.ACTIVITY_WORK_TYPE_WEBVIEW);
        intent.putExtra("h5EntryKey", "pay");
        intent.putExtra("uiBusiness", "pay");

        Robolectric.buildActivity(SdkWebActivity.class, intent).create().get().finish();

        assertEquals(1, calls[0]);
        assertFalse(results[0].success);
    }

    @Test
    public void onlyCodeZeroWithAnOrderCountsAsPaid() {
        CommandResult[] results = new CommandResult[1];
        PayCallback callback = new PayCallback(results);
        OrderInfo order = new OrderInfo();
        order.setOrderId("o-1");
        order.setOrderAmount(6f);
        order.setPayWay(2);
        order.setPayWayName("card");

        callback.callback(0, order);
        assertTrue(results[0].success);
        assertEquals("uc#card#2", results[0].message);
        assertEquals("o-1", results[0].detail);
        callback.callback(-500, null);
        assertTrue(results[0].success);
        callback.callback(-10, null);
        assertFalse(results[0].success);
    }
}
