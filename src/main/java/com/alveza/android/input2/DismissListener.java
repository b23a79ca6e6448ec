/*
 * Quits the dialog thread's looper once the dialog is dismissed, so that thread's loop returns and
 * its finally block runs.
 */
package com.alveza.android.input2;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener {

    private final TextInputDialog owner;

    DismissListener(TextInputDialog owner) {
        this.owner = owner;
    }

    public final void onDismiss(DialogInterface dialog) {
        TextInputDialog.getLooper(owner).quit();
    }
}
