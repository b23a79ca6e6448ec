package com.melbelix.room;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alveza.message.LoginInfo;
import com.alveza.message.Message2;
import com.alveza.message.NetManager;
import com.alveza.message.NetManager2;
import com.alveza.message.Session;

/**
 * Test session put into the game's NetManager: it keeps the id and body bytes of every message the client sends
 * (Message2.enqueue hands them to the IO queue, which calls send here).
 */
public final class SentFrames extends Session {
    private final LinkedBlockingQueue<Object[]> sent = new LinkedBlockingQueue<Object[]>();
    /** Frames already taken off the queue while looking for another id. */
    private final List<Object[]> held = new ArrayList<Object[]>();

    private SentFrames(NetManager2 net) {
        super(net);
    }

    public static SentFrames install() throws Exception {
        NetManager.createInstance();
        NetManager2 net = NetManager2.getInstance();
        LoginInfo info = new LoginInfo();
        info.account = "t";
        net.saveLoginInfo(info);
        SentFrames frames = new SentFrames(net);
        Field session = NetManager.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(net, frames);
        return frames;
    }

    /** A message as the server would send it, written with the client's own writer and turned round for reading. */
    public static Message2 incoming(int id) {
        return NetManager2.getInstance().newServerMessage(id);
    }

    /**
     * The body of the first message sent with this id; fails when none comes within 20 s (the engine and IO threads
     * send late on a slow machine). The IO queue orders
     * messages queued in the same millisecond arbitrarily, so frames of other ids are kept for later calls.
     */
    public DataInputStream next(int id) throws InterruptedException {
        for (int i = 0; i < held.size(); i++) {
            if (((Integer) held.get(i)[0]).intValue() == id) {
                return body(held.remove(i));
            }
        }
        long end = System.currentTimeMillis() + 20000L;
        while (true) {
            Object[] frame = sent.poll(Math.max(1L, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (frame == null) {
                throw new AssertionError("no message " + id + " sent; also sent: " + ids());
            }
            if (((Integer) frame[0]).intValue() == id) {
                return body(frame);
            }
            held.add(frame);
        }
    }

    /** True when nothing else was sent and nothing more is sent within a short wait. */
    public boolean quiet() throws InterruptedException {
        return held.isEmpty() && sent.poll(300, TimeUnit.MILLISECONDS) == null;
    }

    private static DataInputStream body(Object[] frame) {
        return new DataInputStream(new ByteArrayInputStream((byte[]) frame[1]));
    }

    private String ids() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < held.size(); i++) {
            s.append(held.get(i)[0]).append(' ');
        }
        return s.toString();
    }

    public void send(Message2 message) throws IOException {
        message.switchToRead();
        sent.add(new Object[] {Integer.valueOf(message.getMsgId()), message.toBytes()});
    }

    public void close() {
    }

    public void connect(String host, int port) {
    }

    public Message2 exchange(Message2 message) {
        return null;
    }

    public OutputStream getOutputStream() {
        return null;
    }

    public InputStream getInputStream() {
        return null;
    }
}
