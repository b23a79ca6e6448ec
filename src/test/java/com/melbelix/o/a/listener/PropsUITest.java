package com.melbelix.o.a.listener;

import static com.melbelix.room.InWorld.read;
import static com.melbelix.room.InWorld.set;
import static com.melbelix.room.InWorld.topButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.alveza.message.Message2;
import com.alveza.o.widget.IconLabel;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.pet.PetModule;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.skill.SkillModule;
import com.melbelix.ui.widget.ItemGrid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bag dialog from the HUD: the bag's items listed, a potion used, a sword equipped, items dropped, details asked, the bag sorted. */
@RunWith(RobolectricTestRunner.class)
public class PropsUITest {
    private InWorld world;
    private SentFrames frames;
    private GongTouchUI ui;

    @Before
    public void setUp() throws Exception {
        world = InWorld.ui();         // the packaged assets, an engine: the prompts look at its state
        frames = world.frames;
        ui = (GongTouchUI) GameClient.getInstance();
        GameState state = GameState.getGameState();
        // The world's modules the bag and the guide use, as its start task makes them.
        PropsManager.release2();
        set(state, "propsManager", PropsManager.getInstance());
        set(state, "petModule", new PetModule());
        set(state, "skillModule", new SkillModule());
        set(state, "missionModule", new MissionModule());
        RookieGuide.release();        // a guide an earlier test left listens to that test's world
        PropsUI.resetInstance();
    }

    @After
    public void tearDown() throws Exception {
        PropsUI.resetInstance();
        RookieGuide.release();
        PropsManager.release2();
        world.close();
    }

    @Test
    public void bagItemsAreUsedEquippedSortedAndDropped() throws Exception {
        ConsumableProps potion = new ConsumableProps();
        potion.setType((byte) 3);
        potion.setName("potion");
        potion.setCreateTime(41L);
        potion.setSubType((byte) 1);
        potion.setFlags((byte) 1);              // class 0 may use it
        potion.setFlag((byte) 2, true);         // usable
        potion.setFlag((byte) 5, true);         // may be dropped
        EquipmentProps sword = new EquipmentProps();
        sword.setType((byte) 1);
        sword.setName("sword");
        sword.setCreateTime(42L);
        sword.setSubType((byte) 1);
        sword.setFlags((byte) 1);
        sword.setFlag((byte) 7, true);          // bound already: no question before equipping
        PropsManager.getInstance().bagItems = new PropsBase[] {potion, sword, null, null};

        ui.openBag();
        PropsUI bag = PropsUI.getInstance();
        assertTrue(bag.isShowing());
        ItemGrid grid = (ItemGrid) bag.getChildrenOfType(ItemGrid.class)[0];
        assertSame(PropsManager.getInstance().bagItems, grid.getItems());

        grid.isReleased((byte) 15);             // the potion's menu
        topButton(13516).fireAction();             // use
        DataInputStream use = frames.next(3201);
        assertEquals(1, use.readByte());
        assertEquals(41L, use.readLong());
        assertEquals(1, use.readByte());

        grid.isReleased((byte) 7);              // on to the sword
        assertSame(sword, bag.getSelectedItem());
        grid.isReleased((byte) 15);
        topButton(13502).fireAction();             // equip
        DataInputStream equip = frames.next(3208);
        assertEquals(42L, equip.readLong());
        assertEquals(sword.getQualityCode(), equip.readByte());

        grid.isReleased((byte) 15);
        topButton(13517).fireAction();             // drop: the sword has no drop flag, nothing is sent
        assertTrue(frames.quiet());

        grid.isReleased((byte) 5);              // back to the potion
        grid.isReleased((byte) 15);
        topButton(13517).fireAction();             // drop
        DataInputStream drop = frames.next(3202);
        assertEquals(1, drop.readByte());
        assertEquals(1, drop.readByte());
        assertEquals(41L, drop.readLong());

        grid.isReleased((byte) 15);
        topButton(13503).fireAction();             // details, asked of the server
        DataInputStream details = frames.next(3205);
        assertEquals(7L, details.readLong());
        assertEquals(1, details.readByte());
        assertEquals(41L, details.readLong());

        topButton(13506).fireAction();             // sort: asked of the server, and done at once here
        assertEquals(1, frames.next(3213).readByte());
        assertSame(sword, grid.getItems()[0]);  // equipment before consumables
        DataInputStream moved = frames.next(3204);
        assertEquals(1, moved.readByte());
        assertEquals(2, moved.readByte());
        assertEquals(42L, moved.readLong());
        assertEquals(0, moved.readShort());
        assertEquals(41L, moved.readLong());
        assertEquals(1, moved.readShort());

        // The equip reply: the sword leaves the bag for its slot, whose button shows it.
        Message2 equipped = SentFrames.incoming(2503);
        equipped.writeBoolean(true);
        equipped.writeLong(42L);
        equipped.writeByte(0);                  // slot
        equipped.writeBoolean(true);            // bound
        equipped.writeBoolean(false);
        equipped.switchToRead();
        PropsManager.getInstance().onMessage(equipped);
        assertNull(grid.getItems()[0]);
        assertSame(sword, GameSession.getInstance().getMainRole().equipment[0]);
        assertNotNull(topButton(20000).getIcon());

        // The potion's details, answered and closed: the sword stays in its slot, out of the bag.
        grid.isReleased((byte) 7);
        grid.isReleased((byte) 15);
        topButton(13503).fireAction();
        frames.next(3205);
        Message2 shown = SentFrames.incoming(2512);
        shown.writeBoolean(true);
        shown.writeLong(41L);
        shown.writeByte(1);
        shown.writeBoolean(true);               // its base fields are known
        PropsManager.getInstance().onMessage(read(shown));
        ((IconLabel) ModeManager.getFocusedComponent()).fireAction();
        assertSame(sword, GameSession.getInstance().getMainRole().equipment[0]);
        assertEquals(-1, java.util.Arrays.asList(grid.getItems()).indexOf(sword));

        topButton(103).fireAction();               // close
        assertFalse(bag.isShowing());
    }

    /** A bag of 700 slots: its scrollbar's thumb would be under 2 px high, and a press on the grid is still taken. */
    @Test
    public void aVeryLongBagTakesAPress() throws Exception {
        PropsManager.getInstance().bagItems = new PropsBase[700];
        ui.openBag();
        ItemGrid grid = (ItemGrid) PropsUI.getInstance().getChildrenOfType(ItemGrid.class)[0];
        assertTrue(grid.onPress(300, 20));      // on the scrollbar
    }
}
