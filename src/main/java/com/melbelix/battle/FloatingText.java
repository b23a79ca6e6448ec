/*
 * Lays out and animates a short run of glyphs, a number or a single image, that bounce one after
 * another and report when done. loadTables must run first: it fills the shared fonts and glyphs
 * tables, where indexes 0 to 3 are single images and each of five digit strips takes 15 cells from
 * index offset + variant*15. The show methods fill per-glyph arrays of glyph index, position,
 * phase and timer, moveBy keeps the run on screen, and update advances each glyph. After the last
 * glyph lands, duration milliseconds pass before isFinished returns true.
 */
package com.melbelix.battle;

import com.alveza.EventEngine;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.resource.ResourceManager;
import com.alveza.util.Rect2;

public final class FloatingText {
    /**
     * Source rectangle per glyph index, shared by every instance; fonts at the same index holds
     * its image.
     */
    static Rect2[] glyphs;
    static GameImage[] fonts;
    private static byte[] spacing;
    private static byte[] digitWidth;
    private static byte[] baseline;
    private static byte offset;
    /**
     * Parallel per-glyph arrays of one length set by ensureLength; phases is 0 waiting, 1 rising,
     * 2 falling, 3 landed.
     */
    byte[] chars;
    byte[] phases;
    short[] xs;
    short[] ys;
    byte[] timers;
    private boolean finished;
    private long startTime;
    private boolean started;
    /**
     * Total pixel width of the laid-out number, used by moveBy to keep the right edge on screen.
     */
    private int width;
    /**
     * Milliseconds after the last glyph lands before the text counts as finished.
     */
    private int duration;

    {
        duration = 1000;
    }

    /**
     * Single glyph centred horizontally on the anchor and raised 15 pixels, with phase 1 so it
     * starts rising on the next update.
     */
    private void setChar(byte glyph) {
        ensureLength(1);
        chars[0] = glyph;
        phases[0] = 1;
        xs[0] = (short) (-glyphs[glyph].width >> 1);
        ys[0] = -15;
        timers[0] = 0;
    }

    private void setNumber(byte variant, int value, boolean signed, int signGlyph) {
        int step;
        boolean negative;
        if (value < 0) {
            value = -value;
            negative = true;
        } else {
            negative = false;
        }

        // step counts decimal digits: 0 and 9 give 1, 345 gives 3, and values from 1000000000 up
        // give 10.
        if (value < 10) {
            step = 1;
        } else if (value < 100) {
            step = 2;
        } else if (value < 1000) {
            step = 3;
        } else if (value < 10000) {
            step = 4;
        } else if (value < 100000) {
            step = 5;
        } else if (value < 1000000) {
            step = 6;
        } else if (value < 10000000) {
            step = 7;
        } else if (value < 100000000) {
            step = 8;
        } else if (value < 1000000000) {
            step = 9;
        } else {
            step = 10;
        }
        // One extra cell holds the lead glyph, cell 10 or 11 of the strip.
        step++;

        // Spacing is negative, so cells overlap: for variant 0 (spacing -3), a digit width of 10
        // and the value 345, step is 4 and width is 10*4 + 3*-3 = 31.
        int i = digitWidth[variant] * step + (step - 1) * spacing[variant];
        width = i;
        if (signed) {
            // A sign glyph adds its own width plus one more spacing.
            i += spacing[variant] + glyphs[signGlyph].width;
        }
        width = i;
        // Offsets are relative to the anchor, so the run is centred on it.
        int startX = -width >> 1;
        int j;
        // The sign takes index 0, so digit cells start at j = 1 and the arrays grow by one.
        if (signed) {
            j = 1;
            step++;
        } else {
            j = 0;
        }
        ensureLength(step);
        if (signed) {
            chars[0] = (byte) signGlyph;
            xs[0] = (short) startX;
            // Subtraction binds before the shift, so the sign is centred vertically within the
            // strip's baseline height.
            ys[0] = (short) (baseline[variant] - glyphs[signGlyph].height >> 1);
            timers[0] = 0;

            startX += spacing[variant];
            startX += glyphs[signGlyph].width;
        }

        // Fills from the last index leftward, taking value % 10 and then dividing by 10, so the
        // rightmost cell holds the units digit; for 345 the cells hold 10, 3, 4, 5 from left to
        // right.
        for (int k = step - 1; k >= j; k--) {
            int d;
            if (k == j) {
                //首位：负数为 11，否则为 10
                d = negative ? 11 : 10;
            } else {
                //计算个,十,百,千...位上的数字
                d = value % 10;
            }
            // Glyph index is the strip cell plus offset plus 15 per variant, matching the table
            // built by loadTables.
            chars[k] = (byte) (d + offset + variant * 15);
            phases[k] = 0;
            value /= 10;

            // Each cell sits digitWidth + spacing further right than the one before, counted from
            // the first digit cell.
            xs[k] = (short) (digitWidth[variant] * (k - j) + spacing[variant] * (k - j) + startX);
            ys[k] = 0;
            timers[k] = 0;
        }
        // Only the first glyph starts rising; update starts the others in turn.
        phases[0] = 1;
    }

