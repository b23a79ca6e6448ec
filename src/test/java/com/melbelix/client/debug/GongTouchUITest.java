package com.melbelix.client.debug;

import static com.melbelix.room.InWorld.entered;
import static com.melbelix.room.InWorld.option;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alveza.EventEngine;
import com.alveza.android.UEActivity;
import com.alveza.map.MapDriver;
import com.alveza.message.Message2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.o.a.splash.LoginState;
import com.melbelix.o.a.splash.RoleListState;
import com.melbelix.room.SentFrames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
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
 * The screen order through GameClient from GongActivity's own start (splash, login, role list, world with its map
 * and the own role on it, back to login), and the dialog and tab factories the panels rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GongTouchUITest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GameLauncher host = new GameLauncher();

    @Before
    @After
    public void stopWhatRuns() {
        NetHost.reset();
    }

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

            // After a login and a connect (here the login's result is stored and the game connection is a recorder),
            // close(): the role list.
            SentFrames frames = SentFrames.install();
            client.close();
            RoleListState roles = await(() -> (RoleListState) state(RoleListState.class));
            assertFalse(client.isLoggedIn());
            // The server lists one role (1503, through the engine as from the connection); "enter game" (event 200)
            // makes it the main role and refresh() builds the world state, makes it current and switches to it.
            EventEngine.getInstance().onMessage(roleList(77L, "hero"));
            host.pass(300);
            GameState before = GameState.getGameState();
            roles.onEngineEvent(null, 200);
            GameState world = GameState.getGameState();
            assertNotNull(world);
            assertNotSame(before, world);
            assertSame(world, await(() -> state(GameState.class)));
            // The world state loaded: the HUD is up, and the world asks the server to enter with the chosen role.
            await(() -> client.isLoggedIn() ? Boolean.TRUE : null);
            assertEquals(77L, frames.next(1504).readLong());
            // The server's 1504 reply puts the role on map 10000 at cell (36, 20): the map loads, the role is placed on
            // it and followed by the view, and the world tells the server it is ready (2613).
            EventEngine.getInstance().onMessage(entered());
            frames.next(2613);
            MapDriver map = world.finishTransition();
            assertEquals(10000, map.getMapData().getMapId());
            PlayerUnit me = GameSession.getInstance().getMainRole();
            assertEquals(77L, me.getUid());
            assertSame(me, map.getOwner());
            assertEquals(36 * map.getMapData().getCellWidth(), me.getX());
            assertEquals(20 * map.getMapData().getCellHeight(), me.getY());
            // The engine's frames draw the world (map, role, HUD) and play its entry transition to the end.
            await(() -> world.isBufferReady() ? null : Boolean.TRUE);
            // Once the role list is left, refresh() (the player moved, a battle role was built) builds no other world.
            client.refresh();
            host.pass(300);
            assertSame(world, GameState.getGameState());
            assertSame(world, state(GameState.class));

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

    /** The 1503 role list with one role in slot 0 (no cooldown, job 1, no equipment shown). */
    private static Message2 roleList(long id, String name) {
        Message2 m = SentFrames.incoming(1503);
        m.writeByte(1);
        m.writeLong(0L);
        m.writeByte(0);
        m.writeString(name);
        m.writeLong(id);
        m.writeByte(1);
        m.writeByte(0);
        m.writeByte(1);
        m.writeByte(0);
        m.writeInt(0);
        m.writeBoolean(false);
        m.switchToRead();
        return m;
    }

    private static Object state(Class<?> type) {
        Object state = EventEngine.getInstance().getCurrentState();
        return type.isInstance(state) ? state : null;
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
            if (c.isShowing()) showing.append(' ').append(((IconLabel) c).getActionId()).append('=').append(((IconLabel) c).getText());
        fail("timed out; current state " + EventEngine.getInstance().getCurrentState() + "; buttons:" + showing);
        return null;
    }
}
