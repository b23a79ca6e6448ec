package com.melbelix.ui.window.robot;

import static com.melbelix.room.InWorld.button;
import static com.melbelix.room.InWorld.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.DropdownBox;
import com.alveza.ui.Component2;
import com.alveza.util.KeyValueConfig;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.skill.UnitStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The auto-play window as the HUD opens it: its spot list paged by taps on the arrows, its settings and slot rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // text is measured: the list counts the rows that fit
public class TouchRobotUITest {
    private NetHost host;

    @Before
    public void setUp() throws Exception {
        host = InWorld.ui().host;    // engine host, sent frames, art, EventEngine, client, world, main role (uid 7)
        TouchRobotUI.reset();
    }

    @After
    public void tearDown() throws Exception {
        TouchRobotUI.reset();
        GameSession.settingRecord = new KeyValueConfig();   // what a test saved stays out of the next one
        GameSession.settingsLoaded = false;
        host.uninstall();
    }

    @Test
    public void theSpotListIsPagedByTaps() throws Exception {
        Message2 spots = SentFrames.incoming(3304);   // thirty spots: more than a page shows
        spots.writeByte(30);
        for (int i = 0; i < 30; i++) {
            spots.writeInt(500 + i);
            spots.writeString("spot" + i);
            spots.writeByte(5);
            spots.writeByte(10);
            spots.writeShort(10000);
            spots.writeShort(30);
            spots.writeShort(20);
        }
        spots.switchToRead();
        GameClient.getInstance().handlePacket(spots);
        GameClient.getInstance().setWeight((byte) 3);   // the spot list
        Message2 counts = SentFrames.incoming(3303);
        counts.writeByte(0);
        counts.switchToRead();
        GameClient.getInstance().handlePacket(counts);
        InWorld.settle();
        TouchRobotUI robot = TouchRobotUI.getInstance();
        assertEquals("1/3", robot.pageLabel.getText());
        tap(button(1009));                     // next: one page a tap
        assertEquals("2/3", robot.pageLabel.getText());
        tap(button(1009));                     // the same arrow again
        assertEquals("3/3", robot.pageLabel.getText());
        tap(button(1010));                     // back
        assertEquals("2/3", robot.pageLabel.getText());
    }

    /** The settings rows stand one under another, and so do the slot rows that the enable choice opens. */
    @Test
    public void theSettingsAndSlotRowsStandOneUnderAnother() throws Exception {
        InWorld.startModules(GameState.getGameState());  // the world's modules (the battle the bot listens to)
        GameClient.getInstance().setWeight((byte) 0);   // the auto-play settings
        InWorld.settle();
        TouchRobotUI robot = TouchRobotUI.getInstance();
        Component2 heal = combo(robot, "healCombo").getParent();
        Component2 mana = combo(robot, "manaCombo").getParent();
        assertEquals(heal.getPosX(), mana.getPosX());
        assertTrue(heal.getPosY() + heal.getHeight() <= mana.getPosY());
        combo(robot, "enableCombo").onEngineEvent(null, Integer.MIN_VALUE + 2);   // its second entry: the slots
        InWorld.settle();
        Component2 one = button(10100).getParent(), two = button(10200).getParent();
        assertTrue(one.getPosY() + one.getHeight() <= two.getPosY());
    }

    /** The auto settings saved through the window are there at the next start: the slot page shows the saved skill. */
    @Test
    public void theSavedSettingsAreThereAtTheNextStart() throws Exception {
        openWithSkill();
        combo(TouchRobotUI.getInstance(), "enableCombo").onEngineEvent(null, Integer.MIN_VALUE + 2);   // own skills
        TouchRobotUI.getInstance().setSlotSkill(GameState.getGameState().getRoleStatus().findOwnedSkill(1101));   // as the picker does
        button(103).fireAction();              // back to the settings page (the arrow has no art here)
        InWorld.settle();
        tap(button(14101));                    // save

        // The next start: the settings record read again from the store, a new world.
        GameSession.settingRecord = new KeyValueConfig();
        GameSession.settingsLoaded = false;
        GameSession.loadSettings();
        GameState.setInstance(new GameState());
        TouchRobotUI.reset();
        openWithSkill();
        assertFalse(GameState.getGameState().getActionHandler().isSmartMode());
        combo(TouchRobotUI.getInstance(), "enableCombo").onEngineEvent(null, Integer.MIN_VALUE + 2);
        Field slots = TouchRobotUI.class.getDeclaredField("slotItems");
        slots.setAccessible(true);
        assertEquals(1101, ((UnitStats[]) slots.get(TouchRobotUI.getInstance()))[0].getMaxHp());
    }

    /** A player whose own-skills mode is saved opens the window and saves: the mode stays. */
    @Test
    public void aSavedOwnSkillsModeStaysWhenSavedAgain() throws Exception {
        InWorld.startModules(GameState.getGameState());
        GameState.getGameState().getActionHandler().setSmartMode(false);
        GameClient.getInstance().setWeight((byte) 0);   // the auto-play settings
        InWorld.settle();
        assertEquals(1, combo(TouchRobotUI.getInstance(), "enableCombo").getSelectedIndex());
        tap(button(14101));                    // save
        assertFalse(GameState.getGameState().getActionHandler().isSmartMode());
    }

    /** The world's modules, the role's skill 1101 (2202) and the auto-play settings window. */
    private static void openWithSkill() throws Exception {
        InWorld.startModules(GameState.getGameState());
        Message2 owned = SentFrames.incoming(2202);
        owned.writeInt(100);
        owned.writeByte(1);
        owned.writeInt(1101);
        owned.writeByte(1);
        owned.writeString("Strike");
        owned.writeByte(10);
        owned.writeShort(7);
        owned.writeByte(1);
        owned.writeByte(2);
        owned.writeBoolean(false);
        GameState.getGameState().getRoleStatus().onMessage(InWorld.read(owned));
        GameClient.getInstance().setWeight((byte) 0);
        InWorld.settle();
    }

    private static DropdownBox combo(TouchRobotUI robot, String name) throws Exception {
        Field f = TouchRobotUI.class.getDeclaredField(name);
        f.setAccessible(true);
        return (DropdownBox) f.get(robot);
    }
}
