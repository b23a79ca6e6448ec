package com.melbelix.pet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.alveza.message.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.melbelix.entity.GameRole;
import com.alveza.message.NetHost;
import org.junit.After;
import java.lang.reflect.Field;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.TabbedPanel;
import com.melbelix.pet.ui.PetPanel;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;

/**
 * The pet roster: the HUD's pets panel (its tabs, the carry command, a released pet leaving it), the release and
 * pairing functions, the 1651 list and its 1561 echo, a release answer, and a refused one.
 */
@RunWith(RobolectricTestRunner.class)
public class PetModuleTest {
    private InWorld world;
    private NetHost host;
    private SentFrames frames;
    private PetModule pets;
    private int listChanges;

    @Before
    public void setUp() throws Exception {
        world = new InWorld();        // engine host, sent frames, client, world state, main role (uid 7)
        host = world.host;
        frames = world.frames;
        com.alveza.android.asset.AssetLoader.install();
        pets = new PetModule();
    }

    @After
    public void tearDown() throws Exception {
        PetPanel.resetInstance();     // built on this test's pet module
        host.uninstall();
    }

    private static Message2 removed(int id, boolean ok) {
        Message2 m = SentFrames.incoming(1660);
        m.writeByte(id);
        m.writeBoolean(ok);
        if (!ok) {
            m.writeString("still fighting");
        }
        m.switchToRead();
        return m;
    }

    /** 1651: four unlocked of six slots, Bo (1) and Cy (2), Cy out (active), none selected. */
    private static Message2 list() {
        Message2 list = SentFrames.incoming(1651);
        list.writeByte(4);
        list.writeByte(6);
        list.writeByte(2);
        list.writeByte(-1);
        list.writeByte(2);
        list.writeByte(1);
        list.writeString("Bo");
        list.writeInt(588376012);     // a packaged animation stands for the pets' own
        list.writeByte(2);
        list.writeString("Cy");
        list.writeInt(588376012);
        list.switchToRead();
        return list;
    }

    private static String tab(int index) throws Exception {
        Field tabs = PetPanel.class.getDeclaredField("petTabs");
        tabs.setAccessible(true);
        return ((IconLabel) ((TabbedPanel) tabs.get(PetPanel.getInstance())).getTab(index)).getText();
    }

    @Test
    public void theHudsPetsPanelShowsTheRosterCarriesAPetAndDropsAReleasedOne() throws Exception {
        roster();
        ((GongTouchUI) GameClient.getInstance()).onEngineEvent(null, 7142 + 3);   // the HUD menu bar's pets button
        assertTrue(PetPanel.getInstance().isShowing());
        assertEquals("Bo", tab(0));
        assertEquals("Cy", tab(1));
        PetPanel.getInstance().onEngineEvent(null, 15000);                        // carry the pet of the open tab
        assertEquals(1, frames.next(1570).readByte());
        pets.onMessage(removed(1, true));
        assertEquals("Cy", tab(0));
    }

    /** The pet module in the world with the 1651 roster (Bo, Cy), the roster panel not built yet. */
    private void roster() throws Exception {
        Field module = GameState.class.getDeclaredField("petModule");
        module.setAccessible(true);
        module.set(GameState.getGameState(), pets);
        Field props = GameState.class.getDeclaredField("propsManager");
        props.setAccessible(true);
        props.set(GameState.getGameState(), PropsManager.getInstance());
        PetPanel.resetInstance();
        pets.onMessage(list());
        frames.next(1561);
    }

    @Test
    public void theReleaseFunctionReleasesThePetOfTheOpenTab() throws Exception {
        roster();
        GameClient.getInstance().setPriority((byte) 1);         // an NPC's "release a pet" function
        assertTrue(PetPanel.getInstance().isShowing());
        PetPanel.getInstance().onEngineEvent(null, 15027);       // release: Bo
        assertEquals(1, frames.next(1566).readByte());
        assertFalse(PetPanel.getInstance().isShowing());
        pets.onMessage(removed(1, true));
        assertEquals(1, pets.getPets().size());
    }

