package com.melbelix.client.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.alveza.EventEngine;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.ui.ComponentContainer;
import com.melbelix.GongActivity;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.o.a.splash.LoginState;
import com.melbelix.o.a.splash.RoleListState;
import com.melbelix.o.a.splash.SplashState;
import com.melbelix.update.ResourceUpdater;

/**
 * The screen order through GameClient, from GongActivity's own start: splash, login, role list, world; and the dialog
 * and tab factories the panels rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GongTouchUITest {

    @Test
    public void screensFollowSplashLoginRoleListWorldAndBackToLogin() throws Exception {
        // No run may reach the addresses the code names: a closed local port stands for both servers.
        GameSession.serverHost = "127.0.0.1";
        GameSession.serverPort = 9;
        ResourceUpdater.serverHost = "127.0.0.1";
        ResourceUpdater.serverPort = 9;
        Robolectric.buildActivity(GongActivity.class).setup();
        GameClient client = GameClient.getInstance();
        assertTrue(client instanceof GongTouchUI);

        // GongActivity.startGame called clear(): the splash is the first real screen.
        assertTrue(waitForState(SplashState.class) instanceof SplashState);
        client.tick();
        assertSame(LoginState.getInstance(), waitForState(LoginState.class));
        client.close();
        assertTrue(waitForState(RoleListState.class) instanceof RoleListState);
        assertEquals(false, client.isLoggedIn());

        // A role was chosen: refresh() builds the world state and makes it current.
        client.refresh();
        Object world = waitForState(GameState.class);
        assertNotNull(GameState.getGameState());
        assertSame(GameState.getGameState(), world);
        // In the world refresh() (player moved, battle role built) switches nothing.
        client.refresh();
        assertSame(world, EventEngine.getInstance().getCurrentState());

        client.returnToLogin();
        assertSame(LoginState.getInstance(), waitForState(LoginState.class));
    }

    @Test
    public void dialogsAndTabPanelsBehaveAsThePanelsExpect() {
        GameSession.serverHost = "127.0.0.1";
        GameSession.serverPort = 9;
        Robolectric.buildActivity(GongActivity.class).setup();
        GongTouchUI client = new GongTouchUI();
        OptionDialog twoButtons = client.createProxiedConnection("t", "text", "yes", 1, "no", 2, null, 1, 5000);
        ComponentContainer bar = twoButtons.getButtonBar();
        assertEquals(2, bar.getChildCount());
        // The counting button shows its seconds left.
        assertEquals("no(5)", ((IconLabel) bar.getChild(1)).getText());
        assertEquals(0, client.getConnection().getButtonBar().getChildCount());

        TabbedPanel tabs = GongTouchUI.createDefaultTab();
        tabs.addTabNamed("a", new ComponentContainer());
        tabs.addTabNamed("b", new ComponentContainer());
        tabs.addTabNamed("c", new ComponentContainer());
        // The strip's arrows step through the tabs, wrapping at the ends.
        tabs.onEngineEvent(tabs, 100000994);
        assertEquals(2, tabs.getSelectedIndex());
        tabs.onEngineEvent(tabs, 100000995);
        assertEquals(0, tabs.getSelectedIndex());

        // A private chat reads mode 5 while it opens; afterwards the chat field is back in channel mode.
        client.startWhisper("someone");
        assertEquals(0, client.getStatus());
        assertEquals("someone", client.getName());
    }

    private static Object waitForState(Class<?> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        Object state = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            state = EventEngine.getInstance() == null ? null : EventEngine.getInstance().getCurrentState();
            if (type.isInstance(state)) {
                return state;
            }
            Thread.sleep(20);
        }
        return state;
    }
}
