/*
 * Draws a panel image with items placed at free coordinates, each holding a label, a position and
 * a count, and moves a selection through them with keys and pointer hover. Shared images, the
 * selection animation and the digit rectangles are loaded once in the static initializer.
 * Per-instance items live in four parallel arrays that addItem grows in blocks of seven, with
 * itemCount telling how many entries are filled. setLabelCount updates a count by label,
 * paintChild draws a count badge only for counts above zero, and the animation is drawn at the
 * selected item's position. When GameClient.verbose is set, the panel image is skipped and each
 * item is drawn with connecting lines and its label.
 */
package com.melbelix.ui.widget;

import com.melbelix.client.GameClient;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.util.Rect2;

public final class LabeledIconList extends Component2 implements VisibilityListener {
    /**
     * Used by drawCount as the digit sheet; slotRects cuts it into ten cells of 9 by 11 pixels.
     */
    private static GameImage frameImage = null;
    private static GameImage iconImage = null;
    /**
     * slotRects[d] is the cell for digit d, at x = d * 9, so digit 7 reads the 9 by 11 area that
     * starts at x 63.
     */
    private static Rect2[] slotRects = null;
    private static AnimPlayer effectAnim = null;
    /**
     * Panel image per constructor index; an index past the end falls back to entry 0.
     */
    private static int[] imageIds;
    /**
     * The four item arrays share length and index. Unused tail entries hold "", -1, -1 and 0.
     */
    private int[] itemX;
    private int[] itemY;
    private String[] itemLabels;
    private int[] itemCounts;
    private GameImage panelImage = null;
    /**
     * Value passed to repaintWith when the selected item is confirmed, either by key 15 or by
     * hovering the item that is already selected.
     */
    private int defaultSelection = 9999999;
    /**
     * Number of filled entries, which is also the index that the next addItem writes.
     */
    private byte itemCount = 0;
    private byte selectedIndex = 0;
    static {
        LabeledIconList.frameImage = null;
        LabeledIconList.iconImage = null;
        LabeledIconList.slotRects = null;
        LabeledIconList.frameImage = ResourceManager.getInstance().getImage(495334368);
        LabeledIconList.iconImage = ResourceManager.getInstance().getImage(1567488580);
        LabeledIconList.effectAnim = AnimPlayer.createPlayer(-1619809172);
        LabeledIconList.effectAnim.playSequenceNow(0);
        LabeledIconList.effectAnim.scheduleLoad();
        LabeledIconList.effectAnim.play();
        LabeledIconList.imageIds = new int[4];
        LabeledIconList.imageIds[0] = 949369958;
        LabeledIconList.imageIds[1] = -126050214;
        LabeledIconList.imageIds[2] = 1451526321;
        LabeledIconList.imageIds[3] = 1238720841;
        LabeledIconList.slotRects = new Rect2[10];
        int i = 0;
        while (i < 10) {
            // Ten digit cells side by side, each 9 wide and 11 tall.
            LabeledIconList.slotRects[i] = new Rect2(i * 9, 0, 9, 11);
            ++i;
        }
    }

    public LabeledIconList(int index) {
        super(0);
        this.setVisibilityListener(this);
        this.setActive(true);
        // Indexes past the end of imageIds fall back to the first panel image.
        if (index >= LabeledIconList.imageIds.length) {
            index = 0;
        }
        if (!GameClient.verbose) {
            // Outside verbose mode, the minimum size follows the panel image; if the image is not
            // found, the minimum size is left unchanged.
            this.panelImage = ResourceManager.getInstance().getImage(LabeledIconList.imageIds[index]);
            if (this.panelImage != null) {
                this.minimumSize.cellX = (short)this.panelImage.getHeight();
                this.minimumSize.cellY = (short)this.panelImage.getWidth();
            }
        }
        else {
            // Verbose mode uses a fixed width of 200 and the full engine height.
            this.minimumSize.cellX = 200;
            this.minimumSize.cellY = (short)GameEngine.getInstance().getHeight();
        }
    }
    
