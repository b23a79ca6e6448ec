/*
 * Image view that paints a 38-by-38 icon cell: a solid background, one 38-pixel column of a shared
 * strip chosen by scale, and, when frame is below a limit, one cell of a frame sheet.
 */
package com.melbelix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.melbelix.ItemTooltipHelper;
import com.alveza.android.graphics.CanvasGraphics;

public final class IconView extends ImageView {

    private short frame;
    private int scale;
    private int width = 0;
    private int height = 0;

    public IconView(Context context) {
        super(context);
        scale = 1;
    }

    public final void setFrame(short i, int scale1) {
        this.frame = i;
        this.scale = scale1;
    }

    @Override
    public final void draw(Canvas canvas) {

        CanvasGraphics cg = new CanvasGraphics(canvas);
        if (width == 0) {
            width = 38;
        }
        if (height == 0) {
            height = 38;
        }
        cg.setColor(343908);
        cg.fillRect(0, 0, width, height);
        // Source x is scale times 38, so scale 2 reads pixels 76 to 113; the constructor's default
        // scale of 1 reads from 38.
        cg.drawImageTransformed(ItemTooltipHelper.altDigitImages[0], scale * 38, 0, 38, 38, 0, 0, 0, 0);
        // The frame index splits into column frame % borderWidth and row frame / borderWidth; with
        // borderWidth 4, frame 6 picks column 2, row 1.
        if (frame < ItemTooltipHelper.shadowOffset) {
            cg.drawImageTransformed(ItemTooltipHelper.frameImage, ItemTooltipHelper.frameSize
                    * (frame % ItemTooltipHelper.borderWidth), ItemTooltipHelper.frameHeight
                    * (frame / ItemTooltipHelper.borderWidth),
                    ItemTooltipHelper.frameSize, ItemTooltipHelper.frameHeight, 0, 3, 3, 0);
        }
    }
}
