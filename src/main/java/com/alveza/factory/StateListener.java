package com.alveza.factory;

/**
 * Receives notifications when resources are added, removed or changed.
 */
public interface StateListener {
	public void onAdded(Resource newState);
	public void onRemoved(Resource oldState);
	public void onChanged(Resource newState);
}
