/*
 * Floating panel that is added to the root container under the "popup" constraint, opens by
 * animating from a collapsed rectangle to its full bounds, and closes with the reverse animation
 * or by immediate removal from its parent. popupType chooses the opening shape and lastPopupType
 * keeps the one used, even a random one, so dismiss can shrink back the same way. Presses drag the
 * panel within its parent, with ModeManager.modeSerial telling a new drag from its continuation.
 * Modal registration follows setModal and the attach and detach callbacks, and several input
 * handlers dismiss the panel when closeOnAction or suppressKeys is set.
 */
package com.alveza.o.widget;

import com.alveza.EngineListener;
import com.alveza.ui.Animation;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.AttachListener;

import java.util.Random;

public class PopupPanel  extends ComponentContainer implements EngineListener, AttachListener {
	/**
	 * Default opening duration, copied into each new panel's delay field at construction; changing
	 * it later does not affect panels already built.
	 */
	public static int popupDelay = 150;
	
	static Random random = new Random();
	/**
	 * Pointer position from the previous press of the current drag; each drag step moves the panel
	 * by the difference and then stores the new position.
	 */
	int dragStartX;
	int dragStartY;
	private boolean modal;
	private boolean closeOnAction;
	private boolean autoPopup;
	private Animation activePopup;
	private boolean menuEnabled;
	private Animation pendingPopup;
	private boolean suppressKeys;
	private boolean paused;

	/**
	 * Engine event ids that dismiss the panel in onEngineEvent; both slots start at -1.
	 */
	private int[] hotKeys = new int[2];

	/**
	 * modeSerial value seen at the last press; a press whose serial differs starts a new drag
	 * instead of moving the panel.
	 */
	int lastEventId = 0;
	private boolean scrollable = true;
	// edge or corner the popup grows from; -1 picks one at random
	private byte popupType = -1;
	/**
	 * Shape used by the most recent animated opening, kept so dismiss closes toward it; while it
	 * is still -1, dismiss uses the center point.
	 */
	private byte lastPopupType = -1;
	
	/** Length of the opening animation in ms; popupDelay is the default. */
	private int delay = popupDelay;

	public final void setPopupDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Starts inactive, locked and blocking input, and registers itself as its own attach listener
	 * and engine listener, so attach, detach and onEngineEvent below receive its own callbacks.
	 */
	public PopupPanel() {
		super();
		setActive(false);
		hotKeys[0] = -1;
		hotKeys[1] = -1;
		setLocked(true);
		setBlocksInput(true);
		addAttachListener(this);
		setListener(this);
	}

	public final boolean isModal() {
		return modal;
	}

	/**
	 * While active, this reverses the registration made by detach and setModal.
	 */
	public void attach(Component2 component) {
		if (modal) {
			ModeManager.removeModeComponent(this);
		}
	}

	public void attachWithBounds(Component2 component, int x, int y, int w, int h) {
	}

	public boolean onEngineEvent(Object obj, int type_id) {
		boolean closing = false;
		// Only the first matching slot dismisses, and the event is then reported as handled.
		for (int i = 0; i < hotKeys.length; i++) {
			if (hotKeys[i] == type_id) {
				dismiss();
				closing = true;
				break;
			}
		}
		return closing;
	}

	public final boolean getPaused() {
		return paused;
	}

	public final boolean shouldPopup() {
		return autoPopup && ModeManager.isEnabled();
	}

	public final void selectCenterPopup() {
		popupType = 9;
	}

	/**
	 * Centers horizontally and aligns to the bottom edge; root 320x240 and panel 100x50 give x =
	 * 220 >> 1 = 110 and y = 190.
	 */
	public final void centerPopup() {
		ComponentContainer root = ModeManager.getRootContainer();
		int ww = root.getWidth();
		int wh = root.getHeight();
		popupAt((ww - getWidth()) >> 1, wh - getHeight());
	}

	public final void popupAtBottom() {
		popupAt(0, ModeManager.getRootContainer().getHeight() - getHeight());
	}
	
	public final void popupAtRight() {
		popupAt(ModeManager.getRootContainer().getWidth() - getWidth(), 0);
	}
	
	public final void popupAtBottomRight() {
		popupAt(ModeManager.getRootContainer().getWidth() - getWidth(), 
				ModeManager.getRootContainer().getHeight() - getHeight());
	}

	public final void popupAtRightCenter() {
		ComponentContainer root = ModeManager.getRootContainer();
		int ww = root.getWidth();
		int wh = root.getHeight();
		popupAt(ww - getWidth(), (wh - getHeight()) >> 1);
	}
	
