/*
 * Draws a track strip of 36-by-43 cells with a knob sprite at its bottom-right. Hovering the knob
 * flips open, and each later paint moves the track's y by speed until it reaches its open or
 * closed position. Hovering elsewhere while open and idle reports the cell under x through
 * repaintWith. Press, release and move report every event as unhandled. knobImage is shared with
 * MenuPanel.
 */
package com.melbelix.ui.widget;

import com.melbelix.ui.panel.MainPanel;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.ui.Component2;

public class SlideToggle extends Component2
{
    public static GameImage trackImage;
    public static GameImage knobImage;
    short slideY;
    final byte cellWidth;
    final byte cellHeight;
    private byte cells;
    public boolean open;
    boolean moving;
    byte speed;
    private short minX;
    private short minY;
    short offset;

    public SlideToggle() throws ClassNotFoundException {
        super(SlideToggle.class.hashCode());
        this.cellWidth = 36;
        this.cellHeight = 43;
        this.cells = 8;
        this.open = true;
        this.moving = false;
        this.speed = 6;

        if (SlideToggle.trackImage == null) {
            SlideToggle.trackImage = MainPanel.loadImage(-639733154);
        }
        if (SlideToggle.knobImage == null) {
            SlideToggle.knobImage = MainPanel.loadImage(1957543566);
        }

        // The width starts at the engine width minus 150 and shrinks when the cells fit. For
        // example, 480 gives 330; with a knob image 30 high, 8*36 + 30 = 318 < 330, so the width
        // becomes 7*36 + 35 = 287.
        int width = GameEngine.getInstance().getWidth() - 150;
        if (this.cells * 36 + SlideToggle.knobImage.getHeight() < width) {
            width = (this.cells - 1) * 36 + (SlideToggle.knobImage.getHeight() + 5);
        }
        this.minimumSize.cellX = (short)width;
        this.minimumSize.cellY = (short)SlideToggle.trackImage.getWidth();
        // minX and minY are the top-left of the knob hit box, one cell in from the right and
        // bottom edges; the knob draws 5 and 10 pixels further in.
        this.minX = (short)(width - 36);

        this.minY = (short)(this.minimumSize.cellY - 43);
        this.offset = 0;
    }



    @Override
    public final void paintChild(final Component2 child, final GraphicsContext g) {
        super.paintChild(child, g);
        // The track also draws while moving, so the closing slide stays visible.
        if ((SlideToggle.trackImage != null && this.open) || this.moving) {
            g.drawImageTransformed(SlideToggle.trackImage, 0, 0, this.cells * 36, 0x2B, 0, this.offset, this.slideY, 0);
        }
        if (SlideToggle.knobImage != null) {
            g.drawImageTransformed(SlideToggle.knobImage, this.open ? 30 : 0, 0, 30, 30, 0, this.minX + 5, this.minY + 10, 0);
        }
        // Slide the track towards its open or closed position
        if (this.moving) {
            if (this.open) {
                // Opening moves up until the track's top is 43 above the bottom; closing moves
                // down to height, fully below. Each step ends with a clamp that stops the motion.
                this.slideY -= this.speed;
                if (this.slideY < this.height - 43) {
                    this.slideY = (short)(this.height - 43);
                    this.moving = false;
                }
            }
            else {
                this.slideY += this.speed;
                if (this.slideY > this.height) {
                    this.slideY = this.height;
                    this.moving = false;
                }
            }
        }
    }

    @Override
    public final boolean onPress(final int x, final int y) {
        super.onPress(x, y);
        return false;
    }

    @Override
    public final boolean onRelease(final int x, final int y) {
        super.onRelease(x, y);
        return false;
    }

    @Override
    public final boolean onMove(final int x, final int y) {
        super.onMove(x, y);
        return false;
    }

    @Override
    public final boolean onHover(final int x, final int y) {
        super.onHover(x, y);
        // The hit box runs from (minX, minY) to the component's width and height, exclusive.
        if (x > this.minX && x < this.width && y > this.minY && y < this.height) {
            this.open = !this.open;
            this.moving = true;
            this.repaintWith(7141);
        }
        else {
            if (!this.open || this.moving) {
                return false;
            }
            // x / 36 is the cell index: x = 80 gives cell 2 and code 7144. A knob toggle sends
            // 7141 instead.
            this.repaintWith(x / 36 + 7142);
        }
        return true;
    }

    static {
        SlideToggle.trackImage = null;
        SlideToggle.knobImage = null;
    }
}
