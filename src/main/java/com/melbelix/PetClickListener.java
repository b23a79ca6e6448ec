/*
 * Pet picker click handler: it inserts a "/p:" tag with the chosen pet's skin number into the chat
 * input, then closes the pet dialog.
 */
package com.melbelix;

import android.view.View;
import android.widget.AdapterView;

import com.melbelix.pet.Pet;

import java.util.ArrayList;

final class PetClickListener implements AdapterView.OnItemClickListener
{
	final ChatPanel owner;
	private final ArrayList data;

	PetClickListener(ChatPanel owner, ArrayList data)
	{
		this.owner = owner;
		this.data = data;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view,
			int position, long id)
	{
		StringBuffer buffer = new StringBuffer();
		// The int cast prints the skin as a number; a pet whose skin is 12 inserts "/p:12".
		buffer.append("/p:" + (int) ((Pet) data.get(position)).skin);
		owner.insertText(buffer.toString());
		owner.petDialog.dismiss();
	}
}
