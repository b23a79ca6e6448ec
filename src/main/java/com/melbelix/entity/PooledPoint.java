/*
 * Pools small tile-and-kind records under a lock on the pool: obtain reuses the most recently
 * returned one, or makes a new one when none is left, and recycle gives it back.
 */
package com.melbelix.entity;

import com.alveza.util.ArrayBackedList;
import com.alveza.util.ObjectList;

final class PooledPoint {
    /**
     * 点池 - 用于复用PooledPoint对象
     */
    static ObjectList pool = new ArrayBackedList();
    
    int tileX;
    int tileY;
    byte kind;
    /**
     * 池大小限制
     */
    static int poolLimit = 100;

    public static PooledPoint obtain(int tileX, int tileY, byte kind) {
        PooledPoint point;
        synchronized (pool) {
            if (pool.isEmpty()) {
                point = new PooledPoint();
            } else {
                point = (PooledPoint) pool.removeAt(pool.size() - 1);
            }
            point.tileX = tileX;
            point.tileY = tileY;
            point.kind = kind;
            return point;
        }
    }

    public static void recycle(PooledPoint point) {
        synchronized (pool) {
            // Once 100 are held, further points are simply not kept.
            if (pool.size() < poolLimit) {
                pool.addLast(point);
            }
        }
    }
}
