/*
 * Empty marker type; ModeManager creates one instance and returns it from getSentinel.
 */
package com.alveza.ui;

public final class Sentinel
{
}
