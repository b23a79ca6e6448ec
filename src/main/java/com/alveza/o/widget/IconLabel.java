/*
 * Shows an optional text string and an optional icon inside a bordered component, placing them
 * side by side (layout modes 1 and 2) or stacked (modes 3 and 4) and keeping a minimum size for
 * the parent's layout. Setters that change content, font, gap or mode run updateBounds for the
 * minimum size, then layoutContent for the text and icon positions, then invalidateLayout. Text
 * wider than its free space scrolls: layoutContent turns flashing on, updateFlashTask submits a
 * StateHolder to the engine queue, and execute moves flashX, where paintChild draws the text.
 * Colors, shadow colors and icons are looked up by the byte from getState(), and the key and
 * pointer callbacks end in fireAction, which passes actionId to repaintWith.
 */
package com.alveza.o.widget;

import com.alveza.EventEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.ui.Component2;
import com.alveza.ui.TipRenderer;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * Implements TaskAction so that the StateHolder built in updateFlashTask can be handed this
 * instance and call back into execute.
 */
public class IconLabel extends Component2 implements TaskAction {

    /**
     * defaultEnabled seeds autoRepeat in each new label; soundEnabled gates the vibrate call in
     * onHover.
     */
    public static boolean defaultEnabled, soundEnabled = true;
    private static boolean globalActive = true;
    public static TextFont defaultFont = defaultStyle;
    private short textX, textY;
    /**
     * Text color for each of four states, allocated in initComponent; slot 0 is written by
     * setTextColor, slot 1 by setDisabledColor and slot 2 by setFocusColor.
     */
    private int[] stateColors;
    /**
     * Set by onMove, then read and cleared by onHover, so an action fires only after a move was
     * seen.
     */
    private boolean pressed;
    private int iconGap;
    private int textAlign;
    private short iconX, iconY;
    /**
     * Set when isReleased sees action 15 and consumed by the next isHeld that is not preceded by
     * isPressed.
     */
    private boolean wasFired;
    /**
     * True exactly when iconBounds is non-null; it selects a sub-rectangle of the icon for both
     * sizing and drawing.
     */
    private boolean hasIconBounds;
    private Rect2 iconBounds;
    private boolean flashing;
    /**
     * x at which the text is drawn; equals textX except while scrolling, when execute walks it
     * down to flashLimit.
     */
    private short flashX;
    private int flashLimit, textWidth;
    /**
     * keyConsumed is set by isPressed so the following isHeld only clears it; pointerActive is set
     * by onRelease so the following onHover skips its firing branch.
     */
    private boolean flashReset, keyConsumed, pointerActive;
    private StateHolder flashTask;
    /**
     * Passed as the last argument to both icon drawing calls.
     */
    private int iconFrame;
    private boolean autoRepeat = defaultEnabled;
    /**
     * flashInterval goes to the StateHolder constructor; execute writes half of flashPeriod (1500
     * by default) at both ends of each scroll pass.
     */
    private int flashInterval = 30, flashPeriod = 3000;
    private boolean blinkEnabled = true;
    private Rect2 focusBounds = new Rect2();
    /**
     * Each flag draws one shadow copy of the text one pixel off in its direction, in shadowColors
     * for the current state.
     */
    protected boolean navUp, navDown, navLeft, navRight;
    protected int[] shadowColors;
    /**
     * Four slots each, allocated on first use; setState falls back to slot 0 when a state has no
     * icon.
     */
    private GameImage[] stateIcons;
    private Rect2[] stateIconBounds;
    private GameImage icon;
    private String text = null;
    /**
     * -1 means no action: fireAction does nothing and the pointer handlers fall back to the
     * superclass result.
     */
    private int actionId = -1;
    /**
     * hAlign 1 puts content at the left padding, 2 at the right, anything else centers it; vAlign
     * 3 is top, 4 bottom, anything else centers.
     */
    private int hAlign = 0, vAlign = 0;
    /**
     * 1 is text then icon, 2 is icon then text, 3 is text above icon, 4 is icon above text; any
     * other value gives no content size and sets no positions.
     */
    private int layoutMode = 2;
    /**
     * In side-by-side modes, 3 lines up the tops of icon and text, 4 the bottoms, and 0 centers
     * the shorter one on the taller.
     */
    private int iconAlign;
    private TextFont font;

