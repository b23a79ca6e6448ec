/*
 * Inserts '/' plus the message-box item at the clicked position into the owning ChatPanel's text,
 * then dismisses its item dialog.
 */
package com.melbelix;

import android.view.View;
import android.widget.AdapterView;

import com.melbelix.core.guard.GameState;

final class ServerListClickListener implements AdapterView.OnItemClickListener
{
    final ChatPanel owner;
    
    @Override
    public final void onItemClick (AdapterView adapterview, View view, int position, long id)
    {
        // String concatenation renders the item through String.valueOf, so a null item inserts
        // "/null".
        StringBuffer buf = new StringBuffer().append ("/" +
            GameState.getGameState ().getMessageBox ().getItem (position));
        owner.insertText (buf.toString ());
        owner.itemDialog.dismiss ();
    }

    ServerListClickListener (ChatPanel owner)
    {
        super ();
        this.owner = owner;
    }
}
