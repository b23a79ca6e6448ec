/*
 * Holds one record from MapData.readTileInfo; idCodes, idFlags and meta are parallel arrays.
 */
package com.alveza.map;

public final class TileInfo
{
    byte kind;
    boolean hasExtra;
    short originX = 0;
    short originY = 0;
    byte[] idCodes;
    byte[] idFlags;
    public int[] meta;

    protected TileInfo()
    {
        super();
    }

}
