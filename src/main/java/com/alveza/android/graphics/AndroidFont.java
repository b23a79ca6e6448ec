/*
 * Adapts an Android Paint to the engine's TextFont. Each of the three loaders calls applyFont with
 * its own fixed pixel size. applyFont builds a new anti-aliased fill Paint, turns the style bits
 * into a Typeface and underline, and derives line metrics from the Paint's ascent and descent. The
 * width queries measure through that Paint, and drawString moves a top-of-line y down to the
 * baseline before drawing on a CanvasGraphics canvas. initClassRef stores this class in the
 * inherited factoryClass field.
 */
package com.alveza.android.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;

public class AndroidFont extends TextFont {

	Paint paint;
	/**
	 * One-slot buffer that charWidth reuses, so measuring a character needs no new array.
	 */
	private char[] charBuf = new char[1];

	private int style;
	private int size;
	private boolean plain;
	private boolean bold;
	private boolean italic;

	private int lineHeight;
	private int baselineOffset;
	private int ascentOffset;
	private int centerOffset;
	private int centerY;

	private Paint.Align align = Paint.Align.LEFT;

	public static void initClassRef() {
		factoryClass = AndroidFont.class;
	}

	@Override
	public final int charWidth(char ch) {
		charBuf[0] = ch;
		// measureText returns a float and the cast truncates it, so a 7.9 px glyph reports 7.
		return (int) paint.measureText(charBuf, 0, 1);
	}

	@Override
	public final int getHeight() {
		return lineHeight;
	}

	@Override
	public final int getAscent() {
		// Returns the top-to-baseline distance computed in applyFont, not the Paint's raw negative
		// ascent.
		return baselineOffset;
	}

	@Override
	public final int stringWidth(String str) {
		return (int) paint.measureText(str);
	}

	@Override
	protected final void load(String fontName) {
		applyFont(fontName, 22, 0);
		// applyFont has just set size to 22, and it is replaced here by -1; loadSized and
		// loadStyled leave -2 and -3.
		size = -1;
	}

	@Override
	protected final void loadSized(String fontName, int style) {
		applyFont(fontName, 18, style);
		size = -2;
	}

	@Override
	protected final void loadStyled(String fontName, int style) {
		applyFont(fontName, 14, style);
		size = -3;
	}

	/**
	 * Get the native font for Android
	 * 
	 * @return the Android Paint that belongs to this font
	 */
	@Override
	public final Object getNativeFont() {
		return paint;
	}

	@Override
	public final void drawString(GraphicsContext gc, String txt, int x, int y) {
		// Canvas.drawText positions text by its baseline, so the caller's top-of-line y is shifted
		// down by baselineOffset.
		y += baselineOffset;
		Paint.Align requestedAlign = Paint.Align.LEFT;
		if (requestedAlign != align) {
			paint.setTextAlign(requestedAlign);
			align = requestedAlign;
		}
		((CanvasGraphics) gc).canvas.drawText(txt, x, y, paint);
	}

	private void applyFont(String typeface, int size, int _style) {
		this.size = size;

		// create the native paint
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(align);
		paint.setAntiAlias(true);
		paint.setTextSize((float) size);

		// setup styles: 1 bold, 2 italic, 4 underlined
		bold = false;
		italic = false;
		plain = true;
		style = _style;

		// The bits combine: style 3 sets both bold and italic and selects BOLD_ITALIC below, and
		// any set bit clears plain.
		if ((_style & 1) == 1) {
			bold = true;
			plain = false;
		}

		if ((_style & 4) == 4) {
			paint.setUnderlineText(true);
			plain = false;
		}

		if ((_style & 2) == 2) {
			italic = true;
			plain = false;
		}

		Typeface tf = null;
		// Any other name leaves tf null, and Typeface.create with a null family falls back to the
		// default family in the requested style.
		if ("system".equals(typeface)) {
			tf = Typeface.DEFAULT;
		} else if ("serif".equals(typeface)) {
			tf = Typeface.SERIF;
		} else if ("sans_serif".equals(typeface)) {
			tf = Typeface.SANS_SERIF;
		} else if ("monospace".equals(typeface)) {
			tf = Typeface.MONOSPACE;
		}

		if (bold && !italic) {
			tf = Typeface.create(tf, Typeface.BOLD);
		} else if (bold && italic) {
			tf = Typeface.create(tf, Typeface.BOLD_ITALIC);
		} else if (!bold && italic) {
			tf = Typeface.create(tf, Typeface.ITALIC);
		} else {
			tf = Typeface.create(tf, Typeface.NORMAL);
		}
		paint.setTypeface(tf);

		// Paint ascent is negative. For example, ascent -20.5 and descent 5.3 give lineHeight
		// (int)25.8 = 25 and baselineOffset (int)(25 - 5.3) = 19.
		lineHeight = (int) (paint.descent() - paint.ascent());
		centerY = (lineHeight >> 1);
		ascentOffset = (int) -paint.descent();
		baselineOffset = (int) (lineHeight - paint.descent());
		centerOffset = (int) (centerY - paint.descent());
	}
}
