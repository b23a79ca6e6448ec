/*
 * Wraps a scrollable list in pages, each the height of the viewport, with a page indicator
 * (current page, separator, total) along the bottom and two action buttons whose ids drive page
 * changes. The panel receives events from itself, the buttons and the scroll pane through
 * onEngineEvent, and receives viewport layout changes through detachWithBounds. Changes in content
 * or viewport size call updatePageCount, which recomputes pageCount and returns to page 0. setPage
 * keeps currentPage, the vertical slider value, the indicator and the buttons' focusability in
 * step, and slider moves made elsewhere are mapped back to a page. Key holds turn pages, and after
 * setSliderEnabled(true) a hover over the viewport advances one page.
 */
package com.melbelix.ui.widget;

import com.melbelix.ItemTooltipHelper;
import com.alveza.EngineListener;
import com.alveza.engine.GameImage;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.SliderPanel;
import com.alveza.util.ShortPoint;

public final class PagedListPanel extends ComponentContainer implements EngineListener, AttachListener {
    /**
     * Digit sheet for the page indicator. While it is null, the indicator shows plain text.
     */
    private static GameImage digitSheet = null;
    private int pageCount;
    /**
     * Kept in 0..pageCount-1 by setPage, which ignores any index outside that range.
     */
    private int currentPage;
    private boolean sliderActive = false;
    /**
     * When true, hovering the viewport on the last page goes back to page 0.
     */
    private boolean wrapAround = true;
    private FormatView listView;
    private ScrollPane slider;
    private IconLabel prevButton;
    private IconLabel nextButton;
    private IconLabel firstPageLabel;
    private IconLabel separatorLabel;
    private IconLabel lastPageLabel;
    private ComponentContainer navBar;

    public PagedListPanel() {
        this.setListener(this);
        this.setContainerHandler(new BorderLayout());
        this.listView = new FormatView();
        this.listView.setComponentId(459);
        this.listView.setBorder((TipRenderer)null);
        this.applyDefaultBorder();
        this.slider = new ScrollPane();
        this.slider.setAdaptive(false);
        // Lets detachWithBounds see viewport resizes so the page count can be recomputed.
        this.slider.getViewport().addAttachListener((AttachListener)this);
        // Only the vertical bar is used; paging runs vertically.
        this.slider.setHorizontalBar((SliderPanel)null);
        this.slider.setListener(this);
        this.slider.setContent(this.listView);
        (this.prevButton = new IconLabel()).setText("<-");
        this.prevButton.setActive(false);
        // Action ids 14230 and 14231 are the event ids that onEngineEvent handles as page back and
        // page forward.
        this.prevButton.setActionId(14230);
        this.prevButton.setListener(this);
        (this.nextButton = new IconLabel()).setText("->");
        this.nextButton.setActive(false);
        this.nextButton.setActionId(14231);
        this.nextButton.setListener(this);
        this.firstPageLabel = new IconLabel();
        this.firstPageLabel.setActive(false);
        this.separatorLabel = new IconLabel();
        this.separatorLabel.setActive(false);
        this.lastPageLabel = new IconLabel();
        this.lastPageLabel.setActive(false);
        this.navBar = new ComponentContainer();
        final FlowLayout flow = new FlowLayout();
        flow.setAlignment(0);
        this.navBar.setContainerHandler(flow);
        this.navBar.addChildAt(this.firstPageLabel, -1, null);
        this.navBar.addChildAt(this.separatorLabel, -1, null);
        this.navBar.addChildAt(this.lastPageLabel, -1, null);
        this.addChildAt(this.navBar, -1, "SOUTH");
        this.addChildAt(this.slider, -1, "CENTER");
        this.setComponentId(10007);
    }
    
    private void setPage(final int pageIndex) {
        // Out-of-range pages are ignored, so setPage(currentPage + 1) on the last page does
        // nothing.
        if (pageIndex < this.pageCount && pageIndex >= 0) {
            this.currentPage = pageIndex;
            this.updatePageLabels();
            final SliderPanel slideModel = this.slider.getVerticalBar();
            final int maxValue = slideModel.getMaxValue();
            if (this.pageCount != 1) {
                // The slider value scales with the page: with a maximum of 300 and 4 pages, page 2
                // sets 300 * 2 / 3 = 200. With a single page the slider is left alone, which
                // avoids dividing by zero.
                slideModel.setValue(maxValue * pageIndex / (this.pageCount - 1));
            }
            this.updateNavButtons();
        }
    }
    
