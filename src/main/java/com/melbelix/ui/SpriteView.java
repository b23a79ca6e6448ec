/*
 * Image view that draws one sequence of an animation player at 1.5 times size, shifted so that the
 * player's bounds start at the view's corner.
 */
package com.melbelix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.alveza.android.graphics.CanvasGraphics;
import com.alveza.anim.AnimPlayer;

public final class SpriteView extends ImageView {

    private Bitmap bitmap = null;
    private AnimPlayer data;
    private int index = 0;

    public SpriteView(Context context) {
        super(context);
    }

    public final void bind(AnimPlayer data, int idx) {
        // A null player is ignored, leaving the earlier player and index in place.
        if (data != null) {
            this.data = data;
            this.index = idx;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        if (data != null) {
            //放大
            canvas.scale(1.5f, 1.5f);

            CanvasGraphics cg = new CanvasGraphics(canvas);
            // Translating by the negative bounds moves their top-left corner to the origin; the
            // reverse translate after drawing undoes it.
            cg.translate(-data.getBoundsLeft(), -data.getBoundsTop());
            int frameIdx = index;
            data.playSequenceNow(frameIdx);
            data.drawAt(cg, 0, 0);
            cg.translate(data.getBoundsLeft(), data.getBoundsTop());
            cg.setColor(0xff0000);
        }
    }
}
