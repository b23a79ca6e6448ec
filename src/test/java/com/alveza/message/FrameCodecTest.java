/*
 * Builds TE frames byte by byte with frame() and checks them against NetManager2's writer and
 * reader. It also checks that bad headers are refused and that NetManager sends engine frames
 * (type 2) to onEvent and game frames (type 3) to onMessage. setUp creates the NetManager
 * singleton and saves account "abc" with cpid 7, which the handshake test reads back.
 * Message2.sequence is a static counter shared by all messages, so the write test reads it just
 * before writing.
 */
package com.alveza.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The "TE" frame codec (StreamMessageCodec + Message2) in both directions, and NetManager2's dispatch of frames. */
public class FrameCodecTest {
    private NetManager2 net;

    @Before
    public void setUp() {
        NetManager.createInstance();
        net = NetManager2.getInstance();
        LoginInfo info = new LoginInfo();
        info.account = "abc";
        info.cpid = 7;
        net.saveLoginInfo(info);
    }

    /**
     * Header of 18 bytes: magic, type byte, 4-byte big-endian id, two bytes for the sequence (left
     * 0 here), a 4-byte body length whose low 16 bits are filled, a 2-byte tag count, then three
     * zero bytes. The tags follow, one byte per field, then the body.
     */
    private static byte[] frame(int type, int id, int[] tags, int... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] head = {0x54, 0x45, type, id >>> 24, (id >>> 16) & 0xff, (id >>> 8) & 0xff, id & 0xff, 0, 0,
                0, 0, (body.length >>> 8) & 0xff, body.length & 0xff, 0, tags.length, 0, 0, 0};
        for (int b : head) out.write(b);
        for (int b : tags) out.write(b);
        for (int b : body) out.write(b);
        return out.toByteArray();
    }

    @Test
    public void writesTaggedFrame() throws IOException {
        Message2 msg = net.newServerMessage(1503);
        msg.writeByte(5);
        msg.writeString("ab");
        msg.writeInt(7);
        int seq = Message2.sequence;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        net.writeMessage(msg, out);
        // The writer records one tag per field: 3 for the byte, 7 for the string and 1 for the
        // int. The string goes out as a 2-byte length plus its bytes, and the int as 4 big-endian
        // bytes.
        byte[] expected = frame(3, 1503, new int[] {3, 7, 1}, 5, 0, 2, 'a', 'b', 0, 0, 0, 7);
        // The sequence lands in header bytes 7 and 8 and is taken from the counter before writing;
        // the write then advances the counter by one.
        expected[7] = (byte) (seq >>> 8);
        expected[8] = (byte) seq;
        assertArrayEquals(expected, out.toByteArray());
        assertEquals(seq + 1, Message2.sequence);
    }

    @Test
    public void aBodyOfMoreThan32767BytesKeepsItsLength() throws IOException {
        // Two strings of 20000 chars make a body of 2 * (2 + 20000) = 40004 bytes. That is past
        // the signed 16-bit range, so the round trip shows the 4-byte length field carries it
        // whole.
        char[] chars = new char[20000];
        java.util.Arrays.fill(chars, 'x');
        String text = new String(chars);
        Message2 msg = net.newServerMessage(1503);
        msg.writeString(text);
        msg.writeString(text);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        net.writeMessage(msg, out);
        Message2 back = net.readMessage(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(text, back.readString());
        assertEquals(text, back.readString());
    }

    @Test
    public void handshakeCarriesAccountCpidAndReconnectCounter() throws IOException {
        // receiveMessage builds the handshake, whose third int counts the handshakes made so far:
        // 0 on the first pass and 1 on the second.
        net.setMessageHandler(new StreamMessageCodec());
        for (int counter = 0; counter < 2; counter++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            net.writeMessage(net.receiveMessage(), out);
            Message2 back = net.readMessage(new ByteArrayInputStream(out.toByteArray()));
            assertEquals(2, back.type);
            assertEquals(1, back.getMsgId());
            assertEquals("abc", back.readString());
            assertEquals(7, back.readInt());
            assertEquals(counter, back.readInt());
        }
    }

    @Test
    public void readsFramesWithAndWithoutTags() throws IOException {
        // A server may leave the tags out: then the fields are read as the reader asks.
        Message2 plain = net.readMessage(new ByteArrayInputStream(frame(3, 1504, new int[0],
                0x27, 0x10, 1, 0, 3, 0xe4, 0xb8, 0xad, 0xff)));
        // 0x27 0x10 reads as the short 10000 and 1 as true. The string is a 2-byte length of 3
        // followed by three bytes, and 0xff reads as the signed byte -1.
        assertEquals(1504, plain.getMsgId());
        assertEquals(10000, plain.readShort());
        assertTrue(plain.readBoolean());
        assertEquals("\u4e2d", plain.readString());
        assertEquals(-1, plain.readByte());

        // With tags every read must match the next tag, and no read may run past them.
        Message2 tagged = net.readMessage(new ByteArrayInputStream(frame(3, 1505, new int[] {4, 2},
                0, 0, 0, 0, 0, 0, 1, 0, 0xff, 0xfe)));
        try {
            tagged.readInt();
            fail("int read where a long is tagged");
        } catch (RuntimeException expected) {
        }
        // The refused readInt consumed nothing, so the long is still read from the start of the
        // body.
        assertEquals(256L, tagged.readLong());
        assertEquals(-2, tagged.readShort());
        try {
            tagged.readByte();
            fail("read past the last tag");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void rejectsBadMagicAndNegativeLength() {
        byte[] bad = frame(3, 1, new int[0]);
        // Changing the second magic byte must make readMessage throw an IOException.
        bad[1] = 'X';
        try {
            net.readMessage(new ByteArrayInputStream(bad));
            fail("bad magic accepted");
        } catch (IOException expected) {
        }
        byte[] negative = frame(3, 1, new int[0]);
        // Byte 9 is the top byte of the 4-byte length, so 0xff there makes the length negative.
        negative[9] = (byte) 0xff;
        try {
            net.readMessage(new ByteArrayInputStream(negative));
            fail("negative body length accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void engineFramesStayInsideGameFramesGoToListeners() throws IOException {
        final List<String> seen = new ArrayList<String>();
        NetManager manager = new NetManager();
        manager.setListener(new MessageListener() {
            public void onEvent(int type, Object data) { seen.add("event" + type + ":" + data); }
            public void onMessage(Message2 m) { seen.add("message" + m.getMsgId()); }
            public void onStatus(int i) { }
            public void onError(int i) { }
            public void onOpen() { }
            public void onClose() { }
        });
        // Body: a 2-byte length of 2 followed by the text "hi".
        int[] warn = {0, 2, 'h', 'i'};
        manager.processMessage(manager.readMessage(new ByteArrayInputStream(frame(2, 52, new int[0], warn))));
        manager.processMessage(manager.readMessage(new ByteArrayInputStream(frame(3, 1503, new int[0], 0))));
        // The engine frame 52 and the game frame 1503 leave the manager offline.
        assertFalse(manager.isOnline());
        manager.processMessage(manager.readMessage(new ByteArrayInputStream(frame(2, 50, new int[0], warn))));
        assertTrue("a kick stops the reconnect", manager.isOnline());
        // Engine frame 52 arrives as event 2 and frame 50 as event 1, both carrying "hi"; game
        // frame 1503 goes to onMessage, in arrival order.
        assertEquals("[event2:hi, message1503, event1:hi]", seen.toString());
    }
}
