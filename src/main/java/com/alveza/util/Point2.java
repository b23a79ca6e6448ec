/*
 * Holds a mutable pair of public int coordinates with value equality, plus helpers that copy, move
 * or shift the point in place.
 */
package com.alveza.util;

/**
 * Point2表示一个二维的点,有<code>xCoord</code>和<code>yCoord</code>值.该类无线程同步.
 *
 */
public class Point2 {
    /**
     *x坐标
     */
    public int xCoord;
    /**
     *y坐标
     */
    public int yCoord;

    public Point2() {
    }

    /**
     * @param x
     * @param y
     */
    public Point2(final int x, final int y) {
        super();
        this.xCoord = x;
        this.yCoord = y;
    }

    /**
     * @param other
     */
    public Point2(final Point2 other) {
        // A null other throws NullPointerException.
        this.xCoord = other.xCoord;
        this.yCoord = other.yCoord;
    }

    /**
     * Point2.copyFrom
     * 复制一个点.
     * @param pt
     * void
     */
    public final void copyFrom(final Point2 pt) {
        this.xCoord = pt.xCoord;
        this.yCoord = pt.yCoord;
    }

    public final boolean matches(final int x, final int y) {
        return this.xCoord == x && this.yCoord == y;
    }

    public final void translate(final int dx, final int dy) {
        // int addition wraps, so a sum past Integer.MAX_VALUE becomes negative.
        this.xCoord += dx;
        this.yCoord += dy;
    }

    public final void moveTo(final int x, final int y) {
        this.xCoord = x;
        this.yCoord = y;
    }

    // for-cvj-donot-format
    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj instanceof Point2) {
            final Point2 pt = (Point2) obj;
            if (pt.xCoord == this.xCoord && pt.yCoord == this.yCoord) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: (1,2) gives 33, and (0,33) also gives 33. Because the fields are
        // public, changing a point stored as a hash key changes its code.
        return 31 * this.xCoord + this.yCoord;
    }

    // for-cvj-donot-format
    @Override
    public String toString() {
        // super.toString() adds the class name, '@' and this hashCode in hex, so (1,2) prints as
        // "com.alveza.util.Point2@21[x=1,y=2]".
        return super.toString() + "[x=" + this.xCoord + ",y=" + this.yCoord + "]"; //$NON-NLS-2$
    }
}
