/*
 * Accepts the key and pointer listeners that receive input.
 */
package com.alveza.input;

public abstract class InputDispatcher {
	public abstract void setKeyListener(KeyListener keyListener);
	public abstract void setPointerListener(PointerListener pointerListener);
}
