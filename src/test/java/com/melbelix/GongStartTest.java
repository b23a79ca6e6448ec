package com.melbelix;

import static com.melbelix.room.InWorld.await;
import static com.melbelix.room.InWorld.option;
import static com.melbelix.room.InWorld.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveza.EventEngine;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.melbelix.o.a.splash.LoginState;
import com.melbelix.ui.panel.MainPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.GameLauncher;
import standin.StandInServers;

/**
 * The start: GongActivity launched as Android does against the stand-in servers, through the splash and its
 * music question to the login screen; the start panel's login button opens the login form, whose confirm makes
 * the account calls. Input goes through the activity's own onTouchEvent, at the widgets' places on the screen.
 */
@RunWith(RobolectricTestRunner.class)
// The game keeps its engine in statics: naming an instrumented package of its own gives this test a sandbox (class
// loader) of its own, so it meets no other test's engine. (Robolectric drops a listed package that starts with another
// listed one, so the name must start with none of another test's names, nor they with it.)
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.gongstart")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GongStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GameLauncher host = new GameLauncher();

    @Test
    public void startReachesTheLoginFormWhichLogsInAndAsksForTheServerList() throws Exception {
        File script = tmp.newFile("server.txt");
        Files.write(script.toPath(), Arrays.asList(
                "update 10002 1 int 10002 int 0 byte 0",
                "update 10000 1 int 10000 int 1003000 int 0",
                "http IPlayerLogin short 0 int 1",
                "http IGameServerListAc byte 0"), StandardCharsets.UTF_8);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StandInServers servers = GameLauncher.startServers(script, new PrintStream(log, true, "UTF-8"));
        host.shots = tmp.newFolder("shots");
        try {
            host.launch(servers);

            // the splash asks about music once the update server has said the resources are current: "no music"
            IconLabel noMusic = await(host, "the music question", () -> option(660012));
            // no look and feel saved: the splash falls back to the game's own skin
            Field theme = ModeManager.class.getDeclaredField("defaultHandler");
            theme.setAccessible(true);
            assertTrue(String.valueOf(theme.get(null)), theme.get(null) instanceof MainPanel);
            tap(host, noMusic);
            await(host, "the login screen's start panel",
                    () -> EventEngine.getInstance().getCurrentState() instanceof LoginState && option(15011) != null);
            tap(host, option(15011));
            MultiTapTextField user = await(host, "the login form's account field", () -> field(false));
            MultiTapTextField password = field(true);

            tap(host, user);
            host.text("player1");
            host.press("UEAndroidTextFieldInputHandle2.0");   // the dialog's confirm button
            tap(host, password);
            tap(host, password);
            host.text("secret1");
            host.press("UEAndroidTextFieldInputHandle2.0");   // the dialog's confirm button
            assertEquals("player1", user.getText());
            assertEquals("secret1", password.getText());
            tap(host, option(15000));
            await(host, "the server list request", () -> text(log).contains("IGameServerListAc"));
        } finally {
            servers.stop();
            NetHost.reset();   // the engine's threads end with the test
        }
        assertTrue(text(log), text(log).contains("update recv 10000 int 1003000"));
        assertTrue(text(log), text(log).contains("GET /clientaccess/IPlayerLogin?u=player1&p=secret1&"));
    }

    private static String text(ByteArrayOutputStream log) {
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The showing text field, masked (password) or not, or null. */
    private static MultiTapTextField field(boolean masked) {
        for (Component2 c : com.melbelix.room.InWorld.onScreen(MultiTapTextField.class))
            if (c.isShowing() && ((MultiTapTextField) c).isMasked() == masked) return (MultiTapTextField) c;
        return null;
    }
}
