package com.melbelix.o.a.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alveza.o.widget.MultiTapTextField;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.GameLauncher;
import standin.StandInServers;

/**
 * The register form of the start panel: its field checks refuse a short account, a confirmation that differs and
 * a phone number that is no number (a dialog, no request); a form that passes them is sent as IRegisterAc.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: an instrumented package name that is no other test's and no prefix of one (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.register")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterFormTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StartScreen screen = new StartScreen(new GameLauncher());

    @Test
    public void theFieldChecksStopABadFormAndAGoodOneIsRegistered() throws Exception {
        StandInServers servers = screen.launch(tmp.getRoot(), "http IRegisterAc short 0 string abc123 string pass12");
        try {
            screen.toStartPanel();
            screen.tap(StartScreen.option(15003));
            List<MultiTapTextField> form = screen.await("the register form", () -> StartScreen.option(15008) != null
                    && StartScreen.fields().size() == 4 ? StartScreen.fields() : null);

            submit(form, "abc", "pass12", "pass12", "", "LoginState.102");
            submit(form, "abc123", "pass12", "pass13", "", "LoginState.112");
            submit(form, "abc123", "pass12", "pass12", "1380000000x", "LoginState.117");
            assertFalse(screen.text(), screen.text().contains("IRegisterAc"));

            submit(form, "abc123", "pass12", "pass12", "13800000000", "LoginState.188");
        } finally {
            servers.stop();
        }
        assertTrue(screen.text(),
                screen.text().contains("GET /clientaccess/IRegisterAc?u=abc123&p=pass12&sex=0&m=13800000000&"));
    }

    /** Fills the four fields, taps the form's confirm and waits for the dialog with that text; closes a refusal. */
    private void submit(List<MultiTapTextField> form, String account, String password, String confirm, String phone,
            String answer) {
        String[] values = {account, password, confirm, phone};
        for (int i = 0; i < 4; i++) form.get(i).setText(values[i]);
        assertEquals(account, form.get(0).getText());
        screen.tap(StartScreen.option(15008));
        screen.await("the answer " + answer, () -> StartScreen.showing(answer));
        if (StartScreen.showing("PM.Ok") != null) screen.tap(StartScreen.showing("PM.Ok"));
    }
}
