package com.melbelix.client.debug.skill;

import static com.melbelix.room.InWorld.tap;
import static com.melbelix.room.InWorld.topButton;
import static com.melbelix.room.InWorld.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import com.alveza.message.Message2;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.skill.SkillModuleTest;
import com.melbelix.room.SentFrames;
import com.melbelix.skill.SkillModule;
import com.melbelix.ui.roleinfo.RoleStatUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The skill panel from the HUD: the learnable list, a row chosen and learnt, the row following the new level. */
@RunWith(RobolectricTestRunner.class)
public class SkillPanelTest {
    private InWorld world;
    private SentFrames frames;
    private GongTouchUI ui;
    private SkillModule skills;
    private PlayerUnit player;

    @Before
    public void setUp() throws Exception {
        world = InWorld.ui();         // the packaged assets, an engine: the learn confirmation looks at its state
        frames = world.frames;
        ui = (GongTouchUI) GameClient.getInstance();
        GameState state = GameState.getGameState();
        player = GameSession.getInstance().getMainRole();
        // The world's skill module, as its start task makes it.
        skills = new SkillModule();
        Field module = GameState.class.getDeclaredField("skillModule");
        module.setAccessible(true);
        module.set(state, skills);
        InWorld.set(state, "missionModule", new MissionModule());   // the role dialog's skill tab tells the guide,
        InWorld.set(state, "propsManager", PropsManager.getInstance());   // who listens to these
        SkillPanel.release(null);
    }

    @After
    public void tearDown() throws Exception {
        SkillPanel.release(skills);
        RoleStatUI.destroyInstance();
        RookieGuide.release();
        world.close();
    }

    /** The learnable list 2201 with skill 1200 of branch A, and its details 2203 (cost 300). */
    private void learnable() throws Exception {
        Message2 list = SentFrames.incoming(2201);
        list.writeInt(40);            // energy
        list.writeByte(1);
        list.writeInt(1200);          // skill 12, level 0
        list.writeByte(1);            // level limit
        list.writeString("Slash");
        list.writeByte(10);           // max level
        list.writeShort(5);           // icon
        list.writeByte(2);            // list position
        list.writeByte(2);            // branch A of class 0
        list.writeBoolean(false);     // passive
        skills.onMessage(read(list));
        Message2 details = SkillModuleTest.details(1200);
        skills.onMessage(read(details));
        frames.next(2203);
    }

    @Test
    public void aLearnableRowIsChosenLearntAndShowsItsNewLevel() throws Exception {
        learnable();
        player.setGold(500);
        ui.openSkills();
        SkillPanel panel = SkillPanel.getInstance();
        assertTrue(panel.isShowing());
        // The three tabs share one list holder: each finds the same one row.
        Component2[] rows = panel.getChildrenOfType(WrapperPanel.class);
        WrapperPanel row = (WrapperPanel) rows[0];
        for (Component2 r : rows) assertTrue(r == row);
        assertEquals("Slash", label(row, 0).getText());

        String levelBefore = label(row, 2).getText();
        row.isFocusedVisible();           // the row is chosen
        topButton(100).fireAction();         // learn
        assertTrue(frames.quiet());
        topButton(32000007).fireAction();    // confirmed
        DataInputStream learn = frames.next(2205);
        assertEquals(1200, learn.readInt());
        assertEquals(7L, learn.readLong());

        skills.onMessage(read(learnt()));
        assertEquals(200, player.getGold());
        assertEquals(1200, skills.findOwnedSkill(1200).getMaxHp());
        // The panel heard it: the row's level text is redone.
        assertNotEquals(levelBefore, label(row, 2).getText());
    }

    @Test
    public void aResetGivesThePointsBackAndAsksForTheLearnableSkillsAgain() throws Exception {
        learnable();
        ui.openSkills();
        SkillPanel panel = SkillPanel.getInstance();
        Component2 row = panel.getChildrenOfType(WrapperPanel.class)[0];
        Message2 reset = SentFrames.incoming(2206);
        reset.writeByte(0);
        reset.writeInt(11);           // points given back
        skills.onMessage(read(reset));
        assertEquals(51, player.getEnergy());
        assertEquals(0, frames.next(2201).available());
        // The open panel starts again: its list is built anew.
        assertTrue(panel.isShowing());
        assertNotSame(row, panel.getChildrenOfType(WrapperPanel.class)[0]);

        Message2 refused = SentFrames.incoming(2206);
        refused.writeByte(1);
        refused.writeString("not now");
        skills.onMessage(read(refused));
        assertEquals(51, player.getEnergy());
        assertTrue(frames.quiet());
    }

