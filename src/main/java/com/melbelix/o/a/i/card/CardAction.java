package com.melbelix.o.a.i.card;

import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

/**
 * This action will add a card to the tray.
 */
final class CardAction implements TaskAction {
    // store for value
    final CardPanel panel;
    byte            suit;
    byte            rank;

    // initialize instance
    CardAction(CardPanel panel, byte SUIT, byte RANK)
    {
        // store the panel
        this.panel = panel;

        // assign value
        this.suit = SUIT;
        this.rank = RANK;
    }

    /* (non-Javadoc)
     * (documentation inherited from TaskAction)
     *
     * @see com.alveza.util.TaskAction#execute(com.alveza.util.StateHolder)
     */
    @Override
    public final boolean execute(StateHolder state) {
        // register card
        if(panel.cardTray != null)
        {
            // The tray is read when the task runs, not when it is queued. addCard drops invalid
            // suits and ranks silently.
            panel.cardTray.addCard(suit, rank);
        }

        // task should be removed from system
        return false;
    }
}
