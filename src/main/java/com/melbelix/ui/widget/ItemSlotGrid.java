/*
 * Draws a row or column of fixed 38-pixel item slots separated by gaps, shows a page of item
 * images in them, and tracks one selected slot through key releases and pointer moves. Images are
 * stored sparsely by slot id in itemImages. A parallel slotRects array can name a sub-rectangle of
 * an image to draw, and paintChild maps each visible slot to the id pageIndex * slotCount + slot.
 * One selection animation, held in a static field and shared by every instance, is drawn below the
 * selected slot only while the grid is focused and is the focused component. Orientation 0 lays
 * the slots out horizontally and 1 vertically, and setSize recomputes the minimum size for the
 * current orientation.
 */
package com.melbelix.ui.widget;

import com.melbelix.ItemTooltipHelper;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.alveza.util.Rect2;

public final class ItemSlotGrid extends Component2 {
    /**
     * Created by the first grid constructed and reused by later ones, because the constructor
     * builds it only while it is still null.
     */
    public static AnimPlayer selectionEffect = null;
    private int drawX;
    private int drawY;
    /**
     * Index within the current page. The key handler wraps it within 0..slotCount-1, and onMove
     * sets it to the slot that was hit.
     */
    private int selectedSlot;
    /**
     * Page of item ids being drawn: on page p, slot s shows item id p * slotCount + s.
     */
    private byte pageIndex;
    /**
     * Sparse storage that setSlotImage grows on demand, where a null entry is an empty slot.
     * slotRects is always allocated, grown and cleared together with this array, so both have the
     * same length.
     */
    private GameImage[] itemImages;
    private Rect2[] slotRects;
    private boolean focused = false;
    private byte orientation = 0;
    private byte slotCount = 8;
    private byte slotGap = 2;

    public ItemSlotGrid() {
        super(0);
        if (ItemSlotGrid.selectionEffect == null) {
            ItemSlotGrid.selectionEffect = AnimPlayer.createPlayer(1810920270);
            ItemSlotGrid.selectionEffect.scheduleLoad();
            ItemSlotGrid.selectionEffect.playSequenceNow(0);
            ItemSlotGrid.selectionEffect.play();
        }
        // Horizontal minimum size: 8 slots times (gap 2 + 38) gives 320 pixels wide and one slot
        // tall.
        this.minimumSize.cellX = (short)((this.slotGap + 38) * 8);
        this.minimumSize.cellY = 38;
    }

    public final void clearSlot(final int slotId) {
        // Out-of-range ids, and calls made before any image exists, are ignored. The arrays are
        // never shrunk.
        if (this.itemImages != null && slotId >= 0 && slotId < this.itemImages.length) {
            this.itemImages[slotId] = null;
            this.slotRects[slotId] = null;
        }
    }

    public final void setSlotImage(final GameImage image, final int slotId) {
        // Negative ids are ignored. The first call sizes both arrays to slotId + 1, and a larger
        // id later copies both into arrays of exactly slotId + 1, so ids 0, 5 and 2 in turn give
        // lengths 1, 6 and 6.
        if (slotId >= 0) {
            if (this.itemImages == null) {
                this.itemImages = new GameImage[slotId + 1];
                this.slotRects = new Rect2[slotId + 1];
            }
            else if (slotId >= this.itemImages.length) {
                final GameImage[] replica = new GameImage[slotId + 1];
                final Rect2[] replicaSource = new Rect2[slotId + 1];
                System.arraycopy(this.itemImages, 0, replica, 0, this.itemImages.length);
                System.arraycopy(this.slotRects, 0, replicaSource, 0, this.slotRects.length);
                replica[slotId] = image;
                // Storing an image always clears any sub-rectangle for that slot, so the whole
                // image is drawn.
                replicaSource[slotId] = null;
                this.itemImages = replica;
                this.slotRects = replicaSource;
                return;
            }
            this.itemImages[slotId] = image;
            this.slotRects[slotId] = null;
        }
    }

