package com.melbelix.update;

import static com.melbelix.room.InWorld.await;
import static com.melbelix.room.InWorld.option;
import static com.melbelix.room.InWorld.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.Component2;
import com.melbelix.core.GameSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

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
 * The resource update at the start: the splash finds a newer resource version on the update server, offers the
 * update, downloads the changed resource when the player accepts and keeps the new version, then goes on to the music
 * question. The game runs against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: an instrumented package name no other test names (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.update")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateOfferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GameLauncher host = new GameLauncher();

    @Test
    public void theOfferedUpdateIsDownloadedAndItsVersionKept() throws Exception {
        byte[] file = {7, 8, 9};
        File script = tmp.newFile("server.txt");
        Files.write(new File(script.getParentFile(), "r11.bin").toPath(), file);
        CRC32 crc = new CRC32();
        crc.update(file);
        Files.write(script.toPath(), Arrays.asList(
                "update 10002 1 int 10002 int 0 byte 0",
                "update 10000 1 int 10000 int 1003001 int 1 int 11 int 0 int 3 int " + (int) crc.getValue(),
                "update 10001 3 int 10001 int $1 int $2 int $3 bytes r11.bin $2 $3"), StandardCharsets.UTF_8);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StandInServers servers = GameLauncher.startServers(script, new PrintStream(log, true, "UTF-8"));
        host.shots = tmp.newFolder("shots");
        try {
            host.launch(servers);
            // the offer: 15966 updates, 15967 closes the game
            tap(host, await(host, "the update offer", () -> option(15966)));
            await(host, "the music question after the update", () -> option(660012));
        } finally {
            servers.stop();
        }
        assertTrue(text(log), text(log).contains("update recv 10001 int 11 int 0 int 3"));
        assertArrayEquals(file, DataStore.getInstance().load(ResourceManager.resourceName(11)));
        UpdateState kept = new UpdateState();
        kept.loadState(DataStore.getInstance().load("____res_state"));
        assertEquals(1003001, kept.version);
        assertEquals(1, GameSession.patchVersion);
    }

    private static String text(ByteArrayOutputStream log) {
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }
}
