/*
 * Base for screens driven from outside: subclasses supply update, render and the show, hide and
 * enter hooks, while the base holds a parent link and a started flag that markStarted sets and
 * nothing here clears.
 */
package com.melbelix.core;

import com.alveza.engine.GraphicsContext;

public abstract class Scene {
    private boolean started = false;
    private Scene parent = null;

    public abstract void update();

    public final void setParent(Scene parent) {
        this.parent = parent;
    }

    public abstract void render(GraphicsContext context);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void onEnter();

    public final Scene getParent() {
        return this.parent;
    }

    public final boolean isStarted() {
        return this.started;
    }

    public final void markStarted() {
        this.started = true;
    }
}
