/*
 * Holds a named, indexed rectangular region of the map, with entry and exit tables of ids and
 * names, a visibility flag, a two-bit flag set and an optional list of listeners. readFrom fills
 * every field from a bit stream and passes the bounds through setBounds, which tells the observing
 * MapDriver about real changes. notifyEnter and notifyExit pass an entity event to each registered
 * AreaListener, catching and printing whatever a listener throws so the remaining listeners still
 * run.
 */
package com.alveza.map;

import com.alveza.util.BitStream;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ListNode;
import com.alveza.util.Rect2;

import java.io.IOException;

/**
 * This class provides descriptions for regions.
 *
 */
public class MapArea {
    /**
     * Receives bounds-change callbacks; when null, setBounds only updates the rectangle.
     */
    MapDriver observer;
    public short[] enterIds;
    public short[] exitIds;
    public String[] enterNames;
    public String[] exitNames;
    String name;
    int index;
    /**
     * Created by the first addListener call, so it stays null for areas that never get a listener.
     */
    LinkedObjectList listeners;
    byte kind;
    private byte flags;
    private boolean visible;
    Rect2 bounds;

    public MapArea() {
        visible = true;
        bounds = new Rect2();
    }

    final void clearFlags() {
        // Clears only the low two bits; for example, flags 7 becomes 4.
        flags &= ~3;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setBounds(int x, int y, int width, int height) {
        // An unchanged rectangle skips both the update and the callback. The old values are copied
        // first because set changes bounds in place.
        if (!bounds.equalsBounds(x, y, width, height)) {
            int oldx = bounds.x;
            int oldy = bounds.y;
            int oldw = bounds.width;
            int oldh = bounds.height;
            bounds.set(x, y, width, height);
            if (observer != null) {
                observer.onAreaBoundsChanged(this, oldx, oldy, oldw);
            }
        }
    }

    public final void addListener(AreaListener listener) {
        if (listeners == null) {
            listeners = new LinkedObjectList();
        }
        listeners.addLast(listener);
    }

    final void notifyEnter(MapObject entity) {
        if (listeners != null) {
            ListNode sentinel = listeners.getSentinel();
            // Walks from the sentinel's previous node back round to the sentinel. The next node is
            // fetched before the callback, so the walk does not depend on the current node after
            // the listener has run.
            ListNode cur = sentinel.getPrev();
            while (cur != sentinel) {
                AreaListener l = (AreaListener) cur.getValue();
                cur = cur.getPrev();
                try {
                    l.onEnter(this, entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads, in order: the name, a 32-bit index, one visibility bit, 16-bit x, y, width and
     * height, then two tables. Each table starts with an 8-bit count (0 to 255) of pairs, each a
     * 16-bit id plus a string. Fields are assigned only after every read succeeds, so an
     * IOException leaves the area unchanged.
     */
    protected final void readFrom(BitStream stream) throws IOException {
        final String name = stream.readString();
        final int index = stream.readBits(32);
        final boolean visible = stream.readBits(1) == 1 ? true : false;
        final int xp = stream.readBits(16);
        final int yp = stream.readBits(16);
        final int wp = stream.readBits(16);
        final int hp = stream.readBits(16);
        final short[] tileIds = new short[stream.readBits(8)];
        final String[] tileNames = new String[tileIds.length];
        for (int i = 0; i < tileIds.length; i++) {
            // The cast wraps ids above 32767 to negative values; for example, 40000 becomes
            // -25536.
            tileIds[i] = (short) stream.readBits(16);
            tileNames[i] = stream.readString();
        }
        final short[] extraIds = new short[stream.readBits(8)];
        final String[] extraNames = new String[extraIds.length];
        for (int i = 0; i < extraIds.length; i++) {
            extraIds[i] = (short) stream.readBits(16);
            extraNames[i] = stream.readString();
        }
        this.enterIds = tileIds;
        this.enterNames = tileNames;
        this.exitIds = extraIds;
        this.exitNames = extraNames;
        this.setBounds(xp, yp, wp, hp);
        this.setIndex(index);
        this.name = name;
        this.setEnabled(visible);
    }

    public final void setEnabled(boolean visible) {
        this.visible = visible;
    }

    public final int getX() {
        return bounds.x;
    }

    final void notifyExit(MapObject entity) {
        if (listeners != null) {
            ListNode sentinel = listeners.getSentinel();
            ListNode cur = sentinel.getPrev();
            while (cur != sentinel) {
                AreaListener l = (AreaListener) cur.getValue();
                cur = cur.getPrev();
                try {
                    l.onExit(this, entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    final boolean hasFlag(byte flags) {
        // True only when every bit of the mask is set: with flags 1, hasFlag(3) is false, and a
        // mask of 0 always gives true.
        return (this.flags & flags) == flags;
    }

    public final boolean removeListener(AreaListener listener) {
        // Returns false when no listener was ever added.
        return listeners == null ? false : listeners.remove(listener);
    }

    public final int getY() {
        return bounds.y;
    }

    final void setFlag(byte flag) {
        this.flags |= flag;
    }

    public final int getWidth() {
        return bounds.width;
    }

    public final int getHeight() {
        return bounds.height;
    }

    public final int getIndex() {
        return index;
    }

    public final boolean isEnabled() {
        return visible;
    }
}
