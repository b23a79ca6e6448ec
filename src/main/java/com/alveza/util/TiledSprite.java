/*
 * Draws a source image as a stretchable frame inside a width by height box: four corner pieces,
 * top and bottom edges repeated across, left and right edges repeated down, and a center that is
 * either tiled or filled with a color. Border sizes come from the constructor or from setLayout,
 * which also derive the inner source insets. draw translates to (x, y), intersects every piece
 * with the rectangle returned by g.transform, and undoes the translation even if drawing throws.
 * setRepeat, setAlpha and setColor decide whether a colored center uses fillRect or a cached row
 * of ARGB pixels.
 */
package com.alveza.util;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;

public final class TiledSprite
{
	private short clipX;
	private short offsetX;
	private short rightOffset;
	private short bottomOffset;
	private short stripY;
	private short stripX;
	private GameImage source;
	private short sourceWidth;
	private short sourceHeight;
	private short tileWidth;
	private short rightInset;
	private short tileStepX;
	private short bottomInset;
	private short cropRight;
	private short borderBottom;
	/**
	 * The default -1 makes a repeated center use a plain fillRect in g's current alpha.
	 */
	private short alpha = -1;
	private int color;
	private boolean repeat;
	/**
	 * null selects the fillRect path. Otherwise this holds a row of identical ARGB pixels, rebuilt
	 * whenever its length differs from the center width.
	 */
	private int[] pixelCache;
	
	public TiledSprite(GameImage source, int tileStepX, int tileWidth, int cropRight, int borderBottom)
	{
		this.sourceWidth = (short)source.getHeight();
		this.sourceHeight = (short)source.getWidth();
		this.tileStepX = (short)tileStepX;
		this.tileWidth = (short)tileWidth;
		// These insets mark where the bottom and right borders begin in the source. A sourceHeight
		// of 48 with cropRight 8 gives a bottomInset of 40.
		this.bottomInset = (short)(sourceHeight-cropRight);
		this.rightInset = (short)(sourceWidth-borderBottom);
		this.borderBottom = (short)borderBottom;
		this.cropRight = (short)cropRight;
		this.source = source;
	}
	
	private void updatePixelCache(){
		// A pixel row is cached only for a repeated center with alpha from 0 to 255 while
		// GraphicsContext.isEnabled() is false. The empty array is sized on the first draw.
		if(GraphicsContext.isEnabled()||!repeat||alpha<0||alpha>255){
			pixelCache = null;
		}
		else {
			pixelCache = new int[0];
		}
	}
	
	/**
	 * One rectangle shared by all instances is passed to g.transform on every draw.
	 */
	private static Rect2 clip = new Rect2();
	
