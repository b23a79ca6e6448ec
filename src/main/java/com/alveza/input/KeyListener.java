/*
 * Processes key state per tick and answers pressed, released and held queries.
 */
package com.alveza.input;

public interface KeyListener {
	public boolean processKeys(KeyState keyState, int tickInterval);
	public boolean isPressed(byte keyCode);
	public boolean isReleased(byte keyCode);
	public boolean isHeld(byte keyCode);
}
