/*
 * Android input manager that owns one InputController, created by the constructor.
 * createDispatcher and getController both return that same instance, so only one timer task is
 * submitted per manager.
 */
package com.alveza.android.input;

import com.alveza.input.InputDispatcher;

public final class InputManager extends com.alveza.input.InputManager {
	private InputController controller;
	public InputManager() {
		this.createDispatcher();
	}
	
	public static void register(InputManager inputManager) {
		com.alveza.input.InputManager.setInstance(inputManager);
	}	
	
	@Override
	protected final InputDispatcher createDispatcher() {
		if (this.controller==null)
			this.controller = new InputController();
		return this.controller;
	}
	
	public final InputController getController() {
		if (this.controller==null)
			this.controller = new InputController();
		return this.controller;		
	}
}
