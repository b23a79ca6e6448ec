package com.melbelix.battle;

import com.melbelix.entity.Unit;
import com.alveza.graphics.Graphics;
import com.alveza.util.ObjectList;
import com.alveza.util.Point;

/**
 * Base for drawable battle items that have a position and an optional parent chain.
 */
public class Element {
    /**
     * Shared by all threads through the synchronized blocks. It holds recycled Command objects,
     * capped at poolLimit.
     */
    static ObjectList pool = new ObjectList();
    static byte poolLimit = 30;
    protected Unit target;
    protected Element parent;
    Point position;
    private boolean visible;

    {
        position = new Point();
        visible = true;
    }

    public static void reset() {
    }

    static Command obtain() {
        synchronized (pool) {
            // Reuses the last pooled Command, or makes a new one when the pool is empty.
            return (Command) (pool.isEmpty() ? new Command() : pool.removeAt(pool.size() - 1));
        }

    }

    static void recycle(Command element) {
        synchronized (pool) {
            // Once the pool is full, the Command is dropped instead of pooled.
            if (pool.size() < poolLimit) {
                pool.add(element);
            }
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getX() {
        return position.x;
    }

    public final int getY() {
        return position.y;
    }

    public void setPosition(int x, int y) {
        position.set(x, y);
    }

    public final void setParent(Element parent) {
        this.parent = parent;
    }

    public void draw(Graphics graphics) {
        // Draws every ancestor but not this element. Each shift by the parent-minus-own offset is
        // undone, so the caller's translation is unchanged.
        for (Element thisParent = parent; thisParent != null; thisParent = thisParent.parent) {
            int dx = thisParent.position.x - this.position.x;
            int dy = thisParent.position.y - this.position.y;

            graphics.translate(dx, dy);
            thisParent.drawSelf(graphics);
            graphics.translate(-dx, -dy);
        }
    }

    public void update() {
    }

    public final void setPosition(Point point) {
        setPosition(point.x, point.y);
    }

    public void drawSelf(Graphics graphics) {
    }
}
