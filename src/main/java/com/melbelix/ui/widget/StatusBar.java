/*
 * Draws a 40-pixel-wide status widget: an outlined title string, then an orange gradient bar for
 * hp and, gap pixels below it, a blue one for mp. Each bar is filled in proportion to its value
 * over its maximum. The static block builds both gradient images once per class with blendColor.
 * The setters only store values and setMode recolours the title, and paintChild reads the fields
 * as they stand, so changes show on the next paint.
 */
package com.melbelix.ui.widget;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.ui.Component2;

public final class StatusBar extends Component2
{
    /**
     * Shared by all instances and built in the static block below.
     */
    private static GameImage fillOrange;
    private static GameImage fillBlue;
    private byte mode;
    private String text;
    private int hp;
    private int hpMax;
    private int mp;
    private int mpMax;
    public boolean enabled;
    private int tick;
    private long timestamp;

    static
    {
        // Both bar fills are 40x5 horizontal gradients
        final int[] pixels = new int[40 * 5];

        for (int col = 0; col < 40; ++col) {
            // The ratio falls from 1 at column 0 to 1/40 at column 39, so the left end is the
            // first colour and the right end nearly the second; blendColor returns only 24 bits,
            // so the full alpha byte is ORed in here.
            final int c = 0xFF000000 | blendColor(0xF68915, 0xFEF502, (40 - col) * 1.0f / 40.0f);
            for (int row = 0; row < 5; ++row) {
                pixels[row * 40 + col] = c;
            }
        }

        StatusBar.fillOrange = GameImage.loadFromPixels(pixels, 40, 5);

        for (int col = 0; col < 40; ++col) {
            final int c = 0xFF000000 | blendColor(0x0296FF, 0x13FFF1, (40 - col) * 1.0f / 40.0f);
            for (int row = 0; row < 5; ++row) {
                pixels[row * 40 + col] = c;
            }
        }

        StatusBar.fillBlue = GameImage.loadFromPixels(pixels, 40, 5);
    }


    private static int blendColor(final int c1, final int c2, final float ratio) {
        // Addition binds tighter than the shift, so each channel sums its two weighted parts
        // before moving into place, and each part is truncated separately; for the orange red
        // channel at column 39, 0xF6 * 0.025 = 6.15 gives 6 and 0xFE * 0.975 = 247.65 gives 247,
        // so red is 253.
        final int colorRs = (int)((c1 >> 0x10 & 0xFF) * ratio) + (int)((c2 >> 0x10 & 0xFF) * (1.0f - ratio)) << 0x10;
        final int colorGs = (int)((c1 >> 8 & 0xFF) * ratio) + (int)((c2 >> 8 & 0xFF) * (1.0f - ratio)) << 8;
        final int colorBs = (int)((c1 & 0xFF) * ratio) + (int)((c2 & 0xFF) * (1.0f - ratio));
        // For ratios from 0 to 1 the weights sum to 1, so each channel stays within 0 to 255 and
        // the ORs do not overlap.
        return colorRs | colorGs | colorBs;
    }

    private final int colorDimA= 0x00555555;
    private final int colorBrightA = 0x00FFFFFF;
    private final int colorDimB = 0x00555555;
    private final int colorBrightB = 0x00FFFFFF;
    private final int colorBrightC = 0x00FFFFFF;
    private final int colorBlack = 0;
    private final int colorDimC = 0x00555555;
    private final int colorBrightD = 0x00FFFFFF;
    private final int colorDimD = 0x00555555;
    private final int colorBrightE = 0x00FFFFFF;
    private final int colorYellow = 0xFFFF00;
    private final int colorBlack2 = 0;
    private final int colorDimE = 0x00555555;
    private final int colorBrightF = 0x00FFFFFF;
    private final int colorDimF = 0x00555555;
    private final int colorBrightG = 0x00FFFFFF;
    private final int colorGray = 0x00949494;
    private final int colorBlack3 = 0;
    private int trackColor;
    private int trackColor2;
    private int trackBorder;
    private int trackBorder2;
    private int modeColor;
    private int textColor;
    private short gap;

    /**
     * Starts with the same colours as setMode(0) and a minimum size of 40 by 33.
     */
    public StatusBar()  {
        super(0);
        this.trackColor = 0x00555555;
        this.trackColor2 = this.trackColor;
        this.trackBorder = colorBrightB;
        this.trackBorder2 = colorBrightB;
        this.modeColor = colorBrightE;
        this.textColor = colorBlack2;
        // Vertical space between the hp and mp bars.
        this.gap = 2;
        this.minimumSize.cellX = 40;
        this.minimumSize.cellY = 33;
    }

