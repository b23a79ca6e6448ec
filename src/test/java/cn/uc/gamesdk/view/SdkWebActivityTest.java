package cn.uc.gamesdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.base.InputHandler;
import cn.uc.gamesdk.c.ui.UiRexController;
import cn.uc.gamesdk.core.CallbackDispatcher;
import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.logic.ui.RexVerifier;
import cn.uc.gamesdk.store.ChannelStore;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's init copies its bundled pages into the app's files once; a later start finds them copied and opens
 * them from there, and copies them again when their size no longer matches the last start's.
 * The SDK page host opens for login, pay and the user centre, and when the player goes back to the game it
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

    private static void startSdk(Application app) throws Exception {
        UCGameSDK.defaultSDK().initSDK(app, UCLogLevel.DEBUG, false, new GameParamInfo(), new UCCallbackListener() {
            public void callback(int code, Object data) {
            }
        });
    }

    private static String openedUrl(String page) throws InterruptedException {
        PageNavigator.open(page);
        SdkWebActivity web = Robolectric.buildActivity(SdkWebActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().get();
        for (long end = System.currentTimeMillis() + 5000; web.peekAtUrlStack().isEmpty(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        web.finish();
        return web.peekAtUrlStack();
    }

    @Test(timeout = 30000)
    public void bundledPagesAreCopiedOnceAndFoundCopiedOnTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File login = new File(app.getFilesDir(), "ucgamesdk/ui/default/login/index.html");
        Field check = UiRexController.class.getDeclaredField("checkCallback");
        check.setAccessible(true);
        while (((InputHandler) check.get(null)).isRunning()) {   // an earlier test's start is still copying
            Thread.sleep(10);
        }
        startSdk(app);   // the first check copies the pages in the background
        for (long end = System.currentTimeMillis() + 10000; !ChannelStore.hasProjectSize(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        String page = new String(Files.readAllBytes(login.toPath()), "UTF-8");
        assertTrue(page.contains("<h1>login</h1>"));
        assertTrue(RexVerifier.isValid(false));

        startSdk(app);   // a later start: the same build time, the pages are there
        assertEquals("file://" + login.getAbsolutePath(), openedUrl("login"));

        FileWriter edit = new FileWriter(login, true);
        edit.write("changed");
        edit.close();
        startSdk(app);   // their size differs from the last start's: copied again
        assertEquals(page, new String(Files.readAllBytes(login.toPath()), "UTF-8"));

        assertTrue(login.delete());
        assertFalse(RexVerifier.isValid(false));
    }
}
