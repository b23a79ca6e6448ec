/*
 * Renders a Screen into an off-screen bitmap of a fixed logical size, then stretches that bitmap
 * onto the display's surface with filtering. attach must run before render or transformPoint. It
 * takes the holder, allocates the buffer and derives the scales as logical size over display size.
 * detach releases the buffer objects. Input points are mapped from display to logical coordinates
 * by multiplying by the scales.
 */
package com.alveza.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alveza.engine.Screen;
import com.alveza.util.Point2;

public final class ScaleScreenViewport extends Viewport {
	private CanvasGraphics scene;
	private SurfaceHolder holder;
	private Canvas bufferCanvas;
	private Bitmap buffer;
	private Rect srcRect;
	private Rect dstRect;
	private Paint paint;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Logical pixels per display pixel; for example, 320 logical on a 640-wide display gives 0.5.
	 */
	private float scaleX;
	private float scaleY;
	private int width;
	private int height;

	public ScaleScreenViewport(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final void attach(GameRenderer renderer) {
		SurfaceView surfaceView = renderer.getSurfaceView();
		Display display = renderer.getActivity().getWindowManager()
				.getDefaultDisplay();
		this.holder = surfaceView.getHolder();

		buffer = Bitmap.createBitmap(this.width, this.height,
				Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas(buffer);
		scene = new CanvasGraphics(bufferCanvas);
		srcRect = new Rect();
		dstRect = new Rect();
		paint = new Paint();
		paint.setFilterBitmap(true);

		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		scaleX = (float) width / screenWidth;
		scaleY = (float) height / screenHeight;
		Log.d("ScaleScreenViewport", this.screenWidth + "/" + this.screenHeight);
	}

	@Override
	public final void render(Screen gameScreen, int w, int h) {
		srcRect.set(0, 0, 0 + w, 0 + h);
		scene.reset();
		// reset() unwound the clip, so this limits each frame to the size passed to render.
		bufferCanvas.clipRect(srcRect);
		gameScreen.draw(scene);
		// Dividing by the scale maps the logical rectangle to display pixels, so a 320-wide frame
		// at scaleX 0.5 becomes 640 wide; the casts truncate.
		dstRect.left = (int) (srcRect.left / scaleX);
		dstRect.right = (int) (srcRect.right / scaleX);
		dstRect.top = (int) (srcRect.top / scaleY);
		dstRect.bottom = (int) (srcRect.bottom / scaleY);
		// Only the destination area is locked; if the canvas is null the buffer is still drawn,
		// but this frame is not shown.
		Canvas canvas = holder.lockCanvas(dstRect);
		if (canvas != null) {
			canvas.drawBitmap(buffer, srcRect, dstRect, paint);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public final void transformPoint(Point2 in, Point2 out) {
		// Example: a touch at display x 600 with scaleX 0.5 maps to logical x 300, truncated
		// toward zero.
		out.xCoord = (int) (in.xCoord * scaleX);
		out.yCoord = (int) (in.yCoord * scaleY);
	}

	@Override
	public final int getHeight() {
		return height;
	}

	@Override
	public final void detach() {
		scene = null;
		bufferCanvas = null;
		buffer = null;
		srcRect = null;
		dstRect = null;
	}
}
