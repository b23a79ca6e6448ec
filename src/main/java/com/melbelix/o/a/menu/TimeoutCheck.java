/*
 * Shows how long has passed since the owner's recorded timestamp as translated minutes-and-seconds
 * text, and keeps running only while the owner reports timing.
 */
package com.melbelix.o.a.menu;

import com.alveza.EventEngine;
import com.alveza.messages.Messages;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

final class TimeoutCheck implements TaskAction {
   final ActivityPanel owner;

   TimeoutCheck(ActivityPanel owner) {
      this.owner = owner;
   }

   @Override
   public final boolean execute(StateHolder state) {
      // A timestamp of zero or less means nothing is being timed, so the task ends.
      if(ActivityPanel.onRecordUpdated(this.owner) > 0L) {
         // Only whole seconds count: 125,400 ms elapsed gives 2 minutes and 5 seconds.
         long elapsedSeconds = (EventEngine.currentTime() - ActivityPanel.onRecordUpdated(this.owner)) / 1000L;
         long minutes = elapsedSeconds / 60L;
         long seconds = elapsedSeconds % 60L;
         // The label may not exist yet; the elapsed time is still computed, and the timing flag
         // still decides the result.
         if(ActivityPanel.onRecordAdded(this.owner) != null) {
            ActivityPanel.onRecordAdded(this.owner).setText((new StringBuffer(String.valueOf(Messages.translate("OtherUI.89")))).append(minutes).append(Messages.translate("OtherUI.90")).append(seconds).append(Messages.translate("OtherUI.91")).toString());
         }

         return ActivityPanel.isTiming(this.owner);
      } else {
         return false;
      }
   }
}
