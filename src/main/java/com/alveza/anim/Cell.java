/*
 * Rectangle of a source image plus its index into the player's image table.
 */
package com.alveza.anim;

import com.alveza.engine.GameImage;

/**
 * 格子.
 */
public final class Cell {
    GameImage image;

    byte imageIndex;

    short offsetX;

    short offsetY;
    short width;

    short height;
}
