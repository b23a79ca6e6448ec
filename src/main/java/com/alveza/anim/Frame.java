/*
 * Holds one frame as parallel arrays of cells, x and y positions and flip codes. A flip code uses
 * 2 for horizontal and 1 for vertical, so 3 means both; encodeFlip and the isFlip tests convert.
 */
package com.alveza.anim;

/**
 * 帧.
 */
public final class Frame {
    final static int FLIP_NONE = 0;
    final static int FLIP_H = 2;
    final static int FLIP_V = 1;
    final static int FLIP_HV = FLIP_H | FLIP_V;
    Cell[] cells;
    int[] flips;
    short[] xs;
    short[] ys;

    static boolean isFlipX(int flip) {
	return flip == FLIP_HV || flip == FLIP_H;
    }

    static boolean isFlipY(int flip) {
	return flip == FLIP_HV || flip == FLIP_V;
    }

    static byte encodeFlip(boolean x, boolean y) {
	int flip = FLIP_NONE;

	if (x && y) {
	    flip = FLIP_HV;
	} else if (x && !y) {
	    flip = FLIP_H;
	} else if (!x && y) {
	    flip = FLIP_V;
	}

	return (byte) flip;
    }
}
