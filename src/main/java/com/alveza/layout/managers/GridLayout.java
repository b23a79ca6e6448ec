/*
 * Arranges visible children whose isFresh is true in a grid of equal cells and moves keyboard
 * focus between neighbouring cells. When rows is zero the column count is fixed and cells fill row
 * by row; otherwise the row count is fixed and cells fill column by column. Either way the other
 * dimension grows to fit the child count. layoutChildren sizes every cell to the largest preferred
 * width and height, and onLayoutChanged divides the container's inner area into equal cells.
 * findNeighbour maps a focused child to its cell and picks the adjacent one, using getUsedChild to
 * turn a cell index back into a child.
 */
package com.alveza.layout.managers;

import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ContainerHandler;
import com.alveza.ui.Insets;
import com.alveza.util.ShortPoint;

public class GridLayout implements ContainerHandler {
    
    /* bits of the key codes 18 (right) and 19 (down) */
    private static long pressFlags = 786432L;
    /* bits of the key codes 16 (up) and 17 (left) */
    private static long releaseFlags = 196608L;
    
    /**
     * Spacing added between neighbouring cells, never before the first or after the last.
     */
    private byte horizontalGap;
    private byte verticalGap;
    
    /**
     * The two counts are used one at a time. When rows is zero, columns is the fixed count and
     * must be non-zero, since it is divided by whenever there are children to place or focus to
     * move. Otherwise rows is fixed and columns is not read.
     */
    private byte columns;
    private byte rows;
    
    /**
     * centerChildren keeps a child at its preferred size when that is smaller than its cell and
     * centres it in the cell. stretchLast gives the division remainder to the last column and row,
     * and applies only while centring is off.
     */
    private boolean centerChildren;
    private boolean stretchLast;
    
    /**
     * The default is one fixed row, so children line up left to right with as many columns as
     * needed.
     */
    public GridLayout() {
        this(0, 1);
    }
    
    public GridLayout(final int columns, final int rows) {
        
        // The int arguments are cast to byte, so counts outside -128..127 wrap.
        this.columns = (byte) columns;
        this.rows = (byte) rows;
    }
    
    public final void enableCentering() {
        
        centerChildren = true;
    }
    
    public final void enableStretch() {
        
        stretchLast = true;
    }
    
    /* Returns the child in the cell at usedIndex, counting only visible children whose isFresh is true */
    private static Component2 getUsedChild(final ComponentContainer container, int usedIndex) {
        
        // The post-decrement runs only after a child passes the visibility and isFresh checks, so
        // only those children count down. Example: for children hidden, B, C and usedIndex 1, B
        // sees 1 and leaves 0, and C sees 0 and is returned. An index at or beyond the number of
        // counted children yields null.
        for (int j = 0; j < container.getChildCount(); j++) {
            
            Component2 child = container.getChild(j);
            
            if (child.isVisible() && child.isFresh() && usedIndex-- == 0) {
                
                return child;
            }
        }
        
        return null;
    }
    