	public boolean onPress(int x, int y) {
		boolean acted = super.onPress(x, y);
		if (scrollable) {
			// Each new modeSerial marks the start of a drag: only the anchor is recorded and the
			// press is reported as handled.
			if (lastEventId != ModeManager.modeSerial) {
				dragStartX = x;
				dragStartY = y;
				lastEventId = ModeManager.modeSerial;
				acted = true;
			} else {
				int dx = x - dragStartX;
				int dy = y - dragStartY;
				dragStartX = x;
				dragStartY = y;
				// Clamps the step so the panel stays inside the parent: parent width 320, posX
				// 200, width 100 and dx 30 make dx 20; a panel already past the edge gets dx 0
				// rather than a backward move.
				if (dx > 0) {
					int w = getParent().getWidth();
					short posX = this.posX;
					if (posX + width + dx < w) {
					} else {
						dx = w - (posX + width);
					}
					if (dx < 0) {
						dx = 0;
					}
				} else if (dx < 0) {
					// Leftward steps stop at x = 0: posX 5 with dx -10 gives dx -5.
					short posX = this.posX;
					if (posX + dx < 0) {
						dx = -posX;
					}
					if (dx > 0) {
						dx = 0;
					}
				}
				if (dy > 0) {
					int h = getParent().getHeight();
					short posY = this.posY;
					if (posY + height + dy < h) {
					} else {
						dy = h - (posY + height);
					}
					if (dy < 0) {
						dy = 0;
					}
				} else if (dy < 0) {
					short posY = this.posY;
					if (posY + dy < 0) {
						dy = -posY;
					}
					if (dy > 0) {
						dy = 0;
					}
				}
				// setPos reads the fields posX and posY; the locals declared above are only in
				// scope inside their branches.
				if (dx != 0 || dy != 0) {
					setPos(posX + dx, posY + dy);
				}
			}
		}
		return acted;
	}

	public void detach(Component2 component) {
		if (modal) {
			ModeManager.addModeComponent(this);
		}
	}

	public void detachWithBounds(Component2 component, int x, int y, int w, int h) {
	}

	public boolean isReleased(byte type) {
		boolean released = super.isReleased(type);
		// A release counts as handled for every type while closeOnAction is set, and for type 14
		// while suppressKeys is set, on top of what the superclass reports.
		boolean suppressed = closeOnAction || (suppressKeys && type == 14);
		return released || suppressed;
	}

	public boolean isHeld(byte action) {
		boolean held = super.isHeld(action);
		// Same rule as isReleased, but here the matching action also closes the panel.
		if (closeOnAction) {
			dismiss();
			held = true;
		} else {
			if (suppressKeys && action == 14) {
				dismiss();
				held = true;
			}
		}
		return held;
	}

	public boolean onMove(int x, int y) {
		boolean searcher = super.onMove(x, y);
		// With closeOnAction, moves are consumed without dismissing; hovering, below, does
		// dismiss.
		if (closeOnAction) {
			return true;
		}
		return searcher;
	}
	
	public boolean onHover(int x, int y) {
		boolean hover = super.onHover(x, y);
		if (closeOnAction) {
			dismiss();
			hover = true;
		}
		return hover;
	}
	
	public void popupAt(int x, int y) {
		linkNext(ModeManager.getFocusedComponent());
		// The animated path needs autoPopup, an enabled ModeManager and a panel that is not
		// disabled; otherwise the panel is just placed at (x, y) and added with no animation.
		if (shouldPopup() && !isDisabled()) {
			ModeManager.getRootContainer().addChildAt(this, 0, "popup");
			if (activePopup == null) {
				int w_ = getWidth();
				int h_ = getHeight();
				byte activePopupType = popupType;
				// random.nextInt(11) yields 0 to 10; 1 to 10 select the shapes below and 0 falls
				// to the final branch, a point at the center.
				if (activePopupType == -1) {
					activePopupType = (byte)random.nextInt(11);
				}
				lastPopupType = activePopupType;
				// Each branch collapses width, height or both to 0 on one edge, corner or center
				// line; type 2 with x 10 and w 100 starts as a zero-width strip at x 110.
				if (activePopupType == 1) {
					setBounds(x, y, 0, h_);
				} else if (activePopupType == 2) {
					setBounds(x + w_, y, 0, h_);
				} else if (activePopupType == 3) {
					setBounds(x, y, w_, 0);
				} else if (activePopupType == 4) {
					setBounds(x, y + h_, w_, 0);
				} else if (activePopupType == 5) {
					setBounds(x, y, 0, 0);
				} else if (activePopupType == 6) {
					setBounds(x + w_, y + h_, 0, 0);
				} else if (activePopupType == 7) {
					setBounds(x, y + h_, 0, 0);
				} else if (activePopupType == 8) {
					setBounds(x + w_, y, 0, 0);
				} else if (activePopupType == 9) {
					setBounds(x, y + h_ / 2, w_, 0);
				} else if (activePopupType == 10) {
					setBounds(x + w_ / 2, y, 0, h_);
				} else {
					setBounds(x + w_ / 2, y + h_ / 2, 0, 0);
				}
				// The animation's bounds are the full rectangle measured before collapsing, its
				// duration is delay milliseconds, and the panel is enabled just before it starts.
				Animation activePopup = new Animation(this);
				activePopup.setBounds(x, y, w_, h_);
				activePopup.resetCurve();
				activePopup.setDuration(delay);
				setEnabled(true);
				activePopup.start();
			} else {
				setEnabled(true);
				activePopup.start();
			}
		} else {
			setPos(x, y);
			ModeManager.getRootContainer().addChildAt(this, 0, "popup");
			setEnabled(true);
		}
	}

