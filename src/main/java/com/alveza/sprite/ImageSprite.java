package com.alveza.sprite;

import com.alveza.CompositeListener;
import com.alveza.EngineListener;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.util.Logger;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * Sprite class that uses multiple images to display.
 */
public final class ImageSprite implements TaskAction {

	/** The flip modes computed from the flip flags. */
	private int[] flipModes;

	/** The X-flipped flags. */
	private boolean[] flipX;

	/** The Y-flipped flags. */
	private boolean[] flipY;

	/** The y positions. */
	private short[] yPos;

	/** The x positions. */
	private short[] xPos;

	/** The source y offsets. */
	private short[] srcY;

	/** The source x offsets. */
	private short[] srcX;

	/** The region heights. */
	private short[] mosaicY;

	/** The region widths. */
	private short[] mosaicX;

	/** The image IDs. */
	private int[] imageIds;

	/** The images. */
	private GameImage[] images;

	/** The loaded flag. */
	private boolean loaded;

	/** The load scheduled flag. */
	private boolean loadScheduled;

	/** Whether a horizontal flip waits for the load. */
	private boolean pendingHFlip;

	/** The horizontal flip state. */
	private boolean flippedH;

	/** The horizontal flip state to apply after the load. */
	private boolean valueH;

	/** Whether a vertical flip waits for the load. */
	private boolean pendingVFlip;

	/** The vertical flip state to apply after the load. */
	private boolean pendingVFlipFlag;

	/** The vertical flip state. */
	private boolean flippedV;

	/** The destination array index. */
	private int imageSlot;

	/** The image ID to load into the destination slot. */
	private int imageId;

	/** Whether a single image load is pending. */
	private boolean performLoad;

	/** The task handler. */
	private StateHolder loadTask = null;

	/** The bounds. */
	private Rect2 bounds = new Rect2();

	/** A listener. */
	EngineListener listener;

	/** The palette index. */
	private short paletteIndex;

	/** The palette support flag. */
	private boolean hasPalette;

	/** Flag that indicates pack file usage. */
	public static boolean usePackFile = true;

	/** The pack filename. */
	public static String spritePackName = "image_sprites.pack";

	/** The cached pack data. */
	private static byte[] packData;

	/**
	 * Reads the data.
	 * @param input the input
	 * @exception IOException on failure
	 */
	private void readSprites(final DataInputStream input) throws IOException {
		// The leading int is read and ignored.
		input.readInt();
		// The count is a signed byte, so a file describes at most 127 entries.
		byte spriteCount = input.readByte();
		xPos = new short[spriteCount];
		yPos = new short[spriteCount];
		flipX = new boolean[spriteCount];
		flipY = new boolean[spriteCount];
		flipModes = new int[spriteCount];
		imageIds = new int[spriteCount];
		images = new GameImage[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			// Each record holds a UTF name, which is discarded, an int image ID, short x and y,
			// then the horizontal and vertical flip flags.
			input.readUTF();
			int id = input.readInt();
			xPos[i] = input.readShort();
			yPos[i] = input.readShort();
			flipX[i] = input.readBoolean();
			flipY[i] = input.readBoolean();
			imageIds[i] = id;
		}
		computeFlipModes();
	}

	/**
	 * Loads an image.
	 * @param pendingImageId the ID
	 * @return the image or null if it failed
	 */
	private GameImage loadImage(final int pendingImageId) {
		// Without an enabled context the palette goes into the fetched image. Otherwise the plain
		// image is used, and paint applies paletteIndex through setAlpha.
		if (hasPalette && !GraphicsContext.isEnabled()) {
			return ResourceManager.getInstance().getAlphaImage(pendingImageId, paletteIndex);
		}
		return ResourceManager.getInstance().getImage(pendingImageId);
	}

	/** Resets the bounds origin and includes all positions. */
	private void resetPositions() {
		// The origin restarts at 0,0 while width and height are kept.
		bounds.set(0, 0, bounds.width, bounds.height);
		for (int i = 0; i < images.length; i++) {
			bounds.include(xPos[i], yPos[i]);
		}
	}

