/*
 * Checks NetManager's account calls against a local com.sun.net.httpserver server. Each test first
 * queues a binary reply body per API name with reply(). These bodies are written with
 * DataOutputStream, so shorts and ints are big-endian and strings use the modified UTF-8 form with
 * a 2-byte length. The server handler records each request as the API name plus the raw query, in
 * arrival order, and answers with the queued body for that name. setUp installs NetHost and points
 * the current server node at the server's port with protocol 2. tearDown stops the server and
 * uninstalls the host.
 */
package com.alveza.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account HTTP API (section 4.2 of the notes): NetManager's requests and its reading of the binary replies. */
@RunWith(RobolectricTestRunner.class)
public class AccountHttpTest {
    private HttpServer server;
    /**
     * Reply bodies keyed by API name; each test must queue the reply before making the call that
     * requests that API.
     */
    private final Map<String, byte[]> replies = new HashMap<String, byte[]>();
    /**
     * Requests in arrival order across the whole test, so indexes count every earlier call in the
     * same test.
     */
    private final List<String> requests = new ArrayList<String>();
    private NetManager net;
    private NetHost host;

    @Before
    public void setUp() throws IOException {
        host = NetHost.install();
        // Port 0 lets the system pick a free port, which setUp reads back below for the server
        // node.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clientaccess/", exchange -> {
            // The path after the context prefix is the API name, used both as the recorded entry
            // and as the key for the reply.
            String path = exchange.getRequestURI().getPath().substring("/clientaccess/".length());
            requests.add(path + "?" + exchange.getRequestURI().getRawQuery());
            byte[] body = replies.get(path);
            // The content length is set to exactly the body size, so the client reads the whole
            // reply.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        net = new NetManager();
        ServerNode account = new ServerNode();
        account.host = "127.0.0.1";
        account.port = server.getAddress().getPort();
        // Protocol 2 is the one login accepts; the end of the login test shows that protocol 1
        // returns -51.
        account.protocol = 2;
        net.setCurrentServer(account);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        host.uninstall();
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Later calls of the same API see the newest body, because put replaces any earlier one.
     */
    private void reply(String api, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        out.flush();
        replies.put(api, bytes.toByteArray());
    }

    @Test
    public void loginSavesTheAccountOnlyOnSuccess() throws IOException {
        LoginInfo info = new LoginInfo();
        info.account = "abc";
        info.password = "pw";
        info.phone = "test";
        // A nonzero status short is returned as is, and no login info is kept.
        reply("IPlayerLogin", out -> out.writeShort(5));
        assertEquals(5, net.loginWithPlatform(info, 9));
        assertNull(net.getLoginInfo());

        // Status 0 is followed by an int that becomes the saved cpid, alongside the account that
        // was sent.
        reply("IPlayerLogin", out -> {
            out.writeShort(0);
            out.writeInt(4711);
        });
        assertEquals(0, net.loginWithPlatform(info, 9));
        // Index 1 is the second login request; ver carries Build.MODEL and cpid carries the second
        // argument, 9.
        assertEquals("IPlayerLogin?u=abc&p=pw&t=test&os=2&ver=" + Build.MODEL + "&cpid=9", requests.get(1));
        assertEquals(4711, net.getLoginInfo().cpid);
        assertEquals("abc", net.getLoginInfo().account);

        // Only the HTTP protocol can log in; a socket node gives the local failure code without a request.
        net.currentServer.protocol = 1;
        assertEquals(-51, net.loginWithPlatform(info, 9));
        // Still two requests, so the protocol-1 attempt reached no server.
        assertEquals(2, requests.size());
    }

    @Test
    public void serverListReadsStatusTextOnlyForStatusZero() throws IOException {
        // Layout: a byte count of nodes, then for each node an int, the name, a byte count of
        // addresses and a type byte, host and port for each address. The first address becomes
        // host and port. Next come an int and a status byte. Node 0 has status 0, so its text
        // "new" and the int 0xff0000 follow. Node 1 has status 2, so neither follows and its
        // remaining ints come straight after the status. That leaves extraText null.
        reply("IGameServerListAc", out -> {
            out.writeByte(2);
            out.writeInt(11);
            out.writeUTF("One");
            out.writeByte(2);
            out.writeByte(1);
            out.writeUTF("127.0.0.1");
            out.writeInt(4001);
            out.writeByte(3);
            out.writeUTF("127.0.0.2");
            out.writeInt(4002);
            out.writeInt(120);
            out.writeByte(0);
            out.writeUTF("new");
            out.writeInt(0xff0000);
            out.writeInt(1);
            out.writeInt(3);
            out.writeInt(0);
            out.writeInt(12);
            out.writeUTF("Two");
            out.writeByte(1);
            out.writeByte(2);
            out.writeUTF("10.0.0.1");
            out.writeInt(5000);
            out.writeInt(7);
            out.writeByte(2);
            out.writeInt(1);
            out.writeInt(4);
            out.writeInt(2);
        });
        ServerNode[] nodes = net.fetchServerNodes();
        // The server list is requested with the single parameter g=1.
        assertEquals("IGameServerListAc?g=1", requests.get(0));
        assertEquals(2, nodes.length);
        assertEquals("One", nodes[0].name);
        assertArrayEquals(new byte[] {1, 3}, nodes[0].addressTypes);
        assertEquals("127.0.0.1", nodes[0].host);
        assertEquals(4001, nodes[0].port);
        assertEquals(4002, nodes[0].ports[1]);
        assertEquals("new", nodes[0].extraText);
        assertEquals(0xff0000, nodes[0].extraCode);
        assertEquals(3, nodes[0].minorVersion);
        assertEquals(1, nodes[0].protocol);
        assertEquals(2, nodes[1].status);
        assertNull(nodes[1].extraText);
        assertEquals(4, nodes[1].minorVersion);
        assertEquals(2, nodes[1].patchVersion);
    }

    @Test
    public void accountCallsSendTheirParametersAndReadTheirReplies() throws IOException {
        // An empty LoginInfo sends empty u, p and m with sex=-1 and cpid=0; the generated account
        // and password in the reply are written into that same object.
        reply("IRegisterAc", out -> {
            out.writeShort(0);
            out.writeUTF("u123");
            out.writeUTF("p456");
        });
        LoginInfo generated = new LoginInfo();
        assertEquals(0, net.registerAccount(generated));
        assertEquals("IRegisterAc?u=&p=&sex=-1&m=&cpid=0", requests.get(0));
        assertEquals("u123", generated.account);
        assertEquals("p456", generated.password);

        reply("IRegisterAc", out -> out.writeShort(2));
        // Here sex is sent as 0, the phone argument goes as m and cpid as 7; the nonzero status 2
        // is returned unchanged.
        assertEquals(2, net.registerWithImei("abc", "pw", "13800000000", 7, null));
        assertEquals("IRegisterAc?u=abc&p=pw&sex=0&m=13800000000&cpid=7", requests.get(1));

        reply("IChangePwdAc", out -> out.writeShort(0));
        assertEquals(0, net.changePassword("abc", "old", "new"));
        assertEquals("IChangePwdAc?u=abc&p=old&p1=new", requests.get(2));

        reply("IResetPwdBySecretAc", out -> out.writeShort(3));
        assertEquals(3, net.resetPassword("abc", "answer", "new"));
        assertEquals("IResetPwdBySecretAc?u=abc&m=answer&p=new", requests.get(3));

        reply("ISecretAc", out -> out.writeShort(0));
        // The null second argument adds no parameter to the query: m carries the third argument,
        // and the question and answer go as q1 and m1.
        assertEquals(0, net.updateSecurityInfo("abc", null, "pw", "q", "a"));
        assertEquals("ISecretAc?u=abc&m=pw&q1=q&m1=a", requests.get(4));

        reply("ISecretAskAc", out -> {
            out.writeShort(0);
            out.writeUTF("pet?");
        });
        // queryAccount returns the status and the question text when the status is 0, and only the
        // status otherwise.
        assertArrayEquals(new Object[] {0, "pet?"}, net.queryAccount("abc"));
        reply("ISecretAskAc", out -> out.writeShort(17));
        assertArrayEquals(new Object[] {17}, net.queryAccount("abc"));

        reply("IChargeAc", out -> {
            out.writeShort(0);
            out.writeShort(2);
            out.writeShort(1);
            out.writeShort(4);
        });
        // 5 << 16 | 2 is split into its high 16 bits (one=5) and low 16 bits (two=2). After status
        // 0 the reply holds a short count of 2, then two shorts that become {1, 4}. The request
        // sits at index 7 because the two ISecretAskAc calls took indexes 5 and 6.
        assertArrayEquals(new int[] {1, 4}, net.queryServerStatus(5 << 16 | 2));
        assertEquals("IChargeAc?one=5&two=2", requests.get(7));
        reply("IChargeAc", out -> out.writeShort(1));
        // A nonzero status yields null instead of an array.
        assertNull(net.queryServerStatus(0));
    }

    @Test
    public void aNewPasswordIsSentWhole() throws IOException {
        reply("IResetPwdBySecretAc", out -> out.writeShort(0));
        assertEquals(0, net.resetPassword("abc", "answer", "a&b c"));
        // The password is form-encoded: & becomes %26 and the space becomes +, so it is not split
        // into a new parameter.
        assertEquals("IResetPwdBySecretAc?u=abc&m=answer&p=a%26b+c", requests.get(0));
    }

    @Test
    public void missingResourceIsFetchedIn2048ByteChunks() throws IOException {
        // 3000 bytes needs one full 2048-byte chunk and a remainder of 3000 - 2048 = 952.
        final byte[] file = new byte[3000];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        // The info reply holds an int written as 1, which the call returns in result[0], and then
        // the total size.
        reply("ReqResInfo", out -> {
            out.writeInt(1);
            out.writeInt(file.length);
        });
        // The server picks the longest matching context prefix, so this handler takes ReqResData
        // away from the generic one. It parses o and l from the query and serves exactly that
        // slice of the file.
        server.createContext("/clientaccess/ReqResData", exchange -> {
            String q = exchange.getRequestURI().getRawQuery();
            requests.add("ReqResData?" + q);
            int offset = Integer.parseInt(q.replaceAll(".*o=(\\d+).*", "$1"));
            int length = Integer.parseInt(q.replaceAll(".*l=(\\d+).*", "$1"));
            exchange.sendResponseHeaders(200, length);
            exchange.getResponseBody().write(file, offset, length);
            exchange.close();
        });
        int[] result = new int[1];
        // The bytes are rebuilt from both chunks in offset order and must equal the whole file.
        assertArrayEquals(file, net.requestResource(77, null, result));
        assertEquals(1, result[0]);
        assertEquals("[ReqResInfo?r=77&c=0, ReqResData?r=77&o=0&l=2048, ReqResData?r=77&o=2048&l=952]", requests.toString());
    }
}
