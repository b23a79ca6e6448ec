/*
 * Defines a payment command with four arguments: a route choice, two text values and a numeric
 * sync type, each labelled from a message key. The route choices list the secondary labels indexed
 * by this pay type's row in routeTable. buildResult sends the chosen index, and
 * ShopModule.sendPayRequest maps it through that same row. A null or short argument array yields a
 * failed result without sending anything.
 */
package com.melbelix.shop2;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.command.Argument;
import com.melbelix.command.CommandResult;
import com.melbelix.command.CommandSpec;
import com.melbelix.core.GameConstants;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.alveza.messages.Messages;

public final class PayTask extends CommandSpec {

    Argument[] options = null;
    byte payType;

    public PayTask(int type) {
        super();
        // Narrowed to a byte; it indexes routeTable and tipLabels, so it must be a valid row in
        // both or the array access throws.
        payType = (byte) type;
        options = new Argument[4];
        options[0] = new Argument();
        options[1] = new Argument();
        options[2] = new Argument();
        options[3] = new Argument();
        options[0].kind = 2;

        // Example: if routeTable[payType] is {4, 7}, the choices are secondaryLabels[4] and
        // secondaryLabels[7], and picking the second sends index 1.
        int n = GameConstants.routeTable[payType].length;
        options[0].options = new String[n];
        for (int i = 0; i < n; i++) {
            options[0].options[i] = GameConstants.secondaryLabels[GameConstants.routeTable[payType][i]];
        }

        options[1].kind = 1;
        options[2].kind = 1;
        options[3].kind = 0;

        options[0].label = Messages.translate("GamePay.1");
        options[1].label = Messages.translate("GamePay.2");
        options[2].label = Messages.translate("GamePay.3");
        options[3].label = Messages.translate("GamePay.4");
    }

    @Override
    public final String getName() {
        return GameConstants.tipLabels[payType];
    }

    @Override
    protected final CommandResult buildResult(Argument[] args) {
        CommandResult result = null;
        if (args != null && args.length >= 4) {
            // The casts require args[0] and args[3] to hold Integer and args[1] and args[2] to
            // hold String; other types throw ClassCastException.
            int which = ((Integer) args[0].value).intValue();
            String orderId = (String) args[1].value;
            String withProdDesc = (String) args[2].value;
            int syncType = ((Integer) args[3].value).intValue();
            GameState st = GameState.getGameState();
            st.getShopModule();

            // The index is narrowed to a byte and resolved to a route id inside sendPayRequest. A
            // null orderId or withProdDesc makes that method return without sending, while this
            // method still reports ok.
            ShopModule.sendPayRequest(ItemTooltipHelper.defaultName,
                   GameSession.getInstance().getMainRole().getUid(), (byte) which, orderId, withProdDesc,
                   syncType, payType);
            result = CommandResult.ok();
        } else {
            result = CommandResult.fail();
        }
        return result;
    }

    /**
     * Returns the array built in the constructor, not a copy.
     */
    @Override
    public final Argument[] getArguments() {
        return options;
    }



}
