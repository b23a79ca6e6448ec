/*
 * Holds one laid-out piece of formatted content (a text run, an image or an animation) as a node
 * in a doubly linked chain, where parent points to the previous node and sibling to the next.
 * Styling is stored as span markers rather than per node: a node can open a span with a value and
 * a later node can close one, so draw walks backwards along parent to find the innermost span
 * still open for each setting, falling back to the owning FormatView. Groups work the same way,
 * opened by rootFlag and closed by expanded, and setEdgeMode, computeBounds, getLabel and the
 * group queries walk them. The static accessors set these flags while the chain is built, before
 * draw reads them.
 */
package com.alveza.o.widget;

import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.util.Rect2;

final class LayoutNode
{
    /**
     * Colour for edge mode 2 text when this node opens that span; starts at -1.
     */
    private int heightHint;
    /**
     * Drawn only when alignment is 0 and the string is non-empty.
     */
    public String text;
    /**
     * Selects what draw renders: 0 draws text, 1 draws the image held in font, 2 draws the border
     * animation; any other value draws nothing but still gets the underline and strike-through
     * checks.
     */
    public byte alignment;

    // Mutable layout inputs: dimension hints, mode flags, and spatial overrides
    private int widthHint = -1;
    /**
     * Returned by isGroupEnabled when this node is the start of the enclosing group.
     */
    private boolean enabled;
    /**
     * Source rectangle for the image in alignment 1; when null the whole image is drawn at the
     * node position.
     */
    private Rect2 padding;
    private boolean leftEdgeSet;
    private String label;
    /**
     * Passed as the alpha argument of drawImageAlpha and to drawImageTransformed after the source
     * rectangle.
     */
    private int spacing;
    private AnimPlayer border;
    /**
     * Written only by setRootFlag and read only by getSelectedFlag; draw and the group walks
     * ignore it.
     */
    private boolean selected;
    /**
     * Marks the end of a group: backward walks count it as a nested group closing, forward walks
     * stop on it.
     */
    private boolean expanded;
    /**
     * Chooses which of the four colour spans (0 to 3) draw resolves; any other value draws text in
     * colour 0.
     */
    private byte edgeMode;
    private GameImage font;
    private boolean hasLeftLine;
    private boolean hasBottomLineSet;
    private boolean hasRightLine;
    /**
     * Previous node in the chain; null at the first node, where every backward walk ends.
     */
    private LayoutNode parent;
    private boolean hasTopLineSet;
    /**
     * Colour for edge mode 3 text when this node opens that span.
     */
    private int endValue;
    /**
     * Supplies the defaults when no span sets a value: showAbove for the outline and
     * foregroundColors[0] to [3] for the four edge modes.
     */
    private FormatView owner;
    // Mutable parent/sibling navigation pointers and cached state
    private boolean rootFlag;
    /**
     * Next node in the chain, set by addSibling; null at the last node.
     */
    private LayoutNode sibling;
    private boolean startMarkValue;
    /**
     * Colour for edge mode 1 text when this node opens that span; starts at -1.
     */
    private int maxHeight;
    private boolean bottomEdgeSet;
    private boolean hasStartFlag;
    private boolean hasTopLine;
    private boolean midLineSet;
    private boolean topEdgeSet;
    private boolean hasMidLine;
    private boolean rightEdgeSet;
    /**
     * Written by both setLabelIndex and setStyleFlags, so whichever runs later wins.
     */
    private short styleFlags;
    private boolean midLineVisible;
    private String title;
    private boolean hasStartMark;
    /**
     * Position and size of the node; getBoundsOf returns this same object, so callers edit it in
     * place.
     */
    private final Rect2 bounds;
    private boolean hasBottomLine;
    private boolean hasEndEdge;


    /**
     * Starts in edge mode 0 with empty bounds and -1 in heightHint and maxHeight; widthHint is -1
     * from its initializer.
     */
    public LayoutNode(FormatView owner)
    {
        this.edgeMode = 0;
        this.styleFlags = 0;
        this.bounds = new Rect2();
        this.heightHint = -1;
        this.maxHeight = -1;
        this.owner = owner;
    }

