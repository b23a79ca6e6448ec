/*
 * Exercises HireManager through the frames it writes and the server frames it reads. The setUp
 * method installs the host, frame capture, client and a main role with uid 7, and each test that
 * needs a game state sets its own. The first test checks the layout of each request; the second
 * shows that a full state naming another owner clears isActive and limits cancelling; the third
 * shows that opening a slot with a bag item reduces that item's held amount.
 */
package com.melbelix.slot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.map.MapDriver;
import com.alveza.map.MapManagerImpl;
import com.alveza.message.Message2;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.SentFrames;

import com.alveza.message.NetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home-slot module: the full-state message, the owner rule it sets, and the requests it writes. */
@RunWith(RobolectricTestRunner.class)
public class HireManagerTest {
    private NetHost host;
    private SentFrames frames;
    /**
     * A fresh manager per test; the tests set and read its fields directly.
     */
    private HireManager hire;

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        frames = SentFrames.install();
        GameClient.setInstance(new GongTouchUI());
        AndroidImage.initialize();
        GameRole.shadowImage = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        PlayerUnit player = (PlayerUnit) Hero.create((byte) 5);
        player.setUid(7L);
        GameSession.getInstance().setMainRole(player);
        hire = new HireManager();
    }

    @After
    public void tearDown() throws Exception {
        host.uninstall();
    }

    @Test
    public void requestsCarryTheSlotAndThePendingSlot() throws Exception {
        GameState.setInstance(new GameState());   // the visit marks the world as changing map
        HireManager.requestOpen(11L, 12L);
        DataInputStream open = frames.next(2700);
        assertEquals(11L, open.readLong());
        assertEquals(12L, open.readLong());

        // The pending slot comes first in renew (4, then 9) but second in transfer (8, then 4), so
        // each request has its own order.
        hire.pendingId = 4L;
        hire.requestRenew(9L);
        DataInputStream renew = frames.next(2711);
        assertEquals(4L, renew.readLong());
        assertEquals(9L, renew.readLong());
        hire.requestTransfer(8L);
        DataInputStream transfer = frames.next(2702);
        assertEquals(8L, transfer.readLong());
        assertEquals(4L, transfer.readLong());

        // Until a full state says otherwise the viewer owns the home and may free any slot.
        assertTrue(hire.isActive());
        hire.requestCancel(5L);
        assertEquals(5L, frames.next(2703).readLong());
        // The refresh request has an empty body, so nothing remains to read.
        HireManager.requestRefresh();
        assertEquals(0, frames.next(2706).available());
    }

    @Test
    public void fullStateOfAnotherOwnersHomeLimitsWhatTheViewerMayFree() throws Exception {
        // Layout: a flag, owner id 9, the name, four bytes, four ints and a trailing byte 0. The
        // 4th byte becomes rank (4), the 2nd int minDefense (20) and the 3rd int attack (30), and
        // the state leaves isActive false.
        Message2 state = SentFrames.incoming(1940);
        state.writeBoolean(true);
        state.writeLong(9L);
        state.writeString("amy");
        state.writeByte(1);
        state.writeByte(2);
        state.writeByte(3);
        state.writeByte(4);
        state.writeInt(10);
        state.writeInt(20);
        state.writeInt(30);
        state.writeInt(40);
        state.writeByte(0);
        // onMessage is given the frame directly, so it must be flipped to reading here.
        state.switchToRead();
        hire.onMessage(state);
        assertEquals("amy", hire.ownerName);
        assertEquals(4, hire.rank);
        assertEquals(30, hire.attack);
        assertEquals(20, hire.minDefense);
        assertFalse(hire.isActive());

        // Once the manager is inactive, cancelling slot 5, which it does not hold, sends nothing.
        hire.requestCancel(5L);
        assertTrue("a visitor cannot free a slot the client does not know", frames.quiet());
        assertFalse(hire.isHired(5L));

        // A 1951 frame carries only the new attack value, which replaces 30 with 77.
        Message2 attack = SentFrames.incoming(1951);
        attack.writeInt(77);
        attack.switchToRead();
        hire.onMessage(attack);
        assertEquals(77, hire.attack);
    }

    /** A slot opened with a bag item (1942) uses one of its held amount (getCount): of 3, 2 stay in the bag. */
    @Test
    public void aSlotOpenedWithAnItemUsesOneOfItsHeldAmount() throws Exception {
        GameState world = new GameState();
        GameState.setInstance(world);
        MapManagerImpl.registerClasses();
        // sceneMap is private, so reflection installs an empty 480x320 map for the opened slot to
        // be placed on.
        Field map = GameState.class.getDeclaredField("sceneMap");   // the home's map: no objects on it
        map.setAccessible(true);
        map.set(world, MapDriver.create(480, 320));
        PropsBase deed = new ConsumableProps();
        deed.setCreateTime(55L);
        deed.setCount(3);                      // held 3, as the bag's reader (2507) writes it
        // The 1942 frame names item 55, the deed's create time; the deed is found by that uid, and
        // its count drops from 3 to 2 while the same object stays in the bag.
        PropsManager.getInstance().bagItems = new PropsBase[] {deed};
        Message2 opened = SentFrames.incoming(1942);
        opened.writeBoolean(true);
        opened.writeLong(100L);                // the new slot
        opened.writeByte(1);
        opened.writeLong(55L);                 // the item used
        opened.writeInt(0);
        opened.writeLong(0L);
        opened.writeLong(0L);
        opened.writeString("east");
        opened.switchToRead();
        hire.onMessage(opened);
        assertEquals(2, deed.getCount());
        assertEquals(deed, PropsManager.getInstance().getItemByUid(55L, (byte) 1));
    }
}
