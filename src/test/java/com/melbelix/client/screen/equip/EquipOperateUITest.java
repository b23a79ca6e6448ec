package com.melbelix.client.screen.equip;

import static com.melbelix.room.InWorld.topButton;
import static com.melbelix.room.InWorld.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.message.Message2;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.equipoptimize.EquipOptimizeModule;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.ui.widget.ItemGrid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The equipment optimize window: an item put into the main slot, its record asked for, the optimize request. */
@RunWith(RobolectricTestRunner.class)
public class EquipOperateUITest {
    private InWorld world;
    private SentFrames frames;
    private GongTouchUI ui;
    private PlayerUnit player;

    @Before
    public void setUp() throws Exception {
        world = InWorld.ui();         // the packaged assets, an engine: the prompts look at its state
        frames = world.frames;
        ui = (GongTouchUI) GameClient.getInstance();
        player = GameSession.getInstance().getMainRole();
        PropsManager.release2();
        EquipOperateUI.clearInstance();
        EquipOptimizeModule.getInstance().onClose();
    }

    @After
    public void tearDown() throws Exception {
        EquipOperateUI.clearInstance();
        EquipOptimizeModule.getInstance().onClose();
        PropsManager.release2();
        world.close();
    }

    @Test
    public void anItemPutIntoTheMainSlotIsOptimizedWithItsRecord() throws Exception {
        EquipmentProps sword = new EquipmentProps();
        sword.setType((byte) 1);
        sword.setName("sword");
        sword.setCreateTime(5L);
        sword.setFlag((byte) 8, true);    // may be optimized
        PropsManager.getInstance().bagItems = new PropsBase[] {null, sword};
        player.setMoney(100);

        ui.setLevel((byte) 0);            // the optimize window
        EquipOperateUI window = EquipOperateUI.onTick();
        assertTrue(window.isShowing());
        // Optimizing with an empty main slot only tells so.
        topButton(100).fireAction();
        assertTrue(frames.quiet());
        noticeOk();

        topButton(10001).fireAction();       // the main slot lists the bag's equipment
        ItemGrid candidates = (ItemGrid) ModeManager.getRootContainer().getChildrenOfType(ItemGrid.class)[0];
        assertEquals(sword, candidates.getItems()[0]);
        candidates.isReleased((byte) 15); // fire the chosen cell: its menu
        topButton(20000).fireAction();       // "put in"
        assertEquals(5L, frames.next(3301).readLong());

        // The record (quality 3, price 120) comes back; the window shows it.
        Message2 record = SentFrames.incoming(2581);
        record.writeBoolean(true);
        record.writeLong(5L);
        record.writeByte(3);
        record.writeByte(2);
        record.writeInt(120);
        record.writeByte(0);
        EquipOptimizeModule.getInstance().onMessage(read(record));
        assertEquals(120, EquipOptimizeModule.getInstance().findRecord(5L).getScore());

        // Too poor for the record's price: refused before asking.
        topButton(100).fireAction();
        assertTrue(frames.quiet());
        noticeOk();
        player.setMoney(500);
        topButton(100).fireAction();         // optimize, paid with money
        DataInputStream optimize = frames.next(3300);
        assertEquals(7L, optimize.readLong());
        assertEquals(5L, optimize.readLong());
        assertFalse(optimize.readBoolean());   // not with ingots
        assertFalse(optimize.readBoolean());   // no charm
        assertFalse(optimize.readBoolean());   // no stone
        assertEquals(0, optimize.available());
    }

    @Test
    public void theInheritWindowFindsTheStoneForTheItemsLevelAndSendsBoth() throws Exception {
        EquipmentProps sword = new EquipmentProps();
        sword.setType((byte) 1);
        sword.setName("sword");
        sword.setCreateTime(5L);
        sword.setLevel((byte) 20);
        sword.setFlag((byte) 9, true);    // may pass its attributes on
        ConsumableProps stone = new ConsumableProps();
        stone.setType((byte) 4);
        stone.setOwnerId((short) 300);
        stone.setCreateTime(6L);
        PropsManager.getInstance().bagItems = new PropsBase[] {stone, sword};
        // The stones' level ranges: stone 300 serves levels 15 to 35.
        Message2 rows = SentFrames.incoming(2592);
        rows.writeByte(1);
        rows.writeShort(300);
        rows.writeInt(1535);
        EquipOptimizeModule.getInstance().onMessage(read(rows));

        ui.setLevel((byte) 1);            // the inherit window
        topButton(10001).fireAction();
        ItemGrid candidates = (ItemGrid) ModeManager.getRootContainer().getChildrenOfType(ItemGrid.class)[0];
        assertEquals(sword, candidates.getItems()[0]);
        candidates.isReleased((byte) 15);
        topButton(20000).fireAction();       // "put in": its inherit details are asked, the stone goes in by itself
        assertEquals(5L, frames.next(3402).readLong());

        topButton(100).fireAction();
        DataInputStream inherit = frames.next(3400);
        assertEquals(7L, inherit.readLong());
        assertFalse(inherit.readBoolean());    // not with ingots
        assertEquals(5L, inherit.readLong());
        assertEquals(6L, inherit.readLong());
        assertFalse(inherit.readBoolean());    // no third item
        assertEquals(0, inherit.available());
    }

    /** Answers the notice that shows (its OK button); fails when none shows. */
    private static void noticeOk() {
        OptionDialog notice = (OptionDialog) ModeManager.getActiveDialog();
        ((IconLabel) notice.getButtonBar().getChild(0)).fireAction();
        assertFalse(notice.isShowing());
    }
}
