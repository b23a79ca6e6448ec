/*
 * Places up to five children in north, south, west, east and center regions and moves keyboard
 * focus between those regions. onChildAdded fills the five region fields from a constraint string
 * and onChildRemoved clears them. layoutChildren and onLayoutChanged read only these fields,
 * skipping null or invisible ones. layoutChildren adds preferred sizes into the size the container
 * needs. onLayoutChanged divides the container's current size: north and south take full-width
 * strips, west and east take the remaining height at the sides, and center gets what is left.
 * onKeyPress and onKeyRelease map direction keys to the neighbouring region and otherwise fall
 * back to the child's own next or previous focus step.
 */
package com.alveza.layout.managers;

import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ContainerHandler;
import com.alveza.ui.Insets;
import com.alveza.util.ShortPoint;

public class BorderLayout implements ContainerHandler {
    
    /* bits of the key codes 18 (right) and 19 (down) */
    private static long pressFlags = 786432L;
    /* bits of the key codes 16 (up) and 17 (left) */
    private static long releaseFlags = 196608L;
    
    /**
     * Region slots, set by onChildAdded and cleared by onChildRemoved. A slot holding a child that
     * is not visible takes no space and adds no gap, in both layoutChildren and onLayoutChanged.
     */
    private Component2 north;
    private Component2 south;
    private Component2 west;
    private Component2 east;
    private Component2 center;
    
    /**
     * Space between neighbouring used columns (horizontalGap) and used rows (verticalGap). Both
     * start at zero and change only through their setters.
     */
    private int horizontalGap = 0;
    private int verticalGap = 0;
    
    /**
     * Writes the preferred width and height into result and returns it; result must be non-null
     * because it is set without a check. Example with all five regions visible, every inset 2 and
     * both gaps 5: north 100x20, south 80x10, west 30x50, center 60x40 and east 20x70 give a width
     * of 4 + max(100, 30+60+20) + 2*5 = 124 and a height of 4 + (20+10) + max(50,70,40) + 2*5 =
     * 114.
     */
    @Override
    public final ShortPoint layoutChildren(final ComponentContainer container, ShortPoint result) {
        
        // insetTop and insetBottom go into the width total and insetLeft and insetRight into the
        // height total. onLayoutChanged subtracts them on the same axes, so the two methods agree.
        Insets i = container.getInsets();
        
        int horizontalSize = 0;
        horizontalSize += i.insetTop;
        horizontalSize += i.insetBottom;
        
        int verticalSize = 0;
        verticalSize += i.insetRight;
        verticalSize += i.insetLeft;
        
        int neededWidth = 0;
        int neededHeight = 0;
        
        boolean northUsed = false;
        boolean southUsed = false;
        boolean eastUsed = false;
        boolean westUsed = false;
        boolean centerUsed = false;
        
        // One scratch point receives every preferred size in turn, so each value is copied out
        // before the next getPreferredSizeInto call overwrites it.
        ShortPoint layoutInfo = new ShortPoint();
        
        // neededWidth becomes the widest of north, south and center, and neededHeight the summed
        // heights of north and south. The height of the middle row is tracked separately below.
        if (north != null && north.isVisible()) {
            
            north.getPreferredSizeInto(layoutInfo);
            
            neededWidth = layoutInfo.cellX;
            neededHeight = layoutInfo.cellY;
            northUsed = true;
        }
        
        if (south != null && south.isVisible()) {
            
            south.getPreferredSizeInto(layoutInfo);
            
            int bottomRowWidth = layoutInfo.cellX;
            neededWidth = (neededWidth < bottomRowWidth) ? bottomRowWidth : neededWidth;
            neededHeight += layoutInfo.cellY;
            southUsed = true;
        }
        
        // This check only folds the center width into neededWidth. centerUsed is set in the second
        // center check, which also adds center to the middle row.
        if (center != null && center.isVisible()) {
            
            center.getPreferredSizeInto(layoutInfo);
            
            int centerRowWidth = layoutInfo.cellX;
            neededWidth = (neededWidth < centerRowWidth) ? centerRowWidth : neededWidth;
        }
        
        // West, east and center sit side by side, so the middle row's height is the tallest of the
        // three and its width is the sum of theirs.
        int middleRowHeight = 0;
        int centerRowWidth = 0;
        
        if (west != null && west.isVisible()) {
            
            west.getPreferredSizeInto(layoutInfo);
            
            middleRowHeight = layoutInfo.cellY;
            centerRowWidth += layoutInfo.cellX;
            westUsed = true;
        }
        
        if (east != null && east.isVisible()) {
            
            east.getPreferredSizeInto(layoutInfo);
            
            int rowHeight = layoutInfo.cellY;
            middleRowHeight = (middleRowHeight < rowHeight) ? rowHeight : middleRowHeight;
            centerRowWidth += layoutInfo.cellX;
            eastUsed = true;
        }
        
        if (center != null && center.isVisible()) {
            
            center.getPreferredSizeInto(layoutInfo);
            
            int rowHeight = layoutInfo.cellY;
            middleRowHeight = (middleRowHeight < rowHeight) ? rowHeight : middleRowHeight;
            centerRowWidth += layoutInfo.cellX;
            centerUsed = true;
        }
        
        // The wider of the stacked rows and the middle row sets the width, while heights add up
        // because the rows are stacked.
        horizontalSize += (neededWidth < centerRowWidth) ? centerRowWidth : neededWidth;
        verticalSize += middleRowHeight + neededHeight;
        
        // rowCount ends as the number of used rows minus one, which is the number of gaps between
        // them. It starts at -1, north resets it to 0, and a used middle or south row each add
        // one. With only middle and south it is -1+1+1 = 1; with only south it is 0; with nothing
        // used it stays -1 and no gap is added.
        int rowCount = -1;
        
        if (northUsed) {
            rowCount = 0;
        }
        
        if (westUsed || eastUsed || centerUsed) {
            rowCount += 1;
        }
        
        if (southUsed) {
            rowCount += 1;
        }
        
        if (rowCount != -1) {
            
            verticalSize += rowCount * verticalGap;
        }
        
        // The middle row's columns are counted the same way: west resets the count to 0 and center
        // and east each add one. West, center and east give 2 gaps; center alone gives 0.
        int tempColumnCount = -1;
        
        if (westUsed) {
            tempColumnCount = 0;
        }
        
        if (centerUsed) {
            tempColumnCount += 1;
        }
        
        if (eastUsed) {
            tempColumnCount += 1;
        }
        
        if (tempColumnCount != -1) {
            
            horizontalSize += tempColumnCount * horizontalGap;
        }
        
        result.set(horizontalSize, verticalSize);
        return result;
    }
    
