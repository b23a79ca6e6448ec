package com.alveza.map;

/**
 * Receives map scroll, paint, tile change and sprite add/remove events.
 */
public interface MapListener2 {
    void onScroll(int x, int y);

    void onPaint(MapCanvas canvas);

    void onTileChanged(MapDriver map, MapData dialog);

    void onPostPaint(MapCanvas canvas);

    void onSpriteAdded(MapObject object);

    void onSpriteRemoved(MapObject object);
}