    /**
     * Draws a count centred on (canvasX, canvasY) from the digit cells. One digit is centred on
     * both axes. For two digits, the tens cell ends one pixel right of canvasX and the ones cell
     * starts at canvasX - 2: 47 draws cell 4 at canvasX - 8 and cell 7 at canvasX - 2. Callers
     * pass only counts above zero, and counts must stay below 100 because the tens digit indexes
     * the ten cells.
     */
    private static void drawCount(final GraphicsContext g, final int numerals, final int canvasX, final int canvasY) {
        if (numerals < 10) {
            g.drawImageTransformed(LabeledIconList.frameImage, LabeledIconList.slotRects[numerals].x, LabeledIconList.slotRects[numerals].y, LabeledIconList.slotRects[numerals].width, LabeledIconList.slotRects[numerals].height, 0, canvasX - (LabeledIconList.slotRects[numerals].width >> 1), canvasY - (LabeledIconList.slotRects[numerals].height >> 1), 0);
        }
        else {
            final int tensPlane = numerals / 10;
            final int onesPlane = numerals % 10;
            g.drawImageTransformed(LabeledIconList.frameImage, LabeledIconList.slotRects[tensPlane].x, LabeledIconList.slotRects[tensPlane].y, LabeledIconList.slotRects[tensPlane].width, LabeledIconList.slotRects[tensPlane].height, 0, canvasX - LabeledIconList.slotRects[tensPlane].width + 1, canvasY - (LabeledIconList.slotRects[tensPlane].height >> 1), 0);
            g.drawImageTransformed(LabeledIconList.frameImage, LabeledIconList.slotRects[onesPlane].x, LabeledIconList.slotRects[onesPlane].y, LabeledIconList.slotRects[onesPlane].width, LabeledIconList.slotRects[onesPlane].height, 0, canvasX - 2, canvasY - (LabeledIconList.slotRects[onesPlane].height >> 1), 0);
        }
    }
    
    /**
     * Steps back, wrapping from 0 to itemCount - 1. Only a step that does not wrap calls
     * canFocusPrevious.
     */
    private void moveUp() {
        --this.selectedIndex;
        if (this.selectedIndex < 0) {
            this.selectedIndex = (byte)(this.itemCount - 1);
        }
        else {
            this.canFocusPrevious();
        }
    }
    
