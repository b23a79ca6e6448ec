package com.melbelix.client.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alveza.EventEngine;
import com.alveza.android.UEActivity;
import com.alveza.message.LoginInfo;
import com.alveza.message.NetManager2;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.core.guard.GameState;
import com.melbelix.o.a.splash.LoginState;
import com.melbelix.o.a.splash.RoleListState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameLauncher;
import standin.StandInServers;

/**
 * The screen order through GameClient from GongActivity's own start (splash, login, role list, world, back to
 * login), and the dialog and tab factories the panels rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GongTouchUITest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GameLauncher host = new GameLauncher();

    /** The engine alone, for widgets that need the screen size. */
    public static class EngineOnly extends UEActivity {
        public void startGame() {
        }
    }

    @Test
    public void screensFollowSplashLoginRoleListWorldAndBackToLogin() throws Exception {
        File script = tmp.newFile("server.txt");
        Files.write(script.toPath(), Arrays.asList("update 10002 1 int 10002 int 0 byte 0",
                "update 10000 1 int 10000 int 1003000 int 0"), StandardCharsets.UTF_8);
        StandInServers servers = GameLauncher.startServers(script, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        try {
            host.launch(servers);
            GameClient client = GameClient.getInstance();
            assertTrue(client instanceof GongTouchUI);
            // clear() started the splash; once resources are current it asks about music ("no music"), then tick()
            // leads to login.
            assertSame(LoginState.getInstance(), await(() -> {
                IconLabel noMusic = option(660012);
                if (noMusic != null) {
                    noMusic.fireAction();
                }
                return state(LoginState.class);
            }));

            // After a login and a connect (here only the login's result is stored), close(): the role list.
            NetManager2.getInstance().saveLoginInfo(new LoginInfo());
            client.close();
            await(() -> state(RoleListState.class));
            assertEquals(false, client.isLoggedIn());
            // A role was chosen: refresh() builds the world state, makes it the current world and switches to it.
            GameState before = GameState.getGameState();
            client.refresh();
            GameState world = GameState.getGameState();
            assertNotNull(world);
            assertNotSame(before, world);
            await(() -> state(RoleListState.class) == null ? Boolean.TRUE : null);
            // Once the role list is left, refresh() (the player moved, a battle role was built) builds no other world.
            client.refresh();
            host.pass(300);
            assertSame(world, GameState.getGameState());
            assertNull(state(RoleListState.class));

            client.returnToLogin();
            assertSame(LoginState.getInstance(), await(() -> state(LoginState.class)));
        } finally {
            servers.stop();
        }
    }

    @Test
    public void dialogsAndTabPanelsBehaveAsThePanelsExpect() {
        Robolectric.buildActivity(EngineOnly.class).setup();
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

    private static Object state(Class<?> type) {
        Object state = EventEngine.getInstance().getCurrentState();
        return type.isInstance(state) ? state : null;
    }

    /** The showing button with this action id, or null. */
    private static IconLabel option(int actionId) {
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(IconLabel.class))
            if (c.isShowing() && ((IconLabel) c).onStop() == actionId) return (IconLabel) c;
        return null;
    }

    private interface Probe<T> {
        T get();
    }

    /** Lets time pass (up to 30 s) until probe gives something other than null. */
    private <T> T await(Probe<T> probe) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; host.pass(50)) {
            T t = probe.get();
            if (t != null) return t;
        }
        StringBuffer showing = new StringBuffer();
        for (Component2 c : ModeManager.getRootContainer().getChildrenOfType(IconLabel.class))
            if (c.isShowing()) showing.append(' ').append(((IconLabel) c).onStop()).append('=').append(((IconLabel) c).getText());
        fail("timed out; current state " + EventEngine.getInstance().getCurrentState() + "; buttons:" + showing);
        return null;
    }
}
