/*
 * Command spec whose result comes from UcSdk.pay2, so buildResult blocks until the payment flow
 * ends. It lists no arguments, since products stays an empty array, and getInstance creates the
 * single instance on first call.
 */
package com.melbelix.uc;

import com.melbelix.command.Argument;
import com.melbelix.command.CommandResult;
import com.melbelix.command.CommandSpec;

public final class ProductSpec extends CommandSpec {
    private static ProductSpec instance;
    private Argument[] products = new Argument[0];

    protected ProductSpec() {
    }

    public static ProductSpec getInstance() {
        if (instance == null) {
            instance = new ProductSpec();
        }

        return instance;
    }

    @Override
    protected final CommandResult buildResult(Argument[] arguments) {
        return UcSdk.pay2();
    }

    @Override
    public final String getName() {
        return "UC支付";
    }

    @Override
    public final Argument[] getArguments() {
        return this.products;
    }
}
