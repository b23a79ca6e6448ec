package com.alveza.ui;

import com.alveza.CompositeListener;
import com.alveza.EngineListener;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.input.KeyListener;
import com.alveza.input.KeyState;
import com.alveza.input.PointerListener;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;
import com.alveza.util.StreamUtil;

import java.text.MessageFormat;

/**
 * Position and size are stored as shorts relative to the parent. States 0 to 3 pick one entry from
 * each of the three layer arrays: 2 on attach or on release while focused, 3 while pressed, 1 when
 * not focusable, 0 otherwise.
 */
public class Component2 extends TipRenderer implements KeyListener, PointerListener {
    /// The component's position in pixels relative to its parent.
    protected short posX, posY;
    /// The component's dimensions in pixels.
    protected short width, height;
    protected boolean highlighted;
    protected String label;
    /**
     * The constructor always sets this, but `fillBorder` and `applyDefaultBorder` still accept
     * null.
     */
    protected Insets border;

    // Style

    /// Front layers, indexed by component state.
    protected TipRenderer[] normalOverlays;
    /// Back layers, indexed by component state.
    protected TipRenderer[] hoverOverlays;
    /// Overlay layers, indexed by component state.
    protected TipRenderer[] disabledOverlays;
    /**
     * Controls whether pointer events report as consumed; while true, `onMove` also enters the
     * pressed state.
     */
    protected boolean blocksInput = true;
    /// Indicates if this component is visible.
    private boolean enabledFlag = true;
    /// Indicates if this component takes part in focus traversal.
    private boolean showing = false;
    /**
     * Null while detached. Showing checks, focus search, repaint areas and notifications all stop
     * at a null parent.
     */
    ComponentContainer parent = null;
    /// Indicates that the user has explicitly set a custom size.
    protected boolean hasExplicitSize = false;
    /// The value set by the user when specifying a preferred size.
    private ShortPoint explicitSize = null;
    /// Indicates if the component can receive the keyboard focus.
    private boolean focusable = true;
    /**
     * Explicit focus links are tried before the tree search; they are skipped when the target
     * cannot take focus.
     */
    private Component2 nextFocus = null;
    private Component2 previousFocus = null;
    /// The component's state, used to select its layers.
    private byte state = 0;
    /// Indicates if the back layer is drawn.
    private boolean pinned = false;
    /// The component id.
    private int componentId = -1;
    private StyleManager cursor = null;
    /// Indicates whether the component should be repainted.
    private boolean needsRepaint = false;
    /// The component's layers.
    private TipRenderer backLayer = null;
    private TipRenderer overlayLayer = null;
    private TipRenderer frontLayer = null;
    protected int depth = 1000;
    private String description;
    protected byte flags = 0;
    /**
     * Set only inside `invalidateLayout`; while set, `setSize` runs its full update even if the
     * size is unchanged.
     */
    protected boolean revalidating = false;
    /**
     * This is separate from `enabledFlag`. It suppresses the front layer and the texture, and
     * makes key and pointer handlers report events as consumed.
     */
    private boolean disabled;
    private int zOrder;
    private boolean fresh;
    private boolean hitTestDisabled;
    /**
     * The listener fields are null when empty and hold a combined listener otherwise.
     */
    private AttachListener sizeListeners;
    private VisibilityListener positionListeners;
    private EngineListener layoutManager;
    private boolean notifyOnMove = false;
    private boolean rendering;
    private int backgroundColor;
    /**
     * Exists only while rendering into an own texture with a positive width and height.
     */
    private GameImage texture;
    private boolean needsRescale = false;


    /// Default component style.
    public static TextFont defaultStyle = GraphicsContext.getDefaultFont();
    /// Minimum component dimensions.
    protected final ShortPoint minimumSize;
    /**
     * A negative axis in either bound leaves that axis unbounded in `clampSize`.
     */
    private ShortPoint minInset;    // the minimum size the component can take
    private ShortPoint maxInset;    // the maximum size the component can take


    /// Creates a new component with the given id.
    public Component2 (int componentId) {
        this.setRendering(false);
        fresh = true;
        cursor = null;
        this.componentId = componentId;
        border = new Insets();
        // Each layer array has four entries, so state values must be 0 to 3; any other value
        // throws ArrayIndexOutOfBoundsException in `setState` and the overlay setters.
        normalOverlays = new TipRenderer[4];
        hoverOverlays = new TipRenderer[4];
        disabledOverlays = new TipRenderer[4];
        enabledFlag = true;
        minimumSize = new ShortPoint(0, 0);
        
        // Runs while a subclass's own field initializers have not yet run, so overrides must not
        // rely on them.
        initComponent();
        
        ModeManager.notifyHandlers(this, null);
        // By default the component is its own front layer in every state, so an overridden `draw`
        // paints it.
        this.setDefaultOverlay(this);
    }


    ////
    // Initialization
    ////

    protected void initComponent () { }

    ////
    // Attributes
    ////

    // Border

    /**
     * Returns the component's left border in pixels.
     */
    public final int getBorderLeft () {
        return border.insetLeft;
    }

    /**
     * Returns the component's right border in pixels.
     */
    public final int getBorderRight () {
        return border.insetRight;
    }