    public final void setVerticalGap(int value) {
        
        verticalGap = value;
    }
    
    /**
     * Sets the size and position of each used region from the container's current size, shrinking
     * innerWidth and innerHeight as each side is taken. The order north, south, west, east, center
     * therefore matters: center gets whatever the other four leave. Preferred sizes decide only
     * the north and south heights and the west and east widths; the other dimension is stretched
     * to fill.
     */
    @Override
    public final void onLayoutChanged(ComponentContainer container) {
        
        Insets i = new Insets();
        
        container.fillInsets(i);
        
        ShortPoint layoutInfo = new ShortPoint();
        
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        
        // innerWidth and innerHeight start as the area inside the insets. After each edge region
        // is placed they drop by its size plus one gap.
        int innerWidth = containerWidth - (i.insetTop + i.insetBottom);
        int innerHeight = containerHeight - (i.insetLeft + i.insetRight);
        
        boolean northUsed = (north != null && north.isVisible());
        boolean eastUsed = (east != null && east.isVisible());
        boolean southUsed = (south != null && south.isVisible());
        boolean westUsed = (west != null && west.isVisible());
        boolean centerUsed = (center != null && center.isVisible());
        
        int finalX = 0;
        
        int childWidth = 0;
        int childHeight = 0;
        
        int topHeight = 0;
        
        if (northUsed) {
            
            north.getPreferredSizeInto(layoutInfo);
            
            // topHeight is kept after north is placed because west, east and center all start
            // below it, one verticalGap lower.
            topHeight = layoutInfo.cellY;
            
            north.setSize(innerWidth, topHeight);
            north.setPos(i.insetTop, i.insetLeft);
            
            innerHeight -= (topHeight + verticalGap);
        }
        
        if (southUsed) {
            
            south.getPreferredSizeInto(layoutInfo);
            
            // Only the south height is clamped, to the height left after north, and the middle row
            // gets what remains after south. Example: container height 100, no insets, gap 5,
            // north 30 and south 20. innerHeight falls to 65 after north, south is placed at y 80,
            // and the middle row is 40 high starting at y 35.
            childHeight = layoutInfo.cellY < innerHeight ? layoutInfo.cellY : innerHeight;
            
            south.setSize(innerWidth, childHeight);
            south.setPos(i.insetTop, containerHeight - i.insetRight - childHeight);
            
            innerHeight -= (childHeight + verticalGap);
        }
        
        if (westUsed) {
            
            west.getPreferredSizeInto(layoutInfo);
            
            // finalX keeps the west width so center can start just right of it, one horizontalGap
            // further.
            childWidth = layoutInfo.cellX;
            
            west.setSize(childWidth, innerHeight);
            west.setPos(i.insetTop, i.insetLeft + topHeight + (northUsed ? verticalGap : 0));
            
            finalX = childWidth;
            innerWidth -= (finalX + horizontalGap);
        }
        
        if (eastUsed) {
            
            east.getPreferredSizeInto(layoutInfo);
            
            childWidth = layoutInfo.cellX;
            
            east.setSize(childWidth, innerHeight);
            // East is anchored to the right edge, at the container width less insetBottom and its
            // preferred width, and starts at the same y as west.
            east.setPos(containerWidth - i.insetBottom - childWidth,
                    i.insetLeft + topHeight + (northUsed ? verticalGap : 0));
            
            innerWidth -= (childWidth + horizontalGap);
        }
        
        if (centerUsed) {
            
            // Center takes all the width and height left over. Its x skips the west column and its
            // y skips the north strip, each with a gap only when that region is used.
            center.setSize(innerWidth, innerHeight);
            center.setPos(i.insetTop + finalX + (westUsed ? horizontalGap : 0),
                    i.insetLeft + topHeight + (northUsed ? verticalGap : 0));
        }
    }
    
