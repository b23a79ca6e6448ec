/*
 * Dialog button handler that only closes the dialog it belongs to; the activity passed to the
 * constructor is stored but never read by onClick.
 */
package com.alveza.android;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener 
    {
    final UEActivity activity;

    DismissClickListener(UEActivity activity)
        {
        this.activity = activity;
        }

    @Override
    public final void onClick(DialogInterface dialog, int which)
        {
        dialog.dismiss();
        }
    }