    /**
     * Returns the user-specified component id.
     */
    public final int getComponentId () {
        return componentId;
    }

    /**
     * Returns the component's top border in pixels.
     */
    public final int getBorderTop () {
        return border.insetTop;
    }

    /**
     * Returns the component's bottom border in pixels.
     */
    public final int getBorderBottom () {
        return border.insetBottom;
    }

    /**
     * Returns the component's border in pixels.
     */
    public final Insets getInsets () {
        // Returns a copy, so changing the result does not change this component's border.
        return fillInsets(new Insets());
    }

    /**
     * Sets the default border.
     */
    protected final void applyDefaultBorder () {
        if (border == null)
            border = new Insets();
        // Left 5, top 8, right 1, bottom 8; the layout is invalidated because the insets changed.
        border.insetLeft = 5;
        border.insetTop = 8;
        border.insetRight = 1;
        border.insetBottom = 8;
        invalidateLayout();
    }


    /**
     * Notifies the layout manager or the parent with the reason code 999988881.
     */
    public final void requestRepaint () {
        notifyParent(this, 999988881);
    }

    /**
     * Disables hit testing.
     */
    public final void disableHitTest () {
        hitTestDisabled = true;
    }

    // Bounds

    /**
     * Returns the component's width in pixels.
     */
    public final int getWidth () {
        return width;
    }

    /**
     * Returns a value indicating whether this component can receive the focus
     * by pressing a key.
     */
    public final boolean isFocusable () {
        return focusable;
    }

    /**
     * Returns the component's height in pixels.
     */
    public final int getHeight () {
        return height;
    }

    /**
     * Returns the component's horizontal position relative to its parent.
     */
    public final int getPosX () {
        return posX;
    }

    /**
     * Returns the component's vertical position relative to its parent.
     */
    public final int getPosY () {
        return posY;
    }

    /**
     * Returns the component's position relative to its parent.
     */
    public final Point2 getPosition () {
        return getPosition(new Point2());
    }

    /**
     * Returns the component's size.
     */
    public final ShortPoint getSize () {
        return getSizeInto(new ShortPoint());
    }

    /**
     * Returns the component's bounds relative to its parent.
     */
    public final Rect2 getRect () {
        Rect2 retval = new Rect2();
        retval.set(posX, posY, width, height);
        return retval;
    }


    /**
     * Returns a value indicating whether the component paints into its own texture.
     */
    public final boolean isRendering () {
        return rendering;
    }


    // Behavior

    /**
     * Returns a value indicating whether the component is disabled.
     */
    public final boolean isDisabled () {
        return disabled;
    }

    /**
     * Returns the current state of the component.
     */
    public final byte getState () {
        return state;
    }

    /**
     * Tries to move the focus to the next focusable component.
     */
    public final boolean canFocusNext () {
        Component2 c = getNextFocus();
        return c != null && c.isFocusedVisible();
    }

    /**
     * Returns the next component that can be focused, or
     * <code>null</code> if there is none.
     */
    public final Component2 getNextFocus () {
        if (!isShowing()) {
            return null;
        } else if (nextFocus != null && nextFocus.focusable && nextFocus.showing && nextFocus.isShowing()) {
            return nextFocus;
        } else {
            Component2 c = searchFocus(ModeManager.getRootContainer(), this, parent, this, true, 1, false);
            // The search returns this component when it wrapped around without finding another
            // one, which means there is no next one.
            if (c == this)
                c = null;
            return c;
        }
    }

    /**
     * Returns the previous component that can be focused, or
     * <code>null</code> if there is none.
     */
    public final Component2 getPreviousFocus () {
        if (!isShowing()) {
            return null;
        } else if (previousFocus != null && previousFocus.focusable && previousFocus.showing && previousFocus.isShowing()) {
            return previousFocus;
        } else {
            Component2 c = searchFocus(ModeManager.getRootContainer(), this, parent, this, true, -1, false);
            if (c == this)
                c = null;
            return c;
        }
    }

    /**
     * Returns the component's border in pixels.
     *
     * @param insets borders structure to fill with border data; it is returned
     *               as the result of this method
     * @return <code>insets</code>
     */
    public final Insets fillInsets (Insets insets) {
        if (this.border != null) {
            insets.insetLeft = this.border.insetLeft;
            insets.insetTop = this.border.insetTop;
            insets.insetRight = this.border.insetRight;
            insets.insetBottom = this.border.insetBottom;
        } else {
            // Without a border, all four insets read as zero.
            insets.setInsets(0, 0, 0, 0);
        }
        return insets;
    }


    /**
     * Returns the component's position relative to its parent.
     *
     * @param pos result point; it is returned as the result of this method
     * @return <code>pos</code> set to the component's position
     */
    public final Point2 getPosition (Point2 pos) {
        pos.moveTo(posX, posY);
        return pos;
    }

