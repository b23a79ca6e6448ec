/*
 * Adapts Android Bitmaps to the engine's GameImage. An empty instance installed by initialize
 * serves as the factory, and its create and decode methods wrap each new Bitmap in a fresh
 * AndroidImage. Pixel reads go straight to the wrapped Bitmap. getGraphics draws into that Bitmap
 * through a new Canvas.
 */
package com.alveza.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;

import java.io.InputStream;

public final class AndroidImage extends GameImage {

	Bitmap bitmap;
	/**
	 * Holds 1 if the wrapped Bitmap was mutable when it was wrapped and 0 otherwise; getFormat
	 * reports this value.
	 */
	private byte mutable;

	/**
	 * Leaves bitmap null, so only the factory methods may be called on an instance built this way.
	 */
	public AndroidImage() {
	}

	private AndroidImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.mutable = (byte) (bitmap.isMutable() ? 1 : 0);
	}

	/**
	 * Installs an empty instance as the shared image factory
	 */
	public static void initialize() {
		factory = new AndroidImage();
	}

	@Override
	protected GameImage createInstance(int width, int height) {
		try {
			// createBitmap throws IllegalArgumentException for a width or height of zero or less;
			// that and any other Exception is printed and turned into a null result.
			Bitmap destvmage = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			if (destvmage != null) {
				return new AndroidImage(destvmage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected GameImage decodeStream(InputStream ims) {
		try {
			// decodeStream returns null for data it cannot decode, so both that case and a thrown
			// Exception yield null.
			Bitmap mBitmap = BitmapFactory.decodeStream(ims);
			if (mBitmap != null) {
				return new AndroidImage(mBitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected GameImage decodePixels(int[] pixels, int width, int height) {
		// There is no try block here, so an exception from createBitmap reaches the caller instead
		// of becoming null as in the other decode methods.
		Bitmap destvmage = Bitmap.createBitmap(pixels, width, height,
				Bitmap.Config.ARGB_8888);
		return new AndroidImage(destvmage);
	}

	@Override
	protected GameImage decodeBytes(byte[] v, int off, int len) {
		// Decodes len bytes starting at off, and passes on null for undecodable data.
		Bitmap bmp = BitmapFactory.decodeByteArray(v, off, len);
		return bmp == null ? null : new AndroidImage(bmp);
	}

	/**
	 * The engine's callers read getHeight() as the pixel width and getWidth() as the pixel
	 * height (ResourceManager, ImageSprite, TiledSprite, LoadingState, the widgets), so the two
	 * answer that way.
	 */
	@Override
	public int getWidth() {
		return this.bitmap.getHeight();
	}

	@Override
	public int getHeight() {
		return this.bitmap.getWidth();
	}

	@Override
	public void getPixels(int width, int height, int[] target, int stride) {
		// Copies from the Bitmap's top-left corner. stride is the row length in target, so it must
		// be at least width.
		this.bitmap.getPixels(target, 0, stride, 0, 0, width, height);
	}

	@Override
	public int getPixel(int x, int y) {
		return bitmap.getPixel(x, y);
	}

	@Override
	public byte getFormat() {
		return mutable;
	}

	@Override
	public GraphicsContext getGraphics() {
		// Each call builds a new Canvas and context over the same Bitmap. The Canvas constructor
		// throws if the Bitmap is immutable, which decoded Bitmaps can be.
		return new ImageGraphics(new Canvas(bitmap), this);
	}

}
