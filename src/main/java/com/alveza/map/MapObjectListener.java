/*
 * Receives per-object events from MapObject, which calls one registered listener, possibly a
 * combination built by CompositeListener, after updating its own state. Change callbacks carry
 * both the old and new values, and the bounds callbacks get new values read back after the map
 * driver was notified.
 */
package com.alveza.map;

public abstract interface MapObjectListener {
    public abstract void onMapEntered(MapDriver map, MapObject object);

    public abstract void onVisibilityChanged(MapObject object);

    /**
     * Called from setPriority with the old and new priority byte on every call, even when the
     * value is unchanged.
     */
    public abstract void onLayerChanged(MapObject object, byte oldLayer, byte newLayer);

    public abstract void onMoved(MapObject object, int oldX, int oldY, int newX, int newY);

    public abstract void onBoundsChanged(MapObject object, int oldX, int oldY, int oldWidth, int oldHeight, int newX, int newY, int newWidth, int newHeight);

    public abstract void onChildAdded(MapObject parent, MapObject child);

    public abstract void onMapLeft(MapDriver map, MapObject object);

    public abstract void onExited(MapObject object);

    public abstract void onDirtyBoundsChanged(MapObject object, int oldX, int oldY, int oldWidth, int oldHeight, int newX, int newY, int newWidth, int newHeight);

    public abstract void onChildRemoved(MapObject parent, MapObject child);

    public abstract void onEntered(MapObject object);

    public abstract void onActivated(MapObject object);

    public abstract void onCollidableChanged(MapObject object);
}
