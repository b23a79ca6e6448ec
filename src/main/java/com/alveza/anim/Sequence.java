/*
 * Ordered frames with per-frame durations; index is the frame WeakTicker advances during playback.
 */
package com.alveza.anim;

/**
 * 篇.
 */
public final class Sequence {
    int[] durations;
    Frame[] frames;
    short index;
    String name;
    int speed = 100;

    final boolean isAtEnd() {
	return index == frames.length - 1;
    }

    public final int getDuration() {
	return durations[index];
    }
}
