/*
 * Lays out visible children whose isFresh is true in one horizontal row, in child order, with a
 * fixed gap and no wrapping. layoutChildren reports the summed widths plus gaps by the tallest
 * height, padded by the insets. onLayoutChanged reuses layoutChildren to find where the row starts
 * when it is centred or right-aligned, then sizes and positions each child. Focus keys go straight
 * to each child's own next or previous step.
 */
package com.alveza.layout.managers;

import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ContainerHandler;
import com.alveza.ui.Insets;
import com.alveza.util.ShortPoint;

public class FlowLayout implements ContainerHandler {
    
    /* bits of the key codes 18 (right) and 19 (down) */
    private static long pressFlags = 786432L;
    /* bits of the key codes 16 (up) and 17 (left) */
    private static long releaseFlags = 196608L;
    
    /**
     * Space between consecutive children in the row; gaps are counted only between children, never
     * at the ends.
     */
    private int gap;
    
    /* 3 top, 4 bottom, anything else centered */
    private int verticalAlignment = 0;
    /* 0 centered, 2 right, anything else left */
    private int alignment = 1;
    
    /**
     * When set, every child takes the full inner height at the top inset and verticalAlignment is
     * ignored.
     */
    private boolean stretch;
    
    /**
     * Defaults to no stretch and gap 0. The field defaults then give a left-aligned row (1) with
     * children centred vertically (0).
     */
    public FlowLayout() {
        this(false, 0);
    }
    
    public FlowLayout(final boolean stretchItems, final int gap) {
        
        this.stretch = stretchItems;
        this.gap = gap;
    }
    
    /**
     * result serves as the scratch point for each child and must be non-null, since it is not
     * checked. Example: widths 30, 50 and 20, heights 10, 25 and 15, gap 5 and zero insets give
     * 30+50+20+2*5 = 110 by 25.
     */
    @Override
    public final ShortPoint layoutChildren(final ComponentContainer container, ShortPoint result) {
        
        Insets i = container.getInsets();
        
        int horizontalSize = i.insetTop;
        horizontalSize += i.insetBottom;
        
        int verticalSize = i.insetLeft;
        verticalSize += i.insetRight;
        
        short cellHeight = 0;
        int totalWidth = 0;
        boolean placed = false;
        
        int childCount = container.getChildCount();
        
        for (int j = 0; j < childCount; j++) {
            
            Component2 child = container.getChild(j);
            
            if (child.isVisible() && child.isFresh()) {
                
                child.getPreferredSizeInto(result);
                
                cellHeight = (cellHeight <= result.cellY) ? result.cellY : cellHeight;
                totalWidth += result.cellX;
                
                if (placed) {
                    totalWidth += gap;
                }
                placed = true;
            }
        }
        
        result.set(totalWidth + horizontalSize, cellHeight + verticalSize);
        
        return result;
    }
    
    public final void setVerticalAlignment(int value) {
        
        verticalAlignment = value;
    }
    
    /**
     * Zero falls into the centred case of onLayoutChanged.
     */
    public final void resetVerticalAlignment() {
        
        verticalAlignment = 0;
    }
    
    public final void setGap(final int gap) {
        
        this.gap = gap;
    }
    
    @Override
    public final void onLayoutChanged(ComponentContainer container) {
        
        int childCount = container.getChildCount();
        
        Insets i = container.getInsets();
        
        ShortPoint layoutInfo = new ShortPoint();
        
        int containerHeight = container.getHeight();
        int offeredHeight = containerHeight - i.insetLeft - i.insetRight;
        
        // A left-aligned row starts at insetTop. For a right-aligned or centred row,
        // layoutChildren supplies the total preferred width, and the insets it added are taken off
        // again to get the row's own width.
        int currentX = i.insetTop;
        
        if (alignment == 2) {
            
            layoutChildren(container, layoutInfo);
            
            // A right-aligned row ends insetBottom before the right edge. Example: width 200, row
            // 110 and insetBottom 4 give a start of 200 - 110 - 4 = 86.
            currentX = (container.getWidth() - (layoutInfo.cellX - i.insetTop - i.insetBottom)) - i.insetBottom;
            
        } else if (alignment == 0) {
            
            layoutChildren(container, layoutInfo);
            
            // The row is centred over the whole container width, not the inner width: with width
            // 200 and row 110 it starts at 90 >> 1 = 45.
            currentX = (container.getWidth() - (layoutInfo.cellX - i.insetTop - i.insetBottom)) >> 1;
        }
        
        for (int j = 0; j < childCount; j++) {
            
            Component2 child = container.getChild(j);
            
            if (child.isVisible() && child.isFresh()) {
                
                // layoutInfo is reused as scratch here; the total from layoutChildren is no longer
                // needed once currentX is set.
                child.getPreferredSizeInto(layoutInfo);
                
                if (stretch) {
                    
                    child.setSize(layoutInfo.cellX, offeredHeight);
                    
                } else {
                    
                    child.setSize(layoutInfo.cellX, layoutInfo.cellY);
                }
                
                if (stretch) {
                    
                    child.setPos(currentX, i.insetLeft);
                    
                } else if (verticalAlignment == 3) {
                    
                    child.setPos(currentX, i.insetLeft);
                    
                } else if (verticalAlignment == 4) {
                    
                    child.setPos(currentX, containerHeight - i.insetRight - layoutInfo.cellY);
                    
                } else /* center */{
                    
                    // Centred vertically in offeredHeight; a child taller than that gets a
                    // negative offset from the top inset.
                    child.setPos(currentX, i.insetLeft + ((offeredHeight - layoutInfo.cellY) >> 1));
                }
                
                // currentX is never compared with the container width, so children beyond the
                // right edge are still placed on the same row.
                currentX += layoutInfo.cellX + gap;
            }
        }
    }
    
    @Override
    public final void onChildAdded(final ComponentContainer container, Component2 component, Object constraints) {
        
    }
    
    public final void setAlignment(int value) {
        
        alignment = value;
    }
    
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
    
    public final void enableStretch() {
        
        stretch = true;
    }
    
    public final int getGap() {
        
        return gap;
    }
    
    @Override
    public final boolean onKeyRelease(final ComponentContainer container, Component2 component, byte keyCode) {
        
        return component.canFocusPrevious();
    }
    
    @Override
    public final void onChildRemoved(Component2 component) {
        
    }
}