    public final ScrollPane getScrollPane() {
        return this.slider;
    }
    
    /**
     * Switches the viewport's pointer paging in onMove and onHover on or off.
     */
    public final void setSliderEnabled(final boolean enabled) {
        this.sliderActive = enabled;
    }
    
    private static boolean isPrevKey(final byte keyCode) {
        // Key codes that turn back a page; isNextKey lists the codes that turn forward.
        return keyCode == 17 || keyCode == 16 || keyCode == 3 || keyCode == 5;
    }
    
    private void updatePageCount() {
        final ShortPoint contentSize = this.slider.getContent().getPreferredSize();
        final int lineHeight = this.slider.getViewport().getHeight();
        if (lineHeight != 0) {
            // Ceiling of content height over viewport height: 250 over 100 gives 2 + 1 = 3 pages.
            // Content of height 0 gives 0 pages, and setPage(0) then changes nothing. A viewport
            // of height 0 leaves pageCount as it was.
            this.pageCount = contentSize.cellY / lineHeight + ((contentSize.cellY % lineHeight != 0) ? 1 : 0);
            this.setPage(0);
        }
    }
    
    private static boolean isNextKey(final byte keyCode) {
        return keyCode == 18 || keyCode == 19 || keyCode == 7 || keyCode == 9;
    }
    
    private void updateNavButtons() {
        // Previous is focusable except on the first page; next is focusable only before the last
        // page.
        this.prevButton.setFocusable(this.currentPage != 0);
        this.nextButton.setFocusable(this.currentPage < this.pageCount - 1);
    }
    
    private void updatePageLabels() {
        // Icons are used only for single digits: currentPage < 9 keeps the shown number
        // currentPage + 1 at 9 or less, and pageCount < 10 does the same for the total. Digit d is
        // read from x = d * charWidth, and the separator from cell 12.
        if (PagedListPanel.digitSheet != null && this.currentPage < 9 && this.pageCount < 10) {
            final int charWidth = ItemTooltipHelper.glyphs[0].width;
            final int charHeight = ItemTooltipHelper.glyphs[0].height;
            this.firstPageLabel.setIcon(PagedListPanel.digitSheet, (this.currentPage + 1) * charWidth, 0, charWidth, charHeight);
            this.separatorLabel.setIcon(PagedListPanel.digitSheet, charWidth * 12, 0, charWidth, charHeight);
            this.lastPageLabel.setIcon(PagedListPanel.digitSheet, this.pageCount * charWidth, 0, charWidth, charHeight);
        }
        else {
            // Text fallback: page 3 of 7 shows "3", "-" and "7".
            this.firstPageLabel.setText(new StringBuffer().append(this.currentPage + 1).toString());
            this.separatorLabel.setText("-");
            this.lastPageLabel.setText(new StringBuffer().append(this.pageCount).toString());
        }
        // With exactly one page, all three indicator labels are disabled.
        if (this.pageCount == 1) {
            this.firstPageLabel.setEnabled(false);
            this.separatorLabel.setEnabled(false);
            this.lastPageLabel.setEnabled(false);
        }
        else {
            this.firstPageLabel.setEnabled(true);
            this.separatorLabel.setEnabled(true);
            this.lastPageLabel.setEnabled(true);
        }
    }
    
    /**
     * Wraps from the last page back to page 0.
     */
    private void goToNextPage() {
        if (this.currentPage < this.pageCount - 1) {
            this.setPage(this.currentPage + 1);
        }
        else {
            this.setPage(0);
        }
    }
    
    public final FormatView getListView() {
        return this.listView;
    }
    
    @Override
    public final boolean onEngineEvent(final Object source, final int eventId) {
        boolean handled = true;
        if (eventId == 14231) {
            // Button events go through setPage, which ignores moves past either end.
            this.setPage(this.currentPage + 1);
        }
        else if (eventId == 14230) {
            this.setPage(this.currentPage - 1);
        }
        else if (eventId == 99012) {
            // With 0 or 1 page the slider event is left unhandled.
            if (this.pageCount <= 1) {
                handled = false;
            }
            else {
                // Derive the current page from the slider position
                final SliderPanel slideModel = this.slider.getVerticalBar();
                final int maxValue = slideModel.getMaxValue();
                // Integer division by the slider step per page: with a maximum of 300 and 4 pages
                // the step is 100, so a value of 250 gives page 2. The maximum must be at least
                // pageCount - 1, or the step is zero.
                final int pageValue = slideModel.getValue() / (maxValue / (this.pageCount - 1));
                if (pageValue != this.currentPage) {
                    this.currentPage = pageValue;
                    this.updatePageLabels();
                    this.updateNavButtons();
                }
            }
        }
        else if (source == this.listView && eventId == 22111) {
            // Event 22111 from the list view recomputes the pages and still returns false.
            this.updatePageCount();
            return false;
        }
        else {
            handled = false;
        }
        return handled;
    }
    
