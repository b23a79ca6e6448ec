/*
 * Resumes a suspended script context for playActionM, which adds it after suspending the
 * scheduler. When the player calls setParent and done is 0, it removes itself and resumes the
 * context. Its other callbacks do nothing.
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
  public final void onBoundsChanged(int oldX, int oldY, int oldWidth, int oldHeight, int newX,
      int newY, int newWidth, int newHeight) {

  }

  @Override
  public final void onStopped(AnimPlayer player) {
  }

  @Override
  public final void onLoaded(AnimPlayer player) {
  }
}
