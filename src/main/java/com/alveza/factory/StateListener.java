/*
 * Callbacks for a Player being added, removed or changed.
 */
package com.alveza.factory;

public interface StateListener {
	public void onAdded(Player newState);
	public void onRemoved(Player oldState);
	public void onChanged(Player newState);
}
