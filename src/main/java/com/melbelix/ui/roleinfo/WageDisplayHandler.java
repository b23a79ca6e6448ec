/*
 * Refreshes two requirement rows of a role-info panel when engine notifications 10000 to 10002
 * arrive. The first two codes also trigger a PropsManager requirement check. All three then
 * rebuild each row's text from the item manager's flags and required values and enable or disable
 * the row's toggle and label. Finally, every row is disabled while the main role is below level
 * 11.
 */
package com.melbelix.ui.roleinfo;

import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.messages.Messages;
import com.alveza.o.widget.IconLabel;

public final class WageDisplayHandler implements EngineListener
{
   private static WageDisplayHandler instance = null;

   private IconLabel[] labels;
   private IconLabel[] toggles;

   @Override
   public final boolean onEngineEvent(Object source, int notifyCode)
   {
      boolean processed = false;
      // Codes are shifted to 0, 1 or 2; code 2 skips both checks but still redraws the rows.
      if (10000 <= notifyCode && notifyCode < 10003)
      {
         notifyCode -= 10000;
         if (notifyCode == 0)
         {
            PropsManager.getInstance().checkRequirement();
         }
         else if (notifyCode == 1)
         {
            PropsManager.getInstance().checkEquipRequirements();
         }

         PropsManager wage = GameState.getGameState().getItemManager();
         long lastSync = wage.lastSyncTime;
         GameSession.getInstance().getGameTimeMillis();
         long lastSave = wage.lastSaveTime;

         String levelText = "";
         levelText =
            new StringBuffer(String.valueOf(levelText)).append(
                  Messages.translate("WageUI.8")).toString();
         // Bit 2 of flags takes priority over reqLevel and leaves the row's enabled state as it
         // was, so flags 4 shows the WageUI.9 text whatever reqLevel is.
         if ((wage.flags >>> 2 & 1) == 1)
         {
            levelText =
               new StringBuffer(String.valueOf(levelText))
                     .append(Messages.translate("WageUI.9")).toString();
         }
         else if (wage.reqLevel == 0)
         {
            levelText =
               new StringBuffer(String.valueOf(levelText)).append(wage.reqLevel)
                     .toString();
            this.toggles[0].setEnabled(false);
            this.labels[0].setEnabled(false);
            
         }
         else
         {
            levelText =
               new StringBuffer(String.valueOf(levelText)).append(wage.reqLevel)
                     .append(Messages.translate("WageUI.10")).toString();
            this.toggles[0].setEnabled(true);
            this.labels[0].setEnabled(true);
            
         }
         this.labels[0].setText(levelText);

         String wisdomText = "";
         wisdomText =
            new StringBuffer(String.valueOf(wisdomText)).append(
                  Messages.translate("WageUI.12")).toString();
         // Bit 1 of flags is checked the same way but here also disables the row; flags 6 sets
         // both bits.
         if ((wage.flags >> 1 & 1) == 1)
         {
            wisdomText =
               new StringBuffer(String.valueOf(wisdomText))
                     .append(Messages.translate("WageUI.13")).toString();
            this.toggles[1].setEnabled(false);
            this.labels[1].setEnabled(false);
            
         }
         else if (wage.reqWisdom == 0)
         {
            wisdomText =
               new StringBuffer(String.valueOf(wisdomText)).append(
                  wage.reqWisdom).toString();
            this.toggles[1].setEnabled(false);
            this.labels[1].setEnabled(false);
            
         }
         else
         {
            wisdomText =
               new StringBuffer(String.valueOf(wisdomText)).append(
                  wage.reqWisdom).append(Messages.translate("WageUI.14"))
                  .toString();
            this.toggles[1].setEnabled(true);
            this.labels[1].setEnabled(true);
            
         }
         this.labels[1].setText(wisdomText);
         
         int mainLevel = GameSession.getInstance().getMainRole().getLevel();
         // Runs after both rows are set, so it overrides their enabled state. labels is indexed up
         // to the length of toggles and must be at least as long.
         if(mainLevel < 11)
         {
            if(this.toggles != null)
            {
               for (int i = 0; i < toggles.length; i++)
               {
                  this.toggles[i].setEnabled(false);
                  this.labels[i].setEnabled(false);
               }
            }
         }

         processed = true;
      }
      return processed;
   }

}
