/*
 * Image view that paints only an attached animation player, anchored at the horizontal middle and
 * the bottom of the player's bounds; super.draw is not called, so with no player set nothing is
 * painted.
 */
package com.melbelix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.alveza.android.graphics.CanvasGraphics;
import com.alveza.anim.AnimPlayer;

public final class BitmapView extends ImageView {

    private AnimPlayer data = null;

    public BitmapView(Context context) {
        super(context);
    }

    public final void setData(AnimPlayer data) {
        this.data = data;
    }

    @Override
    public final void draw(Canvas canvas) {
        if (data != null) {
            CanvasGraphics cg = new CanvasGraphics(canvas);
            data.drawAt(cg, data.getBoundsRight() / 2, data.getBoundsBottom());
        }
    }
}