    /**
     * Uses the whole image, with no source rectangle.
     */
    public IconLabel(GameImage icon) {
        this();
        applyIcon(icon, null);
    }

    public IconLabel(String text, byte stateMask) {
        this();
        setText(text);
        applyIcon(null, (Rect2) null);
    }

    public IconLabel(String text) {
        this();
        setText(text);
    }

    public IconLabel() {
        super(3);

        clearRepaint();

        // The font must be set before the layout calls below, because they measure the text with
        // it.
        font = defaultFont;

        setBorder((TipRenderer) null);
        setAllOverlays((TipRenderer) null);

        setActive(true);
        // The array already exists here because initComponent allocated it; the fields declared
        // with initializers are not yet assigned at this point.
        stateColors[0] = 0xffffff;
        stateColors[2] = 0xff0000;
        stateColors[1] = 0x999999;
        stateColors[3] = 0x009900;
        setBlocksInput(true);
        // hAlign and vAlign already hold 0, so these setters skip their layout; the explicit
        // layoutContent below positions the content.
        setHAlign(0);
        setVAlign(0);
        iconAlign = 0;
        layoutContent();
        setTextAlign(0);
    }

    /**
     * Stores the icon for one state; it is shown at once only when stateId is the current state,
     * and the other slots wait for setState.
     */
    private void setStateIcon(byte stateId, GameImage image, Rect2 bounds) {
        if (stateIcons == null) {
            stateIcons = new GameImage[4];
            stateIconBounds = new Rect2[4];
        }

        stateIcons[stateId] = image;
        stateIconBounds[stateId] = bounds;

        if (getState() == stateId && stateIcons != null) {
            applyIcon(
                    stateIcons[getState()],
                    stateIconBounds[getState()]);
        }
    }

    /**
     * Replaces the current icon and optional source rectangle, then recomputes the minimum size,
     * the positions and the parent layout; invalidateLayout runs updateBounds again.
     */
    private void applyIcon(GameImage icon, Rect2 bounds) {
        this.icon = icon;

        if (bounds != null) {
            hasIconBounds = true;
        } else {
            hasIconBounds = false;
        }

        iconBounds = bounds;
        updateBounds();
        layoutContent();
        invalidateLayout();
    }

    public static void setGlobalActive(boolean b) {
        globalActive = b;
    }

    /**
     * Example for mode 2 with text 40×12, a 16×16 bounds rectangle and gap 4: width 40+16+4 = 60,
     * height max(12,16) = 16, then the border padding is added.
     */
    private void updateBounds() {
        int w = 0;
        int h = 0;

        // Modes 1 and 2 take the else branch below; modes 3 and 4 stack, adding heights and
        // keeping the wider of the two widths.
        if (layoutMode != 1 &&
                layoutMode != 2)
            if (layoutMode != 3 &&
                    layoutMode != 4) {
            } else {
                if (text != null) {
                    int tw = font.stringWidth(text);
                    h += font.getHeight();
                    w = (tw >= 0 ? tw : 0);
                }

                if (icon != null) {
                    if (hasIconBounds) {
                        w = (w > iconBounds.width ? w : iconBounds.width);
                        h += (iconBounds.height);
                    } else {
                        // Without a bounds rectangle the icon's horizontal extent is read from
                        // getHeight() and its vertical extent from getWidth(); layoutContent reads
                        // them the same way.
                        w = (w > icon.getHeight() ? w : icon.getHeight());
                        h += (icon.getWidth());
                    }

                    // The gap counts only when both text and icon are present.
                    if (text != null && icon != null)
                        h += (iconGap);
                }
            }
        else {
            if (text != null) {
                w += font.stringWidth(text);
                int th = font.getHeight();
                h = (th >= 0 ? th : 0);
            }

            if (icon != null) {
                if (hasIconBounds) {
                    w += iconBounds.width;
                    h = (h > iconBounds.height ? h : iconBounds.height);
                } else {
                    w += icon.getHeight();
                    h = (h > icon.getWidth() ? h : icon.getWidth());
                }
            }

            if (text != null && icon != null)
                w += iconGap;
        }

        // insetTop and insetBottom pad the width and insetLeft and insetRight pad the height,
        // matching how layoutContent offsets x and y.
        w += (border.insetTop + border.insetBottom);
        h += (border.insetLeft + border.insetRight);
        minimumSize.cellX = (short) w;
        minimumSize.cellY = (short) h;
    }

