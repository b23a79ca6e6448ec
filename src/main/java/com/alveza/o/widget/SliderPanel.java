/*
 * A slider built from a decrease button, an increase button and a track containing a thumb,
 * arranged by a border layout according to orientation. Its value runs from 0 to maxValue. The
 * buttons' action ids 1000 and 1001 come back through onEngineEvent as steps of 5, and pressing or
 * moving in the track sets the value from the pointer position. Each change of value repositions
 * the thumb proportionally and is announced with repaintWith(1003), the event ScrollPane handles
 * as a value change.
 */
package com.alveza.o.widget;

import com.alveza.EngineListener;
import com.alveza.ui.Background;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ContainerHandler;
import com.alveza.ui.StyleManager;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.util.ShortPoint;

public class SliderPanel  extends ComponentContainer implements EngineListener {
	// 0 = horizontal, 1 = vertical
	protected int orientation;
	/**
	 * Set by a press on the thumb, kept through the following presses and cleared by the next
	 * hover.
	 */
	private boolean dragging;
	/**
	 * Value held before the latest change.
	 */
	private int previousValue;
	protected int maxValue = 100;
	protected int value = 0;
	private int step = 5;
	protected IconLabel minusButton;
	protected IconLabel plusButton;
	protected IconLabel thumb;
	protected ComponentContainer track;

	
	public SliderPanel(int orientation) {
		this();
		setOrientation(orientation);
	}
	
	/**
	 * The no-argument constructor always starts vertical; the int constructor then applies the
	 * requested orientation.
	 */
	public SliderPanel() {
		setContainerHandler(new BorderLayout());
		minusButton = new IconLabel();
		minusButton.setActive(false);
		minusButton.setActionId(1000);
		plusButton = new IconLabel();
		plusButton.setActive(false);
		plusButton.setActionId(1001);
		thumb = new IconLabel();
		thumb.setActive(false);
		track = new ComponentContainer();
		// The track has no layout handler, so the thumb stays where layoutThumb puts it.
		track.setContainerHandler((ContainerHandler)null);
		track.addChildAt(thumb, -1, null);
		setOrientation(1);
		setListener(this);
		fillPreferredSize(new ShortPoint(15, 15));
		thumb.setSize(10, 10);
		setComponentId(5);
	}

	/**
	 * Maps a track-relative point to a value: a vertical track 110 high with no borders and a
	 * 10-high thumb has a usable length of 100, so y 40 sets value 40 of 100; setValue clamps
	 * anything outside the range.
	 */
	private void updateFromPoint(int x, int y) {
		if (orientation == 1) {
			int track_y2 = y - track.getBorderLeft();
			int trackLength = track.getHeight() - track.getBorderLeft() - track.getBorderRight() - thumb.getHeight();
			setValue(track_y2 * maxValue / trackLength);
		} else {
			int track_x2 = x - track.getBorderTop();
			int trackLength = track.getWidth() - track.getBorderTop() - track.getBorderBottom() - thumb.getWidth();
			setValue(track_x2 * maxValue / trackLength);
		}
	}

	/**
	 * Centres the thumb across the track and places it along the track in proportion to value, the
	 * inverse of updateFromPoint: the same track with value 50 puts the thumb's top at y 50.
	 */
	private void layoutThumb() {
		int w = thumb.getWidth();
		int h = thumb.getHeight();
		int thumbX;
		int thumbY;
		if (orientation == 1) {
			thumbX = (track.getWidth() - track.getBorderTop() - track.getBorderBottom() - w) >> 1;
			thumbY = (track.getHeight() - track.getBorderLeft() - track.getBorderRight() - h) * value / maxValue + track.getBorderLeft();
		} else {
			thumbY = (track.getHeight() - track.getBorderLeft() - track.getBorderRight() - h) >> 1;
			thumbX = (track.getWidth() - track.getBorderTop() - track.getBorderBottom() - w) * value / maxValue + track.getBorderTop();
		}
		thumb.setPos(thumbX, thumbY);
	}

	/**
	 * Out-of-range values are clamped to 0..maxValue before they are stored.
	 */
	public final void setValue(int value) {
		if (this.value != value) {
			if (value > maxValue) {
				value = maxValue;
			}
			if (value < 0) {
				value = 0;
			}
			previousValue = this.value;
			this.value = value;
			layoutThumb();
			repaintWith(1003);
		}
	}

	public final boolean onEngineEvent(Object obj, int type_id) {
		if (type_id == 1000) {
			setValue(value - step);
		} else if (type_id == 1001) {
			setValue(value + step);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Coordinates are made track-relative for the thumb test and restored before delegating to the
	 * superclass.
	 */
	public final boolean onPress(int x, int y) {
		boolean acted = false;
		x -= track.getPosX();
		y -= track.getPosY();
		if (dragging) {
			updateFromPoint(x, y);
			acted = true;
		} else {
			if (thumb.containsPointInside(x, y)) {
				dragging = true;
				acted = true;
			} else {
				acted = super.onPress(x + track.getPosX(), y + track.getPosY());
			}
		}
		return acted;
	}

	/**
	 * Orientations other than 0 and 1 keep the existing children.
	 */
	public final void setOrientation(int orientation) {
		this.orientation = orientation;
		switch (orientation) {
		case 0:
			removeAllChildren();
			addChildAt(minusButton, -1, "WEST");
			addChildAt(plusButton, -1, "EAST");
			addChildAt(track, -1, "CENTER");
			break;
		case 1:
			removeAllChildren();
			addChildAt(minusButton, -1, "NORTH");
			addChildAt(plusButton, -1, "SOUTH");
			addChildAt(track, -1, "CENTER");
			break;
		}
		setStyleManager((StyleManager)null);
	}

	public final IconLabel getDecreaseButton() {
		return minusButton;
	}

	/**
	 * Inside the track the value jumps to the pointer unless the pointer is on the thumb; the
	 * event counts as handled either way.
	 */
	public final boolean onMove(int x, int y) {
		if (track.containsPointInside(x, y)) {
			x -= track.getPosX();
			y -= track.getPosY();
			if (!thumb.containsPointInside(x, y)) {
				updateFromPoint(x, y);
			}
			return true;
		}
		return false;
	}

	public final boolean onHover(int x, int y) {
		dragging = false;
		return super.onHover(x, y);
	}

	public final IconLabel getIncreaseButton() {
		return plusButton;
	}

	/**
	 * The thumb's position depends on the track size, so it is recomputed after each resize.
	 */
	public final void setSize(int w, int h) {
		super.setSize(w, h);
		layoutThumb();
	}

	public final IconLabel getThumb() {
		return thumb;
	}

	/**
	 * Fills the track behind the thumb with the given color.
	 */
	public final void setTrackColor(int color) {
		track.setPinned(true);
		track.setAllOverlays(new Background(color));
	}

	public final ComponentContainer getTrack() {
		return track;
	}

	public final int getMaxValue() {
		return maxValue;
	}
	
	public final int getValue() {
		return value;
	}
}
