package com.melbelix.client.debug;

import static com.melbelix.room.InWorld.set;
import static com.melbelix.room.InWorld.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.skill.SkillPanel;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.o.a.tile.ShortcutUI;
import com.melbelix.props.PropsManager;
import com.melbelix.room.InWorld;
import com.melbelix.skill.SkillModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The newbie guide's steps from GameClient.setLimit: each opens the panel it explains, and hints as the player goes on. */
@RunWith(RobolectricTestRunner.class)
public class RookieGuideTest {
    private InWorld world;
    private GongTouchUI ui;
    private SkillModule skills;

    @Before
    public void setUp() throws Exception {
        world = InWorld.ui();         // with the packaged assets and an engine object
        ui = (GongTouchUI) GameClient.getInstance();
        GameState state = GameState.getGameState();
        PlayerUnit player = GameSession.getInstance().getMainRole();
        ItemTooltipHelper.reloadData();   // the item art the world loads as it is entered
        ItemTooltipHelper.flushData();
        // The world's modules the guide listens to, as its start task makes them.
        skills = new SkillModule();
        set(state, "skillModule", skills);
        set(state, "missionModule", new MissionModule());
        PropsManager.release2();
        set(state, "propsManager", PropsManager.getInstance());
        RookieGuide.release();        // a guide an earlier test left listens to that test's world
        SkillPanel.release(null);
        ShortcutUI.clearInstance();
    }

    @After
    public void tearDown() throws Exception {
        RookieGuide.release();
        SkillPanel.release(skills);
        ShortcutUI.clearInstance();
        PropsManager.release2();
        world.close();
    }

    @Test
    public void theSkillStepOpensThePanelAndHintsAtTheLearntSkills() throws Exception {
        ui.setLimit(5);                   // the guide's bag-and-skills step
        SkillPanel panel = SkillPanel.getInstance();
        assertTrue(panel.isShowing());
        assertFalse(hint(1426));

        // The player turns to the learnt-skills tab: the guide explains it.
        tabs(panel).setSelectedIndex(2);
        assertTrue(hint(1426));
        button(1426).fireAction();        // understood
        assertFalse(hint(1426));

        // The step again only re-arms the guide's button: no second hint, the panel stays.
        ui.setLimit(5);
        assertTrue(panel.isShowing());
        assertFalse(hint(1426));
    }

    @Test
    public void theQuestStepOpensTheShortcutBar() throws Exception {
        ui.setLimit(1);                   // the guide's quest step
        assertTrue(hint(1427));
        button(1427).fireAction();        // understood: the shortcut bar it speaks of opens
        assertTrue(ShortcutUI.getInstance().isShowing());
        assertFalse(hint(1427));
    }

    @Test
    public void theHintWindowStaysPutWhenDragged() throws Exception {
        ui.setLimit(0);                   // the guide's main flow: its first hint
        InWorld.settle();
        Component2 window = button(1422);
        while (!(window instanceof PopupPanel)) window = window.getParent();
        int x = window.getPosX(), y = window.getPosY();
        // A finger put down inside the window moves 30 pixels right and down.
        ModeManager.handleMousePress(x + 100, y + 100);
        ModeManager.handleTouch(x + 110, y + 110);
        ModeManager.handleTouch(x + 130, y + 130);
        ModeManager.handleMouseRelease(x + 130, y + 130);
        assertEquals(x, window.getPosX());
        assertEquals(y, window.getPosY());
    }

    /** The first tab panel inside c. */
    private static TabbedPanel tabs(ComponentContainer c) {
        for (int i = 0; i < c.getChildCount(); i++) {
            Component2 child = c.getChild(i);
            if (child instanceof TabbedPanel) return (TabbedPanel) child;
            TabbedPanel t = child instanceof ComponentContainer ? tabs((ComponentContainer) child) : null;
            if (t != null) return t;
        }
        return null;
    }

    /** Whether a guide button with this action id shows. */
    private static boolean hint(int actionId) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(IconLabel.class))
            if (c.isShowing() && ((IconLabel) c).getActionId() == actionId) return true;
        return false;
    }
}