    /**
     * Computes textX, textY, iconX and iconY inside the padded area from the current size, then
     * decides whether the text must scroll.
     */
    private void layoutContent() {
        int containerWidth = (width - border.insetTop - border.insetBottom);
        int containerHeight = (height - border.insetLeft - border.insetRight);
        int textWidth = 0;
        int textHeight = 0;
        int iconWidth = 0, iconHeight = 0;
        int combinedWidth = 0, combinedHeight = 0;

        if (layoutMode == 1 || layoutMode == 2) {
            // text and icon side by side
            if (text != null) {
                textHeight = font.getHeight();
                textWidth = font.stringWidth(text);
                combinedWidth += textWidth;
                combinedHeight = textHeight >= 0 ? textHeight : 0;
            }

            if (icon != null) {
                if (hasIconBounds) {
                    combinedWidth += iconBounds.width;
                    combinedHeight = (combinedHeight > iconBounds.height ? combinedHeight : iconBounds.height);
                    iconHeight = iconBounds.height;
                } else {
                    combinedWidth += icon.getHeight();
                    combinedHeight = (combinedHeight > icon.getWidth() ? combinedHeight : icon.getWidth());
                    iconHeight = icon.getWidth();
                }
            }

            if (text != null && icon != null)
                combinedWidth += iconGap;

            // Mode 1 shifts the icon past the text width plus the gap; mode 2 shifts the text past
            // the icon width plus the gap.
            int iconOffset = 0;
            int textOffset = 0;

            if (layoutMode == 1) {
                if (icon != null && text != null) {
                    iconOffset += font.stringWidth(text) + iconGap;
                }
            } else {
                if (text != null && icon != null) {
                    textOffset += (hasIconBounds ? iconBounds.width : icon.getHeight()) +
                            iconGap;
                }
            }

            if (hAlign == 1) {
                textX = (short) (border.insetTop + textOffset);
                this.iconX = (short) (border.insetTop + iconOffset);
            } else if (hAlign == 2) {
                int dif = containerWidth - combinedWidth;
                if (dif < 0)
                    dif = 0;

                textX = (short) (textOffset + border.insetTop + dif);
                this.iconX = (short) (iconOffset + border.insetTop + dif);
            } else {
                // Example: free width 100, content 60, so dif is 20; in mode 2 with a 16-wide icon
                // and gap 4 the icon lands at padding+20 and the text at padding+40. Content wider
                // than the space is pinned to the left padding.
                int dif = (containerWidth - combinedWidth) >> 1;
                if (dif < 0)
                    dif = 0;

                textX = (short) (textOffset + border.insetTop + dif);
                this.iconX = (short) (iconOffset + border.insetTop + dif);
            }

            if (vAlign == 3) {
                textY = border.insetLeft;
                this.iconY = border.insetLeft;
            } else if (vAlign == 4) {
                // Both items start at the bottom of the combined box; the iconAlign pass below
                // then lines up the shorter one.
                if (text != null)
                    this.textY = (short) (height - combinedHeight - border.insetRight);

                if (icon != null)
                    this.iconY = (short) (height - combinedHeight - border.insetRight);
            } else {
                if (text != null)
                    this.textY = (short) (border.insetLeft + ((containerHeight - combinedHeight) >> 1));

                if (icon != null) {
                    this.iconY =
                            (short) (border.insetLeft +
                                    ((containerHeight - combinedHeight) >> 1));
                }
            }

            // vertical alignment of the icon against the text
            if (icon != null && text != null) {
                if (textHeight > iconHeight) {
                    if (iconAlign == 3)
                        this.iconY = textY;
                    else if (iconAlign == 0)
                        this.iconY = (short) (textY + ((textHeight - iconHeight) >> 1));
                    else if (iconAlign == 4) {
                        this.iconY = (short) (textY + textHeight - iconHeight);
                    }
                } else if (textHeight < iconHeight) {
                    if (iconAlign == 3)
                        textY = this.iconY;
                    else if (iconAlign == 4)
                        textY = (short) (this.iconY + iconHeight - textHeight);
                    else {
                        textY = (short) (this.iconY + ((iconHeight - textHeight) >> 1));
                    }
                }
            }
        } else if (layoutMode == 3 ||
                layoutMode == 4) {
            // text and icon stacked
            if (text != null) {
                textHeight = font.getHeight();
                textWidth = font.stringWidth(text);
                combinedHeight += textHeight;
                combinedWidth = textWidth >= 0 ? textWidth : 0;
            }

            if (icon != null) {
                int ih = hasIconBounds ? iconBounds.height : icon.getWidth();
                iconWidth = hasIconBounds ? iconBounds.width : icon.getHeight();
                combinedHeight += ih;
                if (text != null)
                    combinedHeight += iconGap;

                combinedWidth =
                        (combinedWidth > iconWidth) ? combinedWidth : iconWidth;
            }

            int iconOffset = 0;
            int textOffset = 0;

            // Mode 3 places the icon a font height plus the gap below the text; mode 4 places the
            // text the icon height plus the gap below the icon.
            if (layoutMode == 3) {
                if (icon != null && text != null) {
                    iconOffset += font.getHeight() + iconGap;
                }
            } else {
                if (text != null && icon != null) {
                    textOffset +=
                            (hasIconBounds ? iconBounds.height : icon.getWidth())
                                    + iconGap;
                }
            }

            if (vAlign == 3) {
                textY = (short) (border.insetLeft + textOffset);
                this.iconY = (short) (border.insetLeft + iconOffset);
            } else if (vAlign == 4) {
                textY = (short) (textOffset + (border.insetLeft + containerHeight - combinedHeight));
                this.iconY = (short) (border.insetLeft + containerHeight - combinedHeight + iconOffset);
            } else {
                textY = (short) (textOffset + (border.insetLeft + ((containerHeight - combinedHeight) >> 1)));
                this.iconY = (short) (((containerHeight - combinedHeight) >> 1) + border.insetLeft + iconOffset);
            }

            if (hAlign == 1) {
                textX = border.insetTop;
                this.iconX = border.insetTop;
            } else if (hAlign == 2) {
                if (text != null)
                    textX = (short) (border.insetTop + containerWidth - combinedWidth);

                if (icon != null)
                    this.iconX = (short) (border.insetTop + containerWidth - combinedWidth);
            } else {
                if (text != null)
                    textX = (short) (border.insetTop + ((containerWidth - combinedWidth) >> 1));

                if (icon != null)
                    this.iconX = (short) (border.insetTop + ((containerWidth - combinedWidth) >> 1));
            }

            // horizontal alignment of the text against the icon
            if (textWidth > iconWidth) {
                if (textAlign == 1)
                    this.iconX = textX;
                else if (textAlign == 2)
                    this.iconX = (short) (textX + textWidth - iconWidth);
                else {
                    this.iconX = (short) (textX + ((textWidth - iconWidth) >> 1));
                }
            } else if (textWidth < iconWidth) {
                if (textAlign == 1)
                    textX = this.iconX;
                else if (textAlign == 2)
                    textX = (short) (this.iconX - textWidth + iconWidth);
                else {
                    textX = (short) (this.iconX + ((iconWidth - textWidth) >> 1));
                }
            }
        }

        if (text != null) {
            this.flashX = textX;
            this.textWidth = font.stringWidth(text);
            // Free width for the text: the padded width, minus the icon and gap in side-by-side
            // modes.
            int rw = (layoutMode != 2 &&
                    layoutMode != 1) ?
                    width - border.insetBottom - border.insetTop :
                    width - border.insetBottom - border.insetTop -
                            (icon != null ?
                                    ((hasIconBounds ? iconBounds.width : icon.getHeight())
                                            + iconGap)
                                    : 0);

            // text wider than the free space scrolls
            if (this.textWidth > rw) {
                // Example: textX 10, free width 50, text 80 wide gives flashLimit -20, so the text
                // slides from 10 to -20 and its right end stops at 60, the edge of the free space.
                setFlashing(true);
                flashReset = true;
                this.flashLimit = textX + (rw - this.textWidth);
            } else {
                setFlashing(false);
            }
        }
        repaint();
    }

