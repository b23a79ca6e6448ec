/*
 * Holds one value of an int kind, stored as an int that a later double can override, with a
 * from/to pair where -1 means no range.
 */
package com.alveza.i.state;

final class Tracker 
{
	int kind;
	
	private double numeric;
	private boolean numericSet;
	
	int value;
	int flags;
	int from, to;

	public final double getValue() 
	{
		// After setNumeric, the int value is ignored until init clears the flag.
		return numericSet ? numeric : value;
	}

	public final void setNumeric(final double value) {
		this.numeric = value;
		numericSet = true;
	}

	final void init(final int kind, final int value) 
	{
		this.kind = kind;
		this.value = value;
		this.numericSet = false;
		// Setting both ends to -1 makes isRanged false, and for kind 5 it makes isTerminal true.
		this.from = this.to = -1;
	}
	
	public final void copyFrom(final Tracker t) 
	{
		this.kind = t.kind;
		this.numeric = t.numeric;
		this.numericSet = t.numericSet;
		this.value = t.value;
		// flags is copied here, but init never resets it.
		this.flags = t.flags;
		this.from = t.from;
		this.to = t.to;
	}
	
	final boolean isRanged() {
		return from != to;
	}

	// kind 5 with no range set
	final boolean isTerminal() {
		return (kind == 5) && (from == -1) && (to == -1);
	}
}