    /**
     * Steps forward, wrapping from the last filled item back to 0.
     */
    private void moveDown() {
        if (this.selectedIndex < this.itemCount - 1) {
            ++this.selectedIndex;
        }
        else {
            this.selectedIndex = 0;
        }
    }
    
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }
    
    @Override
    public final void paintChild(final Component2 child, final GraphicsContext g) {
        int i = 0;
        if (this.panelImage != null) {
            // The panel image is drawn first, at the origin, so that items paint over it.
            g.drawImage(this.panelImage, 0, 0, 0);
        }
        // Nothing item-related is drawn until addItem has created the arrays.
        if (this.itemX != null) {
            if (GameClient.verbose) {
                // Verbose mode connects the item positions and shows every label
                int j = 1;
                while (j < this.itemX.length) {
                    g.setColor(16711680);
                    g.drawLine(this.itemX[j - 1], this.itemY[j - 1], this.itemX[j], this.itemY[j]);
                    ++j;
                }
                for (int k = 0; k < this.itemX.length; ++k) {
                    // The icon sheet holds two halves side by side. Every item gets the second
                    // half, and an item with a count above zero also gets the first half drawn
                    // over it, plus the count.
                    g.drawImageTransformed(LabeledIconList.iconImage, LabeledIconList.iconImage.getHeight() >> 1, 0, LabeledIconList.iconImage.getHeight() >> 1, LabeledIconList.iconImage.getWidth(), 0, this.itemX[k] - (LabeledIconList.iconImage.getHeight() / 4), this.itemY[k] - (LabeledIconList.iconImage.getWidth() / 2), 0);
                    if (this.itemCounts[k] > 0) {
                        g.drawImageTransformed(LabeledIconList.iconImage, 0, 0, LabeledIconList.iconImage.getHeight() / 2, LabeledIconList.iconImage.getWidth(), 0, this.itemX[k] - (LabeledIconList.iconImage.getHeight() / 4), this.itemY[k] - (LabeledIconList.iconImage.getWidth() / 2), 0);
                        drawCount(g, this.itemCounts[k], this.itemX[k], this.itemY[k]);
                    }
                    g.setColor(16777215);
                    // The label is placed to the right of the icon and raised, offset by a quarter
                    // of the icon's size.
                    g.drawString(this.itemLabels[k], this.itemX[k] + LabeledIconList.iconImage.getHeight() / 4, this.itemY[k] - LabeledIconList.iconImage.getWidth() / 4);
                }
            }
            else {
                while (i < this.itemX.length) {
                    // Outside verbose mode, only items with a count above zero are drawn.
                    if (this.itemCounts[i] > 0) {
                        g.drawImage(LabeledIconList.iconImage, this.itemX[i], this.itemY[i], 3);
                        drawCount(g, this.itemCounts[i], this.itemX[i], this.itemY[i]);
                    }
                    ++i;
                }
            }
            if (LabeledIconList.effectAnim != null) {
                // The animation indexes the arrays with selectedIndex directly, so selectedIndex
                // must stay within itemX.
                LabeledIconList.effectAnim.drawAt(g, this.itemX[this.selectedIndex], this.itemY[this.selectedIndex]);
            }
        }
    }
    
    /**
     * Sets the count of the first item whose label equals labelKey. A null or unknown label
     * changes nothing.
     */
    public final void setLabelCount(final String labelKey, final int countValue) {
        if (labelKey != null) {
            int pos = -1;
            if (this.itemLabels != null) {
                int i = 0;
                while (i < this.itemLabels.length) {
                    if (this.itemLabels[i].equals(labelKey)) {
                        pos = i;
                        break;
                    }
                    ++i;
                }
            }
            if (pos != -1) {
                this.itemCounts[pos] = countValue;
            }
        }
    }
    
    public final void addItem(final String labelKey, final int posX, final int posY, final int countValue) {
        // The first call allocates seven entries and fills them with the defaults "", -1, -1 and
        // 0.
        if (this.itemLabels == null) {
            this.itemLabels = new String[7];
            this.itemX = new int[7];
            this.itemY = new int[7];
            this.itemCounts = new int[7];
            for (int i = 0; i < 7; ++i) {
                this.itemLabels[i] = "";
                this.itemX[i] = -1;
                this.itemY[i] = -1;
                this.itemCounts[i] = 0;
            }
        }
        else if (this.itemCount >= this.itemLabels.length) {
            final String[] labels = new String[this.itemLabels.length + 7];
            final int[] xPos = new int[this.itemX.length + 7];
            final int[] yPos = new int[this.itemY.length + 7];
            final int[] counts = new int[this.itemCounts.length + 7];
            for (int i = 0; i < labels.length; ++i) {
                if (i >= this.itemLabels.length) {
                    labels[i] = "";
                    xPos[i] = -1;
                    yPos[i] = -1;
                    counts[i] = 0;
                }
                else {
                    labels[i] = this.itemLabels[i];
                    xPos[i] = this.itemX[i];
                    yPos[i] = this.itemY[i];
                    counts[i] = this.itemCounts[i];
                }
            }
            this.itemLabels = labels;
            this.itemX = xPos;
            this.itemY = yPos;
            this.itemCounts = counts;
        }
        this.itemLabels[this.itemCount] = labelKey;
        this.itemX[this.itemCount] = posX;
        this.itemY[this.itemCount] = posY;
        this.itemCounts[this.itemCount] = countValue;
        ++this.itemCount;
    }
    
    @Override
    public final boolean isReleased(final byte keyCode) {
        boolean handled = true;
        // Key 15 confirms the selection, keys 16 and 17 move up, and keys 18 and 19 move down.
        // Other keys go to the superclass.
        if (keyCode == 15) {
            this.repaintWith(this.defaultSelection);
        }
        else if (keyCode == 17) {
            this.moveUp();
        }
        else if (keyCode == 18) {
            this.moveDown();
        }
        else if (keyCode == 16) {
            this.moveUp();
        }
        else if (keyCode == 19) {
            this.moveDown();
        }
        else {
            handled = super.isReleased(keyCode);
        }
        return handled;
    }
    
    /**
     * Visibility callbacks need no work here.
     */
    @Override
    public final void show(final Component2 fadeComponent) {
    }
    
    @Override
    public final boolean isHeld(final byte keyCode) {
        return super.isHeld(keyCode);
    }
    
    @Override
    public final void hide(final Component2 fadeComponent) {
    }
    
    @Override
    public final boolean onHover(final int x, final int y) {
        boolean handled = false;
        // The first hover on a list that does not own focus only calls isFocusedVisible and
        // reports the event handled. Item hit-testing starts once the list owns focus.
        if (!this.isFocusOwner()) {
            this.isFocusedVisible();
            handled = true;
        }
        else {
            byte hitIndex = -1;
            if (this.itemLabels != null && this.itemLabels[0] != null) {
                // One rectangle is reused for each item, centred on the item's position with the
                // icon's size. All edges count as inside.
                final Rect2 r = new Rect2();
                // Only filled items are tested, and the first hit wins.
                for (byte i = 0; i < this.itemCount; ++i) {
                    if (this.itemX != null && i < this.itemX.length) {
                        final int buttonWidth = LabeledIconList.iconImage.getHeight();
                        final int buttonHeight = LabeledIconList.iconImage.getWidth();
                        r.x = this.itemX[i] - buttonWidth / 2;
                        r.y = this.itemY[i] - buttonHeight / 2;
                        r.width = buttonWidth;
                        r.height = buttonHeight;
                    }
                    if (x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height) {
                        hitIndex = i;
                        break;
                    }
                }
                if (hitIndex != -1) {
                    // Hovering the item that is already selected confirms it; hovering any other
                    // item only selects it.
                    if (this.selectedIndex == hitIndex) {
                        this.repaintWith(this.defaultSelection);
                    }
                    else {
                        this.selectedIndex = hitIndex;
                    }
                    handled = true;
                }
            }
            // Hovers that hit no item go to the superclass.
            if (!handled) {
                handled = super.onHover(x, y);
            }
        }
        return handled;
    }
}
