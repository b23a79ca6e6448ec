/*
 * Starts StandInServers from a three-line script, with its log captured in `log`, and connects
 * NetManager2 to its game port over a protocol-1 node. It then asks the ResourceManager for
 * resource 77, which is neither stored nor packaged under NetHost. The test checks that nothing
 * comes back while loading is stopped, that after startLoading the three bytes from r77.bin arrive
 * and are saved in the in-memory store, and that the server logged exactly one 2:60 request.
 */
package com.alveza.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveza.resource.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServers;

/**
 * E6: while the game is connected, a resource missing on the device is asked from the game server (60: its size, 61:
 * its bytes), kept, and not asked again; before loading is allowed nothing is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServerResourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NetHost host;
    private StandInServers servers;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        File script = tmp.newFile("server.txt");
        // The script's last line names this file, which holds the three bytes the server sends as
        // the resource data.
        Files.write(new File(tmp.getRoot(), "r77.bin").toPath(), new byte[] {4, 5, 6});
        Files.write(script.toPath(), Arrays.asList(
                "game 2:1 2:1 short 0",
                "game 2:60 2:60 int $1 int 1 int 3",
                "game 2:60 2:61 int $1 int 0 int 3 bytes r77.bin"), StandardCharsets.UTF_8);
        servers = new StandInServers(script, new PrintStream(log, true, "UTF-8"));
        servers.start();
        LoginInfo account = new LoginInfo();
        account.account = "abc";
        NetManager2.getInstance().saveLoginInfo(account);
        ServerNode node = new ServerNode();
        node.host = "127.0.0.1";
        node.port = servers.gamePort();
        node.protocol = 1;
        node.addresses = new String[] {node.host};
        node.ports = new int[] {node.port};
        node.addressTypes = new byte[] {1};
        // The first element of the returned array must be 0 before any resource is asked for.
        assertEquals(0, NetManager2.getInstance().connectWithNode(node)[0]);
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
        servers.stop();
    }

    @Test
    public void aMissingResourceIsFetchedOnceLoadingIsAllowed() throws Exception {
        ResourceManager resources = ResourceManager.getInstance();
        resources.stopLoading();
        // Loading is stopped, so the lookup returns null.
        assertEquals(null, resources.getResourceStream2(77));
        resources.startLoading();
        InputStream in = resources.getResourceStream2(77);
        byte[] read = new byte[3];
        assertEquals(3, in.read(read));
        assertArrayEquals(new byte[] {4, 5, 6}, read);
        // The fetched bytes are kept in NetHost's store under the resource's local name.
        assertArrayEquals(new byte[] {4, 5, 6}, host.files.get(ResourceManager.resourceName(77)));

        String seen = new String(log.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(seen, seen.contains("game recv 2:60 int 77 int 0"));
        // The log contains "game recv 2:60" (checked above), so equal first and last indexes mean
        // it occurs exactly once.
        assertEquals(seen, seen.indexOf("game recv 2:60"), seen.lastIndexOf("game recv 2:60"));
    }
}
