/*
 * Keeps static UI state for the engine: a screen-sized root container, a stack of modal components
 * whose top showing entry becomes the active component, the focused component, the last pressed
 * component with its screen offset, and a tooltip driven by two timer tasks. Each input entry
 * point picks a start component (the focused one when the active modal passes its isDescendantOf
 * check, otherwise the modal, or the focus when no modal exists). It then walks up the parent
 * chain until a component consumes the event, is disabled, or the search root is reached, and may
 * fall back to the tooltip listener. The single listener instance lets removed modals leave the
 * stack, keeps the press offset in step when the pressed component moves, and receives timer
 * expiries that show or hide the tooltip. handleMousePress must run first, because it sets the
 * pressed component, its offset and the hit root that handleTouch, handlePress and
 * handleMouseRelease use.
 */
package com.alveza.ui;

import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.Poolable;
import com.alveza.input.KeyListener;
import com.alveza.input.KeyState;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.layout.listeners.ChildListener;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * 可快速与底层引擎交互，管理UI通用数据的管理器
 */
public final class ModeManager
		implements Poolable, AttachListener, ChildListener, TaskAction
{
	/**
	 * Modal components, with the newest at index 0; selectActiveMode treats index 0 as the top and
	 * drops entries there that are no longer showing.
	 */
	private static ArrayBackedList modeStack_;
	
	/**
	 * Top showing entry of modeStack_, or null when the stack is empty; it decides where input
	 * starts and which components can take focus.
	 */
	private static Component2 activeComponent;

	/**
	 * Changed only through setFocusedComponent, which runs the attach and detach callbacks and
	 * resets the key mask.
	 */
	private static Component2 focusedComponent;

	/**
	 * Component focused before the last focus change; onComponentRemoved checks it, and it gives
	 * the snap preview its start bounds.
	 */
	private static Component2 previousMode;

	/**
	 * Delay task from showTipFor; when it fires, execute shows the tooltip for whatever is focused
	 * at that moment.
	 */
	private static StateHolder tipTimer;

	/**
	 * Incremented on every handleMousePress, so readers can tell presses apart.
	 */
	public static int modeSerial;

	//组件  位置
	private static Component2 tipOwner;
	/**
	 * Reused position object, allocated together with the tooltip panel and refilled by each
	 * showTooltip.
	 */
	private static Point2 tipPosition;
	/**
	 * Copied from the tooltip owner's highlighted flag; while it is true and the panel is showing,
	 * key downs are swallowed and the matching key up dismisses the panel.
	 */
	private static boolean tipAttached;

	/**
	 * One bit per held key, set in handleKeyDown and cleared in handleKeyUp; it is reset to zero
	 * on focus change and mode refresh. A long shift uses only the low six bits of the key, so
	 * codes 0 and 64 share a bit.
	 */
	private static long modifierMask;

	/**
	 * Deepest component found by the last handleMousePress; release removes its listener but
	 * leaves the field set.
	 */
	private static Component2 pressedComponent;

	/**
	 * Compared with the drop target when a drag ends, then cleared.
	 */
	private static Component2 lastPressed;

	/**
	 * Screen position of pressedComponent's origin, summed by findDeepest and shifted by
	 * attachWithBounds when the component moves.
	 */
	private static int[] pressOffset = new int[2];

	/**
	 * Last pointer position, stored by the mouse and touch handlers and used to place the cursor
	 * image.
	 */
	private static int mouseX;
	private static int mouseY;

	/**
	 * Root that the last press searched from; bubbling stops there and takes its blocksInput
	 * answer.
	 */
	private static Component2 hitRoot;

	/**
	 * While this is non-null, handleTouch reports every event as handled and handleMouseRelease
	 * performs a drop instead of normal delivery.
	 */
	private static Object dragSource;

	/**
	 * Set by enable() and cleared in the finally block of every handleMouseRelease.
	 */
	private static boolean suppressNext;

	/**
	 * Set when a key down is swallowed for the tooltip, so that the next tracked key up dismisses
	 * the panel instead of reaching components.
	 */
	private static boolean pendingRelease;

	/**
	 * Receives an engine event after every successful focus change.
	 */
	private static EngineListener eventSink;

	/**
	 * Passed as the source object of the focus-change event.
	 */
	public static final Object lock = new Object();
	private static ComponentContainer rootContainer;
	private static FormatView tooltipLabel;
	private static PopupPanel tooltipPanel;
	/**
	 * Shared scratch point that findDeepest overwrites on each call.
	 */
	private static Point2 tmpPoint;
	/**
	 * Drawn at the pointer over the UI in paint; a finished drop clears it.
	 */
	private static GameImage cursorImage;
	/**
	 * When it is non-null, paint draws the cursor through drawImageTransformed instead of a plain
	 * draw.
	 */
	private static Rect2 transform;
	/**
	 * Single listener registered with the root, modal components, the pressed component, the
	 * tooltip panel and the timer tasks.
	 */
	private static ModeManager instance;
	private static Sentinel sentinel;
	private static boolean releaseResult;
	private static boolean hitResult;
	/**
	 * Passed as the delay of tipTimerTask, the task that dismisses the shown tooltip.
	 */
	private static int tipDelay;
	private static boolean enabled;

	/**
	 * 较小的缓存大小，单位：字节
	 */
	public static long smallCacheSize = 64 * 1024;

	/**
	 * 较大的缓存大小，单位：字节
	 */
	public static long largeCacheSize = 512 * 1024;
	/**
	 * When this task fires, execute dismisses the tooltip and clears its text.
	 */
	private static StateHolder tipTimerTask = null;

	/**
	 * Fallback receiver for key events that no component in the chain consumed.
	 */
	private static KeyListener tooltipListener;
	/**
	 * Component placed at child index 0 of the root and animated from the old focus bounds to the
	 * new ones.
	 */
	private static Component2 snapPreview;
	/**
	 * 当前组件要呈现的效果
	 */
	static Animation snapHelper;
	/**
	 * Used by notifyHandlers when no StyleManager is passed; setTheme replaces it.
	 */
	private static StyleManager defaultHandler;
	/**
	 * Full-screen input-blocking layer, kept at child index 1 of the root while a modal is active.
	 */
	private static Component2 blockerLayer;

	/**
	 * Runs on first use of the class, so GameEngine must already report the screen size at that
	 * point.
	 */
	static
	{
		int screenW = GameEngine.getInstance().getWidth();
		int screenH = GameEngine.getInstance().getHeight();
		tmpPoint = new Point2();
		// 提示计时任务的时长
		tipDelay = 7000;
		modeStack_ = new ArrayBackedList(5);
		instance = new ModeManager();
		sentinel = new Sentinel();
		enabled = true;
		rootContainer = new ComponentContainer();
		rootContainer.setSize(screenW, screenH);
		rootContainer.setLocked(true);
		// Removing before adding keeps the instance registered only once.
		if (rootContainer != null)
			rootContainer.removeChildListener(instance);
		rootContainer.addChildListener(instance);
		defaultHandler = new StyleManager();

		//焦点切换时使用的预览组件及其过渡效果
		//增加一个新组件
		snapPreview = new Component2(43);
		//定义该组件的持续效果
		snapHelper = new Animation(snapPreview);
		// The preview is kept out of input and hit testing, and because it is inactive
		// setFocusedComponent rejects it.
		snapHelper.setPhase((byte) 1);
		//定义该效果的持续时间
		snapHelper.setDuration(300);
		snapPreview.markNotFresh();
		snapPreview.setBlocksInput(false);
		snapPreview.disableHitTest();
		snapPreview.setActive(false);

		//增加一个屏蔽层
		blockerLayer = new Component2(42);
		// Sized to the root once at startup; the layer blocks input yet can never become the
		// focus.
		blockerLayer.setActive(false);
		blockerLayer.setBlocksInput(true);
		blockerLayer.setBounds(0, 0, rootContainer.getWidth(),
				rootContainer.getHeight());
	}

	/**
	 * root-目标父级容器 x，y-目标容器中的坐标
	 */
	private static Component2 findDeepest(Component2 root, int x, int y,
	                                      int[] offset)
	{
		// Returns null when the root is not focusable or the point lies outside it; otherwise it
		// returns at least the root.
		if (!root.isFocusable() || !root.containsPointInside(x, y))
			return null;
		// Child positions are relative to their parent, so offset starts at the root position and
		// adds each child's position. With the root at (10,20), a child at (5,5) and the point
		// (30,40), the local point is (20,20), the child is hit, the offset becomes (15,25) and
		// the local point becomes (15,15).
		root.copyPositionTo(tmpPoint);
		offset[0] = tmpPoint.xCoord;
		offset[1] = tmpPoint.yCoord;
		Component2 current = root;
		Component2 next = null;
		int xPos = x - tmpPoint.xCoord;
		int yPos = y - tmpPoint.yCoord;
		// The descent stops at a leaf, at a point with no child, or at a non-focusable child; in
		// the last two cases the container itself is returned.
		while (current instanceof ComponentContainer)
		{
			ComponentContainer container = (ComponentContainer) current;
			next = container.findChildAt(xPos, yPos);
			if (next != null && next.isFocusable())
			{
				offset[0] += next.getPosX();
				offset[1] += next.getPosY();
				xPos -= next.getPosX();
				yPos -= next.getPosY();
				current = next;
			} else
			{
				break;
			}
		}
		return current;
	}

	public static void setTooltipListener(KeyListener listener)
	{
		tooltipListener = listener;
	}

	/**
	 * Paints the root tree first and then the cursor image on top; any Throwable is printed so a
	 * failing frame does not break the caller's loop.
	 */
	public static void paint(GraphicsContext g)
	{
		try
		{
			rootContainer.onPaint(g);
			if (cursorImage != null)
			{
				if (transform != null)
					g.drawImageTransformed(cursorImage, transform.x,
							transform.y, transform.width, transform.y, 0, mouseX, mouseY, 0x3);
				else
					g.drawImage(cursorImage, mouseX, mouseY, 0x3);
			}
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Runs clear, reset and apply in that order on the given handler, or on the default handler
	 * when none is given; nothing happens when both are null.
	 */
	public static void notifyHandlers(Component2 item, StyleManager pHandler)
	{
		StyleManager delegate = pHandler;
		if (delegate != null)
		{
			delegate.clearStyle(item);
			delegate.resetStyle(item);
			delegate.applyStyle(item);
		} else if (defaultHandler != null)
		{
			defaultHandler.clearStyle(item);
			defaultHandler.resetStyle(item);
			defaultHandler.applyStyle(item);
		}
	}

	public static void setTheme(StyleManager pHandler)
	{
		defaultHandler = pHandler;
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * The start is the focused component when the active modal's isDescendantOf check accepts it,
	 * the modal when that check fails, and the focused component when there is no modal. If the
	 * chain does not consume the key, the result is whatever the tooltip listener's isPressed
	 * returns.
	 */
	public static boolean isKeyHandled(byte c)
	{
		boolean handled;
		if (activeComponent != null)
		{
			if (focusedComponent != null
					&& (activeComponent instanceof ComponentContainer)
					&& ((ComponentContainer) activeComponent)
					.isDescendantOf(focusedComponent))
				handled = instance.containsKeyHandler(focusedComponent, c) ? true
						: forwardKeyPress(c);
			else
				handled = instance.containsKeyHandler(activeComponent, c) ? true
						: forwardKeyPress(c);
		} else
			handled = instance.containsKeyHandler(focusedComponent, c) ? true
					: forwardKeyPress(c);
		return handled;
	}

	public static boolean handleTouch(int pX, int pY)
	{
		// The pointer is stored even when no component receives the event.
		mouseX = pX;
		mouseY = pY;
		boolean handled = false;
		// Delivery happens only when the pressed component still exists and is showing; otherwise
		// the result is false.
		if (pressedComponent != null && pressedComponent.isShowing())
			if (pressedComponent == null)
			{
				if (activeComponent != null && activeComponent.isShowing())
					handled = true;
			} else
			{
				// During a drag, every event is reported as handled and none is delivered.
				if (dragSource != null)
					return true;
				Component2 current = pressedComponent;
				// Converts to coordinates local to the pressed component. Each step up adds the
				// current component's position, which moves the point into the parent's space. For
				// a press offset of (15,25) and the point (40,50), onPress first sees (25,25).
				int xPos = pX - pressOffset[0];
				int yPos = pY - pressOffset[1];
				do
				{
					if (current == null)
						break;
					if (current.isDisabled())
					{
						handled = true;
						break;
					}
					if (current.isFocusable() && current.onPress(xPos, yPos))
					{
						handled = true;
						break;
					}
					if (current == hitRoot)
					{
						handled = hitRoot.blocksInput();
						break;
					}
					Component2 next = current.getParent();
					xPos += current.getPosX();
					yPos += current.getPosY();
					current = next;
				} while (true);
			}
		return handled;
	}

	/**
	 * Uses the same start rule as isKeyHandled, but passes the whole KeyState and falls back to
	 * forwardInput.
	 */
	public static boolean processKeys(KeyState pInputState, int pEvent)
	{
		boolean handled;
		if (activeComponent != null)
		{
			if (focusedComponent != null
					&& (activeComponent instanceof ComponentContainer)
					&& ((ComponentContainer) activeComponent)
					.isDescendantOf(focusedComponent))
				handled = instance.containsInputHandler(focusedComponent,
						pInputState, pEvent) ? true : forwardInput(pInputState,
						pEvent);
			else
				handled = instance.containsInputHandler(activeComponent,
						pInputState, pEvent) ? true : forwardInput(pInputState,
						pEvent);
		} else
			handled = instance.containsInputHandler(focusedComponent,
					pInputState, pEvent) ? true : forwardInput(pInputState,
					pEvent);
		return handled;
	}

	private static boolean containsKeyHandler(Component2 current, byte key)
	{
		// A disabled component consumes the key, so its ancestors never see it. The walk checks
		// hitRoot itself before stopping there.
		for (; current != null; current = current.getParent())
		{
			if (current.isDisabled())
			{
				return true;
			}

			if (current.isFocusable() && current.isPressed(key))
			{
				return true;
			}

			if (current == hitRoot)
			{
				break;
			}
		}
		return false;
	}

	private static boolean containsInputHandler(Component2 current,
	                                     KeyState pInputState, int pEvent)
	{
		// Unlike the key-code walks, this one has no hitRoot stop and can climb to the top of the
		// tree.
		for (; current != null; current = current.getParent())
		{
			if (current.isDisabled())
			{
				return true;
			}

			if (current.isFocusable() && current.processKeys(pInputState, pEvent))
			{
				return true;
			}
		}
		return false;
	}

	public static void disable()
	{
		enabled = false;
	}

	public static boolean handleKeyDown(byte key)
	{
		// The bit is recorded before any routing, so handleKeyUp accepts the matching release even
		// when this key down is swallowed.
		modifierMask |= (1L << key);
		boolean handled;
		// While a highlighted tooltip is showing, the key down is consumed here and its key up
		// will dismiss the panel.
		if (tipAttached && tooltipPanel != null && tooltipPanel.isShowing())
		{
			pendingRelease = true;
			handled = true;
		} else
		{
			if (activeComponent != null)
			{
				if (focusedComponent != null
						&& (activeComponent instanceof ComponentContainer)
						&& ((ComponentContainer) activeComponent)
						.isDescendantOf(focusedComponent))
					handled = instance.hasKeyDownHandler(focusedComponent, key)
							? true : forwardKeyUp(key);
				else
					handled = instance.hasKeyDownHandler(activeComponent, key)
							? true : forwardKeyUp(key);
			} else
				handled = instance.hasKeyDownHandler(focusedComponent, key)
						? true : forwardKeyUp(key);
		}
		return handled;
	}

	/**
	 * Delivers onRelease up the chain from the pressed component, in local coordinates as in
	 * handleTouch.
	 */
	public static boolean handlePress(int pX, int pY)
	{
		if (pressedComponent != null)
		{
			Component2 current = pressedComponent;
			int xPos = pX - pressOffset[0];
			int yPos = pY - pressOffset[1];
			boolean handled = false;
			do
			{
				if (current == null)
				{
					break;
				}

				if (current.isDisabled())
				{
					handled = true;
					break;
				}

				if (current.isFocusable() && current.onRelease(xPos, yPos))
				{
					handled = true;
					break;
				}

				// The walk also stops at a direct child of hitRoot, so hitRoot's own onRelease is
				// never called; the result is then hitRoot's blocksInput.
				if (current == hitRoot || current.parent == hitRoot)
				{
					handled = hitRoot.blocksInput();
					break;
				}

				Component2 next = current.getParent();
				xPos += current.getPosX();
				yPos += current.getPosY();
				current = next;
			} while (true);
			return handled;
		}
		// With no pressed component, the event counts as handled only while a showing modal
		// exists, so input does not reach what lies under it.
		return activeComponent != null && activeComponent.isShowing();
	}

	private static boolean hasKeyDownHandler(Component2 current, byte key)
	{
		for (; current != null; current = current.getParent())
		{
			if (current.isDisabled())
			{
				return true;
			}

			if (current.isFocusable() && current.isReleased(key))
			{
				return true;
			}

			if (current == hitRoot)
			{
				break;
			}
		}
		return false;
	}

	/**
	 * Returns false even after forwarding, so input handled only by the tooltip listener still
	 * reports as unhandled.
	 */
	private static boolean forwardInput(KeyState pInputState, int pEvent)
	{
		if (tooltipListener != null)
		{
			tooltipListener.processKeys(pInputState, pEvent);
		}
		return false;
	}

	public static void enable()
	{
		// Sets suppressNext, not enabled; enabled is set to true only by the static initializer.
		suppressNext = true;
	}

	/**
	 * 向管理器中添加新的模式容器
	 */
	public static void addModeComponent(Component2 modeComponent)
	{
		// With debug logging on, a component that is not showing is rejected with an exception;
		// with logging off, it is accepted and later dropped by selectActiveMode.
		if (Logger.instance.isDebugEnabled())
		{
			if (!modeComponent.isShowing())
				throw new RuntimeException();
			Logger.instance.debug(new StringBuffer("添加模态控件：")
					.append(modeComponent).toString()).newLine();
		}
		// The listener lets attach() pop this component from the stack when it is removed.
		modeComponent.addAttachListener(instance);
		modeStack_.insert(0, modeComponent);
		refreshActiveMode();
	}

	public static boolean handleKeyUp(byte pKeyValue)
	{
		// A key up without a recorded key down is ignored, for example when focus changed in
		// between and the mask was reset.
		if ((modifierMask & (1L << pKeyValue)) != 0)
		{
			boolean handled = false;
			// When the key down was swallowed for the tooltip, the panel is dismissed and the
			// method returns before the key's bit is cleared.
			if (pendingRelease)
			{
				pendingRelease = false;
				if (tipAttached && tooltipPanel != null
						&& tooltipPanel.isShowing())
				{
					tooltipPanel.dismiss();
					return true;
				}
			}
			modifierMask &= ~(1L << pKeyValue);
			if (activeComponent != null)
				if (focusedComponent != null
						&& (activeComponent instanceof ComponentContainer)
						&& ((ComponentContainer) activeComponent)
						.isDescendantOf(focusedComponent))
				{
					handled = instance.hasKeyUpHandler(focusedComponent,
							pKeyValue)
							? true : forwardKeyRelease(pKeyValue);
				} else
				{
					handled = instance.hasKeyUpHandler(activeComponent,
							pKeyValue)
							? true : forwardKeyRelease(pKeyValue);
				}
			else
			{
				handled = instance.hasKeyUpHandler(focusedComponent, pKeyValue)
						? true : forwardKeyRelease(pKeyValue);
			}
			return handled;
		}
		return false;
	}

	public static boolean handleMousePress(int pX, int pY)
	{
		// The pointer position and the search root are recorded before hit testing, so later
		// handlers use this press's context.
		modeSerial++;
		mouseX = pX;
		mouseY = pY;
		Component2 root;
		// Starts from the showing modal so components under it cannot be hit; otherwise it starts
		// from the whole screen.
		if (activeComponent != null && activeComponent.isShowing())
		{
			root = activeComponent;
		} else
		{
			root = rootContainer;
		}
		hitRoot = root;
		// findDeepest writes the pressed component's screen origin into pressOffset.
		pressedComponent = findDeepest(root, pX, pY, pressOffset);
		if (pressedComponent != null)
		{
			// The listener keeps pressOffset in step with moves through attachWithBounds until
			// release removes it.
			pressedComponent.addAttachListener(instance);
			boolean handled = false;
			Component2 current = pressedComponent;
			int xPos = pX - pressOffset[0];
			int yPos = pY - pressOffset[1];
			do
			{
				if (current == null)
				{
					break;
				}

				if (current.isDisabled())
				{
					handled = true;
					break;
				}

				// The press is delivered through onMove, with the same bubbling and hitRoot rules
				// as handlePress.
				if (current.isFocusable() && current.onMove(xPos, yPos))
				{
					handled = true;
					break;
				}

				if (current == hitRoot || current.parent == hitRoot)
				{
					handled = hitRoot.blocksInput();
					break;
				}

				Component2 next = current.getParent();
				xPos += current.getPosX();
				yPos += current.getPosY();
				current = next;
			} while (true);
			hitResult = handled;
			return handled;
		} else
		{
			// Nothing was hit, so the event counts as handled only when a showing modal exists.
			return activeComponent != null && activeComponent.isShowing();
		}
		// 无焦点事件源，则按下事件将失效

	}

	private static boolean hasKeyUpHandler(Component2 current, byte key)
	{
		// Like containsInputHandler, this walk has no hitRoot stop.
		for (; current != null; current = current.getParent())
		{
			if (current.isDisabled())
			{
				return true;
			}

			if (current.isFocusable() && current.isHeld(key))
			{
				return true;
			}
		}
		return false;
	}

	public static void removeModeComponent(Component2 modeComponent)
	{
		// Removing a component that is not in the stack is allowed; the remove result is only
		// logged.
		modeComponent.removeAttachListener(instance);
		boolean removed = modeStack_.remove(modeComponent);
		if (Logger.instance.isDebugEnabled())
		{
			Logger.instance
					.debug(new StringBuffer("删除模态控件：")
							.append(modeComponent)
							.append("::")
							.append(removed)
							.toString())
					.newLine();
		}
		refreshActiveMode();
	}

	public static boolean isSuppressed()
	{
		return suppressNext;
	}

	private static boolean forwardKeyPress(byte key)
	{
		if (tooltipListener != null)
		{
			return tooltipListener.isPressed(key);
		} else
		{
			return false;
		}
	}

	public static boolean handleMouseRelease(int pX, int pY)
	{
		boolean handled = false;
		mouseX = pX;
		mouseY = pY;
		try
		{
			// A showing menu bar that fails the isDescendantOf check against the pressed component
			// is dismissed, and that consumes the release.
			MenuBar menuBar = MenuBar.getInstance();
			if (menuBar != null)
				if (menuBar.isShowing() && !menuBar.isDescendantOf(pressedComponent))
				{
					menuBar.dismiss();
					return true;
				}
			if (dragSource != null)
			{
				// Uses a local offset array so the drop search does not overwrite pressOffset.
				int offset[] = new int[2];
				Component2 dropTarget = findDeepest(rootContainer, pX, pY,
						offset);
				if (dropTarget != null)
				{
					if (lastPressed != dropTarget)
					{
						dropTarget.repaintWith(-1100010000);
					}
				}
				// Ending the drag clears the drag source, the cursor image and its transform, and
				// consumes the event.
				lastPressed = null;
				dragSource = null;
				cursorImage = null;
				transform = null;
				return true;
			}
			// Without a pressed component, the release counts as handled only under a showing
			// modal.
			if (pressedComponent == null)
			{
				if (activeComponent != null && activeComponent.isShowing())
					handled = true;
			} else
			{
				Component2 current = pressedComponent;
				int xPos = pX - pressOffset[0];
				int yPos = pY - pressOffset[1];
				do
				{
					if (current == null)
					{
						break;
					}

					if (current.isDisabled())
					{
						handled = true;
						break;
					}

					// The release is delivered through onHover, stopping at hitRoot itself rather
					// than at its child.
					if (current.isFocusable() && current.onHover(xPos, yPos))
					{
						if (!suppressNext && current.needsRepaintFlag()
								&& current.isActive()
								&& current.containsPointInside(
								xPos + current.getPosX(),
								yPos + current.getPosY())
								&& focusedComponent != current
								&& current.isFocusedVisible())
						{

						}
						handled = true;
						break;
					}

					if (current == hitRoot)
					{
						handled = hitRoot.blocksInput();
						break;
					}

					Component2 next = current.getParent();
					xPos += current.getPosX();
					yPos += current.getPosY();
					current = next;
				} while (true);
				// The listener added at press time is removed here, whatever the release result.
				releaseResult = handled;
				pressedComponent.removeAttachListener(instance);
			}
			return handled;
		} finally
		{
			// Runs on every return path, so a suppression set by enable() lasts for at most one
			// release.
			suppressNext = false;
		}
	}

	/**
	 * 提示计时任务到期时的回调
	 */
	@Override
	public final boolean execute(StateHolder v)
	{
		// The fired task is matched by identity; a task already replaced or cleared by hideTips
		// matches neither field and does nothing.
		if (tipTimerTask == v)
		{
			tooltipPanel.dismiss();
			tooltipLabel.setText("");
		} else if (tipTimer == v)
		{
			// Shows the tooltip for the component focused when the delay ends, not necessarily the
			// one that started the timer.
			showTooltip(focusedComponent);
		}
		return false;
	}

	public static Component2 getActiveDialog()
	{
		return activeComponent;
	}

	/**
	 * Falls back to the listener's isReleased; forwardKeyRelease below uses isHeld.
	 */
	private static boolean forwardKeyUp(byte key)
	{
		if (tooltipListener != null)
		{
			return tooltipListener.isReleased(key);
		} else
		{
			return false;
		}
	}

	private static boolean forwardKeyRelease(byte key)
	{
		if (tooltipListener != null)
		{
			return tooltipListener.isHeld(key);
		} else
		{
			return false;
		}
	}

	public static boolean setFocusedComponent(Component2 newFocused)
	{
		// Setting the same component again succeeds without callbacks or timer changes.
		if (focusedComponent == newFocused)
		{
			return true;
		}
		if (focusedComponent != null && focusedComponent.isShowing())
			focusedComponent.alwaysTrue();
		// While a showing modal exists, the candidate must pass the modal's isDescendantOf check;
		// null always passes and clears the focus.
		if (newFocused != null)
		{
			if (activeComponent != null && activeComponent.isShowing())
				if ((activeComponent instanceof ComponentContainer)
						&& ((ComponentContainer) activeComponent)
						.isDescendantOf(newFocused))
				{
					if (!(activeComponent instanceof ComponentContainer))
					{
						return false;
					}

					if (!((ComponentContainer) activeComponent)
							.isDescendantOf(newFocused))
					{
						return false;
					}
				} else
				{
					return false;
				}
			// The candidate must also be focusable, active and showing, otherwise the focus is
			// left unchanged.
			if (!newFocused.isFocusable())
				return false;
			if (!newFocused.isActive())
				return false;
			if (!newFocused.isShowing())
				return false;
		}
		// Resetting the mask makes key ups for keys pressed under the old focus get ignored.
		previousMode = focusedComponent;
		focusedComponent = newFocused;
		modifierMask = 0;
		if (previousMode != null)
		{
			try
			{
				// Callback exceptions are printed, so the focus change still completes.
				previousMode.onDetach();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// Hides the old tooltip and its timers before the new focus starts its own delay.
			hideTips();
		}
		if (focusedComponent != null)
		{
			try
			{
				focusedComponent.onAttach();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			showTipFor(newFocused);
		}
		{
			Component2 old = previousMode;
			Component2 cur = focusedComponent;
			if (snapPreview != null && cur != null && cur.isShowing())
			{
				Point2 curPos = cur.copyPositionTo(null);
				final Component2 preview = snapPreview;
				if (!preview.isShowing())
				{
					// The preview starts at the old focus bounds or at a centred third of the
					// root. For a 480x320 root, that gives x=160, y=106, width 160 and height 106.
					if (old != null && old.isShowing())
					{
						Point2 oldPos = old.copyPositionTo(null);
						preview.setBounds(oldPos.xCoord, oldPos.yCoord,
								old.getWidth(), old.getHeight());
					} else
					{
						int w = rootContainer.getWidth();
						int h = rootContainer.getHeight();
						int w3 = w / 3;
						int h3 = h / 3;
						preview.setBounds(w3, h3, w3, h3);
					}
					// Index 0 keeps the preview below every other root child.
					rootContainer.insertChild(preview, 0);
				}

				// The animation then runs from the preview's bounds to the new focus bounds.
				snapHelper.setBounds(curPos.xCoord, curPos.yCoord,
						cur.getWidth(), cur.getHeight());
				snapHelper.start();
			}
		}

		if (eventSink != null)
		{
			eventSink.onEngineEvent(lock, 7001);
		}
		return true;
	}

	public static KeyListener getTooltipListener()
	{
		return tooltipListener;
	}

	public static void showTooltip(Component2 item)
	{
		// The panel is built once; the label id comes from the first item's z-order, with 0 mapped
		// to 23, and later items do not change it.
		if (tooltipPanel == null)
		{
			tooltipPanel = new PopupPanel();
			tooltipPanel.addAttachListener(instance);
			tooltipPanel.setCloseOnAction(true);
			tooltipLabel = new FormatView();
			tooltipLabel.setWordWrap(true);
			tooltipLabel.setComponentId(23);
			tooltipPanel.setContainerHandler(new BorderLayout());
			tooltipPanel.addChild(tooltipLabel);
			tipPosition = new Point2();
			tooltipLabel.setComponentId(item.getZOrder() == 0 ? 23 : item
					.getZOrder());
		}
		tipOwner = item;
		tipAttached = item.highlighted;
		PopupPanel tooltip = tooltipPanel;
		Point2 pos = tipPosition = item.copyPositionTo(tipPosition);
		tooltipLabel.setText(item.label);
		// The panel is laid out for the new text and then widened by 10.
		tooltip.reselect();
		tooltip.setSize(tooltip.getWidth() + 10, tooltip.getHeight());
		// The low nibble of the flags picks horizontal placement and the next nibble picks
		// vertical placement. Value 0 or 1 centres horizontally: an item at x=100 with width 40
		// and a tooltip of width 60 gives 100+20-30=90.
		int horizFlags = item.flags & 0xf;
		int vertFlags = item.flags & 0xf0;
		if (horizFlags == 0 || horizFlags == 1)
			pos.xCoord = pos.xCoord + item.getWidth() / 2
					- tooltip.getWidth() / 2;
		else if (horizFlags == 3)
		{
		} else if (horizFlags == 5)
			pos.xCoord += item.getWidth() / 2;
		else if (horizFlags == 2)
			pos.xCoord -= tooltip.getWidth();
		else if (horizFlags == 4)
			pos.xCoord += item.getWidth();
		// Vertical value 0 places the tooltip below an item in the top half of the root and above
		// an item in the bottom half.
		if (vertFlags == 0)
		{
			if (pos.yCoord < rootContainer.getHeight() / 2)
				pos.yCoord += item.getHeight();
			else
				pos.yCoord -= tooltip.getHeight();
		} else if (vertFlags == 16)
			pos.yCoord = pos.yCoord + item.getHeight() / 2
					- tooltip.getHeight() / 2;
		else if (vertFlags == 48)
		{
		} else if (vertFlags == 80)
			pos.yCoord += item.getHeight() / 2;
		else if (vertFlags == 32)
			pos.yCoord -= tooltip.getHeight();
		else if (vertFlags == 64)
			pos.yCoord += item.getHeight();
		// The left and top clamps run first, so a tooltip larger than the root ends up aligned to
		// the right or bottom edge, at a negative position.
		if (pos.xCoord < 0)
			pos.xCoord = 0;
		if (pos.yCoord < 0)
			pos.yCoord = 0;
		if (pos.xCoord + tooltip.width > rootContainer.width)
			pos.xCoord = rootContainer.width - tooltip.width;
		if (pos.yCoord + tooltip.height > rootContainer.height)
			pos.yCoord = rootContainer.height - tooltip.height;
		if (Logger.instance.isDebugEnabled())
			Logger.instance.debug("showTooltip:").debug(item.label)
					.debug(",").debug(pos.xCoord).debug(",")
					.debug(pos.yCoord).newLine();
		tooltip.popupAt(pos.xCoord, pos.yCoord);
		//操作计数器存在并且计数器的进程还存在，停止它
		if (tipTimerTask != null)
			if (tipTimerTask.isRunning())
			{
				tipTimerTask.stopIfRunning();
				tipTimerTask = null;
			} else if (tipTimerTask.isClosed())
			{
				tipTimerTask = null;
			}
		if (tipTimerTask == null)
			tipTimerTask = new StateHolder(instance, tipDelay);
		TaskQueue.getEngineQueue().submit(tipTimerTask);
	}

	public static Component2 getFocusedComponent()
	{
		return focusedComponent;
	}

	static void onComponentRemoved(Component2 component)
	{
		// Focus is repaired only when the removed component is the focus or passes isDescendantOf
		// against it, and only when previousMode cannot take over.
		final Component2 focused = focusedComponent;
		if (focused == null)
		{
			focusRoot();
			//如果要取消的组件就是焦点组件
		} else if (focused == component)
		{
			if (previousMode == component || previousMode == null || !previousMode
					.isFocusedVisible())
			{
				// The removed component first gets a chance to move the focus through
				// canFocusNext; if the focus did not move, it is cleared and focusRoot runs.
				component.canFocusNext();
				if (focusedComponent == focused)
				{
					setFocusedComponent(null);
					focusRoot();
				}
			}
			//判断焦点组件是否位于要删除的容器中
		} else if ((component instanceof ComponentContainer)
				&& ((ComponentContainer) component)
				.isDescendantOf(focused))
		{
			if ((previousMode == component || previousMode == null || !previousMode
					.isFocusedVisible()))
			{
				setFocusedComponent(null);
				focusRoot();
			}
		}
	}

	public static void refreshTooltip()
	{
		hideTips();
		showTipFor(focusedComponent);
	}

	private static void showTipFor(Component2 item)
	{
		// No tip timer starts for a null item, a negative depth, or a null or empty label.
		if (item == null || item.depth < 0 || item.label == null
				|| item.label.equals(""))
		{
			return;
		} else
		{
			// item.depth serves as the task's value: a running timer is replaced, an idle open one
			// gets its priority updated, and a closed one is replaced.
			if (tipTimer != null)
				if (tipTimer.isRunning())
				{
					tipTimer.stopIfRunning();
					tipTimer = TaskQueue.obtainTask(instance, item.depth);
				} else if (!tipTimer.isClosed())
					tipTimer.priority = item.depth;
				else
				{
					tipTimer = TaskQueue.obtainTask(instance, item.depth);
				}
			else
				tipTimer = TaskQueue.obtainTask(instance, item.depth);
			TaskQueue.getEngineQueue().submit(tipTimer);
			return;
		}
	}

	public static void hideTips()
	{
		// Clearing both task fields means a late expiry no longer matches in execute.
		if (tipTimer != null && tipTimer.isRunning())
			tipTimer.stopIfRunning();
		tipTimer = null;
		if (tooltipPanel != null)
		{
			tooltipPanel.isShowing();
			tooltipPanel.dismiss();
		}
		if (tipTimerTask != null && tipTimerTask.isRunning())
			tipTimerTask.stopIfRunning();
		tipTimerTask = null;
	}

	/**
	 * Keys that move the focus forward (18 and 19) when neither a container nor its layout sets
	 * a mask; the layouts use the same defaults.
	 */
	public static long getDefaultPressMask()
	{
		return 786432L;
	}

	/**
	 * Keys that move the focus back (16 and 17) when neither a container nor its layout sets a
	 * mask.
	 */
	public static long getDefaultReleaseMask()
	{
		return 196608L;
	}

	public static ComponentContainer getRootContainer()
	{
		return rootContainer;
	}

	public static long getSmallCacheSize()
	{
		return smallCacheSize;
	}

	public static long getLargeCacheSize()
	{
		return largeCacheSize;
	}

	public static Sentinel getSentinel()
	{
		return sentinel;
	}

	public static int getMouseX()
	{
		return mouseX;
	}

	public static int getMouseY()
	{
		return mouseY;
	}

	/**
	 * 组件都是从上而下顺寻找
	 */
	private static void refreshActiveMode()
	{
		// A failing selection is tried once more; if the second try also fails, its exception
		// propagates to the caller.
		try
		{
			selectActiveMode();
		} catch (Exception e)
		{
			selectActiveMode();
		}
	}

	private static void selectActiveMode()
	{
		outer:
		do
		{
			if (modeStack_.isEmpty())//遍历到最后一个
			{
				activeComponent = null;
				if (blockerLayer != null)
					rootContainer.removeChild(blockerLayer);
				break;
			}
			// index 0 is taken as the top; entries that are no longer showing are dropped until a
			// showing one is found or the stack is empty.
			activeComponent = (Component2) modeStack_.get(0);
			// 栈顶组件未显示时，持续移除栈顶元素直至栈顶显示或栈空
			while (!activeComponent.isShowing())
			{
				modeStack_.removeAt(0);
				if (modeStack_.isEmpty())
					continue outer;
				activeComponent = (Component2) modeStack_.get(0);
			}
			if (Logger.instance.isDebugEnabled())
			{
				Logger.instance.debug(new StringBuffer("modeComponent=")
						.append(activeComponent).toString()).newLine();
			}
			// The modal is brought to the front, and the blocker sits at index 1, under the modal
			// and above the bottom child.
			activeComponent.bringToFront();
			if (blockerLayer.getParent() == null)
			{
				rootContainer.insertChild(blockerLayer, 1);
			} else
			{
				rootContainer.moveChild(blockerLayer, 1);
			}
			// When there is no focus, or the modal's isDescendantOf check fails for the current
			// focus, isFocusedVisible is called on the modal.
			if (focusedComponent == null)
			{
				activeComponent.isFocusedVisible();
				break;
			}
			if (activeComponent != focusedComponent
					&& (activeComponent instanceof ComponentContainer)
					&& !((ComponentContainer) activeComponent)
					.isDescendantOf(focusedComponent))
				activeComponent.isFocusedVisible();
			break;
		} while (true);
		// The mask is reset here too, so key ups from before the modal change are ignored.
		modifierMask = 0;
	}

	private static void focusRoot()
	{
		// The active modal is tried first; the root is used only when there is no modal or its
		// isFocusedVisible returns false.
		if (activeComponent != null)
		{
			if (activeComponent.isFocusedVisible())
				return;
		}
		rootContainer.isFocusedVisible();
	}

	@Override
	public final void attach(Component2 item)
	{
		// For the tooltip panel, the dismiss timer is stopped and the owner cleared; for any other
		// component, its entry is removed from the mode stack.
		if (item == tooltipPanel)
		{
			if (tipTimerTask != null && tipTimerTask.isRunning())
				tipTimerTask.stopIfRunning();
			tipOwner = null;
		} else
		{
			if (modeStack_.contains(item))
				removeModeComponent(item);
			return;
		}
	}

	@Override
	public final void attachWithBounds(Component2 item, int oldX, int oldY,
	                                   int newX, int newY)
	{
		// Shifts the offset by the move so local coordinates stay correct; a move from x=10 to
		// x=25 adds 15 to pressOffset[0].
		if (item == pressedComponent)
		{
			pressOffset[0] += newX - oldX;
			pressOffset[1] += newY - oldY;
		}
	}

	@Override
	public final void detach(Component2 item)
	{
	}

	@Override
	public final void detachWithBounds(Component2 item, int oldX, int oldY,
	                                   int newX, int newY)
	{
	}

	@Override
	public final void insert(ComponentContainer parent, Component2 item)
	{
		// Any child added to the root triggers a refresh, which brings the modal and the blocker
		// back above it.
		refreshActiveMode();
	}

	@Override
	public final void remove(ComponentContainer componentcontainer,
	                         Component2 component2)
	{
	}
}