    /**
     * Keeps at most one scroll task: one is created only when none exists, and stopping it clears
     * the reference so that later scrolling submits a new one.
     */
    private void updateFlashTask() {
        if (flashing && blinkEnabled) {
            if (flashTask == null) {
                flashTask = new StateHolder(this, flashInterval);
                TaskQueue.getEngineQueue().submit(flashTask);
            }

        } else if (flashTask != null) {
            flashTask.stopIfRunning();
            flashTask = null;
        }
    }

    private void setFlashing(boolean b) {
        this.flashing = b;
        updateFlashTask();
    }

    /**
     * Allocates the four-slot color tables that the constructors and color setters index by state.
     */
    @Override
    protected final void initComponent() {
        super.initComponent();
        stateColors = new int[4];
        shadowColors = new int[4];
    }

    public final void setStateIcon(byte state, GameImage image, int x, int y, int w, int h) {
        setStateIcon(state, image, new Rect2(x, y, w, h));
    }

    public final void setIconGap(int gap) {
        this.iconGap = gap;
        updateBounds();
        layoutContent();
        invalidateLayout();
    }

    /**
     * Only stores the color; it shows on the next paint.
     */
    public final void setStateTextColor(int c, byte state) {
        stateColors[state] = c;
    }

    public final void setFont(TextFont f) {
        this.font = f;
        updateBounds();
        layoutContent();
        invalidateLayout();
    }

