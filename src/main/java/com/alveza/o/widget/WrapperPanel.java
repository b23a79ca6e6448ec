/*
 * A component that holds one child, sizes it to the area inside its own border, paints it offset
 * by the border and reports its preferred size as the child's plus the border. State set on the
 * wrapper is pushed to the child. With fillChild, which starts true and is not changed in this
 * class, propagate pushes it to every descendant. isReleased and isHeld handle state 15
 * themselves: a release moves to state 3 and sends actionId through repaintWith, and a hold moves
 * to state 2 or 0 depending on focus.
 */
package com.alveza.o.widget;

import com.alveza.engine.GraphicsContext;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.util.ShortPoint;

public class WrapperPanel extends Component2 {
	private Component2 child;
	protected Object payload;
	private int actionId;
    private boolean fillChild = true;

    public WrapperPanel() {
        super(0);
        setActive(true);
    }

    public WrapperPanel(Component2 comp) {
        this();
        setChild(comp);
    }

    /**
     * Depth first: the descendants of a container receive the state before the container itself.
     */
    private void propagate(Component2 c, byte s) {
        if (c instanceof ComponentContainer) {
            ComponentContainer cx = (ComponentContainer) c;

            int ccount = cx.getChildCount();
            for (int i = 0; i < ccount; i++) {
                Component2 ci = cx.getChild(i);

                propagate(ci, s);
            }
        }

        c.setState(s);
    }

    @Override
    protected void updateBorderFromLayer() {
        super.updateBorderFromLayer();
        fitChild();
    }

    // fits the child into the area inside the border
    private void fitChild() {
        // The top and bottom borders come off the width, and the right and left borders off the
        // height. A 100 by 40 panel with top 2, bottom 3, left 1 and right 4 gives a 95 by 35
        // child.
        if (child != null) {
            child.setSize(width - getBorderTop() - getBorderBottom(), height - getBorderRight() - getBorderLeft());
        }
    }

    private void fireAction() {
        repaintWith(actionId);
    }

    public final void setActionId(int id) {
        this.actionId = id;
    }

    /**
     * Replaces the child reference, resizes the new child to the current inner area and copies
     * this panel's state onto it.
     */
    public final void setChild(Component2 c) {
        this.child = c;
        fitChild();

        // the new child takes over the wrapper's state
        if (c != null) {
            c.setState(getState());
        }
    }

    @Override
    public final void paintChild(Component2 c, GraphicsContext gc) {
        if (child != null) {
            int bt = getBorderTop();
            int bl = getBorderLeft();
            // The offset is undone after painting, so later painting on the same context keeps the
            // original origin.
            gc.translate(bt, bl);
            child.onPaint(gc);
            gc.translate(-bt, -bl);
        }
    }

    public final void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public final boolean isReleased(byte state) {
    	boolean released = false;

        // State 15 switches this panel to state 3 and reports the action id to the parent. Other
        // states go to the superclass.
        if (state == 15) {
            setState((byte) 3);

            fireAction();

            released = true;
        } else {
            released = super.isReleased(state);
        }
        return released;
    }

    @Override
    public final boolean isHeld(byte state) {
    	boolean held = false;

        if (state == 15) {
            if (isFocusOwner()) {
                setState((byte) 2);
            } else {
                setState((byte) 0);
            }

            held = true;
        } else {
            held = super.isHeld(state);
        }
        return held;
    }

    @Override
    public final boolean onMove(int x, int y) {
    	return super.onMove(x, y);
    }

    
    @Override
    public final ShortPoint getPreferredSizeInto(ShortPoint sp) {
    	ShortPoint s = child == null ? super.getPreferredSizeInto(sp) : child.getPreferredSizeInto(sp);
        // The border is added the same way fitChild subtracts it: top and bottom to cellX, right and
        // left to cellY.
        s.cellX += getBorderTop() + getBorderBottom();
        s.cellY += getBorderRight() + getBorderLeft();
        return s;
    }

    @Override
    public final boolean onHover(int x, int y) {
    	boolean result = super.onHover(x, y);

        // Hovering over an inactive or focused panel fires the action; otherwise isFocusedVisible
        // is called instead.
        if (!isActive() || isFocusOwner()) {
            fireAction();
        } else {
            isFocusedVisible();
        }

        return result;
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        // The child is refitted on every resize, just as it is when the border changes.
        fitChild();
    }

    public final Object getPayload() {
        return payload;
    }

    @Override
    public final void setState(byte rgt) {
        super.setState(rgt);

        if (child != null) {
            if (fillChild) {
                propagate(child, rgt);
            } else {
                child.setState(rgt);
            }
        }
    }

    public final Component2 getChild() {
        return child;
    }

    public final int getActionId() {
        return actionId;
    }
}
