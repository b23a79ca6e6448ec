/*
 * Animation listener that resumes a suspended script context. playActionM attaches it after
 * suspending the scheduler. setParent, while done is 0, removes it from the player and then calls
 * resume. Its other callbacks do nothing.
 */
package com.alveza.i.script;

import com.alveza.anim.AnimListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.lua.vm.Context2;

final class CompletionListener implements AnimListener {
  Context2 context;
  byte done = 0;

  public CompletionListener(Context2 context) {
    this.context = context;
  }

  @Override
  public final void setParent(AnimPlayer player) {
    if (done == 0) {
      player.removeListener(this);
      context.resume();
    }
  }


  @Override
  public final void onBoundsChanged(int pVX, int pVY, int pVWidth, int pVHeight, int pDX,
      int pDY, int pDWidth, int pDHeight) {

  }

  @Override
  public final void onStopped(AnimPlayer pPlayer) {
  }

  @Override
  public final void onLoaded(AnimPlayer pPlayer) {
  }
}
