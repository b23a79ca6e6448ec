/*
 * Shows a wrapped text bubble above a target map object for a limited time, with one bubble per
 * target. show() reuses the marker already tracking the target, or else takes one from a pool or
 * builds a new one. It places the marker at the target's top, registers it as the target's
 * listener, adds it to the map and submits a StateHolder. That holder's execute() detaches the
 * marker and returns it to the pool, which holds at most five markers. activeMarkers lists the
 * markers on screen and is locked on each access.
 */
package com.melbelix.map2;

import com.melbelix.ItemTooltipHelper;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;
import com.alveza.o.widget.FormatView;
import com.alveza.ui.LineBorder;
import com.alveza.ui.Insets;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ListNode;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * 任务提示用的任务按钮
 */
public class TaskMarker extends MapObject implements MapObjectListener, TaskAction {

    private static final int POOL_LIMIT = 5;
    /**
     * Idle markers kept for reuse; execute() stops adding once the pool holds POOL_LIMIT.
     */
    private static LinkedObjectList pool = new LinkedObjectList();

    private static GameImage markerImage;
    /**
     * Markers currently shown, looked up by target through findByTarget().
     */
    private static LinkedObjectList activeMarkers;

    private int width;
    private int height;
    private MapObject target;
    /**
     * Lifetime in milliseconds. It is replaced by any interval other than -1 and kept when a
     * pooled marker is reused.
     */
    private int lifetimeMs = 6000;
    private FormatView label;
    private StateHolder timer;

    static {
        try {
            markerImage = GameImage
                    .loadFromStream(TaskMarker.class.getResourceAsStream("/renwutubiao.png"));
        } catch (Exception e) {
            e.printStackTrace();
            ItemTooltipHelper.openOkDialog("error", "无法读取！");
        }

        activeMarkers = new LinkedObjectList();
    }

    static GameImage getMarkerImage() {
        return markerImage;
    }

    public static void show(MapDriver map, MapObject target, String text) {
        show(map, target, text, -1);
    }

    /**
     * An interval of -1 keeps the current lifetime. For a target that already has a marker, the
     * text is replaced and a fresh holder restarts the countdown.
     */
    public static void show(MapDriver map, MapObject target, String text, int interval) {
        TaskMarker marker = TaskMarker.findByTarget(target);
        if (marker != null) {
            marker.setText(text);
            if (marker.timer != null) {
                if (interval != -1) {
                    marker.lifetimeMs = interval;
                }
                marker.timer.stopIfRunning();
            }
            marker.timer = new StateHolder(marker, marker.lifetimeMs);
            TaskQueue.getGameQueue().submit(marker.timer);
        } else {
            if (TaskMarker.pool.isEmpty()) {
                marker = new TaskMarker();
            } else {
                marker = (TaskMarker) TaskMarker.pool.pollFirst();
            }
            if (interval != -1) {
                marker.lifetimeMs = interval;
            }
            marker.setText(text);
            // A pooled marker may still hold its previous timer, so that timer is stopped before a
            // new one starts.
            if (marker.timer != null) {
                marker.timer.stopIfRunning();
                marker.timer = null;
            }
            // A marker still in a map only gets its timer restarted. When the map has no data,
            // nothing is added and no timer starts.
            if (marker.isInMap()) {
                marker.timer = new StateHolder(marker, marker.lifetimeMs);
                TaskQueue.getGameQueue().submit(marker.timer);
            } else if (map.getMapData() != null) {
                synchronized (TaskMarker.activeMarkers) {
                    TaskMarker.activeMarkers.addLast(marker);
                }
                marker.target = target;
                marker.target.addListener(marker);
                int x = marker.target.getX();
                int y = marker.target.getY();
                // Raised a further 20 pixels when the target is hidden.
                marker.setPosition(x, y + marker.target.getTop() - (marker.target.isHidden() ? 20 : 0));
                map.addEntity(marker);
                marker.timer = new StateHolder(marker, marker.lifetimeMs);
                TaskQueue.getGameQueue().submit(marker.timer);
            }
        }
    }

