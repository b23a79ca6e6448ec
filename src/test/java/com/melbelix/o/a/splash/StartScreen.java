package com.melbelix.o.a.splash;

import static org.junit.Assert.fail;

import com.alveza.EventEngine;
import com.alveza.engine.GameEngine;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.melbelix.room.InWorld;

import standin.GameLauncher;
import standin.StandInServers;

/**
 * What the start-path tests do: launch the game against the stand-in servers, find widgets on its screen, tap them and
 * wait for them.
 */
final class StartScreen {
    /** Login accepted (channel 1). */
    static final String LOGIN = "http IPlayerLogin short 0 int 1";
    /** One open server (version 1.3) with one line: the stand-in's game socket. */
    static final String ONE_SERVER = "http IGameServerListAc byte 1 int 1 string S1 byte 1 byte 1 string 127.0.0.1"
            + " int $game int 0 byte 3 int 1 int 3 int 0";

    private final GameLauncher host;
    /** What the stand-in servers received and sent. */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();

    StartScreen(GameLauncher host) {
        this.host = host;
    }

    /**
     * Starts the stand-in servers with these rules, after the update server's "the resources are current", and
     * launches the game; the servers are returned for stopping.
     */
    StandInServers launch(File dir, String... rules) throws IOException {
        List<String> script = new ArrayList<String>(Arrays.asList(
                "update 10002 1 int 10002 int 0 byte 0",
                "update 10000 1 int 10000 int 1003000 int 0"));
        script.addAll(Arrays.asList(rules));
        File file = new File(dir, "server.txt");
        Files.write(file.toPath(), script, StandardCharsets.UTF_8);
        StandInServers servers = GameLauncher.startServers(file, new PrintStream(log, true, "UTF-8"));
        host.shots = new File(dir, "shots");
        host.launch(servers);
        return servers;
    }

    /** The servers' log so far. */
    String text() {
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Answers the music question ("no music") and waits for the login screen's start panel. */
    void toStartPanel() {
        tap(await("the music question", () -> option(660012)));
        await("the start panel", () -> EventEngine.getInstance().getCurrentState() instanceof LoginState
                && option(15011) != null);
    }

    /** From the start panel: logs in by the login form and enters the first server by the server list's button. */
    void logInAndEnter() {
        logIn();
        tap(option(15007));
    }

    /** From the start panel: logs in by the login form, up to the server list. */
    void logIn() {
        tap(option(15011));
        await("the login form", () -> option(15000) != null && fields().size() >= 2);
        for (MultiTapTextField f : fields()) f.setText(f.isMasked() ? "secret1" : "player1");
        tap(option(15000));
        await("the server list", () -> first(WrapperPanel.class));
    }

    /** The showing button with this action id, or null. */
    static IconLabel option(int actionId) {
        return InWorld.option(actionId);
    }

    /** The showing label or text field with exactly this text (a message key, no bundles being packed), or null. */
    static Component2 showing(String text) {
        for (Component2 c : InWorld.onScreen(IconLabel.class))
            if (c.isShowing() && text.equals(((IconLabel) c).getText())) return c;
        for (Component2 c : InWorld.onScreen(MultiTapTextField.class))
            if (c.isShowing() && text.equals(((MultiTapTextField) c).getText())) return c;
        return null;
    }

    /** The first showing component of this type, or null. */
    static <T extends Component2> T first(Class<T> type) {
        for (Component2 c : InWorld.onScreen(type))
            if (c.isShowing()) return type.cast(c);
        return null;
    }

    /** The showing text fields, in the order of the panels. */
    static List<MultiTapTextField> fields() {
        List<MultiTapTextField> out = new ArrayList<MultiTapTextField>();
        for (Component2 c : InWorld.onScreen(MultiTapTextField.class))
            if (c.isShowing()) out.add((MultiTapTextField) c);
        return out;
    }

    /** Taps the middle of the component, in screen pixels (the game draws smaller and is scaled to 800x480). */
    void tap(Component2 c) {
        host.pass(300);
        host.tap(x(c, c.getWidth() / 2), y(c, c.getHeight() / 2));
    }

    /** Drags from the middle of the component dy game pixels down (up when negative). */
    void drag(Component2 c, int dy) {
        host.pass(300);
        int x = x(c, c.getWidth() / 2), y = y(c, c.getHeight() / 2);
        host.drag(x, y, x, y + dy * 480 / GameEngine.getInstance().getHeight(), 300);
    }

    /** Screen x of the point x of the component. */
    static int x(Component2 c, int x) {
        for (Component2 p = c; p != null; p = p.getParent()) x += p.getPosX();
        return x * 800 / GameEngine.getInstance().getWidth();
    }

    /** Screen y of the point y of the component. */
    static int y(Component2 c, int y) {
        for (Component2 p = c; p != null; p = p.getParent()) y += p.getPosY();
        return y * 480 / GameEngine.getInstance().getHeight();
    }

    interface Probe<T> {
        T get();
    }

    /** Lets time pass (up to 30 s) until probe gives something other than null or false. */
    <T> T await(String what, Probe<T> probe) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; host.pass(50)) {
            T t = probe.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        fail("the game did not reach " + what + "\n" + text());
        return null;
    }
}
