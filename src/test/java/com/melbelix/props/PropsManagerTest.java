package com.melbelix.props;

import static com.melbelix.room.InWorld.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.SentFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bag module: loading the containers, the item requests it writes, and the refusals of the server and of its own checks. */
@RunWith(RobolectricTestRunner.class)
public class PropsManagerTest {
    private NetHost host;
    private SentFrames frames;
    private PropsManager props;
    /**
     * Each entry is the callback name followed by Arrays.toString of its arguments, e.g.
     * "onEquipmentBound[too weak, null, 1]"; a call without arguments is recorded as the bare
     * name, e.g. "onPropsSaved".
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();     // DataStore and a ResourceManager without packaged item tables
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        GameState.setInstance(new GameState());
        AndroidImage.initialize();
        GameRole.shadowImage = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
        PropsManager.release2();
        props = PropsManager.getInstance();
        // The proxy answers every PropsListener method the same way, so the tests can assert on
        // any callback without implementing the interface.
        props.addListener((PropsListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {PropsListener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                    return null;
                }));
    }

    @After
    public void tearDown() throws Exception {
        PropsManager.release2();
        host.uninstall();
    }

    /** One 2507 entry of a consumable (type 2) at the given position. */
    private static void entry(Message2 m, short id, long uid, boolean expiring, long expireAt, short position) {
        // Entries are written back to back in one message, so a field out of order here misaligns
        // every entry that follows it.
        m.writeShort(id);
        m.writeByte(4);           // bind type
        m.writeLong(uid);
        m.writeBoolean(true);     // flag 7
        m.writeBoolean(expiring); // expire mode 1
        m.writeLong(expireAt);
        m.writeByte(3);           // count
        m.writeShort(position);
        m.writeShort(0);          // consumable duration
        m.writeByte(2);           // item type
        m.writeByte(1);           // effect value
        m.writeByte(6);           // effect type
        m.writeBoolean(true);     // stackable
        m.writeByte(2);           // rank
        m.writeShort(55);         // icon slot
    }

    @Test
    public void sizesThenContentsFillTheBagAndAskForTheMissingDetails() throws Exception {
        // The session-ready request is a 3203 frame with an empty body.
        props.onSessionReady(null);
        assertEquals(0, frames.next(3203).available());

        Message2 sizes = SentFrames.incoming(2506);
        sizes.writeShort(40);
        sizes.writeShort(20);
        sizes.writeBoolean(true);
        props.onMessage(read(sizes));
        assertEquals(40, props.bagItems.length);
        assertEquals(20, props.warehouseItems.length);
        assertEquals(2, PropsManager.pageCount);
        assertTrue(props.bagLocked);
        // The container byte is written (it used to be only a type tag).
        DataInputStream ask = frames.next(3210);
        assertEquals(1, ask.readByte());
        assertEquals(0, ask.available());

        // One second behind the session's game clock, so the expiry is already past when the entry
        // is read.
        long past = GameSession.getInstance().getGameTimeMillis() - 1000L;
        Message2 contents = SentFrames.incoming(2507);
        // Container 1 with one entry; the entry's position, 3, is the index it takes in bagItems.
        contents.writeByte(1);
        contents.writeShort(1);
        entry(contents, (short) 700, 9001L, true, past, (short) 3);
        props.onMessage(read(contents));

        PropsBase item = props.bagItems[3];
        assertEquals(9001L, item.getCreateTime());
        assertEquals(700, item.getOwnerId());
        assertEquals(3, item.getCount());
        assertEquals(4, item.getBindType());
        assertEquals(1, item.getSubType());
        // The long after the two flags is the expiry: kept whole, and already past, so the item is expired.
        assertEquals(past, item.getExpireAt());
        assertTrue(item.isFlagSet((byte) 15));
        assertTrue(((ConsumableProps) item).stackable);
        assertSame(item, props.getItemByUid(9001L, (byte) 1));

        // Layout of 3212: a count byte, then for each id a container byte and the uid long, here
        // 1, 1, 9001.
        DataInputStream details = frames.next(3212);
        assertEquals(1, details.readByte());
        assertEquals(1, details.readByte());
        assertEquals(9001L, details.readLong());
        assertTrue(heard.contains("onPropsSaved"));
    }

