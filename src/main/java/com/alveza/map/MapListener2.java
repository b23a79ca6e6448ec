/*
 * Callback interface for map-level events: scrolling, areas added or removed, tile changes, and
 * sprites added or removed.
 */
package com.alveza.map;

public interface MapListener2 {
    void onScroll(int x, int y);

    void onAreaAdded(MapArea area);

    void onTileChanged(MapDriver map, MapData mapData);

    void onAreaRemoved(MapArea area);

    void onSpriteAdded(MapObject object);

    void onSpriteRemoved(MapObject object);
}