    /**
     * Opens a group at this node; the group walks stop on it.
     */
    static void markTopEdge(LayoutNode node)
    {
        node.rootFlag = true;
    }

    static Rect2 getBoundsOf(LayoutNode node)
    {
        return node.bounds;
    }

    // Applies the mode to this node and to the nodes of its group, first towards the parents, then towards the siblings
    static void setEdgeMode(LayoutNode node, byte mode)
    {
        node.edgeMode = mode;
        
        // Backward walk: each group end met before this node raises depth, so the start that
        // matches it is skipped; nodes at depth 0 get the mode and the first start seen at depth 0
        // gets it and ends the walk. Example: chain S1 a S2 b E2 c, called on c: c is set, E2
        // raises depth to 1, b is skipped, S2 brings depth back to 0 unset, a is set, and S1 is
        // set and stops the walk.
        int depth = 0;

        for (LayoutNode current = node; current != null; current = current.parent)
        {
            if (current != node && current.expanded)
            {
                ++depth;
            }

            if (current.rootFlag)
            {
                if (depth == 0)
                {
                    current.edgeMode = mode;
                    break;
                }

                --depth;
            }
            else if (depth == 0)
            {
                current.edgeMode = mode;
            }
        }

        
        // The forward walk mirrors it: nested starts raise depth, and the first end met at depth 0
        // gets the mode and stops, so the whole group from its start to its end shares one mode
        // while nested groups keep theirs.
        depth = 0;

        for (LayoutNode current = node; current != null; current = current.sibling)
        {
            if (current != node && current.rootFlag)
            {
                ++depth;
            }

            if (current.expanded)
            {
                if (depth == 0)
                {
                    current.edgeMode = mode;
                    break;
                }

                --depth;
            }
            else if (depth == 0)
            {
                current.edgeMode = mode;
            }
        }
    }

    /**
     * Records the row number the layout gave this node.
     */
    static void setLabelIndex(LayoutNode node, int value)
    {
        node.styleFlags = (short) value;
    }

    /**
     * Sets the colour of the edge mode 0 span this node opens (the "ec" tag).
     */
    static void setEdgeColor(LayoutNode node, int value)
    {
        node.widthHint = value;
    }

    /**
     * Animation drawn for alignment 2.
     */
    static void setRenderer(LayoutNode node, AnimPlayer value)
    {
        node.border = value;
    }

    /**
     * Image drawn for alignment 1.
     */
    static void setFont(LayoutNode node, GameImage value)
    {
        node.font = value;
    }

    static void setSiblingNode(LayoutNode node, LayoutNode value)
    {
        node.sibling = value;
    }

    /**
     * Stores the image source rectangle in padding; the node bounds are not touched.
     */
    static void setBounds(LayoutNode node, Rect2 value)
    {
        node.padding = value;
    }

    static void setLabelText(LayoutNode node, String value)
    {
        node.label = value;
    }

    static void setStyleFlags(LayoutNode node, short value)
    {
        node.styleFlags = value;
    }

    /**
     * Writes expanded, marking this node as a group end.
     */
    static void setSelectedFlag(LayoutNode node, boolean value)
    {
        node.expanded = value;
    }

    static LayoutNode getSiblingNode(LayoutNode node)
    {
        return node.sibling;
    }

    static void setHeightHint(LayoutNode node, int value)
    {
        node.heightHint = value;
    }

    static void setParentNode(LayoutNode node, LayoutNode value)
    {
        node.parent = value;
    }

    static void setTitle(LayoutNode node, String value)
    {
        node.title = value;
    }

    /**
     * Writes hasLeftLine, which closes an edge mode 0 colour span for later nodes; hasRightLine
     * reads it back.
     */
    static void setRightLineFlag(LayoutNode node, boolean value)
    {
        node.hasLeftLine = value;
    }

    static String getLabelText(LayoutNode node)
    {
        return node.label;
    }

    static void setMaxHeight(LayoutNode node, int value)
    {
        node.maxHeight = value;
    }

    /**
     * Writes hasBottomLine, the closer for edge mode 1 colour spans; hasMidLine reads it back.
     */
    static void setMidLineFlag(LayoutNode node, boolean value)
    {
        node.hasBottomLine = value;
    }

