/*
 * Holds a mutable cell coordinate pair in two short fields.
 */
package com.alveza.util;

/**
 * 用于描述一个坐标点,<code>cellX</code>表示坐标的x位置,<code>cellY</code>表示坐标的y位置.
 *
 */
public final class ShortPoint {
    public short cellX;
    public short cellY;

    public ShortPoint() {
    }

    /**
     * int arguments are narrowed to short, keeping the low 16 bits, so 40000 becomes -25536; set
     * narrows the same way.
     */
    public ShortPoint(final int x, final int y) {
        this.cellX = (short) x;
        this.cellY = (short) y;
    }

    /**
     * ShortPoint.set
     * 设置ShortPoint的x,y坐标.
     *
     */
    public final void set(final int x, final int y) {
        this.cellX = (short) x;
        this.cellY = (short) y;

    }

    /**
     * ShortPoint.copyFrom
     *
     * @param point
     *            void
     */
    public final void copyFrom(final ShortPoint point) {
        this.cellX = point.cellX;
        this.cellY = point.cellY;
    }

    // for-cvj-donot-format
    @Override
    public final String toString() {
        // Puts Object's class-name-and-hash text in front of the bracketed coordinates.
        return super.toString() + "[" + this.cellX + "," + this.cellY + "]"; //$NON-NLS-2$
    }

}
