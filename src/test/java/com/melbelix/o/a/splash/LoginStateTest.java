/*
 * Tests LoginState's private login, server-list and line-entry steps by reflection, against a
 * local HTTP account server and a raw-socket game server on 127.0.0.1. setUp starts both servers,
 * points NetManager2 at the account server and gives a new LoginState its credentials. Each test
 * sets loginReply, queues one handshake reply per expected connection, then calls loadServers and
 * enter. The game thread records each handshake in handshakes, and the test then checks that list,
 * the socket state, LoginState's fields and the saved "sm_key" entry in host.files.
 */
package com.melbelix.o.a.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alveza.message.LoginInfo;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.message.NetManager2;
import com.alveza.message.ServerNode;
import com.alveza.util.StateHolder;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.room.InWorld;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * LoginState's branches between the account server (login, server list) and the game server (line choice, handshake
 * result: entered, queued, refused), against servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginStateTest {
    private NetHost host;
    private HttpServer account;
    private ServerSocket game;
    /**
     * One reply is taken per accepted connection, in order, so each must be queued before the
     * enter that connects.
     */
    private final List<short[]> handshakeReplies = new ArrayList<short[]>();
    /**
     * Entries are "msgId:account:int", for example "1:abc:7" once login has set cpid 7; the game
     * thread appends under this list's lock.
     */
    private final List<String> handshakes = new ArrayList<String>();
    /**
     * The body sent for IPlayerLogin; every other /clientaccess/ path gets serverList().
     */
    private byte[] loginReply;
    private LoginState login;

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        // Entering a line switches to the role list (GameClient.close pushes it): the engine object, without its loop.
        InWorld.eventEngine();
        GameClient.setInstance(new GongTouchUI());
        account = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        account.createContext("/clientaccess/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("IPlayerLogin") ? loginReply : serverList();
            // Fixed-length response, so the client reads exactly body.length bytes.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        account.start();
        // Port 0 takes a free port; serverList() advertises it through game.getLocalPort(), so
        // entering a line connects here.
        game = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread gameThread = new Thread(this::serveHandshakes);
        // Daemon, so a thread blocked in accept cannot keep the JVM alive; closing game in
        // tearDown makes accept throw and ends the loop.
        gameThread.setDaemon(true);
        gameThread.start();
        ServerNode accountServer = new ServerNode();
        accountServer.host = "127.0.0.1";
        accountServer.port = account.getAddress().getPort();
        accountServer.protocol = 2;
        NetManager2.getInstance().setCurrentServer(accountServer);
        // defaultName is static and would carry over between tests; the login test expects it null
        // after a refusal and "abc" after success.
        ItemTooltipHelper.defaultName = null;
        login = new LoginState();
        LoginInfo credentials = new LoginInfo();
        credentials.account = "abc";
        credentials.password = "pw";
        credentials.phone = "test";
        set("credentials", credentials);
    }

    @After
    public void tearDown() throws Exception {
        // uninstall closes the game connection as an intended one: a plain close() here made the reader thread
        // reconnect (to no server) after the test.
        account.stop(0);
        game.close();
        host.uninstall();
    }

    /** The game server: per connection it reads the handshake frame and answers with the next queued reply. */
    private void serveHandshakes() {
        try {
            while (true) {
                Socket peer = game.accept();
                // The handshake is read as a string and then an int after its message id, matching
                // the recorded "1:abc:7".
                Message2 hello = NetManager2.getInstance().readMessage(peer.getInputStream());
                synchronized (handshakes) {
                    handshakes.add(hello.getMsgId() + ":" + hello.readString() + ":" + hello.readInt());
                }
                short[] reply = handshakeReplies.remove(0);
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                out.write(new byte[] {'T', 'E', 2, 0, 0, 0, 1, 0, 0});
                // The length field counts body bytes, two per short: reply(13, 5) writes 4, then
                // 13 and 5.
                out.writeInt(reply.length * 2);
                out.write(new byte[5]);
                for (short s : reply) out.writeShort(s);
                out.flush();
            }
        } catch (IOException closed) {
        }
    }

    /**
     * One server, "One", whose address is this game socket; the tests check its name and port
     * after loadServers.
     */
    private byte[] serverList() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(11);
        out.writeUTF("One");
        out.writeByte(2);
        out.writeByte(1);
        out.writeUTF("127.0.0.1");
        out.writeInt(1);
        out.writeByte(3);
        out.writeUTF("127.0.0.1");
        out.writeInt(game.getLocalPort());
        out.writeInt(0);
        out.writeByte(3);
        out.writeInt(1);
        out.writeInt(3);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    private void set(String name, Object value) throws Exception {
        // Reflection on LoginState's private fields; a renamed field fails here with
        // NoSuchFieldException.
        Field f = LoginState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(login, value);
    }

    private Object get(String name) throws Exception {
        Field f = LoginState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(login);
    }

    private boolean loadServers() throws Exception {
        Method m = LoginState.class.getDeclaredMethod("loadServers", String.class);
        m.setAccessible(true);
        // Calls the private loadServers with "abc"; true means the login was accepted and the list
        // loaded.
        return (Boolean) m.invoke(login, "abc");
    }

    /** Runs the "enter the chosen server" task as the engine queue would. */
    private void enter(int lineId) throws Exception {
        set("serverIndex", lineId);
        // A fresh task stored as enterGameTask, so LoginState can reschedule that same object; the
        // queue test reads it back as the retry.
        StateHolder task = new StateHolder();
        set("enterGameTask", task);
        login.execute(task);
    }

    private static short[] reply(int... values) {
        short[] s = new short[values.length];
        // Each int is narrowed to short, so values outside the short range wrap.
        for (int i = 0; i < values.length; i++) s[i] = (short) values[i];
        return s;
    }

    @Test
    public void loginRefusalKeepsTheListEmptyAndSuccessLoadsIt() throws Exception {
        // A two-byte reply is refused: no list, and defaultName stays null.
        loginReply = new byte[] {0, 5};
        assertFalse(loadServers());
        assertNull(get("servers"));
        assertNull(ItemTooltipHelper.defaultName);

        // A six-byte reply is accepted: the list loads, defaultName becomes the account and cpid
        // becomes 7.
        loginReply = new byte[] {0, 0, 0, 0, 0, 7};
        assertTrue(loadServers());
        ServerNode[] servers = (ServerNode[]) get("servers");
        assertEquals("One", servers[0].name);
        assertEquals("abc", ItemTooltipHelper.defaultName);
        assertEquals(7, NetManager2.getInstance().getLoginInfo().cpid);
    }

    @Test
    public void theChosenLineIsEnteredAndRemembered() throws Exception {
        loginReply = new byte[] {0, 0, 0, 0, 0, 7};
        assertTrue(loadServers());
        // Reply 0 enters the line: one handshake, a live socket, and the server saved under
        // "sm_key".
        handshakeReplies.add(reply(0));
        enter(3);
        assertEquals("[1:abc:7]", handshakes.toString());
        assertTrue(NetManager2.getInstance().isSocketReady());

        // Saved layout: name, host, port, a byte 1, then the line id given to enter (3).
        DataInputStream saved = new DataInputStream(new java.io.ByteArrayInputStream(host.files.get("sm_key")));
        assertEquals("One", saved.readUTF());
        assertEquals("127.0.0.1", saved.readUTF());
        assertEquals(game.getLocalPort(), saved.readInt());
        assertEquals(1, saved.readByte());
        assertEquals("the line id, not its index", 3, saved.readByte());
    }

    @Test
    public void aQueuedEntryIsRetriedOnTheSameLineAndARefusalLeavesNoServerSaved() throws Exception {
        loginReply = new byte[] {0, 0, 0, 0, 0, 7};
        assertTrue(loadServers());
        // Reply 13, 5 queues the client: no session, a retry task with priority 20000, and the
        // queue dialog shown.
        handshakeReplies.add(reply(13, 5));
        enter(3);
        assertFalse("a queued client holds no session", NetManager2.getInstance().isSocketReady());
        StateHolder retry = (StateHolder) get("enterGameTask");
        assertEquals(20000, retry.priority);
        // Stopped so the test can run the retry itself instead of waiting on the engine queue.
        retry.stopIfRunning();
        assertNotNull(get("queueDialog"));

        // Reply 8 on the retry is a refusal: a second handshake to the same port, no session and
        // nothing saved under "sm_key".
        handshakeReplies.add(reply(8));
        login.execute(retry);
        assertEquals("[1:abc:7, 1:abc:7]", handshakes.toString());
        assertEquals(game.getLocalPort(), ((ServerNode[]) get("servers"))[0].port);
        assertFalse(NetManager2.getInstance().isSocketReady());
        assertNull(host.files.get("sm_key"));
    }
}