	/** Computes the flip modes from the flip flags. */
	private void computeFlipModes() {
		for (int i = 0; i < flipModes.length; i++) {
			boolean flippedH = flipX[i];
			boolean flippedV = flipY[i];
			// Modes are 0 for none, 1 for vertical only, 2 for horizontal only and 3 for both.
			// Horizontal adds 2 and vertical adds 1.
			if (flippedH && !flippedV) {
				flipModes[i] = 2;
			} else if (!flippedH && !flippedV) {
				flipModes[i] = 0;
			} else if (!flippedH && flippedV) {
				flipModes[i] = 1;
			} else if (flippedH && flippedV) {
				flipModes[i] = 3;
			}
		}
	}

	/** Computes the offset bounds. */
	private void computeOffsetBounds() {
		// The origin is kept and the size restarts from 0. Entries without an image add nothing,
		// and region sizes replace image sizes when mosaicY is set.
		bounds.set(bounds.x, bounds.y, 0, 0);
		for (int i = 0; i < images.length; i++) {
			GameImage image = images[i];
			if (image != null) {
				if (mosaicY == null) {
					bounds.include(xPos[i] + image.getHeight(), yPos[i] + image.getWidth());
				} else {
					bounds.include(xPos[i] + mosaicX[i], yPos[i] + mosaicY[i]);
				}
			}
		}
	}

	/** Computes the full bounds. */
	private void computeFullBounds() {
		// Starting from 0,0 keeps the origin inside the bounds.
		bounds.set(0, 0, 0, 0);
		for (int i = 0; i < images.length; i++) {
			GameImage image = images[i];
			if (image != null) {
				if (mosaicY == null) {
					bounds.include(xPos[i], yPos[i]);
					bounds.include(xPos[i] + image.getHeight(), yPos[i] + image.getWidth());
				} else {
					bounds.include(xPos[i], yPos[i]);
					bounds.include(xPos[i] + mosaicX[i], yPos[i] + mosaicY[i]);
				}
			}
		}
	}

	/** Creates a duplicate. 
	 * @return the sprite
	 */
	public ImageSprite copy() {
		ImageSprite sprite = new ImageSprite();
		sprite.paletteIndex = paletteIndex;
		// The copy starts with no listener and no task handle.
		sprite.listener = null;
		sprite.hasPalette = hasPalette;
		sprite.bounds = new Rect2(bounds);
		sprite.images = images == null ? null : (GameImage[]) StreamUtil.copyObjects(images, new GameImage[images.length]);
		sprite.mosaicY = mosaicY == null ? null : StreamUtil.copyShorts(mosaicY);
		sprite.mosaicX = mosaicX == null ? null : StreamUtil.copyShorts(mosaicX);
		sprite.srcX = srcX == null ? null : StreamUtil.copyShorts(srcX);
		sprite.srcY = srcY == null ? null : StreamUtil.copyShorts(srcY);
		sprite.xPos = xPos == null ? null : StreamUtil.copyShorts(xPos);
		sprite.yPos = yPos == null ? null : StreamUtil.copyShorts(yPos);
		sprite.performLoad = performLoad;
		sprite.imageSlot = imageSlot;
		sprite.loadScheduled = loadScheduled;
		sprite.imageId = imageId;
		sprite.loadTask = null;
		sprite.imageIds = imageIds == null ? null : StreamUtil.copyInts(imageIds, null);
		sprite.loaded = loaded;
		sprite.pendingHFlip = pendingHFlip;
		sprite.pendingVFlip = pendingVFlip;
		sprite.flipModes = flipModes == null ? null : StreamUtil.copyInts(flipModes, null);
		sprite.flippedH = flippedH;
		sprite.valueH = valueH;
		sprite.flipX = flipX == null ? null : StreamUtil.copyBooleans(flipX);
		sprite.flippedV = flippedV;
		sprite.pendingVFlipFlag = pendingVFlipFlag;
		sprite.flipY = flipY == null ? null : StreamUtil.copyBooleans(flipY);
		return sprite;
	}

