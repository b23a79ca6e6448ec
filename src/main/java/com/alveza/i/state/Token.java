/*
 * Holds a label, weight and count; construction is private.
 */
package com.alveza.i.state;

final class Token {
	String label;
	double weight;
	int count;

	private Token() {
	}
}
