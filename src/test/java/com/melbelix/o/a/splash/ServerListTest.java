package com.melbelix.o.a.splash;

import static org.junit.Assert.assertTrue;

import com.alveza.engine.GameEngine;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.melbelix.ui.widget.DialogPanel;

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
 * The server list after the login form: eight servers scroll inside their pane, which stays on the screen, and a
 * tap on a server row focuses it, a second enters that server.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.servers")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StartScreen screen = new StartScreen(new GameLauncher());

    @Test
    public void eightServersScrollInTheirPaneAndATappedRowIsEntered() throws Exception {
        // The answer starts with the count byte 8, then each server's fields: ids 1 to 8, names S1
        // to S8, all at 127.0.0.1.
        StringBuilder list = new StringBuilder("http IGameServerListAc byte 8");
        for (int i = 1; i <= 8; i++)
            list.append(" int ").append(i).append(" string S").append(i)
                    .append(" byte 1 byte 1 string 127.0.0.1 int $game int 0 byte 3 int 1 int 3 int 0");
        StandInServers servers = screen.launch(tmp.getRoot(), StartScreen.LOGIN, list.toString(), "game 2:1 2:1 short 0");
        try {
            screen.toStartPanel();
            screen.logIn();
            ComponentContainer rows = screen.await("the rows", () -> row(0)).getParent();
            // The rows container sits two levels below the pane, so a change in that nesting
            // breaks this cast.
            ScrollPane pane = (ScrollPane) rows.getParent().getParent();
            Component2 dialog = pane;
            while (!(dialog instanceof DialogPanel)) dialog = dialog.getParent();
            final Component2 open = dialog;
            screen.await("the list grown to the screen, its rows overflowing their pane", () -> open.getHeight()
                    == GameEngine.getInstance().getHeight() && rows.getHeight() > pane.getHeight() && pane.getHeight() > 0);
            // 480 is the screen height set by the h480dp landscape qualifier.
            assertTrue("the pane is on the screen", StartScreen.y(pane, 0) >= 0 && StartScreen.y(pane, pane.getHeight()) <= 480);

            // Dragging the fourth row up by one pane height has to move the container, so its y
            // goes negative.
            screen.drag(rows.getChild(3), -pane.getHeight());
            assertTrue("the rows scrolled", rows.getPosY() < 0);

            Component2 row = null;
            // This scans from the last row upward and takes the first row whose middle is strictly
            // inside the pane and that is not already focused, so the next tap must change focus.
            for (int i = rows.getChildCount() - 1; row == null; i--) {
                Component2 r = rows.getChild(i);
                int middle = StartScreen.y(r, r.getHeight() / 2);
                if (middle > StartScreen.y(pane, 0) && middle < StartScreen.y(pane, pane.getHeight())
                        && r != ModeManager.getFocusedComponent()) row = r;
            }
            screen.tap(row);
            assertTrue("a tap focuses the row", ModeManager.getFocusedComponent() == row);
            screen.tap(row);
            screen.await("the server entered", () -> screen.text().contains("game recv 2:1"));
        } finally {
            servers.stop();
        }
    }

    /** The showing row of server i: it carries 20000 + i. */
    private static WrapperPanel row(int i) {
        // For example, row(0) matches the panel whose payload is 20000; equals on the boxed value
        // keeps a null payload from matching.
        for (Component2 c : InWorld.onScreen(WrapperPanel.class))
            if (c.isShowing() && Integer.valueOf(20000 + i).equals(((WrapperPanel) c).getPayload())) return (WrapperPanel) c;
        return null;
    }
}
