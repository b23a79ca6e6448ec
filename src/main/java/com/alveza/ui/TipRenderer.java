/*
 * Abstract base whose subclasses paint a given component with a supplied graphics context.
 */
package com.alveza.ui;

import com.alveza.engine.GraphicsContext;

public abstract class TipRenderer
{
	public abstract void paintChild(Component2 component, GraphicsContext g);
}
