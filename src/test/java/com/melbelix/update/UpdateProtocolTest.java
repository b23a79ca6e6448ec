/*
 * Tests drive ResourceUpdater against an in-process update server that answers a binary protocol
 * of big-endian ints over a loopback socket. Each test sets the server's status, version and
 * files, and setUp points ResourceUpdater's static host and port at it. The updater's results are
 * checked through the server's request log and through what was saved in the installed NetHost's
 * files or DataStore. Closing the server socket in tearDown is what ends the server thread.
 */
package com.melbelix.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.Component2;
import com.melbelix.room.InWorld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resource update protocol (notes 4.3) between ResourceUpdater and an update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProtocolTest {
    /**
     * The id the updater is told to pin with setPinnedId, which the first test expects to be
     * downloaded after every other changed resource; String.hashCode is fixed by the language, so
     * server and assertions agree on it.
     */
    static final int RESLOCK = "reslock".hashCode();

    /** The update server: answers 10002, 10000 and 10001 from the fields below and logs what it is asked. */
    final class Server extends Thread {
        final ServerSocket socket;
        int status = 0;
        int version = 1003001;
        /**
         * Insertion order sets the order of entries in the list reply: the first test puts 11,
         * RESLOCK, 12 in that order.
         */
        final Map<Integer, byte[]> files = new java.util.LinkedHashMap<Integer, byte[]>();
        /**
         * Synchronized because the server thread appends while the test thread reads it in
         * assertions.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());

        Server() throws IOException {
            socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            // A daemon thread cannot keep the test JVM alive if it is still blocked in accept.
            setDaemon(true);
        }

        public void run() {
            try {
                // Serves one connection at a time, accepting the next only after the current peer
                // disconnects.
                while (true) {
                    Socket peer = socket.accept();
                    DataInputStream in = new DataInputStream(peer.getInputStream());
                    DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                    try {
                        // Reads requests until the peer closes, which surfaces as EOFException.
                        while (true) {
                            int command = in.readInt();
                            if (command == 10002) {
                                log.add("check " + in.readInt());
                                out.writeInt(10002);
                                // A nonzero status is what the last test expects fetchInfo to
                                // refuse.
                                out.writeInt(status);
                                out.writeByte(0);
                            } else if (command == 10000) {
                                log.add("list " + in.readInt());
                                out.writeInt(10000);
                                out.writeInt(version);
                                // With files {11: 3 bytes, RESLOCK: 2 bytes, 12: 1 byte} this
                                // sends count 3 and lengths summing to 6, matching the {1003001,
                                // 3, 6} fetchInfo result the first test expects.
                                out.writeInt(files.size());
                                for (Map.Entry<Integer, byte[]> e : files.entrySet()) {
                                    CRC32 crc = new CRC32();
                                    crc.update(e.getValue());
                                    out.writeInt(e.getKey());
                                    out.writeInt(0);
                                    out.writeInt(e.getValue().length);
                                    // The CRC32 value is truncated to an int, the same way
                                    // UpdateOfferTest writes it into its script.
                                    out.writeInt((int) crc.getValue());
                                }
                            } else {
                                // Any command other than 10002 and 10000 is read as a chunk
                                // request of id, offset and length, echoed back ahead of the
                                // bytes.
                                int id = in.readInt();
                                int offset = in.readInt();
                                int length = in.readInt();
                                log.add("chunk " + id + " " + offset + " " + length);
                                out.writeInt(10001);
                                out.writeInt(id);
                                out.writeInt(offset);
                                out.writeInt(length);
                                out.write(files.get(id), offset, length);
                            }
                            // Flushing after every reply keeps the client from waiting on buffered
                            // data.
                            out.flush();
                        }
                    } catch (EOFException closed) {
                        peer.close();
                    }
                }
            } catch (IOException stopped) {
            }
        }
    }

    private NetHost host;
    private Server server;

    @Before
    public void setUp() throws IOException {
        host = NetHost.install();
        server = new Server();
        server.start();
        // Static fields, so every ResourceUpdater created in a test talks to this test's server.
        ResourceUpdater.serverHost = "127.0.0.1";
        ResourceUpdater.serverPort = server.socket.getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        server.socket.close();
        host.uninstall();
    }

    @Test
    public void downloadsChangedResourcesAndStoresTheLockLast() throws IOException {
        server.files.put(11, new byte[] {1, 2, 3});
        server.files.put(RESLOCK, new byte[] {9, 9});
        server.files.put(12, new byte[] {5});
        // Resource 12 is stored with the same bytes the server lists, so the log shows no chunk
        // for it; only 11 and the pinned RESLOCK are fetched, with RESLOCK last.
        ResourceManager.storeResource(12, new byte[] {5});
        ResourceUpdater updater = new ResourceUpdater();
        updater.setPinnedId(RESLOCK);

        assertArrayEquals(new int[] {1003001, 3, 6}, updater.fetchInfo());
        updater.performUpdate();

        // Each of fetchInfo and performUpdate contributes a check 1, list 0 pair before the
        // chunks.
        assertEquals("[check 1, list 0, check 1, list 0, chunk 11 0 3, chunk " + RESLOCK + " 0 2]", server.log.toString());
        assertArrayEquals(new byte[] {1, 2, 3}, host.files.get(ResourceManager.resourceName(11)));
        assertArrayEquals(new byte[] {9, 9}, host.files.get(ResourceManager.resourceName(RESLOCK)));
        UpdateState saved = new UpdateState();
        saved.loadState(host.files.get("____res_state"));
        assertEquals(1003001, saved.version);
        assertEquals(1, saved.state);
        assertEquals(1003001, new ResourceUpdater().getLocalVersion());
    }

    @Test
    public void aSlowFailedWriteKeepsTheOldVersion() throws IOException {
        server.files.put(11, new byte[] {1, 2, 3});
        final DataStore files = DataStore.getInstance();
        // The anonymous store installs itself in its initializer and delegates to the previous
        // store, except that saving resource 11 waits 200 ms and then fails.
        new DataStore() {
            { setInstance(this); }
            public boolean exists(String name) { return files.exists(name); }
            public byte[] load(String name) { return files.load(name); }
            public void save(String name, byte[] data, int length) throws IOException {
                if (name.equals(ResourceManager.resourceName(11))) {
                    try { Thread.sleep(200); } catch (InterruptedException e) { }
                    throw new IOException("storage full");
                }
                files.save(name, data, length);
            }
        };
        try {
            new ResourceUpdater().performUpdate();
            fail("a failed write taken as updated");
        } catch (RuntimeException expected) {
        }
        // A fresh updater reads the saved state, so 0 here shows the failed write left no new
        // version behind.
        assertEquals(0, new ResourceUpdater().getLocalVersion());
    }

    @Test
    public void anUnreachableServerLeavesNoConnectingDialog() throws Exception {
        // The fallback host is the same closed loopback address, so both connection attempts are
        // refused.
        ResourceUpdater.fallbackHost = "127.0.0.1";
        server.socket.close();
        try {
            new ResourceUpdater().performUpdate();
            fail("connected to a closed port");
        } catch (IOException expected) {
        }
        InWorld.settle();
        // Any label still showing the connecting text after settle fails the test.
        for (Component2 c : InWorld.onScreen(IconLabel.class)) {
            assertFalse("the connecting dialog stays open", c.isShowing() && "请稍等".equals(((IconLabel) c).getText()));
        }
    }

    @Test
    public void refusesAnUpdaterMismatchAndATooNewServer() throws IOException {
        server.status = 1;
        try {
            new ResourceUpdater().fetchInfo();
            fail("status 1 accepted");
        } catch (RuntimeException expected) {
        }

        server.status = 0;
        // With status 0 the server now reports 1004000, which the updater must refuse before
        // downloading; the null checks show neither resource 11 nor the state record was written.
        server.version = 1004000;
        server.files.put(11, new byte[] {1});
        try {
            new ResourceUpdater().performUpdate();
            fail("a 1.4 server accepted by a 1.3 client");
        } catch (RuntimeException expected) {
        }
        assertNull(host.files.get(ResourceManager.resourceName(11)));
        assertNull(host.files.get("____res_state"));
    }
}
