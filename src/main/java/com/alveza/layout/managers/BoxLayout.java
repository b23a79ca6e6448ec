/*
 * Stacks visible children whose isFresh is true in one vertical column, in child order, with a
 * fixed gap between them. layoutChildren reports the column's preferred size, which is the widest
 * child by the summed heights, plus the borders. onLayoutChanged computes the same totals again
 * and then walks the children a second time to set each one's bounds from the vertical, horizontal
 * and cross alignment settings or the fill flag. Focus keys go straight to the child's own next
 * and previous steps, and adding or removing a child keeps no state here.
 */
package com.alveza.layout.managers;

import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ContainerHandler;
import com.alveza.util.ShortPoint;

public class BoxLayout implements ContainerHandler {
    
    /* bits of the key codes 18 (right) and 19 (down) */
    private static long pressFlags = 786432L;
    /* bits of the key codes 16 (up) and 17 (left) */
    private static long releaseFlags = 196608L;
    
    /**
     * Space between consecutive stacked children; none is added before the first or after the
     * last.
     */
    private int gap;
    
    /**
     * When true, every child gets the full inner width at the left padding and the horizontal and
     * cross alignments are ignored.
     */
    private boolean fill;
    
    /* 1 left, 0 centered, anything else right */
    private int horizontalAlignment = 1;
    /* 3 top, 0 centered, anything else bottom */
    private int verticalAlignment = 3;
    /* 1 start, 0 centered, anything else end */
    private int crossAlignment = 1;
    
    public final int getGap() {
        
        return gap;
    }
    
    @Override
    public final ShortPoint layoutChildren(final ComponentContainer container, ShortPoint result) {
        
        // A null result is replaced by a new point. The result point is also used as scratch for
        // each child's preferred size before the totals are written into it. Example: children
        // 40x10, 60x20 and 50x30 with gap 4 and zero borders give 60 by 10+20+30+2*4 = 68.
        if (result == null) {
            
            result = new ShortPoint();
        }
        
        boolean counted = false;
        
        int childCount = container.getChildCount();
        
        int availableHeight = 0;
        short availableWidth = 0;
        
        for (int i = 0; i < childCount; i++) {
            
            Component2 child = container.getChild(i);
            
            if (child.isVisible() && child.isFresh()) {
                
                ShortPoint layoutInfo = child.getPreferredSizeInto(result);
                
                availableWidth = (availableWidth < layoutInfo.cellX) ? layoutInfo.cellX : availableWidth;
                availableHeight += layoutInfo.cellY;
                
                if (counted) {
                    
                    availableHeight += gap;
                }
                counted = true;
            }
        }
        
        // borderTop and borderBottom pad the width and borderRight and borderLeft pad the height,
        // matching the way onLayoutChanged subtracts them.
        result.set(availableWidth + (container.getBorderTop() + container.getBorderBottom()), availableHeight
                + (container.getBorderRight() + container.getBorderLeft()));
        
        return result;
    }
    
    public final void setFill(final boolean value) {
        
        fill = value;
    }
    
    public final void setHorizontalAlignment(final int alignment) {
        
        horizontalAlignment = alignment;
    }
    
    public final void setVerticalAlignment(final int alignment) {
        
        verticalAlignment = alignment;
    }
    
