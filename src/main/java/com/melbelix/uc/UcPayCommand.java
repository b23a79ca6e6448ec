package com.melbelix.uc;

import com.melbelix.command.Argument;
import com.melbelix.command.CommandResult;
import com.melbelix.command.CommandSpec;

/**
 * Lazily created single command. The product list is empty, so it always reports zero arguments.
 */
public final class UcPayCommand extends CommandSpec {
    private static UcPayCommand instance;
    private Argument[] products = new Argument[0];

    protected UcPayCommand() {
    }

    public static UcPayCommand getInstance() {
        if (instance == null) {
            instance = new UcPayCommand();
        }

        return instance;
    }

    @Override
    protected final CommandResult buildResult(Argument[] arguments) {
        // Arguments are ignored. Blocks until the payment callback sets a result.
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
