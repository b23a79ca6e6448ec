/*
 * Base for game screens: draw layers the subclass's onPostPaint, ModeManager's UI and onPaint,
 * then overlays any running transition. The engine calls onResume and onPause around a switch;
 * onResume runs onLoad and starts an entry transition unless disabled, and onPause releases the
 * root render cache before onUnload. startTransition picks a style (a full-screen black fade or a
 * random tile dissolve) and sets up its buffers; draw advances it from elapsed engine time and
 * calls finishTransition once fadeDuration passes. enterTransition and exitTransition also suspend
 * a script scheduler, which finishTransition resumes.
 */
package com.alveza;

import com.alveza.engine.GraphicsContext;
import com.alveza.engine.Screen;
import com.alveza.input.KeyListener;
import com.alveza.input.PointerListener;
import com.alveza.message.MessageListener;
import com.alveza.lua.runtime.Arguments;
import com.alveza.ui.ModeManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ObjectList;
import com.alveza.util.StreamUtil;

// 游戏屏幕的基类，负责进入和退出时的转场动画
public abstract class GameState extends Screen implements EngineListener,
        KeyListener, PointerListener, MessageListener {

    public abstract void onPostPaint(GraphicsContext g);

    public abstract void drawForeground(GraphicsContext g);

    public abstract void onLoad();

    public abstract void onUnload();

    public abstract void onPaint(GraphicsContext g);

    public abstract void updateLogic();
    /**
     * Engine time when the running transition began; draw measures progress from it.
     */
    private long fadeStart;
    /**
     * True while a transition is being drawn; finishTransition clears it.
     */
    private boolean cacheReady;
    private int pixelBuffer[];
    private ObjectList tileCache;
    /**
     * Tiles indexed by column then row; tileCache holds those not yet flipped, so each tile flips
     * once.
     */
    private TileCell tiles[][];

    private boolean completed = false;
    /**
     * Cleared by disableRecycle; while true, onResume plays an entry transition.
     */
    private boolean recycleOnExit = true;
    private boolean fadingIn;
    /**
     * Set by enterTransition or exitTransition to a script call whose scheduler stays suspended
     * until the transition ends.
     */
    private Arguments transition;

    // ── 转场 样式 设置 变量。-1为随机切换转场动画，-2为不播放 ──────────────
    public static byte DEFAULT_MODE = -1;
    private byte fadeMode = 0;

    /**
     * Copies DEFAULT_MODE when the state is constructed, so changing that static affects only
     * states made afterward.
     */
    protected byte transitionMode = DEFAULT_MODE;

    //  转场 动画 持续运转时间，ms
    private int fadeDuration = 750;
    private boolean gcOnSwitch = true;
    private int tileWidth = 16;
    private int tileHeight = 16;

    public GameState() {
        recycleOnExit = true;
    }

    private void finishTransition() {
        cacheReady = false;
        // fromEvent is true only when a script call started the transition; its scheduler resumes
        // after the hook runs.
        onShowChanged(fadingIn, transition != null);
        if (transition != null) {
            transition.context.scheduler.resume();
            transition = null;
        }
    }

    public final void enterTransition(Arguments arguments) {
        transition = arguments;
        // The script waits from here until finishTransition, which draw reaches when the time runs
        // out, or at once for mode -2.
        transition.context.scheduler.suspend();
        startTransition(true);
    }

    protected void onShowChanged(boolean fadeIn, boolean fromEvent) {
    }

    public final boolean isCompleted() {
        return completed;
    }

    public final void markCompleted() {
        completed = true;
    }

    public final void onResume() {
        onLoad();
        if (recycleOnExit) {
            startTransition(true);
        }
        if (gcOnSwitch) {
            System.gc();
        }
    }

    public final void onPause() {
        // The root container's render cache is released before the state unloads its own
        // resources.
        ModeManager.getRootContainer().releaseRenderCache();
        onUnload();
        if (gcOnSwitch) {
            System.gc();
        }
    }

    //  获取 转场动画 是否为淡入
    public final boolean isFadingIn() {
        return fadingIn;
    }

    // 进入时不再播放转场动画
    public final void disableRecycle() {
        recycleOnExit = false;
    }

    // 转场动画 是否 正在进行
    public final boolean isBufferReady() {
        return cacheReady;
    }

    // 重置为引擎默认动画
    public final void resetTransitionMode() {
        // -1 picks a random style on each later transition.
        transitionMode = -1;
    }

    public final byte getTransitionMode() {
        return transitionMode;
    }

    public final void exitTransition(Arguments arguments) {
        transition = arguments;
        transition.context.scheduler.suspend();
        startTransition(false);
    }

    // Synchronized with draw: the world starts its entry transition on the IO thread (loadMap) while the
    // engine thread draws, and tileCache filled and emptied at once lost tiles.
    public synchronized void startTransition(boolean fadeIn) {
        fadingIn = fadeIn;
        // Mode -2 ends at once, still running onShowChanged and resuming any suspended script.
        if (transitionMode == -2) {
            finishTransition();
            return;
        }

        // 转场 动画 模式 切换（空白画板、方块转场）
        fadeMode = transitionMode;
        if (fadeMode == -1) { // 随机选取一种转场动画
            // nextInt(2) yields 0 or 1, the two styles draw knows.
            fadeMode = (byte) (StreamUtil.random.nextInt(2));
        }
        // 转场 动画 设置
        fadeStart = EventEngine.currentTime();
        if (fadeMode == 0) { // 空白画板
            // One row of opaque black pixels; draw rewrites its alpha each frame.
            pixelBuffer = new int[getWidth()];
            for (int ix = 0; ix < pixelBuffer.length; ix++) {
                pixelBuffer[ix] = 0xFF000000;
            }
            cacheReady = true;
            return;
        }
        if (fadeMode == 1) { // 方块转场
            // Rounds up so partial tiles cover the edges: width 240 gives 15 columns, height 321
            // gives 21 rows.
            int columnCount = (getWidth() + tileWidth - 1) / tileWidth;
            int rowCount = (getHeight() + tileHeight - 1) / tileHeight;
            tileCache = new ArrayBackedList(columnCount * rowCount);
            tiles = new TileCell[columnCount][rowCount];
            for (int ix = 0; ix < columnCount; ix++) {
                for (int jx = 0; jx < rowCount; jx++) {
                    TileCell tile = new TileCell();
                    // An entry starts fully covered and uncovers tiles; an exit starts clear and
                    // covers them.
                    tile.visible = (byte) (fadeIn ? 1 : 0);
                    tiles[ix][jx] = tile;
                    tileCache.addLast(tile);
                }
            }
            cacheReady = true;
            return;
        }
        return;
    }

    @Override
    public synchronized void draw(GraphicsContext g) {
        onPostPaint(g);
        ModeManager.paint(g);
        onPaint(g);
        if (cacheReady) { // 转场 动画 开启中
            int progress;
            int tileProgress;
            int color;
            int masked;
            if (fadeMode == 0) { // 空白画板 转场 动画
                progress = (int) (EventEngine.currentTime() - fadeStart);
                if (fadingIn) { // 淡入
                    // Alpha falls from 255 toward 0 when fading in and rises to 255 when fading
                    // out; at 375 of 750 ms, fade-in alpha is 255 - 127 = 128.
                    color = 0xFF - ((progress * 0xFF) / fadeDuration);
                    masked = color;
                    if (masked < 0) {
                        masked = 0;
                    }
                } else { // 淡出
                    color = (progress * 0xFF) / fadeDuration;
                    masked = color;
                    if (masked > 0xFF) {
                        masked = 0xFF;
                    }
                }
                // Without GraphicsContext support, the alpha goes into the buffer's top byte and
                // the row is drawn with drawRgb; otherwise a black rectangle is filled at that
                // alpha and the previous alpha restored.
                if (!GraphicsContext.isEnabled()) {
                    color = 0;
                    masked = (masked & 0xFF) << 24;
                    while (color < pixelBuffer.length) {
                        pixelBuffer[color] = masked;
                        color++;
                    }
                    g.drawRgb(pixelBuffer, 0, 0, getWidth(), getHeight());
                } else {
                    g.setColor(0);//设置颜色为黑色
                    color = g.getAlpha();
                    g.setAlpha(masked);//设置当前的alpha
                    g.fillRect(0, 0, getWidth(), getHeight());//绘制整个屏幕
                    g.setAlpha(color);//恢复原来的alpha
                }

                // 超过 设置的 转场 时间 ，退出此动画
                if (progress > fadeDuration) {
                    // The overlay is still drawn on the frame that passes fadeDuration, clamped to
                    // its end value, before the transition finishes.
                    pixelBuffer = null;
                    finishTransition();
                }
            } else if (fadeMode == 1) { // 方块转场 动画
                progress = (int) (EventEngine.currentTime() - fadeStart);
                g.setColor(0);
                masked = 0;
                color = 0;
                // Counts covered tiles in masked and uncovered tiles in color while drawing the
                // covered ones in black.
                for (int ix = 0; ix < tiles.length; ix++) {
                    for (int jx = 0, length = tiles[ix].length; jx < length; jx++) {
                        TileCell itile = tiles[ix][jx];
                        if (itile != null) {
                            if (itile.visible == 1) {
                                g.fillRect(ix * tileWidth, jx * tileHeight,
                                        tileWidth, tileHeight);
                                masked++;
                                continue;
                            }
                            color++;
                        }
                    }
                }

                // 转场
                tileProgress = (tiles.length * tiles[0].length * progress) /
                        fadeDuration;
                // tileProgress is how many tiles should have flipped by now: 300 tiles at 375 of
                // 750 ms gives 150; the cap keeps the removals below within tileCache's size.
                if (tileProgress > tiles.length * tiles[0].length) {
                    tileProgress = tiles.length * tiles[0].length;
                }
                if (fadingIn) { // 淡入转场 动画
                    // Only the shortfall is flipped, each tile picked at random from tileCache and
                    // removed so it is not picked again.
                    if (color < tileProgress) {
                        int pendingInRemoval = tileProgress - color;
                        do {
                            if (pendingInRemoval <= 0) {
                                break;
                            }
                            pendingInRemoval--;
                            TileCell tile = (TileCell) tileCache.removeAt(StreamUtil.
                                    random.nextInt(tileCache.size()));
                            tile.visible = 0;
                        } while (true);
                    }
                } else if (masked < tileProgress) {
                    int pendingOutRemoval = tileProgress - masked;
                    do {
                        if (pendingOutRemoval <= 0) {
                            break;
                        }
                        pendingOutRemoval--;
                        TileCell tile = (TileCell) tileCache.removeAt(StreamUtil.
                                random.nextInt(tileCache.size()));
                        tile.visible = 1;
                    } while (true);
                }

                // 超过 设置的 转场 时间 ，退出此动画
                if (progress > fadeDuration) {
                    // Both grids are dropped before finishTransition, so the next transition
                    // builds fresh ones.
                    tileCache = null;
                    tiles = null;
                    finishTransition();
                    return;
                }
                return;
            }
        }
        return;
    }

}