	public final void draw(GraphicsContext g, int x, int y, int width, int height, boolean drawCenter)
	{
		// Everything below uses coordinates relative to (x, y); both exit paths translate back.
		g.translate(x, y);
		if (width > 0 && height > 0)
		{
			try
			{
				// Each piece below is intersected with bounds and with the box. Its left and top
				// are raised to bounds.x and bounds.y, its right and bottom are lowered to maxX
				// and maxY, and the piece is skipped if its width or height ends up non-positive.
				Rect2 bounds = g.transform(TiledSprite.clip);
				int right = bounds.getRight();
				int bottom = bounds.getBottom();
				int maxX = StreamUtil.min(right, width);
				int maxY = StreamUtil.min(bottom, height);
				
				//左上角
				int cornerX = 0;
				// With tileWidth 10 and clipX 2 the corner is 8 wide; with bounds.x 3 it shrinks
				// to 5, starting at x 3.
				int cornerW = this.tileWidth - this.clipX;
				int cornerH = this.tileStepX - this.offsetX;
				if (bounds.x > 0){
					cornerW -= bounds.x;
					cornerX = bounds.x;
				}
				int cornerY;
				if (bounds.y < 0){
					cornerY = 0;
				}
				else{
					cornerY = bounds.y;
				}
				if (cornerX + cornerW > maxX){
					cornerW = maxX - cornerX;
				}
				if (cornerY + cornerH > maxY){
					cornerH = maxY - cornerY;
				}
				if (cornerW > 0 && cornerH > 0){
					g.fillEllipse(cornerX, cornerY, cornerW, cornerH);
					g.drawImageTransformed(source, this.clipX, this.offsetX, this.tileWidth - this.clipX, cornerH, 0, 0, 0, 0);
				}
				
				//左下角
				int bottomY = this.stripY + (height - this.cropRight);
				// The bottom-left piece reuses the cornerX and cornerW already clipped for the
				// top-left piece. Its top sits cropRight - stripY above the bottom of the box.
				int bottomH = this.cropRight - this.stripY;
				if (cornerX <= bounds.x){
					cornerX = bounds.x;
				}
				if (bottomY <= bounds.y){
					bottomY = bounds.y;
				}
				if (cornerX + cornerW > maxX){
					cornerW = maxX - cornerX;
				}
				if (bottomY + bottomH > maxY){
					bottomH = maxY - bottomY;
				}
				if (cornerW > 0 && bottomH > 0 && cornerX >= bounds.x)
				{
					g.fillEllipse(cornerX, bottomY, cornerW, bottomH);
					g.drawImageTransformed(source, this.clipX, this.bottomInset, this.tileWidth - this.clipX, this.cropRight - this.stripY, 0, 0, height - (this.cropRight - this.stripY), 0);
				}
				
				//右下角
				int rightW = this.borderBottom - this.stripX;
				int rightBottomH = this.cropRight - this.stripY;
				// rightX keeps the unclipped left edge of the right column as the draw position,
				// while rightClipX narrows to the visible part. The right side further down also
				// draws at rightX.
				int rightX = width - rightW;
				int rightClipX = width - rightW;
				int rightBottomY = height - rightBottomH;
				if (rightClipX < bounds.x){
					rightW -= bounds.x - rightClipX;
					rightClipX = bounds.x;
				}
				if (rightBottomY <= bounds.y){
					rightBottomY = bounds.y;
				}
				if (rightClipX + rightW > maxX){
					rightW = maxX - rightClipX;
				}
				if (rightBottomY + rightBottomH > maxY){
					rightBottomH = maxY - rightBottomY;
				}
				if (rightW > 0 && rightBottomH > 0)
				{
					g.fillEllipse(rightClipX, rightBottomY, rightW, rightBottomH);
					g.drawImageTransformed(source, this.rightInset, this.bottomInset, this.borderBottom, this.cropRight - this.stripY, 0, rightX, height - (this.cropRight - this.stripY), 0);
				}
				
				//右上角
				int rightTopH = this.tileStepX - this.offsetX;
				// Reuses the rightClipX and rightW already clipped for the bottom-right piece, so
				// only the vertical extent is recomputed.
				if (rightClipX <= bounds.x){
					rightClipX = bounds.x;
				}
				int rightTopY;
				if (bounds.y < 0){
					rightTopY = 0;
				}
				else{
					rightTopY = bounds.y;
				}
				if (rightClipX + rightW > maxX){
					rightW = maxX - rightClipX;
				}
				if (rightTopY + rightTopH > maxY){
					rightTopH = maxY - rightTopY;
				}
				if (rightW > 0 && rightTopH > 0)
				{
					g.fillEllipse(rightClipX, rightTopY, rightW, rightTopH);
					g.drawImageTransformed(source, this.rightInset, this.offsetX, this.borderBottom, rightTopH, 0, rightX, 0, 0);
				}
				
				//上边
				int edgeX = this.tileWidth - this.clipX;
				// middleW is the box width left between the left and right columns.
				int middleW = width - this.tileWidth - (this.borderBottom - this.stripX);
				int edgeW = this.clipX + middleW;
				int topEdgeH = this.tileStepX - this.offsetX;
				if (edgeX < bounds.x)
				{
					edgeW -= bounds.x - edgeX;
					edgeX = bounds.x;
				}
				int topEdgeY;
				if (bounds.y < 0){
					topEdgeY = 0;
				}
				else{
					topEdgeY = bounds.y;
				}
				if (edgeX + edgeW > maxX){
					edgeW = maxX - edgeX;
				}
				if (topEdgeY + topEdgeH > maxY){
					topEdgeH = maxY - topEdgeY;
				}
				int edgeEnd = edgeW + edgeX;
				// strideX is the width of the source's middle strip, so copies repeat every
				// strideX pixels and the loop includes edgeEnd itself. With edgeX 8, edgeW 50 and
				// strideX 20, copies are drawn at 8, 28 and 48.
				int strideX = this.rightInset - this.tileWidth;
				if (strideX > 0 && edgeW > 0 && topEdgeH > 0)
				{
					g.fillEllipse(edgeX, topEdgeY, edgeW, topEdgeH);
					for (int tileX = edgeX; tileX <= edgeEnd; tileX += strideX){
						g.drawImageTransformed(source, this.tileWidth, this.offsetX, strideX, topEdgeH, 0, tileX, 0, 0);
					}
				}
				
				//下边
				int bottomEdgeTop = height - this.cropRight + this.stripY;
				// The bottom edge reuses the top edge's clipped edgeX, edgeW and edgeEnd, so the
				// left check that follows normally changes nothing. Its loop advances edgeX
				// directly, since no later piece reads it.
				int bottomEdgeH = this.sourceHeight - this.bottomInset + this.bottomOffset;
				if (edgeX < bounds.x){
					edgeW -= bounds.x - edgeX;
					edgeX = bounds.x;
				}
				int bottomEdgeY;
				if (bottomEdgeTop > bounds.y){
					bottomEdgeY = bottomEdgeTop;
				}
				else{
					bottomEdgeY = bounds.y;
				}
				if (bottomEdgeY + bottomEdgeH > maxY){
					bottomEdgeH = maxY - bottomEdgeY;
				}
				if (strideX > 0 && edgeW > 0 && bottomEdgeH > 0)
				{
					g.fillEllipse(edgeX, bottomEdgeY, edgeW, bottomEdgeH);
					for (; edgeX <= edgeEnd; edgeX += strideX){
						g.drawImageTransformed(source, this.tileWidth, this.bottomInset, strideX, this.cropRight - this.stripY, 0, edgeX, bottomEdgeTop, 0);
					}
				}
				
				//左边
				int sideX = 0;
				int sideY = this.tileStepX - this.offsetX;
				int sideW = this.tileWidth - this.clipX;
				// sideH is the box height minus the top piece (tileStepX - offsetX) and the bottom
				// piece (cropRight - stripY). Height 100, tileStepX 12, offsetX 2, cropRight 8 and
				// stripY 0 leave 82, starting at y 10.
				int sideH = height - this.tileStepX - this.cropRight + this.offsetX + this.stripY;
				int strideY = this.bottomInset - this.tileStepX;
				// sideEnd is taken before clipping, so both side loops stop at the unclipped
				// bottom of the side strip.
				int sideEnd = sideY + sideH;
				if (sideY <= bounds.y)
				{
					sideY = bounds.y;
				}
				if (sideX + sideW > maxX){
					sideW = maxX - sideX;
				}
				if (sideY + sideH > maxY){
					sideH = maxY - sideY;
				}
				if (bounds.x > 0)
				{
					sideW -= bounds.x;
					sideX = bounds.x;
				}
				if (strideY > 0 && sideW > 0 && sideH > 0)
				{
					g.fillEllipse(sideX, sideY, sideW, sideH);
					// The loop steps a copy, tileY, because the right side below starts again from
					// sideY.
					for (int tileY = sideY; tileY < sideEnd; tileY += strideY) {
						g.drawImageTransformed(source, this.clipX, this.tileStepX, this.tileWidth - this.clipX, strideY, 0, 0, tileY, 0);
					}
				}
				
				//右边
				int rightSideX = width - (this.borderBottom - this.stripX);
				int rightSideW = width - rightSideX;
				if (rightSideX + rightSideW > maxX){
					rightSideW = maxX - rightSideX;
				}
				if (rightSideX < bounds.x)
				{
					rightSideW -= bounds.x - rightSideX;
					rightSideX = bounds.x;
				}
				if (strideY > 0 && rightSideW > 0 && sideH > 0)
				{
					g.fillEllipse(rightSideX, sideY, rightSideW, sideH);
					for (; sideY < sideEnd; sideY += strideY){
						g.drawImageTransformed(source, this.rightInset, this.tileStepX, this.borderBottom, strideY, 0, rightX, sideY, 0);
					}
				}
				
				//中间区域
				if (drawCenter)
				{
					int centerX = this.tileWidth - this.clipX;
					int centerY = this.tileStepX - this.offsetX;
					int centerW = width - centerX - (this.borderBottom - this.stripX);
					int centerH = height - centerY - (this.cropRight - this.stripY);
					if (centerX < bounds.x)
					{
						centerW -= bounds.x - centerX;
						centerX = bounds.x;
					}
					if (centerY <= bounds.y){
						centerY = bounds.y;
					}
					if (centerX + centerW > maxX){
						centerW = maxX - centerX;
					}
					if (centerY + centerH > maxY){
						centerH = maxY - centerY;
					}
					if (centerW > 0 && centerH > 0)
					{
						g.fillEllipse(centerX, centerY, centerW, centerH);
						if (repeat)
						{
							// Alpha -1 gives a plain fill. Any other value up to 255 is blended,
							// either by temporarily setting g's alpha or by drawing the cached
							// pixel row.
							if (alpha != -1 && alpha <= 255)	{
								if(pixelCache==null){									
									// The previous alpha is put back after the fill, so later
									// drawing with g is unaffected.
									int oldAlpha = g.getAlpha();
									g.setColor(color);
									g.setAlpha(alpha);
									g.fillRect(centerX, centerY, centerW, centerH);
									g.setAlpha(oldAlpha);
									g.setTransform(bounds);
								}
								else {
									//一行带透明度的颜色像素
									if(centerW!=pixelCache.length){
										int length = centerW<0?0:centerW;
										// Alpha 128 with color 0x123456 gives argb 0x80123456; the
										// color's own top byte is discarded.
										int argb = (this.alpha << 24) |(color&0xffffff);
										pixelCache = new int[length];
										for(int i=0; i<pixelCache.length; i++){
											pixelCache[i] = argb;
										}									
									}
									if(pixelCache.length!=0){
										g.drawRgb(pixelCache, centerX, centerY, centerW, centerH);
										g.setTransform(bounds);
									}
								}
							}else  {
								g.setColor(color);
								g.fillRect(centerX, centerY, centerW, centerH);
								g.setTransform(bounds);
							}
						}
						else
						{
							int endX = centerX + centerW;
							int endY = centerY + centerH;
							int strideW = this.rightInset - this.tileWidth;
							int strideH = this.bottomInset - this.tileStepX;
							// A non-positive stride logs and draws no center tiles.
							if (strideW > 0 && strideH > 0)
							{
								while (centerY < endY) {
									for (int tileX = centerX; tileX < endX; tileX += strideW){
										g.drawImageTransformed(source, this.tileWidth, this.tileStepX, strideW, strideH, 0, tileX, centerY, 0);
									}
									centerY += strideH;
								}
							}
							else{
								Logger.instance.debug("9png stride <0").newLine();
							}
							g.setTransform(bounds);
						}
					}
					else
					{
						g.setTransform(bounds);
					}
				}
				else
				{
					g.setTransform(bounds);
				}
			}
			catch(Throwable t){
				// Restores the caller's translation before rethrowing, so a failed draw does not
				// leave g offset.
				g.translate(-x, -y); 
				throw t;
			}
		}
		g.translate(-x, -y);
	}
	
