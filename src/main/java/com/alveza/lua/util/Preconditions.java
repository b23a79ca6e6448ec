package com.alveza.lua.util;

/**
 * Argument checks of the Java functions called from scripts.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Throws with the message when the condition is false; the script run reports it as its error.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException(message);
        }
    }
}
