/*
 * Engine-queue task that advances an AnimPlayer's frame, holding it weakly and returning false
 * once it is gone. Each run wraps the index to 0 past the end, fires callbacks, and sets priority
 * to the new frame's duration.
 */
package com.alveza.anim;

import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

import java.lang.ref.WeakReference;

final class WeakTicker implements TaskAction {
    WeakReference owner;

    public WeakTicker(AnimPlayer player) {
	super();
	owner = new WeakReference(player);
    }

    @Override
    public final boolean execute(StateHolder task) {
	AnimPlayer p = (AnimPlayer) owner.get();
	if (p == null) {
	    return false;
	}
	p.current.index++;
	if (p.current.index >= p.current.frames.length) {
	    p.current.index = 0;
	}

	// With a one-frame sequence the index is 0 and also the last frame on every tick, so both
	// callbacks fire.
	if (p.current.isAtEnd()) {
	    AnimPlayer.fireFrameChanged(p);
	}
	if (p.current.index == 0) {
	    AnimPlayer.notifyStopped(p);
	}

	task.priority = p.current.getDuration();

	if (!p.isLooping() && p.current.isAtEnd()) {
	    AnimPlayer.clearPlaying(p);
	    return false;
	}

	return true;
    }

    @Override
    public final String toString() {
	return "Ani.Helper@" + hashCode();
    }

}
