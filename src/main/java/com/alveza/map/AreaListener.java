/*
 * Callbacks a map area runs when a map object enters or exits it.
 */
package com.alveza.map;

public interface AreaListener {
    public void onEnter(MapArea region, MapObject entityId);
    public void onExit(MapArea region, MapObject entityId);
}
