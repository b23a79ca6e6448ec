/*
 * Declares setters for a maximum width and for word wrapping.
 */
package com.alveza.ui;

public abstract interface Controllable
{
	public abstract void setMaxWidth(int priorityValue);
	
	public abstract void setWordWrap(boolean enable2);
}
