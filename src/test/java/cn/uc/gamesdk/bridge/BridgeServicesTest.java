/*
 * Robolectric tests that open the SDK page activity through the navigator and drive its bridge
 * controller the way a page script would, checking the JSON answers and what they change. Shared
 * state lives in static GameConfig fields and in the CallbackDispatcher. Each test sets these up
 * itself, and tearDown clears them so one test cannot leak into the next. Every test builds the
 * activity from the intent that PageNavigator.open started, and sets GameConfig.context before
 * opening a page.
 */
package cn.uc.gamesdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.PaymentInfo;
import cn.uc.gamesdk.view.PageNavigator;
import cn.uc.gamesdk.view.SdkWebActivity;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A page's calls through the JS bridge of the SDK page host reach the services, and each answers with a
 * BridgeResult {data, success, msg}: the pay page reads the game's order, the login page's "not signed in" reaches the
 * game's login listener once, as -200; an asynchronous call's answer (Alipay: not available, unpaid) reaches the
 * page's callback function in its web view.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeServicesTest {
    /**
     * GameConfig.context is not cleared here, because every test assigns it again before opening a
     * page.
     */
    @After
    public void tearDown() {
        GameConfig.paymentInfo = null;
        GameConfig.gameParamInfo = null;
        CallbackDispatcher.reset();
    }

    /**
     * exec returns a JSON string. Status 0 means the answer came back at once, and the result
     * object sits under "message". Any action that answers later fails this assertion, so the
     * asynchronous test calls exec directly instead of using this helper. The callback name "cb1"
     * is fixed.
     */
    private static JSONObject call(WebBridge page, String service, String action, String params) throws Exception {
        JSONObject answer = new JSONObject(page.bridgeController.exec(service, action, params, "cb1"));
        assertEquals(0, answer.getInt("status"));   // OK
        return answer.getJSONObject("message");
    }

    @Test
    public void pagesCallTheServicesAndGetTheirAnswers() throws Exception {
        GameConfig.context = RuntimeEnvironment.getApplication();
        GameParamInfo game = new GameParamInfo();
        game.setGameId(12);
        game.setCpId(34);
        GameConfig.gameParamInfo = game;
        PaymentInfo order = new PaymentInfo();   // as UcSdk.pay2 fills it
        order.setCustomInfo("5*kim*7*3");
        order.setRoleName("kim");
        order.setGrade("20");
        order.setAmount(Float.valueOf(6f));
        GameConfig.paymentInfo = order;
        // The anonymous listener can only write to a captured final reference. Slot 0 counts its
        // calls and slot 1 keeps the last code it received.
        final int[] heard = {0, 0};
        CallbackDispatcher.setLoginListener(new UCCallbackListener() {
            public void callback(int code, Object data) {
                heard[0]++;
                heard[1] = code;
            }
        });
        // Robolectric records a started activity instead of launching it. The test therefore takes
        // the recorded intent from the application shadow and builds the activity from it.
        PageNavigator.open("pay");
        WebBridge page = Robolectric.buildActivity(SdkWebActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();

        JSONObject pay = call(page, "pay", "getPaymentInfo", "{}");
        assertTrue(pay.getBoolean("success"));
        assertEquals("5*kim*7*3", pay.getJSONObject("data").getString("callbackInfo"));
        assertEquals("kim", pay.getJSONObject("data").getString("roleName"));
        assertEquals(6.0, pay.getJSONObject("data").getDouble("amount"), 0.001);

        JSONObject info = call(page, "common", "getGameInfo", "{}").getJSONObject("data");
        assertEquals(12, info.getInt("gameId"));
        assertEquals(34, info.getInt("cpId"));

        // The page reports code 0 with the message "refused". The listener must hear -200 exactly
        // once, and loggedIn must stay false, so the page's code is not passed on to the game as
        // it is.
        assertTrue(call(page, "login", "loginNotifyCp", "{\"code\":0,\"msg\":\"refused\"}").getBoolean("success"));
        assertEquals(1, heard[0]);
        assertEquals(-200, heard[1]);
        assertFalse(GameConfig.loggedIn);
    }

    @Test
    public void aPageOutsideTheTrustedDomainsOpensInTheBrowser() throws Exception {
        GameConfig.context = RuntimeEnvironment.getApplication();
        PageNavigator.open("pay");
        WebBridge page = Robolectric.buildActivity(SdkWebActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();

        String url = "http://example.com/search?q=%E4%B8%AD";
        // The bridge opens this page in the browser, not in its own view. The expected intent is a
        // VIEW action whose data string equals the given URL, with its percent escapes left
        // unchanged.
        page.showWebPage(url, false, false, null);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void thePayPageReadsTheAmountUnderACommaDecimalLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // In the German locale, decimals are formatted with a comma. An amount of 6.5 must still
        // read back as 6.5. The finally block restores the previous default so later tests run
        // under the usual locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            GameConfig.context = RuntimeEnvironment.getApplication();
            PaymentInfo order = new PaymentInfo();
            order.setAmount(Float.valueOf(6.5f));
            GameConfig.paymentInfo = order;
            PageNavigator.open("pay");
            WebBridge page = Robolectric.buildActivity(SdkWebActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();

            JSONObject pay = call(page, "pay", "getPaymentInfo", "{}");
            assertEquals(6.5, pay.getJSONObject("data").getDouble("amount"), 0.001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anAsynchronousAnswerReachesThePagesCallback() throws Exception {
        GameConfig.context = RuntimeEnvironment.getApplication();
        PageNavigator.open("pay");
        WebBridge page = Robolectric.buildActivity(SdkWebActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();

        JSONObject answer = new JSONObject(page.bridgeController.exec("pay", "alixPay", "{\"payInfo\":\"p\"}", "onPaid"));
        assertEquals(1, answer.getInt("status"));   // NO_RESULT: the answer comes later, to onPaid
        String expected = "javascript:onPaid(\"支付宝客户端不可用\");";
        // Polls for up to five seconds. Every 10 ms it idles the main looper so that posted work
        // runs, and it stops once the web view's last loaded URL is the expected script call. The
        // assertion after the loop reports the failure if that call never arrives.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !expected.equals(shadowOf(page.webView).getLastLoadedUrl()); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, shadowOf(page.webView).getLastLoadedUrl());
    }
}
