/*
 * One reel cell: its owning reel, sprite sheet, source frame and frame index, label, draw offsets
 * and cell size.
 */
package com.melbelix.turnplay;

import com.alveza.engine.GameImage;
import com.alveza.util.Rect2;

final class ReelSymbol {

    int offsetY;

    byte frameIndex;

    Rect2 frame;

    final TreasureReel reel;

    GameImage sheet;

    String label;

    int offsetX;

    int cellWidth;

    int cellHeight;

    ReelSymbol(TreasureReel reel) {
        this.reel = reel;
    }
}
