package com.melbelix.o.a.menu;

import static com.melbelix.room.InWorld.set;
import static com.melbelix.room.InWorld.topButton;
import static com.melbelix.room.InWorld.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveza.message.Message2;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.net.UnionModule;
import com.melbelix.room.InWorld;
import com.melbelix.room.SentFrames;
import com.melbelix.skill.SkillModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The union skill list: one tab per skill type from 3140, a skill chosen and promoted once the player is in a union. */
@RunWith(RobolectricTestRunner.class)
public class UnionSkillMenuTest {
    private InWorld world;
    private SentFrames frames;
    private GongTouchUI ui;
    private SkillModule skills;
    private UnionModule union;

    @Before
    public void setUp() throws Exception {
        world = InWorld.ui();         // the packaged assets, an engine: the notices look at its state
        frames = world.frames;
        ui = (GongTouchUI) GameClient.getInstance();
        GameState state = GameState.getGameState();
        PlayerUnit player = GameSession.getInstance().getMainRole();
        player.setGold(500);
        // The world's modules, as its start task makes them.
        skills = new SkillModule();
        union = new UnionModule();
        set(state, "skillModule", skills);
        set(state, "unionModule", union);
        UnionSkillMenu.reset();
    }

    @After
    public void tearDown() throws Exception {
        UnionSkillMenu.reset();
        world.close();
    }

    @Test
    public void skillsAreListedByTypeAndPromotedOnlyInAUnion() throws Exception {
        Message2 list = SentFrames.incoming(3140);
        list.writeByte(1);
        list.writeByte(2);
        list.writeInt(1203);          // Guard, level 3, type 1, upgradable
        list.writeString("Guard");
        list.writeByte(1);
        list.writeBoolean(false);     // not for sale
        list.writeBoolean(true);      // upgrade fields follow
        list.writeByte(0);            // no prerequisites
        list.writeByte(0);            // required level
        list.writeInt(100);           // cost
        list.writeByte(0);            // required union level
        list.writeByte(0);
        list.writeInt(0);
        list.writeString("");
        list.writeInt(1301);          // Rally, level 1, type 2, not upgradable
        list.writeString("Rally");
        list.writeByte(2);
        list.writeBoolean(false);
        list.writeBoolean(false);
        skills.onMessage(read(list));

        ui.openFunction10083();       // the script's union skill function
        UnionSkillMenu menu = UnionSkillMenu.onTick();
        assertTrue(menu.isShowing());
        IconLabel guard = topButton(6203);
        assertEquals("Guard(3)", guard.getText());

        guard.isFocusedVisible();     // chosen
        topButton(101).fireAction();     // promote: not in a union, refused
        assertTrue(frames.quiet());
        noticeOk();

        Message2 joined = SentFrames.incoming(3114);
        joined.writeString("Wolves");
        joined.writeBoolean(true);
        union.onMessage(read(joined));
        noticeOk();                   // "joined"
        topButton(101).fireAction();
        assertEquals(1204, frames.next(2436).readInt());

        // The second tab lists the second type; its skill cannot be promoted.
        Component2 tabs = guard;
        while (!(tabs instanceof TabbedPanel)) tabs = tabs.getParent();
        ((TabbedPanel) tabs).setSelectedIndex(1);
        IconLabel rally = topButton(6301);
        assertEquals("Rally(1)", rally.getText());
        rally.isFocusedVisible();
        topButton(101).fireAction();
        assertTrue(frames.quiet());
        noticeOk();
    }

    /** Answers the notice that shows (its OK button); fails when none shows. */
    private static void noticeOk() {
        OptionDialog notice = (OptionDialog) ModeManager.getActiveDialog();
        ((IconLabel) notice.getButtonBar().getChild(0)).fireAction();
        assertTrue(!notice.isShowing());
    }
}