    /**
     * Returns the component's bounds relative to the device screen.
     *
     * @param rect result rectangle to fill with the bounds; if non-null, may be
     *             returned as the result of this method
     * @return <code>rect</code> set to the component's bounds, or a new <code>Rect2</code>
     *         if <code>rect</code> was <code>null</code>
     */
    public final Rect2 getAbsoluteBounds (Rect2 rect) {
        Component2 ui = this;
        Component2 par;
        int parposx = 0;
        int parposy = 0;
        if (rect == null)
            rect = new Rect2();

        // The rectangle stays in this component's own coordinates. Each ancestor's area is shifted
        // by the summed offsets and intersected with it. Example: at x=10 with width 50 inside a
        // 40-wide parent, the result is x=0, width 30.
        if (this.isShowing()) {
            rect.x = 0;
            rect.y = 0;
            rect.width = width;
            rect.height = height;

            while ((par = ui.parent) != null) {
                rect.intersect(-ui.posX - parposx, -ui.posY - parposy, par.width, par.height, rect);
                parposx += ui.posX;
                parposy += ui.posY;
                ui = par;
            }
        } else {
            // When not showing, no clipping is done and the bounds are in parent coordinates.
            rect.set(posX, posY, width, height);
        }

        return rect;
    }

    ////
    // Manipulation
    ////
    /**
     * Sets the component's rect, as defined by its position and size.
     *
     * @param posX,   pos y
     * @param width,
     * @param height  the dimensions in pixels
     */
    public final void setBounds (int posX,
                                 int posY,
                                 int width,
                                 int height) {
        // Position is applied before size; each step reports its own changed area to the parent.
        setPos(posX, posY);
        this.setSize(width, height);
    }


