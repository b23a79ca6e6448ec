package com.melbelix.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.PaymentInfo;
import cn.uc.gamesdk.view.SdkWebActivity;

import com.alveza.EngineListener;
import com.alveza.android.UEActivity;
import com.alveza.engine.GameImage;
import com.alveza.message.NetManager2;
import com.alveza.message.ServerNode;
import com.alveza.util.ArrayBackedList;
import com.melbelix.Notice;
import com.melbelix.ViewModule;
import com.melbelix.client.GameClient;
import com.melbelix.command.Argument;
import com.melbelix.command.CommandRegistry;
import com.melbelix.command.CommandResult;
import com.melbelix.room.InWorld;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The game's UC init, sign-in and pay paths against the SDK stand-in: each SDK call answers the game's listener
 * exactly once, nobody gets signed in and nothing gets paid. By default init fails (-100); uc.sdk.init=0 gives an SDK
 * that is up, so the UC account becomes the login delegate; with uc.sdk.server its sign-in opens the SDK's login
 * page, whose back key is a "login exit" for the game.
 */
@RunWith(RobolectricTestRunner.class)
public class UcSdkStandInTest {
    private InWorld world;

    @Before
    public void setUp() throws Exception {
        world = new InWorld();   // the activity UcSdk takes as context, a main role and login info for pay2
        Field node = NetManager2.class.getDeclaredField("connectedNode");
        node.setAccessible(true);
        node.set(NetManager2.getInstance(), new ServerNode());
        Field activity = UEActivity.class.getDeclaredField("instance");   // UcSdk's context: this test's activity,
        activity.setAccessible(true);                                      // not one an earlier test left recorded
        activity.set(null, world.host);
        // System properties outlive the sandboxes: a game an earlier test launched (GameLauncher) left its SDK server
        System.clearProperty("uc.sdk.server");   // set, so sign-in would open a login page nobody answers here
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("uc.sdk.init");
        System.clearProperty("uc.sdk.server");
        UcSdk.init();   // back to the failed init of a default start
        ViewModule.setCurrent(null);
        Field registry = ViewModule.class.getDeclaredField("registry");
        registry.setAccessible(true);
        ((ArrayBackedList) registry.get(null)).remove(UcAccount.getInstance());
        world.close();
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

    private static CommandResult payThroughTheGame() throws Exception {
        return CommandRegistry.execute(ProductSpec.getInstance(), new Argument[0]);
    }

    @Test(timeout = 20000)
    public void failedInitLeavesTheGamesOwnLoginAndPaysNothing() throws Exception {
        int[] calls = {0};
        boolean[] done = new boolean[1];
        UCGameSDK.defaultSDK().initSDK(RuntimeEnvironment.getApplication(), UCLogLevel.DEBUG, false,
                new GameParamInfo(), counting(calls, new InitCallback(done)));
        assertEquals(1, calls[0]);
        assertTrue(done[0]);

        UcSdk.init();   // returns only once the init callback came

        assertNull(ViewModule.getCurrent());   // LoginState opens the game's own login form
        Notice notice = UcAccount.getInstance().getNotice();
        assertFalse(notice.flag);
        assertEquals("UC SDK 未初始化", notice.text);
        assertFalse(payThroughTheGame().success);
    }

    @Test(timeout = 20000)
    public void sdkUpMakesUcTheLoginDelegateButNobodySignsInOrPays() throws Exception {
        System.setProperty("uc.sdk.init", "0");
        UcSdk.init();
        assertSame(UcAccount.getInstance(), ViewModule.getCurrent());   // what LoginState takes as its delegate

        int[] logins = {0};
        UCCallbackListener game = UcSdk.loginListener;
        UcSdk.loginListener = counting(logins, game);
        try {
            Notice notice = ViewModule.getCurrent().getNotice();
            assertEquals(1, logins[0]);
            assertFalse(notice.flag);
            assertFalse(UcSdk.loggedIn);
            assertEquals("", UCGameSDK.defaultSDK().getSid());
        } finally {
            UcSdk.loginListener = game;
        }

        // SplashTask's 9game button on the game client, tapped: the SDK opens no user centre for a player not signed in
        GameClient.getInstance().attachCallback(GameImage.createEmpty(2, 2), UcAccount.getInstance());
        ((EngineListener) GameClient.getInstance()).onEngineEvent(null, 100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertFalse(payThroughTheGame().success);
        int[] pays = {0};
        CommandResult[] results = new CommandResult[1];
        PaymentInfo info = new PaymentInfo();
        info.setAmount(Float.valueOf(10f));
        UCGameSDK.defaultSDK().pay(RuntimeEnvironment.getApplication(), info, counting(pays, new PayCallback(results)));
        assertEquals(1, pays[0]);
        assertFalse(results[0].success);
        assertNull(results[0].detail);
    }

    /** Android's answer to a back press the activity leaves to it: the activity finishes (Robolectric only marks it). */
    @Implements(Activity.class)
    public static class BackFinishes extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            activity.finish();
        }
    }

    @Test(timeout = 30000)
    @Config(shadows = BackFinishes.class)
    public void sdkUpOpensTheLoginPageAndItsBackKeyIsALoginExit() throws Exception {
        System.setProperty("uc.sdk.init", "0");
        System.setProperty("uc.sdk.server", "http://127.0.0.1:1");
        UcSdk.init();
        final Notice[] notice = new Notice[1];
        Thread signIn = new Thread(new Runnable() {   // LoginState asks its delegate on a thread of its own
            public void run() {
                notice[0] = ViewModule.getCurrent().getNotice();
            }
        });
        signIn.start();
        Intent started;
        while ((started = shadowOf(world.host).getNextStartedActivity()) == null) {
            Thread.sleep(10);
        }
        SdkWebActivity page = Robolectric.buildActivity(SdkWebActivity.class, started).setup().get();
        while (page.peekAtUrlStack().isEmpty()) {
            Thread.sleep(10);
            shadowOf(page.getMainLooper()).idle();
        }
        // The bundled pages, or their copy in the app's files once init's background copy is done.
        String url = page.peekAtUrlStack();
        assertTrue(url, url.startsWith("file:///") && url.endsWith("/ucgamesdk/ui/default/login/index.html"));

        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        signIn.join();
        assertTrue(page.isFinishing());
        assertFalse(notice[0].flag);   // LoginState offers its sign-in again
        assertEquals("登录退出", notice[0].text);
        assertEquals("", UCGameSDK.defaultSDK().getSid());
    }
}
