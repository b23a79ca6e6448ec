/*
 * Draws a panel that, in mode 0, slides a background image up or down under a knob and lights a
 * thumb image along each of its four edges as the pointer nears them. In any other mode it draws
 * one region of a supplied image, or blinks a second region. The constructor computes the
 * edge-zone bounds from the image sizes. onPress and onMove set or clear hoverBits and send a
 * repaintWith code on each change, and onHover either toggles the slide or clears all bits.
 * paintChild draws, then advances the slide one step per call, and slideState gates every mode-0
 * input path, so zone bits change only while it is 0.
 */
package com.melbelix.ui.widget;

import com.melbelix.ui.panel.MainPanel;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.util.Rect2;

public class MenuPanel extends Component2
{
    private GameImage background;
    private GameImage thumb;
    /**
     * Vertical offset of the background in mode 0; paintChild moves it 10 per call and keeps it
     * between 0 and getHeight().
     */
    private short scroll;
    /**
     * The four hot fields bound the edge zones in mode 0; in other modes, after onRankListLoaded,
     * paintChild passes them to drawImageTransformed for the resting image.
     */
    private short hotRight;
    private short hotBottom;
    private short hotLeft;
    private short hotTop;
    /**
     * Zero selects the sliding edge-zone behaviour; it is set from the constructor's type after
     * the image setup, which runs only for type 0.
     */
    byte mode;
    /**
     * In mode 0, slideState is 0 idle and shown, 1 sliding up, 2 hidden, 3 sliding down. Zone
     * handling runs only at 0.
     */
    byte slideState;
    /**
     * Created by onRankListLoaded; until then the blink branch of paintChild draws nothing.
     */
    private Rect2 viewRect;
    /**
     * Passed to repaintWith by onHover outside mode 0; it stays 0 until onTick sets it.
     */
    int cursorCode;
    /**
     * Shared by two modes: in mode 0 it holds the knob's offset and the top of the knob hit strip,
     * and in other modes it counts paints for the blink.
     */
    int timer;
    // One bit per hovered edge region: top, left, bottom, right
    private byte hoverBits;

    public MenuPanel(final int type) {
        // classKey is assigned in the static block, which runs when the class initialises and so
        // before any constructor.
        super(MenuPanel.classKey);

        this.background = null;
        this.thumb = null;
        this.hotRight = 0;
        this.hotBottom = 0;
        this.hotLeft = 0;
        this.hotTop = 0;
        this.mode = 0;
        this.slideState = 0;
        this.cursorCode = 0;
        this.timer = 0;
        this.hoverBits = 0;

        // Only type 0 loads images and sizes the component; other types keep null images until
        // onRankListLoaded supplies one.
        if (type == 0) {
            this.background = ResourceManager.getInstance().getImage(1723272972);
            this.thumb = ResourceManager.getInstance().getImage(689766830);
            this.setSize(this.background.getHeight(), this.background.getWidth());
            this.minimumSize.cellX = (short)this.background.getHeight();
            this.minimumSize.cellY = (short)this.background.getWidth();
            // Subtraction binds tighter than the shift, so this centres the thumb: a background
            // height of 100 and a thumb width of 20 give (100 - 20) >> 1 = 40.
            this.hotLeft = (short)(this.background.getHeight() - this.thumb.getWidth() >> 1);
            this.hotTop = (short)(this.background.getWidth() - this.thumb.getWidth() >> 1);
            this.hotRight = (short)(this.hotLeft + this.thumb.getHeight());
            this.hotBottom = (short)(this.hotTop + this.thumb.getWidth());

            // The knob image is a static on SlideToggle shared by every instance, loaded only by
            // the first constructor that finds it null.
            if (SlideToggle.knobImage == null) {
                SlideToggle.knobImage = MainPanel.loadImage(1957543566);
            }

            // With a background width of 120 and a knob width of 30, timer is 90, which puts the
            // knob at the far end.
            this.timer = this.background.getWidth() - SlideToggle.knobImage.getWidth();
        }

        this.mode = (byte)type;
    }

    public final void setState(final int state) {
        this.slideState = (byte)state;
    }

