package com.alveza.lua.runtime;

/**
 * A Java function callable from a script. It reads its arguments from args, pushes its results
 * there and returns how many of the last pushed values the script receives.
 */
public interface Function {
    int invoke(Arguments args, int nArgs);
}
