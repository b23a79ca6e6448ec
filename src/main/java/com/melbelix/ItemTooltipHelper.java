/*
 * Static helpers for showing items and numbers. They build coloured markup for a full item
 * tooltip, a plain short form and a stat comparison between two items. They also draw numbers from
 * per-strip digit images, format durations, percentages and large numbers, and keep a registry of
 * "%name" variables for text substitution. The tooltip builders share getStatName, getUnitSuffix
 * and formatValue, so each stat id gets the same label and percent handling everywhere. The shared
 * state is the parallel variableNames and variableValues lists, filled by the static initializer
 * and read by replaceVariables, and the digitImages and glyphs arrays, which must be assigned
 * before any number is drawn.
 */
package com.melbelix;

import com.alveza.text.Variables;
import com.melbelix.client.GameClient;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.core.guard.GameState;
import com.melbelix.chat.ChatModule;
import com.alveza.EngineListener;
import com.alveza.EventEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.resource.ResourceManager;
import com.alveza.messages.Messages;
import com.alveza.ui.PaddedComponent;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.ObjectList;
import com.alveza.util.Rect2;

/**
 * Holds no instance state: every field and method is static.
 */
public final class ItemTooltipHelper {
    public static String defaultName = null;
    public static String[] labels = null;
    public static long[] timestamps = null;
    /**
     * One digit strip image per strip index; drawNumber and drawSymbol cut cells out of it using
     * the glyphs entry with the same index for the cell size.
     */
    public static GameImage[] digitImages = null;
    public static GameImage[] altDigitImages = null;
    public static PaddedComponent[] effects = null;
    public static GameImage bannerImage = null;
    public static GameImage iconImage = null;
    public static GameImage frameImage = null;
    /**
     * Cell size of one glyph in each strip, indexed like digitImages; every source offset used in
     * drawing is a multiple of its width.
     */
    public static Rect2[] glyphs;
    public static byte frameSize = 16;
    public static byte frameHeight = 16;
    public static byte shadowOffset = 0;
    public static byte borderWidth = 0;

    public static final TextFont smallFont;
    public static final TextFont mediumFont;
    public static final TextFont defaultFont;

    /**
     * variableNames and variableValues are parallel: the value at index i belongs to the name at
     * index i, and registerVariable appends to both together to keep that true.
     */
    private static ObjectList variableNames;
    private static ObjectList variableValues;
    /**
     * Entry i is the largest value that has i + 1 decimal digits.
     */
    static final int[] digitLimits;
    public static GameImage cachedImage;

    static {
        smallFont = TextFont.createStyled("system", 0);
        mediumFont = TextFont.createSized("system", 0);
        defaultFont = TextFont.create("system");

        GameClient.getInstance().previousLevel();
        // The lists must exist before the registerVariable calls below, which scan and append to
        // them.
        ItemTooltipHelper.variableNames = new ArrayBackedList();
        ItemTooltipHelper.variableValues = new ArrayBackedList();
        // replaceVariables tries every registered name, and the longest one that follows
        // a "%" wins.
        registerVariable("n", Messages.translate("GU.2"));
        registerVariable("r", Messages.translate("GU.3"));
        registerVariable("c", Messages.translate("GU.4"));
        registerVariable("s", Messages.translate("GU.5"));
        registerVariable("l", "0");
        registerVariable("pn", Messages.translate("GU.6"));
        registerVariable("rn", Messages.translate("GU.7"));
        registerVariable("mn", Messages.translate("GU.8"));
        registerVariable("nn", Messages.translate("GU.9"));
        // The final Integer.MAX_VALUE entry ends getDigitCount's search for any ten-digit int.
        digitLimits = new int[] { 9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, Integer.MAX_VALUE };
        cachedImage = null;
    }

