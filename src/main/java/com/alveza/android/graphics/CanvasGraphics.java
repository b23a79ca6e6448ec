/*
 * Implements the engine's GraphicsContext on an Android Canvas. Three Paints (stroke, fill,
 * fill-and-stroke) carry the current color and alpha, and setColor and setAlpha also push these
 * into the current font's Paint so that text matches shapes. Shape calls draw straight onto the
 * canvas. Image calls shift by anchor bits and, for a nonzero transform code, apply a mirror or
 * rotation matrix from buildTransform, then restore the canvas. Scratch objects such as
 * clipBounds, rectF and matrix are reused across calls, and most public methods synchronize on
 * this instance.
 */
package com.alveza.android.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.util.Rect2;

public class CanvasGraphics extends GraphicsContext {

	/**
	 * Package-visible so that AndroidFont.drawString can draw text on it directly.
	 */
	Canvas canvas;

	private float[] points;
	private Path path;
	private RectF rectF;
	private Matrix matrix;
	private Matrix matrixSave;
	private Paint dstStrokePaint;
	private Paint dstFillStrokePaint;
	private Paint dstFillPaint;
	protected Rect dstRect;
	/**
	 * Shared scratch Rect: getClip* and transform fill it from the canvas, and
	 * drawImageTransformed reuses it as the source rectangle, so its contents hold only until the
	 * next such call.
	 */
	protected Rect clipBounds;

	private int color;
	private int alpha;

	static {
		enabled = true;
		// Runs once at class load, so a system font already exists when the constructor calls
		// setFont(defaultFont).
		defaultFont = TextFont.create("system");
	}

	public CanvasGraphics(Canvas canvas) {
		super();

		this.dstStrokePaint = new Paint();
		dstStrokePaint.setColor(0xffffffff);
		dstStrokePaint.setStyle(Paint.Style.STROKE);

		this.dstFillPaint = new Paint();
		dstFillPaint.setColor(0xffffffff);
		dstFillPaint.setStyle(Paint.Style.FILL);

		this.dstFillStrokePaint = new Paint();
		dstFillStrokePaint.setColor(0xffffffff);
		dstFillStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);

		path = new Path();
		rectF = new RectF();
		clipBounds = new Rect();
		dstRect = new Rect();
		matrixSave = new Matrix();
		matrix = new Matrix();
		points = new float[12];

		// Seeded with values that differ from what setColor(0) and setAlpha(0xff) produce below,
		// so both skip-if-unchanged checks fail and every paint really gets updated.
		color = 0x00ffffff;
		alpha = 0x00;

		// The font is set first because setColor and setAlpha also write into the font's Paint.
		setFont(defaultFont);
		setColor(0x00000000);
		setAlpha(0xff);

