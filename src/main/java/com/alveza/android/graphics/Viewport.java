/*
 * Puts a Screen on the device: it is attached to a GameRenderer, renders frames, reports its
 * logical size and maps display points into its own coordinates.
 */
package com.alveza.android.graphics;

import com.alveza.engine.Screen;
import com.alveza.util.Point2;

public abstract class Viewport {
	public abstract int getHeight();
	public abstract int getWidth();
	public abstract void attach(GameRenderer gameRenderer);
	public abstract void detach();
	public abstract void render(Screen screen, int w, int h);
	public abstract void transformPoint(Point2 previousPoint, Point2 transformedPoint);
}
