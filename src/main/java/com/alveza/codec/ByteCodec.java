package com.alveza.codec;

/**
 * A byte codec transforms byte arrays.
 */
public abstract class ByteCodec {
	/**
	 * The global instance.
	 */
 	private static ByteCodec instance;
 	
 	/**
 	 * Initializes this object.
 	 */
	protected ByteCodec() {	
		// empty
	}
	
	/** Sets the current instance.
	 * @param instance the instance.
	 */
	protected static void setInstance(final ByteCodec instance) {
		// This replaces any earlier instance, and a null argument clears it.
		ByteCodec.instance = instance;
	}
	
	/**
	 * Returns the current byte codec instance. Can return null.
	 * @return the byte codec instance or null.
	 */
	public static ByteCodec getInstance() {
		// This stays null until a subclass or a class in this package calls setInstance.
		return instance;
	}
	
	/**
	 * The transform function.
	 * @param input the transform bytes input
	 * @return the output
	 */
	public abstract byte[] transform(byte[] input);

	/**
	 * The transform function that uses the given key.
	 * @param input the transform bytes input
	 * @param key the transform key
	 * @return the output
	 */
	public abstract byte[] transformWithKey(byte[] input, int key);
}
