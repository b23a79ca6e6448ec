/*
 * Draws a Screen directly onto the SurfaceView's surface with no scaling, using the display's
 * pixel size as its own size. attach must run before render because it captures the SurfaceHolder
 * and that size; detach drops the holder.
 */
package com.alveza.android.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alveza.engine.Screen;
import com.alveza.util.Point2;

public final class DirectScreenViewport extends Viewport {
	private CanvasGraphics scene = new CanvasGraphics(null);
	private SurfaceHolder holder;
	private Rect clipBounds = new Rect();
	private int width;
	private int height;
	
	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final void attach(GameRenderer renderer) {
		SurfaceView surfaceView = renderer.getSurfaceView();
		Display display = renderer.getActivity().getWindowManager().getDefaultDisplay();
		this.holder = surfaceView.getHolder();
		width = display.getWidth();
		height = display.getHeight();
		Log.d("DirectScreenViewport", width + "/" + height);
	}

	@Override
	public final void render(Screen screen, int width, int height) {
		clipBounds.set(0, 0, 0 + width, 0 + height);
		// lockCanvas returns null when the surface isn't ready, and the frame is then skipped.
		Canvas canvas = holder.lockCanvas(clipBounds);
		if (canvas != null) {
			try {
				// Intersecting with the frame bounds keeps drawing within
				// the frame size given to render.
				canvas.clipRect(clipBounds);
				scene.setCanvas(canvas);
				screen.draw(scene);
			}  finally {
				// Posting in finally releases the surface lock even if screen.draw throws, so the
				// next lockCanvas can succeed.
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public final void transformPoint(Point2 in, Point2 out) {
		// Viewport pixels equal display pixels here, so points pass through unchanged.
		out.copyFrom(in);
	}

	@Override
	public final int getHeight() {
		return height;
	}

	@Override
	public final void detach() {
		holder = null;
	}
}
