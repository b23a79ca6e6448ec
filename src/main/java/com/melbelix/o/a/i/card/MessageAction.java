package com.melbelix.o.a.i.card;

import com.melbelix.ItemTooltipHelper;
import com.alveza.messages.Messages;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

/**
 * This action will display a message to the user.
 */
final class MessageAction implements TaskAction {
    // content
    boolean keepOpen;

    // store for value
    final CardPanel    panel;
    private final String     message;

    /**
     * Built by showMessage. The message text is shown as given, under a translated title.
     */
    MessageAction(CardPanel parent, boolean keep, String info)
    {
        // store data
        panel = parent;
        message   = info;
        keepOpen  = keep;
    }

    /* (non-Javadoc)
     * (documentation inherited from TaskAction)
     *
     * @see com.alveza.util.TaskAction#execute(com.alveza.util.StateHolder)
     */
    @Override
    public final boolean execute(StateHolder task) {
        // open a dialog
        ItemTooltipHelper.openOkDialog(Messages.translate("CardUI.25"), /* the title of the dialog */
                message    /* the message to be displayed	*/
        );

        // restore panel status
        panel.startButton.setFocusable(true);

        // restore progress
        panel.confirmButton.setFocusable(false);
        // Whatever round was running, the panel returns to idle: start and input usable, collect
        // and rebet locked, and the balance reloaded.
        panel.rebetButton.setFocusable(false);
        panel.inputField.setFocusable(true);

        // refresh the balance
        panel.refreshBalance();

        // this action will not be reused
        return false;
    }
}
