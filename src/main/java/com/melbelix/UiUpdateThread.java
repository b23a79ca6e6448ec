/*
 * Runs the ChatPanel send dialog on its own looper thread, labelled according to chat mode.
 */
package com.melbelix;

import android.os.Looper;

final class UiUpdateThread extends Thread
{
    final ChatPanel owner;
    
    @Override
    public final void run ()
    {
        // A thread needs a Looper before it can build and show Android dialogs.
        Looper.prepare ();
        owner.buildSendDialog ();
        // mode 5 is a private message to a single target
        if (owner.chatMode == 5)
            owner.chatLog.setText ("向    " + owner.chatTarget + "  发送消息");
        else
        {
            owner.chatLog.setText ("聊天");
            owner.insertText (owner.chatTarget);
            owner.channelSpinner.setSelection (
                ChatPanel.spinnerIndexOf (owner.chatMode));
        }
        owner.sendDialog.show ();
        // Publishes this looper on the owner; Looper.loop blocks until it is quit, and then the
        // thread ends.
        owner.looper = Looper.myLooper ();
        Looper.loop ();
    }

    UiUpdateThread (ChatPanel owner)
    {
        super ();
        this.owner = owner;
    }
}
