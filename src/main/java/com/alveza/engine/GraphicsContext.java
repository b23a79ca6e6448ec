package com.alveza.engine;

import com.alveza.util.Rect2;

/**
 * Drawing surface implemented per platform; colors are 0xRRGGBB and alpha is 0-255, as the method
 * docs state.
 */
public abstract class GraphicsContext {
	/**
	 * Shared by every context rather than held per instance; false until a subclass sets it.
	 */
	protected static boolean enabled;
	/**
	 * Created when this class is initialised. If TextFont has no factory class by then, it stays
	 * null, because nothing in this class reassigns it.
	 */
	protected static TextFont defaultFont = TextFont.createStyled("system", 0);
	/**
	 * Per context; drawString dereferences it, so it must be set before any text is drawn.
	 */
	protected TextFont font;
	
	protected GraphicsContext() {
	}
	
	/**
	 * Returns the shared enabled flag.
	 * @return True if the flag is set.
	 */
	public static boolean isEnabled() {
		return enabled;
	}
	/**
	 * Retrieves the default font, created from the "system" face.
	 * @return Default font for the runtime environment.
	 */
	public static TextFont getDefaultFont() {
		// Can be null; see how defaultFont is initialised.
		return defaultFont;
	}		
	/**
	 * Returns the current clip rectangle x coordinate.
	 * @return the current clip rectange x coordinate.
	 */
	public abstract int getClipX();	
	/**
	 * Returns the current y coordinate of the clip rectangle.
	 * @return The current y coordinate of the clip rectangle.
	 */
	public abstract int getClipY();
	/**
	 * Returns the current width of the clip rectangle.
	 * @return the current width of the clip rectangle.
	 */
	public abstract int getClipWidth();
	/**
	 * Returns the current height of the clip rectangle.
	 * @return The current height of the clip rectangle.
	 */
	public abstract int getClipHeight();
	/**
	 * Retrieves the current color in this context.
	 * @return Current color in the form 0xRRGGBB
	 */
	public abstract int getAlpha();
	/**
	 * Sets the specified clipping area for this GraphicsContext.
	 * @param clipX X position of the clip rectangle.
	 * @param clipY Y position of the clip rectangle.
	 * @param clipWidth Width of the clip rectangle.
	 * @param clipHeight Height of the clip rectangle.
	 */
	public abstract void setClip(int clipX, int clipY, int clipWidth, int clipHeight);	
	/**
	 * Sets the current translation of this GraphicsContext.
	 * @param xOrg X coordinate to translate the origin to.
	 * @param yOrg Y coordinate to translate the origin to.
	 */
	public abstract void setOrigin(int xOrg, int yOrg);
	/**
	 * Translates the current context by the specified offset.
	 * @param xDisp X coordinate of the translation.
	 * @param yDisp Y coordinate of the translation.
	 */
	public abstract void translate(int xDisp, int yDisp);
	/**
	 * Sets a linear transformation for subsequent drawing
	 * in this context.
	 * @param matrix A matrix representing the transformation to apply.
	 */
	public abstract void setTransform(Rect2 matrix);
	/**
	 *  Gets the current linear transformation in place.
	 * @param matrix A matrix in which to get the transformation in progress.
	 */
	public abstract Rect2 transform(Rect2 matrix);
	/**
	 * Sets the current color for the context.
	 * @param color Color to use in the form 0xRRGGBB
	 */
	public abstract void setColor(int color);
	/**
	 * Sets the current alpha intensity for the context.
	 * @param alpha Alpha value 0-255.
	 */
	public abstract void setAlpha(int alpha);
	/**
	 * Retrieves the active TextFont in this context.
	 * @return Active font in the context.
	 */
	public abstract TextFont getFont();
	/**
	 * Sets the font to use in this context.
	 * @param font Font to set in the context.
	 */
	public abstract TextFont setFont(TextFont font);
	/**
	 * Draws a GameImage into the Context in it's absolute
	 * size specification.
	 * @param image GameImage resource to draw.
	 * @param destX X coordinate of the GameImage.
	 * @param destY Y coordinate of the GameImage.
	 * @param anchor Alignment mode for the GameImage.
	 */
	public abstract void drawImage(GameImage image, int destX, int destY, int anchor);
	/**
	 * Draws a portion of a GameImage into the Context in it's absolute
	 * size specification.
	 * @param image The GameImage resource to draw.
	 * @param srcX X coordinate of the source region of the GameImage.
	 * @param srcY Y coordinate of the source region of the GameImage.
	 * @param width Width of the source region.
	 * @param height Height of the source region.
	 * @param transform Transform to apply to the GameImage region in the context.
	 * @param destX X coordinate in the target GraphicsContext to draw the GameImage region.
	 * @param destY Y coordinate in the target GraphicsContext to draw the GameImage region.
	 * @param anchor Alignment mode for the GameImage region.
	 */
	public abstract void drawImageTransformed(GameImage image, int srcX, int srcY, int width, int height, 
			int transform, int destX, int destY, int anchor);
	/**
	 * Draws a region scaled to the specified size.
	 * @param srcX X coordinate of the source region.
	 * @param srcY Y coordinate of the source region.
	 * @param width Width of the source region.
	 * @param height Height of the source region.
	 * @param viewWidth Resultant width in the GraphicsContext of the scaled region.
	 * @param viewHeight Resultant height in the GraphicsContext of the scaled region.
	 */
	public abstract void drawRegionScaled(int srcX, int srcY, int width, int height, int viewWidth, int viewHeight);
	/**
	 * Draws a region at the specified location.
	 * @param srcX X coordinate of the source region.
	 * @param srcY Y coordinate of the source region.
	 * @param width Width of the source region.
	 * @param height Height of the source region.
	 * @param destX X coordinate in the target GraphicsContext to draw the region.
	 * @param destY Y coordinate in the target GraphicsContext to draw the region.
	 */
	public abstract void drawRegion(int srcX, int srcY, int width, int height, int destX, int destY);
	/**
	 * Draws a GameImage with alpha blending into the GraphicsContext at the specified position.
	 * @param image Reference to the GameImage resource to draw.
	 * @param destX X coordinate to place the image.
	 * @param destY Y coordinate to place the image.
	 * @param anchor Alignment mode for the image resource.
	 */
	public abstract void drawImageAlpha(GameImage image, int destX, int destY, int anchor);
	/**
	 * Draws a RGB rasterized region into the GraphicsContext.
	 * @param rgb Array of rasterized pixel data to copy.
	 * @param offset Offset within the rgb array to start rasterizing from.
	 * @param scanLength Length of each scanline in the source rgb array.
	 * @param srcWidth Width of the source rgb region to render.
	 * @param srcHeight Height of the source rgb region to render.
	 */
	public abstract void drawRgb(int[] rgb, int offset, int scanLength, int srcWidth, int srcHeight);
	/**
	 * Draws a stroke-based line in this context.
	 * @param x1 First x coordinate to render.
	 * @param y1 First y coordinate to render.
	 * @param x2 Last x coordinate to render
	 * @param y2 Last y coordinate to render
	 */
	public abstract void drawLine(int x1, int y1, int x2, int y2);
	/**
	 * Draws a stroke-based rectangle in this context.
	 * @param x Origin x coordinate of the region to draw.
	 * @param y Origin y coordinate of the region to draw.
	 * @param width Width of the region to draw.
	 * @param height Height of the region to draw.
	 */
	public abstract void drawRect(int x, int y, int width, int height);
	/**
	 * Fills a region within this GraphicsContext.
	 * @param x Origin x coordinate of the region to fill.
	 * @param y Origin y coordinate of the region to fill.
	 * @param width Width of the region to fill.
	 * @param height Height of the region to fill.
	 */
	public abstract void fillRect(int x, int y, int width, int height);
	/**
	 * Fills an ellipse in this context.
	 * @param x Origin x coordinate of the region to fill.
	 * @param y Origin y coordinate of the region to fill.
	 * @param width Width of the region to fill.
	 * @param height Height of the region to fill.
	 */
	public abstract void fillEllipse(int x, int y, int width, int height);
	/**
	 * Draws a string in this context.
	 * @param x X coordinate to place the string.
	 * @param y Y coordinate to place the string.
	 * @param str String to render.
	 */
	public final void drawString(String str, int x, int y) {
		// Text drawing is delegated to the font, which draws back into this context.
		font.drawString(this, str, x, y);
	}
}
