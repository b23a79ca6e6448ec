/*
 * Wraps a tileset image and a tile's pixel offset. Instances are reused through a static pool
 * capped at maxPoolSize, 2500, which cuts allocation when maps bind tiles.
 */
package com.alveza.map;

import com.alveza.engine.GameImage;
import com.alveza.util.ArrayBackedList;

final class PooledTile
{
    static ArrayBackedList pool;
    GameImage image;
    short tileX;
    short tileY;
    static int maxPoolSize;
    private PooledTile(GameImage image,
                       short tileX, short tileY)
    {
        super();
        this.image = image;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public static PooledTile obtain(GameImage image,
                             int tileX, int tileY)
    {
        // Takes the last pooled instance and overwrites all three fields, or allocates a new one
        // when the pool is empty. The pool lock serializes concurrent callers.
        synchronized (pool)
        {
            if (PooledTile.pool.isEmpty())
                return new PooledTile(image, (short)tileX, (short)tileY);

            int index = pool.size() - 1;
            PooledTile tile = (PooledTile)pool.removeAt(index);
            tile.image = image;
            tile.tileX = (short)tileX;
            tile.tileY = (short)tileY;
            return tile;
        }
    }

    public static void recycle(PooledTile tile)
    {
        synchronized (pool)
        {
            // The image reference is dropped even when the pool is full and the tile is discarded,
            // so a pooled tile never keeps a tileset alive.
            tile.image = null;

            if (PooledTile.pool.size() < PooledTile.maxPoolSize)
                PooledTile.pool.addLast(tile);
        }
    }

    static
    {
        pool = new ArrayBackedList();
        maxPoolSize = 2500;
    }
}