    /**
     * Switches to fixed coordinates: the hot fields and viewRect take constants, and minimumSize
     * takes the same 0x24 by 0x2b extent as both.
     */
    public final void onRankListLoaded(final GameImage bg) {
        this.background = bg;
        this.hotLeft = 0x120;
        this.hotTop = 0;
        this.hotRight = 0x24;
        this.hotBottom = 0x2b;

        // Reuses the existing rectangle on repeated calls.
        if (this.viewRect == null) {
            this.viewRect = new Rect2();
        }

        this.viewRect.x = 0x144;
        this.viewRect.y = 0;
        this.viewRect.width = 0x24;
        this.viewRect.height = 0x2b;
        this.minimumSize.cellX = 0x24;
        this.minimumSize.cellY = 0x2b;
    }

    @Override
    public final void paintChild(final Component2 child, final GraphicsContext g) {
        // The superclass paints first, so everything below draws over it.
        super.paintChild(child, g);

        if (mode == 0) {
            if (background != null) {
                g.drawImage(background, 0, scroll, 0);
            }

            if (thumb != null) {
                // Each set hover bit draws the thumb at its own edge, each with its own transform
                // argument.
                if ((hoverBits & 1) == 1) {
                    g.drawImageAlpha(thumb, hotLeft, 0, 6);
                }
                if ((hoverBits >> 1 & 1) == 1) {
                    g.drawImageAlpha(thumb, 0, hotTop, 2);
                }
                if ((hoverBits >> 2 & 1) == 1) {
                    g.drawImageAlpha(thumb, hotLeft, height - thumb.getHeight(), 5);
                }
                if ((hoverBits >> 3 & 1) == 1) {
                    g.drawImageAlpha(thumb, background.getHeight() - thumb.getHeight(), hotTop, 0);
                }
            }
            if (SlideToggle.knobImage != null) {
                // Source x 30 picks the second 30x30 knob frame only while idle at state 0; every
                // other state shows the first frame.
                g.drawImageTransformed(SlideToggle.knobImage, (slideState == 0) ? 30 : 0, 0, 30, 30, 0, 0, timer, 0);
            }
            // The slide moves one 10-pixel step per paint, so its speed follows the repaint rate;
            // overshoot is clamped, e.g. scroll 4 becomes -6 and is reset to 0 with state 0.
            if (slideState == 1) {
                scroll -= 10;
                if (scroll < 0) {
                    this.scroll = 0;
                    this.slideState = 0;
                }
            }
            else if (slideState == 3) {
                scroll += 10;
                // With height 95 and scroll 90, the step gives 100, which is clamped to 95 with
                // state 2.
                if (scroll > getHeight()) {
                    this.scroll = (short)getHeight();
                    this.slideState = 2;
                }
            }
        }
        else if (slideState == 0) {
            // The resting image in a non-zero mode uses the hot fields as set by onRankListLoaded.
            g.drawImageTransformed(background, hotLeft, hotTop, hotRight, hotBottom, 0, 0, 0, 0);
        }
        else {
            // Blink: visible for part of each cycle
            ++timer;
            if (timer > 0 && timer < 0x19 && viewRect != null) {
                g.drawImageTransformed(background, viewRect.x, viewRect.y, viewRect.width, viewRect.height, 0, 0, 0, 0);
            }
            if (timer > 0x23) {
                timer = 0;
            }
        }
    }