	/**
	 * Loads an image sprite.
	 * @param imageId the image sprite ID.
	 * @exception IOException on failure
	 */
	public void load(final int imageId) throws IOException {
		InputStream inputStream = null;
		if (usePackFile) {
			// The pack bytes are cached in a static field shared by all sprites. A null read ends
			// the loop at once, so each call makes at most one attempt.
			while (packData == null) {
				packData = ResourceManager.getInstance().readBytes(spritePackName.hashCode());
				if (packData == null) {
					break;
				}
			}
			if (packData != null) {
				ByteArrayInputStream pteArrayInputStream = new ByteArrayInputStream(packData);
				DataInputStream packStream = new DataInputStream(pteArrayInputStream);
				int indexCount = packStream.readInt();
				for (int i = 0; i < indexCount; i++) {
					int index = packStream.readInt();
					int offset = packStream.readInt();
					// Pack layout is an int entry count, then per entry an int ID and an int byte
					// length followed by that many data bytes. On a match the stream is left at
					// the start of that entry's data.
					if (index == imageId) {
						inputStream = packStream;
						break;
					}
					// skip the data of this entry
					int skipCount = offset;
					while (true) {
						// skip may pass fewer bytes than asked, so the loop repeats until the
						// whole entry length has been passed.
						int skipped = (int) packStream.skip(skipCount);
						if (skipped >= skipCount) {
							break;
						}
						skipCount -= skipped;
					}
				}
				// The stream is closed only when no entry matched. With no match inputStream stays
				// null, and the header read below throws.
				if (inputStream == null) {
					packStream.close();
				}
			}
		} else {
			inputStream = ResourceManager.getInstance().getResourceStream(imageId);
		}
		// Images of the previous definition are dropped before the new one is parsed.
		unload();
		final DataInputStream input = new DataInputStream(inputStream);
		try {
			int version = input.readInt();
			// Only format 0 is known; any other value throws with a translated message.
			switch (version) {
				case 0:
					readSprites(input);
					break;
				default:
					final String text = MessageFormat.format(Messages.translate("UEImageSprite.0"), new Integer(version));
					throw new RuntimeException(text);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		resetPositions();
	}

	/**
	 * Appends an image.
	 * @param x the x
	 * @param y the y
	 * @param image the image
	 */
	public void appendImage(final int x, final int y, final GameImage image) {
		// A null image is ignored. All per-entry arrays grow together so that one index addresses
		// the same entry in each.
		if (image != null) {
			if (xPos == null) {
				xPos = new short[1];
				yPos = new short[1];
				imageIds = new int[1];
				imageIds[0] = -1;
				images = new GameImage[1];
				flipX = new boolean[1];
				flipY = new boolean[1];
				flipModes = new int[1];
				flipModes[0] = 0;
			} else {
				short[] copyX = new short[xPos.length + 1];
				short[] copyY = new short[xPos.length + 1];
				int[] newIds = new int[xPos.length + 1];
				newIds[images.length] = -1;
				GameImage[] newImages = new GameImage[xPos.length + 1];
				boolean[] newFlipsH = new boolean[xPos.length + 1];
				boolean[] newFlipsV = new boolean[xPos.length + 1];
				int[] newFlipModes = new int[xPos.length + 1];
				System.arraycopy(xPos, 0, copyX, 0, xPos.length);
				System.arraycopy(yPos, 0, copyY, 0, yPos.length);
				System.arraycopy(images, 0, newImages, 0, images.length);
				System
						.arraycopy(flipX, 0, newFlipsH, 0, flipX.length);
				System.arraycopy(flipY, 0, newFlipsV, 0, flipY.length);
				System.arraycopy(imageIds, 0, newIds, 0, imageIds.length);
				System.arraycopy(flipModes, 0, newFlipModes, 0, flipModes.length);
				images = newImages;
				xPos = copyX;
				yPos = copyY;
				flipX = newFlipsH;
				flipY = newFlipsV;
				imageIds = newIds;
				flipModes = newFlipModes;
			}
			int index = xPos.length - 1;
			// Coordinates are stored as short, so values outside -32768 to 32767 wrap.
			xPos[index] = (short) x;
			yPos[index] = (short) y;
			flipX[index] = false;
			flipY[index] = false;
			// ID -1 keeps this entry out of the loading in execute and out of unload.
			imageIds[index] = -1;
			images[index] = image;
			computeFlipModes();
			computeFullBounds();
		}
	}

	/**
	 * Sets the sprite listener.
	 * @param listener the new listener or null
	 */
	public void setListener(final EngineListener listener) {
		// The new listener is combined with the current one rather than replacing it.
		// removeListener takes it out again.
		this.listener = CompositeListener.combine(this.listener, listener);
	}

	/**
	 * Paints the image.
	 * @param g the graphics context.
	 */
	public void paint(GraphicsContext g) {
		int previousAlpha = g.getAlpha();
		// Palette alpha is set only when the context is enabled, matching loadImage. The earlier
		// value is restored after drawing.
		if (hasPalette && GraphicsContext.isEnabled()) {
			g.setAlpha(paletteIndex);
		}
		// Entries are drawn from last to first, so entry 0 is drawn last.
		for (int i = images.length - 1; i >= 0; i--) {
			GameImage image = images[i];
			if (image != null) {
				// When srcX is set, srcY, mosaicX and mosaicY are read as well.
				if (srcX == null) {
					g.drawImageAlpha(image, xPos[i], yPos[i], flipModes[i]);
				} else {
					g.drawImageTransformed(image, srcX[i], srcY[i], mosaicX[i], mosaicY[i], flipModes[i], xPos[i], yPos[i], 0);
				}
			}
		}
		if (hasPalette && GraphicsContext.isEnabled()) {
			g.setAlpha(previousAlpha);
		}

	}

	/**
	 * Paints the image.
	 * @param g the graphics context.
	 * @param x the screen x.
	 * @param y the screen y.
	 * @param clipX the clip x.
	 * @param clipY the clip y.
	 * @param clipW the clip width.
	 * @param clipH the clip height.
	 */
	public void paintClipped(GraphicsContext g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		final int previousAlpha = g.getAlpha();
		if (hasPalette && GraphicsContext.isEnabled()) {
			g.setAlpha(paletteIndex);
		}
		for (int i = images.length - 1; i >= 0; i--) {
			GameImage image = images[i];
			if (image != null) {
				int imgW = image.getHeight();
				int imgH = image.getWidth();
				// The clip rectangle is in sprite coordinates, and x, y is where its corner goes
				// on screen. srcX, srcY is that corner inside this image.
				int srcX = clipX - xPos[i];
				int srcY = clipY - yPos[i];
				// Entries ending at or before the clip's left or top edge are skipped here.
				// Entries past its right or bottom edge end with a non-positive size below.
				if ((srcX < imgW) && (srcY < imgH)) {
					int dstX = x;
					int dstY = y;
					int width = clipW;
					int height = clipH;
					// Overhang on the left or top moves the destination and shrinks the size. With
					// xPos 10, clipX 4 and clipW 20, srcX is -6, so dstX grows by 6, width becomes
					// 14 and srcX becomes 0.
					if (srcX < 0) {
						dstX -= srcX;
						width += srcX;
						srcX = 0;
					}
					if (srcY < 0) {
						dstY -= srcY;
						height += srcY;
						srcY = 0;
					}
					if (srcX + width > imgW) {
						width = imgW - srcX;
					}
					if (srcY + height > imgH) {
						height = imgH - srcY;
					}
					if ((width > 0) && (height > 0)) {
						if (flipX[i]) {
							// A flipped entry reads the mirrored region of the image. With imgW
							// 50, srcX 0 and width 14, the region starts at 36.
							srcX = imgW - srcX - width;
						}
						if (flipY[i]) {
							srcY = imgH - srcY - height;
						}
						g.drawImageTransformed(image, srcX, srcY, width, height, flipModes[i], dstX, dstY, 0);
					}
				}
			}
		}
		if (hasPalette && GraphicsContext.isEnabled()) {
			g.setAlpha(previousAlpha);
		}
	}

	/**
	 * Schedule changing the palette index.
	 * @param paletteIndex the index or -1
	 */
	public void setPaletteIndex(final short paletteIndex) {
		this.paletteIndex = paletteIndex;
		// Only 0 to 254 enable the palette; -1 or 255 and above turn it off.
		hasPalette = paletteIndex >= 0 && paletteIndex < 255;
		// A loaded sprite is unloaded and queued for reload, since the palette may be part of the
		// fetched images.
		if (loaded) {
			unload();
			scheduleLoad();
		}
	}

	/**
	 * Sets the horizontal flip state.
	 * @param isActive the new state. 
	 */
	public void setHorizontalFlip(final boolean isActive) {
		if (!loaded) {
			pendingHFlip = true;
			valueH = isActive;
		} else if (flippedH != isActive) {
			flippedH = isActive;
			pendingHFlip = false;
			for (int i = 0; i < images.length; i++) {
				GameImage image = images[i];
				if (image != null) {
					flipX[i] = !flipX[i];
					// This mirrors the entry around x 0 as x' = -(x + w). An x of 10 with w 30
					// becomes -40, and flipping back gives 10 again.
					xPos[i] = (short) -(xPos[i] + image.getHeight());
				}
			}
			computeFlipModes();
		}
	}

	/**
	 * Runs the load procedure.
	 * @param handler the task handler.
	 * @return false
	 */
	@Override
	public boolean execute(final StateHolder handler) {
		if (loadTask != null) {
			loadTask = null;
		}
		// A single-slot load replaces one image and leaves loaded and loadScheduled untouched.
		if (performLoad) {
			performLoad = false;
			images[imageSlot] = loadImage(imageId);
			if (images[imageSlot] == null && Logger.instance.isDebugEnabled()) {
				Logger.instance.debug("CEImageSprite.createVersion_0() can not find Image:" + imageId).newLine();
			}
		} else {
			try {
				if (!loaded) {
					for (int i = 0; i < imageIds.length; i++) {
						final int id = imageIds[i];
						// ID -1 marks an image added through appendImage, which is kept and not
						// loaded.
						if (id == -1) {
							continue;
						}
						GameImage image = loadImage(id);
						if (image == null && Logger.instance.isErrorEnabled()) {
							final String text = MessageFormat.format(Messages.translate("UEImageSprite.1"), new Integer(id));
							Logger.instance.error("UEImageSprite.java").error(":").error("UEImageSprite").error(".").error("runTask").error("():").error(text).newLine();
						}
						images[i] = image;
					}
					computeOffsetBounds();
					// loaded must be true before the pending flips run. Otherwise the flip setters
					// would only store them again.
					loaded = true;
					if (pendingHFlip) {
						setHorizontalFlip(valueH);
					}
					if (pendingVFlip) {
						setVerticalFlip(pendingVFlipFlag);
					}
					// The bounds are computed again because the flips moved the positions.
					computeFullBounds();
					if (listener != null) {
						listener.onEngineEvent(this, 332101);
						listener.onEngineEvent(this, 332102);
					}
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			// Errors are printed and swallowed. The flag is cleared either way, so a later
			// scheduleLoad can try again.
			loadScheduled = false;
		}
		return false;
	}

	/**
	 * Returns the bounds x.
	 * @return the bounds x.
	 */
	public int getX() {
		return bounds.x;
	}

	/**
	 * Removes the sprite listener.
	 * @param listener the listener or null
	 */
	public void removeListener(final EngineListener listener) {
		this.listener = CompositeListener.subtract(this.listener, listener);
	}

	/** Sets the vertical flip state. */
	public void setVerticalFlip(final boolean isActive) {
		if (!loaded) {
			pendingVFlip = true;
			pendingVFlipFlag = isActive;
		} else if (flippedV != isActive) {
			flippedV = isActive;
			pendingVFlip = false;
			for (int i = 0; i < images.length; i++) {
				GameImage image = images[i];
				if (image != null) {
					flipY[i] = !flipY[i];
					yPos[i] = (short) -(yPos[i] + image.getWidth());
				}
			}
			computeFlipModes();
		}
	}

	/**
	 * Returns the y position.
	 * @return the y position.
	 */
	public int getY() {
		return bounds.y;
	}

	/**
	 * Returns the width.
	 * @return the width.
	 */
	public int getWidth() {
		return bounds.width;
	}

	/**
	 * Returns the height.
	 * @return the height.
	 */
	public int getHeight() {
		return bounds.height;
	}

	/**
	 * Loads the images right away.
	 */
	public void requestLoad() {
		// This loads on the calling thread, and does nothing while a queued load is pending.
		if (!loaded && !loadScheduled) {
			execute(null);
		}
	}

	/** Schedules loading the images. */
	public void scheduleLoad() {
		if (!loaded && !loadScheduled) {
			// The flag blocks a second submit. Any earlier task is stopped before the new one is
			// queued.
			loadScheduled = true;
			TaskQueue queue = TaskQueue.getIoQueue();
			if (loadTask != null) {
				loadTask.stopIfRunning();
			}
			loadTask = new StateHolder(this, 0);
			queue.submit(loadTask);
		}
	}

	/**
	 * Unloads the sprite.
	 */
	public void unload() {
		if (loaded) {
			for (int i = 0; i < imageIds.length; i++) {
				int id = imageIds[i];
				// Only entries with an ID are cleared; images added through appendImage stay.
				if (id != -1) {
					images[i] = null;
				}
				ResourceManager.getInstance().flush();
			}
			loaded = false;
		}
	}

	/** Returns the load flag. */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Cancels all pending tasks.
	 */
	public void cancelPending() {
		if (loadTask != null) {
			loadTask.stopIfRunning();
		}
	}
}
