/*
 * Task callback bound to a LoginState that dismisses its tip when the executed task is that
 * state's tip timer; it always returns false.
 */
package com.melbelix.o.a.splash;

import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

final class ButtonListener implements TaskAction {
	@Override
	public final boolean execute(StateHolder task) {
		if (task == LoginState.getTipTimer(this.owner)) {
			LoginState.dismissTip(this.owner);
		}
		return false;
	}

	ButtonListener(LoginState owner) {
		this.owner = owner;
	}

	final LoginState owner;
}
