/*
 * Runs when the dialog is cancelled, for example with the back key, and clears the entries without
 * copying any typed text back.
 */
package com.alveza.android.input2;

import android.content.DialogInterface;

final class CancelResetListener implements android.content.DialogInterface.OnCancelListener {

    private final TextInputDialog owner;

    CancelResetListener(TextInputDialog owner) {
        this.owner = owner;
    }

    public final void onCancel(DialogInterface dialog) {
        owner.discard();
    }
}
