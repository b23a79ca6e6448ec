/*
 * Platform-neutral image whose static loaders each forward to the registered factory instance, a
 * subclass object that builds the platform image from a stream, encoded bytes, a pixel array or a
 * blank size. factory must be set before any loader is called, since each loader dereferences it.
 */
package com.alveza.engine;

import java.io.InputStream;

public abstract class GameImage {
	/**
	 * Set by the platform subclass; used only for its decode and create methods.
	 */
	protected static GameImage factory;
	public static GameImage loadFromStream(InputStream stream) {
		return GameImage.factory.decodeStream(stream);
	}
	
	protected abstract GameImage decodeStream(InputStream stream);
	
	public static GameImage loadFromBytes(byte[] data, int offset, int length) {
		return GameImage.factory.decodeBytes(data, offset, length);
	}
	
	protected abstract GameImage decodeBytes(byte[] data, int offset, int length);
	
	public static GameImage loadFromPixels(int[] rgbData, int width, int height) {
		return GameImage.factory.decodePixels(rgbData, width, height);
	}
	
	protected abstract GameImage decodePixels(int[] pixels, int width, int height);
	
	public static GameImage createEmpty(int width, int height) {
		return GameImage.factory.createInstance(width, height);
	}
	
	protected abstract GameImage createInstance(int width, int height);
	
	public abstract int getWidth();
	public abstract int getHeight();
	
	public abstract int getPixel(int x, int y);
	public abstract void getPixels(int xOffset, int yOffset, int[] pixels, int offset);
	
	public abstract byte getFormat();
	
	public abstract GraphicsContext getGraphics();
}
