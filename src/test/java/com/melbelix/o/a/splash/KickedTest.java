package com.melbelix.o.a.splash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alveza.EventEngine;
import com.alveza.message.NetManager2;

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
 * A kick: the game server's disconnect notice (engine frame 50) closes the connection without a reconnect and tells
 * the player why; its button takes the player back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: an instrumented package name that is no other test's and no prefix of one (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.kicked")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KickedTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GameLauncher host = new GameLauncher();
    private final StartScreen screen = new StartScreen(host);

    @Test
    public void aKickIsShownAndLeadsBackToTheLoginScreen() throws Exception {
        StandInServers servers = screen.launch(tmp.getRoot(),
                StartScreen.LOGIN,
                StartScreen.ONE_SERVER,
                "game 2:1 2:1 short 0",
                // the role list's request is answered by the kick
                "game 3:1503 2:50 string kicked");
        try {
            screen.toStartPanel();
            screen.logInAndEnter();
            // the notice's button (3111) goes back to the login screen
            screen.await("the notice", () -> StartScreen.showing("kickedCommon.132"));
            assertFalse(NetManager2.getInstance().isSocketReady());
            screen.tap(StartScreen.option(3111));
            screen.await("the login screen", () -> EventEngine.getInstance().getCurrentState() instanceof LoginState);
            host.pass(1000);
        } finally {
            servers.stop();
        }
        assertTrue(NetManager2.getInstance().isOnline());
        assertFalse("no reconnect after a kick: " + screen.text(),
                screen.text().matches("(?s).*game recv 2:1 .*game recv 2:1 .*"));
    }
}
