/*
 * Negative-button handler for the chat send dialog: it closes the owning panel's send dialog, and
 * does nothing if that dialog was never built.
 */
package com.melbelix;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	final ChatPanel owner;

	CancelClickListener(ChatPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		if (owner.sendDialog != null)
			owner.sendDialog.dismiss();
	}
}