    public final void setHp(final int value) {
        hp = value;
    }

    public final void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public final void paintChild(final Component2 child, final GraphicsContext g) {
        // Outlined title: four shifted copies, then the text on top
        g.setColor(this.textColor);
        g.drawString(this.text, 0, 0);
        g.drawString(this.text, 0, 0x2);
        g.drawString(this.text, 0x2, 0);
        g.drawString(this.text, 0x2, 0x2);
        g.setColor(this.modeColor);
        // The fill colour sits at offset (1, 1), between the four outline copies, which gives a
        // 1-pixel outline on each side.
        g.drawString(this.text, 0x1, 0x1);
        // The bars start right under the title, at the font height.
        final int titleHeight = g.getFont().getHeight();
        g.setColor(this.trackColor);
        g.fillRect(0, titleHeight, 40, 5);
        // Fill width is hp * 40 / hpMax in integer arithmetic, multiplied first so small ratios
        // survive, and capped at 40: hp 7 of hpMax 10 gives 28, and hp 15 of 10 gives 40.
        g.drawImageTransformed(fillOrange, 0, 0, (hp * 40 / hpMax >= 40) ? 40 : (hp * 40 / hpMax), 5, 0, 0, titleHeight, 0);
        // The border is drawn after the fill so it stays visible over it.
        g.setColor(this.trackBorder);
        g.drawRect(0, titleHeight, 40, 5);
        // With a 12-pixel font, the mp bar starts at 12 + 5 + 2 = 19.
        final int bottomY = titleHeight + 5 + this.gap;
        g.setColor(this.trackColor2);
        g.fillRect(0, bottomY, 40, 5);
        g.drawImageTransformed(fillBlue, 0, 0, (mp * 40 / mpMax >= 40) ? 40 : (mp * 40 / mpMax), 5, 0, 0, bottomY, 0);
        g.setColor(this.trackBorder2);
        g.drawRect(0, bottomY, 40, 5);
    }

    public final void setTick(final int value) {
        tick = value;
    }

    @Override
    public final void setDescription(final String desc) {
        this.text = desc;
    }

    /**
     * Returns the value last given to setTimestamp, or 0 if none was given.
     */
    public final long onTick() {
        return this.timestamp;
    }

    public final void setHpMax(final int value) {
        this.hpMax = value;
    }

    @Override
    public final boolean onMove(final int x, final int y) {
        // Every move repaints with a fixed code and is always reported handled.
        this.repaintWith(203019);
        return true;
    }

    public final void setMode(final byte mode) {
        this.mode = mode;
        // The cases differ only in modeColor, the title fill: yellow for 1, gray for 2, and white
        // for 0 and for any other value.
        switch (mode) {
            case 0: {
                this.trackColor = 0x00555555;
                this.trackBorder = colorBrightA;
                this.trackColor2 = 0x00555555;
                this.trackBorder2 = colorBrightA;
                this.modeColor = colorBrightE;
                this.textColor = colorBlack2;
                break;
            }
            case 1: {
                this.trackColor = 0x00555555;
                this.trackBorder = colorBrightA;
                this.trackColor2 = 0x00555555;
                this.trackBorder2 = colorBrightA;
                this.modeColor = colorYellow;
                this.textColor = colorBlack2;
                break;
            }
            case 2: {
                this.trackColor = 0x00555555;
                this.trackBorder = colorBrightA;
                this.trackColor2 = 0x00555555;
                this.trackBorder2 = colorBrightA;
                this.modeColor = colorGray;
                this.textColor = colorBlack2;
                break;
            }
            default: {
                this.trackColor = 0x00555555;
                this.trackBorder = colorBrightA;
                this.trackColor2 = 0x00555555;
                this.trackBorder2 = colorBrightA;
                this.modeColor = colorBrightE;
                this.textColor = colorBlack2;
                break;
            }
        }
    }

    public final void setMpMax(final int value) {
        this.mpMax = value;
    }

    public final void setEnabled(final byte flag) {
        // Any positive flag enables; zero and negative values disable.
        if (flag > 0) {
            this.enabled = true;
        }
        else {
            this.enabled = false;
        }
    }

    public final void setMp(final int value) {
        mp = value;
    }

    @Override
    public final String getDescription() {
        return this.text;
    }
}
