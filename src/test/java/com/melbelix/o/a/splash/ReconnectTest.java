package com.melbelix.o.a.splash;

import static org.junit.Assert.assertTrue;

import com.alveza.EventEngine;
import com.alveza.message.NetManager;
import com.alveza.message.NetManager2;
import com.alveza.message.SocketSession;

import java.lang.reflect.Field;
import java.net.Socket;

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
 * A lost connection: when the game connection breaks (its socket stops reading, as on a network loss) the player
 * is told, the client reconnects to the same line with a new handshake and says so when it is back; when the server
 * cannot be reached any more, the last of the reconnect attempts ends in the disconnect notice, whose button goes
 * back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: an instrumented package name that is no other test's and no prefix of one (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.reconnect")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReconnectTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StartScreen screen = new StartScreen(new GameLauncher());

    @Test
    public void aBrokenConnectionIsReconnectedOrEndsAtTheLoginScreen() throws Exception {
        StandInServers servers = screen.launch(tmp.getRoot(),
                StartScreen.LOGIN,
                StartScreen.ONE_SERVER,
                "game 2:1 2:1 short 0",
                "game 3:1503 3:1503 byte 0");
        try {
            screen.toStartPanel();
            screen.logInAndEnter();
            screen.await("the role list", () -> EventEngine.getInstance().getCurrentState() instanceof RoleListState
                    && screen.text().contains("game sent 3:1503"));

            breakConnection();
            // Common.126..128: the window that says the connection is back
            screen.await("the reconnected notice", () -> StartScreen.showing("Common.127"));
            assertTrue("a second handshake: " + screen.text(),
                    screen.text().matches("(?s).*game recv 2:1 .*game recv 2:1 .*"));
            assertTrue(NetManager2.getInstance().isSocketReady());

            servers.stop();
            breakConnection();
            screen.tap(screen.await("the disconnect notice", () -> StartScreen.option(3111)));
            screen.await("the login screen", () -> EventEngine.getInstance().getCurrentState() instanceof LoginState);
        } finally {
            servers.stop();
        }
    }

    /** Stops the game connection's socket from reading, as a network loss does. */
    private static void breakConnection() throws Exception {
        Field session = NetManager.class.getDeclaredField("session");
        session.setAccessible(true);
        Field socket = SocketSession.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(session.get(NetManager2.getInstance()))).shutdownInput();
    }
}