    /**
     * All four slots get the same image with no bounds; the slot of the current state is applied
     * at once.
     */
    public final void setAllStateIcons(GameImage icon) {
        setStateIcon((byte) 0, icon, null);
        setStateIcon((byte) 2, icon, null);
        setStateIcon((byte) 1, icon, null);
        setStateIcon((byte) 3, icon, null);
    }

    /**
     * The frame is stored after applyIcon; layout does not read it, only painting does.
     */
    public final void setIconFrame(GameImage icon, int f) {
        applyIcon(icon, null);
        this.iconFrame = f;
    }

    /**
     * Sets only the displayed icon, not the per-state table, so a later setState while state icons
     * exist replaces it.
     */
    public final void setIcon(GameImage icon, int x, int y, int w, int h) {
        Rect2 bounds = new Rect2();
        bounds.set(x, y, w, h);
        applyIcon(icon, bounds);
    }

    /**
     * Draws the shadows, then the text at flashX in the state color, then the icon, switching the
     * graphics font only when it differs and putting it back at the end.
     */
    @Override
    public final void paintChild(Component2 comp, GraphicsContext g) {
        TextFont oldFont = null;

        if (!g.getFont().equals(font)) {
            oldFont = g.setFont(font);
        }

        // While scrolling, g.transform(focusBounds) and a clip to the text box of the cached width
        // are set up before the text is drawn, and g.setTransform(focusBounds) follows it before
        // the icon is drawn.
        if (blinkEnabled && (flashing)) {
            g.transform(focusBounds);
            g.setClip(textX, textY, textWidth, height);
        }

        if (text != null) {
            g.setColor(shadowColors[getState()]);

            if (navLeft) {
                g.drawString(text, flashX - 1, textY);
            }

            if (navRight) {
                g.drawString(text, flashX + 1, textY);
            }

            if (navUp) {
                g.drawString(text, flashX, textY - 1);
            }

            if (navDown) {
                g.drawString(text, flashX, textY + 1);
            }

            g.setColor(stateColors[getState()]);
            g.drawString(text, flashX, textY);
        }

        if (blinkEnabled && flashing) {
            g.setTransform(focusBounds);
        }

        if (icon != null) {
            if (hasIconBounds) {
                g.drawImageTransformed(icon,
                        iconBounds.x, iconBounds.y, iconBounds.width, iconBounds.height,
                        iconFrame, iconX, iconY, 0);
            } else {
                g.drawImageAlpha(icon, iconX, iconY, iconFrame);
            }
        }

        if (oldFont != null)
            g.setFont(oldFont);
    }

