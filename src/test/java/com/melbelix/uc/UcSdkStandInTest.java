package com.melbelix.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;

import com.melbelix.GongActivity;
import com.melbelix.Notice;
import com.melbelix.ViewModule;
import com.melbelix.command.Argument;
import com.melbelix.command.CommandRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's UC init and sign-in paths against the SDK stand-in: every SDK call answers its callback
 * exactly once and nobody gets signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class UcSdkStandInTest {
    @Before
    public void setUp() {
        // UcSdk takes its context from the first GongActivity constructed.
        Robolectric.buildActivity(GongActivity.class).get();
    }

    /** Counts the SDK's answers and hands each on to the game's own listener. */
    private static UCCallbackListener counting(final int[] calls, final UCCallbackListener game) {
        return new UCCallbackListener() {
            public void callback(int code, Object data) {
                calls[0]++;
                game.callback(code, data);
            }
        };
    }

    @Test(timeout = 10000)
    public void initReturnsAndLeavesTheUcLoginUnavailable() {
        // UcSdk.init spins until the init callback comes; the stand-in SDK server is unreachable (-100).
        UcSdk.init();

        assertNull(ViewModule.getCurrent());
        Notice notice = UcAccount.getInstance().getNotice();
        assertFalse(notice.flag);
        assertEquals("UC SDK 未初始化", notice.text);
        assertFalse(CommandRegistry.execute(ProductSpec.getInstance(), new Argument[0]).success);
    }

    @Test
    public void signInThroughTheSdkIsAnsweredOnceAndNotSignedIn() throws Exception {
        int[] calls = {0};
        UcSdk.loginResult = null;

        UCGameSDK.defaultSDK().login(RuntimeEnvironment.getApplication(), counting(calls, UcSdk.loginListener));

        assertEquals(1, calls[0]);
        assertFalse(UcSdk.loginResult.flag);
        assertFalse(UcSdk.loggedIn);
        assertEquals("", UCGameSDK.defaultSDK().getSid());
    }
}