    @Test
    public void pairingPicksBothPetsInTheRosterSendsThemAndHearsTheResult() throws Exception {
        roster();
        GameClient.getInstance().setAlpha((byte) 1);            // the pairing window (an NPC function)
        com.melbelix.pet.ui.PetComposeUI pairing = null;
        com.alveza.ui.ComponentContainer root = com.alveza.ui.ModeManager.getRootContainer();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChild(i) instanceof com.melbelix.pet.ui.PetComposeUI) {
                pairing = (com.melbelix.pet.ui.PetComposeUI) root.getChild(i);
            }
        }
        pairing.onEngineEvent(null, 200001);                     // first pet: the roster opens as a picker
        assertTrue(PetPanel.getInstance().isShowing());
        PetPanel.getInstance().onEngineEvent(null, 15022);       // Bo, the open tab
        pairing.onEngineEvent(null, 200002);                     // second pet: Cy's tab
        Field tabs = PetPanel.class.getDeclaredField("petTabs");
        tabs.setAccessible(true);
        ((TabbedPanel) tabs.get(PetPanel.getInstance())).setSelectedIndex(1);
        PetPanel.getInstance().onEngineEvent(null, 15022);
        pairing.onEngineEvent(null, 20007);                      // start
        DataInputStream pair = frames.next(1583);
        assertEquals(1, pair.readByte());
        assertEquals(2, pair.readByte());

        Message2 paired = SentFrames.incoming(1677);
        paired.writeBoolean(true);
        paired.writeByte(1);
        paired.writeByte(2);
        paired.switchToRead();
        pets.onMessage(paired);
        Field waiting = com.melbelix.pet.ui.PetComposeUI.class.getDeclaredField("waiting");
        waiting.setAccessible(true);
        assertFalse(waiting.getBoolean(pairing));                // the window heard the answer
        assertEquals(1, pets.getPets().size());
    }

    @Test
    public void theListIsEchoedAndAReleasedPetLeavesIt() throws Exception {
        pets.onMessage(list());
        assertEquals(2, pets.getPets().size());
        assertTrue(pets.getPetById((byte) 2).isSummoned());
        assertFalse(pets.getPetById((byte) 1).isSummoned());
        DataInputStream echo = frames.next(1561);
        assertEquals(2, echo.readByte());
        assertEquals(1, echo.readByte());
        assertEquals(2, echo.readByte());

        pets.addListener(new PetListener() {
            public void onPetReset() { }
            public void onPetLevelUp(byte id) { }
            public void onPetExpGained(Pet pet, int exp) { }
            public void onPetTimer() { }
            public void onMoodChanged(byte id) { }
            public void onStageChanged(byte id) { }
            public void onStatusChanged(byte status) { }
            public void onRecordAdded(Pet pet) { }
            public void onRecordUpdated(Pet pet) { }
            public void onTick() { }
            public void onTick2() { listChanges++; }
            public void onBusyChanged(boolean busy) { }
        });
        pets.onMessage(removed(2, false));
        assertEquals(2, pets.getPets().size());
        pets.onMessage(removed(2, true));
        assertEquals(1, pets.getPets().size());
        assertEquals(-1, pets.getActiveId());
        assertEquals(1, listChanges);
    }

    /** The items a growth stage takes (the 1680 table) are counted by their held amount (getCount). */
    @Test
    public void theItemsOfAGrowthStageAreCountedByTheirHeldAmount() throws Exception {
        roster();
        Message2 table = SentFrames.incoming(1680);
        table.writeByte(1);
        table.writeInt(701);                   // stage 2 takes item 701
        table.writeByte(2);
        table.writeByte(0);                    // base bonus, no bonus slots
        table.writeByte(0);
        table.switchToRead();
        pets.onMessage(table);
        PropsBase food = new ConsumableProps();
        food.setOwnerId((short) 701);
        food.setCount(5);                      // held 5, as the bag's reader (2507) writes it
        PropsManager.getInstance().bagItems = new PropsBase[] {food};
        assertEquals(5, pets.getItemCountForType((byte) 2));
    }
}
