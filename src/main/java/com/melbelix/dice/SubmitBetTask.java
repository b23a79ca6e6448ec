/*
 * Deferred task that sends the dialog's packed bets to the server as message 1592: a count byte,
 * then one index byte and one int amount per bet.
 */
package com.melbelix.dice;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.title.TitleManager;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

final class SubmitBetTask implements TaskAction {
    final DiceDialog dialog;
    private final byte[] indices;
    private final int[] amounts;

    SubmitBetTask(final DiceDialog dialog, final byte[] indices, final int[] amounts) {
        this.dialog = dialog;
        this.indices = indices;
        this.amounts = amounts;
    }

    @Override
	public final boolean execute(final StateHolder stateHolder) {
        final TitleManager titleManager = this.dialog.getTitleManager();
        final byte[] v = this.indices;
        final int[] b = this.amounts;
        // With both arrays present, indices {1, 7} and amounts {30, 10} are written as 2, 1, 30,
        // 7, 10; otherwise an error dialog is shown. The loop expects both arrays to have the same
        // length.
        if (v != null && b != null) {
            final Message2 serverMessage = NetManager2.getInstance().newServerMessage(1592);
            serverMessage.writeByte(v.length);
            for (int i = 0; i < v.length; ++i) {
                serverMessage.writeByte(v[i]);
                serverMessage.writeInt(b[i]);
            }
            serverMessage.enqueue();
        }
        else {
            ItemTooltipHelper.openOkDialog(Messages.translate("TitleAndAchieveModule.93"), Messages.translate("TitleAndAchieveModule.94"));
        }
        return false;
    }
}
