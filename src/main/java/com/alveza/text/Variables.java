package com.alveza.text;

import java.util.Hashtable;

/**
 * The text variables that StreamUtil.expandVariables puts in for "${name}". Names are matched
 * without regard to case; the game defines them (ItemTooltipHelper's %-variables).
 */
public final class Variables {

	private static final Hashtable values = new Hashtable();

	private Variables() {
	}

	public static void define(String name, String value) {
		String key = name.toLowerCase();
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * @return the value of name, or null when it is not defined
	 */
	public static String lookup(String name) {
		return (String) values.get(name.toLowerCase());
	}
}