    static void setEndValue(LayoutNode node, int value)
    {
        node.endValue = value;
    }

    /**
     * Writes rightEdgeSet, the closer for edge mode 3 colour spans; isEndEdge reads it back.
     */
    static void setEndEdgeFlag(LayoutNode node, boolean value)
    {
        node.rightEdgeSet = value;
    }

    static boolean isExpanded(LayoutNode node)
    {
        return node.expanded;
    }

    static short getStyleFlags(LayoutNode node)
    {
        return node.styleFlags;
    }

    static void setSpacing(LayoutNode node, int value)
    {
        node.spacing = value;
    }

    /**
     * Writes hasRightLine, the closer for edge mode 2 colour spans; hasBottomLine reads it back.
     */
    static void setEnabledFlag(LayoutNode node, boolean value)
    {
        node.hasRightLine = value;
    }

    /**
     * Writes hasMidLine, the closer for strike-through spans; hasTopLineFlag reads it back.
     */
    static void setTopLineSet(LayoutNode node, boolean value)
    {
        node.hasMidLine = value;
    }

    static boolean getSelectedFlag(LayoutNode node)
    {
        return node.selected;
    }

    static LayoutNode getParentNode(LayoutNode node)
    {
        return node.parent;
    }

    /**
     * Writes hasBottomLineSet, the closer for underline spans; hasLeftLineFlag reads it back.
     */
    static void setBottomLineSet(LayoutNode node, boolean value)
    {
        node.hasBottomLineSet = value;
    }

    /**
     * Writes selected, which only getSelectedFlag reads.
     */
    static void setRootFlag(LayoutNode node, boolean value)
    {
        node.selected = value;
    }

    static boolean hasRightLine(LayoutNode node)
    {
        return node.hasLeftLine;
    }

    /**
     * Value used by an outline span opened at this node.
     */
    static void setStartMarkValue(LayoutNode node, boolean value)
    {
        node.startMarkValue = value;
    }

    static boolean hasMidLine(LayoutNode node)
    {
        return node.hasBottomLine;
    }

    /**
     * Writes hasStartMark, the closer for outline spans.
     */
    static void setStartFlag(LayoutNode node, boolean value)
    {
        node.hasStartMark = value;
    }

    static boolean isEndEdge(LayoutNode node)
    {
        return node.rightEdgeSet;
    }

    /**
     * Writes enabled, returned by isGroupEnabled.
     */
    static void setEdgeSet(LayoutNode node, boolean value)
    {
        node.enabled = value;
    }

    static boolean hasBottomLine(LayoutNode node)
    {
        return node.hasRightLine;
    }

    static boolean hasTopLineFlag(LayoutNode node)
    {
        return node.hasMidLine;
    }

    static boolean hasLeftLineFlag(LayoutNode node)
    {
        return node.hasBottomLineSet;
    }

    static boolean getStartMarkValue(LayoutNode node)
    {
        return node.startMarkValue;
    }

    static Rect2 getRendererBounds(LayoutNode node)
    {
        return node.padding;
    }

    static GameImage getFontOf(LayoutNode node)
    {
        return node.font;
    }

    static AnimPlayer getRendererOf(LayoutNode node)
    {
        return node.border;
    }

    /**
     * Opens an edge mode 0 colour span here, whose colour is widthHint.
     */
    static void markTopEdgeSet(LayoutNode node)
    {
        node.leftEdgeSet = true;
    }

    /**
     * Opens an edge mode 2 colour span here, whose colour is heightHint.
     */
    static void markBottomEdgeSet(LayoutNode node)
    {
        node.bottomEdgeSet = true;
    }

    /**
     * Opens an edge mode 1 colour span here (topEdgeSet), whose colour is maxHeight.
     */
    static void markLeftEdgeSet(LayoutNode node)
    {
        node.topEdgeSet = true;
    }

    /**
     * Opens an edge mode 3 colour span here, whose colour is endValue.
     */
    static void markEndEdgeSet(LayoutNode node)
    {
        node.hasEndEdge = true;
    }

