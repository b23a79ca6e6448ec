/*
 * Draws a map object with either a still ImageSprite or an AnimPlayer, which readState chooses and
 * builds from a bit stream. A resource is reused by copying the one that a live MapSprite with the
 * same sprite id in MapData.weakCache still holds through a weak reference; otherwise it is loaded
 * fresh. setTarget is the one place that swaps the drawn resource: it detaches the old one, syncs
 * bounds and the dynamic flag, and registers this sprite as a listener. update, tick, step and
 * reset forward lifecycle calls to whichever resource is set.
 */
package com.alveza.map;

import com.alveza.EngineListener;
import com.alveza.anim.AnimListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GraphicsContext;
import com.alveza.messages.Messages;
import com.alveza.sprite.ImageSprite;
import com.alveza.util.BitStream;
import com.alveza.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;

/**
 * Default map sprite backed by either an image sprite or an animation player.
 *
 */
public class MapSprite extends MapObject implements AnimListener, EngineListener {
    /**
     * Scans the cache for a live MapSprite with the same sprite id whose cached resource is still
     * reachable, and returns a copy so the caller never shares that instance; returns null if none
     * is found. Images and animations share one id space here, so callers check the type of the
     * result.
     */
    private static Object findCached(int spriteId) {
        if (MapData.weakCache != null) {
            int size = MapData.weakCache.size();
            for (int i = 0; i < size; i++) {
                Object refVal = ((WeakReference) MapData.weakCache.get(i)).get();
                if (refVal == null) {
                    // Cleared references are pruned in place; decrementing i and size makes the
                    // element that shifted into slot i get checked next.
                    MapData.weakCache.removeAt(i);
                    i--;
                    size--;
                } else if (refVal instanceof MapSprite) {
                    MapSprite ms = (MapSprite) refVal;
                    if (ms.spriteId == spriteId) {
                        if (ms.cachedRef != null) {
                            Object refObj = ms.cachedRef.get();
                            if (refObj != null) {
                                if (refObj instanceof AnimPlayer) {
                                    if (Logger.instance.isDebugEnabled()) {
                                        Logger.instance.debug(MessageFormat.format(Messages.translate("UEDefaultMapSprite.2"), new Integer(spriteId))).newLine();
                                    }
                                    return ((AnimPlayer) refObj).copy();
                                } else if (refObj instanceof ImageSprite) {
                                    if (Logger.instance.isDebugEnabled()) {
                                        Logger.instance.debug(MessageFormat.format(Messages.translate("UEDefaultMapSprite.3"), new Integer(spriteId))).newLine();
                                    }
                                    return ((ImageSprite) refObj).copy();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prefers a cached copy; otherwise builds and loads a new ImageSprite. Any Throwable becomes a
     * printed trace and a null result, which readState then reports as missing.
     */
    private static ImageSprite obtainTile(int tileId) {
        ImageSprite pooled = null;
        Object obj = findCached(tileId);
        if (obj instanceof ImageSprite) {
            pooled = (ImageSprite) obj;
        } else {
            try {
                pooled = new ImageSprite();
                pooled.load(tileId);
            } catch (Throwable t) {
                t.printStackTrace();
                pooled = null;
            }
        }
        return pooled;
    }

    @Override
    public void onBoundsChanged(int oldx, int oldy, int oldw, int oldh, int x, int y, int width, int height) {
        // Only the new rectangle is used; the old values are ignored.
        setBounds(x, y, width, height);
    }
    /**
     * Enabled bit from the last readState, kept so reapplyEnabled can restore collidability later.
     */
    private boolean storedEnabled;
    ImageSprite tile;
    AnimPlayer animPlayer;
    /**
     * Id of the image or animation last read; findCached matches other sprites against it.
     */
    int spriteId;
    private boolean missing;
    /**
     * Weak handle to the adopted resource, so later sprites with the same id can copy it without
     * keeping it alive.
     */
    WeakReference cachedRef;
    private Object target;

    public MapSprite() {
        missing = false;
        storedEnabled = true;
    }
    /**
     * Set once the first layer-1 render has called update, so this start happens at most once.
     */
    private boolean started;

    @Override
    public void setParent(AnimPlayer parent) {
        // Nothing
    }

    @Override
    public void render(GraphicsContext g) {
        // A layer-1 sprite starts its resource on its first draw, and only when isFixed returns
        // false.
        if (!started) {
            if (getLayer() == 1 && !isFixed()) {
                started = true;
                update();
            }
        }
        // setTarget never leaves tile and animPlayer both set, so at most one of them draws.
        if (tile != null) {
            tile.paint(g);
        } else if (animPlayer != null) {
            animPlayer.draw(g);
        }
    }

    @Override
    public void renderRegion(GraphicsContext g, int xOrigin, int yOrigin, int x, int y, int width, int height) {
        if (!started) {
            if (getLayer() == 1 && !isFixed()) {
                started = true;
                update();
            }
        }

        if (tile != null) {
            tile.paintClipped(g, xOrigin, yOrigin, x, y, width, height);
        } else if (animPlayer != null) {
            animPlayer.drawClipped(g, xOrigin, yOrigin, x, y, width, height);
        }
    }

    /**
     * Reads, in order: a 32-bit creation time, the name, the enabled and hidden bits and two flip
     * bits, an 8-bit z-order and tile id, 32-bit x and y, and an 8-bit type. Type 1 then reads a
     * 32-bit animation id, an 8-bit sequence and a loop bit. Type 0 reads a 32-bit image id. Any
     * other type reads nothing more and leaves the target as it was.
     */
    protected void readState(BitStream stream) throws IOException {
        long createdAt = stream.readBits(32);
        String name;
        name = stream.readString();
        boolean enabled;
        enabled = stream.readBits(1) == 1 ? true : false;
        storedEnabled = enabled;
        boolean hidden = stream.readBits(1) == 1 ? true : false;
        boolean flippedH = stream.readBits(1) == 1 ? true : false;
        boolean flippedV = stream.readBits(1) == 1 ? true : false;
        byte zOrder = (byte) stream.readBits(8);
        // The byte cast turns stored values 128 to 255 negative; for example, 200 becomes -56. The
        // z-order above is cast the same way.
        byte tileId = (byte) stream.readBits(8);
        int x = stream.readBits(32);
        int y = stream.readBits(32);
        int type = stream.readBits(8);
        setCreatedAt(createdAt);
        setCollidable(enabled);
        setHidden(hidden);
        setName(name);
        setPosition(x, y);
        setTileId(tileId);
        setZOrder(zOrder);
        // type 1: animation, type 0: image
        if (type == 1) {
            int animationId = stream.readBits(32);
            spriteId = animationId;
            int animationSeq = stream.readBits(8);
            boolean looping = stream.readBits(1) == 1 ? true : false;
            Object pooled = findCached(animationId);
            AnimPlayer anim = null;
            // A cached hit that is an ImageSprite is not used here, and a new player is created
            // instead.
            if (pooled instanceof AnimPlayer) {
                anim = (AnimPlayer) pooled;
            } else {
                anim = AnimPlayer.createPlayer(animationId);
            }
            if (anim == null) {
                // The target stays as it was, and isMissing now returns true.
                missing = true;
                if (Logger.instance.isErrorEnabled()) {
                    Logger.instance.error(MessageFormat.format(Messages.translate("UEDefaultMapSprite.0"), new Integer(animationId))).newLine();
                }
            } else {
                cachedRef = new WeakReference(anim);
                anim.setMirrorX(flippedH);
                anim.setMirrorY(flippedV);
                anim.playSequence(animationSeq, looping, true);
                setTarget(anim);
            }
        } else if (type == 0) {
            int imageId = stream.readBits(32);
            spriteId = imageId;
            ImageSprite pooled = obtainTile(imageId);
            if (pooled == null) {
                missing = true;
                if (Logger.instance.isErrorEnabled()) {
                    Logger.instance.error(MessageFormat.format(Messages.translate("UEDefaultMapSprite.1"), new Integer(imageId))).newLine();
                }
            } else {
                cachedRef = new WeakReference(pooled);
                pooled.setHorizontalFlip(flippedH);
                pooled.setVerticalFlip(flippedV);
                setTarget(pooled);
            }
        }
    }

    /**
     * First detaches the current resource. On layer 0, or on layer 1 while showing, it is unloaded
     * or deactivated, and its listener registration is removed in every case. The new target is
     * then adopted and, under the same layer rule, loaded or activated, with this sprite
     * registered as its listener.
     */
    public void setTarget(Object target) {
        this.target = target;
        if (tile != null) {
            if (getLayer() == 0) {
                tile.unload();
            } else if (getLayer() == 1 && isShowing()) {
                tile.unload();
            }
            tile.removeListener(this);
        } else if (animPlayer != null) {
            if (getLayer() == 0) {
                animPlayer.setActive(false);
            } else if (getLayer() == 1 && isShowing()) {
                animPlayer.setActive(false);
            }
            animPlayer.removeListener(this);
        }
        if (target instanceof ImageSprite) {
            tile = (ImageSprite) target;
            animPlayer = null;
            // Images mark the sprite static and animations mark it dynamic.
            setBounds(tile.getX(), tile.getY(), tile.getWidth(), tile.getHeight());
            // Dynamic is false for images and true for animations.
            setDynamic(false);
        } else if (target instanceof AnimPlayer) {
            animPlayer = (AnimPlayer) target;
            tile = null;
            // Passes the player's left, top, right and bottom edges as the four setBounds
            // arguments.
            setBounds(animPlayer.getBoundsLeft(), animPlayer.getBoundsTop(), animPlayer.getBoundsRight(), animPlayer.getBoundsBottom());
            setDynamic(true);
        } else if (target != null) {
            // By the time this throws, the old resource has already been detached and target
            // reassigned.
            throw new IllegalArgumentException(Messages.translate("UEDefaultMapSprite.4"));
        } else {
            setDynamic(false);
            setBounds(0, 0, 0, 0);
            animPlayer = null;
            tile = null;
        }
        if (animPlayer != null) {
            if (getLayer() == 0) {
                animPlayer.setActive(true);
            } else if (getLayer() == 1 && isShowing()) {
                animPlayer.setActive(true);
            }
            animPlayer.addListener(this);
        } else if (tile != null) {
            if (getLayer() == 0) {
                tile.scheduleLoad();
            } else if (getLayer() == 1 && isShowing()) {
                tile.scheduleLoad();
            }
            tile.setListener(this);
        }
    }

    @Override
    public final boolean onEngineEvent(Object src, int eventType) {
        // Only events from the current image are handled. One code refreshes the map cells that
        // hold this sprite; the other resyncs bounds from the image. Always returns false.
        if (src == tile) {
            if (eventType == 332102) {
                if (map != null) {
                    map.refreshEntityCells(this);
                }
            } else if (eventType == 332101) {
                setBounds(tile.getX(), tile.getY(), tile.getWidth(), tile.getHeight());
            }
        }
        return false;
    }

    public final boolean isMissing() {
        return missing;
    }

    public final Object getTarget() {
        return target;
    }

    @Override
    public final boolean isFixed() {
        // A loaded resource is released first, so the result says whether it is still loaded
        // afterwards. With no resource set, the sprite counts as fixed.
        if (tile != null) {
            if (tile.isLoaded()) {
                tile.unload();
            }
            return tile.isLoaded();
        } else if (animPlayer != null) {
            if (animPlayer.isLoaded()) {
                animPlayer.setActive(false);
            }
            return animPlayer.isLoaded();
        }
        return true;
    }

    public final boolean isTracked() {
        // Returns the map's removeEntity result for this sprite; map must be non-null.
        return map.removeEntity(this);
    }

    @Override
    public final void onStopped(AnimPlayer anim) {
        // Nothing
    }

    public final void reapplyEnabled() {
        // Restores collidability to the enabled bit last read by readState.
        setCollidable(storedEnabled);
    }

    @Override
    public final void onLoaded(AnimPlayer anim) {
        if (map != null) {
            map.refreshEntityCells(this);
        }
    }

    @Override
    public final void update() {
        // Starts whichever resource is set. tick is its counterpart, and step and reset forward
        // load requests and cancellation in the same way.
        if (tile != null) {
            tile.scheduleLoad();
        } else if (animPlayer != null) {
            animPlayer.setActive(true);
        }
    }

    @Override
    public final void tick() {
        if (tile != null) {
            if (tile.isLoaded()) {
                tile.unload();
            }
        } else if (animPlayer != null) {
            animPlayer.setActive(false);
        }
    }

    @Override
    public final void step() {
        if (tile != null) {
            tile.requestLoad();
        } else if (animPlayer != null) {
            animPlayer.adjustUsers(true, true);
        }
    }

    @Override
    public final void reset() {
        // Checks the player first, but setTarget leaves at most one of the two set.
        if (animPlayer != null) {
            animPlayer.cancelPending();
        } else if (tile != null) {
            tile.cancelPending();
        }
    }
}