    /**
     * Builds an image path from a fixed prefix, a segment picked by character (1 to 6; any other
     * value adds none), the adjusted rank and ".png", and returns only that path's hashCode, not
     * the path.
     */
    public static int headIconHash(byte character, byte rank) {
        // The rank is shifted up by one before it goes into the name, so rank 0 yields a name
        // ending "1.png"; rank 127 wraps to -128 in the byte cast.
        rank = (byte) (rank + 1);
        String prefix = "\u89d2\u8272\\";
        switch (character) {
            case 1: {
                prefix = String.valueOf(prefix) + "\u5c11\u6797\u5934\u90e8";
                break;
            }
            case 2: {
                prefix = String.valueOf(prefix) + "\u5ce8\u7709\u5934\u90e8";
                break;
            }
            case 3: {
                prefix = String.valueOf(prefix) + "\u74e6\u5c97\u5934\u90e8";
                break;
            }
            case 4: {
                prefix = String.valueOf(prefix) + "\u5929\u97f3\u5934\u90e8";
                break;
            }
            case 5: {
                prefix = String.valueOf(prefix) + "\u4e94\u6bd2\u5934\u90e8";
                break;
            }
            case 6: {
                prefix = String.valueOf(prefix) + "\u6e05\u98ce\u5934\u90e8";
                break;
            }
        }
        prefix = String.valueOf(prefix) + rank + ".png";
        return prefix.hashCode();
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so negating it overflows and it comes back
     * unchanged.
     */
    public static int absValue(final int i) {
        return (i < 0) ? (-i) : i;
    }

    /**
     * Digit count times the strip's glyph width: 305 on a strip with 8-pixel glyphs gives 3 * 8 =
     * 24.
     */
    public static int getNumberWidth(final int value, final byte strip) {
        return getDigitCount(value) * ItemTooltipHelper.glyphs[strip].width;
    }

    /**
     * Draws value at (x, y) from the given strip, where digit d is the cell at d * glyph width. Returns
     * the horizontal advance used.
     */
    public static int drawNumber(int value, final GraphicsContext graphicsContext, final int x, final int y, final byte strip) {
        int advance = 0;
        final GameImage gameImage = ItemTooltipHelper.digitImages[strip];
        // A strip whose image is null draws nothing and returns 0.
        if (gameImage == null || strip >= ItemTooltipHelper.digitImages.length) {
            return advance;
        }
        // The sign is drawn as its own glyph, so the digits below work on the magnitude only.
        final boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        // placeValue becomes 10^(digitCount-1), the place value of the leading digit. For 305 that is 3
        // digits and placeValue = 100, giving the cells 3, 0, 5.
        final int digitCount = getDigitCount(value);
        int i = digitCount - 1;
        int placeValue;
        if (i == 0) {
            placeValue = 1;
        }
        else {
            placeValue = 10;
            while (i > 1) {
                placeValue *= 10;
                --i;
            }
        }
        if (negative) {
            // glyph 14 in the digit strip is the minus sign
            graphicsContext.drawImageTransformed(gameImage, 14 * ItemTooltipHelper.glyphs[strip].width, 0, ItemTooltipHelper.glyphs[strip].width, ItemTooltipHelper.glyphs[strip].height, 0, x + 0, y, 0);
            // Each glyph advances the pen by width - 1, so neighbouring glyphs overlap by one
            // pixel column.
            advance = 0 + (ItemTooltipHelper.glyphs[strip].width - 1);
        }
        // Each pass takes the leading digit by division, draws cell digit * width, then drops that
        // digit with the remainder. With width 8, -42 puts the minus at x, 4 at x + 7 and 2 at x +
        // 14, and returns 21.
        for (int j = digitCount; j > 0; --j) {
            final int digit = value / placeValue;
            graphicsContext.drawImageTransformed(gameImage, digit * ItemTooltipHelper.glyphs[strip].width, 0, ItemTooltipHelper.glyphs[strip].width, ItemTooltipHelper.glyphs[strip].height, 0, x + advance, y, 0);
            advance += ItemTooltipHelper.glyphs[strip].width - 1;
            value %= placeValue;
            placeValue /= 10;
        }
        return advance;
    }

    /**
     * Only grade 8 or higher gets an effect icon key; null props or a lower grade give 0.
     */
    public static int getEffectIconId(final EquipmentProps equipmentProps) {
        return (equipmentProps == null || equipmentProps.getEquipGrade() < 8) ? 0 : getEffectIconHash(equipmentProps.getLevel(), equipmentProps.getEquipGrade());
    }

    /**
     * Draws strip cell 12 and returns the full glyph width. When strip is past digitImages it returns
     * 0 and draws nothing.
     */
    public static int drawSymbol(final GraphicsContext graphicsContext, final int x, final int y, final byte strip) {
        int width = 0;
        // The offset 12 * width selects the thirteenth cell of the strip.
        if (strip < ItemTooltipHelper.digitImages.length) {
            graphicsContext.drawImageTransformed(ItemTooltipHelper.digitImages[strip], 12 * ItemTooltipHelper.glyphs[strip].width, 0, ItemTooltipHelper.glyphs[strip].width, ItemTooltipHelper.glyphs[strip].height, 0, x, y, 0);
            width = ItemTooltipHelper.glyphs[strip].width;
        }
        return width;
    }

    /**
     * Null props give null. Equipment supplies its rank index and other props their rank; both
     * pass the same constant background value and the item's kind as the last argument of
     * loadIcon.
     */
    public static GameImage getItemImage(final PropsBase propsBase) {
        GameImage loadIcon = null;
        if (propsBase == null) {
            loadIcon = null;
        }
        else {
            byte b;
            if (propsBase instanceof EquipmentProps) {
                b = ((EquipmentProps)propsBase).getRankIndex();
            }
            else {
                b = propsBase.getRank();
            }
            loadIcon = loadIcon(propsBase.getSlot(), b, 343908, propsBase.getKind());
        }
        return loadIcon;
    }

    /**
     * Unlike getItemImage there is no null check and no equipment case: the rank always comes from
     * getRank and the last argument is the item count, so a null argument throws
     * NullPointerException.
     */
    public static GameImage getItemImage2(final PropsBase propsBase) {
        return loadIcon(propsBase.getSlot(), propsBase.getRank(), 343908, propsBase.getCount());
    }

    public static GameImage getIcon(final short iconId, final byte rank) {
        return GameClient.getInstance().createItem(iconId, rank);
    }

    /**
     * Shorthand for the four-argument form with the same constant background value as getItemImage
     * and an amount of 0.
     */
    public static GameImage loadIcon(final short iconId, final byte rank) {
        return loadIcon(iconId, rank, 343908, 0);
    }

    public static GameImage loadIcon(final short iconId, final byte rank, final int background, final int amount) {
        return GameClient.getInstance().createItemAt(iconId, rank, background, amount);
    }

    /**
     * A negative id gives null without calling the client, and a negative amount is clamped to 0
     * before createEffect.
     */
    public static GameImage loadIcon(final short iconId, final int amount) {
        return (iconId < 0) ? null : GameClient.getInstance().createEffect(iconId, (amount < 0) ? 0 : amount);
    }

    /**
     * The message comes straight from NetManager2 for the given id; nothing here fills in or sends
     * it.
     */
    public static Message2 getMessage(final int msgId) {
        return NetManager2.getInstance().newServerMessage(msgId);
    }

    /**
     * One-button dialog with the translated OK label, action id 0, no listener and autoClose set.
     */
    public static OptionDialog openOkDialog(final String title, final String text) {
        return openWindow(title, text, Messages.translate("PM.Ok"), 0, null, true);
    }

    /**
     * A short notice without a title of its own: a one-button dialog under the standard title.
     */
    public static OptionDialog showTip(final String text) {
        return openOkDialog(Messages.translate("PM.Title"), text);
    }

    /**
     * Single-button form; every argument goes unchanged to GameClient.createConnection.
     */
    public static OptionDialog openWindow(final String title, final String text, final String button, final int actionId, final EngineListener engineListener, final boolean autoClose) {
        return GameClient.getInstance().createConnection(title, text, button, actionId, engineListener, autoClose);
    }

    /**
     * Two-button form without a countdown: it passes -1 for both the countdown index and the
     * countdown time.
     */
    public static OptionDialog openWindow(final String title, final String text, final String firstButton, final int firstId, final String secondButton, final int secondId, final EngineListener engineListener) {
        return openWindow(title, text, firstButton, firstId, secondButton, secondId, engineListener, -1, -1);
    }

    public static OptionDialog openWindow(final String title, final String text, final String firstButton, final int firstId, final String secondButton, final int secondId, final EngineListener engineListener, final int countdownIndex, final int countdownMs) {
        final OptionDialog proxiedConnection = GameClient.getInstance().createProxiedConnection(title, text, firstButton, firstId, secondButton, secondId, engineListener, countdownIndex, countdownMs);
        // Wait flags are cleared only when the current engine state is a GameState, and only after
        // the dialog has been created; other states are left untouched.
        if (EventEngine.getInstance().getCurrentState() instanceof GameState) {
            GameState.getGameState();
            GameState.clearWaitFlags();
            GameState.getGameState();
            GameState.clearWaitFlags();
        }
        return proxiedConnection;
    }

    /**
     * Stat label followed by the value. Ids that have a unit suffix show the value as tenths of a
     * percent, so id 11 with 125 gives the label then "12.5%"; other ids print the int as is. The
     * short cast keeps only the low 16 bits of larger values.
     */
    public static String formatValue(final byte b, final int n) {
        final String statName = getStatName(b);
        if (getUnitSuffix(b) != null) {
            return String.valueOf(statName) + formatPercent((short)n);
        }
        return String.valueOf(statName) + n;
    }

    /**
     * Same value formatting as formatValue but without the label; the suffix text itself is only
     * tested for null.
     */
    public static String formatValueWithSuffix(final byte b, final int n) {
        if (getUnitSuffix(b) != null) {
            return String.valueOf("") + formatPercent((short)n);
        }
        return String.valueOf("") + n;
    }

    /**
     * Returns null for null props, otherwise an unbuilt MarkupBuilder with one field per line.
     * Equipment and other items take separate branches that open with the same header: the name in
     * rank colour, flag text and reserve.
     */
    public static MarkupBuilder buildTooltip(final PropsBase p) {
        MarkupBuilder s = null;
        if (p == null) {
            s = null;
        }
        else {
            final MarkupBuilder markupBuilder = new MarkupBuilder();
            // Set once any base stat line is written in the equipment branch; if it stays false, a
            // notice line is added in its place.
            boolean b = false;
            if (!(p instanceof EquipmentProps)) {
                markupBuilder.appendObject(Messages.translate("GU.10"));
                markupBuilder.appendColor(p.getRankColor());
                markupBuilder.appendObject(p.getName());
                markupBuilder.appendColorEnd();
                markupBuilder.appendObject("\n");
                // Creation time and owner id are shown only while debug logging is on.
                if (Logger.instance.isDebugEnabled()) {
                    markupBuilder.appendObject(Messages.translate("GU.11"));
                    markupBuilder.appendLong(p.getCreateTime());
                    markupBuilder.appendObject("\n");
                    markupBuilder.appendObject(Messages.translate("GU.12"));
                    markupBuilder.appendShort(p.getOwnerId());
                    markupBuilder.appendObject("\n");
                }
                markupBuilder.appendObject(Messages.translate("GU.13"));
                markupBuilder.appendObject(p.getFlagText());
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.15"));
                markupBuilder.appendByte(p.getReserve());
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.17"));
                markupBuilder.appendObject(p.isFlagSet((byte)7) ? Messages.translate("GU.18") : Messages.translate("GU.19"));
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.14"));
                markupBuilder.appendObject(p.getTypeName());
                // Types 2 and 3 are cast to ConsumableProps below, so any item of those types must
                // be a ConsumableProps or the cast throws.
                if (p.getType() == 2 || p.getType() == 3) {
                    markupBuilder.appendObject("\n");
                    markupBuilder.appendObject(Messages.translate("GU.39"));
                    // Flags 3 and 4 together get one combined text; either one alone gets its own
                    // text.
                    if (p.isFlagSet((byte)3) && p.isFlagSet((byte)4)) {
                        markupBuilder.appendObject(Messages.translate("GU.40"));
                    }
                    else {
                        if (p.isFlagSet((byte)4)) {
                            markupBuilder.appendObject(Messages.translate("GU.41"));
                        }
                        if (p.isFlagSet((byte)3)) {
                            markupBuilder.appendObject(Messages.translate("GU.42"));
                        }
                    }
                    final ConsumableProps consumableProps = (ConsumableProps)p;
                    if (consumableProps.getEffectValue() != 0) {
                        markupBuilder.appendObject("\n");
                        markupBuilder.appendObject(Messages.translate("GU.43"));
                        // effectValue 3 passes both tests and appends both texts; 1 and 2 append
                        // one each, and any other non-zero value adds only the heading.
                        if (consumableProps.getEffectValue() == 1 || consumableProps.getEffectValue() == 3) {
                            markupBuilder.appendObject(Messages.translate("GU.44"));
                        }
                        if (consumableProps.getEffectValue() == 2 || consumableProps.getEffectValue() == 3) {
                            markupBuilder.appendObject(Messages.translate("GU.45"));
                        }
                    }
                }
                markupBuilder.appendObject("\n");
                final String expireText = p.getExpireText();
                if (expireText != null) {
                    markupBuilder.appendObject(expireText);
                    markupBuilder.appendObject("\n");
                }
                if (p.getDescription() != null) {
                    // Type 18 uses a different heading; in both cases the description follows on
                    // its own line.
                    if (p.getType() == 18) {
                        markupBuilder.appendObject(Messages.translate("GU.46"));
                    }
                    else {
                        markupBuilder.appendObject(Messages.translate("GU.23"));
                    }
                    markupBuilder.appendObject("\n");
                    markupBuilder.appendObject(p.getDescription());
                }
            }
            else {
                final EquipmentProps equipmentProps = (EquipmentProps)p;
                markupBuilder.appendObject(Messages.translate("GU.10"));
                markupBuilder.appendColor(p.getRankColor());
                markupBuilder.appendObject(p.getName());
                // The grade suffix sits inside the rank colour, so "(+5)" takes the same colour as
                // the name.
                if (equipmentProps.getEquipGrade() > 0) {
                    markupBuilder.appendObject("(+" + equipmentProps.getEquipGrade() + ")");
                }
                markupBuilder.appendColorEnd();
                markupBuilder.appendObject("\n");
                if (Logger.instance.isDebugEnabled()) {
                    markupBuilder.appendObject(Messages.translate("GU.11"));
                    markupBuilder.appendLong(equipmentProps.getCreateTime());
                    markupBuilder.appendObject("\n");
                    markupBuilder.appendObject(Messages.translate("GU.12"));
                    markupBuilder.appendShort(equipmentProps.getOwnerId());
                    markupBuilder.appendObject("\n");
                }
                markupBuilder.appendObject(Messages.translate("GU.13"));
                markupBuilder.appendObject(equipmentProps.getFlagText());
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.14"));
                markupBuilder.appendObject(equipmentProps.getTypeName());
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.15"));
                markupBuilder.appendByte(equipmentProps.getReserve());
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.16"));
                markupBuilder.appendObject(equipmentProps.getRankName());
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.17"));
                // The colour picked by flag 7 pairs with the text picked by the same flag on the
                // next line.
                markupBuilder.appendColor(equipmentProps.isFlagSet((byte)7) ? 16711680 : 65280);
                markupBuilder.appendObject(equipmentProps.isFlagSet((byte)7) ? Messages.translate("GU.18") : Messages.translate("GU.19"));
                markupBuilder.appendColorEnd();
                // Grade 0 appends a fixed text on the same line; any other grade starts a new line
                // with the required level and the grade.
                if (equipmentProps.getGrade() == 0) {
                    markupBuilder.appendObject(Messages.translate("GU.20"));
                }
                else {
                    markupBuilder.appendObject("\n");
                    markupBuilder.appendObject(String.valueOf(Messages.translate("GU.21")) + equipmentProps.getRequiredLevel());
                    markupBuilder.appendObject(String.valueOf(Messages.translate("GU.22")) + equipmentProps.getGrade());
                }
                markupBuilder.appendObject("\n");
                final String expireText2 = equipmentProps.getExpireText();
                // Flag 15 only selects the colour of the expiry line; with no expiry text nothing
                // is added either way.
                if (equipmentProps.isFlagSet((byte)15)) {
                    if (expireText2 != null) {
                        markupBuilder.appendColor(16711680);
                        markupBuilder.appendObject(expireText2);
                        markupBuilder.appendColorEnd();
                        markupBuilder.appendObject("\n");
                    }
                }
                else if (expireText2 != null) {
                    markupBuilder.appendColor(65280);
                    markupBuilder.appendObject(expireText2);
                    markupBuilder.appendColorEnd();
                    markupBuilder.appendObject("\n");
                }
                if (equipmentProps.getDescription() != null) {
                    markupBuilder.appendObject(Messages.translate("GU.23"));
                    markupBuilder.appendObject(equipmentProps.getDescription());
                    markupBuilder.appendObject("\n");
                }
                // Type 19 skips the stats heading but still lists any non-zero stats below.
                if (equipmentProps.getType() != 19) {
                    markupBuilder.appendObject(Messages.translate("GU.24"));
                    markupBuilder.appendObject("\n");
                }
                // Each base stat line appears only when its value is non-zero.
                if (equipmentProps.getMagicPower() != 0) {
                    markupBuilder.appendObject(Messages.translate("GU.25"));
                    markupBuilder.appendShort(equipmentProps.getMagicPower());
                    markupBuilder.appendObject("\n");
                    b = true;
                }
                if (equipmentProps.getSpeed() != 0) {
                    markupBuilder.appendObject(Messages.translate("GU.26"));
                    markupBuilder.appendShort(equipmentProps.getSpeed());
                    markupBuilder.appendObject("\n");
                    b = true;
                }
                if (equipmentProps.getSocketCount() != 0) {
                    markupBuilder.appendObject(Messages.translate("GU.27"));
                    markupBuilder.appendShort(equipmentProps.getSocketCount());
                    markupBuilder.appendObject("\n");
                    b = true;
                }
                if (equipmentProps.getDodgeRate() != 0) {
                    markupBuilder.appendObject(Messages.translate("GU.28"));
                    markupBuilder.appendShort(equipmentProps.getDodgeRate());
                    markupBuilder.appendObject("\n");
                    b = true;
                }
                if (equipmentProps.getHealthBonus() != 0) {
                    markupBuilder.appendObject(Messages.translate("GU.29"));
                    markupBuilder.appendShort(equipmentProps.getHealthBonus());
                    markupBuilder.appendObject("\n");
                    b = true;
                }
                if (equipmentProps.getCritRate() != 0) {
                    markupBuilder.appendObject(Messages.translate("GU.30"));
                    markupBuilder.appendShort(equipmentProps.getCritRate());
                    markupBuilder.appendObject("\n");
                    b = true;
                }
                if (equipmentProps.getDefense() != 0) {
                    markupBuilder.appendObject(Messages.translate("GU.31"));
                    markupBuilder.appendShort(equipmentProps.getDefense());
                    markupBuilder.appendObject("\n");
                    b = true;
                }
                if (equipmentProps.getHitRate() != 0) {
                    markupBuilder.appendObject(Messages.translate("GU.32"));
                    markupBuilder.appendShort(equipmentProps.getHitRate());
                    markupBuilder.appendObject("\n");
                    b = true;
                }
                if (!b) {
                    markupBuilder.appendColor(16711680);
                    markupBuilder.appendObject(Messages.translate("GU.33"));
                    markupBuilder.appendColorEnd();
                    markupBuilder.appendObject("\n");
                }
                // attrCount bounds the loop over attrIds and statLimits, so both arrays need at
                // least attrCount entries.
                if (equipmentProps.attrCount != 0) {
                    markupBuilder.appendColor(65280);
                    markupBuilder.appendObject(String.valueOf(Messages.translate("GU.34")) + equipmentProps.attrCount);
                    markupBuilder.appendObject("\n");
                    markupBuilder.appendObject(Messages.translate("GU.35"));
                    markupBuilder.appendObject("\n");
                    markupBuilder.appendColorEnd();
                    // Each attribute's colour depends on whether bit attrIds[i] is set in
                    // slotIndex. attrIds and statLimits are read in parallel up to attrCount.
                    for (byte i = 0; i < equipmentProps.attrCount; ++i) {
                        // active attributes are marked by their bit in slotIndex
                        if ((equipmentProps.slotIndex >>> equipmentProps.attrIds[i] & 0x1) == 0x0) {
                            markupBuilder.appendColor(621604);
                        }
                        else {
                            markupBuilder.appendColor(65280);
                        }
                        markupBuilder.appendObject(formatValue(equipmentProps.attrIds[i], equipmentProps.statLimits[i]));
                        markupBuilder.appendObject("\n");
                    }
                    // A non-zero price adds one more line built from rarity and stackCount,
                    // followed by reqLevel and price in brackets.
                    if (equipmentProps.price != 0) {
                        markupBuilder.appendColor(65280);
                        markupBuilder.appendObject(String.valueOf(Messages.translate("GU.36")) + formatValue(equipmentProps.rarity, equipmentProps.stackCount));
                        markupBuilder.appendObject("[" + equipmentProps.reqLevel + "/" + equipmentProps.price + "]");
                        markupBuilder.appendObject("\n");
                        markupBuilder.appendColorEnd();
                    }
                }
                // Flag 16 lists every attribute id 0 to 29 whose value is non-zero, each through
                // formatValue.
                if (equipmentProps.isFlagSet((byte)16)) {
                    markupBuilder.appendColor(16776960);
                    markupBuilder.appendObject(Messages.translate("GU.37"));
                    markupBuilder.appendObject("\n");
                    for (byte attrId = 0; attrId < 30; ++attrId) {
                        if (equipmentProps.getAttrValue(attrId) != 0) {
                            markupBuilder.appendObject(formatValue(attrId, equipmentProps.getAttrValue(attrId)));
                            markupBuilder.appendObject("\n");
                        }
                    }
                    markupBuilder.appendColorEnd();
                }
                // Null tag entries are skipped. For subtypes other than 3, one colour is set once
                // before the list; entries 0, 1 and 2 also set it when flags 10, 11 and 12
                // respectively are clear.
                if (equipmentProps.tags != null && equipmentProps.tags.length > 0) {
                    markupBuilder.appendColor(16711935);
                    markupBuilder.appendObject(Messages.translate("GU.38"));
                    markupBuilder.appendObject("\n");
                    if (equipmentProps.getSubType() != 3) {
                        markupBuilder.appendColor(11020012);
                    }
                    for (int i = 0; i < equipmentProps.tags.length; ++i) {
                        if (equipmentProps.tags[i] != null) {
                            if (i == 0 && !p.isFlagSet((byte)10)) {
                                markupBuilder.appendColor(11020012);
                            }
                            if (i == 1 && !p.isFlagSet((byte)11)) {
                                markupBuilder.appendColor(11020012);
                            }
                            if (i == 2 && !p.isFlagSet((byte)12)) {
                                markupBuilder.appendColor(11020012);
                            }
                            markupBuilder.appendObject(equipmentProps.tags[i]);
                            markupBuilder.appendObject("\n");
                        }
                    }
                    markupBuilder.appendColorEnd();
                }
            }
            s = markupBuilder;
        }
        return s;
    }

    /**
     * For equipment this repeats the header, stats, attributes and tags. It leaves out the level
     * and grade line, the no-stats notice, the active-attribute colouring, the price line and the
     * flag 16 section. Any other item reuses buildTooltip's text.
     */
    public static String buildShortTooltip(final PropsBase propsBase) {
        final MarkupBuilder markupBuilder = new MarkupBuilder();
        if (propsBase instanceof EquipmentProps) {
            final EquipmentProps equipmentProps = (EquipmentProps)propsBase;
            markupBuilder.appendObject(Messages.translate("GU.10"));
            markupBuilder.appendColor(propsBase.getRankColor());
            markupBuilder.appendObject(propsBase.getName());
            // Here the colour ends before the grade suffix, so "(+n)" is not drawn in the rank
            // colour.
            markupBuilder.appendColorEnd();
            if (equipmentProps.getEquipGrade() > 0) {
                markupBuilder.appendObject("(+" + equipmentProps.getEquipGrade() + ")");
            }
            markupBuilder.appendObject("\n");
            if (Logger.instance.isDebugEnabled()) {
                markupBuilder.appendObject(Messages.translate("GU.11"));
                markupBuilder.appendLong(equipmentProps.getCreateTime());
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.12"));
                markupBuilder.appendShort(equipmentProps.getOwnerId());
                markupBuilder.appendObject("\n");
            }
            markupBuilder.appendObject(Messages.translate("GU.13"));
            markupBuilder.appendObject(equipmentProps.getFlagText());
            markupBuilder.appendObject("\n");
            markupBuilder.appendObject(Messages.translate("GU.14"));
            markupBuilder.appendObject(equipmentProps.getTypeName());
            markupBuilder.appendObject("\n");
            markupBuilder.appendObject(Messages.translate("GU.15"));
            markupBuilder.appendByte(equipmentProps.getReserve());
            markupBuilder.appendObject("\n");
            markupBuilder.appendObject(Messages.translate("GU.16"));
            markupBuilder.appendObject(equipmentProps.getRankName());
            markupBuilder.appendObject("\n");
            markupBuilder.appendObject(Messages.translate("GU.17"));
            markupBuilder.appendObject(equipmentProps.isFlagSet((byte)7) ? Messages.translate("GU.18") : Messages.translate("GU.19"));
            markupBuilder.appendObject("\n");
            final String expireText = equipmentProps.getExpireText();
            if (expireText != null) {
                markupBuilder.appendObject(expireText);
                markupBuilder.appendObject("\n");
            }
            if (propsBase.getDescription() != null) {
                markupBuilder.appendObject(Messages.translate("GU.23"));
                markupBuilder.appendObject(propsBase.getDescription());
                markupBuilder.appendObject("\n");
            }
            if (propsBase.getType() != 19) {
                markupBuilder.appendObject(Messages.translate("GU.24"));
                markupBuilder.appendObject("\n");
            }
            if (equipmentProps.getMagicPower() != 0) {
                markupBuilder.appendObject(Messages.translate("GU.25"));
                markupBuilder.appendShort(equipmentProps.getMagicPower());
                markupBuilder.appendObject("\n");
            }
            if (equipmentProps.getSpeed() != 0) {
                markupBuilder.appendObject(Messages.translate("GU.26"));
                markupBuilder.appendShort(equipmentProps.getSpeed());
                markupBuilder.appendObject("\n");
            }
            if (equipmentProps.getSocketCount() != 0) {
                markupBuilder.appendObject(Messages.translate("GU.27"));
                markupBuilder.appendShort(equipmentProps.getSocketCount());
                markupBuilder.appendObject("\n");
            }
            if (equipmentProps.getDodgeRate() != 0) {
                markupBuilder.appendObject(Messages.translate("GU.28"));
                markupBuilder.appendShort(equipmentProps.getDodgeRate());
                markupBuilder.appendObject("\n");
            }
            if (equipmentProps.getHealthBonus() != 0) {
                markupBuilder.appendObject(Messages.translate("GU.29"));
                markupBuilder.appendShort(equipmentProps.getHealthBonus());
                markupBuilder.appendObject("\n");
            }
            if (equipmentProps.getCritRate() != 0) {
                markupBuilder.appendObject(Messages.translate("GU.30"));
                markupBuilder.appendShort(equipmentProps.getCritRate());
                markupBuilder.appendObject("\n");
            }
            if (equipmentProps.getDefense() != 0) {
                markupBuilder.appendObject(Messages.translate("GU.31"));
                markupBuilder.appendShort(equipmentProps.getDefense());
                markupBuilder.appendObject("\n");
            }
            if (equipmentProps.getHitRate() != 0) {
                markupBuilder.appendObject(Messages.translate("GU.32"));
                markupBuilder.appendShort(equipmentProps.getHitRate());
                markupBuilder.appendObject("\n");
            }
            if (equipmentProps.attrCount != 0) {
                markupBuilder.appendColor(65280);
                markupBuilder.appendObject(String.valueOf(Messages.translate("GU.34")) + equipmentProps.attrCount);
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.35"));
                markupBuilder.appendObject("\n");
                // Attributes are listed in one colour, without the active-bit test used in
                // buildTooltip.
                for (byte b = 0; b < equipmentProps.attrCount; ++b) {
                    markupBuilder.appendObject(formatValue(equipmentProps.attrIds[b], equipmentProps.statLimits[b]));
                    markupBuilder.appendObject("\n");
                }
                markupBuilder.appendColorEnd();
            }
            if (equipmentProps.tags != null && equipmentProps.tags.length > 0) {
                markupBuilder.appendColor(16711935);
                markupBuilder.appendObject(Messages.translate("GU.38"));
                markupBuilder.appendObject("\n");
                for (int i = 0; i < equipmentProps.tags.length; ++i) {
                    if (equipmentProps.tags[i] != null) {
                        markupBuilder.appendObject(equipmentProps.tags[i]);
                        markupBuilder.appendObject("\n");
                    }
                }
                markupBuilder.appendColorEnd();
            }
        }
        else {
            // Non-equipment items get the full tooltip, built to a string and appended.
            markupBuilder.appendObject(buildTooltip(propsBase).build());
        }
        return markupBuilder.build();
    }

    /**
     * Appends "label new(diff)". The difference is coloured by its sign and gets "+" only when
     * positive. A non-null percentUnit only switches both numbers to formatPercent; its text is never
     * appended.
     */
    private static void appendDelta(final int oldValue, final int newValue, final MarkupBuilder markupBuilder, final String label, final String percentUnit) {
        // A zero diff with a zero old value means both values are zero, and the line is skipped.
        // Example: old 10 and new 7 give "label7(-3)" with -3 in the second colour; old 0 and new
        // 5 give "label5(+5)".
        final int diff = newValue - oldValue;
        if (diff == 0 && oldValue == 0) {
            return;
        }
        markupBuilder.appendObject(label);
        if (percentUnit != null) {
            markupBuilder.appendObject(formatPercent((short)newValue));
        }
        else {
            markupBuilder.appendInt(newValue);
        }
        // No brackets when the two values are equal, so an unchanged non-zero stat shows only its
        // value.
        if (diff != 0) {
            markupBuilder.appendObject("(");
            if (diff > 0) {
                markupBuilder.appendColor(65280);
                markupBuilder.appendObject("+");
            }
            else {
                markupBuilder.appendColor(16711680);
            }
            if (percentUnit != null) {
                markupBuilder.appendObject(formatPercent((short)diff));
            }
            else {
                markupBuilder.appendInt(diff);
            }
            markupBuilder.appendColorEnd();
            markupBuilder.appendObject(")");
        }
        markupBuilder.appendObject("\n");
    }

    /**
     * The listed ids are the ones formatted as tenths of a percent; callers only test the result
     * for null.
     */
    private static String getUnitSuffix(final byte b) {
        switch (b) {
            case 11:
            case 12:
            case 13:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 29: {
                return "%";
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Ids outside 0 to 29 keep the default GU.49 text. Ids 4, 5, 8, 9, 10 and 28 reuse the keys of
     * base-stat labels, so those attributes read the same as the matching stat lines.
     */
    private static String getStatName(final byte b) {
        String s = Messages.translate("GU.49");
        switch (b) {
            case 0: {
                s = Messages.translate("GU.50");
                break;
            }
            case 1: {
                s = Messages.translate("GU.51");
                break;
            }
            case 2: {
                s = Messages.translate("GU.52");
                break;
            }
            case 3: {
                s = Messages.translate("GU.53");
                break;
            }
            case 4: {
                s = Messages.translate("GU.25");
                break;
            }
            case 5: {
                s = Messages.translate("GU.26");
                break;
            }
            case 6: {
                s = Messages.translate("GU.54");
                break;
            }
            case 7: {
                s = Messages.translate("GU.55");
                break;
            }
            case 8: {
                s = Messages.translate("GU.29");
                break;
            }
            case 9: {
                s = Messages.translate("GU.28");
                break;
            }
            case 10: {
                s = Messages.translate("GU.30");
                break;
            }
            case 11: {
                s = Messages.translate("GU.56");
                break;
            }
            case 12: {
                s = Messages.translate("GU.57");
                break;
            }
            case 13: {
                s = Messages.translate("GU.58");
                break;
            }
            case 14: {
                s = Messages.translate("GU.59");
                break;
            }
            case 15: {
                s = Messages.translate("GU.60");
                break;
            }
            case 16: {
                s = Messages.translate("GU.61");
                break;
            }
            case 17: {
                s = Messages.translate("GU.62");
                break;
            }
            case 18: {
                s = Messages.translate("GU.63");
                break;
            }
            case 19: {
                s = Messages.translate("GU.64");
                break;
            }
            case 20: {
                s = Messages.translate("GU.65");
                break;
            }
            case 21: {
                s = Messages.translate("GU.66");
                break;
            }
            case 22: {
                s = Messages.translate("GU.67");
                break;
            }
            case 23: {
                s = Messages.translate("GU.68");
                break;
            }
            case 24: {
                s = Messages.translate("GU.69");
                break;
            }
            case 25: {
                s = Messages.translate("GU.70");
                break;
            }
            case 26: {
                s = Messages.translate("GU.71");
                break;
            }
            case 27: {
                s = Messages.translate("GU.72");
                break;
            }
            case 28: {
                s = Messages.translate("GU.27");
                break;
            }
            case 29: {
                s = Messages.translate("GU.73");
                break;
            }
        }
        return s;
    }

    /**
     * propsBase is the item compared against and propsBase2 the item described. A missing or
     * non-equipment propsBase2 opens a notice dialog and returns null. A non-null propsBase must
     * be an EquipmentProps or the cast below throws.
     */
    public static String buildCompareTooltip(final PropsBase propsBase, final PropsBase propsBase2) {
        String s = null;
        if (propsBase2 == null) {
            openOkDialog(Messages.translate("PM.Title"), Messages.translate("GU.47"));
            s = null;
        }
        else {
            if (!(propsBase2 instanceof EquipmentProps)) {
                openOkDialog(Messages.translate("PM.Title"), Messages.translate("GU.48"));
                return null;
            }
            final MarkupBuilder markupBuilder = new MarkupBuilder();
            markupBuilder.appendObject(Messages.translate("GU.10"));
            markupBuilder.appendColor(propsBase2.getRankColor());
            markupBuilder.appendObject(propsBase2.getName());
            markupBuilder.appendColorEnd();
            markupBuilder.appendObject("\n");
            if (Logger.instance.isDebugEnabled()) {
                markupBuilder.appendObject(Messages.translate("GU.11"));
                markupBuilder.appendLong(propsBase2.getCreateTime());
                markupBuilder.appendObject("\n");
                markupBuilder.appendObject(Messages.translate("GU.12"));
                markupBuilder.appendShort(propsBase2.getOwnerId());
                markupBuilder.appendObject("\n");
            }
            markupBuilder.appendObject(Messages.translate("GU.13"));
            markupBuilder.appendObject(propsBase2.getFlagText());
            markupBuilder.appendObject("\n");
            markupBuilder.appendObject(Messages.translate("GU.15"));
            markupBuilder.appendByte(propsBase2.getReserve());
            markupBuilder.appendObject("\n");
            markupBuilder.appendObject(Messages.translate("GU.16"));
            markupBuilder.appendObject(propsBase2.getRankName());
            markupBuilder.appendObject("\n");
            // with nothing to compare against, differences are taken from an empty item
            final EquipmentProps equipmentProps = (EquipmentProps)((propsBase == null) ? new EquipmentProps() : propsBase);
            final EquipmentProps equipmentProps2 = (EquipmentProps)propsBase2;
            markupBuilder.appendObject(Messages.translate("GU.24"));
            markupBuilder.appendObject("\n");
            // The stat lines run in a different order from buildTooltip: defense and hit rate come
            // before dodge.
            appendDelta(equipmentProps.getMagicPower(), equipmentProps2.getMagicPower(), markupBuilder, Messages.translate("GU.25"), null);
            appendDelta(equipmentProps.getSpeed(), equipmentProps2.getSpeed(), markupBuilder, Messages.translate("GU.26"), null);
            appendDelta(equipmentProps.getSocketCount(), equipmentProps2.getSocketCount(), markupBuilder, Messages.translate("GU.27"), null);
            appendDelta(equipmentProps.getDefense(), equipmentProps2.getDefense(), markupBuilder, Messages.translate("GU.31"), null);
            appendDelta(equipmentProps.getHitRate(), equipmentProps2.getHitRate(), markupBuilder, Messages.translate("GU.32"), null);
            appendDelta(equipmentProps.getDodgeRate(), equipmentProps2.getDodgeRate(), markupBuilder, Messages.translate("GU.28"), null);
            appendDelta(equipmentProps.getHealthBonus(), equipmentProps2.getHealthBonus(), markupBuilder, Messages.translate("GU.29"), null);
            appendDelta(equipmentProps.getCritRate(), equipmentProps2.getCritRate(), markupBuilder, Messages.translate("GU.30"), null);
            // The attribute block appears when either item has attributes. It shows the change in
            // attribute count, then one delta per id 0 to 29 read through findStatLimit; ids that
            // are zero in both items produce no line.
            if (equipmentProps.attrCount != 0 || equipmentProps2.attrCount != 0) {
                appendDelta(equipmentProps.attrCount, equipmentProps2.attrCount, markupBuilder, Messages.translate("GU.34"), null);
                markupBuilder.appendObject(String.valueOf(Messages.translate("GU.35")) + "\n");
                for (byte b = 0; b < 30; ++b) {
                    appendDelta(equipmentProps.findStatLimit(b), equipmentProps2.findStatLimit(b), markupBuilder, getStatName(b), getUnitSuffix(b));
                }
            }
            // Flag 16 on either item adds a delta line per attribute value, again skipping ids
            // that are zero in both.
            if (equipmentProps.isFlagSet((byte)16) || equipmentProps2.isFlagSet((byte)16)) {
                markupBuilder.appendObject(Messages.translate("GU.37"));
                markupBuilder.appendObject("\n");
                for (byte attrId = 0; attrId < 30; ++attrId) {
                    appendDelta(equipmentProps.getAttrValue(attrId), equipmentProps2.getAttrValue(attrId), markupBuilder, getStatName(attrId), getUnitSuffix(attrId));
                }
            }
            s = markupBuilder.build();
        }
        return s;
    }

    /**
     * Draws the text four times, offset one pixel left, right, up and down, in the first colour,
     * then once in place in the second colour. The last pass sits on top, so the offset copies
     * form an outline. The context is left set to the second colour.
     */
    public static void drawOutlinedText(final GraphicsContext graphicsContext, final String text, final int x, final int y) {
        graphicsContext.setColor(2702616);
        graphicsContext.drawString(text, x - 1, y);
        graphicsContext.drawString(text, x + 1, y);
        graphicsContext.drawString(text, x, y - 1);
        graphicsContext.drawString(text, x, y + 1);
        graphicsContext.setColor(15069913);
        graphicsContext.drawString(text, x, y);
    }

    public static void applyEffect(final IconLabel iconLabel, final PropsBase propsBase, final byte b) {
        GameClient.getInstance().applyAction(iconLabel, propsBase, b);
    }

    /**
     * Names match ignoring case, and an unregistered name is ignored, so this only changes
     * existing values and never adds one. Because registerVariable rejects case-insensitive
     * duplicates, at most one entry matches. The new value shows in the next replaceVariables
     * call.
     */
    public static void setVariable(final String name, final String value) {
        final int size = ItemTooltipHelper.variableNames.size();
        for (int i = 0; i < size; ++i) {
            if (((String)ItemTooltipHelper.variableNames.get(i)).toLowerCase().equals(name.toLowerCase())) {
                ItemTooltipHelper.variableValues.set(i, value);
                Variables.define(name, value);
            }
        }
    }

    /**
     * Returns days, hours, minutes and seconds in that order, and drops leftover milliseconds.
     * Example: 90061000 ms is 1 day plus 3661000, which is 1 hour plus 61000, which is 1 minute
     * plus 1 s, giving [1, 1, 1, 1].
     */
    public static int[] splitTime(final long millis) {
        final int[] array = new int[4];
        array[0] = (int)(millis / 86400000L);
        final long withinDay = millis % 86400000L;
        array[1] = (int)(withinDay / 3600000L);
        final long withinHour = withinDay % 3600000L;
        array[2] = (int)(withinHour / 60000L);
        array[3] = (int)(withinHour % 60000L / 1000L);
        return array;
    }

    /**
     * Leading zero units are left out, but once a unit is written every smaller unit follows even
     * when zero. [0, 2, 0, 5] writes 2, 0 and 5, each followed by its unit character. All zeros
     * write "0" with the last unit character.
     */
    public static String formatDuration(final int[] array) {
        final StringBuffer sb = new StringBuffer();
        boolean b = false;
        if (array[0] != 0) {
            sb.append(array[0]);
            sb.append('\u5929');
            b = true;
        }
        if (array[1] != 0 || b) {
            sb.append(array[1]);
            sb.append('\u65f6');
            b = true;
        }
        if (array[2] != 0 || b) {
            sb.append(array[2]);
            sb.append('\u5206');
            b = true;
        }
        if (array[3] != 0 || b) {
            sb.append(array[3]);
            sb.append('\u79d2');
            b = true;
        }
        if (!b) {
            sb.append(0);
            sb.append('\u79d2');
        }
        return sb.toString();
    }

    // value is in tenths of a percent
    public static String formatPercent(final short value) {
        // Integer division truncates toward zero: 125 splits into 12 and 5 for "12.5%", and 30
        // gives "3%". For -5 the whole part is 0 and has no sign, so "-" is added by hand to give
        // "-0.5%". For -125 the whole part keeps its sign and the tenths are made positive, giving
        // "-12.5%".
        final int whole = value / 10;
        final int tenths = value % 10;
        String s = new StringBuffer().append((value < 0 && whole == 0) ? "-" : "").append(whole).toString();
        if (tenths != 0) {
            final int absTenths = (tenths < 0) ? (-tenths) : tenths;
            s = String.valueOf(s) + "." + absTenths;
        }
        return String.valueOf(s) + "%";
    }

    /**
     * Seconds are truncated, and leftover seconds are never shown. Days, hours and minutes each
     * appear only when non-zero. With no days, hours or minutes, the fixed GU.77 text is returned
     * instead. Example: 90061000 ms is 90061 s, which shows 1 day, 1 hour and 1 minute.
     */
    public static String formatRemainingTime(final long millis) {
        int shown = 0;
        String s = "";
        int seconds = (int)(millis / 1000L);
        final int days = seconds / 86400;
        if (days != 0) {
            s = String.valueOf(s) + days + Messages.translate("GU.74");
            seconds %= 86400;
            shown = 1;
        }
        final int hours = seconds / 3600;
        if (hours != 0) {
            s = String.valueOf(s) + hours + Messages.translate("GU.75");
            seconds %= 3600;
            shown = 1;
        }
        final int minutes = seconds / 60;
        if (minutes != 0) {
            s = String.valueOf(s) + minutes + Messages.translate("GU.76");
        }
        else if (shown == 0) {
            return Messages.translate("GU.77");
        }
        return s;
    }

    /**
     * Treats i as hundredths: 5 gives "0.05%", 42 gives "0.42%" and 1234 gives "12.34%".
     */
    public static String formatHundredths(final int i) {
        final StringBuffer sb = new StringBuffer();
        final String string = String.valueOf(i);
        final int length = string.length();
        if (length <= 2) {
            sb.append("0.");
            // Pads with 2 - length zeros so that a single digit lands in the hundredths place.
            for (int j = 2 - length; j != 0; --j) {
                sb.append("0");
            }
            sb.append(string);
        }
        else {
            sb.append(string);
            sb.insert(length - 2, ".");
        }
        return String.valueOf(sb.toString()) + "%";
    }

    /**
     * Inserts a comma before each character whose count of remaining characters, itself included,
     * is a multiple of 3, never before the first. 1234567 gets commas before indexes 1 and 4,
     * giving "1,234,567". Strings of three characters or fewer come back unchanged.
     */
    public static String formatThousands(final int i) {
        final String string = Integer.toString(i);
        if (string.length() > 3) {
            final StringBuffer sb = new StringBuffer();
            final char[] charArray = string.toCharArray();
            for (int j = 0; j < charArray.length; ++j) {
                final int k = charArray.length - j;
                final char c = charArray[j];
                if (k % 3 == 0 && j != 0) {
                    sb.append(',');
                }
                sb.append(c);
            }
            return sb.toString();
        }
        return string;
    }

    // ASCII characters count as one column, everything else as two
    public static int getDisplayWidth(final String s) {
        int n = 0;
        for (int length = s.length(), i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            // The range is open at both ends, so '\0', '~', DEL and every character above it count
            // as two: "ab" followed by one non-ASCII character gives 1 + 1 + 2 = 4.
            if (char1 > '\0' && char1 < '~') {
                ++n;
            }
            else {
                n += 2;
            }
        }
        return n;
    }

    /**
     * Names must be unique ignoring case. A null name throws NullPointerException and a repeated
     * name throws IllegalStateException, both before either list changes. A new name goes to the
     * end of both lists and is also defined in Variables.
     */
    private static void registerVariable(final String name, final String value) {
        String existing = null;
        if (name == null) {
            throw new NullPointerException("\u53d8\u91cf\u540d\u4e0d\u80fd\u4e3a\u7a7a");
        }
        int size;
        int i;
        for (size = ItemTooltipHelper.variableNames.size(), i = 0; i < size; ++i) {
            existing = (String)ItemTooltipHelper.variableNames.get(i);
            if (existing.toLowerCase().equals(name.toLowerCase())) {
                throw new IllegalStateException("\u53d8\u91cf\u91cd\u590d:" + name);
            }
        }
        ItemTooltipHelper.variableNames.addLast(name);
        ItemTooltipHelper.variableValues.addLast(value);
        Variables.define(name, value);
    }

    /**
     * Finds the first limit at or above n: 305 stops at 999, index 2, giving 3 digits. Any n of 9
     * or less counts as one digit, zero and negatives included.
     */
    private static int getDigitCount(final int n) {
        int index = 0;
        while (n > ItemTooltipHelper.digitLimits[index]) {
            ++index;
        }
        return index + 1;
    }

    // replaces "%name" with the registered value, names matched case-insensitively
    public static String replaceVariables(final String text) {
        String s = null;
        String value = null;
        if (text == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        // Names are matched against a lowercased copy, but text copied into the result comes from
        // the original, so its case is kept.
        final String lowerCase = text.toLowerCase();
        final int size = ItemTooltipHelper.variableNames.size();
        int startIndex = 0;
        while (true) {
            final int index = text.indexOf("%", startIndex);
            if (index == -1) {
                sb.append(text.substring(startIndex, text.length()));
                return sb.toString();
            }
            boolean b = false;
            // All names are tried and the longest match wins, so s and
            // value hold that pair.
            for (int i = 0; i < size; ++i) {
                final String name = (String)ItemTooltipHelper.variableNames.get(i);
                // A name matches only if it starts right after the "%". With "n" and "nn"
                // registered, "%nn" matches both, and the longer "nn" is the one replaced.
                if (lowerCase.indexOf(name.toLowerCase(), index + 1) == index + 1 && (!b || name.length() > s.length())) {
                    s = name;
                    value = (String)ItemTooltipHelper.variableValues.get(i);
                    b = true;
                }
            }
            if (b) {
                sb.append(text.substring(startIndex, index));
                sb.append(value);
                // Scanning resumes after the name, so inserted values are never searched for
                // further variables.
                startIndex = index + 1 + s.length();
            }
            else {
                // A "%" with no matching name is copied as is, and scanning continues at the next
                // character.
                sb.append(text.substring(startIndex, index + 1));
                startIndex = index + 1;
            }
        }
    }

    /**
     * Grade 0 or below returns 0 at once. Grades 8 to 10, 11 to 13 and 14 to 20 map to 1, 2 and 3,
     * and all others to 0. The level picks the letter group "B", "A" or "C", or a fixed name for
     * any other level. Only the hash of the resulting path is returned: level 2 with grade 12
     * builds a name ending "A2.png".
     */
    public static int getEffectIconHash(final byte level, final byte grade) {
        int n = 0;
        if (grade <= 0) {
            return n;
        }
        if (grade >= 8 && grade <= 10) {
            n = 1;
        }
        else if (grade >= 11 && grade <= 13) {
            n = 2;
        }
        else if (grade >= 14 && grade <= 20) {
            n = 3;
        }
        String s;
        switch (level) {
            case 1:
            case 3:
            case 6:
            case 10: {
                s = "B" + n;
                break;
            }
            case 2:
            case 4:
            case 7:
            case 8:
            case 9:
            case 11: {
                s = "A" + n;
                break;
            }
            case 0:
            case 5: {
                s = "C" + n;
                break;
            }
            default: {
                s = "acd";
                break;
            }
        }
        return ("\u89d2\u8272\\\u5f3a\u5316\u7279\u6548" + s + ".png").hashCode();
    }

    public static void sendChatMessage(final String text) {
        // Nothing is shown when the game state has no message box; otherwise the line goes out
        // with no sender name.
        final ChatModule messageBox = GameState.getGameState().getMessageBox();
        if (messageBox != null) {
            messageBox.showMessage((byte)(-1), null, text, true);
        }
    }

    /**
     * A local chat line with a sender name (a system notice such as a server message).
     */
    public static void sendChatMessage(final String sender, final String text) {
        // Same as the one-argument form, except that the sender name is passed through to
        // showMessage.
        final ChatModule messageBox = GameState.getGameState().getMessageBox();
        if (messageBox != null) {
            messageBox.showMessage((byte)(-1), sender, text, true);
        }
    }

    public static void reloadData() {
        GameClient.getInstance().respawn();
    }

    public static void flushData() {
        GameClient.getInstance().nextLevel();
    }

    // builds a label image followed by one or two digits
    public static GameImage createLevelImage(final int n) {
        GameImage emptyImage = null;
        // A non-positive level, or a missing label or digit image, gives null.
        if (n <= 0) {
            return null;
        }
        final GameImage image = ResourceManager.getInstance().getImage(834388822);
        final GameImage image2 = ResourceManager.getInstance().getImage(-2115302936);
        if (image == null || image2 == null) {
            return null;
        }
        // The digit cell size is one tenth of the digit image's height; the canvas adds one cell
        // for n below 10 and two cells otherwise.
        if (n < 10) {
            emptyImage = GameImage.createEmpty(image.getHeight() + image2.getHeight() / 10, image2.getWidth());
        }
        else {
            emptyImage = GameImage.createEmpty(image.getHeight() + image2.getHeight() / 10 * 2, image2.getWidth());
        }
        final GraphicsContext graphicsContext = emptyImage.getGraphics();
        graphicsContext.drawImage(image, 0, 0, 0);
        if (n < 10) {
            graphicsContext.drawImageTransformed(image2, image2.getHeight() / 10 * n, 0, image2.getHeight() / 10, image2.getWidth(), 0, image.getHeight(), 0, 0);
        }
        else {
            // The tens digit is placed right after the label and the units digit one cell further
            // on: n = 27 draws cells 2 and 7.
            graphicsContext.drawImageTransformed(image2, n / 10 * (image2.getHeight() / 10), 0, image2.getHeight() / 10, image2.getWidth(), 0, image.getHeight(), 0, 0);
            graphicsContext.drawImageTransformed(image2, n % 10 * (image2.getHeight() / 10), 0, image2.getHeight() / 10, image2.getWidth(), 0, image.getHeight() + image2.getHeight() / 10, 0, 0);
        }
        return emptyImage;
    }

    /**
     * Maps a signed byte to 0 to 255: -1 becomes 255, -128 becomes 128, and non-negative values
     * are unchanged.
     */
    public static short toUnsigned(final byte b) {
        int n = b;
        if (n < 0) {
            n += 256;
        }
        return (short)n;
    }

}
