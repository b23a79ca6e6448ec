package com.alveza.o.widget;

import com.alveza.engine.GameEngine;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.ui.Component2;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;

/**
 * The CandidatePopup type is a Popup shown at the cursor of a
 * {@link com.alveza.o.widget.MultiTapTextField}. It lists the candidates
 * offered for a key pressed in multi-tap input.
 * 
 * <p/>
 * A shared instance is available via {@link #getInstance()}.
 */
public final class CandidatePopup extends PopupPanel {

    /**
     * Shared instance, created lazily by getInstance().
     */
    private static CandidatePopup instance;
    private static int maxItems = 9;
    /**
     * Read once when the class loads. show() reads the width again to position the popup.
     */
    private static final int screenWidth = GameEngine.getInstance().getWidth();

    private int textColor = 0xffffff;
    private int indexOffsetX = 10;
    private int indexOffsetY = 5;
    private int indexColor;
    private int candidateColor;
    private int pageOffset;
    private byte highlightIndex;
    private String[] candidates;
    private String inputText;
    private int gap = 3;
    private int itemWidth = 15;

    private int maxPerPage = -1;
    private int count;
    private MultiTapTextField textField;

    private int highlightColor = 0xff00ff;

    private Rect2 cells[];
    private Point2 boxes[];
    private ShortPoint frame;

    /**
     * Creates a new CandidatePopup.
     */
    public CandidatePopup() {
        super();
        setPopupDelay(20);
        // Cells and anchor points are allocated once and reused, so at most maxItems candidates
        // are shown per page.
        cells = new Rect2[maxItems];
        boxes = new Point2[maxItems];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Rect2();
            boxes[i] = new Point2();
        }
        frame = new ShortPoint();
    }
    
    /**
     * Returns the shared popup, creating it on first use.
     * 
     * @return CandidatePopup instance.
     */
    public static CandidatePopup getInstance() {
        if (instance == null) {
            instance = new CandidatePopup();
        }
        return instance;
    }

    /**
     * Inserts the candidate shown for the given key code into the text
     * field and dismisses the popup.
     * 
     * @param keyCode The key code. Codes 2 - 10 select the first to ninth
     * shown candidate; other values are ignored.
     */
    public final void selectByKey(long keyCode) {
        // keyCode n picks the shown item numbered n - 1, matching the numbers drawn in paintChild.
        // keyCode 1 and other codes leave the popup open.
        int ix = -1;
        if (keyCode == 2) {
            ix = 0;
        } else if (keyCode == 3) {
            ix = 1;
        } else if (keyCode == 4) {
            ix = 2;
        } else if (keyCode == 5) {
            ix = 3;
        } else if (keyCode == 6) {
            ix = 4;
        } else if (keyCode == 7) {
            ix = 5;
        } else if (keyCode == 8) {
            ix = 6;
        } else if (keyCode == 9) {
            ix = 7;
        } else if (keyCode == 10) {
            ix = 8;
        }
        if (ix >= 0 && ix < count) {
            // pageOffset is the index of the first shown candidate.
            final String candidate = ix >= count ? null : candidates[ix
                    + pageOffset];
            this.textField.insertText(candidate);
            this.dismiss();
        }
    }

    /**
     * Shows the popup, with the key string drawn above the candidates.
     * 
     * @param textField The textField attached to this Popup
     * @param keys The String to be displayed above the candidates.
     * @param candidates An array of candidates to display.
     */
    public final void show(MultiTapTextField textField, String keys, 
            String[] candidates) {
        instance.textField = textField;
        this.inputText = keys;
        this.candidates = candidates;
        if (candidates != null) {
            this.highlightIndex = 0;
            final int h = this.textField.font.getHeight();
            final int screenW = screenWidth - border.insetTop - border.insetBottom;
            // Candidates sit in a row below the key string, each taking its text width plus
            // itemWidth. The row stops at the screen width less the border, at max items, or at
            // the end of the list. Example: itemWidth 15 and two 6 pixel candidates give x 15, 36
            // and 57.
            int y = this.border.insetLeft + h + gap;
            int x = itemWidth;
            int max = maxItems;
            if (maxPerPage > 0 && maxPerPage < maxItems) {
                max = maxPerPage;
            }
            count = 0;
            int half = itemWidth / 2;
            /* right edge of the last candidate that fits */
            int lastX = 0;
            for (int i = 0; i < max; i++) {
                final int offset = this.pageOffset + i;
                if (offset >= this.candidates.length) {
                    break;
                }
                final String next = this.candidates[offset];
                final int w = this.textField.font.stringWidth(next);
                final int ax = this.border.insetTop + x;
                x += itemWidth + w;
                if (x > screenW) {
                    break;
                }
                Rect2 cell = cells[i];
                Point2 box = boxes[i];
                // The pointer cell starts half of itemWidth left of the text and spans its width
                // plus itemWidth.
                cell.x = ax - half;
                cell.y = y;
                cell.width = w + itemWidth;
                cell.height = h;
                box.xCoord = ax;
                box.yCoord = y;
                count = i + 1;
                lastX = x;
            }
            // The frame is as wide as the row and as high as two text rows plus gap. With null
            // candidates the previous frame is kept.
            frame.cellX = (short) (border.insetTop + lastX + border.insetBottom);
            frame.cellY = (short) (border.insetLeft + border.insetRight + (h * 2) + gap);
            setSize(frame);
        }
        setSize(frame);
        Point2 textFieldLoc = this.textField.copyPositionTo(null);
        int attachedY = textFieldLoc.yCoord + this.textField.cursorY;
        int popupX = 0, popupY = 0;
        
        final int screenWidth = GameEngine.getInstance().getWidth();
        
        /* Fits on RHS */
        if (textFieldLoc.xCoord + this.textField.cursorX + frame.cellX < screenWidth) {
            popupX = textFieldLoc.xCoord + this.textField.cursorX;
        } else { /* Position in the middle */
            popupX = (screenWidth - frame.cellX) >> 1;
        }
        popupY = attachedY;
        this.setPos(popupX, popupY);
        
        popupAt(getPosX(), getPosY());
    }

    @Override
    public final void paintChild(Component2 comp, GraphicsContext g) {
        CandidatePopup popup = (CandidatePopup) comp;
        g.setColor(popup.highlightColor);
        final TextFont f = g.getFont();
        g.setFont(popup.textField.font);
        // The key string goes on the top row, then each candidate with its number drawn up and to
        // the left of it.
        g.drawString(popup.inputText, popup.border.insetTop + popup.itemWidth, popup.border.insetLeft);
        g.setColor(popup.textColor);
        for (int i = 0; i < popup.count; i++) {
            final Point2 box = popup.boxes[i];
            g.setColor(popup.candidateColor);
            g.drawString(popup.candidates[popup.pageOffset + i], 
                    box.xCoord, box.yCoord);
            g.setColor(popup.indexColor);
            g.drawString(String.valueOf(i+1),
                    box.xCoord - popup.indexOffsetX, 
                    box.yCoord - popup.indexOffsetY);
        }
        g.setFont(f);
    }
    
    @Override
    final public boolean onHover(int x, int y) {
        boolean result = false;
        // A pointer inside a cell inserts that candidate and closes the popup. Positions elsewhere
        // return false.
        for (int i = 0; i < count; i++) {
            Rect2 cell = cells[i];
            if (cell.contains(x, y)) {
                this.textField.insertText(this.candidates[i + this.pageOffset]);
                this.dismiss();
                result = true;
                break;
            }
        }
        return result;
    }
}
