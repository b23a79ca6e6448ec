package com.melbelix.o.a.splash;

import static org.junit.Assert.assertTrue;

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
 * The start panel's one-click start: the game launched against the stand-in servers registers a generated account,
 * logs in with it, picks a server by itself, enters it through the socket handshake and asks the role list; the empty
 * list of a new account makes the role list ask again (1509) instead of waiting for a choice.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: an instrumented package name that is no other test's and no prefix of one (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.oneclick")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OneClickStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StartScreen screen = new StartScreen(new GameLauncher());

    @Test
    public void oneClickRegistersLogsInPicksAServerAndEntersIt() throws Exception {
        StandInServers servers = screen.launch(tmp.getRoot(),
                "http IRegisterAc short 0 string gen42 string pw42",
                StartScreen.LOGIN,
                StartScreen.ONE_SERVER,
                "game 2:1 2:1 short 0",
                "game 3:1503 3:1503 byte 0");
        try {
            screen.toStartPanel();
            screen.tap(StartScreen.option(15002));
            screen.await("the second role list request", () -> screen.text().contains("game recv 3:1509"));
        } finally {
            servers.stop();
        }
        String seen = screen.text();
        int register = seen.indexOf("GET /clientaccess/IRegisterAc?u=&p=&");
        int login = seen.indexOf("GET /clientaccess/IPlayerLogin?u=gen42&p=pw42&");
        int list = seen.indexOf("GET /clientaccess/IGameServerListAc");
        int enter = seen.indexOf("game recv 2:1 string \"gen42\"");
        int roles = seen.indexOf("game recv 3:1503");
        assertTrue(seen, 0 <= register && register < login && login < list && list < enter && enter < roles);
    }
}
