/*
 * A CanvasGraphics that draws on a Canvas over an AndroidImage's Bitmap and keeps that Bitmap in
 * target.
 */
package com.alveza.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class ImageGraphics extends CanvasGraphics {

	private Bitmap target;

	public ImageGraphics(Canvas canvas, AndroidImage image) {
		super(canvas);
		this.target = image.bitmap;
	}

}
