package com.melbelix.room;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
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

    /** The body of the next message sent with this id; fails when another id comes first or none within 5 s. */
    public DataInputStream next(int id) throws InterruptedException {
        Object[] frame = sent.poll(5, TimeUnit.SECONDS);
        if (frame == null) {
            throw new AssertionError("no message " + id + " sent");
        }
        if (((Integer) frame[0]).intValue() != id) {
            throw new AssertionError("sent " + frame[0] + " where " + id + " was expected");
        }
        return new DataInputStream(new ByteArrayInputStream((byte[]) frame[1]));
    }

    /** True when nothing more is sent within a short wait. */
    public boolean quiet() throws InterruptedException {
        return sent.poll(300, TimeUnit.MILLISECONDS) == null;
    }

    public void send(Message2 message) throws IOException {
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
