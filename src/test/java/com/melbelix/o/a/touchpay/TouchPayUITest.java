package com.melbelix.o.a.touchpay;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melbelix.command.Argument;
import com.melbelix.command.CommandResult;
import com.melbelix.command.CommandSpec;
import com.melbelix.uc.ProductSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pay form's background run: a result with text reaches the footer status, an unpaid one leaves it unset. */
@RunWith(RobolectricTestRunner.class)
public class TouchPayUITest {
    @Test
    public void runShowsTheResultTextAndLeavesUnpaidSilent() {
        TouchPayUI ui = new TouchPayUI();
        ui.selected = ProductSpec.getInstance();
        ui.pendingParams = new Argument[0];
        ui.run();
        assertNull(ui.statusText);

        ui.selected = new CommandSpec() {
            public String getName() {
                return "paid";
            }

            public Argument[] getArguments() {
                return new Argument[0];
            }

            protected CommandResult buildResult(Argument[] args) {
                CommandResult r = CommandResult.ok();
                r.message = "uc#card#2";
                return r;
            }
        };
        ui.run();
        assertTrue(ui.statusText.endsWith("uc#card#2"));
    }
}
