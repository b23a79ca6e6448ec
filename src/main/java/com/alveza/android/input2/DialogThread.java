/*
 * Builds the dialog, records this thread's Looper, shows the dialog and loops until
 * DismissListener quits the loop. The finally block clears shown even after an exception, so a
 * later request can open a new dialog.
 */
package com.alveza.android.input2;

import android.os.Looper;

final class DialogThread extends Thread {

    private final TextInputDialog owner;

    DialogThread(TextInputDialog owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            owner.buildDialog();
            TextInputDialog.setLooper(owner, Looper.myLooper());
            TextInputDialog.getDialog(owner).show();
            Looper.loop(); // process events
        } finally {
            TextInputDialog.resetShown(owner);
        }
    }
}
