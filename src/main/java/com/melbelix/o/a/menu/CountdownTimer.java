/*
 * Counts down one second per call from the activity notice sequence value, read as minutes. It
 * writes H:M:S to the owner's timer label while time remains, then writes "00:00:00" and returns
 * false once it reaches zero.
 */
package com.melbelix.o.a.menu;

import com.melbelix.notice.impl.ActivityNoticeManager;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

final class CountdownTimer implements TaskAction {
   final ActivityPanel owner;
   short minutes;
   long remainingMs;

   CountdownTimer(ActivityPanel owner) {
      this.owner = owner;
      this.minutes = ActivityNoticeManager.getInstance().getSequence();
      // The multiplication happens in int before widening to long; 90 minutes gives 5,400,000 ms.
      this.remainingMs = (long)(this.minutes * 60 * 1000);
   }

   @Override
   public final boolean execute(StateHolder state) {
      this.remainingMs -= 1000L;
      if(this.remainingMs <= 0L) {
         ActivityPanel.getTimerLabel(this.owner).setText("00:00:00");
         return false;
      } else {
         long totalSeconds = this.remainingMs / 1000L;
         int hours = (int)(totalSeconds / 60L / 60L);
         int mins = (int)(totalSeconds / 60L % 60L);
         int secs = (int)(totalSeconds % 60L);
         // Fields are not zero-padded: 3725 s shows as 1:2:5.
         ActivityPanel.getTimerLabel(this.owner).setText((new StringBuffer(String.valueOf(hours))).append(":").append(mins).append(":").append(secs).toString());
         return true;
      }
   }
}