    /**
     * Stores the component in the region named by constraints, replacing any child already there;
     * null counts as CENTER. A string matching none of the five names, a non-String constraint, or
     * a component whose isFresh is false leaves every slot unchanged.
     */
    @Override
    public final void onChildAdded(final ComponentContainer container, Component2 component, Object constraints) {
        
        if (component.isFresh()) {
            
            if (constraints == null || "CENTER".equals(constraints)) {
                
                center = component;
                
            } else if ("NORTH".equals(constraints)) {
                north = component;
                
            } else if ("SOUTH".equals(constraints)) {
                south = component;
                
            } else if ("WEST".equals(constraints)) {
                west = component;
                
            } else if ("EAST".equals(constraints)) {
                east = component;
            }
        }
    }
    
    /* key 18 moves focus to the right, key 19 moves it down */
    @Override
    public final boolean onKeyPress(final ComponentContainer container, Component2 component, byte keyCode) {
        
        // Each branch checks only that the target slot is non-null and returns that target's
        // isFocusedVisible result directly. Any key with no matching branch, and every key pressed
        // on south, ends at the component's own canFocusNext.
        if (component == center) {
            
            if (keyCode == 18) {
                
                if (east != null) {
                    
                    return east.isFocusedVisible();
                }
                
            } else if (keyCode == 19 && south != null) {
                
                return south.isFocusedVisible();
            }
            
        } else if (component == east) {
            
            // From east, only key 19 moves focus, to south; key 18 falls through to canFocusNext.
            if (keyCode != 18 && keyCode == 19 && south != null) {
                
                return south.isFocusedVisible();
            }
            
        } else if (component == west) {
            
            // From west, key 18 goes to center, or to east when no center slot is set.
            if (keyCode == 18) {
                
                if (center != null) {
                    
                    return center.isFocusedVisible();
                    
                } else if (east != null) {
                    
                    return east.isFocusedVisible();
                }
                
            } else if (keyCode == 19 && south != null) {
                
                return south.isFocusedVisible();
            }
            
        } else if (component == north) {
            
            // From north, only key 19 moves focus: to center, or to south when no center slot is
            // set.
            if (keyCode != 18 && keyCode == 19) {
                
                if (center != null) {
                    
                    return center.isFocusedVisible();
                    
                } else if (south != null) {
                    
                    return south.isFocusedVisible();
                }
            }
        }
        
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
    
    public final void setHorizontalGap(int value) {
        
        horizontalGap = value;
    }
    
    /* key 16 moves focus up, key 17 moves it to the left */
    @Override
    public final boolean onKeyRelease(final ComponentContainer container, Component2 component, byte keyCode) {
        
        // A release on north goes straight to canFocusPrevious. For the other regions, as in
        // onKeyPress, targets are checked only for null, and the first matching target's
        // isFocusedVisible result is returned.
        if (component != north) {
            
            if (component == center) {
                
                if (keyCode == 16) {
                    
                    if (north != null) {
                        
                        return north.isFocusedVisible();
                    }
                    
                } else if (keyCode == 17 && west != null) {
                    
                    return west.isFocusedVisible();
                }
                
            } else if (component == south) {
                
                // From south, key 16 goes to center, or to north when no center slot is set; key
                // 17 is not handled for south.
                if (keyCode == 16) {
                    
                    if (center != null) {
                        
                        return center.isFocusedVisible();
                        
                    } else if (north != null) {
                        
                        return north.isFocusedVisible();
                    }
                }
                
            } else if (component == west) {
                
                if (keyCode == 16 && north != null) {
                    
                    return north.isFocusedVisible();
                }
                
            } else if (component == east) {
                
                // From east, key 16 goes to north, and key 17 goes to center, or to west when no
                // center slot is set.
                if (keyCode == 16) {
                    
                    if (north != null) {
                        
                        return north.isFocusedVisible();
                    }
                    
                } else if (keyCode == 17) {
                    
                    if (center != null) {
                        
                        return center.isFocusedVisible();
                        
                    } else if (west != null) {
                        
                        return west.isFocusedVisible();
                    }
                }
            }
        }
        
        return component.canFocusPrevious();
    }
    
    @Override
    public final void onChildRemoved(Component2 component) {
        
        // Clears only the first slot, in the order center, west, east, north, south, that holds
        // the component. A component held in no slot changes nothing.
        if (component == center) {
            center = null;
            
        } else if (component == west) {
            west = null;
            
        } else if (component == east) {
            east = null;
            
        } else if (component == north) {
            north = null;
            
        } else if (component == south) {
            south = null;
        }
    }
}