    /* Moves the focus to the cell next to the focused child in the direction of the key */
    private boolean findNeighbour(final ComponentContainer container, Component2 focused, byte keyCode,
            final int delta) {
        
        // Stays false unless a neighbouring cell exists and its child's isFocusedVisible returns
        // true; the callers then fall back to the child's own focus step.
        boolean result = false;
        
        // index is the position among the children that take a cell, as in layout. A negative
        // index means no move.
        int index = container.indexOfChild(focused);
        // usedIndex becomes the number of counted children before the focused one, which is its
        // cell index, and usedCount ends as the total number of cells. If no position matches
        // index, usedIndex stays -1.
        int usedCount = 0;
        int usedIndex = -1;
        
        for (int j = 0; j < container.getChildCount(); j++) {
            
            Component2 child = container.getChild(j);
            
            if (j == index) {
                
                usedIndex = usedCount;
            }
            
            if (child.isVisible() && child.isFresh()) {
                
                usedCount++;
            }
        }
        
        index = usedIndex;
        
        if (index >= 0) {
            
            int searchColumn;
            int searchRow;
            
            int searchWidth;
            int searchHeight;
            
            // With fixed rows, cells run down each column, so the column is index / rows, the row
            // is index % rows, and the last column index is (usedCount - 1) / rows; with fixed
            // columns the roles swap. Example: rows 3, usedCount 7 and index 4 give column 1, row
            // 1, searchWidth 2 and searchHeight 2.
            if (rows != 0) {
                
                searchColumn = index / rows;
                searchRow = index % (rows);
                
                searchWidth = ((usedCount - 1) / rows);
                searchHeight = rows - 1;
                
            } else {
                
                searchColumn = index % (columns);
                searchRow = index / columns;
                
                searchWidth = columns - 1;
                searchHeight = ((usedCount - 1) / columns);
            }
            
            boolean searching = true;
            
            // Keys 18 and 17 change the column and keys 19 and 16 change the row. delta is +1 from
            // onKeyPress and -1 from onKeyRelease, so the handler that calls decides the
            // direction.
            if (keyCode == 18 || keyCode == 17) {
                
                searchColumn += delta;
                
            } else if (keyCode == 19 || keyCode == 16) {
                
                searchRow += delta;
                
            } else {
                
                searching = false;
            }
            
            // Moves past an edge of the grid are dropped before any index is built.
            if (searching && (searchColumn < 0 || searchColumn > searchWidth || searchRow < 0 || searchRow > searchHeight)) {
                
                searching = false;
            }
            
            if (searching) {
                
                int searchIndex;
                
                if (rows != 0) {
                    
                    searchIndex = rows * searchColumn + searchRow;
                    
                } else {
                    
                    searchIndex = columns * searchRow + searchColumn;
                }
                
                // The edge check still allows an empty cell in a last, partly filled column or
                // row, so the index is also checked against usedCount. Continuing the example:
                // moving right from column 1, row 1 gives index 3*2+1 = 7, which is not below 7,
                // so nothing moves; moving down gives index 5, the sixth counted child.
                if (searchIndex >= 0 && searchIndex < usedCount) {
                    
                    result = getUsedChild(container, searchIndex).isFocusedVisible();
                }
            }
        }
        
        return result;
    }
    
