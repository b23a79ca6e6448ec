/*
 * Reads a binary animation made of images, cells (rectangles cut from an image), frames (cells
 * placed at x/y offsets with flip flags) and named sequences of frames, then draws the current
 * frame of the selected sequence. Images are fetched from ResourceManager only while the user
 * count is positive, either at once or through a task on the IO queue, and changing blend or
 * palette while loaded unloads them and schedules a reload. Playback submits a StateHolder
 * wrapping a WeakTicker to the engine queue. Mirroring rewrites frame coordinates in place and
 * recomputes the bounds, which are reported to the listener.
 */
package com.alveza.anim;

import com.alveza.CompositeListener;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.resource.ResourceManager;
import com.alveza.util.Logger;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 帧动画，从流中读取图片、格子、帧和序列并播放.
 */
public class AnimPlayer implements TaskAction {
    /**
     * The sequence chosen by playSequence; the draw methods read its frames and its index field to
     * pick the frame to show.
     */
    Sequence current;

    /**
     * imageIds, imageKinds and images are parallel arrays indexed by image slot; images holds
     * entries only while loaded is true.
     */
    private int[] imageIds;
    private byte[] imageKinds;
    private GameImage[] images;
    private Cell[] cells;
    private Frame[] frames;
    private Sequence[] sequences;
    private int sequenceIndex;
    /**
     * The mirror flags record whether frame coordinates have already been flipped in place, so a
     * repeated call with the same value does nothing.
     */
    private boolean mirrorY;
    private boolean mirrorX;
    private boolean loaded;
    /**
     * Count of users from adjustUsers; images are loaded while it is positive and unloaded once it
     * falls to zero or below.
     */
    private int refCount;
    private boolean looping;
    private boolean playing;
    private AnimListener listener;
    private boolean blendEnabled = false;// 是否启用混合
    /**
     * -1 means no blending; setBlend keeps blendEnabled in step with this value.
     */
    private short blend = -1;// 透明度混合
    private int paletteOverride = -1;// 调色板全局变量

    private WeakTicker tickerHelper = new WeakTicker(this);// 动画更新辅助器
    private StateHolder playTask = new StateHolder(tickerHelper, 0);// 动画更新任务
    private StateHolder pendingTask;// 准备中的任务
    private Rect2 bounds = new Rect2();

    /**
     * 从流中读取动画.
     */
    public static AnimPlayer fromStream(InputStream in) {
	// Returns null when reading fails, after printing the exception; the stream is left open for
	// the caller to close.
	AnimPlayer g = new AnimPlayer();
	try {
	    g.readFrom(in);
	} catch (IOException e) {
	    e.printStackTrace();
	    return null;
	}
	return g;
    }

    private void fireStopped() {
	if (listener != null) {
	    listener.onStopped(this);
	}
    }

    /**
     * Resets the bounds to zero, then includes the top-left and bottom-right corners of every cell
     * in every frame of the current sequence, so the result covers the whole sequence and not only
     * the frame on show. For example, a cell at x -10 with width 20 adds the points x -10 and x
     * 10.
     */
    private void recalculateBounds() {
	int oldLeft = bounds.x;
	int oldTop = bounds.y;
	int oldWidth = bounds.width;
	int oldHeight = bounds.height;
	bounds.set(0, 0, 0, 0);

	for (int i = 0; i < current.frames.length; i++) {
	    final Frame f = current.frames[i];
	    for (int j = 0; j < f.cells.length; j++) {
		int x2 = f.xs[j] + f.cells[j].width;
		int y2 = f.ys[j] + f.cells[j].height;
		bounds.include(x2, y2);
		bounds.include(f.xs[j], f.ys[j]);
	    }
	}

	int newLeft = bounds.x;
	int newTop = bounds.y;
	int newWidth = bounds.width;
	int newHeight = bounds.height;

	if (listener != null) {
	    listener.onBoundsChanged(oldLeft, oldTop, oldWidth, oldHeight,
		    newLeft, newTop, newWidth, newHeight);
	}
    }

