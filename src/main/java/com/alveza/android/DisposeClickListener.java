/*
 * Dialog button handler that ends the app: onClick calls UEActivity.dispose, which asks the engine
 * host to reset, and PlatformBridge.reset exits the process.
 */
package com.alveza.android;

import android.content.DialogInterface;

final class DisposeClickListener implements DialogInterface.OnClickListener 
    {
    final UEActivity activity;

    DisposeClickListener(UEActivity activity)
        {
        this.activity = activity;
        }

    @Override
    public final void onClick(DialogInterface dialog, int which)
        {
        UEActivity.dispose();
        }
    }
