/*
 * Darkens the screen with a grid of translucent background blocks and cuts a lit area around one
 * point. setColor fills a one-block background image and rebuilds the light image, and setTemplate
 * rebuilds it from a template picture. setPosition snaps where that image lands to the block grid,
 * and draw fills every block the image does not cover before drawing the image itself. draw falls
 * back to plain blocks while disabled or before any rebuild, and draws nothing while alpha is not
 * positive; setPosition reads the image, so a rebuild must come first.
 */
package com.melbelix.weather;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.util.Rect2;

/**
 * <p>
 * <code>LightLayer</code> 实现游戏场景中的光效处理，该类的实例可能被添加到渲染流程中，以控制场景的渲染。
 * 屏幕被分为若干个块，由一个 GameImage 进行光斑的绘制，其余的块用背景色的图片填充。
 * </p>
 */
public final class LightLayer
{
	/** 绘制时的坐标偏移 x */
	private int centerX = 1000;
	/** 绘制时的坐标偏移 y */
	private int centerY = 1000;
	/** 横向的块数 */
	private int width;
	/** 纵向的块数 */
	private int height;
	/** 背景的alpha值 */
	private int alpha = -1;
	/** 背景的颜色rgb */
	private int rgb;
	/** 光源图片 */
	private GameImage image;
	/** 背景块的图片 */
	private GameImage background;
	/** 光源的位置 */
	private int lightX, lightY;
	/** 开始渲染的位置 */
	private int beginRenderX, beginRenderY;
	/** 光源图片去掉一个块后的宽度和高度 */
	private int endRenderX, endRenderY;
	/** 渲染区域 */
	private Rect2 clipRect;
	/** 每个块的宽度 */
	private int singleWidth;
	/** 每个块的高度 */
	private int singleHeight;
	/** 是否初始化 */
	private boolean initialized;
	/** 模板的宽度和高度 */
	private int srcWidth, srcHeight;
	/** 光源的颜色 */
	private int color;
	/** 图片的偏移量 */
	private int ox, oy;
	private int lightDx, lightDy;
	/**
	 * Size of the lit area in pixels; it stays zero until setTemplate, and with zero the rebuild
	 * loop never samples the template.
	 */
	private int lightWidth, lightHeight;
	private int[] template;
	
	public LightLayer(int singleWidth, int singleHeight, int width, int height)
	{
		// Rounds 10000 up to a multiple of the block width, e.g. 64 gives (10063 / 64) * 64 =
		// 10048. Being a multiple keeps the shifted grid in draw aligned with beginRenderX, and
		// the large offset keeps positions positive so that / and % round down.
		this.centerX = ((10000 + singleWidth - 1) / singleWidth) * singleWidth;
		this.centerY = ((10000 + singleHeight - 1) / singleHeight) * singleHeight;
		
		this.singleWidth = singleWidth;
		this.singleHeight = singleHeight;
		/* 需要渲染的块 */
		this.width = (width + singleWidth - 1) / singleWidth;
		// Blocks per axis, rounded up so that a partial edge block is still covered; e.g. 801
		// pixels in 80-pixel blocks gives 11.
		this.height = (height + singleHeight - 1) / singleHeight;
		this.clipRect = new Rect2();
	}
	
