/*
 * Ends the loop started by Looper.loop when its dialog is dismissed, letting the blocked calling
 * thread continue.
 */
package com.alveza.message;

import android.content.DialogInterface;
import android.os.Looper;

final class LooperQuitListener implements DialogInterface.OnDismissListener {
   private final Looper looper;
   LooperQuitListener(Looper looper) {
      this.looper = looper;
   }
   @Override
   public final void onDismiss(DialogInterface dialog) {
      looper.quit();
   }
}