    /**
     * Sets the component's bounds, as defined by its rect.
     *
     * @param rect the component's new bounds
     */
    public final void setBoundsFromRect (Rect2 rect) {
        setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Adds a listener notified when the component is moved, resized or changes visibility.
     */
    public final void addAttachListener (AttachListener l) {
        // Adding the same listener twice has no effect.
        if (!CompositeListener.contains((Object) this.sizeListeners, (Object) l))
            this.sizeListeners = CompositeListener.combine(this.sizeListeners, l);
    }

    /**
     * Adds a listener notified when the component is attached or detached.
     */
    public final void setVisibilityListener (VisibilityListener listener) {
        if (!CompositeListener.contains((Object) this.positionListeners, (Object) listener))
            this.positionListeners = CompositeListener.combine(this.positionListeners, listener);
    }

    /**
     * Passes a notification to the layout manager and, if it does not
     * handle it, to the parent component.
     **/
    protected void notifyParent (Component2 child, int notifyReason) {
        // The layout manager gets the notification first. The notification moves to the parent
        // only when there is no manager or the manager returns false, so an unhandled one climbs
        // to the root.
        if (this.layoutManager == null) {
            if (this.parent != null)
                this.parent.notifyParent(child, notifyReason);
        } else
            if (!this.layoutManager.onEngineEvent(child, notifyReason) &&
                    this.parent != null)
                this.parent.notifyParent(child, notifyReason);
    }

    @Override
    public void paintChild (Component2 child, GraphicsContext g) { }

    /**
     * Draws the component, from its texture when it has one and is not disabled.
     */
    public final void onPaint (GraphicsContext g) {
        // A disabled component bypasses its texture and draws its layers directly.
        if (this.texture != null && !this.disabled)
            g.drawImage(this.texture, 0, 0, 0);
        else
            this.paintLayers(g);
    }


    ////
    // Input
    ////

    public final void setStyleManager (StyleManager cursor) {
        this.cursor = cursor;
        ModeManager.notifyHandlers(this, cursor);
        this.invalidateLayout();
    }

    @Override
    public boolean isPressed (byte key) {
        return this.disabled;
    }

    @Override
    public boolean processKeys (KeyState keys, int duration) {
        return this.disabled;
    }

    @Override
    public boolean onPress (int x, int y) {
        return this.disabled;
    }

    /**
     * Sets the back layer and repaints.
     */
    protected final void setBackLayer (TipRenderer layer) {
        setBackLayerInternal(layer, true);
    }

    /**
     * Sets the normal overlay.
     */
    public final void setNormalOverlay (TipRenderer g, byte state) {
        // The layer takes effect immediately only for the current state; otherwise `setState`
        // picks it up later.
        this.normalOverlays[state] = g;
        if (this.state == state)
            this.setFrontLayerInternal(g, true);
    }

    ////
    // Size
    ////
    public void fillPreferredSize (ShortPoint dim) {
        // The values are copied, so later changes to `dim` have no effect. Passing null drops the
        // explicit size but keeps the object for reuse.
        if (dim != null) {
            hasExplicitSize = true;

            if (explicitSize == null)
                explicitSize = new ShortPoint();

            explicitSize.cellX = dim.cellX;
            explicitSize.cellY = dim.cellY;
        } else {
            this.hasExplicitSize = false;
        }

        this.invalidateLayout();
    }

    ////
    // Focus
    ////

    /**
     * Tries to move the focus to the previous focusable component.
     */
    public final boolean canFocusPrevious () {
        Component2 c = getPreviousFocus();
        return c != null && c.isFocusedVisible();
    }

    /**
     * Returns a value indicating whether this component is visible, or able to be shown.
     */
    public final boolean isVisible () {
        return this.enabledFlag;
    }

    /**
     * Indicates whether this component is currently shown.
     */
    public final boolean isShowing () {
        // The root container always counts as showing. Any other component needs every ancestor up
        // to the root attached, and itself and every ancestor below the root visible.
        return ModeManager.getRootContainer() == this || this.parent != null && this.enabledFlag && this.parent.isShowing();
    }

    /**
     * Indicates whether this component consumes pointer events.
     */
    public final boolean blocksInput () {
        return blocksInput;
    }

    // Layout

    /**
     * Returns the component's parent container.
     */
    public final ComponentContainer getParent () {
        return parent;
    }

    /**
     * Returns the component's preferred size, bounded by the minimum and
     * maximum sizes.
     */
    public final ShortPoint getPreferredSize () {
        return getPreferredSizeInto(new ShortPoint());
    }

    /**
     * Indicates whether the component's size was changed by the user.
     */
    public final boolean hasExplicitSize () {
        return hasExplicitSize;
    }

    ////
    // Visibility
    ////

    /**
     * Forces the component to be marked as needing repaint.
     */
    public final void repaint () {
        setClippedBounds(0, 0, width, height);
    }

    /**
     * Indicates whether the component takes part in focus traversal.
     */
    public final boolean isActive () {
        return showing;
    }

    /**
     * Indicates whether the component owns the keyboard focus.
     */
    public final boolean isFocusOwner () {
        return ModeManager.getFocusedComponent() == this;
    }

    final void onAttach () {
        setState((byte) 2);
        if (this.positionListeners != null)
            this.positionListeners.show(this);
        if (this.notifyOnMove)
            this.notifyMoved();
    }

    final void onDetach () {
        setState((byte) 0);
        if (this.positionListeners != null)
            this.positionListeners.hide(this);
    }

    ////
    // Rendering
    ////

    /**
     * Indicates whether the component should be repainted.
     */
    public final boolean needsRepaintFlag () {
        return needsRepaint;
    }

    /**
     * Clears the repaint flag.
     */
    public final void clearRepaint () {
        this.needsRepaint = false;
    }

    /**
     * Notifies the parent container that this component has moved.
     */
    public final void notifyMoved () {
        if (this.parent != null)
            this.parent.notifyChildBounds(this, this.posX, this.posY, this.width, this.height);
    }

    public final void notifyStateChanged () {
        if (this.parent != null)
            this.parent.moveChild(this, 0);
    }

    public final boolean isSmallerThanMinimum () {
        // Once `lockSize` has been called this is true regardless of size; nothing here clears
        // that flag.
        return needsRescale || this.width < minimumSize.cellX || this.height < minimumSize.cellY;
    }

    public final void lockSize () {
        needsRescale = true;
    }

    public final int getMaxWidthLimit () {
        // -1 means no maximum width is set.
        if (maxInset == null)
            return -1;
        else
            return (int) maxInset.cellX;
    }

    public final ShortPoint getSizeInto (ShortPoint result) {
        if (result == null)
            result = new ShortPoint();

        result.set(width, height);
        return result;
    }

    /**
     * Copies the position of the component relative to the current mode root
     * container into the specified point.
     *
     * @param pos the destination of the current component's position
     * @return a <code>Point2</code> object with the component's position;
     *         if position was non-null then the return value is equal to
     *         position
     */
    public final Point2 copyPositionTo (Point2 pos) {
        if (pos == null)
            pos = new Point2();
        Component2 prev = this;
        pos.moveTo(0, 0);
        ComponentContainer target = ModeManager.getRootContainer();
        if (this != target) {
            ComponentContainer parent = this.parent;
            boolean success = false;
            // Sums the offsets along the parent chain. Example: a child at (5,7) in a container at
            // (10,20) directly under a parentless root yields (15,27).
            while (parent != null) {
                if (parent == target)
                    success = true;

                pos.translate(prev.posX, prev.posY);
                prev = parent;
                parent = parent.parent;
            }

            // The current root must be an ancestor; a detached component or one in another tree
            // throws IllegalStateException.
            if (!success)
                throw new IllegalStateException(MessageFormat.format(Messages.translate("UEComponent.0"), this));
        }

        return pos;
    }

    public final void setClippedBounds (int x, int y, int width, int height) {
        // The area is clamped to this component's own bounds. Example: width 100 with x=90 and
        // width 30 repaints only width 10.
        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        if (x + width > this.width)
            width = this.width - x;

        if (y + height > this.height)
            height = this.height - y;

        paintTexture(x, y, width, height);
        // The parent receives the area shifted into its own coordinates.
        propagateBounds(this.posX + x, this.posY + y, width, height);
    }

    public final void setListener (EngineListener layout) {
        // Null managers and duplicates are ignored; several managers can be combined.
        if (layout != null && !CompositeListener.contains((Object) this.layoutManager, (Object) layout))
            this.layoutManager = CompositeListener.combine(this.layoutManager, layout);
    }

    public final void removeAttachListener (AttachListener l) {
        this.sizeListeners = CompositeListener.subtract(this.sizeListeners, l);
    }

    /**
     * Removes a listener notified when the component is attached or detached.
     */
    public final void removeVisibilityListener (VisibilityListener listener) {
        this.positionListeners = CompositeListener.subtract(this.positionListeners, listener);
    }


    /**
     * Sets the active overlay image.
     */
    protected final void setOverlayLayer (TipRenderer layer) {
        setOverlayInternal(layer, true);
    }

    /**
     * Sets the back layer for the given state.
     */
    public final void setHoverOverlay (TipRenderer g, byte state) {
        this.hoverOverlays[state] = g;
        if (this.state == state)
            setBackLayerInternal(g, true);
    }

    public final void setPaddingMin (int x, int y) {
        if (x < 0 && y < 0)
            minInset = null;
        else {
            if (this.minInset == null)
                this.minInset = new ShortPoint();

            this.minInset.set(x, y);
        }
    }

    public final void setPaddingMax (int x, int y) {
        if (x < 0 && y < 0)
            maxInset = null;
        else {
            if (this.maxInset == null)
                this.maxInset = new ShortPoint();

            this.maxInset.set(x, y);
        }
    }

    /**
     * Specifies whether the component is disabled.
     *
     * @param hidden a value indicating whether the component should be disabled
     */
    public void setHidden (boolean hidden) {
        this.disabled = hidden;

        if (!hidden) {
            this.invalidateLayout();
            if (isRendering())
                repaint();
        } else {
            repaint();
        }
    }

    @Override
    public boolean isReleased (byte key) {
        return this.disabled;
    }

    /**
     * Sets the component's description.
     */
    public void setDescription (String description) {
        this.description = description;
    }

    @Override
    public boolean onRelease (int x, int y) {
        return this.disabled ? true : this.blocksInput;
    }

    public final void notifyChildBounds (int x, int y, int width, int height) {
        if (this.parent != null)
            this.parent.notifyChildBounds(this, x + this.posX, y + this.posY, width, height);
    }


    public final void removeListener (EngineListener layout) {
        // Removes the given manager from the combined set.
        this.layoutManager = CompositeListener.subtract(this.layoutManager, layout);
    }

    public final void setAllOverlays (TipRenderer image) {
        int i = 0;
        while (i < this.hoverOverlays.length)
            this.hoverOverlays[i++] = image;
        // The back layer is drawn only while pinned.
        this.setBackLayerInternal(image, true);
    }

    public final void setStateBorder (TipRenderer g, byte state) {
        this.disabledOverlays[state] = g;
        if (this.state == state)
            this.setOverlayInternal(g, true);
    }

    /**
     * Sets the component's size from the given point.
     *
     * @param size a variable containing the width in the first
     *                 short and the height in the second short
     */
    public final void setSize (ShortPoint size) {
        this.setSize(size.cellX, size.cellY);
    }

    /**
     * Sets the component's position from the given point.
     */
    public final void setPos (Point2 pos) {
        this.setPos(pos.xCoord, pos.yCoord);
    }


    /**
     * Sets whether the back layer is drawn.
     */
    public final void setPinned (boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public boolean isHeld (byte key) {
        return this.disabled;
    }

    /**
     * Lets the component receive a pointer pressed event.
     */
    @Override
    public boolean onMove (int x, int y) {
        if (this.disabled)
            return true;
        else {
            boolean result = this.blocksInput;
            // A blocking component enters state 3 (pressed) until `onHover` leaves it.
            if (result)
                this.setState((byte) 3);
            return result;
        }
    }

    /**
     * Leaves the pressed state, if the component is in it.
     */
    @Override
    public boolean onHover (int x, int y) {
        if (this.disabled)
            return true;
        else {
            boolean result = this.blocksInput;
            // Leaving state 3 returns to 2 if this component owns focus, otherwise to 0.
            if (this.state == 3)
                if (this.isFocusOwner())
                    this.setState((byte) 2);
                else
                    this.setState((byte) 0);
            return result;
        }
    }

    /**
     * Returns the preferred size of the component, bounded by the minimum and
     * maximum sizes.
     *
     * @param result result point; if non-null, may be returned as the result of
     *               this method
     * @return <code>result</code> set to the component's preferred size, or a
     *         new <code>ShortPoint</code> if <code>result</code> was
     *         <code>null</code>
     */
    public ShortPoint getPreferredSizeInto (ShortPoint result) {
        if (result == null)
            result = new ShortPoint();

        // set to preferd size or to minimum size
        if (this.hasExplicitSize) {
            // `clampSize` applies to both branches, so the minimum and maximum bounds hold even
            // for an explicit size.
            result.copyFrom(this.explicitSize);
            clampSize(result);
        } else {
            // Without an explicit size this starts from `minimumSize`, which the constructor sets
            // to 0 by 0.
            result.copyFrom(this.minimumSize);
            this.clampSize(result);
        }

        return result;
    }

    /**
     * Sets the overlay layer for every state.
     */
    public final void setBorder (TipRenderer image) {
        int i = 0;
        while (i < this.disabledOverlays.length)
            this.disabledOverlays[i++] = image;
        this.setOverlayInternal(image, true);
    }

    /**
     * Sets the component's label.
     */
    public final void setLabel (String label) {
        this.label = label;
    }

    /**
     * Sets a value indicating whether the component can receive the focus
     * by pressing a key.
     */
    public void setFocusable (boolean focusable) {
        this.focusable = focusable;
        // A component that can no longer take focus is handed to `ModeManager` so it stops being
        // focused.
        if (!focusable)
            ModeManager.onComponentRemoved(this);

        // Becoming focusable resets the state to 0 even from 2 or 3.
        if (focusable)
            setState((byte) 0);
        else
            setState((byte) 1);
    }

    /**
     * Sets the component's size.
     *
     * @param width,
     * @param height the dimensions in pixels
     */
    public void setSize (int width, int height) {
        // Values must fit in a short; the cast keeps only the low 16 bits.
        if (this.revalidating || this.width != width || this.height != height) {
            short oldWidth = this.width;
            short oldHeight = this.height;

            this.width = (short) width;
            this.height = (short) height;

            // Listeners hear only real size changes, not forced revalidation passes.
            if ((oldWidth != width || oldHeight != height) && this.sizeListeners != null)
                this.sizeListeners.detachWithBounds(this, oldWidth, oldHeight, width, height);

            // The texture is recreated at the new size and fully repainted.
            if (this.isRendering()) {
                createTexture();
                repaintTexture();
            }

            // The dirty area covers both the old and the new extent, so the parent repaints
            // uncovered and newly covered pixels.
            Rect2 temp1 = new Rect2();
            temp1.include(this.posX, this.posY, oldWidth, oldHeight);
            temp1.include(this.posX, this.posY, width, height);
            propagateBounds(temp1.x, temp1.y, temp1.width, temp1.height);
        }
    }

    ////
    // Relationships
    ////

    /**
     * Sets the sibling component that should receive the focus when using
     * "next" in the key model.
     */
    public final void linkNext (Component2 next) {
        this.nextFocus = next;
    }

    public final void setDefaultOverlay (TipRenderer image) {
        int i = 0;
        while (i < this.normalOverlays.length)
            this.normalOverlays[i++] = image;
        this.setFrontLayerInternal(image, true);
    }

    /**
     * Minimums are applied before maximums, so the maximum wins when they conflict. Example: min
     * 50 and max 30 gives 30.
     */
    protected final void clampSize (ShortPoint size) {
        // is a minimum set?
        if (this.minInset != null) {
            // check x
            if (this.minInset.cellX >= 0) {
                // set min
                size.cellX = (short) StreamUtil.max(size.cellX, this.minInset.cellX);
            }

            // check y
            if (this.minInset.cellY >= 0) {
                // set min
                size.cellY = (short) StreamUtil.max(size.cellY, this.minInset.cellY);
            }
        }

        // is a maximum set?
        if (this.maxInset != null) {
            // check x
            if (this.maxInset.cellX >= 0) {
                // set max
                size.cellX = (short) StreamUtil.min(size.cellX, this.maxInset.cellX);
            }

            // check y
            if (this.maxInset.cellY >= 0) {
                // set max
                size.cellY = (short) StreamUtil.min(size.cellY, this.maxInset.cellY);
            }
        }
    }

    /**
     * Sets a value indicating whether the component is visible.
     *
     * @param z a value indicating whether the component should be shown
     *          or not.
     **/
    public final void setEnabled (boolean z) {
        if (this.enabledFlag != z) {
            this.enabledFlag = z;
            // Hiding gives up focus. Showing takes focus only when no component has it.
            if (!z)
                ModeManager.onComponentRemoved(this);
            else if (ModeManager.getFocusedComponent() == null)
                isFocusedVisible();
            this.invalidateLayout();

            // Listeners are told only when the parent is on screen.
            if (this.parent != null && this.parent.isShowing())
                notifyVisibility(z);

            if (this.isRendering())
                if (z) {
                    // A texture is created only when becoming visible without one.
                    if (this.texture == null) {
                        this.createTexture();
                        repaintTexture();
                    }
                } else if (this.texture != null)
                    this.releaseTexture();
        }
    }

    /**
     * Enables or disables painting into an own texture.
     */
    public void setRendering (boolean z) {
        if (this.rendering != z) {
            this.rendering = z;
            // Turning rendering on creates the texture and paints it; turning it off goes through
            // the release path.
            if (z) {
                createTexture();
                repaint();
            } else {
                releaseTexture();
            }
        }
    }

    public final void setDepth (int depth) {
        this.depth = depth;
    }

    /**
     * Sets the sibling component that should receive the focus when using
     * "previous" in the key model.
     */
    public final void setPreviousFocus (Component2 previous) {
        this.previousFocus = previous;
    }

    protected final void notifyVisibility (boolean visible) {
        if (this.sizeListeners != null) {
            // Becoming visible calls `detach` on the listeners, and becoming hidden calls
            // `attach`.
            if (visible)
                this.sizeListeners.detach(this);
            else
                this.sizeListeners.attach(this);
        }
    }

    /**
     * Sets the component state, selects the layers for it and repaints.
     *
     * @param newState the new component state
     */
    public void setState (byte newState) {
        this.state = newState;
        // Layers are swapped without individual repaints so that one repaint covers all three.
        this.setBackLayerInternal(this.hoverOverlays[newState], false);
        this.setFrontLayerInternal(this.normalOverlays[newState], false);
        this.setOverlayInternal(this.disabledOverlays[newState], false);
        this.repaint();
    }

    public final void setComponentId (int id) {
        if (this.componentId != id) {
            this.componentId = id;
            // Re-registers with `ModeManager` only when the id actually changes.
            setStyleManager(this.cursor);
        }
    }

    /**
     * Moves the component to index 0 of its parent, which is painted last and hit first.
     */
    public final void bringToFront () {
        if (this.parent != null)
            this.parent.moveChild(this, 0);
    }

    /**
     * While set, the tooltip of this component stays up after the pointer leaves it.
     */
    public final void setHighlighted (boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Sets the color the texture is cleared to before the layers are painted into it.
     */
    public final void setBackgroundColor (int color) {
        this.backgroundColor = color;
    }

    public final void setBlocksInput (boolean block) {
        this.blocksInput = block;
    }

    /**
     * Notifies the layout manager or the parent with the given reason code.
     */
    protected final void repaintWith (int reason) {
        this.notifyParent(this, reason);
    }

    /**
     * Sets whether the component takes part in focus traversal. When it is
     * deactivated while owning the focus, the focus moves on.
     **/
    public void setActive (boolean z) {
        // Focus is handed on before the flag clears. If no other component can take it, focus
        // stays here.
        if (!z && this.isFocusOwner())
            this.canFocusNext();
        this.showing = z;
    }

    /**
     * Returns a value indicating whether the given coordinates specify a point
     * which is inside the component rect and can be interacted with.
     *
     * @param x,
     * @param y the point to check whether is within the component's rect; both
     *          values should be specified in pixels
     * @return <code>true</code> if the point is within the component's rect,
     *         otherwise <code>false</code>;
     */
    public final boolean containsPointInside (int x, int y) {
        // Coordinates are in the parent's space and the edges are excluded. Example: posX 10 and
        // width 20 accept x from 11 to 29. After `disableHitTest` this is always false.
        return !this.hitTestDisabled && x > this.posX && x < this.posX + this.width && y > this.posY && y < this.posY + this.height;
    }

    public final void setPos (int x, int y) {
        if (this.posX != x || this.posY != y) {
            short oldX = this.posX;
            short oldY = this.posY;

            this.posX = (short) x;
            this.posY = (short) y;
            // Listeners are told even when detached, but a dirty area is sent only to a parent.
            if (this.sizeListeners != null)
                this.sizeListeners.attachWithBounds(this, oldX, oldY, x, y);

            if (this.parent != null) {
                Rect2 temp1 = new Rect2();
                temp1.include(oldX, oldY, this.width, this.height);
                temp1.include(x, y, this.width, this.height);
                propagateBounds(temp1.x, temp1.y, temp1.width, temp1.height);
            }
        }
    }

    public final void setNotifyOnMove (boolean notifyOnMove) {
        this.notifyOnMove = notifyOnMove;
    }

    /**
     * Updates the border from the overlay layer, if it is a frame, and
     * invalidates the layout when it changed.
     */
    protected void updateBorderFromLayer () {
        byte oldLeft = this.border.insetLeft;
        byte oldTop = this.border.insetTop;
        byte oldRight = this.border.insetRight;
        byte oldBottom = this.border.insetBottom;
        // A `Frame` overlay supplies left, top, right and bottom from its x, y, height and width
        // in that order; any other overlay gives a zero border.
        if (this.overlayLayer != null && this.overlayLayer instanceof Frame) {
            Frame g = (Frame) this.overlayLayer;
            this.border.setInsets(g.getX(), g.getY(), g.getHeight(), g.getWidth());
        } else
            this.border.setInsets(0, 0, 0, 0);

        // The layout is invalidated only when some inset actually changed.
        if (this.border.insetLeft != oldLeft || this.border.insetTop != oldTop || this.border.insetRight != oldRight || this.border.insetBottom != oldBottom)
            this.invalidateLayout();
    }

    public void invalidateLayout () {
        // The flag stops re-entry if invalidation comes back to this component. The finally block
        // clears it even when the parent throws.
        if (!this.revalidating)
            try {
                this.revalidating = true;
                if (this.parent != null)
                    this.parent.invalidateLayout();
            } finally {
                this.revalidating = false;
            }
    }

    /**
     * Makes this component the focused one, if it is focusable and active.
     */
    public boolean isFocusedVisible () {
        boolean result = false;
        // Only a focusable, active component asks `ModeManager` for focus; the result is whatever
        // it reports.
        if (this.focusable && this.showing)
            result = ModeManager.setFocusedComponent(this);
        return result;
    }

    @Override
    public String toString () {
        return super.toString() + '[' + this.posX + ',' + this.posY + ',' + this.width + ',' + this.height +
                ",isShowing=" + this.isShowing() + ']';
    }

    /**
     * Returns the component's description.
     */
    public String getDescription () {
        return this.description;
    }

    private static Component2 findFocusable (Component2 stayFocus, ComponentContainer parent, Component2 focusedComponent, int nextIndex) {
        // Children of a non-focusable container are never searched.
        if (((Component2) parent).focusable) {
            int length = parent.getChildCount();

            int i;
            // The search starts just past `focusedComponent` in the search direction. Without it,
            // the search starts at the first child going forward or the last child going back.
            if (focusedComponent != null && (i = parent.indexOfChild(focusedComponent)) != -1)
                if (nextIndex > 0)
                    ++i;
                else
                    --i;
            else if (nextIndex > 0)
                i = 0;
            else
                i = length - 1;

            while (i >= 0 && i < length) {
                Component2 c = parent.getChild(i);

                // Reaching the starting component means the search has come full circle; it is
                // returned so callers can treat it as "none found".
                if (stayFocus == c) {
                    return c;
                } else if (c.enabledFlag) {
                    if (c.focusable && c.showing) {
                        return c;
                    } else if (c.focusable && c instanceof ComponentContainer) {
                        c = findFocusable(stayFocus, (ComponentContainer) c, null, nextIndex);
                        if (c != null)
                            return c;
                    }
                }
                i += nextIndex;
            }
        }

        return null;
    }

    private static Component2 searchFocus (ComponentContainer root, Component2 stayFocus, ComponentContainer parent, Component2 focusedComponent, boolean root2, int nextIndex, boolean justSearchedLocks) {
        Component2 retval = stayFocus;
        // With `nextIndex` 0 the loop never runs and the starting component is returned.
        while (nextIndex != 0 && (root2 || stayFocus != focusedComponent)) {
            ComponentContainer targetParent;
            if (parent == null) {
                retval = null;
                break;
            }

            Component2 next = findFocusable(stayFocus, parent, focusedComponent, nextIndex);

            if (next != null) {
                retval = next;
                break;
            }

            // At the root, the first pass searches the root again from its edge. The second pass
            // switches to the current mode root, or gives up if that is the same container.
            if (parent == root) {
                if (justSearchedLocks) {
                    parent = ModeManager.getRootContainer();
                    if (parent == root) {
                        retval = null;
                        break;
                    }

                    justSearchedLocks = false;
                    root2 = false;
                    root = parent;
                    focusedComponent = null;
                    continue;
                }

                justSearchedLocks = true;
                parent = root;
                root2 = false;
                focusedComponent = null;
                continue;
            }

            // Unlocked containers hand the search to their parent and continue after themselves. A
            // locked container becomes the new root, so the search wraps inside it.
            if (!parent.isLocked()) {
                targetParent = parent.parent;
                root2 = false;
                focusedComponent = parent;
                parent = targetParent;
            } else {
                justSearchedLocks = true;
                root2 = false;
                focusedComponent = null;
                root = parent;
            }
        }

        return retval;
    }

    /**
     * Sets the overlay layer and updates the border from it.
     */
    private void setOverlayInternal (TipRenderer layer, boolean repaintNow) {
        this.overlayLayer = layer;
        this.updateBorderFromLayer();

        if (repaintNow)
            this.repaint();
    }

    private void setFrontLayerInternal (TipRenderer layer, boolean repaintNow) {
        this.frontLayer = layer;

        if (repaintNow)
            this.repaint();
    }

    protected static boolean alwaysTrue () {
        return true;
    }

    private void paintLayers (GraphicsContext g) {
        // Drawing order is back, front, then overlay, so later layers cover earlier ones. The back
        // layer needs `pinned`, and the front layer is skipped while disabled.
        if (this.pinned && this.backLayer != null)
            this.backLayer.paintChild(this, g);
        if (!this.disabled && this.frontLayer != null)
            this.frontLayer.paintChild(this, g);
        if (this.overlayLayer != null)
            this.overlayLayer.paintChild(this, g);
    }

    private void setBackLayerInternal (TipRenderer layer, boolean repaintNow) {
        this.backLayer = layer;

        if (repaintNow)
            this.repaint();
    }

    /**
     * Creates the component's texture for its current size.
     */
    private void createTexture () {
        // Any old texture is released first. A zero or negative size leaves no texture.
        this.releaseTexture();
        if (this.width > 0 && this.height > 0) {
            ModeManager.getSentinel();
            this.texture = ResourceManager.getInstance().createImage((int) this.width, (int) this.height);
        } else
            this.texture = null;
    }

    private void paintTexture (int x, int y, int width, int height) {
        if (this.texture != null) {
            GraphicsContext g = this.texture.getGraphics();
            // The background color goes down before the layers, which then draw over it. Without a
            // texture nothing is painted here.
            g.setColor(this.backgroundColor);
            g.fillRect(x, y, width, height);
            g.fillEllipse(x, y, width, height);
            this.paintLayers(g);
        }
    }

    private void propagateBounds (int minX, int minY, int maxX, int maxY) {
        // The arguments are x, y, width and height in the parent's coordinates; a parentless
        // component stops the propagation.
        if (this.parent != null)
            this.parent.setClippedBounds(minX, minY, maxX, maxY);
    }

    private void repaintTexture () {
        this.paintTexture(0, 0, this.width, this.height);
    }

    final void releaseTexture () {
        if (this.texture != null) {
            ModeManager.getSentinel();
            GameImage g = this.texture;
            this.texture = null;
        }
    }

    public final int getZOrder () {
        return zOrder;
    }

    public final boolean isFresh () {
        return fresh;
    }

    public final void markNotFresh () {
        this.fresh = false;
    }

    public final void markFlagged () {
        flags = 33;
    }

}