    @Override
    public final boolean onPress(final int x, final int y) {
        // Outside mode 0 the superclass result is returned unchanged.
        boolean handled = super.onPress(x, y);
        if (mode == 0) {
            // While sliding or hidden, the zones are ignored and the press is reported unhandled,
            // whatever the superclass said.
            if (slideState != 0) {
                handled = false;
            }
            else {
                // The four tests are independent, so a point in overlapping zones sets several
                // bits; each bit sends its enter code once on entry and its leave code, four
                // higher, once on exit.
                if (x > hotLeft && x < hotRight && y > 0 && y < hotTop) {
                    if ((hoverBits & 0x1) != 1) {
                        this.repaintWith(12420);
                        hoverBits |= 1;
                    }
                }
                else if ((hoverBits & 1) == 0x1) {
                    hoverBits &= ~1;
                    this.repaintWith(12424);
                }

                if (x > 0 && x < hotLeft && y > hotTop && y < hotBottom) {
                    if ((hoverBits >> 1 & 0x1) != 1) {
                        this.repaintWith(12421);
                        hoverBits |= 2;
                    }
                }
                else if ((hoverBits >> 1 & 0x1) == 0x1) {
                    hoverBits &= ~2;
                    this.repaintWith(12425);
                }

                // The bottom zone has no lower y limit and the right zone below has no right x
                // limit, so both run to the component's edge.
                if (x > hotLeft && x < hotRight && y > hotBottom) {
                    if ((hoverBits >> 2 & 0x1) != 1) {
                        this.repaintWith(12422);
                        hoverBits |= 4;
                    }
                }
                else if ((hoverBits >> 2 & 0x1) == 0x1) {
                    hoverBits &= ~4;
                    this.repaintWith(12426);
                }

                if (x > hotRight && y > hotTop && y < hotBottom) {
                    if ((hoverBits >> 3 & 0x1) != 1) {
                        this.repaintWith(12423);
                        hoverBits |= 8;
                    }
                }
                else if ((hoverBits >> 3 & 0x1) == 0x1) {
                    hoverBits &= ~8;
                    this.repaintWith(12427);
                }
                // Reported handled even when no bit changed.
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Sets the code that onHover sends in modes other than 0; the value is fixed, so repeated
     * calls change nothing.
     */
    public final void onTick() {
        cursorCode = 10020;
    }

    @Override
    public final boolean onMove(final int x, final int y) {
        boolean handled = super.onMove(x, y);
        if (mode == 0) {
            if (slideState != 0) {
                handled = false;
            }
            else {
                // Same zones as onPress but widened by 10 on each bounded side: with hotLeft 40
                // and hotRight 60, a press needs 40 < x < 60, while a move accepts 30 < x < 70.
                if (x > hotLeft - 10 && x < hotRight + 10 && y > 0 && y < hotTop + 10) {
                    if ((hoverBits & 0x1) != 1) {
                        this.repaintWith(12420);
                        hoverBits |= 1;
                    }
                }
                else if ((hoverBits & 1) == 0x1) {
                    hoverBits &= ~1;
                    this.repaintWith(12424);
                }

                if (x > 0 && x < hotLeft + 10 && y > hotTop - 10 && y < hotBottom + 10) {
                    if ((hoverBits >> 1 & 0x1) != 1) {
                        this.repaintWith(12421);
                        hoverBits |= 2;
                    }
                }
                else if ((hoverBits >> 1 & 0x1) == 0x1) {
                    hoverBits &= ~2;
                    this.repaintWith(12425);
                }

                if (x > hotLeft - 10 && x < hotRight + 10 && y > hotBottom - 10) {
                    if ((hoverBits >> 2 & 0x1) != 1) {
                        this.repaintWith(12422);
                        hoverBits |= 4;
                    }
                }
                else if ((hoverBits >> 2 & 0x1) == 0x1) {
                    hoverBits &= ~4;
                    this.repaintWith(12426);
                }

                if (x > hotRight - 10 && y > hotTop - 10 && y < hotBottom + 10) {
                    if ((hoverBits >> 3 & 0x1) != 1) {
                        this.repaintWith(12423);
                        hoverBits |= 8;
                    }
                }
                else if ((hoverBits >> 3 & 0x1) == 0x1) {
                    hoverBits &= ~8;
                    this.repaintWith(12427);
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public final boolean onHover(final int x, final int y) {
        boolean handled = super.onHover(x, y);
        // Outside mode 0 only the cursor code is sent, and it is 0 before onTick.
        if (mode != 0) {
            this.repaintWith(cursorCode);
        }
        else {
            // Knob strip toggles the slide direction
            if (x > 0 && x < 30 && y > timer && y < getHeight()) {
                if (slideState == 0 || slideState == 1) {
                    slideState = 3;
                    return handled;
                }
                if (slideState == 2 || slideState == 3) {
                    slideState = 1;
                    return handled;
                }
            }
            if (slideState != 0) {
                handled = false;
            }
            else {
                // Clears every bit but sends only the leave code of the first set bit, checked in
                // the order top, left, bottom, right.
                if (hoverBits != 0) {
                    if ((hoverBits & 1) == 0x1) {
                        this.repaintWith(12424);
                    }
                    else if ((hoverBits >> 1 & 0x1) == 0x1) {
                        this.repaintWith(12425);
                    }
                    else if ((hoverBits >> 2 & 0x1) == 0x1) {
                        this.repaintWith(12426);
                    }
                    else if ((hoverBits >> 3 & 0x1) == 0x1) {
                        this.repaintWith(12427);
                    }
                    hoverBits = 0;
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Identifies the class to the Component2 constructor; it comes from the Class object's
     * hashCode, so it is fixed within one run.
     */
    public static final int classKey;

    static {
        classKey = MenuPanel.class.hashCode();
    }
}
