/*
 * Receives the change and lifecycle reports a MapObject sends. For value changes, the object has
 * already stored the new value and, in most cases, told its map.
 */
package com.alveza.map;

public abstract interface MapObjectListener {
    public abstract void onMapEntered(MapDriver paramMapDriver, MapObject paramMapObject);

    public abstract void onVisibilityChanged(MapObject paramMapObject);

    /**
     * Fired by setPriority with the old and then the new priority, even when the two are equal.
     */
    public abstract void onLayerChanged(MapObject paramMapObject, byte paramByte1, byte paramByte2);

    /**
     * Gives the old x and y, then the new x and y; it is sent only while the object has a map.
     */
    public abstract void onMoved(MapObject paramMapObject, int paramInt1, int paramInt2, int paramInt3, int paramInt4);

    /**
     * Gives the old x, y, width and height, then the new four; onDirtyBoundsChanged uses the same
     * order.
     */
    public abstract void onBoundsChanged(MapObject paramMapObject, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8);

    public abstract void onChildAdded(MapObject paramMapObject1, MapObject paramMapObject2);

    public abstract void onMapLeft(MapDriver paramUEMapManagerImpl, MapObject paramMapObject);

    public abstract void onExited(MapObject paramMapObject);

    public abstract void onDirtyBoundsChanged(MapObject paramMapObject, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8);

    public abstract void onChildRemoved(MapObject paramMapObject1, MapObject paramMapObject2);

    public abstract void onEntered(MapObject paramMapObject);

    public abstract void onActivated(MapObject paramMapObject);

    public abstract void onCollidableChanged(MapObject paramMapObject);
}