    /**
     * Turns the underline value on; it only counts when markHasTopLineSet also opens the span at
     * this node.
     */
    static void markHasTopLine(LayoutNode node)
    {
        node.hasTopLine = true;
    }

    /**
     * Opens an underline span; without markHasTopLine the span turns underlining off.
     */
    static void markHasTopLineSet(LayoutNode node)
    {
        node.hasTopLineSet = true;
    }

    /**
     * Turns the strike-through value (midLineVisible) on for a span opened here.
     */
    static void markHasBottomLineSet(LayoutNode node)
    {
        node.midLineVisible = true;
    }

    /**
     * Opens a strike-through span (midLineSet) whose value is midLineVisible.
     */
    static void markHasLeftLine(LayoutNode node)
    {
        node.midLineSet = true;
    }

    /**
     * Opens an outline span whose value comes from setStartMarkValue.
     */
    static void markHasStartFlag(LayoutNode node)
    {
        node.hasStartFlag = true;
    }

    /**
     * Unions bounds over the group around this node: backwards up to but not including the first
     * node with rootFlag, then forwards from this node up to the first node with expanded, which
     * the last step adds. Nested groups are not counted here, and both loops follow parent and
     * sibling without a null check, so a start before and an end after this node must exist.
     */
    public final synchronized Rect2 computeBounds()
    {
        boolean started = false;
        Rect2 result = new Rect2(0, 0, 0, 0);

        LayoutNode node;
        for (node = this; !node.rootFlag; node = node.parent)
        {
            if (started)
            {
                result.include(node.bounds);
            }
            else
            {
                result.set(node.bounds);
                started = true;
            }
        }

        for (node = this; !node.expanded; node = node.sibling)
        {
            if (started)
            {
                result.include(node.bounds);
            }
            else
            {
                result.set(node.bounds);
                started = true;
            }
        }

        // node is now the group end found by the second loop, which stops before adding it.
        if (started)
        {
            result.include(node.bounds);
        }
        else
        {
            result.set(node.bounds);
        }

        return result;
    }