    private void ensureLength(int length) {
        // The arrays are reused when the length is unchanged. The finish state is cleared for every
        // new text, so a finished instance can show another.
        if (chars == null || chars.length != length) {
            chars = new byte[length];
            xs = new short[length];
            ys = new short[length];
            phases = new byte[length];
            timers = new byte[length];
        }
        finished = false;
        started = false;
    }

    /**
     * Must run before any show call or update. For each strip, getHeight() divided by 15 gives one
     * cell's width and getWidth() gives its height and baseline; the four single images get a
     * rectangle from their own getHeight() and getWidth().
     */
    public static void loadTables() {
        GameImage[] temp = new GameImage[]{ResourceManager.getInstance().getImage(-1702886124),
                ResourceManager.getInstance().getImage(-1701962603),
                ResourceManager.getInstance().getImage(-1701039082),
                ResourceManager.getInstance().getImage(-1700115561),
                ResourceManager.getInstance().getImage(-1699192040)};
        spacing = new byte[]{-3, -4, -2, -2, -2};

        offset = 4;
        digitWidth = new byte[5];
        baseline = new byte[5];

        // offset single images plus 5 strips of 15 cells each, 79 entries.
        fonts = new GameImage[offset + 75];
        glyphs = new Rect2[offset + 75];

        fonts[0] = ResourceManager.getInstance().getImage(-1794916691);
        fonts[1] = ResourceManager.getInstance().getImage(2053534879);
        fonts[2] = ResourceManager.getInstance().getImage(-11312501);
        fonts[3] = ResourceManager.getInstance().getImage(1876016180);

        int j;
        for (j = 0; j < offset; j++) {
            glyphs[j] = new Rect2(0, 0, fonts[j].getHeight(), fonts[j].getWidth());
        }
        for (j = 0; j < temp.length; j++) {
            GameImage image = temp[j];
            int width = image.getHeight() / 15;
            int height = image.getWidth();
            int base = j * 15 + offset;
            digitWidth[j] = (byte) width;
            baseline[j] = (byte) image.getWidth();
            for (int i = 0; i < 15; i++) {
                fonts[i + base] = image;
                glyphs[i + base] = new Rect2(i * width, 0, width, height);
            }
        }
    }

    public final void showMiss() {
        setChar((byte) 3);
    }

    public final void showNumber(byte variant, int value) {
        setNumber(variant, value, false, 0);
    }

    public final void showNumberWithSuffix(byte variant, int value, int signGlyph) {
        setNumber(variant, value, true, signGlyph);
    }

    /**
     * delta is the anchor's screen x. If the first glyph would start left of 0, every offset
     * shifts so it lands at 0; for anchor 5 and xs[0] of -15 the shift is 10. If xs[0] plus width
     * passes the screen width, the offsets shift left so the run ends exactly at the edge;
     * otherwise nothing changes.
     */
    final void moveBy(int delta) {
        int i = 0;
        int screenWidth = GameEngine.getInstance().getWidth();
        int startX = xs[0] + delta;
        if (startX < 0) {
            delta = -startX;
            for (; i < xs.length; i = i + 1) {
                xs[i] = (short) (delta + xs[i]);
            }
        } else if (startX + width > screenWidth) {
            delta = screenWidth - width - startX;
            for (; i < xs.length; i = i + 1) {
                xs[i] = (short) (delta + xs[i]);
            }
        }
    }

    public final void showHeal() {
        setChar((byte) 2);
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Needs a prior show call, since the arrays are created there.
     */
    public final void update() {
        if (started && EventEngine.currentTime() - startTime > ((long) duration)) {
            finished = true;
        }
        int i;
        for (i = 0; i < phases.length; i++) {
            // A rising glyph moves up 3 per update; its timer reaches 6 on the second update,
            // which starts the next glyph rising, and 12 on the fourth, which turns it to falling
            // after 12 pixels up.
            if (phases[i] == 1) {
                timers[i] = (byte) (timers[i] + 3);
                ys[i] = (short) (ys[i] - 3);
                if (timers[i] >= 10) {
                    phases[i] = 2;
                    timers[i] = 0;
                } else if (timers[i] >= 5 && i + 1 < phases.length) {
                    phases[i + 1] = 1;
                }
            } else if (phases[i] == 2) {
                // A falling glyph moves down 3 per update and lands when its timer reaches 20,
                // after 7 updates and 21 pixels, so it rests 9 pixels below where it started.
                timers[i] = (byte) (timers[i] + 3);
                ys[i] = (short) (ys[i] + 3);
                if (timers[i] >= 20) {
                    phases[i] = 3;
                    // Landing of the last glyph starts the duration clock checked at the top of
                    // update.
                    if (i == phases.length - 1) {
                        startTime = EventEngine.currentTime();
                        started = true;
                    }
                }
            }
        }
    }
}
