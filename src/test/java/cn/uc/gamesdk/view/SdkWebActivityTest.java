package cn.uc.gamesdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.GameConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S1: the SDK page host opens for login, pay and the user centre, and when the player goes back to the game it
 * reports the page's close to that job's listener exactly once (login -600, pay -500 = unpaid, user centre 0).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkWebActivityTest {
    @Test
    public void eachPageReportsItsCloseOnceWhenThePlayerGoesBackToTheGame() {
        String[] pages = {"login", "pay", "userCenter"};
        int[] closeCodes = {-600, -500, 0};
        GameConfig.context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < pages.length; i++) {
            final StringBuffer heard = new StringBuffer();
            UCCallbackListener listener = new UCCallbackListener() {
                public void callback(int code, Object data) {
                    heard.append(code).append(';');
                }
            };
            CallbackDispatcher.setLoginListener(listener);
            CallbackDispatcher.setPayListener(listener);
            CallbackDispatcher.setUserCenterListener(listener);

            PageNavigator.open(pages[i]);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            SdkWebActivity page = Robolectric.buildActivity(SdkWebActivity.class, started).create().get();
            assertTrue(pages[i], GameConfig.sdkUiShowing);
            page.onBack(true);   // the top bar's "back to the game" button

            assertEquals(pages[i], closeCodes[i] + ";", heard.toString());
            assertFalse(GameConfig.sdkUiShowing);
        }
    }
}