		setCanvas(canvas);
	}

	// anchor bits 8 and 1 shift horizontally
	private static int horizontalAnchorOffset(int anchor, int width) {
		// Bit 8 takes precedence over bit 1. Centering uses an arithmetic shift, so a width of 5
		// gives -3, not -2.
		if ((anchor & 8) != 0) {
			return (-width);
		} else if ((anchor & 1) != 0) {
			return ((-width) >> 1);
		} else {
			return 0;
		}
	}

	// anchor bits 0x20 and 2 shift vertically
	private static int verticalAnchorOffset(int anchor, int height) {
		// Bit 0x20 takes precedence over bit 2, with the same rounding as the horizontal case.
		if ((anchor & 0x20) != 0) {
			return (-height);
		} else if ((anchor & 2) != 0) {
			return ((-height) >> 1);
		} else {
			return 0;
		}
	}

	/**
	 * Returns null for 0 so that callers can draw without a matrix. Otherwise it resets and
	 * refills the single shared matrix field, so the result is valid only until the next call.
	 * Codes outside 0 to 7 yield an identity matrix.
	 */
	private Matrix buildTransform(int transform, int width, int height) {
		if (transform == 0) {
			return null;
		}
		matrix.reset();
		switch (transform) {
		case 1:
			matrix.postScale(1.0f, -1.0f);
			matrix.postTranslate(0.0f, height);
			break;
		case 2:
			// Mirrors within [0, width]: x' = -x + width, so with width 16 a point at 0 lands at
			// 16 and a point at 16 lands at 0.
			matrix.postScale(-1.0f, 1.0f);
			matrix.postTranslate(width, 0.0f);
			break;
		case 3:
			matrix.postRotate(180.0f);
			matrix.postTranslate(width, height);
			break;
		case 4:
			matrix.postScale(1.0f, -1.0f);
			matrix.postRotate(90.0f);
			break;
		case 5:
			matrix.postRotate(90.0f);
			matrix.postTranslate(height, 0.0f);
			break;
		case 6:
			matrix.postRotate(270.0f);
			matrix.postTranslate(0.0f, width);
			break;
		case 7:
			matrix.postScale(-1.0f, 1.0f);
			matrix.postRotate(90.0f);
			matrix.postTranslate(height, width);
			break;
		}
		return matrix;
	}

	private void applyColor() {
		Paint fontPaint = (Paint) font.getNativeFont();
		if (fontPaint != null) {
			fontPaint.setColor(color);
		}
	}

	private void applyAlphaToPaints() {
		dstStrokePaint.setAlpha(alpha);
		dstFillStrokePaint.setAlpha(alpha);
		dstFillPaint.setAlpha(alpha);
	}

	private void applyAlphaToFont() {
		Paint fontPaint = (Paint) font.getNativeFont();
		if (fontPaint != null) {
			fontPaint.setAlpha(alpha);
		}
	}

	@Override
	public final synchronized TextFont setFont(TextFont font) {
		TextFont oldFont = this.font;
		this.font = font;

		applyColor();
		applyAlphaToFont();

		return oldFont;
	}

	@Override
	public final synchronized void setOrigin(int x, int y) {
		canvas.drawLine(x, y, x + 1, y + 1, dstStrokePaint);
	}

	@Override
	public final synchronized void translate(int x, int y) {
		canvas.translate(x, y);
	}

	@Override
	public final synchronized void setAlpha(int alpha) {
		// An unchanged alpha skips touching the four Paints.
		if (this.alpha != alpha) {
			this.alpha = alpha;
			applyAlphaToPaints();
			applyAlphaToFont();
		}
	}

	@Override
	public final int getAlpha() {
		return alpha;
	}

	@Override
	public final synchronized void setColor(int RGB) {
		// The incoming color is forced opaque here, because transparency comes only from the
		// separate alpha field.
		RGB = RGB | 0xff000000;

		if (this.color != RGB) {
			color = RGB;
			dstStrokePaint.setColor(color);
			dstFillStrokePaint.setColor(color);
			dstFillPaint.setColor(color);
			// Paint.setColor also overwrites the paint's alpha, so alpha is reapplied after the
			// color, both for the shape paints and for the font paint.
			applyAlphaToPaints();
			applyColor();
			applyAlphaToFont();
		}
	}

	@Override
	public final synchronized void setClip(int x, int y, int width, int height) {
		canvas.clipRect(x, y, x + width, y + height);
	}

	@Override
	public final synchronized int getClipX() {
		// The clip is read back from the canvas on every call, so it reflects the clipRect calls
		// made so far.
		canvas.getClipBounds(clipBounds);
		return clipBounds.left;
	}

	@Override
	public final synchronized int getClipY() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.top;
	}

	@Override
	public final synchronized int getClipWidth() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.right - clipBounds.left;
	}

	@Override
	public final synchronized int getClipHeight() {
		canvas.getClipBounds(clipBounds);
		return clipBounds.bottom - clipBounds.top;
	}

	@Override
	public final synchronized void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1, y1, x2, y2, dstStrokePaint);
	}

	@Override
	public final synchronized void fillRect(int x, int y, int width, int height) {
		canvas.drawRect(x, y, x + width, y + height, dstFillPaint);
	}

	@Override
	public final synchronized void drawRect(int x, int y, int width, int height) {
		canvas.drawRect(x, y, x + width, y + height, dstStrokePaint);
	}

	@Override
	public final synchronized void drawRegion(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		rectF.set(x, y, x + width, y + height);
		canvas.drawRoundRect(rectF, arcWidth, arcHeight, dstStrokePaint);
	}

	@Override
	public final synchronized void drawRegionScaled(int x, int y, int width,
			int height, int arcWidth, int arcHeight) {
		rectF.set(x, y, x + width, y + height);
		canvas.drawRoundRect(rectF, arcWidth, arcHeight, dstFillPaint);
	}

	@Override
	public final synchronized void fillEllipse(int x, int y, int width, int height) {
		canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
	}

	public final void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		if (canvas != null) {
			// The save made here is the level that reset's restoreToCount(1) unwinds past.
			this.canvas.save();
		}
	}

	@Override
	public final synchronized void drawImage(GameImage image, int x, int y,
			int anchor) {
		AndroidImage androidImage = (AndroidImage) image;
		x = x + horizontalAnchorOffset(anchor, androidImage.bitmap.getWidth());
		y = y + verticalAnchorOffset(anchor, androidImage.bitmap.getHeight());
		canvas.drawBitmap(androidImage.bitmap, x, y, dstFillPaint);
	}

	@Override
	public final synchronized void drawImageAlpha(GameImage image, int x, int y,
			int transform) {
		AndroidImage androidImage = (AndroidImage) image;
		x = x + horizontalAnchorOffset(0, androidImage.bitmap.getWidth());
		y = y + verticalAnchorOffset(0, androidImage.bitmap.getHeight());
		Matrix matrix = buildTransform(transform,
				androidImage.bitmap.getWidth(), androidImage.bitmap.getHeight());
		if (matrix == null) {
			canvas.drawBitmap(androidImage.bitmap, x, y, dstFillPaint);
		} else {
			// The matrix from buildTransform works in bitmap-local coordinates, so the canvas is
			// moved to (x, y) first and moved back after drawing.
			canvas.translate(x, y);
			canvas.drawBitmap(androidImage.bitmap, matrix, dstFillPaint);
			canvas.translate(-x, -y);
		}
	}

	@Override
	public final synchronized void drawImageTransformed(GameImage image, int srcX,
			int srcY, int srcW, int srcH, int transform, int dstX, int dstY,
			int anchor) {
		AndroidImage androidImage = (AndroidImage) image;
		dstX = dstX + horizontalAnchorOffset(anchor,
				androidImage.bitmap.getWidth());
		dstY = dstY + verticalAnchorOffset(anchor,
				androidImage.bitmap.getHeight());

		// For mirror codes 1, 2 and 3 the matrix flips an axis within the rectangle's size, so the
		// destination is negated first to land where asked. With code 2, srcW 16 and dstX 10,
		// dstRect spans x -10..6, which x' = -x + 16 maps to 26..10.
		if ((transform == 2)
				|| (transform == 7)
				|| (transform == 5)
				|| (transform == 3)) {
			dstX = -dstX;
		}
		if ((transform == 1)
				|| (transform == 4)
				|| (transform == 3)
				|| (transform == 6)) {
			dstY = -dstY;
		}

		clipBounds.set(srcX, srcY, srcX + srcW, srcY + srcH);
		dstRect.set(dstX, dstY, dstX + srcW, dstY + srcH);
		Matrix matrix = buildTransform(transform, srcW, srcH);
		if (matrix != null) {
			// save the current matrix
			canvas.getMatrix(matrixSave);
			// concatenate the newly built matrix with the existing one
			canvas.concat(matrix);
		}
		canvas.drawBitmap(androidImage.bitmap, clipBounds, dstRect, dstFillPaint);
		if (matrix != null) {
			// restore the matrix from the save buffer
			canvas.setMatrix(matrixSave);
		}
	}

	@Override
	public final synchronized void drawRgb(int[] rgbData, int procX, int procY,
			int procW, int procH) {
		// rgbData holds one row, drawn on each of the procH rows (Canvas refuses a stride of 0).
		// hasAlpha is true, so the per-pixel alpha in rgbData is kept.
		for (int row = 0; row < procH; row++) {
			canvas.drawBitmap(rgbData, 0, procW, procX, procY + row, procW, 1, true,
					dstStrokePaint);
		}
	}

	@Override
	public final TextFont getFont() {
		return font;
	}

	public final synchronized void reset() {
		// Unwinds every save back to the canvas's base state, then saves again so that the next
		// reset has the same level to return to.
		canvas.restoreToCount(1);
		canvas.save();
		alpha = 255;
		applyAlphaToPaints();
		applyAlphaToFont();
		color = 0;

		// A fresh identity matrix drops any translate or concat left on the canvas.
		Matrix m = new Matrix();
		canvas.setMatrix(m);
	}

	@Override
	public final void setTransform(Rect2 r2d) {
		fillEllipse(r2d.x, r2d.y, r2d.width, r2d.height);

	}

	@Override
	public final synchronized Rect2 transform(Rect2 dstRect2d) {
		// A null argument gets a new Rect2; otherwise the caller's object is filled in and
		// returned.
		if (dstRect2d == null) {
			dstRect2d = new Rect2();
		}
		canvas.getClipBounds(clipBounds);
		dstRect2d.x = clipBounds.left;
		dstRect2d.y = clipBounds.top;
		dstRect2d.width = clipBounds.right - clipBounds.left;
		dstRect2d.height = clipBounds.bottom - clipBounds.top;
		return dstRect2d;
	}

}