    @Override
    public final void onLayoutChanged(ComponentContainer container) {
        
        int childCount = container.getChildCount();
        
        // innerBeginPadding (borderTop) is the x offset of the inner area and innerFirstPadding
        // (borderLeft) is its y offset.
        int innerFirstPadding = container.getBorderLeft();
        int innerLastPadding = container.getBorderRight();
        int innerBeginPadding = container.getBorderTop();
        int innerEndPadding = container.getBorderBottom();
        
        int innerWidth = container.getWidth() - innerBeginPadding - innerEndPadding;
        int innerHeight = container.getHeight() - innerLastPadding - innerFirstPadding;
        
        int availableHeight = 0;
        short availableWidth = 0;
        
        ShortPoint layoutInfo = new ShortPoint();
        boolean counted = false;
        
        // First pass: the same stacked height and widest width as layoutChildren, needed to align
        // the whole block before any child is placed.
        for (int i = 0; i < childCount; i++) {
            
            Component2 component = container.getChild(i);
            
            if (component.isVisible() && component.isFresh()) {
                
                component.getPreferredSizeInto(layoutInfo);
                
                availableHeight += layoutInfo.cellY;
                
                if (counted) {
                    
                    availableHeight += gap;
                }
                counted = true;
                
                if (layoutInfo.cellX > availableWidth) {
                    
                    availableWidth = layoutInfo.cellX;
                }
            }
        }
        
        int currentY;
        
        // Example with innerHeight 100, stacked height 68 and borderLeft 2: top gives y 2, centred
        // gives (32 >> 1) + 2 = 18, and bottom gives 34. When the stack is taller than the inner
        // area the difference is negative, and the shift rounds it toward minus infinity.
        if (verticalAlignment == 3) {
            
            currentY = innerFirstPadding;
            
        } else if (verticalAlignment == 0) {
            
            currentY = ((innerHeight - availableHeight) >> 1) + innerFirstPadding;
            
        } else {
            
            /* bottom */
            currentY = (innerHeight - availableHeight) + innerFirstPadding;
        }
        
        // Second pass: places the children top to bottom, each at its preferred height, and
        // advances currentY by that height plus the gap.
        for (int i = 0; i < childCount; i++) {
            
            Component2 component = container.getChild(i);
            
            if (component.isVisible() && component.isFresh()) {
                
                component.getPreferredSizeInto(layoutInfo);
                
                int currentX;
                
                if (fill) {
                    
                    currentX = innerBeginPadding;
                    
                } else {
                    
                    // horizontalAlignment places the block of width availableWidth inside
                    // innerWidth, and crossAlignment then shifts each narrower child within that
                    // block. Example: innerWidth 200, block 80 and child 40, both centred, give x
                    // = (120 >> 1) + (40 >> 1) = 80 plus innerBeginPadding.
                    if (horizontalAlignment == 1) {
                        
                        currentX = innerBeginPadding;
                        
                    } else if (horizontalAlignment == 0) {
                        
                        currentX = ((innerWidth - availableWidth) >> 1) + innerBeginPadding;
                        
                    } else {
                        
                        currentX = (innerWidth - availableWidth) + innerBeginPadding;
                    }
                    
                    if (crossAlignment != 1) {
                        
                        if (crossAlignment == 0) {
                            
                            currentX += (availableWidth - layoutInfo.cellX) >> 1;
                            
                        } else {
                            
                            currentX += (availableWidth - layoutInfo.cellX);
                        }
                    }
                }
                
                component.setBounds(currentX, currentY, fill ? innerWidth : layoutInfo.cellX, layoutInfo.cellY);
                
                currentY += layoutInfo.cellY + gap;
            }
        }
        
    }
    
    /**
     * Nothing is recorded, because both layout methods read the children from the container each
     * time.
     */
    @Override
    public final void onChildAdded(final ComponentContainer container, Component2 component, Object constraints) {
        
    }
    
    /**
     * The key code is ignored; movement is left entirely to the child's canFocusNext.
     */
    @Override
    public final boolean onKeyPress(final ComponentContainer container, Component2 component, byte keyCode) {
        
        return component.canFocusNext();
    }
    
    @Override
    public final long getPressMask() {
        
        return pressFlags;
    }
    
    @Override
    public final long getReleaseMask() {
        
        return releaseFlags;
    }
    
    public final void setGap(final int gap) {
        
        this.gap = gap;
    }
    
    @Override
    public final boolean onKeyRelease(final ComponentContainer container, Component2 component, byte keyCode) {
        
        return component.canFocusPrevious();
    }
    
    public final void setCrossAlignment(int alignment) {
        
        crossAlignment = alignment;
    }
    
    @Override
    public final void onChildRemoved(Component2 component) {
        
    }
    
}