    @Override
    public final void paintChild(final Component2 component2Id, final GraphicsContext g) {
        for (int slot = 0; slot < this.slotCount; ++slot) {
            if (this.orientation == 0) {
                // Horizontal slot origin: with gap 2, slot 3 starts at x = 2 + 40 * 3 = 122 and y
                // = 2.
                this.drawX = this.slotGap + (this.slotGap + 38) * slot;
                this.drawY = this.slotGap;
            }
            else if (this.orientation == 1) {
                this.drawX = this.slotGap;
                this.drawY = this.slotGap + (this.slotGap + 38) * slot;
            }
            // The empty slot frame is drawn under every slot, whether or not the slot holds an
            // image.
            g.drawImageTransformed(ItemTooltipHelper.altDigitImages[0], 0, 0, 38, 38, 0, this.drawX, this.drawY, 0);
            final int j = this.pageIndex * this.slotCount + slot;
            // Ids past the end of the array, or with no image, leave the slot showing only its
            // frame.
            if (this.itemImages != null && j < this.itemImages.length && this.itemImages[j] != null) {
                if (this.slotRects[j] == null) {
                    // Without a sub-rectangle, the full image is centred in the 38-pixel cell by
                    // shifting it half the leftover space (>> 1).
                    g.drawImage(this.itemImages[j], this.drawX + (38 - this.itemImages[j].getHeight() >> 1), this.drawY + (38 - this.itemImages[j].getWidth() >> 1), 0);
                }
                else {
                    // A sub-rectangle is centred by its own size: a rectangle 20 wide sits at
                    // drawX + 9.
                    g.drawImageTransformed(this.itemImages[j], this.slotRects[j].x, this.slotRects[j].y, this.slotRects[j].width, this.slotRects[j].height, 0, this.drawX + (38 - this.slotRects[j].width >> 1), this.drawY + (38 - this.slotRects[j].height >> 1), 0);
                }
            }
        }
        // The selection is drawn only when the focused flag is set and the mode manager reports
        // this grid as the focused component.
        if (selectionEffect != null && this.focused) {
            int xIndent = 0;
            int yIndent = 0;
            if (this.orientation == 0) {
                xIndent = this.slotGap + this.selectedSlot * (this.slotGap + 38);
                yIndent = this.slotGap;
            }
            else if (this.orientation == 1) {
                xIndent = this.slotGap;
                yIndent = this.slotGap + this.selectedSlot * (this.slotGap + 38);
            }
            if (ModeManager.getFocusedComponent() == this) {
                // Anchored at the slot's horizontal centre (offset 19) and 42 pixels below the
                // slot's top, just past the 38-pixel cell.
                ItemSlotGrid.selectionEffect.drawAt(g, xIndent + 38 / 2, yIndent + 42);
            }
        }
    }

    @Override
    public final boolean isReleased(final byte keyCode) {
        boolean handled = true;
        if (keyCode == 18 || keyCode == 19) {
            // Key codes 18 and 19 step to the next slot, wrapping from slotCount - 1 back to 0.
            this.selectedSlot = ((this.selectedSlot + 1 >= this.slotCount) ? 0 : (this.selectedSlot + 1));
        }
        else if (keyCode == 17 || keyCode == 16) {
            // Key codes 16 and 17 step back, wrapping from 0 to slotCount - 1, which is 7 with the
            // default count.
            this.selectedSlot = ((this.selectedSlot - 1 < 0) ? (this.slotCount - 1) : (this.selectedSlot - 1));
        }
        else if (keyCode == 15) {
            this.repaintWith(3110);
        }
        else {
            // Any other key goes to the superclass, and its result is returned.
            handled = super.isReleased(keyCode);
        }
        return handled;
    }

    public final void clearSlots() {
        // After this, paintChild draws only the empty frames until setSlotImage is called again.
        this.itemImages = null;
        this.slotRects = null;
    }

    @Override
    public final boolean onMove(final int mouseX, final int mouseY) {
        boolean hit = false;
        int curCellX = 0;
        int curCellY = 0;
        int slot = 0;
        while (slot < this.slotCount) {
            if (this.orientation == 0) {
                // Hit cells start at slot * 40 with no leading gap and span 38 pixels across and
                // 39 down. The first cell hit wins because of the break.
                curCellX = slot * (this.slotGap + 38);
                curCellY = 0;
            }
            else if (this.orientation == 1) {
                curCellX = 0;
                curCellY = slot * (this.slotGap + 38);
            }
            if (mouseX >= curCellX && mouseX < curCellX + 38 && mouseY >= curCellY && mouseY < curCellY + 39) {
                // While unfocused, a hit selects the slot and calls repaintWith(3110). While
                // focused, hitting the already selected slot calls repaintWith(3110), and hitting
                // any other slot only moves the selection.
                if (!this.focused) {
                    this.selectedSlot = slot;
                    this.repaintWith(3110);
                }
                else if (this.selectedSlot == slot) {
                    this.repaintWith(3110);
                }
                else {
                    this.selectedSlot = slot;
                }
                hit = true;
                break;
            }
            ++slot;
        }
        boolean handled = true;
        // Misses are passed to the superclass. A hit while focused calls isFocusedVisible.
        if (!hit) {
            handled = super.onMove(mouseX, mouseY);
        }
        else if (this.focused) {
            this.isFocusedVisible();
        }
        return handled;
    }

    public final int getSelectedSlot() {
        return this.selectedSlot;
    }

    @Override
    public final void setSize(final int cellWidth, final int cellHeight) {
        super.setSize(cellWidth, cellHeight);
        if (this.orientation == 0) {
            // Same formula as in the constructor. The vertical layout swaps the axes, giving 38
            // wide by 320 tall with the defaults.
            this.minimumSize.cellX = (short)(this.slotCount * (this.slotGap + 38));
            this.minimumSize.cellY = 38;
        }
        else if (this.orientation == 1) {
            this.minimumSize.cellX = 38;
            this.minimumSize.cellY = (short)(this.slotCount * (this.slotGap + 38));
        }
    }
}
