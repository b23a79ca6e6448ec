/*
 * Click listener that hands every click on its view to the owning bridge's onBack.
 */
package cn.uc.gamesdk.bridge;

import android.view.View;

final class WebBridge$1 implements View.OnClickListener {
    final WebBridge owner;

    WebBridge$1(WebBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.onBack();
    }
}