    public final void draw(GraphicsContext g, FormatView handler)
    {
        boolean strikeThrough = false;

        if (alignment == 1)
        {
            if (padding == null)
            {
                // Without a source rectangle the whole image is drawn at the node position, with
                // spacing as alpha.
                g.drawImageAlpha(font, bounds.x, bounds.y, spacing);
            }
            else
            {
                // padding picks the part of the image to draw; the final argument is always 0.
                g.drawImageTransformed(font, padding.x, padding.y, padding.width, padding.height, spacing, bounds.x, bounds.y, 0);
            }
        }
        else
        {
            if (alignment == 0 && text != null && text.length() > 0)
            {
                // Each setting is taken from the innermost enclosing group along the parent chain that sets it
                boolean outlined;
                int depth = 0;
                LayoutNode node = this;

                // A node other than this one with hasStartMark closes an outline span, so a
                // later-found hasStartFlag at depth above 0 belongs to that closed span and is
                // skipped. Example: A opens with true, B closes, C is this node: from C, B raises
                // depth to 1, A brings it back to 0 without applying, and with no earlier node C
                // falls back to owner.showAbove.
                while (true)
                {
                    if (this != node && node.hasStartMark)
                    {
                        ++depth;
                    }

                    if (node.hasStartFlag)
                    {
                        if (depth == 0)
                        {
                            outlined = node.startMarkValue;
                            break;
                        }

                        --depth;
                        if (node.parent != null)
                        {
                            node = node.parent;
                            continue;
                        }

                        outlined = node.owner.showAbove;
                        break;
                    }

                    if (node.parent != null)
                    {
                        node = node.parent;
                    }
                    else
                    {
                        outlined = node.owner.showAbove;
                        break;
                    }
                }

                // The outline is four copies offset one pixel up, down, right and left, in
                // whatever colour the context already holds, with the font taken from the handler
                // argument; the real text is drawn over them below.
                if (outlined)
                {
                    g.setFont(handler.font);
                    g.drawString(text, bounds.x, bounds.y + 1);
                    g.drawString(text, bounds.x, bounds.y - 1);
                    g.drawString(text, bounds.x + 1, bounds.y);
                    g.drawString(text, bounds.x - 1, bounds.y);
                }

                int color;
                // The four colour branches repeat the outline walk with different fields: mode 0
                // is closed by hasLeftLine and opened by leftEdgeSet with widthHint, mode 2 by
                // hasRightLine and bottomEdgeSet with heightHint, mode 1 by hasBottomLine and
                // topEdgeSet with maxHeight, mode 3 by rightEdgeSet and hasEndEdge with endValue.
                // With no open span the colour is owner.foregroundColors at the mode's index.
                if (edgeMode == 0)
                {
                    depth = 0;
                    LayoutNode current = this;

                    while (true)
                    {
                        if (this != current && current.hasLeftLine)
                        {
                            ++depth;
                        }

                        if (current.leftEdgeSet)
                        {
                            if (depth == 0)
                            {
                                color = current.widthHint;
                                break;
                            }

                            --depth;
                            if (current.parent != null)
                            {
                                current = current.parent;
                                continue;
                            }

                            color = current.owner.foregroundColors[0];
                            break;
                        }

                        if (current.parent != null)
                        {
                            current = current.parent;
                        }
                        else
                        {
                            color = current.owner.foregroundColors[0];
                            break;
                        }
                    }
                }
                else if (edgeMode == 2)
                {
                    depth = 0;
                    LayoutNode current = this;

                    while (true)
                    {
                        if (this != current && current.hasRightLine)
                        {
                            ++depth;
                        }

                        if (current.bottomEdgeSet)
                        {
                            if (depth == 0)
                            {
                                color = current.heightHint;
                                break;
                            }

                            --depth;
                            if (current.parent != null)
                            {
                                current = current.parent;
                                continue;
                            }

                            color = current.owner.foregroundColors[2];
                            break;
                        }

                        if (current.parent != null)
                        {
                            current = current.parent;
                        }
                        else
                        {
                            color = current.owner.foregroundColors[2];
                            break;
                        }
                    }
                }
                else if (edgeMode == 1)
                {
                    depth = 0;
                    LayoutNode current = this;

                    while (true)
                    {
                        if (this != current && current.hasBottomLine)
                        {
                            ++depth;
                        }

                        if (current.topEdgeSet)
                        {
                            if (depth == 0)
                            {
                                color = current.maxHeight;
                                break;
                            }

                            --depth;
                            if (current.parent != null)
                            {
                                current = current.parent;
                                continue;
                            }

                            color = current.owner.foregroundColors[1];
                            break;
                        }

                        if (current.parent != null)
                        {
                            current = current.parent;
                        }
                        else
                        {
                            color = current.owner.foregroundColors[1];
                            break;
                        }
                    }
                }
                else if (edgeMode == 3)
                {
                    depth = 0;
                    LayoutNode current = this;

                    while (true)
                    {
                        if (this != current && current.rightEdgeSet)
                        {
                            ++depth;
                        }

                        if (current.hasEndEdge)
                        {
                            if (depth == 0)
                            {
                                color = current.endValue;
                                break;
                            }

                            --depth;
                            if (current.parent != null)
                            {
                                current = current.parent;
                                continue;
                            }

                            color = current.owner.foregroundColors[3];
                            break;
                        }

                        if (current.parent != null)
                        {
                            current = current.parent;
                        }
                        else
                        {
                            color = current.owner.foregroundColors[3];
                            break;
                        }
                    }
                }
                else
                {
                    // Other modes get colour 0, not an owner default.
                    color = 0;
                }

                g.setColor(color);
                g.drawString(text, bounds.x, bounds.y);
            }
            else if (alignment == 2)
            {
                // Offsets by the animation's left and top bounds so its bounding box, not its
                // origin, lands at the node position.
                border.drawAt(g, bounds.x - border.getBoundsLeft(), bounds.y - border.getBoundsTop());
            }
        }

        boolean underline;
        int depth = 0;
        LayoutNode node = this;

        // Underline spans are opened by hasTopLineSet with hasTopLine as value and closed by
        // hasBottomLineSet; with no open span it is off. This and the strike-through run for text,
        // images and animations alike.
        while (true)
        {
            if (this != node && node.hasBottomLineSet)
            {
                ++depth;
            }

            if (node.hasTopLineSet)
            {
                if (depth == 0)
                {
                    underline = node.hasTopLine;
                    break;
                }

                --depth;
                if (node.parent != null)
                {
                    node = node.parent;
                    continue;
                }

                underline = false;
                break;
            }

            if (node.parent != null)
            {
                node = node.parent;
            }
            else
            {
                underline = false;
                break;
            }
        }

        if (underline)
        {
            // Two pixels above the bottom of the bounds, in the colour last set on the context.
            int lineY = bounds.y + bounds.height - 2;
            g.drawLine(bounds.x, lineY, bounds.getRight(), lineY);
        }

        // Strike-through spans are opened by midLineSet with midLineVisible as value and closed by
        // hasMidLine; strikeThrough stays false when none is open.
        depth = 0;
        node = this;

        while (true)
        {
            if (this != node && node.hasMidLine)
            {
                ++depth;
            }

            if (node.midLineSet)
            {
                if (depth == 0)
                {
                    strikeThrough = node.midLineVisible;
                    break;
                }

                --depth;
                if (node.parent != null)
                {
                    node = node.parent;
                    continue;
                }

                break;
            }
            else
            {
                if (node.parent == null)
                {
                    break;
                }

                node = node.parent;
            }
        }

        if (strikeThrough)
        {
            // Vertical middle with integer division: y 20 and height 9 give 24.
            int lineY = bounds.y + bounds.height / 2;
            g.drawLine(bounds.x, lineY, bounds.getRight(), lineY);
        }
    }

