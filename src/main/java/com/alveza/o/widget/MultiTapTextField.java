/*
 * Holds editable text with a cursor and turns numeric key codes into characters, either inserted
 * directly or chosen from groups shown in the shared CandidatePopup. Key events arrive through
 * isReleased, isPressed and isHeld: isPressed takes a key and sets a flag so the following isHeld
 * skips it, while isHeld edits text, moves the cursor or opens the popup. Every text change goes
 * through applyText, which keeps displayText (plain or masked) in step with text, and placeCursor
 * then turns cursorPos into pixel coordinates using the layout from updateLayout. Gaining focus
 * (show) starts a StateHolder task on the engine queue that calls execute to blink the cursor;
 * losing focus (hide) stops it and dismisses the popup.
 */
package com.alveza.o.widget;

import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.input.InputManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.Component2;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * Text field edited from a numeric keypad by multi-tap input.
 */
public class MultiTapTextField extends Component2 implements VisibilityListener,
        TaskAction {

    /**
     * Shared fallback used by handleInput when no local handler is set; handleInput and current
     * throw a NullPointerException if setHandler was never called.
     */
    protected static TextFieldHandler handler;
    /**
     * Encoding used to decode the stored letter table into a String.
     */
    private static String charset = "utf-8";
    public static TextFont defaultFont = Component2.defaultStyle;

    /* Letters offered for the keys 0 - 9, in lower and upper case */
    private static final String[][] letterGroups;
    private static final String[][] upperLetterGroups;
    static {
        String[][] set = null;
        try {
            // The stored table is a space-separated list of key groups, each group a
            // comma-separated list of candidates, placed in order into slots 0 to 9.
            byte[] bytes = DataStore.getInstance().load("TETEXTFIELD_LETTERS");
            String[] keys = StreamUtil.split(new String(bytes, charset), ' ');
            set = new String[10][];
            for (int i = 0; i < keys.length; i++) {
                set[i] = StreamUtil.split(keys[i], ',');
            }
        } catch (Exception e) {
            /* ignore */
        }
        // If loading or decoding throws before set is assigned, set stays null and this built-in
        // table is used; index i holds the candidates for the key labelled i.
        letterGroups = set == null ? new String[][] {
            new String[] { " " },
            new String[] { ",", ".", "!", ";", "~", "^_^", ":P" },
            new String[] { "a", "b", "c" },
            new String[] { "d", "e", "f" },
            new String[] { "g", "h", "i" },
            new String[] { "j", "k", "l" },
            new String[] { "m", "n", "o" },
            new String[] { "p", "q", "r", "s" },
            new String[] { "t", "u", "v" },
            new String[] { "w", "x", "y", "z" }, } : set;
        // Builds an upper-case copy with the same shape, keeping null groups and null entries as
        // null, for input mode 1.
        String[][] letterSet = new String[letterGroups.length][];
        for (int i = 0; i < letterGroups.length; i++) {
            final String[] words = letterGroups[i];
            if (words != null) {
                letterSet[i] = new String[words.length];
                for (int j = 0; j < words.length; j++) {
                    final String s = words[j];
                    if (s != null) {
                        letterSet[i][j] = s.toUpperCase();
                    }
                }
            }
        }
        upperLetterGroups = letterSet;
    }
    /**
     * Blink delays stored in the timer's priority by execute: fastDelay for the phase with the
     * cursor shown, slowDelay for the phase with it hidden.
     */
    static int fastDelay = 200;
    static int slowDelay = 500;
    /**
     * Fixed false here, so the candidate branches in isHeld always run in modes 0 and 1.
     */
    private static final boolean suggestionsOff;
    static {
        InputManager.getDispatcher();
        suggestionsOff = false;
    }

    public static void setHandler(TextFieldHandler handler) {
        MultiTapTextField.handler = handler;
    }

    /* Common members */
    TextFont font;
    protected int labelColor;
    protected boolean active;
    /**
     * Bit mask of key codes the field refuses; isReleased and isHeld test bit (1L << keyCode)
     * against it.
     */
    public long keyMask;
    protected boolean showAbove;
    protected boolean showBelow;
    protected boolean showLeft;
    protected boolean showRight;
    /**
     * Pixel width of cursorString in the current font, reserved beside the text in updateLayout
     * and updateBounds.
     */
    protected int prefixWidth;
    private boolean masked;

    /* Layout members */
    private short textX;
    /**
     * Top-left point where displayText is drawn, relative to the component; textX may be negative
     * when focused text is wider than the field.
     */
    private short textY;
    /* 0 lower case, 1 upper case, 2 digits, 3 Chinese */
    private byte inputMode;
    /**
     * Position of the mode label at the bottom-right corner inside the border, set by
     * updateModeLabel.
     */
    private short hintY;
    private short hintX;
    private String modeLabel;
    private int modeLabelWidth;

    /* Events members */
    private boolean ignoreNextKey;
    /**
     * Blink task running while focused; kept so show and hide can stop it.
     */
    private StateHolder timer;
    private TextFieldHandler localHandler;

    /**
     * With modeSwitchable set false here and no setter shown that turns it back on, isHeld passes
     * accepted keys to handleInput and the mode label is neither drawn nor reserved in layout.
     */
    public MultiTapTextField() {
        super(4);
        setCursorString("_");
        lockSize();
        modeSwitchable = false;
    }

    /**
     * Initializes this Widget with default values.
     */
    @Override
    protected void initComponent() {
        setPaddingMin(80, 15);
        cursorOn = false;
        maxLength = 50;

        // Four entries, one per widget state; paintChild indexes both arrays with getState(), so
        // states must stay within 0 to 3.
        this.foregroundColors = new int[4];
        this.backgroundColors = new int[foregroundColors.length];
        for (int i = 0; i < backgroundColors.length; i++) {
            this.backgroundColors[i] = 0x999999;
        }

        minimumSize.cellX = (short) 80;
        minimumSize.cellY = (short) 18;

        font = defaultFont;
        setText("");

        setPinned(true);
        setActive(true);
        setVisibilityListener(this);

        setForegroundColors(0);
        foregroundColors[2] = 0xff0000;
        foregroundColors[3] = 0x55ff55;
        foregroundColors[1] = 0x333333;
        setEditable(true);
        this.keyMask = 1040384L;
    }

    /**
     * Inserts one character at cursorPos and advances the cursor by one; for example text "ac"
     * with cursorPos 1 and input 'b' gives "abc" with cursorPos 2. Returns false and changes
     * nothing once text has reached maxLength.
     */
    private boolean insertChar(char input) {
        boolean result = false;
        if (text == null || text.length() < maxLength) {
            if (text != null) {
                String prefix = text.substring(0, cursorPos);
                String suffix = text.substring(cursorPos,
                        text.length());
                applyText(new StringBuffer().append(prefix).append(input).append(suffix).toString());
            } else {
                applyText(new StringBuffer().append(input).toString());
            }
            cursorPos++;
            placeCursor();
            result = true;
        }
        return result;
    }

    /**
     * Produces one maskChar per character of text, so masked and plain text have the same length
     * and cursor indices work on either.
     */
    private String maskedText() {
        final int length = text.length();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < length; i++) {
            b.append(maskChar);
        }
        return b.toString();
    }

    /**
     * Picks the label for inputMode and measures it; must run before updateLayout, which subtracts
     * modeLabelWidth when deciding where the text fits.
     */
    private void updateModeLabel() {
        if (!focused) {
            this.modeLabelWidth = 0;
        }
        switch (inputMode) {
        case 0:
            modeLabel = "abc";
            break;
        case 1:
            modeLabel = "ABC";
            break;
        case 2:
            modeLabel = "123";
            break;
        case 3:
            modeLabel = "\u4e2d";
            break;
        }
        final int h = font.getHeight();
        this.modeLabelWidth = font.stringWidth(modeLabel);
        // The label is right-aligned against width minus border.insetBottom and bottom-aligned
        // against height minus border.insetRight.
        this.hintX = (short) (width - border.insetBottom - modeLabelWidth);
        this.hintY = (short) (height - border.insetRight - h);
    }

    protected int modeColor = 0xff0000;
    protected short cursorOffset = -2;
    protected int cursorPos = 0;

    protected int maxLength = 50;
    protected boolean modeLabelVisible = true;
    protected String cursorString = "_";

    public final void setMaskChar(char maskChar) {
        this.maskChar = maskChar;
    }

    /**
     * Recomputes the text origin from the current size, font and alignment, then repaints; called
     * after any change to size, focus, masking or alignment.
     */
    private void updateLayout() {
        int cs = 0;
        final int h = font.getHeight();
        final int w = font.stringWidth(displayText);
        this.boxWidth = border.insetTop + w + border.insetBottom;
        this.boxHeight = border.insetTop + h + border.insetBottom;

        if (verticalAlignment == 3) {
            this.textY = (short) border.insetLeft;
        } else if (verticalAlignment == 4) {
            this.textY = (short) (height - border.insetRight - h);
        } else if (verticalAlignment == 0) {
            // Shift binds looser than minus, so the whole free space is halved; for height 18,
            // insets 2 and 2 and font height 10, (18-2-2-10)>>1 = 2, plus 2 gives textY 4.
            this.textY = (short) ((height - border.insetLeft - border.insetRight - h >> 1) + border.insetLeft);
        }

        /* Layout for textX */
        if (focused) {
            // While focused, text that fits after reserving the cursor width and, when shown, the
            // label width is left-aligned.
            if (w <= width - border.insetTop - border.insetBottom
                    - (modeSwitchable && modeLabelVisible ? modeLabelWidth : 0) - prefixWidth) {
                textX = (short) border.insetTop;
            } else {
                // Wider text is right-aligned so its end, where typing usually happens, stays
                // visible; for width 80, insets 2, prefixWidth 8, no label and w 90, textX =
                // 80-2-0-90-8 = -20.
                textX = (short) (width
                        - border.insetBottom
                        - (modeSwitchable && modeLabelVisible ? modeLabelWidth
                                : cs) - w - prefixWidth);
            }
            // Cursor pixels depend on textX, so they are recomputed after it changes.
            placeCursor();
        } else if (horizontalAlignment == 1) {
            textX = (short) border.insetTop;
        } else if (horizontalAlignment == 2) {
            textX = (short) (width - border.insetBottom - w);
        } else if (horizontalAlignment == 0) {
            int actualWidth = width - border.insetTop - border.insetBottom;
            if (w <= actualWidth) {
                textX = (short) ((actualWidth - w) / 2 + border.insetTop);
            } else {
                textX = (short) border.insetTop;
            }
        }

        repaint();
    }

    protected boolean focused;
    protected int[] foregroundColors;
    protected int[] backgroundColors;
    protected short cursorY;
    protected short cursorX;
    protected boolean cursorOn;

    public static MultiTapTextField create() {
        return new MultiTapTextField();
    }

    /**
     * Sets the color of the input-mode hint drawn at the bottom right while focused.
     */
    public final void setHintColor(int color) {
        this.labelColor = color;
    }

    public static MultiTapTextField current() {
        return handler.getTextField();
    }

    public final void setFont(TextFont font) {
        this.font = font;
        this.prefixWidth = font.stringWidth(cursorString);
    }

    public final void setLocalHandler(TextFieldHandler handler) {
        this.localHandler = handler;
    }

    @Override
    public void paintChild(Component2 comp, GraphicsContext g) {
        final TextFont f = g.getFont();
        g.setFont(font);
        // Copies drawn one pixel left, right, above or below in the background color form an
        // outline before the foreground text is drawn on top.
        g.setColor(backgroundColors[(int) getState()]);
        if (showLeft) {
            g.drawString(displayText, textX - 1, textY);
        }
        if (showRight) {
            g.drawString(displayText, textX + 1, textY);
        }
        if (showAbove) {
            g.drawString(displayText, textX, textY - 1);
        }
        if (showBelow) {
            g.drawString(displayText, textX, textY + 1);
        }

        g.setColor(foregroundColors[(int) getState()]);
        g.drawString(displayText, textX, textY);
        // Cursor and mode label are drawn only when the field is editable.
        if (active) {
            onPostPaint(g);
        }
        g.setFont(f);
    }

    /**
     * Returns false for keys isReleased refuses, leaving them to other handlers.
     */
    @Override
    public boolean isPressed(byte keyCode) {
        // Only a key the field takes (isReleased) repeats here, so a held arrow key that walks the
        // role is let go by its key up. The next isHeld call then only clears this flag and returns
        // true.
        if (!isReleased(keyCode)) {
            return false;
        }
        ignoreNextKey = true;
        /* key 11 cycles through the input modes */
        if (keyCode == 11) {
            // Key 11 steps inputMode 0 to 1 to 2 and back to 0; mode 3 is not reached by this
            // step.
            byte i = (byte) (inputMode + 1);
            inputMode = (byte) (i >= 3 ? 0 : i);
            updateModeLabel();
        }
        return true;
    }

    /**
     * Toggles the cursor and sets the delay until the next toggle.
     */
    @Override
    public final boolean execute(StateHolder state) {
        // Each call flips cursorOn and stores the delay for the next call in state.priority:
        // turning the cursor off sets 500, turning it on sets 200. Returning true keeps the task
        // scheduled.
        if (cursorOn) {
            cursorOn = false;
            state.priority = slowDelay;
        } else {
            cursorOn = true;
            state.priority = fastDelay;
        }
        repaint();
        return true;
    }

    /**
     * Sets the background color used for the given widget state.
     * 
     * @param color The background color
     * @param state The widget state to set the color for.
     */
    public final void setBackgroundColorAt(int color, byte state) {
        // State must be 0 to 3, the length of the color arrays set in initComponent.
        this.backgroundColors[state] = color;
    }

    /**
     * Sets the text color used for the given widget state.
     * 
     * @param color The text color
     * @param state The widget state to set the color for.
     */
    public final void setForegroundColorAt(int color, byte state) {
        this.foregroundColors[state] = color;
    }

    public final void setForegroundColors(int color) {
        for (int i = 0; i < foregroundColors.length; i++) {
            this.foregroundColors[i] = color;
        }
    }

    /**
     * Draws the cursor one pixel right of cursorX, and the mode label, only while focused; the
     * label also requires modeSwitchable and modeLabelVisible.
     */
    protected final void onPostPaint(GraphicsContext g) {
        if (focused) {
            g.setColor(modeColor);
            if (cursorOn) {
                g.drawString(cursorString, cursorX + 1, cursorY);
            }
            if (modeSwitchable && modeLabelVisible) {
                g.setColor(labelColor);
                g.drawString(modeLabel, hintX, hintY);
            }
        }

    }

    /**
     * text is assigned before maskedText runs, because maskedText reads this.text. A null argument
     * is stored as the empty string.
     */
    protected void applyText(String text) {
        this.text = text;
        if (text == null) {
            displayText = "";
            this.text = "";
        } else if (masked) {
            displayText = maskedText();
        } else {
            displayText = text;
        }
        invalidateLayout();
    }

    @Override
    public boolean isReleased(byte keyCode) {
        // Accepts a key only while editable and when its bit is clear in keyMask; for keyCode 3
        // the bit tested is 8. A long shift uses only the low six bits of the distance, so codes
        // wrap modulo 64.
        return active && (1L << keyCode & keyMask) == 0;
    }

    protected void placeCursor() {
        // Clamps cursorPos to displayText's length, which matches text's length because masking
        // keeps length.
        if (cursorPos > displayText.length()) {
            cursorPos = displayText.length();
        }
        String prefix = displayText.substring(0, cursorPos);
        final short x = textX;
        // cursorX is the width of the text before the cursor plus textX plus cursorOffset; with
        // prefix width 12, textX 2 and offset -2 it is 12.
        this.cursorX = (short) (font.stringWidth(prefix) + x + cursorOffset);
        this.cursorY = textY;
    }

    /**
     * Called when the field gains focus. updateModeLabel must come before updateLayout, and the
     * cursor goes to the end of the text.
     */
    @Override
    public void show(Component2 comp) {
        focused = true;
        cursorOn = true;
        updateModeLabel();
        updateLayout();
        final int pos = getTextLength();
        setCursorPos(pos);
        // Any previous blink task is stopped before a new one is created, so only one task toggles
        // cursorOn at a time.
        if (timer != null) {
            timer.stopIfRunning();
        }
        this.timer = new StateHolder(this, fastDelay);
        repaint();
        TaskQueue.getEngineQueue().submit(timer);
    }

    public void setText(String text) {
        if (text == null)
            text = "";
        this.displayText = text;
        // Text over maxLength is cut; with maxLength 5, "abcdefg" becomes "abcde" and the cursor
        // moves to 5.
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        applyText(text);
        setCursorPos(text.length());
        // displayText is rewritten by applyText first, so the minimum size is measured from the
        // cut, possibly masked text.
        updateBounds(displayText);
        invalidateLayout();
        repaintWith(-1000001);
    }

    public void setEditable(boolean editable) {
        this.active = editable;
    }

    public final boolean isEditable() {
        return active;
    }

    /**
     * Returns true when the key was consumed. A key already taken by isPressed only clears
     * ignoreNextKey here; keys set in keyMask return false.
     */
    @Override
    public boolean isHeld(byte keyCode) {
        String[] candidates = null;
        boolean result = true;
        if (ignoreNextKey) {
            ignoreNextKey = false;
        } else if (!active) {
            return false;
        } else if ((1L << keyCode & keyMask) != 0) {
            result = false;
        } else if (modeSwitchable) {
            /* 17 and 18 move the cursor, 11 deletes, 1 - 10 stand for the keys 0 - 9 */
            if (keyCode == 17) {
                int i = cursorPos;
                if (i > 0) {
                    setCursorPos(--i);
                }
            } else if (keyCode == 18) {
                int i = cursorPos;
                if (i < text.length()) {
                    setCursorPos(++i);
                }
            } else {
                // Key 11 deletes the character before the cursor; the cursor moves back first so
                // placeCursor in applyText's follow-up still sees a valid index.
                if (keyCode == 11 && cursorPos > 0
                        && text.length() > 0) {
                    String prefix = text.substring(0, cursorPos - 1);
                    String suffix = text.substring(cursorPos,
                            text.length());
                    setCursorPos(cursorPos - 1);
                    applyText(new StringBuffer().append(prefix).append(suffix).toString());
                }
                // After a possible deletion, the same key code still goes through the mode switch;
                // key 11 maps to no candidates and no digit, so it inserts nothing.
                if (text == null || text.length() < maxLength) {
                    String candidateKey = null;
                    switch (inputMode) {
                    case 0:
                        if (!suggestionsOff) {
                            // With the popup open, the key picks a shown candidate instead:
                            // keyCode 2 to 10 select the first to ninth. Pressing keyCode 3 opens
                            // "a b c" from the default table, and pressing 3 again inserts "b"
                            // when the page offset is zero.
                            if (CandidatePopup.getInstance().isShowing()) {
                                CandidatePopup.getInstance().selectByKey(keyCode);
                                break;
                            }
                            // Key codes 1 to 10 stand for the keys labelled 0 to 9; candidateKey
                            // is the label shown above the candidates.
                            if (keyCode == 1) {
                                candidateKey = "0";
                                candidates = letterGroups[0];
                            } else if (keyCode == 2) {
                                candidateKey = "1";
                                candidates = letterGroups[1];
                            } else if (keyCode == 3) {
                                candidateKey = "2";
                                candidates = letterGroups[2];
                            } else if (keyCode == 4) {
                                candidateKey = "3";
                                candidates = letterGroups[3];
                            } else if (keyCode == 5) {
                                candidateKey = "4";
                                candidates = letterGroups[4];
                            } else if (keyCode == 6) {
                                candidateKey = "5";
                                candidates = letterGroups[5];
                            } else if (keyCode == 7) {
                                candidateKey = "6";
                                candidates = letterGroups[6];
                            } else if (keyCode == 8) {
                                candidateKey = "7";
                                candidates = letterGroups[7];
                            } else if (keyCode == 9) {
                                candidateKey = "8";
                                candidates = letterGroups[8];
                            } else if (keyCode == 10) {
                                candidateKey = "9";
                                candidates = letterGroups[9];
                            }
                            if (candidates != null) {
                                // A single candidate is inserted at once; with the default table
                                // keyCode 1 inserts a space without a popup. Empty or null groups
                                // do nothing.
                                if (candidates.length == 1) {
                                    insertText(candidates[0]);
                                } else if (candidates.length > 1) {
                                    CandidatePopup.getInstance().show(this,
                                            candidateKey, candidates);
                                }
                            }
                        }
                        break;
                    case 1:
                        if (!suggestionsOff) {
                            if (CandidatePopup.getInstance().isShowing()) {
                                CandidatePopup.getInstance().selectByKey(keyCode);
                                break;
                            }
                            if (keyCode == 1) {
                                candidateKey = "0";
                                candidates = upperLetterGroups[0];
                            } else if (keyCode == 2) {
                                candidateKey = "1";
                                candidates = upperLetterGroups[1];
                            } else if (keyCode == 3) {
                                candidateKey = "2";
                                candidates = upperLetterGroups[2];
                            } else if (keyCode == 4) {
                                candidateKey = "3";
                                candidates = upperLetterGroups[3];
                            } else if (keyCode == 5) {
                                candidateKey = "4";
                                candidates = upperLetterGroups[4];
                            } else if (keyCode == 6) {
                                candidateKey = "5";
                                candidates = upperLetterGroups[5];
                            } else if (keyCode == 7) {
                                candidateKey = "6";
                                candidates = upperLetterGroups[6];
                            } else if (keyCode == 8) {
                                candidateKey = "7";
                                candidates = upperLetterGroups[7];
                            } else if (keyCode == 9) {
                                candidateKey = "8";
                                candidates = upperLetterGroups[8];
                            } else if (keyCode == 10) {
                                candidateKey = "9";
                                candidates = upperLetterGroups[9];
                            }
                            if (candidates != null) {
                                if (candidates.length == 1) {
                                    insertText(candidates[0]);
                                } else if (candidates.length > 1) {
                                    CandidatePopup.getInstance().show(this,
                                            candidateKey, candidates);
                                }
                            }
                        }
                        break;
                    case 2:
                        // Digit mode inserts the labelled digit directly, one character per key,
                        // and never opens the popup.
                        if (keyCode == 1) {
                            insertChar('0');
                        } else if (keyCode == 2) {
                            insertChar('1');
                        } else if (keyCode == 3) {
                            insertChar('2');
                        } else if (keyCode == 4) {
                            insertChar('3');
                        } else if (keyCode == 5) {
                            insertChar('4');
                        } else if (keyCode == 6) {
                            insertChar('5');
                        } else if (keyCode == 7) {
                            insertChar('6');
                        } else if (keyCode == 8) {
                            insertChar('7');
                        } else if (keyCode == 9) {
                            insertChar('8');
                        } else if (keyCode == 10) {
                            insertChar('9');
                        }
                        break;
                    }

                }
            }
        } else
            handleInput();
        return result;
    }

    @Override
    public boolean onMove(int x, int y) {
        // Hovering with movement puts the field in state 3, which selects the fourth color entry
        // in paintChild.
        super.setState((byte) 3);
        return super.onMove(x, y);
    }

    /**
     * Sets the background color for all states.
     * 
     * @param fg The background color
     */
    public final void setBorderColor(int fg) {
        // These colors feed the one-pixel outline copies drawn in paintChild.
        for (int i = 0; i < backgroundColors.length; i++) {
            this.backgroundColors[i] = fg;
        }
    }

    @Override
    public void hide(final Component2 comp) {
        // Reverses show: clears focus and cursor, re-lays out without the focus reserves, and
        // closes the shared popup so it does not keep inserting into this field after focus moves
        // away.
        focused = false;
        cursorOn = false;
        updateModeLabel();
        updateLayout();
        CandidatePopup.getInstance().dismiss();
        repaint();
        if (timer != null) {
            timer.stopIfRunning();
        }
    }

    protected int getTextLength() {
        return text.length();
    }

    @Override
    public boolean onHover(final int x, final int y) {
        // A field that is not the focus owner returns early without the default hover handling; it
        // reports true whenever ModeManager.isSuppressed() is true.
        if (!isFocusOwner() && isActive()) {
            return ModeManager.isSuppressed() ? true : isFocusedVisible();
        }
        // Fields without mode switching hand hover input to the handler before the default
        // behaviour runs.
        if (active && !modeSwitchable) {
            handleInput();
        }
        return super.onHover(x, y);
    }

    /**
     * Sets the color of the cursor.
     * 
     * @param color The cursor color
     */
    public final void setModeColor(int color) {
        this.modeColor = color;
    }

    private char maskChar = '*';
    protected String text = "";
    private String displayText = "";
    /* 1 left, 2 right, 0 center */
    private int horizontalAlignment = 1;
    /* 3 top, 4 bottom, 0 center */
    private int verticalAlignment = 0;

    /* Editing */
    private boolean modeSwitchable = true;
    private int boxWidth;
    private int boxHeight;

    @Override
    public void setSize(int width, int height) {
        // Label position and text origin depend on width and height, so both are recomputed after
        // a resize.
        super.setSize(width, height);
        updateModeLabel();
        updateLayout();
    }

    /**
     * Sets the minimum size to the text width, plus, when editable and focused, the cursor width
     * if shown, the label width if shown and the two insets; text 40 wide with prefixWidth 8, no
     * label and insets 2 and 2 gives 52.
     */
    protected void updateBounds(String newText) {
        int newWidth = font.stringWidth(newText);
        if (active && focused) {
            if (cursorOn) {
                newWidth += this.prefixWidth;
            }
            if (modeSwitchable && modeLabelVisible) {
                newWidth += modeLabelWidth;
            }
            /* offset both sides */
            newWidth += border.insetTop + border.insetBottom;
        }
        minimumSize.cellX = (short) newWidth;
        minimumSize.cellY = (short) (font.getHeight());
    }

    public final void setCursorString(String toSet) {
        cursorString = toSet;
        // prefixWidth depends on both the string and the font, so setFont recomputes it as well.
        this.prefixWidth = font.stringWidth(cursorString);
    }

    /**
     * Inserts a whole string at the cursor and advances cursorPos by its length; the maxLength
     * test looks only at the length before insertion.
     */
    protected final boolean insertText(String inputString) {
        boolean result = false;
        if (text == null || text.length() < maxLength) {
            if (text != null) {
                String prefix = text.substring(0, cursorPos);
                String suffix = text.substring(cursorPos,
                        text.length());
                applyText(new StringBuffer().append(prefix).append(inputString).append(suffix).toString());
            } else {
                applyText(inputString);
            }
            cursorPos += inputString.length();
            placeCursor();
            result = true;
        }
        return result;
    }

    /**
     * @return Returns the cursorPos.
     */
    public final int getCursorPos() {
        return cursorPos;
    }

    /**
     * Sets the cursor position.
     * 
     * @param cursorPos The cursorPos to set.
     */
    public final void setCursorPos(int cursorPos) {
        // Values past the end are clamped by placeCursor. A negative value makes its substring call
        // throw.
        this.cursorPos = cursorPos;
        placeCursor();
    }

    /**
     * Removes the option to switch input modes.
     */
    public final void disableModeSwitch() {
        this.modeSwitchable = false;
    }

    /**
     * Sets the max length of the text field.
     */
    public final void setMaxLength(int i) {
        // Shrinking below the current length goes through setText, which cuts the text and moves
        // the cursor to the end.
        maxLength = i;
        if (text.length() > i) {
            setText(text);
        }
    }

    /**
     * Sets whether the input should be masked.
     * 
     * @param masked Whether to mask the keystrokes in this text field.
     */
    public final void setPasswordMode(boolean masked) {
        // Acts only on a real change; masked and plain text have equal length, so cursorPos
        // remains valid across the switch.
        if (this.masked != masked) {
            this.masked = masked;
            if (masked)
                displayText = maskedText();
            else
                displayText = text;
            updateLayout();
        }
    }

    public final boolean handleInput() {
        // A local handler takes precedence over the shared static one.
        return this.localHandler == null ? handler.handle(this)
                : localHandler.handle(this);
    }

    public final void hideModeLabel() {
        modeLabelVisible = false;
    }

    public final void setShowLeft(boolean showLeft) {
        this.showLeft = showLeft;
    }

    public final void setShowRight(boolean showRight) {
        this.showRight = showRight;
    }

    public final void setShowAbove(boolean showAbove) {
        this.showAbove = showAbove;
    }

    public final void setShowBelow(boolean showBelow) {
        this.showBelow = showBelow;
    }

    public final void setCentered() {
        // Centering applies only while unfocused; focused layout ignores horizontalAlignment.
        this.horizontalAlignment = 0;
        updateLayout();
    }

    public final void setDecorations(boolean decorate) {
        showAbove = decorate;
        showBelow = decorate;
        showRight = decorate;
        showLeft = decorate;
    }

    public final int getForegroundColor() {
        // Returns the color of state 0 only.
        return foregroundColors[0];
    }

    public final String getText() {
        return text;
    }

    public final boolean isMasked() {
        return masked;
    }
}
