package com.melbelix.o.a.i.card;

import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.util.Rect2;

/**
 * This class represents a component that can store and
 * display cards. Cards are stored internally as a series
 * of byte pairs (suit and rank) and are appended to the
 * end of the tray.
 * <br><br>
 * Suits are represented by icons, while ranks are
 * represented by digits.
 * <br><br>
 */
public final class CardTray extends Component2 {
    /* the image displaying the card suits */
    private static GameImage cardSheet = null;

    /* the image displaying the digits */
    private static GameImage digitSheet = null;

    /* a list of regions representing the suits */
    private static Rect2[] suitRegions = null;

    /* a list of regions representing the digits */
    private static Rect2[] digitRegions = null;

    /* offset of the rank digits within each card */
    private int[] xOffsets = null;

    /* slide-in offset for each card, shrinking on every paint */
    private int[] yPositions = null;

    /* the full list of suits in this card set */
    private byte[] suits = null;

    /* the full list of ranks in this card set */
    private byte[] ranks = null;

    /* the digits to be rendered for each rank */
    private byte[][] digits = null;

    /* the number of cards in the tray */
    private int count = 0;

    /* the spacing between two cards */
    private int spacing = 0;

    /**
     * Creates a new Card Tray with empty contents.
     */
    public CardTray() {
        super(0);

        /* retrieve card and digit images from resource manager */
        cardSheet = ResourceManager.getInstance().getImage(457283396);
        // The sheets and region tables are static, so each new tray reloads them and replaces them
        // for every other tray as well.
        digitSheet = ResourceManager.getInstance().getImage(-1462085723);

        /* prepare the suits */
        suitRegions = new Rect2[4];

        /* calculate the size of one suit slice */
        int SUIT_SIZE = cardSheet.getHeight() / 4;

        // onPaint indexes this table by suit, so only suits 0 to 3 can be drawn. Each slice starts
        // SUIT_SIZE further along: a sheet 200 high gives starts 0, 50, 100 and 150.
        for (int dex = 0; dex < suitRegions.length; dex++) {
            suitRegions[dex] = new Rect2(SUIT_SIZE * dex, 0, SUIT_SIZE, cardSheet.getWidth());
        }

        /* prepare the digits */
        digitRegions = new Rect2[10];

        /* the digits are uniform in size */
        int DIGIT_SIZE = digitSheet.getHeight() / 10;

        // Each rank digit indexes this table directly, so digit values must stay within 0 to 9.
        for (int dex = 0; dex < digitRegions.length; dex++) {
            digitRegions[dex] = new Rect2(DIGIT_SIZE * dex, 0, DIGIT_SIZE, digitSheet.getWidth());
        }

        /* set the minimum size from the suit size */
        minimumSize.cellX = (short)((suitRegions[0].width * 3) - (10 * 8));
        // Minimum width is three suit widths less 80, so width 60 gives 100. Height is one suit
        // height plus 10. onStop later adds 200 to the width.
        minimumSize.cellY = (short)(suitRegions[0].height + 10);
    }

    /**
     * This helper method will render a rectangular region
     * of the given image at the given coordinates.
     *
     * @param image the image from which rects are sliced.
     * @param graphics a graphics surface for drawing.
     * @param where the region to be drawn.
     * @param x the x coordinate for the region.
     * @param y the y coordinate for the region.
     */
    private static void drawRegion(GameImage image, GraphicsContext graphics, Rect2 where, int x, int y) {
        // A missing sheet draws nothing instead of failing.
        if(image != null) {
            graphics.drawImageTransformed(image, /* the image */
                                          where.x,
                                          where.y,
                                          where.width,
                                          where.height,
                                          0,
                                          x,
                                          y,
                                          0
            );
        }
    }

