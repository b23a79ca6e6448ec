/*
 * Exercises DishModule with only the engine host and the sent-message session installed, with no
 * world or client. The module's own sends are read back from SentFrames. The session start is
 * expected to send the even ids 2712 to 2736, thirteen empty requests. Replies 1955 and 1977 must
 * reach the registered RoomListener. The static maxServings is checked against bag counts held in
 * the PropsManager singleton. A 1952 batch fills the dish cache, and a later orderDish sends 2713.
 * The PropsManager and HireManager singletons are set directly by the tests that need them.
 */
package com.melbelix.room;

import static com.melbelix.room.InWorld.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import com.alveza.message.Message2;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.slot.HireManager;

import com.alveza.message.NetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crafting cache: session requests, notices to its listeners, a record batch, the serving rule and an order. */
@RunWith(RobolectricTestRunner.class)
public class DishModuleTest {
    private NetHost host;
    private SentFrames frames;
    private DishModule module;
    /**
     * Listener calls in arrival order.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        frames = SentFrames.install();
        module = new DishModule();
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    /**
     * The owner id is the item id that a slot's seat is matched against when counting servings.
     */
    private static PropsBase item(int id, int count) {
        PropsBase item = new PropsBase();
        item.setOwnerId((short) id);
        item.setCount(count);
        return item;
    }

    @Test
    public void panelRegisteredBeforeTheSessionHearsNotices() throws Exception {
        // The listener is added before onSessionReady, as the test name requires.
        module.addListener(new RoomListener() {
            public void onSlotSwap(short id, short qty) { heard.add("done " + id + "x" + qty); }
            public void onRoomMessage(String msg) { heard.add("error " + msg); }
        });
        module.onSessionReady(null);
        // Thirteen even ids, each expected with an empty body.
        for (int id = 2712; id <= 2736; id += 2) {
            assertEquals(0, frames.next(id).available());
        }

        // true, id 7 and count 3 reach onSlotSwap as "done 7x3"; the failed 1977 below reaches
        // onRoomMessage with its text.
        Message2 done = SentFrames.incoming(1955);
        done.writeBoolean(true);
        done.writeShort(7);
        done.writeShort(3);
        module.onMessage(read(done));
        Message2 failed = SentFrames.incoming(1977);
        failed.writeBoolean(false);
        failed.writeString("busy");
        module.onMessage(read(failed));
        assertEquals("[done 7x3, error busy]", heard.toString());
    }

    @Test
    public void servingsAreTheSmallestWholeShareAndZeroWhenAnyIsShort() {
        // One player slot and one watcher slot, and both count: seat 100 needs 2 per serving and
        // seat 101 needs 3.
        RoomInfo recipe = new RoomInfo();
        PlayerSlot a = new PlayerSlot();
        a.seat = 100;
        a.rank = 2;
        PlayerSlot b = new PlayerSlot();
        b.seat = 101;
        b.rank = 3;
        recipe.setPlayers(new PlayerSlot[] {a});
        recipe.setWatchers(new PlayerSlot[] {b});
        // 5/2 gives 2 and 10/3 gives 3, so the result is the smaller, 2; the trailing null entry
        // must be passed over.
        PropsManager.getInstance().bagItems = new PropsBase[] {item(100, 5), item(101, 10), null};
        assertEquals(2, DishModule.maxServings(recipe));
        // Item 101 now has only 2 against the 3 needed, so 2/3 gives 0 and the whole result is 0.
        PropsManager.getInstance().bagItems = new PropsBase[] {item(100, 5), item(101, 2)};
        assertEquals(0, DishModule.maxServings(recipe));
    }

    @Test
    public void batchRecordIsGroupedAndOrderedById() throws Exception {
        // The thirteen session requests are drained first; otherwise they stay queued and quiet()
        // at the end would return false.
        module.onSessionReady(null);
        for (int id = 2712; id <= 2736; id += 2) {
            frames.next(id);
        }
        // One dish, id 5 named "soup", with an ingredient row for item 100 "leek"; the test
        // expects it under findDish(5) and first in the group table.
        Message2 batch = SentFrames.incoming(1952);
        batch.writeByte(1);
        batch.writeShort(5);
        batch.writeString("soup");
        batch.writeByte(2);
        batch.writeByte(1);
        batch.writeByte(1);
        batch.writeShort(100);
        batch.writeString("leek");
        batch.writeShort(2);
        batch.writeByte(0);
        batch.writeString("hot");
        batch.writeByte(1);
        batch.writeShort(0);
        module.onMessage(read(batch));
        assertEquals("soup", module.findDish((short) 5).getName());
        assertEquals(5, module.getDishGroups()[0][0]);

        // A bag with 5 of item 100 and rank 1 are the conditions under which ordering 2 of dish 5
        // is expected to succeed.
        PropsManager.getInstance().bagItems = new PropsBase[] {item(100, 5)};
        HireManager.getInstance().rank = 1;
        assertTrue(module.orderDish((short) 5, (short) 2));
        DataInputStream order = frames.next(2713);
        assertEquals(5, order.readShort());
        assertEquals(2, order.readShort());
        // The order must be the only message sent.
        assertTrue(frames.quiet());
    }
}
