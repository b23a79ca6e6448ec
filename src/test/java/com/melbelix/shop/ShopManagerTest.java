/*
 * Drives the trade and stall module through its message and engine-event entry points, against a
 * test session that keeps every frame the client sends. Each test either feeds server messages
 * built with SentFrames.incoming through receive, or calls onEngineEvent directly. It then checks
 * three things: the module's slot arrays, the frames it sent (read back by id with frames.next),
 * and the event ids its listener recorded. setUp gives the module fresh five-entry slot arrays
 * before each test. tearDown releases the module before removing the engine host. The dialog test
 * also builds a world with art, an event engine and started modules, because the invite shows a
 * dialog whose buttons are fired.
 */
package com.melbelix.shop;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import com.alveza.EngineListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;

import com.alveza.message.NetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trade/stall module: messages are told apart by their id, the requests it writes, and a trade invite answered. */
@RunWith(RobolectricTestRunner.class)
public class ShopManagerTest {
    private NetHost host;
    private SentFrames frames;
    private ShopManager shop;
    /**
     * Event ids in the order the module reported them; the listener records each one and returns
     * false.
     */
    private final List<Integer> events = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        host = NetHost.install();
        frames = SentFrames.install();
        // The module comes from getInstance, and tearDown calls release on it after each test.
        shop = ShopManager.getInstance();
        shop.onSessionReady(null);
        shop.addListener(new EngineListener() {
            public boolean onEngineEvent(Object source, int id) {
                events.add(Integer.valueOf(id));
                return false;
            }
        });
        // Five entries per array, so the index-0 entries the stall test checks exist.
        shop.slotTypes = new int[5];
        shop.slotCounts = new int[5];
        shop.slotOwners = new String[5];
        shop.slotValues = new long[5];
        shop.slotTimes = new long[5];
    }

    @After
    public void tearDown() throws Exception {
        shop.release();
        host.uninstall();
    }

    /**
     * Test messages are written first and turned for reading only here, just before the module
     * parses them.
     */
    private void receive(Message2 msg) {
        msg.switchToRead();
        shop.onMessage(msg);
    }

    @Test
    public void stallMessagesAreDispatchedByTheirId() {
        // A stall page: a leading byte and flag, then a count of 1 and one entry whose name, first
        // long and second int land in slot 0 (bob, 77, 500).
        Message2 page = SentFrames.incoming(3703);
        page.writeByte(0);
        page.writeBoolean(true);
        page.writeInt(1);
        page.writeString("bob");
        page.writeLong(77L);
        page.writeInt(10);
        page.writeInt(500);
        page.writeLong(999L);
        receive(page);
        assertEquals(1, shop.slotUsed);
        assertEquals("bob", shop.slotOwners[0]);
        assertEquals(77L, shop.slotValues[0]);
        assertEquals(500, shop.slotCounts[0]);

        // The own-stall message for the same slot sets the type to 20, and its last long, 50,
        // replaces the earlier value 77.
        Message2 own = SentFrames.incoming(3704);
        own.writeByte(0);
        own.writeBoolean(true);
        own.writeInt(1);
        own.writeInt(20);
        own.writeInt(30);
        own.writeLong(40L);
        own.writeLong(50L);
        receive(own);
        assertEquals(20, shop.slotTypes[0]);
        assertEquals(50L, shop.slotValues[0]);

        // A cancel clears the type of whichever slot is currently selected.
        Message2 cancelled = SentFrames.incoming(3705);
        cancelled.writeByte(0);
        cancelled.writeBoolean(true);
        receive(cancelled);
        assertEquals(0, shop.slotTypes[shop.selectedIndex]);

        // The assertion covers all four messages, the unknown id 1234 included: between them they
        // report exactly these three ids, in this order.
        receive(SentFrames.incoming(1234));
        assertEquals("[583920, 583921, 583921]", events.toString());
    }

    @Test
    public void tradeRequestAndInviteAnswerCarryTheOtherRole() throws Exception {
        // setOwner sends a 3704 whose first long is the other role's id, 42.
        shop.setOwner(42L, "ann");
        assertEquals(42L, frames.next(3704).readLong());
        // Event 600242 answers 3709 with byte 1 followed by role 42 from setOwner; event 600241
        // answers with byte 0.
        shop.onEngineEvent(null, 600242);
        DataInputStream answer = frames.next(3709);
        assertEquals(1, answer.readByte());
        assertEquals(42L, answer.readLong());
        shop.onEngineEvent(null, 600241);
        assertEquals(0, frames.next(3709).readByte());
    }

    @Test
    public void anInviteIsAnsweredFromItsDialog() throws Exception {
        // The invite opens a dialog with accept and refuse buttons, which needs an EventEngine, a
        // client, the packaged art and a started world with a main role.
        InWorld.eventEngine();
        GameClient.setInstance(new GongTouchUI());
        AssetLoader.install();                 // the packaged art the world's modules load
        AndroidImage.initialize();
        GameRole.shadowImage = GameImage.createEmpty(2, 2);   // the role shadow, absent from the test resources
        GameSession.getInstance().setMainRole((PlayerUnit) Hero.create((byte) 5));
        GameState world = new GameState();
        GameState.setInstance(world);
        InWorld.startModules(world);   // the world builds its modules
        Message2 invite = SentFrames.incoming(2905);    // ann asks to trade: a dialog with accept and refuse
        invite.writeLong(42L);
        invite.writeString("ann");
        receive(invite);
        // Each showing button with the accept action is fired; the 3709 answer then carries byte 0
        // and the inviter's id, 42.
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(IconLabel.class)) {
            if (((IconLabel) c).getActionId() == 600241 && c.isShowing()) {
                ((IconLabel) c).fireAction();        // accept
            }
        }
        DataInputStream answer = frames.next(3709);
        assertEquals(0, answer.readByte());
        assertEquals(42L, answer.readLong());
        assertEquals("[583912]", events.toString());
    }

    /** Part of a held bag stack offered in a trade slot goes out with its amount (3705); the bag keeps the rest. */
    @Test
    public void partOfAHeldStackOfferedForTradeGoesOutWithItsAmount() throws Exception {
        GameClient.setInstance(new GongTouchUI());   // the wait dialog
        PropsBase tea = new ConsumableProps();
        // The create time 9001 identifies the item in the 3705 offer.
        tea.setCreateTime(9001L);
        tea.setCount(5);                       // held 5, as the bag's reader (2507) writes it
        shop.slots = new PropsBase[5];         // the trade's offer slots (no window in the tree opens them)
        // Offering 2 of the 5 held leaves 3 in the bag's stack.
        shop.splitAndPlace(tea, 2);
        assertEquals(3, tea.getCount());
        shop.sendSlotsSync();
        // The frame reads a byte 1, the item's create time, then the offered amount 2.
        DataInputStream offer = frames.next(3705);
        assertEquals(1, offer.readByte());
        assertEquals(9001L, offer.readLong());
        assertEquals(2, offer.readByte());
    }
}