    /**
     * Marks the key as consumed so that the next isHeld clears the mark instead of firing.
     */
    @Override
    public final boolean isPressed(byte actionId) {
        keyConsumed = true;
        return super.isPressed(actionId);
    }

    /**
     * One scroll cycle: a reset puts flashX at textX and writes half of flashPeriod to h.priority;
     * each later call moves one pixel left with 30 written, until flashX reaches flashLimit; then
     * half of flashPeriod is written again and a reset is queued. It always returns true.
     */
    @Override
    public final boolean execute(StateHolder h) {
        if (flashReset) {
            flashX = textX;
            h.priority = flashPeriod / 2;
            flashReset = false;
        } else if (flashX > flashLimit) {
            flashX--;
            h.priority = 30;
        } else {
            flashReset = true;
            h.priority = flashPeriod / 2;
        }
        return true;
    }

    public final void setLayoutMode(int mode) {
        this.layoutMode = mode;
        updateBounds();
        layoutContent();
        invalidateLayout();
    }

    public final void setShadowColor(int color, byte state) {
        shadowColors[state] = color;
    }

    /**
     * Compares by reference, so an equal string in a new instance still triggers a full relayout,
     * while the same instance returns at once.
     */
    public final void setText(String str) {
        if (str != text) {
            text = str;
            updateBounds();
            layoutContent();
            invalidateLayout();
            repaintWith(-1000001);
        }
    }

    public final void setIcon(GameImage icon) {
        applyIcon(icon, null);
    }

    /**
     * All four states share one Rect2 instance and the same image.
     */
    public final void setIconBounds(GameImage icon, int x, int y, int w, int h) {
        Rect2 bounds = new Rect2(x, y, w, h);
        setStateIcon((byte) 0, icon, bounds);
        setStateIcon((byte) 2, icon, bounds);
        setStateIcon((byte) 3, icon, bounds);
        setStateIcon((byte) 1, icon, bounds);
    }

    /**
     * Action 15 puts the label in state 3 and arms wasFired, and reports it handled whatever the
     * superclass returned.
     */
    @Override
    public final boolean isReleased(byte actionId) {
        boolean b = super.isReleased(actionId);

        if (actionId == 15) {
            setState((byte) 3);
            wasFired = true;
            return true;
        } else {
            return b;
        }
    }

    /**
     * Records a release so that the next onHover skips firing, and reports unhandled when input is
     * not blocked.
     */
    @Override
    public final boolean onRelease(int x, int y) {
        pointerActive = true;

        boolean b = super.onRelease(x, y);
        return !blocksInput() ? false : b;
    }

    public final GameImage getIcon() {
        return icon;
    }

    /**
     * With no bounds rectangle the argument is returned untouched, which may be null.
     */
    public final Rect2 fillIconBounds(Rect2 fillTarget) {
        if (hasIconBounds) {
            if (fillTarget == null) {
                fillTarget = new Rect2();
            }
            fillTarget.set(iconBounds);
        }

        return fillTarget;
    }

    public final void setActionId(int actionId) {
        this.actionId = actionId;
    }

    /**
     * Action 15 with wasFired armed and no isPressed just before it leaves state 3, goes to state
     * 0, or 2 when this is the focus owner, then fires the action and disarms.
     */
    @Override
    public final boolean isHeld(byte actionId) {
        boolean b = super.isHeld(actionId);

        if (!keyConsumed) {
            if (actionId == 15 && wasFired) {
                setState((byte) 0);

                if (isFocusOwner()) {
                    setState((byte) 2);
                } else if (isActive()) {
                    isFocusedVisible();
                }

                fireAction();
                wasFired = false;
                return true;
            }
        } else {
            keyConsumed = false;
        }

        return b;
    }

    /**
     * Arms pressed for onHover, and claims the event whenever an action id is set.
     */
    @Override
    public final boolean onMove(int x, int y) {
        boolean b = super.onMove(x, y);

        if (!blocksInput()) {
            return false;
        } else {
            pressed = true;
            return actionId != -1 ? true : b;
        }
    }

    public final int getStateColor(byte stateId) {
        return stateColors[stateId];
    }

