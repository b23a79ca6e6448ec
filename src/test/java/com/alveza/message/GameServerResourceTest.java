/*
 * Tests ResourceManager and NetManager2 against the scripted game server from StandInServers.
 * setUp installs NetHost, writes the resource file r77.bin and the server script into a temporary
 * folder, and starts the servers with their log captured in log. It then saves an account and
 * connects over a socket node with protocol 1. All writes go through LateReturn, which holds back
 * the return of each 60 send. The tests read the log to count the 60 requests and time the wait
 * for a reply.
 */
package com.alveza.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveza.resource.ResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * While the game is connected, a resource missing on the device is asked from the game server (60: its size, 61:
 * its bytes), kept, and not asked again; before loading is allowed nothing is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServerResourceTest {
    /**
     * Holds the script and r77.bin; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NetHost host;
    private StandInServers servers;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        File script = tmp.newFile("server.txt");
        Files.write(new File(tmp.getRoot(), "r77.bin").toPath(), new byte[] {4, 5, 6});
        // Each 2:60 request is answered with a 2:60 and a 2:61 frame that echo the requested id
        // ($1); the 61 carries the three bytes of r77.bin, so any id gets those bytes.
        Files.write(script.toPath(), Arrays.asList(
                "game 2:1 2:1 short 0",
                "game 2:60 2:60 int $1 int 1 int 3",
                "game 2:60 2:61 int $1 int 0 int 3 bytes r77.bin"), StandardCharsets.UTF_8);
        // Autoflush makes each server log line readable as soon as it is printed.
        servers = new StandInServers(script, new PrintStream(log, true, "UTF-8"));
        servers.start();
        LoginInfo account = new LoginInfo();
        account.account = "abc";
        NetManager2.getInstance().saveLoginInfo(account);
        NetManager2.getInstance().setMessageHandler(new LateReturn());
        ServerNode node = new ServerNode();
        node.host = "127.0.0.1";
        node.port = servers.gamePort();
        node.protocol = 1;
        node.addresses = new String[] {node.host};
        node.ports = new int[] {node.port};
        node.addressTypes = new byte[] {1};
        // setUp fails unless the first element of connectWithNode's result is 0.
        assertEquals(0, NetManager2.getInstance().connectWithNode(node)[0]);
    }

    /** The game's frames, with the reply to a 60 already in before the send of that 60 returns. */
    static final class LateReturn extends MessageCodec {
        /**
         * Every method delegates to this codec; only writeMessage adds behaviour.
         */
        private final StreamMessageCodec codec = new StreamMessageCodec();

        public Message2 createMessage(LoginInfo login) {
            return codec.createMessage(login);
        }

        public Message2 readMessage(InputStream in) throws IOException {
            return codec.readMessage(in);
        }

        public void reset() {
            codec.reset();
        }

        public void setHandler(ServerNode node) {
            codec.setHandler(node);
        }

        public void setFactory(NetManager2 net) {
            codec.setFactory(net);
        }

        public void writeMessage(Message2 message, OutputStream out) throws IOException {
            int id = message.getMsgId();
            codec.writeMessage(message, out);
            // After a 60 the frame is flushed so the server gets it, then the send sleeps 300 ms
            // before returning. The server's reply therefore arrives while the send is still in
            // progress. Without the flush the request could sit in the buffer through the sleep,
            // and no early reply could come.
            if (id == 60) {
                out.flush();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // writeMessage may only throw IOException, so the interruption is wrapped in
                    // one.
                    throw new IOException(e);
                }
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
        servers.stop();
    }

    @Test
    public void aMissingResourceIsFetchedOnceLoadingIsAllowed() throws Exception {
        ResourceManager resources = ResourceManager.getInstance();
        // While loading is stopped, getResourceStream returns null and the log shows no request.
        resources.stopLoading();
        assertEquals(null, resources.getResourceStream(77));
        resources.startLoading();
        InputStream in = resources.getResourceStream(77);
        byte[] read = new byte[3];
        assertEquals(3, in.read(read));
        assertArrayEquals(new byte[] {4, 5, 6}, read);
        // The fetched bytes are also saved in the host's in-memory files under resourceName(77).
        assertArrayEquals(new byte[] {4, 5, 6}, host.files.get(ResourceManager.resourceName(77)));

        String seen = new String(log.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(seen, seen.contains("game recv 2:60 int 77 int 0"));
        // Equal first and last positions mean exactly one 60 request was logged.
        assertEquals(seen, seen.indexOf("game recv 2:60"), seen.lastIndexOf("game recv 2:60"));
    }

    @Test
    public void aReplyThatComesAtOnceEndsTheWait() throws Exception {
        // the reply is in before the request's send has returned: the request ends with it, not after the timeout
        long start = System.currentTimeMillis();
        // The script echoes any id, so 78 gets the same three bytes; the null arguments are passed
        // through as they stand.
        assertArrayEquals(new byte[] {4, 5, 6}, NetManager2.getInstance().requestResource(78, null, null));
        long took = System.currentTimeMillis() - start;
        // Finishing under getTimeout shows the reply, which arrived during the 300 ms sleep, ended
        // the wait at once.
        assertTrue(took + " ms", took < NetManager2.getInstance().getTimeout());
    }
}