    /**
     * Appends a card to this tray.
     *
     * @param suit the card suit.
     * @param rank the card rank.
     */
    public final void addCard(byte suit, byte rank) {
        // Negative suits and ranks outside 0 to 99 are dropped silently, and count stays
        // unchanged. The 99 cap keeps every rank to at most two digits.
        if(suit >= 0) {
            if(rank >= 0 && rank <= 99) {
                /* read card count locally */
                int count = this.count;

                /* initialize the arrays on the first add */
                if(suits == null) {
                    // All five arrays share one index and start at 10 slots. They grow together by
                    // 10, so their lengths must stay equal.
                    suits = new byte[10];
                    ranks = new byte[10];
                    digits = new byte[10][];
                    xOffsets = new int[10];
                    yPositions = new int[10];
                } else if(count >= suits.length) {
                    /*
                     * the arrays are full, so extend them
                     * before adding the new card.
                     */
                    byte[] newSuits = new byte[suits.length + 10];
                    byte[] newRanks = new byte[ranks.length + 10];
                    byte[][] newDigits = new byte[digits.length + 10][];
                    int[] newXOffsets = new int[xOffsets.length + 10];
                    int[] newYPositions = new int[yPositions.length + 10];

                    /* copy the old elements into the new arrays */
                    System.arraycopy(suits, 0, newSuits, 0, suits.length);
                    System.arraycopy(ranks, 0, newRanks, 0, ranks.length);
                    System.arraycopy(digits, 0, newDigits, 0, digits.length);
                    System.arraycopy(xOffsets, 0, newXOffsets, 0, xOffsets.length);
                    System.arraycopy(yPositions, 0, newYPositions, 0, yPositions.length);

                    /* swap in the new sets so we can add the new value */
                    suits = newSuits;
                    ranks = newRanks;
                    digits = newDigits;
                    xOffsets = newXOffsets;
                    yPositions = newYPositions;
                }

                /* assign the values */
                suits[count] = suit;
                ranks[count] = rank;

                /*
                 * pull out the digits from the rank,
                 * a maximum of two or a minimum of one.
                 */
                digits[count] = (rank < 0) ?
                        null : /* no proper digit (bad index) */
                        (rank < 10) ?
                                new byte[]{rank} : /* only one digit, store it as the ones */
                                new byte[]{
                                        (byte)(rank / 10), /* tens digit */
                                        (byte)(rank % 10)  /* ones digit */
                                };

                // Each card starts off to the right by the engine width plus 50. It slides in as
                // onPaint subtracts 25 per paint, so with width 800 it reaches 0 after 34 paints.
                yPositions[count] = GameEngine.getInstance().getWidth() + 50;

                /* correct for digit sheet layout */
                if(digits[count].length > 1) {
                    // Two digits start left of the card centre by almost one digit width, while a
                    // single digit is centred. With suit width 40 and digit width 12 this gives 20
                    // - 10 = 10, or (40 - 12) / 2 = 14.
                    xOffsets[count] = (suitRegions[0].width >> 1) -
                            (digitRegions[0].width - 2);
                } else {
                    xOffsets[count] = (suitRegions[0].width - digitRegions[0].width) >> 1;
                }

                /* increment the card count for this hand */
                this.count++;
            }
        }
    }

    /**
     * Renders the contents of this card tray. Cards will
     * be drawn in the order that they were added, starting
     * with the left-most card in the tray.
     *
     * @param parent unused.
     * @param graphics the graphics context to used when drawing.
     */
    @Override
    public final void paintChild(Component2 parent, GraphicsContext graphics) {
        for (int dex = 0; dex < count; dex++) {
            // The slide advances once per paint, so its speed follows the paint rate. It is
            // clamped at 0 so resting cards stay put.
            yPositions[dex] -= 25;
            if(yPositions[dex] <= 0) yPositions[dex] = 0;

            // Card x is (width + space) * index + slide + spacing. With width 40 and spacing 50,
            // resting cards sit at 50, 140 and 230.
            int space = (dex <= 0) ? 0 : spacing;
            drawRegion(cardSheet, graphics, suitRegions[suits[dex]],
                    ((suitRegions[suits[dex]].width + space) * dex) + yPositions[dex] + spacing,
                    5);

            /* render the digits */
            for (int edx = 0, length = digits[dex].length; edx < length; edx++) {
                // Each further digit moves right by the digit width less 5, so two digits overlap
                // by 5 pixels.
                drawRegion(digitSheet, graphics,
                        digitRegions[digits[dex][edx]],
                        xOffsets[dex] + ((suitRegions[suits[dex]].width + space) * dex) + /* shift for this card */
                                ((digitRegions[digits[dex][edx]].width - 5) * edx) + yPositions[dex] + spacing, /* align it per-character */
                        14
                );
            }
        }
    }

    /**
     * Removes all cards from this tray.
     */
    public final void onTick() {
        /* clear the drawing data */
        suits = null;
        // Arrays are dropped rather than cleared, so the next addCard starts again at 10 slots.
        // With count 0, onPaint never touches them.
        ranks = null;
        digits = null;
        xOffsets = null;
        yPositions = null;

        /* reset the card count */
        count = 0;
    }


    /**
     * Sets the spacing between cards and widens the minimum size to match.
     */
    public final void onStop() {
        // Each call adds another 200 to the minimum width, so calling this twice widens the tray
        // twice.
        spacing = 50;
        minimumSize.cellX += (spacing * 4);
    }
}
