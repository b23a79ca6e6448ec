/*
 * Cancel button handler: it hides the soft keyboard, drops the pending edits, then dismisses the
 * dialog, whose dismiss listener ends the dialog thread's looper.
 */
package com.alveza.android.input2;

import android.view.View;

final class CancelListener implements android.view.View.OnClickListener {

    private final TextInputDialog owner;

    CancelListener(TextInputDialog owner) {
        this.owner = owner;
    }

    public final void onClick(View v) {
        TextInputDialog.hideKeyboard(owner);
        owner.discard();
        TextInputDialog.getDialog(owner).dismiss();
    }
}
