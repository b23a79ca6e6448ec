/*
 * Named byte-array storage reached through a singleton that a platform subclass registers with
 * setInstance.
 */
package com.alveza.storage;

import java.io.IOException;

public abstract class DataStore {
	private static DataStore instance;

	protected DataStore() {
	}

	protected static void setInstance(DataStore newInstance) {
		instance = newInstance;
	}

	public static DataStore getInstance() {
		return instance;
	}

	public abstract boolean exists(String name);

	public abstract byte[] load(String name);

	public final void save(String name, byte[] data) throws IOException {
		// Saves the whole array by passing its full length; null data throws NullPointerException.
		save(name, data, data.length);
	}

	public abstract void save(String name, byte[] data, int length)
			throws IOException;
}
