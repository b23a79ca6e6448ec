/*
 * Paints an AnimPlayer image for a component, shifted by a fixed offset and optionally centred.
 */
package com.alveza.ui;

import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GraphicsContext;

public final class ImageView2 extends Frame
{
	protected AnimPlayer image;
	private int offsetX;
	private int offsetY;
	
	boolean centered;

	public final void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	public final void setImage(AnimPlayer image)
	{
		this.image = image;
	}

	@Override
	public final void paintChild(Component2 component, GraphicsContext g)
	{
		g.translate(offsetX, offsetY);
		
		if (centered)
		{
			// The subtraction binds before the shift, so width 100 and image right edge 40 draw at
			// 30.
			image.drawAt(g, component.width - image.getBoundsRight() >> 1, component.height - image.getBoundsBottom() >> 1);
		}
		else
		{
			image.draw(g);
		}
		
		// Undoing the translation leaves the graphics context as it was for later painting.
		g.translate(-offsetX, -offsetY);
	}

	public final void uncenter()
	{
		centered = false;
	}
}