    /**
     * Every cell gets the largest preferred width and height among the counted children. The cell
     * count in the free dimension is the child count divided by the fixed count, rounded up. With
     * no counted child the result is just the borders.
     */
    @Override
    public final ShortPoint layoutChildren(final ComponentContainer container, ShortPoint result) {
        
        if (result == null) {
            
            result = new ShortPoint();
        }
        
        if (rows == 0) {
            
            /* All cells need to be of same size */
            
            int componentCount = container.getChildCount();
            
            int usedCount = 0;
            
            for (int i = 0; i < componentCount; i++) {
                
                Component2 child = container.getChild(i);
                
                if (child.isVisible() && child.isFresh()) {
                    
                    usedCount++;
                }
            }
            
            // A separate scratch point keeps result untouched until the final set.
            ShortPoint childSizes = new ShortPoint();
            
            if (usedCount == 0) {
                
                result.set(container.getBorderTop() + container.getBorderBottom(), container.getBorderLeft() + container.getBorderRight());
                
            } else {
                
                // Rows needed, rounded up: 5 children in 2 columns give 2 + 1 = 3 rows.
                int searchRows = (usedCount / columns) + ((usedCount % columns) == 0 ? 0 : 1);
                
                short cellWidth = 0;
                short cellHeight = 0;
                
                /* Inspect Prefered */
                
                for (int i = 0; i < componentCount; i++) {
                    
                    Component2 child = container.getChild(i);
                    
                    if (child.isVisible() && child.isFresh()) {
                        
                        ShortPoint inspect = child.getPreferredSizeInto(childSizes);
                        
                        cellWidth = (cellWidth <= inspect.cellX) ? inspect.cellX : cellWidth;
                        cellHeight = (cellHeight <= inspect.cellY) ? inspect.cellY : cellHeight;
                    }
                }
                
                // Every column counts, even when there are fewer children than columns. Example: 2
                // columns, five children of at most 40x20 and both gaps 3 give 2*40 + 3 = 83 wide
                // and 3*20 + 2*3 = 66 high, plus the borders.
                int totalWidth = columns * cellWidth;
                totalWidth += horizontalGap * (columns - 1);
                
                int totalHeight = searchRows * cellHeight;
                totalHeight += verticalGap * (searchRows - 1);
                
                result.set(totalWidth + (container.getBorderTop() + container.getBorderBottom()), totalHeight
                        + (container.getBorderLeft() + container.getBorderRight()));
            }
            
        } else {
            
            /* All cells need to be of same size */
            
            int componentCount = container.getChildCount();
            
            int usedCount = 0;
            
            for (int i = 0; i < componentCount; i++) {
                
                Component2 child = container.getChild(i);
                
                if (child.isVisible() && child.isFresh()) {
                    
                    usedCount++;
                }
            }
            
            ShortPoint childSizes = new ShortPoint();
            
            if (usedCount == 0) {
                
                result.set(container.getBorderTop() + container.getBorderBottom(), container.getBorderLeft() + container.getBorderRight());
                
            } else {
                
                // Columns needed, rounded up: 7 children in 3 rows give 2 + 1 = 3 columns.
                int searchColumns = (usedCount / rows) + ((usedCount % rows) == 0 ? 0 : 1);
                
                short cellWidth = 0;
                short cellHeight = 0;
                
                /* Inspect Prefered */
                
                for (int i = 0; i < componentCount; i++) {
                    
                    Component2 child = container.getChild(i);
                    
                    if (child.isVisible() && child.isFresh()) {
                        
                        ShortPoint inspect = child.getPreferredSizeInto(childSizes);
                        
                        cellWidth = (cellWidth <= inspect.cellX) ? inspect.cellX : cellWidth;
                        cellHeight = (cellHeight <= inspect.cellY) ? inspect.cellY : cellHeight;
                    }
                }
                
                int totalWidth = searchColumns * cellWidth;
                totalWidth += horizontalGap * (searchColumns - 1);
                
                // The height uses every fixed row, even when there are fewer children than rows.
                int totalHeight = rows * cellHeight;
                totalHeight += verticalGap * (rows - 1);
                
                result.set(totalWidth + (container.getBorderTop() + container.getBorderBottom()), totalHeight
                        + (container.getBorderLeft() + container.getBorderRight()));
            }
        }
        
        return result;
    }
    
    /**
     * Switches to two fixed columns filled row by row.
     */
    final public void setColumnMode() {
        
        columns = 2;
        rows = 0;
    }
    
    public final void setVerticalGap(byte value) {
        
        verticalGap = value;
    }
    
