/*
 * Dismiss handler for the send dialog: it quits the panel's looper and clears sending, so handle
 * can start another session.
 */
package com.melbelix;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener
{
	final ChatPanel owner;

	DismissListener(ChatPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		owner.looper.quit();
		owner.sending = false;
	}
}
