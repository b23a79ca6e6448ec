/*
 * Records one draw request for a map object. For objects whose isDynamic flag is set, it stores
 * only an offset; for the others, it stores a region with a size and an inner offset. It also
 * holds a layer and an insertion order that compare uses for sorting. bind and bindSized each
 * throw if the target's flag does not match the form being recorded, so the fields render reads
 * match the flag as it was at binding time.
 */
package com.alveza.map;

import com.alveza.engine.GraphicsContext;
import com.alveza.messages.Messages;
import com.alveza.util.ThreeWayComparator;

final class SpriteEntry implements ThreeWayComparator {
    MapObject target;
    private int order;
    private int layer;
    private int x;
    private int y;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;

    public SpriteEntry() {
    }

    /**
     * The order and layer are set separately from bind and bindSized, so they must be assigned
     * before entries are sorted.
     */
    static void setOrder(SpriteEntry entry, int order) {
        entry.order = order;
    }

    static void setLayer(SpriteEntry entry, int layer) {
        entry.layer = layer;
    }

    // Orders by tile id, then layer, then insertion order.
    @Override
    public final int compare(Object a, Object b, int c) {
        SpriteEntry entryA = (SpriteEntry) a;
        SpriteEntry entryB = (SpriteEntry) b;
        int result = MapManagerImpl.difference(entryA.target.getTileId(), entryB.target.getTileId());
        if (result == 0) {
            // Entries with the same tile id fall back to the layer and then the order; for
            // example, layer 2 sorts before layer 3 whatever their orders, and equal layer and
            // order compare as 0.
            if (entryA.layer < entryB.layer) {
                result = -1;
            } else if (entryA.layer > entryB.layer) {
                result = 1;
            } else if (entryA.order < entryB.order) {
                result = -1;
            } else if (entryA.order > entryB.order) {
                result = 1;
            } else {
                result = 0;
            }
        }
        return result;
    }

    // Selected objects are drawn whole at the offset; others through renderRegion.
    final void render(GraphicsContext g) {
        if (target.isDynamic()) {
            // The translation is undone in finally, so an exception from render does not leave the
            // context shifted for later entries.
            g.translate(x, y);
            try {
                target.render(g);
            } finally {
                g.translate(-x, -y);
            }
        } else {
            target.renderRegion(g, x, y, width, height, offsetX, offsetY);
        }
    }

    final void bind(MapObject target, int x, int y) {
        if (!target.isDynamic()) {
            throw new RuntimeException(Messages.translate("UEMapManagerImpl.6"));
        }

        // Width, height and offsets from any earlier binding are left in place; the dynamic path
        // of render never reads them.
        this.target = target;
        this.x = x;
        this.y = y;
    }

    final void bindSized(MapObject target, int x, int y, int width, int height, int offsetX, int offsetY) {
        if (target.isDynamic()) {
            throw new RuntimeException(Messages.translate("UEMapManagerImpl.5"));
        }

        this.target = target;
        this.x = x;
        this.y = y;
        this.offsetY = offsetY;
        this.offsetX = offsetX;
        this.width = width;
        this.height = height;
    }
}