	public void reselect() {
		setSize(getPreferredSize());
	}

	public void setSuppressKeys(boolean supressKeys) {
		this.suppressKeys = supressKeys;
	}

	/**
	 * Centers on both axes; with the sizes from centerPopup's example, y is 190 >> 1 = 95.
	 */
	public void popupCentered() {
		ComponentContainer root = ModeManager.getRootContainer();
		int ww = root.getWidth();
		int wh = root.getHeight();
		popupAt((ww - getWidth()) >> 1, (wh - getHeight()) >> 1);
	}

	public final void setModal(boolean modal) {
		if (this.modal != modal) {
			this.modal = modal;
			// Registration only changes while the panel is showing; otherwise only the flag is
			// stored.
			if (isShowing()) {
				if (modal) {
					ModeManager.addModeComponent(this);
				} else {
					ModeManager.removeModeComponent(this);
				}
			}
		}
	}

	public final void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public final void setCloseOnAction(boolean closeOnAction) {
		this.closeOnAction = closeOnAction;
	}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void dismiss() {
		// Animated closing needs menuEnabled, an enabled ModeManager and a panel that is not
		// disabled; in any other case the panel is removed from its parent at once, or nothing
		// happens when it has no parent.
		boolean closingAllowed = (menuEnabled && ModeManager.isEnabled()) ? true : false;
		if (closingAllowed && !isDisabled()) {
			if (pendingPopup == null) {
				Animation pendingPopup = new Animation(this);
				// Mirrors the start shapes of popupAt using the current position and size, so the
				// panel shrinks to the edge, corner or line it grew from; -1 and 0 fall to the
				// center point.
				switch (lastPopupType) {
				case 1:
					pendingPopup.setBounds(posX, posY, 0, height);
					break;
				case 2:
					pendingPopup.setBounds(posX + width, posY, 0, height);
					break;
				case 3:
					pendingPopup.setBounds(posX, posY, width, 0);
					break;
				case 4:
					pendingPopup.setBounds(posX, posY + height, width, 0);
					break;
				case 5:
					pendingPopup.setBounds(posX, posY, 0, 0);
					break;
				case 6:
					pendingPopup.setBounds(posX + width, posY + height, 0, 0);
					break;
				case 7:
					pendingPopup.setBounds(posX, posY + height, 0, 0);
					break;
				case 8:
					pendingPopup.setBounds(posX + width, posY, 0, 0);
					break;
				case 9:
					pendingPopup.setBounds(posX, posY + height / 2, width, 0);
					break;
				case 10:
					pendingPopup.setBounds(posX + width / 2, posY, 0, height);
					break;
				case 11:
				default:
					pendingPopup.setBounds(posX + width / 2, posY + height / 2, 0, 0);
				}
				pendingPopup.resetCurve();
				// Unlike the opening animation, the closing one is given phase 1 and no explicit
				// duration.
				pendingPopup.setPhase((byte)1);
				pendingPopup.start();
			} else {
				pendingPopup.start();
			}
		} else {
			ComponentContainer parent = getParent();
			if (parent != null) {
				parent.removeChild(this);
			}
		}
	}
	
	public final void setAutoPopup(boolean autoPopup) {
		this.autoPopup = autoPopup;
	}
	
	/**
	 * The parameter sets menuEnabled, which dismiss requires for the animated close.
	 */
	public final void setMenuEnabled(boolean autoDismiss) {
		this.menuEnabled = autoDismiss;
	}
}