    /**
     * Package-visible static hooks give code outside the instance access to the private listener
     * and state.
     */
    static void fireFrameChanged(AnimPlayer p) {
	if (p.listener != null) {
	    p.listener.setParent(p);
	}
    }

    static void notifyStopped(AnimPlayer p) {
	p.fireStopped();
    }

    /**
     * 创建动画.
     */
    public static AnimPlayer createPlayer(int animId) {
	// A null stream for an unknown id yields null; otherwise the stream is closed in finally
	// whether or not reading succeeds.
	InputStream stream = ResourceManager.getInstance().getResourceStream(
		animId);
	if (stream == null) {
	    return null;
	}

	try {
	    return AnimPlayer.fromStream(stream);
	} finally {
	    try {
		stream.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

    }

    static void clearPlaying(AnimPlayer p) {
	p.playing = false;
    }

    /**
     * 加载图片.
     */
    private GameImage loadImage(int imgId) {
	// Picks how alpha and palette are applied. If blending is on and GraphicsContext is disabled,
	// alpha is baked into the image (tinted as well when a palette is set). If GraphicsContext is
	// enabled, alpha is applied at draw time, so only a palette override needs a tinted image,
	// made at full opacity 255. Otherwise the plain image is returned.
	if (blendEnabled) {
	    if (!GraphicsContext.isEnabled()) {
		if (paletteOverride == -1) {
		    return ResourceManager.getInstance().getAlphaImage(imgId,
			    blend);
		} else {
		    return ResourceManager.getInstance().getTintedImage(imgId,
			    blend, paletteOverride);
		}
	    }

	    if (paletteOverride != -1) {
		// 调色板被覆盖时按不透明方式生成图片
		return ResourceManager.getInstance().getTintedImage(imgId,
			(short) 255, this.paletteOverride);
	    }
	}

	return ResourceManager.getInstance().getImage(imgId);
    }

    /**
     * 替换指定类型的所有图片，返回替换的数量.
     */
    public int replaceImage(byte kind, int imgId) {
	// Every slot whose kind matches gets the new id, so the count can exceed one, and it is 0 when
	// none match. When not loaded only the id changes, and the next loadImages picks it up.
	int count = 0;
	for (int i = 0; i < imageKinds.length; i++) {
	    if (imageKinds[i] == kind) {
		count++;
		// While loaded, the old image is dropped from the slot and from every cell that points at
		// it before the cache is flushed and the new image is loaded and handed to those same
		// cells.
		if (loaded) {
		    // flush old image so it can be replaced
		    int old = imageIds[i];
		    images[i] = null;
		    ResourceManager.getInstance().flush();

		    for (int c = 0; c < cells.length; c++) {
			if (cells[c].imageIndex == i) {
			    cells[c].image = null;
			}
		    }
		}

		imageIds[i] = imgId;
		if (loaded) {
		    // reload new image
		    GameImage image = loadImage(imageIds[i]);
		    images[i] = image;

		    for (int c = 0; c < cells.length; c++) {
			if (cells[c].imageIndex == i) {
			    cells[c].image = image;
			}
		    }
		}
	    }
	}

	return count;
    }

    public int findSequence(String name) {
	// Returns the index of the first sequence whose name equals the argument, or -1; a null name
	// throws NullPointerException.
	for (int i = 0; i < sequences.length; i++) {
	    if (name.equals(sequences[i].name)) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Builds new cells, frames and sequences for p and rewires them by reference identity: each
     * cell a frame points at is found in this.cells and replaced by the copy at the same index,
     * and frames in sequences are handled the same way. Cell images are left null and loaded is
     * false, so the copy draws nothing until a user makes it load. Mirror flags are carried over
     * together with the already mirrored coordinates, so the two stay consistent.
     */
    protected final AnimPlayer copyTo(AnimPlayer p) {
	p.sequenceIndex = sequenceIndex;

	// clone sequences
	p.sequences = new Sequence[sequences.length];
	p.cells = new Cell[this.cells.length];
	for (int i = 0; i < cells.length; i++) {
	    Cell src = this.cells[i];
	    Cell c = new Cell();
	    c.height = src.height;
	    c.image = null;
	    c.imageIndex = src.imageIndex;
	    c.width = src.width;
	    c.offsetX = src.offsetX;
	    c.offsetY = src.offsetY;
	    p.cells[i] = c;
	}

	// clone frames
	p.frames = new Frame[frames.length];
	for (int i = 0; i < frames.length; i++) {
	    Frame src = frames[i];
	    Frame f = new Frame();
	    f.cells = new Cell[src.cells.length];
	    for (int j = 0; j < src.cells.length; j++) {
		for (int k = 0; k < this.cells.length; k++) {
		    if (src.cells[j] == this.cells[k]) {
			f.cells[j] = p.cells[k];
			break;
		    }
		}
	    }
	    f.flips = new int[src.flips.length];
	    System.arraycopy(src.flips, 0, f.flips, 0, src.flips.length);
	    f.xs = new short[src.xs.length];
	    f.ys = new short[src.ys.length];
	    System.arraycopy(src.xs, 0, f.xs, 0, src.xs.length);
	    System.arraycopy(src.ys, 0, f.ys, 0, src.ys.length);
	    p.frames[i] = f;
	}

	for (int i = 0; i < sequences.length; i++) {
	    Sequence src = sequences[i];
	    Sequence s = new Sequence();
	    s.speed = src.speed;
	    s.durations = new int[src.durations.length];
	    System.arraycopy(src.durations, 0, s.durations, 0,
		    src.durations.length);
	    s.index = src.index;
	    s.frames = new Frame[src.frames.length];
	    for (int j = 0; j < src.frames.length; j++) {
		for (int k = 0; k < this.frames.length; k++) {
		    if (src.frames[j] == this.frames[k]) {
			s.frames[j] = p.frames[k];
			break;
		    }
		}
	    }
	    s.name = src.name;
	    p.sequences[i] = s;
	}

	p.imageKinds = new byte[imageKinds.length];
	System.arraycopy(imageKinds, 0, p.imageKinds, 0, imageKinds.length);
	p.bounds = new Rect2(bounds);
	// current must point into the copy's own sequences, not this player's, so that playback on the
	// copy does not move this player's frame index.
	p.current = p.sequences[sequenceIndex];
	p.images = new GameImage[images.length];
	p.loaded = false;
	p.looping = looping;
	p.playing = playing;
	p.imageIds = new int[imageIds.length];
	System.arraycopy(imageIds, 0, p.imageIds, 0, imageIds.length);
	p.refCount = 0; // new animation was not requested by anyone yet!
	p.mirrorX = mirrorX;
	p.mirrorY = mirrorY;
	p.paletteOverride = paletteOverride;
	p.blend = blend;
	p.blendEnabled = blendEnabled;

	return p;
    }

    /**
     * Sets a palette override. This will cause any images to use this palette
     * instead of their default.
     * <p>
     * Set to -1 in order to unset.
     */
    public final void setPaletteOverride(int i) {
	// Reloading while loaded rebuilds the images through loadImage with the new palette; until the
	// scheduled load runs, the cells have no images and draw skips them.
	paletteOverride = i;
	if (loaded) {
	    // perhaps highly inefficient, but...
	    unloadImages();
	    scheduleLoad();// 混合虽然没变，但是调色板变了。
	}
    }

    /**
     * 播放某个序列
     */
    public final void playSequence(int sequenceIndex, boolean loop,
	    boolean immediate) {
	// An index outside the sequences array throws; the frame index is reset to 0 and the bounds
	// are recomputed for the new sequence before any playback starts.
	this.sequenceIndex = sequenceIndex;
	current = sequences[sequenceIndex];
	current.index = 0;
	looping = loop;
	recalculateBounds();
	if (immediate) {
	    play();
	}
    }

    /**
     * 设置监听器
     */
    public final void addListener(AnimListener listener) {
	// A listener that is already contained is not added again, so repeated calls do not cause
	// duplicate callbacks.
	if (!CompositeListener.contains(this.listener, listener)) {
	    this.listener = (AnimListener) CompositeListener.combine(
		    this.listener, listener);
	}

    }

    /**
     * 绘制动画
     */
    public final void draw(GraphicsContext g) {
	int oldAlpha = g.getAlpha();
	// Alpha is set on the context only when GraphicsContext is enabled; otherwise loadImage has
	// already baked the alpha into the images.
	if (blendEnabled && GraphicsContext.isEnabled()) {
	    g.setAlpha(blend);
	}

	Frame f = current.frames[current.index];
	for (int i = 0; i < f.cells.length; i++) {
	    Cell c = f.cells[i];
	    int destX = f.xs[i];
	    int destY = f.ys[i];
	    int flip = f.flips[i];

	    // Cells whose image is not loaded are skipped, so drawing before loading produces nothing.
	    if (c.image != null) {
		g.drawImageTransformed(c.image, c.offsetX, c.offsetY, c.width,
			c.height, flip, destX, destY, 0);
	    }

	}
	if (blendEnabled && GraphicsContext.isEnabled()) {
	    g.setAlpha(oldAlpha);
	}
    }

    /**
     * The translation is undone in finally so the context is restored even if drawing throws.
     */
    public final void drawAt(GraphicsContext g, int x, int y) {
	g.translate(x, y);
	try {
	    draw(g);
	} finally {
	    g.translate(-x, -y);
	}
    }

    /**
     * Draws only the part of the current frame that falls inside the clip rectangle (given in
     * animation coordinates), placing it relative to the clip's top-left at x, y.
     */
    public final void drawClipped(GraphicsContext g, int x, int y, int clipX,
	    int clipY, int clipWidth, int clipHeight) {
	g.translate(x, y);
	try {
	    int oldAlpha = g.getAlpha();
	    if (blendEnabled && GraphicsContext.isEnabled()) {
		g.setAlpha(blend);
	    }

	    Frame f = current.frames[current.index];
	    for (int i = 0; i < f.cells.length; i++) {
		Cell c = f.cells[i];
		int destX = 0;
		int destY = 0;
		int flip = f.flips[i];
		// offX/offY give the clip origin relative to the cell's placed position; adding the cell's
		// source offset turns destX/destY into source-image coordinates. For example, with a cell
		// at xs 4, offsetX 0, width 16, and clipX 0, clipWidth 10: destX is -4, so left becomes 4,
		// right 6, destX 0, and source columns 0..6 are drawn at x 4.
		int offX = clipX - f.xs[i];
		int offY = clipY - f.ys[i];

		if (c.image == null) {
		    continue;
		}

		destX = c.offsetX + offX;
		destY = c.offsetY + offY;

		// Skips cells whose source rectangle does not overlap the clipped area at all.
		if (destX >= c.offsetX + c.width || destY >= c.offsetY + c.height
			|| destX + clipWidth <= c.offsetX
			|| destY + clipHeight <= c.offsetY) {
		    continue;
		}
		int left = 0;
		int top = 0;
		int right = clipWidth;
		int bottom = clipHeight;

		if (destX < c.offsetX) {
		    left = 0 + (c.offsetX - destX);
		    right -= (c.offsetX - destX);
		    destX = c.offsetX;
		}
		if (destY < c.offsetY) {
		    top = 0 + (c.offsetY - destY);
		    bottom -= (c.offsetY - destY);
		    destY = c.offsetY;
		}
		if (destX + right > c.offsetX + c.width) {
		    right = (c.offsetX + c.width - destX);
		}
		if (destY + bottom > c.offsetY + c.height) {
		    bottom = (c.offsetY + c.height - destY);

		}
		// Trimming can leave an empty region; drawing is skipped then.
		if (right <= 0 || bottom <= 0) {
		    continue;
		}
		boolean flipX = Frame.isFlipX(flip);
		boolean flipY = Frame.isFlipY(flip);
		// Flipping mirrors the chosen source span within the cell. In the example above, a flipX
		// cell gives destX = 0 + 16 - 0 - 6 = 10, so columns 10..16 are taken instead.
		if (flipX) {
		    destX = (c.offsetX + c.offsetX + c.width - destX) - right;
		}
		if (flipY) {
		    destY = (c.offsetY + c.offsetY + c.height - destY) - bottom;
		}
		g.drawImageTransformed(c.image, destX, destY, right, bottom,
			flip, left, top, 0);
	    }

	    if (blendEnabled && GraphicsContext.isEnabled()) {
		g.setAlpha(oldAlpha);
	    }
	} finally {
	    g.translate(-x, -y);
	}
    }

    /**
     * Set blend to value between 0 and 255.
     * 
     * @param blend
     *                values from 0 to 254 enable blending; any other value
     *                disables it.
     */
    public final void setBlend(short blend) {
	// A blend of 0 to 254 enables blending; 255 (fully opaque) and -1 disable it. A change while
	// loaded reloads the images so the baked alpha matches.
	this.blend = blend;
	// check for -1 ("no alpha") as well.
	this.blendEnabled = (blend >= 0) && (blend < 255);
	if (loaded) {
	    // perhaps highly inefficient..
	    unloadImages();
	    scheduleLoad();
	}
    }

    public void setMirrorX(boolean mirror) {
	if (mirrorX == mirror) {
	    return;
	}

	mirrorX = mirror;

	// Each frame is changed once, even when several sequences share it. A cell spanning x to
	// x+width moves to span -(x+width) to -x, and its horizontal flip bit is toggled. For example,
	// x 4 with width 10 becomes -14, and mirroring again gives -(-14+10) = 4.
	for (int f = 0; f < frames.length; f++) {
	    Frame frame = frames[f];
	    for (int c = 0; c < frame.cells.length; c++) {
		int cellX = frame.xs[c];
		cellX = -(cellX + frame.cells[c].width);
		frame.xs[c] = (short) cellX;

		boolean xMirr = Frame.isFlipX(frame.flips[c]);
		xMirr = !xMirr;

		boolean yMirr = Frame.isFlipY(frame.flips[c]);
		frame.flips[c] = Frame.encodeFlip(xMirr, yMirr);
	    }
	}

	recalculateBounds();
    }

    public final void adjustUsers(boolean add, boolean immediate) {
	if (add) {
	    refCount++;
	} else {
	    refCount--;
	}

	// Loading happens only on the transition to a positive count while unloaded; immediate chooses
	// a synchronous load over queuing one on the IO queue.
	if (refCount > 0 && !loaded) {
	    if (immediate) {
		loadImages();
	    } else {
		scheduleLoad();
	    }
	} else if (refCount <= 0 && loaded) {
	    unloadImages();
	}

    }

    @Override
    public final boolean execute(StateHolder task) {
	pendingTask = null;
	if (!loaded) {
	    loadImages();
	}
	return false;
    }

    public final void playSequenceNow(int seq) {
	playSequence(seq, true, true);
    }

    public final void removeListener(AnimListener listener) {
	this.listener = (AnimListener) CompositeListener.subtract(this.listener,
		listener);
    }

    /**
     * Reads the format in order: a skipped int, images (id, skipped byte and string, kind), cells,
     * frames, then sequences. Image, skip and sequence counts are signed bytes, so each holds at
     * most 127 entries. Frames refer to cells by index and sequences to frames by index, so each
     * list must come after the one it indexes.
     */
    public final void readFrom(InputStream in) throws IOException {
	DataInputStream data = new DataInputStream(in);

	data.readInt();
	byte imageCount = data.readByte();
	imageIds = new int[imageCount];
	images = new GameImage[imageCount];
	imageKinds = new byte[imageCount];
	for (int i = 0; i < imageCount; i++) {
	    imageIds[i] = data.readInt();
	    data.readByte();
	    data.readUTF();
	    imageKinds[i] = data.readByte();

	}

	short cellCount = data.readShort();
	cells = new Cell[cellCount];
	for (int i = 0; i < cellCount; i++) {
	    Cell c = new Cell();
	    data.readShort();
	    c.imageIndex = data.readByte();
	    c.width = data.readShort();
	    c.height = data.readShort();
	    c.offsetX = data.readShort();
	    c.offsetY = data.readShort();
	    cells[i] = c;

	}

	short frameCount = data.readShort();
	frames = new Frame[frameCount];
	int[] frameDurations = new int[frames.length];
	for (int i = 0; i < frameCount; i++) {
	    Frame f = new Frame();
	    data.readShort();
	    // Stored frame durations are scaled by 10, so a stored 5 becomes 50.
	    frameDurations[i] = 10 * data.readByte();
	    short cellCount2 = data.readShort();
	    f.cells = new Cell[cellCount2];
	    f.flips = new int[cellCount2];
	    f.xs = new short[cellCount2];
	    f.ys = new short[cellCount2];
	    for (int c = 0; c < cellCount2; c++) {
		short index = data.readShort();
		f.cells[c] = cells[index];
		f.xs[c] = data.readShort();
		f.ys[c] = data.readShort();
		boolean flipX = data.readBoolean();
		boolean flipY = data.readBoolean();
		f.flips[c] = Frame.encodeFlip(flipX, flipY);

	    }
	    // 跳过不使用的数据
	    byte skipCount = data.readByte();
	    for (int c = 0; c < skipCount; c++) {
		data.readShort();
		data.readShort();
		data.readShort();
		data.readShort();
		data.readByte();

	    }

	    frames[i] = f;
	}
	byte sequenceCount = data.readByte();
	sequences = new Sequence[sequenceCount];
	for (int i = 0; i < sequenceCount; i++) {
	    Sequence s = new Sequence();
	    s.name = data.readUTF();
	    data.readInt();
	    data.readInt();
	    int frameCount2 = data.readByte();
	    s.durations = new int[frameCount2];
	    s.frames = new Frame[frameCount2];
	    for (int j = 0; j < s.frames.length; j++) {
		short index = data.readShort();
		s.frames[j] = frames[index];
		s.durations[j] = frameDurations[index];
	    }
	    sequences[i] = s;

	}

	// Needs at least one sequence; it selects sequence 0 and computes its bounds without starting
	// playback.
	playSequence(0, false, false);
    }

    /**
     * Call with false when you don't need the anim anymore; images are
     * unloaded once no user remains.
     * <p>
     * Call setActive(true) when you need the anim again.
     */
    public final void setActive(boolean active) {
	// The load is always deferred to the IO queue here.
	adjustUsers(active, false);
    }

    public final void setMirrorY(boolean mirror) {
	if (mirrorY == mirror) {
	    return;
	}

	mirrorY = mirror;
	for (int f = 0; f < frames.length; f++) {
	    Frame frame = frames[f];
	    for (int c = 0; c < frame.cells.length; c++) {
		int cellY = frame.ys[c];
		// A cell spanning y to y+height moves to span -(y+height) to -y, and its vertical flip bit
		// is toggled; the horizontal bit is kept.
		cellY = -(cellY + frame.cells[c].height);
		frame.ys[c] = (short) cellY;

		boolean xMirr = Frame.isFlipX(frame.flips[c]);

		boolean yMirr = Frame.isFlipY(frame.flips[c]);
		yMirr = !yMirr;
		frame.flips[c] = Frame.encodeFlip(xMirr, yMirr);
	    }
	}

	recalculateBounds();
    }

    /**
     * Gets sequence length.
     */
    public final int getSequenceLength(int sequence) {
	// Sums the scaled frame durations; for example, durations of 50, 50 and 100 give 200.
	int length = 0;
	for (int f = 0; f < sequences[sequence].durations.length; f++) {
	    length += sequences[sequence].durations[f];
	}
	return length;
    }

    public final String getSequenceName(int index) {
	return sequences[index].name;
    }

    public void scheduleLoad() {
	if (loaded) {
	    return;
	}

	// The task is kept so cancelPending can stop it. Calling this twice before it runs submits two
	// tasks, but execute checks loaded, so the second one does not load again.
	pendingTask = new StateHolder(this, 0);
	TaskQueue.getIoQueue().submit(pendingTask);
    }

    public void loadImages() {
	if (loaded) {
	    return;
	}
	// loaded is set before loading so a nested call returns early. Each cell then takes the image
	// at its imageIndex slot.
	loaded = true;

	for (int i = 0; i < this.imageIds.length; i++) {
	    GameImage image = loadImage(imageIds[i]);
	    images[i] = image;
	}

	for (int c = 0; c < this.cells.length; c++) {
	    Cell cell = cells[c];
	    cell.image = images[cell.imageIndex];
	}

	if (listener != null) {
	    listener.onLoaded(this);
	}
    }

    public void unloadImages() {
	if (!loaded) {
	    return;
	}

	// The cache is flushed once per loaded image, and cell references are cleared so draw skips
	// every cell until the next load.
	loaded = false;

	for (int i = 0; i < this.imageIds.length; i++) {
	    if (images[i] != null) {
		int img = imageIds[i];
		ResourceManager.getInstance().flush();
		images[i] = null;

	    }
	}

	for (int c = 0; c < cells.length; c++) {
	    cells[c].image = null;
	}

    }

    public AnimPlayer copy() {
	// The copy is timed and logged only when debug logging is enabled; both branches return the
	// same kind of copy.
	if (Logger.instance.isDebugEnabled()) {
	    long s = System.currentTimeMillis();

	    AnimPlayer copyTo = copyTo(new AnimPlayer());

	    long e = System.currentTimeMillis();

	    Logger.instance.debug("克隆动画耗时：" + (e - s)).newLine();

	    return copyTo;
	} else {
	    return copyTo(new AnimPlayer());
	}

    }

    public final boolean isLooping() {
	return looping;
    }

    public final int getSequenceCount() {
	return sequences.length;
    }

    public final int getCurrentSequence() {
	return sequenceIndex;
    }

    public final void playDefault() {
	playSequence(25, true, true);
    }

    public final boolean isLoaded() {
	return loaded;
    }

    public final int getBoundsTop() {
	return bounds.y;
    }

    public final int getBoundsLeft() {
	return bounds.x;
    }

    public final int getBoundsRight() {
	return bounds.width;
    }

    public final int getBoundsBottom() {
	return bounds.height;
    }

    public final boolean isMirrorX() {
	return mirrorX;
    }

    public final boolean isMirrorY() {
	return mirrorY;
    }

    public final synchronized void play() {
	// Stops any running update task and replaces it with a fresh task wrapping the same ticker
	// before submitting, with the priority taken from current.getDuration().
	if (playTask != null) {
	    playTask.stopIfRunning();
	    playTask = new StateHolder(tickerHelper, 0);
	}
	playTask.priority = current.getDuration();
	TaskQueue.getEngineQueue().submit(playTask);
	playing = true;
	// The listener's onStopped is called when the sequence sits at its first frame.
	if (current.index == 0) {
	    fireStopped();
	}
    }

    public final synchronized void stop() {
	// Stops the task only if it is running; playing is cleared in either case.
	if (playTask != null && playTask.isRunning()) {
	    playTask.stopIfRunning();
	}
	playing = false;
    }

    /**
     * Returns the internal array itself, so writes to it change this player's state; the same
     * holds for getImageIds.
     */
    public final byte[] getImageKinds() {
	return imageKinds;
    }

    public final int[] getImageIds() {
	return imageIds;
    }

    public final void cancelPending() {
	// pendingTask is not cleared here; execute clears it when the task runs.
	if (pendingTask != null) {
	    pendingTask.stopIfRunning();
	}
    }

}
