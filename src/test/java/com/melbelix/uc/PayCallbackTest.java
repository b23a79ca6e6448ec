package com.melbelix.uc;

import static org.junit.Assert.assertFalse;

import com.melbelix.command.CommandResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's pay callback: no SDK answer but 0 (paid) counts as paid, so a failed, refused or closed pay stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayCallbackTest {
    @Test
    public void everySdkCodeButZeroLeavesThePaymentUnpaid() {
        int[] codes = {-10, -11, -500, -600, 1};
        for (int i = 0; i < codes.length; i++) {
            CommandResult[] results = new CommandResult[1];
            new PayCallback(results).callback(codes[i], null);
            assertFalse(String.valueOf(codes[i]), results[0].success);
        }
    }
}
