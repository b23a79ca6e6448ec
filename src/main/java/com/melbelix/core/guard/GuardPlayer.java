/*
 * AnimPlayer variant that stubs some lookups and can freeze image loading. replaceImage always
 * returns 0, and findSequence returns a counter that is 0 until recalculateBounds sets it to 1.
 * block stops later mirror changes, and fireStopped makes scheduleLoad, loadImages and
 * unloadImages do nothing, though reload still loads through the parent. copy carries the counter
 * and the blocked flag but not locked, so a copy starts unlocked.
 */
package com.melbelix.core.guard;

import com.alveza.anim.AnimPlayer;

public final class GuardPlayer extends AnimPlayer {
    private int count = 0;
    private boolean blocked = false;
    private boolean locked = false;

    @Override
    public final int replaceImage(byte stateHint, int replacementId) {
        return 0;
    }

    @Override
    public final int findSequence(String name) {
        return this.count;
    }

    public final void fireStopped() {
        this.locked = true;
    }

    @Override
    public final void setMirrorX(boolean mirror) {
        if (!this.blocked) {
            super.setMirrorX(mirror);
        }
    }

    public final void recalculateBounds() {
        this.count = 1;
    }

    public final void block() {
        this.blocked = true;
    }

    public final void reload() {
        super.loadImages();
    }

    @Override
    public final void scheduleLoad() {
        if (!this.locked) {
            super.scheduleLoad();
        }
    }

    @Override
    public final void loadImages() {
        if (!this.locked) {
            super.loadImages();
        }
    }

    @Override
    public final void unloadImages() {
        if (!this.locked) {
            super.unloadImages();
        }
    }

    @Override
    public final AnimPlayer copy() {
        GuardPlayer copy = new GuardPlayer();
        copy.count = this.count;
        copy.blocked = this.blocked;
        return copyTo(copy);
    }
}
