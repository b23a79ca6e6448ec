package com.melbelix.g.mail;

import static com.melbelix.room.InWorld.tap;
import static com.melbelix.room.InWorld.topButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.alveza.EngineListener;
import com.alveza.message.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.alveza.message.NetHost;
import org.junit.After;
import org.robolectric.annotation.Config;
import java.lang.reflect.Field;
import com.melbelix.ui.widget.FourButtonPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.MeasuredPaint;
import com.alveza.ui.ModeManager;
import com.alveza.engine.GameImage;
import com.melbelix.mail.ui.TouchMailUI;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;

/**
 * The mailbox: the HUD's mail window (the inbox page, reading a mail, writing one with money), page request and reply,
 * opening a mail and its body reply, a failed deal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeasuredPaint.class)
public class MailManagerTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private MailManager mail;
    private final List<Integer> events = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        MeasuredPaint.measure();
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
        MeasuredPaint.restore();
        MailManager.getInstance().release();    // the mail window's manager
        TouchMailUI.reset();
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

    /** True when a mail row showing on the screen has this subject in its title. */
    private static boolean shown(String subject) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(FourButtonPanel.class)) {
            if (c.isShowing() && ((FourButtonPanel) c).getTitleLabel().getText().contains(subject)) {
                return true;
            }
        }
        return false;
    }

    /** The HUD's mail button opens the mail window (it asks for the inbox's first page at once). */
    static void openWindow() throws Exception {
        MailManager.getInstance().release();
        TouchMailUI.reset();
        // The wait dialogs look at the engine's current state: an engine with none.
        InWorld.eventEngine();
        com.alveza.android.asset.AssetLoader.install();   // the packaged art the window draws
        com.melbelix.ItemTooltipHelper.flushData();   // the slot frames entering the world loads (GameState.onLoad)
        TouchMailUI.getInstance().selectCenterPopup();   // it opens from its centre line: its list area first 0 high
        GameClient.getInstance().openMail();
    }

    private static void type(TouchMailUI window, String field, String text) throws Exception {
        Field f = TouchMailUI.class.getDeclaredField(field);
        f.setAccessible(true);
        ((com.alveza.o.widget.MultiTapTextField) f.get(window)).setText(text);
    }

    @Test
    public void aMailWrittenInTheWindowGoesOutWithItsMoney() throws Exception {
        com.melbelix.core.GameSession.getInstance().getMainRole().setGold(500);
        com.melbelix.core.GameSession.getInstance().getMainRole().setName2("me");
        openWindow();
        frames.next(3605);
        TouchMailUI window = TouchMailUI.getInstance();
        window.onEngineEvent(null, 1259);      // write
        type(window, "nameField", "bob");
        type(window, "subjectField", "hi");
        type(window, "bodyField", "see you");
        type(window, "amountField", "50");
        window.onEngineEvent(null, 1246);      // send, then confirm the postage
        window.onEngineEvent(null, 1374);
        DataInputStream sent = frames.next(3600);
        assertEquals("hi", sent.readUTF());
        sent.readLong();
        assertEquals("bob", sent.readUTF());
        assertEquals("see you", sent.readUTF());
        assertEquals(0, sent.readByte());
        assertEquals(50, sent.readInt());
        assertEquals(0, sent.readByte());      // no attachments
    }

    /** Part of a bag stack is attached: its amount is checked against the held amount (getCount) and goes out. */
    @Test
    public void partOfAHeldStackIsAttachedAndSentWithItsAmount() throws Exception {
        com.melbelix.core.GameSession.getInstance().getMainRole().setGold(500);
        PropsBase tea = new ConsumableProps();
        tea.setCreateTime(9001L);
        tea.setCount(5);                       // held 5, as the bag's reader (2507) writes it
        PropsManager.getInstance().bagItems = new PropsBase[] {tea};
        openWindow();
        frames.next(3605);
        TouchMailUI window = TouchMailUI.getInstance();
        window.onEngineEvent(null, 1259);      // write
        window.onEngineEvent(null, 1250);      // the first gift slot: the bag's items, the first chosen
        window.onEngineEvent(null, 1265);      // attach an amount of it
        type(window, "noteInput", "2");
        window.onEngineEvent(null, 1760);
        assertEquals(3, tea.getCount());       // the bag keeps the rest
        type(window, "nameField", "bob");
        type(window, "subjectField", "hi");
        window.onEngineEvent(null, 1246);      // send, then confirm the postage
        window.onEngineEvent(null, 1374);
        DataInputStream sent = frames.next(3600);
        sent.readUTF();
        sent.readLong();
        sent.readUTF();
        sent.readUTF();
        sent.skipBytes(1 + 4);                 // status, money
        assertEquals(1, sent.readByte());      // one attachment: the tea, 2 of it
        assertEquals(9001L, sent.readLong());
        assertEquals(2, sent.readByte());
    }

    /** A received mail's attachment holds the amount 2802 gives it (after its type) as its held amount. */
    @Test
    public void aReceivedAttachmentHoldsItsAmount() throws Exception {
        Message2 reply = SentFrames.incoming(2801);
        reply.writeByte(1);
        reply.writeByte(1);
        reply.writeByte(1);
        entry(reply, 41L, "gift", 0, 1000L);
        reply.switchToRead();
        mail.onMessage(reply);
        Message2 body = SentFrames.incoming(2802);
        body.writeByte(1);
        body.writeLong(41L);
        body.writeString("");
        body.writeString("");
        for (int i = 0; i < 4; i++) {
            body.writeInt(0);
        }
        body.writeByte(1);                     // one attachment: create time, icon, rank, type, amount
        body.writeLong(7001L);
        body.writeInt(3);
        body.writeByte(1);
        body.writeByte(2);
        body.writeByte(4);
        body.switchToRead();
        mail.onMessage(body);
        assertEquals(4, ((MailItem) mail.inbox.get(0)).firstItem.getCount());
    }

    /** The menu of the item chosen in the bag picker (8193) opens in front of the picker and takes the tap. */
    @Test
    public void theMenuOfAnItemChosenInThePickerTakesTheTap() throws Exception {
        PropsBase tea = new ConsumableProps();
        tea.setCreateTime(9001L);
        tea.setCount(1);
        PropsManager.getInstance().bagItems = new PropsBase[] {tea};
        openWindow();
        TouchMailUI window = TouchMailUI.getInstance();
        window.onEngineEvent(null, 1259);      // write
        window.onEngineEvent(null, 1250);      // the first gift slot: the bag's items, the first chosen
        window.onEngineEvent(null, 8193);      // the picker fires it: its menu
        InWorld.settle();
        tap(topButton(1256));                  // a finger on "attach"
        assertNull(PropsManager.getInstance().bagItems[0]);   // the tea went from the bag into the mail
    }

    @Test
    public void theHudsMailButtonListsTheInboxAndAPickedMailIsRead() throws Exception {
        openWindow();
        DataInputStream page = frames.next(3605);
        assertEquals(0, page.readByte());       // the inbox, from its first entry
        assertEquals(0, page.readByte());
        assertTrue(page.readByte() > 1);        // the rows of the laid-out list area, not of one still opening
        assertTrue(frames.quiet());             // asked once

        Message2 reply = SentFrames.incoming(2801);
        reply.writeByte(1);
        reply.writeByte(1);
        reply.writeByte(1);
        entry(reply, 41L, "hello", 0, 1000L);
        reply.switchToRead();
        MailManager.getInstance().onMessage(reply);
        assertTrue(shown("hello"));

        TouchMailUI window = TouchMailUI.getInstance();
        window.onEngineEvent(null, 1266);      // the first row, then "read" in its menu
        window.onEngineEvent(null, 1242);
        DataInputStream read = frames.next(3602);
        assertEquals(1, read.readByte());
        assertEquals(41L, read.readLong());
        Message2 body = SentFrames.incoming(2802);
        body.writeByte(1);
        body.writeLong(41L);
        body.writeString("see you ");
        body.writeString("at noon");
        for (int i = 0; i < 4; i++) {
            body.writeInt(0);
        }
        body.writeByte(0);
        body.switchToRead();
        MailManager.getInstance().onMessage(body);
        Field view = TouchMailUI.class.getDeclaredField("bodyView");
        view.setAccessible(true);
        PagedListPanel text = (PagedListPanel) view.get(window);
        assertTrue(text.isShowing());
        assertEquals("see you at noon", text.getListView().getText());
    }
}
