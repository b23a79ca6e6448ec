package com.melbelix.o.a.splash;

import static org.junit.Assert.assertTrue;

import com.alveza.storage.DataStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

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
 * The start panel's start button on a device that remembers an account and the server last entered: it logs in
 * with the saved account and enters the saved server by itself, without the server list.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: an instrumented package name that is no other test's and no prefix of one (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.savedlogin")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedAccountStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StartScreen screen = new StartScreen(new GameLauncher());

    @Test
    public void theSavedAccountLogsInAndEntersTheSavedServer() throws Exception {
        StandInServers servers = screen.launch(tmp.getRoot(),
                StartScreen.LOGIN,
                "http IGameServerListAc byte 2 int 1 string S0 byte 1 byte 1 string 127.0.0.1 int 1 int 0 byte 3"
                        + " int 1 int 3 int 0 int 2 string S1 byte 1 byte 1 string 127.0.0.1 int $game int 0 byte 3"
                        + " int 1 int 3 int 0",
                "game 2:1 2:1 short 0",
                "game 3:1503 3:1503 byte 0");
        try {
            // what an earlier start kept: the account with its password, and the server S1 (line id 1)
            ByteArrayOutputStream account = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(account);
            out.writeByte(1);
            out.writeUTF("saved1");
            out.writeByte(1);
            out.writeUTF("pw9");
            DataStore.getInstance().save("up_key", account.toByteArray());
            ByteArrayOutputStream server = new ByteArrayOutputStream();
            out = new DataOutputStream(server);
            out.writeUTF("S1");
            out.writeUTF("127.0.0.1");
            out.writeInt(servers.gamePort());
            out.writeByte(1);
            out.writeByte(1);
            DataStore.getInstance().save("sm_key", server.toByteArray());

            screen.toStartPanel();
            screen.tap(StartScreen.option(15002));
            screen.await("the role list request", () -> screen.text().contains("game recv 3:1503"));
        } finally {
            servers.stop();
        }
        String seen = screen.text();
        assertTrue(seen, seen.contains("GET /clientaccess/IPlayerLogin?u=saved1&p=pw9&"));
        assertTrue(seen, seen.contains("game recv 2:1 string \"saved1\""));
    }
}
