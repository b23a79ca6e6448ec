package com.melbelix.o.a.splash;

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
 * Account recovery from the start panel: the account's security question is asked from the account server and
 * shown; an answer with a new password that its confirmation does not match is refused on the device, a matching one
 * resets the password by the answer.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own: an instrumented package name that is no other test's and no prefix of one (see GongStartTest).
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "sandbox.recovery")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountRecoveryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final StartScreen screen = new StartScreen(new GameLauncher());

    @Test
    public void theSecurityQuestionIsShownAndItsAnswerResetsThePassword() throws Exception {
        StandInServers servers = screen.launch(tmp.getRoot(),
                "http ISecretAskAc short 0 string pet?",
                "http IResetPwdBySecretAc short 0");
        try {
            screen.toStartPanel();
            screen.tap(StartScreen.option(15005));
            screen.await("the account field", () -> StartScreen.option(15014) != null
                    && StartScreen.fields().size() == 1);
            StartScreen.fields().get(0).setText("abc123");
            screen.tap(StartScreen.option(15014));
            // the menu for an account with a question: change password (15015) or reset by the answer (15017)
            screen.tap(screen.await("the recovery menu", () -> StartScreen.option(15017)));
            screen.await("the question", () -> StartScreen.showing("pet?"));
            List<MultiTapTextField> form = StartScreen.fields();

            fill(form, "cat", "newpw1", "newpw2");
            screen.tap(StartScreen.option(15019));
            screen.await("the refusal", () -> StartScreen.showing("LoginState.73"));
            screen.tap(StartScreen.showing("PM.Ok"));
            assertFalse(screen.text(), screen.text().contains("IResetPwdBySecretAc"));

            fill(form, "cat", "newpw1", "newpw1");
            screen.tap(StartScreen.option(15019));
            screen.await("the reset answer", () -> StartScreen.showing("LoginState.157"));
        } finally {
            servers.stop();
        }
        assertTrue(screen.text(), screen.text().contains("GET /clientaccess/ISecretAskAc?u=abc123"));
        assertTrue(screen.text(), screen.text().contains("GET /clientaccess/IResetPwdBySecretAc?u=abc123&m=cat&p=newpw1"));
    }

    /** The answer, new password and confirmation fields, in the order the form shows them. */
    private static void fill(List<MultiTapTextField> form, String... values) {
        for (int i = 0; i < values.length; i++) form.get(i).setText(values[i]);
    }
}
