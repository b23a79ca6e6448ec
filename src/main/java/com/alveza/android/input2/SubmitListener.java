/*
 * OK button handler: it hides the soft keyboard, copies each edited value into its text field,
 * then dismisses the dialog.
 */
package com.alveza.android.input2;

import android.view.View;

final class SubmitListener implements android.view.View.OnClickListener {

    private final TextInputDialog owner;

    SubmitListener(TextInputDialog owner) {
        this.owner = owner;
    }

    public final void onClick(View v) {
        TextInputDialog.hideKeyboard(owner);
        owner.submit();
        TextInputDialog.getDialog(owner).dismiss();
    }
}
