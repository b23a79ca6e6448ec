package com.melbelix.o.a.splash;

import static org.junit.Assert.assertTrue;

import com.alveza.EventEngine;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.melbelix.ui.widget.GameBoard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.melbelix.room.InWorld;

import standin.GameLauncher;
import standin.StandInServers;

/**
 * The role list after the login form and the server list's enter button: the listed role is deleted (the server
 * keeps it in its cooldown) and taken back, a role is created in the empty slot, and leaving the list logs out to the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: an instrumented package name that is no other test's and no prefix of one (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.roles")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoleListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StartScreen screen = new StartScreen(new GameLauncher());

    @Test
    public void aRoleIsDeletedTakenBackAndCreatedAndLeavingLogsOut() throws Exception {
        StandInServers servers = screen.launch(tmp.getRoot(),
                StartScreen.LOGIN,
                StartScreen.ONE_SERVER,
                "game 2:1 2:1 short 0",
                // one role in slot 0: cooldown 0, name, id 77, rank, stars, job 1, level 10, no equipment, no look
                "game 3:1503 3:1503 byte 1 long 0 byte 0 string Hero1 long 77 byte 1 byte 0 byte 1 byte 10 int 0"
                        + " bool false",
                // deleted with a day of cooldown; taken back (1551 -> 1605); created; logged out (1541 -> 1580)
                "game 3:1502 3:1502 bool true long 77 bool false long 86400000",
                "game 3:1551 3:1605 long 77 bool true",
                "game 3:1501 3:1501 byte 0 string New1 long 78 byte 1 byte 1 byte 1",
                "game 3:1541 3:1580",
                // art the device lacks is asked from the game server: none here
                "game 2:60 2:60 int $1 int 0 int 0");
        try {
            screen.toStartPanel();
            screen.logInAndEnter();
            screen.await("the role list", () -> EventEngine.getInstance().getCurrentState() instanceof RoleListState
                    && slot(0) != null && screen.text().contains("game sent 3:1503"));

            choose(0);
            screen.tap(screen.await("the role menu", () -> StartScreen.option(201)));
            screen.tap(screen.await("the delete confirmation", () -> StartScreen.option(204)));
            screen.tap(screen.await("the cooldown notice", () -> StartScreen.showing("PM.Ok")));

            choose(0);
            screen.tap(screen.await("the role menu", () -> StartScreen.option(10015)));
            screen.await("the role taken back", () -> screen.text().contains("game sent 3:1605"));

            choose(1);
            screen.await("the creation screen", () -> StartScreen.option(203) != null);
            // the first job's look is read when the screen opens (its board, index 0, draws it from the first frame)
            screen.await("the first job's look", () -> slot(-100).getSprite().isLoaded());
            for (MultiTapTextField f : StartScreen.fields()) if (!(f instanceof FormatView)) f.setText("New1");
            screen.tap(StartScreen.option(203));
            screen.await("the role created", () -> screen.text().contains("game sent 3:1501"));

            screen.tap(screen.await("the role list's close button", () -> StartScreen.option(103)));
            screen.await("the login screen", () -> EventEngine.getInstance().getCurrentState() instanceof LoginState);
        } finally {
            servers.stop();
        }
        String seen = screen.text();
        assertTrue(seen, seen.contains("game recv 3:1502 long 77"));
        assertTrue(seen, seen.contains("game recv 3:1551 long 77"));
        assertTrue(seen, seen.contains("game recv 3:1501 byte 1 string \"New1\" byte 1 byte 0"));   // slot 1, job 1, look 0
        assertTrue(seen, seen.contains("game recv 3:1541"));
    }

    /** Chooses slot i by taps: a tap focuses its board, a tap on the focused board opens its menu (or, empty, the creation screen). */
    private void choose(int i) {
        if (ModeManager.getFocusedComponent() != slot(i)) screen.tap(slot(i));
        screen.tap(slot(i));
    }

    /** The showing slot board of the role list for slot i (boards report 100 + i), or null. */
    private static GameBoard slot(int i) {
        for (Component2 c : InWorld.onScreen(GameBoard.class))
            if (c.isShowing() && ((GameBoard) c).getIndex() == 100 + i) return (GameBoard) c;
        return null;
    }
}
