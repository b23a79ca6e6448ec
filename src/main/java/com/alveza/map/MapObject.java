/*
 * Base class for objects placed on a map, holding a position, a bounds rectangle, an optional
 * dirty rectangle, bit flags and display settings. Most setters act only on a real change: they
 * update the field, notify the owning map driver if `map` is set, and then notify the single
 * combined listener. Movement requests are forwarded to the map's controller and do nothing while
 * the object has no map. Subclasses supply drawing and per-frame work through the abstract
 * methods, and may react to lifecycle events through the empty protected hooks.
 */
package com.alveza.map;

import com.alveza.CompositeListener;
import com.alveza.engine.GraphicsContext;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.StreamUtil;

public abstract class MapObject {
    Point2 position;
    Rect2 bounds;
    /**
     * Null until setVisible(true) or setDirtyBounds creates it; getBoundsLeft, getDirtyTop,
     * getBoundsRight and getBoundsBottom dereference it, so one of those calls must come first.
     */
    Rect2 dirtyBounds;
    int typeMask;
    /**
     * Set only by setFps, which derives it from fps.
     */
    int frameDelayMs;
    /**
     * Owning map driver; every notification and movement request checks it for null except
     * isShowing, so a detached object updates only its own state.
     */
    MapDriver map;
    /**
     * Single listener slot; addListener and removeListener build or shrink a combined listener
     * through CompositeListener instead of keeping a list.
     */
    MapObjectListener listener;
    MapObjectInfo clip;
    /**
     * Changed only through addFlags and removeFlags.
     */
    short flags;
    private int fps;
    private long createdAt;
    private boolean visible;
    private boolean dirty;
    private boolean selected = false;
    private boolean enabled = true;
    private boolean hidden;
    private boolean destroyed;
    private boolean attached;
    private byte priority;
    /**
     * -1 means no fixed tile id, so getTileId reads the map terrain instead.
     */
    private byte tileId = -1;
    /**
     * -1 means follow the map's mode in getLayer; forceLayerZero pins it to 0.
     */
    private byte layerOverride = -1;
    private short kind;
    private int zOrder;
    private String name;
    boolean collidable = true;
    MoveTask animation = null;

    public MapObject() {
        this.enabled = true;
        this.position = new Point2();
        this.bounds = new Rect2();
        // visible already defaults to false, so this call changes nothing and dirtyBounds stays
        // null.
        this.setVisible(false);
        this.typeMask = 8;
    }

    public final void setZOrder(int zOrder) {
        this.zOrder = zOrder;
        // The new z-order is stored and reported to the map even when it is unchanged, unlike most
        // setters here.
        if (this.map != null) {
            this.map.onEntityZOrderChanged(this);
        }
    }

    public final void setFps(int fps) {
        this.fps = fps;
        // 1000.0 / fps is the frame period in milliseconds; at 30 fps that is 33.33..., which
        // StreamUtil.ceil and the int cast turn into the stored delay.
        this.frameDelayMs = (int) StreamUtil.ceil(1000.0 / fps);
    }

