package com.alveza.input;

/**
 * Holds the raw key values.
 */
public final class KeyState {
	/**
	 * Null until assigned; nothing in this class allocates it.
	 */
	public byte[] keys;
}