    /**
     * Divides the inner area into equal cells and gives each counted child one, in the same order
     * in which layoutChildren and findNeighbour count them. The inner width is the width less
     * insetTop and insetBottom, and the inner height is the height less insetLeft and insetRight.
     * Nothing is placed when no child is counted, so the divisions below never see a zero row
     * count.
     */
    @Override
    public final void onLayoutChanged(ComponentContainer container) {
        
        if (rows == 0) {
            
            Insets i = container.getInsets();
            
            int componentCount = container.getChildCount();
            
            int usedCount = 0;
            
            for (int j = 0; j < componentCount; j++) {
                
                Component2 child = container.getChild(j);
                
                if (child.isVisible() && child.isFresh()) {
                    
                    usedCount++;
                }
            }
            
            if (usedCount != 0) {
                
                int availableWidth = container.getWidth() - i.insetTop - i.insetBottom;
                int availableHeight = container.getHeight() - i.insetLeft - i.insetRight;
                
                // Cell size is the inner size less the gaps, divided evenly; integer division
                // drops the rest. Example: inner width 100, 3 columns and gap 0 give cells 33 wide
                // with a remainder of 1.
                int cellWidth = (availableWidth - ((columns - 1) * horizontalGap)) / columns;
                int searchRows = (usedCount / columns) + ((usedCount % columns) == 0 ? 0 : 1);
                int cellHeight = (availableHeight - ((searchRows - 1) * verticalGap)) / searchRows;
                
                // The remainders are taken from the whole inner size, before the gaps are removed;
                // only stretchLast uses them.
                int widthRemainder = availableWidth % columns;
                int heightRemainder = availableHeight % searchRows;
                
                ShortPoint layoutInfo = new ShortPoint();
                
                int usedIndex = 0;
                
                for (int j = 0; j < componentCount; j++) {
                    
                    Component2 child = container.getChild(j);
                    
                    if (child.isVisible() && child.isFresh()) {
                        
                        // Row-major order: used index 4 in 2 columns sits at column index 0, row
                        // index 2.
                        int columnIndex = usedIndex % columns;
                        int rowIndex = usedIndex / columns;
                        
                        int finalX = i.insetTop + (columnIndex * cellWidth) + (horizontalGap * columnIndex);
                        int finalY = i.insetLeft + (rowIndex * cellHeight) + (verticalGap * rowIndex);
                        
                        int componentWidth;
                        int componentHeight;
                        
                        child.getPreferredSizeInto(layoutInfo);
                        
                        // A child smaller than its cell keeps its preferred size and is centred by
                        // half the slack; otherwise it takes the cell size. Example: a cell 50
                        // wide and a child 30 wide give width 30, with x shifted by 10.
                        if (centerChildren) {
                            
                            if (cellWidth > layoutInfo.cellX) {
                                
                                /* we center horizontally */
                                
                                componentWidth = layoutInfo.cellX;
                                finalX += (cellWidth - layoutInfo.cellX) >> 1;
                                
                            } else {
                                
                                componentWidth = cellWidth;
                            }
                            
                            if (cellHeight > layoutInfo.cellY) {
                                
                                componentHeight = layoutInfo.cellY;
                                finalY += (cellHeight - layoutInfo.cellY) >> 1;
                                
                            } else {
                                
                                componentHeight = cellHeight;
                            }
                            
                        } else {
                            
                            componentWidth = cellWidth;
                            componentHeight = cellHeight;
                        }
                        
                        // Only the last row grows by heightRemainder and only the last column by
                        // widthRemainder. In the example above the third column becomes 34 wide,
                        // so the three columns cover all 100.
                        if (!centerChildren && stretchLast) {
                            
                            if (rowIndex == searchRows - 1) {
                                
                                componentHeight += heightRemainder;
                            }
                            
                            if (columnIndex == columns - 1) {
                                
                                componentWidth += widthRemainder;
                            }
                        }
                        
                        child.setSize(componentWidth, componentHeight);
                        child.setPos(finalX, finalY);
                        
                        usedIndex++;
                    }
                }
            }
            
        } else {
            
            Insets i = container.getInsets();
            
            int componentCount = container.getChildCount();
            
            int usedCount = 0;
            
            for (int j = 0; j < componentCount; j++) {
                
                Component2 child = container.getChild(j);
                
                if (child.isVisible() && child.isFresh()) {
                    
                    usedCount++;
                }
            }
            
            if (usedCount != 0) {
                
                int availableWidth = container.getWidth() - i.insetTop - i.insetBottom;
                int availableHeight = container.getHeight() - i.insetLeft - i.insetRight;
                
                // Column-major order: the columns needed are the child count divided by rows,
                // rounded up.
                int searchColumns = (usedCount / rows) + ((usedCount % rows) == 0 ? 0 : 1);
                int widthRemainder = availableWidth % searchColumns;
                int heightRemainder = availableHeight % rows;
                
                int horizontalSpaceSize = (searchColumns - 1) * horizontalGap;
                int verticalSpaceSize = (rows - 1) * verticalGap;
                
                int cellWidth = (availableWidth - horizontalSpaceSize) / searchColumns;
                int cellHeight = (availableHeight - verticalSpaceSize) / rows;
                
                ShortPoint usedSizeInfo = new ShortPoint();
                
                int usedIndex = 0;
                
                for (int j = 0; j < componentCount; j++) {
                    
                    Component2 child = container.getChild(j);
                    
                    if (child.isVisible() && child.isFresh()) {
                        
                        // Here rowIndex holds usedIndex / rows and picks the horizontal position
                        // stepX, while columnIndex holds usedIndex % rows and picks the vertical
                        // position stepY, so cells fill top to bottom before moving right.
                        // Example: rows 3 and used index 4 give rowIndex 1 and columnIndex 1, the
                        // second cell of the second column.
                        int rowIndex = usedIndex / rows;
                        int columnIndex = usedIndex % rows;
                        
                        int stepY = (columnIndex * cellHeight) + (verticalGap * columnIndex);
                        int stepX = (rowIndex * cellWidth) + (horizontalGap * rowIndex);
                        
                        int finalX = i.insetTop + stepX;
                        int finalY = i.insetLeft + stepY;
                        
                        int componentWidth;
                        int componentHeight;
                        
                        child.getPreferredSizeInto(usedSizeInfo);
                        
                        if (centerChildren) {
                            
                            if (cellWidth > usedSizeInfo.cellX) {
                                
                                /* we center horizontally */
                                
                                componentWidth = usedSizeInfo.cellX;
                                finalX += (cellWidth - usedSizeInfo.cellX) >> 1;
                                
                            } else {
                                
                                componentWidth = cellWidth;
                            }
                            
                            if (cellHeight > usedSizeInfo.cellY) {
                                
                                componentHeight = usedSizeInfo.cellY;
                                finalY += (cellHeight - usedSizeInfo.cellY) >> 1;
                                
                            } else {
                                
                                componentHeight = cellHeight;
                            }
                            
                        } else {
                            
                            componentWidth = cellWidth;
                            componentHeight = cellHeight;
                        }
                        
                        // With stretchLast and no centring, the rightmost column (by rowIndex)
                        // gets widthRemainder and the bottom row (by columnIndex) gets
                        // heightRemainder.
                        if (!centerChildren && stretchLast) {
                            
                            if (rowIndex == searchColumns - 1) {
                                
                                componentWidth += widthRemainder;
                            }
                            if (columnIndex == rows - 1) {
                                
                                componentHeight += heightRemainder;
                            }
                        }
                        
                        child.setSize(componentWidth, componentHeight);
                        child.setPos(finalX, finalY);
                        
                        usedIndex++;
                    }
                }
            }
        }
    }
    
    /**
     * Nothing is recorded per child, because cells are recomputed from the container's children on
     * each layout and each key event.
     */
    @Override
    public final void onChildAdded(final ComponentContainer container, Component2 component, Object constraints) {
        
    }
    
    @Override
    public final boolean onKeyPress(final ComponentContainer container, Component2 component, byte keyCode) {
        
        // Tries the grid neighbour first; canFocusNext runs only when that gives false.
        return findNeighbour(container, component, keyCode, 1) || component.canFocusNext();
    }
    
    @Override
    public final long getPressMask() {
        
        return pressFlags;
    }
    
    @Override
    public final long getReleaseMask() {
        
        return releaseFlags;
    }
    
    public final void setHorizontalGap(byte value) {
        
        horizontalGap = value;
    }
    
    /**
     * Works like onKeyPress with delta -1 and falls back to canFocusPrevious.
     */
    @Override
    public final boolean onKeyRelease(final ComponentContainer container, Component2 component, byte keyCode) {
        
        return findNeighbour(container, component, keyCode, -1) || component.canFocusPrevious();
    }
    
    @Override
    public final void onChildRemoved(Component2 component) {
        
    }
}
