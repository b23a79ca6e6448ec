package com.alveza.android;

import static com.melbelix.room.InWorld.button;
import static com.melbelix.room.InWorld.option;
import static com.melbelix.room.InWorld.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alveza.lua.vm.Context2;
import com.alveza.message.NetHost;
import com.alveza.o.widget.IconLabel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.ui.StyleManager;
import com.alveza.ui.ThemePack;
import com.melbelix.client.GameClient;
import com.melbelix.room.InWorld;
import com.melbelix.ui.panel.DefaultSkin;
import com.melbelix.ui.panel.MainPanel;
import com.melbelix.ui.roleinfo.RoleStatUI;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.GameLauncher;
import standin.StandInServers;

/** The look and feel chosen at the splash, on the game's own start (GongActivity, as GongStartTest starts it). */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own (see GongStartTest)
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.lookandfeel")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookAndFeelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GameLauncher host = new GameLauncher();

    /**
     * The look and feel saved under "LAF" as "pack:ID" is the theme pack resource ID (here a downloaded one, kept
     * as rm_ID): the splash makes it the theme, and the pack's script, run by the script bridge, styles the widgets.
     */
    @Test
    public void aSavedThemePackBecomesTheLookAndFeelAndItsScriptStylesTheWidgets() throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pack);
        byte[] script = ("plaf.init(function(c) end, function(c) end, function(c) styled = (styled or 0) + 1 end)")
                .getBytes(StandardCharsets.UTF_8);
        out.writeInt(script.length);
        out.write(script);
        out.writeInt(0);   // no images
        save("LAF", "Pack:4242".getBytes(StandardCharsets.UTF_8));
        save("rm_4242", pack.toByteArray());
        Object theme = startToTheMusicQuestion();
        assertTrue(String.valueOf(theme), theme instanceof ThemePack);
        Object styled = ((Context2) field(ThemePack.class, theme, "context")).getGlobals().rawGet("styled");
        assertTrue("the pack's apply callback ran: " + styled, styled instanceof Number && ((Number) styled).intValue() > 0);
    }

    /** Any other saved text is the skin's class name, kept as saved (class names have capitals). */
    @Test
    public void aSavedSkinClassBecomesTheLookAndFeel() throws Exception {
        save("LAF", "com.melbelix.ui.panel.DefaultSkin".getBytes(StandardCharsets.UTF_8));
        assertEquals(DefaultSkin.class, startToTheMusicQuestion().getClass());
    }

    /** Starts the game (GongActivity) up to the splash's music question; gives the theme the splash set. */
    private Object startToTheMusicQuestion() throws Exception {
        File serverScript = tmp.newFile("server.txt");
        Files.write(serverScript.toPath(), Arrays.asList(
                "update 10002 1 int 10002 int 0 byte 0",
                "update 10000 1 int 10000 int 1003000 int 0"), StandardCharsets.UTF_8);
        StandInServers servers = GameLauncher.startServers(serverScript, new PrintStream(new ByteArrayOutputStream()));
        Field activity = UEActivity.class.getDeclaredField("instance");   // the files this start's activity keeps, not
        activity.setAccessible(true);                                      // those of one an earlier test left recorded
        activity.set(null, null);
        try {
            host.launch(servers);
            await("the music question", 660012);
        } finally {
            servers.stop();
            NetHost.reset();   // the engine's threads end with the test
        }
        return field(ModeManager.class, null, "defaultHandler");
    }

    /** The look the splash sets when none is saved (MainPanel): a dialog's close arrow keeps its picture after a tap. */
    @Test
    public void theDefaultLookKeepsTheCloseArrowsPictureAfterATap() throws Exception {
        InWorld in = InWorld.ui();
        try {
            InWorld.start(in.state);
            ModeManager.setTheme(new MainPanel());
            RoleStatUI.destroyInstance();
            GameClient.getInstance().setSpeed((byte) 0);   // the role dialog
            InWorld.settle();
            tap(button(103));                  // closed by its arrow
            InWorld.settle();
            GameClient.getInstance().setSpeed((byte) 0);   // and opened again
            InWorld.settle();
            assertNotNull(button(103).getIcon());
        } finally {
            RoleStatUI.destroyInstance();
            in.host.uninstall();
        }
    }

    /** Both looks give the mission list's rows (2201, 2202) a background. */
    @Test
    public void theLooksGiveTheMissionRowsABackground() throws Exception {
        InWorld in = InWorld.ui();
        try {
            for (StyleManager look : new StyleManager[] {new MainPanel(), new DefaultSkin()}) {
                ComponentContainer row = new ComponentContainer();
                row.setComponentId(2202);
                look.applyStyle(row);
                assertNotNull(field(Component2.class, row, "backLayer"));
            }
        } finally {
            in.host.uninstall();
        }
    }

    /** Writes a file of the app's private storage as SaveStorage keeps it (name.rms), before the game starts. */
    private static void save(String name, byte[] data) throws Exception {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name + ".rms", 0)) {
            out.write(data);
        }
    }

    private static Object field(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Lets time pass (up to 30 s) until the button shows. */
    private IconLabel await(String what, int actionId) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; host.pass(50)) {
            IconLabel option = option(actionId);
            if (option != null) return option;
        }
        fail("the start did not reach " + what);
        return null;
    }
}
