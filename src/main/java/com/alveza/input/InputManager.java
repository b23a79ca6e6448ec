/*
 * Registered singleton that hands out dispatchers; the base createDispatcher returns null unless a
 * subclass overrides it.
 */
package com.alveza.input;

public abstract class InputManager {
	private static InputManager instance;

	protected static void setInstance(InputManager manager) {
		instance = manager;
	}
	
	public static InputDispatcher getDispatcher() {
		return instance.createDispatcher();
	}

	protected InputDispatcher createDispatcher() {
		return null;
	}
}
