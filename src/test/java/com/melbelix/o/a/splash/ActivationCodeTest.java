package com.melbelix.o.a.splash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
 * An account that needs activation: the game server's handshake answers 16, the player is offered the activation
 * form, and the code entered there is sent to the account server (IActAccount), whose empty answer means done.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: an instrumented package name that is no other test's and no prefix of one (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.activation")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationCodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StartScreen screen = new StartScreen(new GameLauncher());

    @Test
    public void theActivationCodeIsSentWhenTheServerAsksForIt() throws Exception {
        StandInServers servers = screen.launch(tmp.getRoot(),
                StartScreen.LOGIN,
                StartScreen.ONE_SERVER,
                "game 2:1 2:1 short 16",
                "http IActAccount string \"\"");
        try {
            screen.toStartPanel();
            screen.logInAndEnter();
            screen.tap(screen.await("the offer to activate", () -> StartScreen.option(16001)));
            screen.await("the activation form", () -> StartScreen.option(16002) != null && StartScreen.fields().size() == 1);
            StartScreen.fields().get(0).setText("ACT42");
            screen.tap(StartScreen.option(16002));
            screen.await("the activation answer", () -> StartScreen.showing("LoginState.66"));
        } finally {
            servers.stop();
        }
        assertTrue(screen.text(), screen.text().contains("GET /clientaccess/IActAccount?a=player1&r=ACT42"));
        assertFalse(NetManager2.getInstance().isSocketReady());
    }
}
