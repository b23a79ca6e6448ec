/*
 * Stores a position and size in an Insets record and paints nothing for a child; the four-int
 * constructor runs the no-argument one, then stores the bounds through setBounds.
 */
package com.alveza.ui;

import com.alveza.engine.GraphicsContext;

public class Frame extends TipRenderer
{
	public Frame()
	{
	}

	public Frame(int x, int y, int width, int height)
	{
		this();
		setBounds(x, y, width, height);
	}
	
	protected Insets bounds = new Insets();

	public int getX()
	{
		return this.bounds.insetLeft;
	}

	public int getY()
	{
		return this.bounds.insetTop;
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{
		bounds.setInsets(x, y, width, height);
	}
	
	@Override
	public void paintChild(Component2 component, GraphicsContext g)
	{
		
	}

	public int getWidth()
	{
		return this.bounds.insetBottom;
	}

	public int getHeight()
	{
		return this.bounds.insetRight;
	}
}
