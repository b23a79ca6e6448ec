package com.melbelix.g.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.SentFrames;
import com.alveza.EngineListener;
import com.alveza.message.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.alveza.message.NetHost;
import org.junit.After;

/** The mailbox: page request and reply, opening a mail and its body reply, a failed deal. */
@RunWith(RobolectricTestRunner.class)
public class MailManagerTest {
    private NetHost host;
    private SentFrames frames;
    private MailManager mail;
    private final List<Integer> events = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();     // engine, DataStore and resources GameState needs
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        mail = new MailManager();
        mail.addListener(new EngineListener() {
            public boolean onEngineEvent(Object source, int id) {
                events.add(Integer.valueOf(id));
                return true;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    private static void entry(Message2 m, long id, String subject, int status, long time) {
        m.writeLong(id);
        m.writeString(subject);
        m.writeByte(0);
        m.writeByte(status);
        m.writeByte(0);
        m.writeLong(99L);
        m.writeString("bob");
        m.writeLong(time);
    }

    @Test
    public void aPageFillsTheBoxItAskedForAndOpeningAMailReadsItsBody() throws Exception {
        mail.requestPage(0, 5, (byte) 2);
        DataInputStream page = frames.next(3605);
        assertEquals(1, page.readByte());
        assertEquals(0, page.readByte());
        assertEquals(5, page.readByte());

        Message2 reply = SentFrames.incoming(2801);
        reply.writeByte(1);
        reply.writeByte(1);
        reply.writeByte(7);
        entry(reply, 41L, "hello", 3, 1000L);
        reply.switchToRead();
        mail.onMessage(reply);
        assertEquals(1, mail.outbox.size());
        assertEquals(0, mail.inbox.size());
        MailItem item = (MailItem) mail.outbox.get(0);
        assertEquals("hello", item.subject);
        assertEquals(2, item.status);
        assertEquals(7, mail.totalOutbox);

        mail.openMail(item);
        assertEquals(41L, frames.next(3606).readLong());
        Message2 body = SentFrames.incoming(2802);
        body.writeByte(1);
        body.writeLong(41L);
        body.writeString("line one ");
        body.writeString("line two");
        body.writeInt(5);
        body.writeInt(0);
        body.writeInt(0);
        body.writeInt(0);
        body.writeByte(0);
        body.switchToRead();
        mail.onMessage(body);
        assertEquals("line one line two", item.body);
        assertEquals(5, item.fee);
        assertEquals(1, item.readState);
        assertEquals("[84521002, 84521004]", events.toString());
    }

    @Test
    public void aFailedDealReadsOnlyTheReasonAndTellsNoListener() throws Exception {
        Message2 failed = SentFrames.incoming(2800);
        failed.writeByte(1);
        failed.writeString("not enough gold");
        failed.switchToRead();
        mail.onMessage(failed);
        assertTrue(events.isEmpty());
        assertTrue(frames.quiet());
    }
}
