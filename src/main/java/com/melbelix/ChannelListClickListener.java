/*
 * Handles a click on a ChatPanel list entry when items is non-null: the clicked entry of texts
 * becomes an '&'-prefixed token padded by ChatModule.padNumber, which is inserted into the panel's
 * text before the bag dialog is dismissed.
 */
package com.melbelix;

import android.view.View;
import android.widget.AdapterView;

import com.melbelix.core.guard.GameState;
import com.melbelix.chat.ChatModule;

import java.util.ArrayList;

final class ChannelListClickListener implements AdapterView.OnItemClickListener
{
    final ChatPanel owner;
    private final ArrayList items;
    private final ArrayList texts;
    
    @Override
    public final void onItemClick (AdapterView adapterview, View view, int position, long id)
    {
        if (items != null)
        {
            StringBuffer buf = new StringBuffer();
            GameState.getGameState ().getMessageBox ();
            // texts must hold a StringBuffer of decimal digits at position, or a cast or
            // NumberFormatException escapes and the dialog stays open.
            buf.append ("&" + ChatModule.padNumber (Integer.parseInt (((StringBuffer)texts.get (position)).toString ())));
            owner.insertText (buf.toString ());
            owner.bagDialog.dismiss ();
        }
    }

    ChannelListClickListener (ChatPanel owner, ArrayList items, ArrayList texts)
    {
        super ();
        this.owner = owner;
        this.items = items;
        this.texts = texts;
    }
}
