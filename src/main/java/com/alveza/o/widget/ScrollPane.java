/*
 * Scrolling container holding one content component in a viewport, with a horizontal bar inside a
 * bar panel placed north or south and a vertical bar placed west or east, all through a
 * BorderLayout. layoutContent measures the content, shows or hides each bar and repeats until no
 * bar changes, then sizes the content to at least the viewport and offsets it by each bar's value
 * / maxValue share of the overflow. Event 1003 repositions the content the same way, and dragging
 * on the pane turns pointer movement into bar values. The pane is also the viewport's
 * ContainerHandler.
 */
package com.alveza.o.widget;

import com.alveza.EngineListener;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ContainerHandler;
import com.alveza.ui.Controllable;
import com.alveza.ui.ModeManager;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.util.ShortPoint;

public class ScrollPane extends ComponentContainer
		implements
		EngineListener,
		AttachListener,
		ContainerHandler {
	private Component2 content;
	/**
	 * Pointer and content positions when the current drag began; each drag step is measured from
	 * these, not from the previous step.
	 */
	private int dragStartMouseX;
	private int dragStartMouseY;
	private int dragStartContentX;
	private int dragStartContentY;
	/**
	 * A locked direction never has its bar turned on by layoutContent, though a visible bar is
	 * still turned off when the content fits.
	 */
	private boolean verticalLocked;
	private boolean horizontalLocked;
	// 3 = north, 4 = south
	private int barPosition = 3;
	// 1 = west, 2 = east
	private int barSide = 2;
	/**
	 * modeSerial seen at the last press; a different serial starts a new drag.
	 */
	int lastEventId = 0;
	/**
	 * Scratch point reused by onEngineEvent and notifyChildBounds to receive the content's
	 * preferred size, so neither allocates per call.
	 */
	ShortPoint viewportOffset = new ShortPoint();
	private boolean adaptive = true;
	private ComponentContainer viewport;
	private SliderPanel verticalBar;
	private SliderPanel horizontalBar;
	private ComponentContainer barPanel;
	private IconLabel barSpacer;

	public ScrollPane() {
		setListener(this);
		setContainerHandler(new BorderLayout());
		setComponentId(9);
		viewport = new ComponentContainer();
		markDirty();
		// Both bars start disabled; layoutContent turns them on only when the content overflows.
		verticalBar = new SliderPanel(1);
		verticalBar.addAttachListener(this);
		verticalBar.setEnabled(false);
		horizontalBar = new SliderPanel(0);
		horizontalBar.setEnabled(false);
		barPanel = new ComponentContainer();
		barSpacer = new IconLabel();
		barSpacer.setFocusable(false);
		barSpacer.setPinned(true);
		barSpacer.setBorder((TipRenderer)null);
		barSpacer.setDefaultOverlay((TipRenderer)null);
		barSpacer.setAllOverlays((TipRenderer)null);
		barPanel.setContainerHandler(new BorderLayout());
		barPanel.addChildAt(horizontalBar, -1, null);
		barPanel.addChildAt(barSpacer, -1, "EAST");
		// The bar panel and vertical bar go in with an empty constraint first because
		// setBarPosition and setBarSide only re-add a child they managed to remove; the calls
		// below then place them at SOUTH and EAST.
		addChildAt(barPanel, -1, "");
		addChildAt(verticalBar, -1, "");
		addChildAt(viewport, -1, "CENTER");
		setBarPosition(4);
		setBarSide(2);
		// From here the viewport asks this pane, through layoutChildren, for its preferred size.
		viewport.setContainerHandler(this);
	}

	private void setBarPosition(int position) {
		barPosition = position;
		if (horizontalBar != null) {
			// A position other than 3 or 4 leaves the bar panel removed.
			if (removeChild(barPanel)) {
				switch (position) {
				case 3:
					addChildAt(barPanel, -1, "NORTH");
					break;
				case 4:
					addChildAt(barPanel, -1, "SOUTH");
					break;
				}
			}
		}
	}

	private void setBarSide(int side) {
		barSide = side;
		if (verticalBar != null) {
			// The spacer in the bar panel moves to the same side as the vertical bar; a side other
			// than 1 or 2 leaves the vertical bar removed.
			if (removeChild(verticalBar)) {
				switch (side) {
				case 1:
					addChildAt(verticalBar, -1, "WEST");
					barPanel.removeChild(barSpacer);
					barPanel.addChildAt(barSpacer, -1, "WEST");
					break;
				case 2:
					addChildAt(verticalBar, -1, "EAST");
					barPanel.removeChild(barSpacer);
					barPanel.addChildAt(barSpacer, -1, "EAST");
					break;
				}
			}
		}
	}

	private void layoutContent() {
		// The loop runs again after every show or hide of a bar and returns once the content is
		// positioned; with no content it is skipped and both bars are turned off.
		while (content != null) {
			int zoneWidth = getWidth()
					- getBorderTop()
					- getBorderBottom()
					- viewport.getBorderTop()
					- viewport.getBorderBottom();
			int zoneHeight = getHeight()
					- getBorderRight()
					- getBorderLeft()
					- viewport.getBorderRight()
					- viewport.getBorderLeft();
			// With no room yet, the bars are left as they are and the content is not resized.
			if (zoneWidth <= 0 || zoneHeight <= 0) {
				return;
			}
			if (isAdaptive()) {
				Controllable adaptiveContent = ((Controllable)content);
				adaptiveContent.setWordWrap(true);
				adaptiveContent.setMaxWidth(zoneWidth);
			}
			ShortPoint preferredSize = content.getPreferredSize();
			int preferredWidth = preferredSize.cellX;
			int preferredHeight = preferredSize.cellY;
			// showing or hiding a bar changes the free space, so measure again
			if (preferredWidth > zoneWidth) {
				// Each bar change restarts the measurement; when no bar changes, the code after
				// these checks runs once with the final viewport size.
				if (horizontalBar != null) {
					if (!horizontalLocked && !horizontalBar.isVisible()) {
						horizontalBar.setEnabled(true);
						continue;
					}
				}
			} else {
				if (horizontalBar != null && horizontalBar.isVisible()) {
					horizontalBar.setEnabled(false);
					continue;
				}
			}
			if (preferredHeight > zoneHeight) {
				if (verticalBar != null) {
					if (!verticalLocked && !verticalBar.isVisible()) {
						verticalBar.setEnabled(true);
						continue;
					}
				}
			} else if (verticalBar != null && verticalBar.isVisible()) {
				verticalBar.setEnabled(false);
				continue;
			}
			// The viewport size now reflects which bars are visible, so adaptive content is
			// wrapped again and measured at this width.
			zoneWidth = getViewportWidth();
			zoneHeight = getViewportHeight();
			if (isAdaptive()) {
				Controllable adaptiveContent = (Controllable)content;
				adaptiveContent.setWordWrap(true);
				adaptiveContent.setMaxWidth(zoneWidth);
			}
			preferredSize = content.getPreferredSize();
			preferredWidth = preferredSize.cellX;
			preferredHeight = preferredSize.cellY;

			// Content smaller than the viewport is stretched to fill it, which makes its overflow
			// 0 below.
			if (preferredWidth < zoneWidth) {
				preferredWidth = zoneWidth;
			}
			if (preferredHeight < zoneHeight) {
				preferredHeight = zoneHeight;
			}
			content.setSize(preferredWidth, preferredHeight);
			int offsetX = 0;
			int offsetY = 0;

			if (horizontalBar != null) {
				int value = horizontalBar.getValue();
				int maxValue = horizontalBar.getMaxValue();
				// Offset is the bar's share of the overflow: width 500 in a 200 viewport with
				// value 50 of 100 gives 300 * 50 / 100 = 150, so the content sits at x = -150.
				offsetX = (preferredWidth - zoneWidth) * value / maxValue;
			}
			if (verticalBar != null) {
				int value = verticalBar.getValue();
				int maxValue = verticalBar.getMaxValue();
				offsetY = (preferredHeight - zoneHeight) * value / maxValue;
			}

			content.setPos(-offsetX, -offsetY);

			notifyHandler();
			return;
		}
		if (horizontalBar != null) {
			horizontalBar.setEnabled(false);
		}
		if (verticalBar != null) {
			verticalBar.setEnabled(false);
		}
	}

	/**
	 * Adaptive content gets the viewport width as its wrap width (see layout).
	 */
	public final void setAdaptive(boolean adaptive) {
		this.adaptive = adaptive;
	}

	public final SliderPanel getHorizontalBar() {
		return horizontalBar;
	}

	private boolean isAdaptive() {
		return adaptive && (content instanceof Controllable);
	}

	private int getViewportHeight() {
		return viewport.getHeight()
				- viewport.getBorderRight()
				- viewport.getBorderLeft();
	}

	private int getViewportWidth() {
		return viewport.getWidth()
				- viewport.getBorderTop()
				- viewport.getBorderBottom();
	}

	/**
	 * Preferred size for the viewport: its border sums plus the content's preferred size; the
	 * passed point is filled and returned, or a new one is made when it is null.
	 */
	public final ShortPoint layoutChildren(
			ComponentContainer container,
			ShortPoint preferredSize) {
		if (preferredSize == null) {
			preferredSize = new ShortPoint();
		}
		preferredSize.set(
				viewport.getBorderTop() + viewport.getBorderBottom(),
				viewport.getBorderRight() + viewport.getBorderLeft());
		if (content != null) {
			ShortPoint preferredSizeN = content.getPreferredSize();
			preferredSize.cellX += preferredSizeN.cellX;
			preferredSize.cellY += preferredSizeN.cellY;
		}
		return preferredSize;
	}

	public final void setHorizontalBar(SliderPanel bar) {
		// The old bar loses this pane as listener and leaves the bar panel with the spacer; the
		// new bar gets this pane as listener and the spacer is re-added after it on the side given
		// by barSide.
		if (horizontalBar != null) {
			horizontalBar.removeListener(this);
			barPanel.removeChild(horizontalBar);
			barPanel.removeChild(barSpacer);
		}
		horizontalBar = bar;
		if (horizontalBar != null) {
			horizontalBar.setListener(this);
			barPanel.addChildAt(horizontalBar, -1, null);
			barPanel.removeChild(barSpacer);
			barPanel.addChildAt(barSpacer, -1, barSide == 1 ? "WEST" : "EAST");
		}
		// Re-places the bar panel at barPosition, then recomputes which bars are visible.
		setBarPosition(barPosition);
		layoutContent();
	}

	public final void attach(Component2 component) {
	}

	public final void attachWithBounds(
			Component2 component,
			int x,
			int y,
			int w,
			int h) {
		// Only attach events of the content lead to repaintWith; other components are ignored.
		if (component == content) {
			repaintWith(99012);
		}
	}

	public final void onLayoutChanged(ComponentContainer container) {
	}

	public final void onChildAdded(ComponentContainer container, Component2 component, Object constraint) {
	}

	public final boolean onKeyPress(ComponentContainer container, Component2 component, byte key) {
		return false;
	}

	public final boolean onEngineEvent(Object obj, int type_id) {
		boolean acted = false;
		// 1003: a scroll bar value changed
		if (type_id == 1003) {
			if (content != null) {
				ShortPoint preferredSize = content.getPreferredSizeInto(viewportOffset);
				int zoneWidth = getViewportWidth();
				int zoneHeight = getViewportHeight();
				int offsetX = 0;
				int offsetY = 0;

				if (horizontalBar != null) {
					int value = horizontalBar.getValue();
					int maxValue = horizontalBar.getMaxValue();
					// Same share as in layoutContent, written with the negative overflow: value 50
					// of 100, viewport 200 and content 500 give 50 * (200 - 500) / 100 = -150;
					// content smaller than the viewport would give a positive offset, which is
					// capped at 0.
					offsetX = value * (zoneWidth - preferredSize.cellX) / maxValue;
					if (offsetX > 0) {
						offsetX = 0;
					}
				}
				if (verticalBar != null) {
					int value = verticalBar.getValue();
					int maxValue = verticalBar.getMaxValue();
					offsetY = value * (zoneHeight - preferredSize.cellY) / maxValue;
					if (offsetY > 0) {
						offsetY = 0;
					}
				}
				int w = preferredSize.cellX >= zoneWidth ? preferredSize.cellX : zoneWidth;
				int h = preferredSize.cellY >= zoneHeight ? preferredSize.cellY : zoneHeight;
				content.setSize(w, h);
				content.setPos(offsetX, offsetY);
			}
			// The event counts as handled even when there is no content.
			acted = true;
		}
		return acted;
	}

	public final boolean onPress(int x, int y) {
		boolean acted = false;
		if (content != null) {
			// The first press of a new modeSerial stores the pointer and content positions; later
			// presses with the same serial scroll.
			if (ModeManager.modeSerial != lastEventId) {
				dragStartMouseX = ModeManager.getMouseX();
				dragStartMouseY = ModeManager.getMouseY();
				dragStartContentX = content.getPosX();
				dragStartContentY = content.getPosY();
				lastEventId = ModeManager.modeSerial;
				acted = true;
			} else {
				int dx = ModeManager.getMouseX() - dragStartMouseX;
				int dy = ModeManager.getMouseY() - dragStartMouseY;
				if (horizontalBar != null) {
					// The wanted content x becomes a bar value: viewport inner width 200 and
					// content 500 give contentPosXMax -300; start x -60 with dx -90 gives -150,
					// and -150 * 100 / -300 = 50 when maxValue is 100. Results outside 0 to
					// maxValue are clamped.
					int offsetX = dragStartContentX + dx;
					int contentPosXMax = viewport.getWidth()
							- viewport.getBorderTop()
							- viewport.getBorderBottom()
							- content.getWidth();
					// Only content wider than the viewport can scroll; otherwise contentPosXMax is
					// zero or positive and the axis is skipped.
					if (contentPosXMax < 0) {
						int value = horizontalBar.getValue();
						int maxValue = horizontalBar.getMaxValue();
						int value_ = offsetX * maxValue / contentPosXMax;
						if (value_ < 0) {
							value_ = 0;
						} else if (value_ > maxValue) {
							value_ = maxValue;
						}
						if (value_ != value) {
							horizontalBar.setValue(value_);
						}
						acted = true;
					}
				}
				if (verticalBar != null) {
					int offsetY = dragStartContentY + dy;
					int contentPosYMax = viewport.getHeight()
							- viewport.getBorderRight()
							- viewport.getBorderLeft()
							- content.getHeight();
					if (contentPosYMax < 0) {
						int value = verticalBar.getValue();
						int maxValue = verticalBar.getMaxValue();
						int value_ = offsetY * maxValue / contentPosYMax;
						if (value_ < 0) {
							value_ = 0;
						} else if (value_ > maxValue) {
							value_ = maxValue;
						}
						if (value_ != value) {
							verticalBar.setValue(value_);
						}
						acted = true;
					}
				}

				// ModeManager.enable() is called only when at least one axis could scroll.
				if (acted) {
					ModeManager.enable();
				}
			}
		} else {
			// Without content the press goes to the normal container handling.
			acted = super.onPress(x, y);
		}
		return acted;
	}

	public final void setVerticalBar(SliderPanel verticalBar) {
		if (this.verticalBar != null) {
			this.verticalBar.removeListener(this);
			this.verticalBar.removeAttachListener(this);
			removeChild(this.verticalBar);
		}
		this.verticalBar = verticalBar;
		if (this.verticalBar != null) {
			this.verticalBar.setListener(this);
			this.verticalBar.addAttachListener(this);
			// Added with an empty constraint, then setBarSide below moves it to WEST or EAST;
			// while vertical scrolling is locked the new bar stays off.
			addChildAt(this.verticalBar, -1, "");
			if (verticalLocked) {
				verticalBar.setEnabled(false);
			}
		}
		setBarSide(barSide);
		layoutContent();
	}

	public final void detach(Component2 component) {
	}

	public final void detachWithBounds(
			Component2 component,
			int x,
			int y,
			int w,
			int h) {
		// The corner spacer's preferred width follows the vertical bar's width, with a height of
		// 1.
		if (component == verticalBar) {
			barSpacer.fillPreferredSize(new ShortPoint(verticalBar == null ? 0 : verticalBar.getWidth(), 1));
		}
	}

	public final void setHidden(boolean hidden) {
		super.setHidden(hidden);
		// Content is laid out again only when the pane is unhidden and showing.
		if (!hidden) {
			if (isShowing()) {
				layoutContent();
			}
		}
	}

	public final boolean onKeyRelease(ComponentContainer container, Component2 component, byte key) {
		return false;
	}

	public final ComponentContainer getViewport() {
		return viewport;
	}

	public final void onChildRemoved(Component2 component) {
	}

	protected final void notifyChildBounds(
			Component2 component,
			int oldX,
			int oldY,
			int oldW,
			int oldH) {
		// Only viewport reports are handled: old bounds are made relative to the viewport and
		// shifted by the current scroll, min_x2 and min_y2 being the content position negated,
		// then compared with a window of the viewport's inner size.
		if (component == viewport) {
			oldX -= viewport.getPosX();
			oldY -= viewport.getPosY();
			int viewportHeight = getViewportHeight();
			int viewportWidth = getViewportWidth();
			int min_x2 = -content.getPosX();
			int min_y2 = -content.getPosY();

			int scrolledX = oldX + min_x2;
			int scrolledY = oldY + min_y2;

			if (scrolledX < min_x2 
					|| scrolledY < min_y2 
					|| scrolledX + oldW > min_x2 + viewportWidth 
					|| scrolledY + oldH > min_y2 + viewportHeight) {
				content.getPreferredSizeInto(viewportOffset);
				int extraHeight = viewportOffset.cellY - viewportHeight;
				// When the area lies outside that window, each bar is set to the area's scrolled
				// position as a share of the overflow, capped at the overflow: overflow 300,
				// scrolledY 150 and maxValue 100 give 50; an axis without overflow is left alone.
				if (extraHeight > 0) {
					if (scrolledY > extraHeight) {
						scrolledY = extraHeight;
					}
					if (verticalBar != null) {
						int maxValue = verticalBar.getMaxValue();
						verticalBar.setValue(scrolledY * maxValue / extraHeight);
					}
				}

				int extraWidth = viewportOffset.cellX - viewportWidth;
				if (extraWidth > 0) {
					if (scrolledX > extraWidth) {
						scrolledX = extraWidth;
					}
					if (horizontalBar != null) {
						int maxValue = horizontalBar.getMaxValue();
						horizontalBar.setValue(scrolledX * maxValue / extraWidth);
					}
				}
			}
		}
	}

	public final ShortPoint getPreferredSizeInto(ShortPoint size) {
		// An explicit size wins; otherwise the viewport's preferred size plus this pane's borders.
		if (hasExplicitSize()) {
			size = super.getPreferredSize();
		} else {
			if (size == null) {
				size = new ShortPoint();
			}
			viewport.getPreferredSizeInto(size);
			size.cellX += getBorderTop() + getBorderBottom();
			size.cellY += getBorderRight() + getBorderLeft();
		}
		return size;
	}

	public final void setContent(Component2 component) {
		if (content != null) {
			viewport.removeChild(content);
			content.removeAttachListener(this);
			// isAdaptive still tests the old content here because content is reassigned only
			// afterwards, so wrapping is turned off on the component being removed.
			if (isAdaptive()) {
				((Controllable)content).setWordWrap(false);
			}
		}
		content = component;
		if (component != null) {
			viewport.addChildAt(component, -1, null);
			component.addAttachListener(this);
		}
		// New content starts with both bars at 0, which places it at offset 0 on both axes.
		if (horizontalBar != null) {
			horizontalBar.setValue(0);
		}
		if (verticalBar != null) {
			verticalBar.setValue(0);
		}
		layoutContent();
	}

	public final SliderPanel getVerticalBar() {
		return verticalBar;
	}

	public final void setSize(int w, int h) {
		super.setSize(w, h);
		// A disabled pane keeps its size change but skips layout.
		if (!isDisabled()) {
			layoutContent();
		}
	}

	public final Component2 getContent() {
		return content;
	}

	/**
	 * verticalLocked stays set from here on; the current bar is turned off at once and
	 * setVerticalBar keeps later bars off.
	 */
	public final void lockVertical() {
		verticalLocked = true;
		if (verticalBar != null) {
			verticalBar.setEnabled(false);
		}
	}

	/**
	 * Only the flag changes; it takes effect at the next layoutContent.
	 */
	public final void setHorizontalLocked(boolean locked) {
		horizontalLocked = locked;
	}
}