    /**
     * Creates the next node with the same owner and links both ways; a node already in sibling is
     * replaced, not moved after the new one.
     */
    public final LayoutNode addSibling()
    {
        LayoutNode next = new LayoutNode(owner);
        sibling = next;
        next.parent = this;
        return next;
    }

    /**
     * Uses the nested-aware backward walk of setEdgeMode and reports whether a group start
     * encloses this node; a node that is itself a start counts.
     */
    public final boolean hasAncestorOfGroup()
    {
        int depth = 0;

        for (LayoutNode node = this; node != null; node = node.parent)
        {
            if (node != this && node.expanded)
            {
                ++depth;
            }

            if (node.rootFlag)
            {
                if (depth == 0)
                {
                    return true;
                }

                --depth;
            }
        }

        return false;
    }

    /**
     * Same walk, returning the enabled flag of the enclosing start, or false outside any group.
     */
    public final boolean isGroupEnabled()
    {
        int depth = 0;

        for (LayoutNode node = this; node != null; node = node.parent)
        {
            if (node != this && node.expanded)
            {
                ++depth;
            }

            if (node.rootFlag)
            {
                if (depth == 0)
                {
                    return node.enabled;
                }

                --depth;
            }
        }

        return false;
    }

    /**
     * Scans forward through sibling, starting after this node, for the next group start, ignoring
     * nesting; null when the chain ends first.
     */
    public final LayoutNode previousGroupNode()
    {
        LayoutNode node;
        for (node = sibling; node != null; node = node.sibling)
        {
            if (node.rootFlag)
            {
                return node;
            }
        }

        node = null;
        return node;
    }

    /**
     * Scans backward through parent, starting before this node, for the nearest group end; null
     * when there is none.
     */
    public final LayoutNode nextGroupNode()
    {
        LayoutNode node;
        for (node = parent; node != null; node = node.parent)
        {
            if (node.expanded)
            {
                return node;
            }
        }

        node = null;
        return node;
    }

    /**
     * Returns the title of the enclosing group start found by the nested-aware backward walk, or
     * null outside any group.
     */
    public final String getLabel()
    {
        int depth = 0;

        for (LayoutNode node = this; node != null; node = node.parent)
        {
            if (node != this && node.expanded)
            {
                ++depth;
            }

            if (node.rootFlag)
            {
                if (depth == 0)
                {
                    return node.title;
                }

                --depth;
            }
        }

        return null;
    }
}
