/*
 * Send-button handler: it sends the trimmed input as a whisper to the stored target in mode 5, or
 * to channelType otherwise. It then records the text in history, empties the field and closes the
 * dialog.
 */
package com.melbelix;

import android.content.DialogInterface;

import com.melbelix.core.guard.GameState;

final class SendClickListener implements DialogInterface.OnClickListener
{
	final ChatPanel owner;

	SendClickListener(ChatPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		String text = owner.inputField.getText().toString().trim();
		if (owner.chatMode == 5)
		{
			GameState.getGameState().getMessageBox().sendWhisper(owner.chatTarget,
					text);
		}
		else
			GameState.getGameState().getMessageBox().sendChat(owner.channelType, text);
		owner.addHistory(text);
		owner.inputField.setText("");
		// Dismissing triggers DismissListener, which clears sending for the next session.
		owner.sendDialog.dismiss();
	}
}
