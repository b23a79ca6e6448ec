/*
 * Handles pointer press, release, hover and move at given coordinates, each returning a boolean.
 */
package com.alveza.input;

public interface PointerListener {
	public boolean onPress(int mouseX, int mouseY);
	public boolean onRelease(int mouseX, int mouseY);
	public boolean onHover(int mouseX, int mouseY);
	public boolean onMove(int mouseX, int mouseY);
}