    /**
     * Relayouts only when the value changes.
     */
    public final void setHAlign(int align) {
        if (hAlign != align) {
            this.hAlign = align;
            layoutContent();
        }
    }

    public final void setVAlign(int align) {
        if (vAlign != align) {
            this.vAlign = align;
            layoutContent();
        }
    }

    /**
     * A hover after onMove fires the action when the point is inside the component and an action
     * id is set; the press is cleared either way. A pending pointerActive from onRelease skips
     * this branch and is cleared instead.
     */
    @Override
    public final boolean onHover(int x, int y) {
        boolean b = super.onHover(x, y);

        if (!blocksInput()) {
            return false;
        }

        if (!pointerActive) {
            if (isFocusOwner() == false && isFocusedVisible() && autoRepeat) {
                return true;
            }

            if (actionId != -1) {
                if (x >= 0 && x < width && y >= 0 && y < height) {
                    if (pressed) {
                        if (soundEnabled)
                            EventEngine.getHost().vibrate(10);
                        fireAction();
                    }
                }
                pressed = false;
                return true;
            }
        }

        pointerActive = false;
        pressed = false;
        return b;
    }

    public final int getActionId() {
        return actionId;
    }

    /**
     * Old width and height are read before super.setSize so that the layout is redone only when
     * the size actually changes.
     */
    @Override
    public final void setSize(int width, int height) {
        if (width == 15 && height == 1) {
            System.out.println();
        }
        int ow = getWidth();
        int oh = getHeight();

        super.setSize(width, height);

        if (ow != width || oh != height) {
            layoutContent();
        }

    }

    public final TextFont getFont() {
        return font;
    }

    /**
     * The action id is reported through repaintWith; -1 suppresses it.
     */
    public final void fireAction() {
        if (actionId != -1) {
            repaintWith(actionId);
        }
    }

    /**
     * After the state changes, the state's icon and bounds are applied, or slot 0's when that
     * state has none, which relayouts through applyIcon.
     */
    @Override
    public final void setState(byte state) {
        super.setState(state);

        if (stateIcons != null) {
            GameImage img = stateIcons[getState()];
            Rect2 bwn = stateIconBounds[getState()];

            if (img == null) {
                img = stateIcons[0];
                bwn = stateIconBounds[0];
            }

            applyIcon(img, bwn);
        }
    }

    public final String getText() {
        return text;
    }

    public final void setTextColor(int c) {
        stateColors[0] = c;
    }

    public final int getNormalColor() {
        return stateColors[0];
    }

    public final void setTextAlign(int align) {
        this.textAlign = align;
        layoutContent();
    }

    public final void setFocusColor(int c) {
        stateColors[2] = c;
    }

    /**
     * Resets the scroll to its start and starts or stops the task to match the new value.
     */
    public final void setBlinkEnabled(boolean value) {
        this.blinkEnabled = value;
        this.flashX = textX;
        updateFlashTask();
    }

    /**
     * Refreshes the minimum size before the superclass propagates the invalidation.
     */
    @Override
    public final void invalidateLayout() {
        updateBounds();
        super.invalidateLayout();
    }

    public final void setDisabledColor(int c) {
        stateColors[1] = c;
    }

    /**
     * Turns all four one-pixel shadow copies on or off together.
     */
    public final void setNavigable(boolean b) {
        navDown = (b);
        navLeft = (b);
        navRight = (b);
        navUp = (b);
    }

    public final void setAllShadowColors(int c) {
        for (int i = 0, n = shadowColors.length; i < n; i++)
            shadowColors[i] = c;
    }

    public final void setNavDown(boolean b) {
        navDown = b;
    }

    public final void setAllStateColors(int c) {
        for (int i = 0, n = stateColors.length; i < n; i++) {
            stateColors[i] = c;
        }
    }

    public final void setNavLeft(boolean b) {
        navLeft = b;
    }

    public final void setNavRight(boolean b) {
        navRight = b;
    }

    public final void setNavUp(boolean b) {
        navUp = b;
    }

    public final void setAutoRepeat(boolean e) {
        this.autoRepeat = e;
    }

    @Override
    public String toString() {
        return super.toString() + "[text=" + text + ",icon=" + icon + "]";
    }
}