	/**
	 * Builds one image holding the lit area plus a one-block margin on each side, with the lit
	 * size rounded up to whole blocks; e.g. 80-pixel blocks and a lit width of 100 give 2 * 80 +
	 * 160 = 320 pixels.
	 */
	private void rebuild(int color, int dx, int dy, int width, int height, int[] template, int templateWidth, int templateHeight)
	{
		this.initialized = true;
		/* 光源的颜色 */
		this.color = color;
		/* 光源的偏移量 */
		this.lightDx = dx;
		this.lightDy = dy;
		/* 光源的单个图片的大小 */
		this.lightWidth = width;
		this.lightHeight = height;
		/* 光源模板 */
		this.template = template;
		this.srcWidth = templateWidth;
		this.srcHeight = templateHeight;
		int ix = this.singleWidth, iy = this.singleHeight;
		/* 先计算图片的大小，由图片块的个数 + 2生成 */
		int w = 2 * this.singleWidth + ((this.singleWidth + width - 1) / this.singleWidth) * this.singleWidth,
			h = 2 * this.singleHeight + ((this.singleHeight + height - 1) / this.singleHeight) * this.singleHeight;
		int[] pixels = new int[w * h];
		color &= 0xFFFFFF;
		int rw = ix + width, rh = iy + height;
		// Pixels outside the lit rectangle, including the rounding slack, get the background
		// block's value so that the image blends into the grid.
		int value = this.alpha << 24 | this.rgb;
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{
				// The template is sampled nearest-neighbour and stretched to the lit size; a
				// brighter low byte makes a more transparent pixel. With alpha 170, byte 255 gives
				// 0, byte 128 gives 127 * 170 / 255 = 84, and byte 0 gives the full 170.
				if (x >= ix && y >= iy && x < rw && y < rh)
				{
					/* 光源区域的透明度由模板的像素决定 */
					int t = ((255 - (template[(x - ix) * templateWidth / width + (y - iy) * templateHeight / height * templateWidth] & 0xFF)) * this.alpha / 0xFF);
					pixels[x + y * w] = t << 24 | color;
				}
				else
				{
					/* 填充背景色的图片 */
					pixels[x + y * w] = value;
				}
			}
		}
		/* 由像素生成光源图片 */
		this.image = GameImage.loadFromPixels(pixels, w, h);
		this.ox = ix + dx;
		this.oy = iy + dy;
		// The drawn part is the image minus one block, so the clip can start anywhere within the
		// first block and still end inside the image.
		this.endRenderX = w - this.singleWidth;
		this.endRenderY = h - this.singleHeight;
		this.clipRect.width = this.endRenderX;
		this.clipRect.height = this.endRenderY;
	}
	
	/**
	 * 设置灯光在场景中的位置
	 * @param lightX 灯光相对场景的位置
	 * @param lightY 灯光相对场景的位置
	 */
	public final void setPosition(int lightX, int lightY)
	{
		this.lightX = lightX;
		this.lightY = lightY;
		lightX += this.centerX;
		lightY += this.centerY;
		// Snaps the draw position to the block grid, and the clip offset below picks a source
		// start in 1..block size. E.g. with 80-pixel blocks, centerX 10000, ox 120 and lightX 300:
		// (10180 + 80) / 80 = 128, so the image lands at 10240 (screen 240) from source x 80 -
		// 10180 % 80 = 60, which puts source x 120 on screen x 300.
		this.beginRenderX = ((lightX - this.ox + this.singleWidth) / this.singleWidth) * this.singleWidth;
		this.beginRenderY = ((lightY - this.oy + this.singleHeight) / this.singleHeight) * this.singleHeight;
		this.clipRect.x = this.singleWidth - (lightX - this.ox) % this.singleWidth;
		this.clipRect.y = this.singleHeight - (lightY - this.oy) % this.singleHeight;
		// Reset on each call because earlier calls may have trimmed them.
		this.clipRect.width = this.endRenderX;
		this.clipRect.height = this.endRenderY;
		if (this.clipRect.x < 0)
		{
			this.clipRect.width += this.clipRect.x;
			this.clipRect.x = 0;
		}
		else if (this.clipRect.x + this.clipRect.width > this.image.getHeight())
		{
			this.clipRect.width = this.image.getHeight() - this.clipRect.x;
		}
		
		if (this.clipRect.y < 0)
		{
			this.clipRect.height += this.clipRect.y;
			this.clipRect.y = 0;
		}
		else if (this.clipRect.y + this.clipRect.height > this.image.getWidth())
		{
			this.clipRect.height = this.image.getWidth() - this.clipRect.y;
		}
	}
	
	/**
	 * 在场景中绘制光效
	 * @param graphics 图形上下文对象
	 */
	public final void draw(GraphicsContext graphics)
	{
		// Covers the initial -1 before setColor as well as a night level of 0.
		if (this.alpha > 0)
		{
			/* 未启用或未初始化时只绘制背景色 */
			if (!this.enabled || !this.initialized)
			{
				/* 背景色的处理 */
				int x = 0;
				for (int i = 0; i < this.width; i++)
				{
					int y = 0;
					for (int j = 0; j < this.height; j++)
					{
						graphics.drawImage(this.background, x, y, 0);
						y += this.singleHeight;
					}
					x += this.singleWidth;
				}
				return;
			}
			graphics.translate(-this.centerX, -this.centerY);
			int x = this.centerX, rx = this.beginRenderX, ry = this.beginRenderY;
			// The image spans whole blocks from beginRender to right and bottom, so each grid
			// block is either fully under it and skipped, or fully outside it and filled.
			int right = rx + this.clipRect.width, bottom = ry + this.clipRect.height;
			for (int i = 0; i < this.width; i++)
			{
				int y = this.centerY;
				for (int j = 0; j < this.height; j++)
				{
					/* 光源图片覆盖之外的块用背景色填充 */
					if (x < rx || y < ry || x >= right || y >= bottom)
					{
						graphics.drawImage(this.background, x, y, 0);
					}
					y += this.singleHeight;
				}
				x += this.singleWidth;
			}
			// Drawn after the background blocks, with the clip rectangle from setPosition as the
			// source region.
			graphics.drawImageTransformed(this.image, this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height, 0, this.beginRenderX, this.beginRenderY, 0);
			graphics.translate(this.centerX, this.centerY);
			return;
		}
	}
	
	/** 是否启用 */
	private boolean enabled;
	
	public final void setEnabled(boolean value)
	{
		this.enabled = value;
	}
	
	public final int getLightX()
	{
		return lightX;
	}
	
	public final int getLightY()
	{
		return lightY;
	}
	
	/**
	 * 设置光源的模板图片
	 * @param color 光源的颜色
	 * @param source 光源的模板图片
	 */
	public final void setTemplate(int color, GameImage source)
	{
		int w = source.getHeight();
		int h = source.getWidth();
		int[] pixels = new int[w * h];
		/* 获取像素 */
		source.getPixels(w, h, pixels, w);
		this.rebuild(color, 0x28, 0x55, 0x50, 0x64, pixels, w, h);
	}
	
	/**
	 * Masks to one byte of alpha and 24 bits of colour, then rebuilds the light image with the
	 * stored geometry so that its margins and light scaling use the new alpha. Before setTemplate
	 * the stored size is zero, so that image holds only background colour.
	 */
	public final void setColor(int alpha, int rgb)
	{
		alpha &= 0xFF;
		rgb &= 0xFFFFFF;
		
		this.alpha = alpha;
		this.rgb = rgb;
		int[] pixels = new int[this.singleWidth * this.singleHeight];
		int value = (alpha << 24 | rgb);
		for (int x = 0; x < this.singleWidth; x++)
		{
			for (int y = 0; y < this.singleHeight; y++)
			{
				pixels[x + y * this.singleWidth] = value;
			}
		}
		this.background = GameImage.loadFromPixels(pixels, this.singleWidth, this.singleHeight);
		this.rebuild(this.color, this.lightDx, this.lightDy, this.lightWidth, this.lightHeight, this.template, this.srcWidth, this.srcHeight);
	}
}