    /** The 2205 answer: skill 1200 learnt, the next level's requirements. */
    private static Message2 learnt() {
        Message2 done = SentFrames.incoming(2205);
        done.writeInt(1200);
        done.writeByte(0);
        done.writeInt(11);            // points
        done.writeInt(25);            // energy
        done.writeShort(20);          // next level: required level
        done.writeInt(60);            // required energy
        done.writeInt(400);           // cost
        done.writeByte(0);            // meridians
        done.writeByte(1);            // grade
        done.writeByte(2);            // rank
        done.writeShort(6);           // cooldown
        done.writeString("burns more");
        return done;
    }

    @Test
    public void aSkillLearntWhileThePanelIsOnlyEmbeddedIsTakenIn() throws Exception {
        learnable();
        player.setGold(500);
        SkillPanel.getInstance().attachTo(new ComponentContainer());   // as the role dialog's skill tab embeds it
        skills.onMessage(read(learnt()));
        assertEquals(200, player.getGold());
    }

    /** The label at this index in a skill row (name, order, level). */
    private static IconLabel label(WrapperPanel row, int index) {
        return (IconLabel) ((ComponentContainer) row.getChild()).getChild(index);
    }

    @Test
    public void anOwnedSkillIsListedOnTheRoleDialogsSkillPage() throws Exception {
        owned();
        ComponentContainer page = new ComponentContainer();
        SkillPanel.getInstance().attachTo(page);   // as the role dialog's skill tab embeds it
        assertTrue(listed(page, "1101"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text is measured, so the menu's items have a size to tap
    public void theUpgradeMenuOverTheDetailWindowTakesTheTap() throws Exception {
        owned();
        skills.findOwnedSkill(1101).setPriority((byte) 1);             // its first enhancement unlocked (2204)
        skills.findOwnedSkill(1101).setFirstEnhanceState((byte) 1);    // and active
        GameClient.getInstance().setSpeed((byte) 2);     // the role dialog at its skill tab
        RoleStatUI.getInstance().getChildrenOfType(WrapperPanel.class)[0].isFocusedVisible();   // Strike's row
        RoleStatUI.getInstance().onEngineEvent(null, 101);   // its detail window, modal
        topButton(15235).fireAction();     // upgrade: the menu SkillUI.42 (3369) / SkillUI.43
        InWorld.settle();
        tap(topButton(3369));              // a finger on SkillUI.42
        assertTrue(topButton(33667).isShowing());   // the stone grid opened
    }

    @Test
    public void thePassiveSubTabListsThePassiveSkills() throws Exception {
        Message2 passives = SentFrames.incoming(2208);
        passives.writeShort(-1);      // none selected
        passives.writeByte(1);
        passives.writeShort(3101);
        passives.writeString("Focus");
        passives.writeShort(5);       // max level
        skills.onMessage(read(passives));
        GameClient.getInstance().setSpeed((byte) 2);     // the role dialog at its skill tab
        Field tabs = SkillPanel.class.getDeclaredField("tabPanel");
        tabs.setAccessible(true);
        ((IconLabel) ((TabbedPanel) tabs.get(SkillPanel.getInstance())).getTab(2)).fireAction();   // SkillUI.140
        assertTrue(listed(RoleStatUI.getInstance(), "3101"));
    }

    private static boolean listed(ComponentContainer page, String payload) {
        boolean listed = false;
        for (Component2 row : page.getChildrenOfType(WrapperPanel.class)) {
            listed |= payload.equals(((WrapperPanel) row).getPayload());
        }
        return listed;
    }

    /** The owned skills 2202: skill 1101 ("Strike") of branch A; its details 2204 are asked. */
    private void owned() throws Exception {
        Message2 owned = SentFrames.incoming(2202);
        owned.writeInt(100);          // enhancement cost
        owned.writeByte(1);
        owned.writeInt(1101);         // skill 11, level 1
        owned.writeByte(1);
        owned.writeString("Strike");
        owned.writeByte(10);
        owned.writeShort(7);
        owned.writeByte(1);
        owned.writeByte(2);           // branch A of class 0
        owned.writeBoolean(false);
        skills.onMessage(read(owned));
        frames.next(2204);
    }
}
