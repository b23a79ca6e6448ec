package com.alveza.engine;

/**
 * Marker interface for objects handed to GameEngine.recycle.
 */
public interface Poolable {
}
