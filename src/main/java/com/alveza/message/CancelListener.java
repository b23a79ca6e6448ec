/*
 * Dialog button handler that dismisses the dialog and clears the static retry flag that
 * NetManager.checkNetwork reads.
 */
package com.alveza.message;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      NetManager.setRetryOnFail(false);
   }
}