	public final short getScaledHeight()
	{
		// These fields are set only by setLayout. When any of them is nonzero the height is
		// bottomOffset - offsetX, so sourceHeight 40, stripY 4 and offsetX 4 give 32.
		if (this.clipX != 0 || this.offsetX != 0 || this.rightOffset != 0 || this.bottomOffset != 0) {
			return (short)(this.bottomOffset - this.offsetX);
		}
		return this.sourceHeight;
	}
	
	public final void setRepeat(boolean repeat){
		this.repeat = repeat;
		this.updatePixelCache();
	}
	
	public final void setLayout(int offsetX, int clipX, int stripY, int stripX,int tileStepX, int tileWidth, int cropRight, int borderBottom)
	{
		// Recomputes the inner insets from the new border sizes the same way the constructor does,
		// and derives rightOffset and bottomOffset from stripX and stripY.
		this.clipX = (short)clipX;
		this.offsetX = (short)offsetX;
		this.rightOffset = (short)(this.sourceWidth-stripX);
		this.bottomOffset = (short)(this.sourceHeight-stripY);
		this.stripY = (short)stripY;
		this.stripX = (short)stripX;
		this.tileStepX = (short)tileStepX;
		this.tileWidth = (short)tileWidth;
		this.bottomInset = (short)(this.sourceHeight-cropRight);
		this.rightInset = (short)(this.sourceWidth-borderBottom);
		this.borderBottom = (short)borderBottom;
		this.cropRight = (short)cropRight;
	}

	public final short getTileWidth(){
		return this.tileWidth;
	}
	
	public final short getTileStepX(){
		return this.tileStepX;
	}

	public final void setAlpha(short alpha) {
		this.alpha = alpha;
		updatePixelCache();
	}

	public final void setColor(int color) {
		this.color = color;
		// Resetting the cache makes the next draw rebuild the pixel row with the new color.
		// Otherwise the row would be rebuilt only when its length changed.
		updatePixelCache();
	}

	public final short getVisibleWidth() {
		// This equals borderBottom, because rightInset is sourceWidth - borderBottom.
		return (short)(sourceWidth-rightInset);
	}

	public final short getVisibleHeight() {
		// This equals cropRight, because bottomInset is sourceHeight - cropRight.
		return (short)(sourceHeight-bottomInset);
	}
	
}