    @Override
    public final boolean onPress(final int x, final int y) {
        return super.onPress(x, y);
    }
    
    @Override
    public final void attach(final Component2 child) {
    }
    
    @Override
    public final void attachWithBounds(final Component2 child, final int offsetX, final int offsetY, final int areaWidth, final int areaHeight) {
    }
    
    public final void setContent(final ComponentContainer content) {
        this.slider.setContent(content);
        // After this, getListView returns null.
        this.listView = null;
        this.updatePageCount();
    }
    
    @Override
    public final void detach(final Component2 child) {
    }
    
    @Override
    public final void detachWithBounds(final Component2 child, final int oldOffX, final int oldOffY, final int changedWidth, final int changedHeight) {
        // Only viewport resizes recompute the pages.
        if (child == this.slider.getViewport()) {
            this.updatePageCount();
        }
    }
    
    @Override
    public final boolean isReleased(final byte keyCode) {
        boolean handled = true;
        // Page turns happen on hold. A release of a paging key is consumed unless the panel is at
        // that end (or has one page) and has no neighbour to move focus to.
        if (isPrevKey(keyCode)) {
            if ((this.pageCount <= 1 || this.currentPage <= 0) && this.getPreviousFocus() == null) {
                handled = false;
            }
        }
        else if (isNextKey(keyCode)) {
            if ((this.pageCount <= 1 || this.currentPage >= this.pageCount - 1) && this.getNextFocus() == null) {
                handled = false;
            }
        }
        else {
            handled = super.isReleased(keyCode);
        }
        return handled;
    }
    
    @Override
    public final boolean isHeld(final byte keyCode) {
        boolean handled = true;
        if (isPrevKey(keyCode)) {
            if (this.pageCount > 1 && this.currentPage > 0) {
                // Fires the previous button's action, whose id 14230 is the one onEngineEvent
                // handles as a page back. At either end, focus moves to the neighbour instead.
                this.prevButton.fireAction();
            }
            else {
                handled = this.canFocusPrevious();
            }
        }
        else if (isNextKey(keyCode)) {
            if (this.pageCount > 1 && this.currentPage < this.pageCount - 1) {
                this.nextButton.fireAction();
            }
            else {
                handled = this.canFocusNext();
            }
        }
        else {
            handled = super.isHeld(keyCode);
        }
        return handled;
    }
    
    @Override
    public final boolean onMove(final int x, final int y) {
        boolean handled = true;
        // The superclass always runs first, even when its result is later replaced.
        final boolean superHandled = super.onMove(x, y);
        if (this.sliderActive && this.slider.containsPointInside(x, y)) {
            // Coordinates are made relative to the scroll pane before the viewport test.
            final int adjustedX = x - this.slider.getPosX();
            final int adjustedY = y - this.slider.getPosY();
            if (this.pageCount > 1 && this.slider.getViewport().containsPointInside(adjustedX, adjustedY)) {
                // Moving over the viewport with several pages is reported as handled, except on
                // the last page when wrapping is off. The page does not change on a move.
                if (this.wrapAround || this.currentPage < this.pageCount - 1) {
                    return handled;
                }
                return false;
            }
        }
        handled = superHandled;
        return handled;
    }
    
    @Override
    public final boolean onHover(final int x, final int y) {
        boolean handled = true;
        final boolean superHandled = super.onHover(x, y);
        if (this.sliderActive && this.slider.containsPointInside(x, y)) {
            final int adjustedX = x - this.slider.getPosX();
            final int adjustedY = y - this.slider.getPosY();
            if (this.pageCount > 1 && this.slider.getViewport().containsPointInside(adjustedX, adjustedY)) {
                // Each hover over the viewport advances one page; with wrapping on, the last page
                // goes back to 0. With wrapping off, hovering on the last page returns false.
                if (this.wrapAround) {
                    this.goToNextPage();
                    return handled;
                }
                if (this.currentPage < this.pageCount - 1) {
                    this.goToNextPage();
                    return handled;
                }
                return false;
            }
        }
        handled = superHandled;
        return handled;
    }
}
