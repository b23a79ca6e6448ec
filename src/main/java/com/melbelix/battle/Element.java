/*
 * Base for drawable battle pieces with a position, a parent link and a visible flag, plus a shared
 * static pool of Command objects. Commands are taken with obtain and returned with recycle, both
 * locked on the pool. draw renders the chain of ancestors around this element, while drawSelf and
 * update are hooks for subclasses.
 */
package com.melbelix.battle;

import com.melbelix.entity.GameRole;
import com.alveza.engine.GraphicsContext;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ObjectList;
import com.alveza.util.Point2;

public class Element {
    static ObjectList pool = new ArrayBackedList();
    static byte poolLimit = 30;
    protected GameRole target;
    protected Element parent;
    Point2 position;
    private boolean visible;

    {
        position = new Point2();
        visible = true;
    }

    public static void beginMove() {
    }

    static Command obtain() {
        synchronized (pool) {
            // Reuses the last pooled Command, or creates one when the pool is empty.
            return (Command) (pool.isEmpty() ? new Command() : pool.removeAt(pool.size() - 1));
        }

    }

    static void recycle(Command element) {
        synchronized (pool) {
            // Once the pool holds poolLimit (30) commands, a recycled Command is dropped instead
            // of stored.
            if (pool.size() < poolLimit) {
                pool.addLast(element);
            }
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getX() {
        return position.xCoord;
    }

    public final int getY() {
        return position.yCoord;
    }

    public void setPosition(int x, int y) {
        position.moveTo(x, y);
    }

    public final void setParent(Element parent) {
        this.parent = parent;
    }

    /**
     * Each ancestor is drawn with the context shifted by its offset from this element; with the
     * parent at (100,50) and this at (40,20) the shift is (60,30), and it is undone after each
     * drawSelf.
     */
    public void draw(GraphicsContext graphics) {
        for (Element thisParent = parent; thisParent != null; thisParent = thisParent.parent) {
            int dx = thisParent.position.xCoord - this.position.xCoord;
            int dy = thisParent.position.yCoord - this.position.yCoord;

            graphics.translate(dx, dy);
            thisParent.drawSelf(graphics);
            graphics.translate(-dx, -dy);
        }
    }

    public void update() {
    }

    public final void setPosition(Point2 point) {
        setPosition(point.xCoord, point.yCoord);
    }

    public void drawSelf(GraphicsContext graphics) {
    }
}