    @Test
    public void moreThan127MissingDetailsAreAskedInFullMessages() throws Exception {
        Message2 sizes = SentFrames.incoming(2506);
        sizes.writeShort(200);
        sizes.writeShort(20);
        sizes.writeBoolean(true);
        props.onMessage(read(sizes));
        Message2 contents = SentFrames.incoming(2507);
        contents.writeByte(1);
        contents.writeShort(130);
        // 130 entries at positions 0 to 129 of the 200-slot bag, uids 9001 to 9130, none expiring.
        for (short i = 0; i < 130; i++) {
            entry(contents, (short) (700 + i), 9001L + i, false, 0L, i);
        }
        props.onMessage(read(contents));

        // Two requests, 127 and 3 ids, in either order: each count byte matches the ids after it.
        DataInputStream first = frames.next(3212);
        DataInputStream second = frames.next(3212);
        // The first byte of each frame is its id count.
        int a = first.readByte(), b = second.readByte();
        assertEquals(127, Math.max(a, b));
        assertEquals(130, a + b);
        // Each id takes 9 bytes (container byte plus uid long), so the 127-id frame has 1143 bytes
        // left after its count and the 3-id frame has 27.
        assertEquals(a * 9, first.available());
        assertEquals(b * 9, second.available());
    }

    @Test
    public void requestsWriteTheirBytes() throws Exception {
        PropsBase item = new ConsumableProps();
        item.setCreateTime(42L);
        item.setSubType((byte) 2);
        item.setType((byte) 3);
        // 3207 carries -1L, then the item's subtype, its create time, the target container 1 and
        // position 5.
        PropsManager.moveItem(item, (byte) 1, 5);
        DataInputStream move = frames.next(3207);
        assertEquals(-1L, move.readLong());
        assertEquals(2, move.readByte());
        assertEquals(42L, move.readLong());
        assertEquals(1, move.readByte());
        assertEquals(5, move.readByte());

        // The wire order is the two bytes first, then the amount, the reverse of the argument
        // order.
        PropsManager.moveMoney(300, (byte) 1, (byte) 0);
        DataInputStream money = frames.next(3216);
        assertEquals(1, money.readByte());
        assertEquals(0, money.readByte());
        assertEquals(300, money.readInt());

        // The frame holds only a 0 byte and the password string; available() of 0 proves nothing
        // trails.
        props.setPassword("123456", null);
        DataInputStream pw = frames.next(3215);
        assertEquals(0, pw.readByte());
        assertEquals("123456", pw.readUTF());
        assertEquals(0, pw.available());

        item.setFlags((byte) 0);              // every class may use it
        item.setFlag((byte) 2, true);         // usable
        // 3201 writes subtype, create time and container, and nothing more.
        props.useItem(item, (byte) 1, (byte) 0);
        DataInputStream use = frames.next(3201);
        assertEquals(2, use.readByte());
        assertEquals(42L, use.readLong());
        assertEquals(1, use.readByte());
        assertEquals(0, use.available());
    }

    @Test
    public void refusalsLeaveTheBagAsItWas() throws Exception {
        // A four-slot bag holding only the sword at 0, so any change a refusal made would show.
        props.bagItems = new PropsBase[4];
        EquipmentProps sword = new EquipmentProps();
        sword.setCreateTime(5L);
        props.bagItems[0] = sword;

        Message2 equip = SentFrames.incoming(2503);
        equip.writeBoolean(false);
        equip.writeString("too weak");
        // A refused 2503 carries false and a reason; the listener receives the reason, null and 1,
        // and the sword stays in place.
        props.onMessage(read(equip));
        assertSame(sword, props.bagItems[0]);
        assertTrue(heard.contains("onEquipmentBound[too weak, null, 1]"));

        Message2 grow = SentFrames.incoming(2508);
        grow.writeBoolean(false);
        grow.writeString("no money");
        // A refused 2508 leaves the bag at four slots.
        props.onMessage(read(grow));
        assertEquals(4, props.bagItems.length);

        // A detail reply for an item nobody asked about is dropped.
        Message2 detail = SentFrames.incoming(2512);
        detail.writeBoolean(true);
        detail.writeLong(5L);
        detail.writeByte(1);
        // Uid 5 is the sword, but no 3212 asked for it in this test, so the reply does not set
        // flag 13 on it.
        props.onMessage(read(detail));
        assertTrue(!sword.isFlagSet((byte) 13));

        // The client's own checks: an expired item is not used, nothing is sent.
        PropsBase old = new ConsumableProps();
        old.setFlags((byte) 0);
        old.setFlag((byte) 2, true);
        // Flag 15 is the flag the 2507 test showed on an expired item.
        old.setFlag((byte) 15, true);
        props.useItem(old, (byte) 1, (byte) 0);
        // Sorting a container that is not loaded sends nothing either.
        props.sortItems((byte) 2);
        // Nothing in this test sends a frame, so quiet() covers the use, the sort and every
        // earlier step.
        assertTrue(frames.quiet());
        // No item is found for a container number that never received sizes.
        assertNull(props.getItemByUid(5L, (byte) 9));
    }
}
