/*
 * Polls the state object captured at construction: while it reports started, the check returns
 * true; once it does not, it cancels the shop's auto-refresh, refreshes the owner's order dialog
 * and returns false.
 */
package com.melbelix.o.a.menu;

import com.melbelix.battle.BattleState;
import com.melbelix.core.guard.GameState;
import com.melbelix.shop.ShopManager;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

final class CloseCheck implements TaskAction {
   final ActivityPanel owner;
   BattleState player;

   CloseCheck(ActivityPanel owner) {
      this.owner = owner;
      // The object is captured once, so a later replacement of the UI manager in GameState is not
      // seen by this check.
      this.player = GameState.getGameState().getUiManager();
   }

   @Override
   public final boolean execute(StateHolder state) {
      if(!this.player.isStarted()) {
         ShopManager.getInstance().cancelAutoRefresh();
         ActivityPanel.refreshOrderDialog(this.owner);
         return false;
      } else {
         return true;
      }
   }
}