    public final void setTypeMask(int typeMask) {
        this.typeMask = typeMask;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public final void moveByDirection(byte direction, int pixelLength) {
        if (this.map != null) {
            this.map.getController().moveByDirection(this, direction, pixelLength);
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        // Nothing happens if the rectangle already equals the requested one, so repeated calls
        // fire no events.
        if (!this.bounds.equalsBounds(x, y, width, height)) {
            // The old values are captured before set overwrites the shared Rect2, because both
            // callbacks need them.
            int oldX = this.bounds.x;
            int oldY = this.bounds.y;
            int oldW = this.bounds.width;
            int oldH = this.bounds.height;
            this.bounds.set(x, y, width, height);
            if (this.map != null) {
                this.map.onEntityBoundsChanged(this, oldX, oldY, oldW, oldH, this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }

            // The new values are read back after the map callback, so the listener sees the bounds
            // as they stand once the map has handled the change.
            int newX = this.bounds.x;
            int newY = this.bounds.y;
            int newW = this.bounds.width;
            int newH = this.bounds.height;
            if (this.listener != null) {
                this.listener.onBoundsChanged(this, oldX, oldY, oldW, oldH, newX, newY, newW, newH);
            }
        }
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public abstract void render(GraphicsContext g);

    public abstract void renderRegion(GraphicsContext g, int x, int y, int width, int height, int offsetX, int offsetY);

    protected void onAdded(MapDriver map) {
    }

    public final void addListener(MapObjectListener listener) {
        // Registering the same listener twice is ignored, so it is not called twice for one event.
        if (!CompositeListener.contains(this.listener, listener)) {
            this.listener = CompositeListener.combine(this.listener, listener);
        }
    }

    public void movePath(MoveStep step) {
        if (this.map != null) {
            this.map.getController().scheduleMove(this, step);
        }
    }

    public final void copyBoundsTo(Rect2 source) {
        // The argument receives a copy of this object's bounds.
        source.set(this.bounds);
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFixed() {
        return false;
    }

    protected void onChildAdded(MapObject child) {
    }

    public void setCollidable(boolean collidable) {
        if (this.collidable != collidable) {
            this.collidable = collidable;
            if (this.map != null) {
                this.map.onEntityCollidableChanged(this);
            }

            if (this.listener != null) {
                this.listener.onCollidableChanged(this);
            }
        }
    }

    public void setPosition(int x, int y) {
        // The update and its events happen only when either coordinate actually changes.
        if (this.position.xCoord != x || this.position.yCoord != y) {
            int oldX = this.position.xCoord;
            int oldY = this.position.yCoord;
            this.position.moveTo(x, y);
            if (this.map != null) {
                // The listener is notified only inside this map check, so a detached object moves
                // without an onMoved event, whereas setBounds notifies the listener regardless of
                // the map.
                this.map.onEntityMoved(this, oldX, oldY, x, y);
                if (this.listener != null) {
                    this.listener.onMoved(this, oldX, oldY, x, y);
                }
            }
        }
    }

    public final void setDirtyBounds(int x, int y, int width, int height) {
        // Proceeds when no dirty rectangle exists yet or when the requested one differs.
        if (this.dirtyBounds == null || !this.dirtyBounds.equalsBounds(x, y, width, height)) {
            if (this.dirtyBounds == null) {
                this.dirtyBounds = new Rect2();
            }

            // On first use these old values come from the freshly created Rect2.
            int oldX = this.dirtyBounds.x;
            int oldY = this.dirtyBounds.y;
            int oldW = this.dirtyBounds.width;
            int oldH = this.dirtyBounds.height;
            this.dirtyBounds.set(x, y, width, height);
            if (this.map != null) {
                this.map.onEntityDirtyBoundsChanged(this, oldX, oldY, oldW, oldH, this.dirtyBounds.x, this.dirtyBounds.y, this.dirtyBounds.width, this.dirtyBounds.height);
            }

            // As in setBounds, the listener receives values read after the map callback.
            int newX = this.dirtyBounds.x;
            int newY = this.dirtyBounds.y;
            int newW = this.dirtyBounds.width;
            int newH = this.dirtyBounds.height;
            if (this.listener != null) {
                this.listener.onDirtyBoundsChanged(this, oldX, oldY, oldW, oldH, newX, newY, newW, newH);
            }
        }
    }

    protected void onRemoved(MapDriver map) {
    }

    public final void removeListener(MapObjectListener listener) {
        this.listener = CompositeListener.subtract(this.listener, listener);
    }

    public void appendPath(MoveStep step) {
        if (this.map != null) {
            this.map.getController().appendPath(this, step);
        }
    }

    public final void copyPositionTo(Point2 source) {
        // The argument receives a copy of the position.
        source.copyFrom(this.position);
    }

    public final void markDirty() {
        this.dirty = true;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final int getTypeMask() {
        return this.typeMask;
    }

    public final boolean isDestroyed() {
        return this.destroyed;
    }

    public final void markDestroyed() {
        this.destroyed = true;
    }

    public final void stopMoving() {
        if (this.map != null) {
            this.map.getController().cancelMove(this);
        }
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final String getName() {
        return this.name;
    }

    public final byte getLayer() {
        byte layer;
        if (this.layerOverride == -1) {
            // With no override, the layer is the map's mode, or -1 when there is no map; after
            // forceLayerZero, 0 is returned even without a map.
            layer = this.map != null ? this.map.getMode() : -1;
        } else {
            layer = this.layerOverride;
        }

        return layer;
    }

    public final void forceLayerZero() {
        this.layerOverride = 0;
    }

    protected void onActivate() {
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final int getZOrder() {
        return this.zOrder;
    }

    public final int getFps() {
        return this.fps;
    }

    /**
     * Flag bit 1 marks membership of a map and bit 2 a move in progress. hasFlags is true if any bit of the mask is set.
     */
    public final boolean isInMap() {
        return this.hasFlags((short) 1);
    }

    public final boolean isMoving() {
        return this.hasFlags((short) 2);
    }

    public final boolean isShowing() {
        // Requires an attached map, because this member does not check map for null.
        return this.map.isEntityVisible(this);
    }

    public final byte getTileId() {
        byte tileId;
        if (this.tileId == -1 && this.map != null) {
            MapData dialog = this.map.getMapData();
            // Integer division maps the pixel position to a terrain cell; for example, (100, 50)
            // with 32 by 32 cells reads cell (3, 1).
            tileId = dialog.getTerrain(this.position.xCoord / dialog.cellWidth, this.position.yCoord / dialog.cellHeight);
        } else {
            // A tile id set through setTileId takes precedence; with no map and no set id, this
            // returns -1.
            tileId = this.tileId;
        }

        return tileId;
    }

    public final boolean isDynamic() {
        return this.selected;
    }

    public final int getWidth() {
        return this.bounds.width;
    }

    public final int getHeight() {
        return this.bounds.height;
    }

    public final int getLeft() {
        return this.bounds.x;
    }

    public final int getTop() {
        return this.bounds.y;
    }

    public final int getBoundsRight() {
        // This getter and the next three read dirtyBounds, not bounds, and need it to exist.
        return this.dirtyBounds.width;
    }

    public final int getBoundsBottom() {
        return this.dirtyBounds.height;
    }

    public final int getBoundsLeft() {
        return this.dirtyBounds.x;
    }

    public final int getDirtyTop() {
        return this.dirtyBounds.y;
    }

    public final int getX() {
        return this.position.xCoord;
    }

    public final int getY() {
        return this.position.yCoord;
    }

    public final boolean isCollidable() {
        return this.collidable;
    }

    public final short getKind() {
        return this.kind;
    }

    final void enter() {
        // The subclass hook runs before the listener, so listeners are called after whatever the
        // hook has done.
        this.onEnter();
        if (this.listener != null) {
            this.listener.onEntered(this);
        }
    }

    final void exit() {
        this.onExit();
        if (this.listener != null) {
            this.listener.onExited(this);
        }
    }

    final void activate() {
        this.onActivate();
        if (this.listener != null) {
            this.listener.onActivated(this);
        }
    }

    public final MapDriver getMap() {
        return this.map;
    }

    public final byte getPriority() {
        return this.priority;
    }

    public final void notifyMapEntered(MapDriver map) {
        if (this.listener != null) {
            this.listener.onMapEntered(map, this);
        }
    }

    protected void onExit() {
    }

    public final void notifyMapDetached(MapDriver map) {
        if (this.listener != null) {
            this.listener.onMapLeft(map, this);
        }
    }

    public final boolean moveTo(int x, int y) {
        // Returns false without a map; otherwise it returns whatever the controller reports for
        // the move.
        return this.map != null && this.map.getController().moveTo(this, x, y);
    }

    public abstract void update();

    protected void onEnter() {
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public abstract void tick();

    final void notifyChildAdded(MapObject child) {
        // The hook runs before the listener, as in enter; notifyChildRemoved below calls only the
        // listener and has no subclass hook.
        this.onChildAdded(child);
        if (this.listener != null) {
            this.listener.onChildAdded(this, child);
        }
    }

    public abstract void step();

    final void notifyChildRemoved(MapObject entity) {
        if (this.listener != null) {
            this.listener.onChildRemoved(this, entity);
        }
    }

    public abstract void reset();

    public void setPriority(byte priority) {
        // The priority is reported to the listener through onLayerChanged on every call, even when
        // the value does not change.
        byte oldPriority = this.priority;
        this.priority = priority;
        if (this.listener != null) {
            this.listener.onLayerChanged(this, oldPriority, priority);
        }

    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling also cancels any scheduled movement through the map controller; enabling does
        // not restart it.
        if (!enabled) {
            this.stopMoving();
        }

    }

    public final void setDynamic(boolean selected) {
        this.selected = selected;
        if (this.map != null) {
            // The map is told on every call, even when the value is unchanged; isDynamic is what
            // SpriteEntry checks to choose between whole and region drawing.
            this.map.refreshEntityCells(this);
        }

    }

    public final void setTileId(byte tileId) {
        // Only a real change notifies the map; setting -1 returns getTileId to the terrain lookup.
        if (this.tileId != tileId) {
            byte oldTileId = this.tileId;
            this.tileId = tileId;
            if (this.map != null) {
                this.map.onEntityTileIdChanged(this);
            }

        }
    }

    final void setAttached(boolean attached) {
        this.attached = attached;
    }

    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            // Becoming visible ensures a dirty rectangle exists, so the dirty-bounds getters work
            // afterwards; hiding keeps the existing one.
            if (visible && this.dirtyBounds == null) {
                this.dirtyBounds = new Rect2();
            }

            if (this.map != null) {
                this.map.onEntityVisibilityChanged(this);
            }

            if (this.listener != null) {
                this.listener.onVisibilityChanged(this);
            }
        }
    }

    public final void addFlags(short mask) {
        // A bitwise OR adds the mask bits; for example, flags 1 with mask 2 gives 3.
        this.flags = (short) (this.flags | mask);
    }

    protected final void removeFlags(short mask) {
        // An AND with the complement clears only the mask bits; for example, flags 3 with mask 2
        // gives 1.
        this.flags = (short) (this.flags & ~mask);
    }

    final boolean hasFlags(short mask) {
        return (this.flags & mask) != 0;
    }

    public final void setKind(short kind) {
        this.kind = kind;
    }
}