    public TaskMarker() {
        setDynamic(true);

        this.label = new FormatView();
        this.label.setFont(ItemTooltipHelper.smallFont);
        this.label.setBackgroundColor(1386045);
        this.label.setWordWrap(true);
        // The text wraps at two thirds of the screen width.
        this.label.setMaxWidth(GameEngine.getInstance().getWidth() * 2 / 3);

        this.label.setAllOverlays(new TaskMarkerIcon());
        this.label.setPinned(true);

        LineBorder border = new LineBorder(0);
        border.setAllSides(false);
        border.setInsets(new Insets(5, 5, 10, 5));
        this.label.setBorder(border);

        setTileId((byte) 2);
        markDirty();
        // Created for every new marker but not submitted; show() replaces and submits it.
        this.timer = new StateHolder(this, this.lifetimeMs);
    }

    /**
     * The bounds centre the sized label above the anchor. A 120 by 40 label gets bounds (-60, -40,
     * 120, 40).
     */
    private void setText(String text) {
        this.label.setText(text);
        this.label.setSize(this.label.getPreferredSize());

        this.width = this.label.getWidth();
        this.height = this.label.getHeight();
        setBounds(-this.width / 2, -this.height, this.width, this.height);
    }

    /**
     * Walks from the newest entry back, so the most recently added marker with the same target,
     * compared by identity, wins.
     */
    private static TaskMarker findByTarget(MapObject target) {
        synchronized (TaskMarker.activeMarkers) {
            ListNode sentinel = TaskMarker.activeMarkers.getSentinel();
            ListNode node = sentinel.getPrev();
            TaskMarker marker;
            for (; node != sentinel; node = node.getPrev()) {
                marker = (TaskMarker) node.getValue();
                if (marker.target == target) {
                    return marker;
                }
            }
        }
        return null;
    }

    @Override
    public final void render(GraphicsContext g) {
        g.translate(getLeft(), getTop());
        this.label.onPaint(g);
        g.translate(-getLeft(), -getTop());
    }

    @Override
    public final void renderRegion(GraphicsContext g, int i1, int i2, int i3, int i4, int i5, int i6) {
    }

    @Override
    public final void onMapEntered(MapDriver map, MapObject source) {
        // Keeps the target in the same map as the marker.
        if (!target.isInMap()) {
            map.addEntity(target);
        }
    }

    @Override
    public final void onVisibilityChanged(MapObject source) {
    }

    @Override
    public final void onLayerChanged(MapObject source, byte oldLayer, byte newLayer) {
    }

    @Override
    public final void onMoved(MapObject source, int oldX, int oldY, int newX, int newY) {
        // Shifts by the target's movement so the bubble stays at the same offset.
        setPosition(getX() + newX - oldX, getY() + newY - oldY);
    }

    @Override
    public final void onBoundsChanged(MapObject source, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
    }

    @Override
    public final void onChildAdded(MapObject source, MapObject child) {
    }

    @Override
    public final boolean execute(StateHolder stateHolder) {
        // With a target set, the marker stops listening, leaves the map and goes to the pool if
        // there is room. It always leaves activeMarkers and returns false.
        if (target != null) {
            this.target.removeListener(this);
            MapDriver map = getMap();
            if (isInMap() && map != null) {
                map.removeEntity(this);
            }
            if (pool.size() < TaskMarker.POOL_LIMIT) {
                pool.push(this);
            }
        }
        synchronized (activeMarkers) {
            activeMarkers.remove(this);
        }
        return false;
    }

    @Override
    public final void onMapLeft(MapDriver map, MapObject source) {
        if (target.isInMap()) {
            map.removeEntity(target);
        }
    }

    @Override
    public final void onActivated(MapObject source) {
    }

    @Override
    public final void onDirtyBoundsChanged(MapObject source, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
    }

    @Override
    public final void onChildRemoved(MapObject source, MapObject child) {
    }

    @Override
    public final void onEntered(MapObject source) {
    }

    @Override
    public final void onExited(MapObject source) {
    }

    @Override
    public final void update() {
    }

    @Override
    public final void onCollidableChanged(MapObject source) {
        // Takes the target's collidability.
        setCollidable(target.isCollidable());
    }

    @Override
    public final void tick() {
    }

    @Override
    public final void step() {
    }

    @Override
    public final void reset() {
    }

}
