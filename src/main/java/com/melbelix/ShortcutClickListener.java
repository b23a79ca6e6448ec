/*
 * Shortcut picker click handler: it inserts the chosen phrase at the input cursor and closes the
 * shortcut dialog. data is the list the dialog's adapter shows, so positions line up.
 */
package com.melbelix;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

final class ShortcutClickListener implements AdapterView.OnItemClickListener
{
	final ChatPanel owner;
	private final ArrayList data;

	ShortcutClickListener(ChatPanel owner, ArrayList data)
	{
		this.owner = owner;
		this.data = data;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view,
			int position, long id)
	{
		String name = (String) data.get(position);
		owner.insertText(name);
		owner.shortcutDialog.dismiss();
	}
}
