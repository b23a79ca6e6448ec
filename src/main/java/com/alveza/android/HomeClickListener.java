/*
 * Dialog button handler that calls the activity's goHome, which starts the home launcher and sends
 * the app to the background without ending the process.
 */
package com.alveza.android;

import android.content.DialogInterface;

final class HomeClickListener implements DialogInterface.OnClickListener 
    {
    final UEActivity activity;

    HomeClickListener(UEActivity activity)
        {
        this.activity = activity;
        }

    @Override
    public final void onClick(DialogInterface dialog, int which)
        {
        this.activity.goHome();
        }
    }
