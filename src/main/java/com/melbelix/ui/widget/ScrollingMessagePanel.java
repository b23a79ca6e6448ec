/*
 * Shows a popup whose text slides left across the screen, fed from a queue in which each entry
 * repeats for a set number of passes. showMessage either queues an entry and opens the popup, or,
 * once onTick has switched the panel into scrolling mode, replaces the text and pops up centred.
 * In queue mode, each paintChild call moves the text left by scrollOffset pixels. When the text
 * has fully left the screen it restarts at the right edge and the head entry loses one pass, and
 * the panel dismisses itself once the queue is empty. In scrolling mode, paint instead counts
 * scrollOffset up and dismisses after it passes 800.
 */
package com.melbelix.ui.widget;

import com.melbelix.ui.panel.MainPanel;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GraphicsContext;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ArrayBackedList;

public final class ScrollingMessagePanel
extends PopupPanel {
    FormatView messageView = null;
    /**
     * Pixels moved per paint, scaled in the constructor from 1 at a screen 240 pixels wide, so 480
     * wide gives 2. In scrolling mode the same field serves as a frame counter.
     */
    private short scrollOffset = 1;
    /**
     * Queue of ScrollEntry items; the head entry is the one on screen.
     */
    private ArrayBackedList messageQueue = null;
    boolean scrolling = false;
    /**
     * Set true when showMessage opens the popup in queue mode, and set false on each dismissal
     * here.
     */
    public boolean finished = false;

    public ScrollingMessagePanel() {
        this.setScrollable(false);
        Background bg = MainPanel.loadSprite(4473924);
        bg.setColorMask(150);
        this.setAllOverlays(bg);
        this.setContainerHandler(new BorderLayout());
        this.setBorder((TipRenderer)null);
        this.setPinned(true);
        this.messageView = new FormatView();
        this.messageView.setWordWrap(true);
        this.messageView.setMaxLength(5000);
        this.messageView.setCentered();
        this.messageView.setAllOverlays((TipRenderer)null);
        this.messageView.setBorder((TipRenderer)null);
        this.messageQueue = new ArrayBackedList();
        this.messageView.setActive(false);
        // Padding of a full screen width leaves room for the text to run off either side.
        this.setPaddingMin(GameEngine.getInstance().getWidth(), -1);
        this.setPaddingMax(GameEngine.getInstance().getWidth(), -1);
        this.addChildAt(this.messageView, -1, "WEST");
        this.scrollOffset = (byte)(GameEngine.getInstance().getWidth() * this.scrollOffset / 240);
        this.setBlocksInput(false);
        this.messageView.setActive(false);
    }

    @Override
    public final void paintChild(Component2 component2, GraphicsContext g) {
        super.paintChild(component2, g);
        if (this.messageView != null) {
            if (this.scrolling) {
                // Dismisses once the counter, reset to 0 by onTick and by showMessage, passes 800
                // paints.
                if (this.scrollOffset++ > 800) {
                    this.dismiss();
                    this.finished = false;
                }
            } else {
                int x = this.messageView.getRect().x;
                int y = this.messageView.getRect().y;
                x -= this.scrollOffset;
                // The text is fully off screen once its right edge passes x = 0. An empty queue at
                // that point dismisses the panel.
                if (x < -this.messageView.getWidth()) {
                    if (this.messageQueue.size() <= 0) {
                        this.dismiss();
                        this.finished = false;
                        return;
                    }
                    ScrollEntry message = (ScrollEntry)this.messageQueue.get(0);
                    // Each full pass costs the head entry one pass, so a lifeSpan of 2 scrolls the
                    // text across twice. A lifeSpan of zero or less still gets one pass.
                    message.remaining -= 1L;
                    x = GameEngine.getInstance().getWidth();
                    if (message.remaining <= 0L) {
                        this.messageQueue.removeAt(0);
                        if (this.messageQueue.size() <= 0) {
                            this.dismiss();
                            this.messageQueue.clear();
                            this.finished = false;
                            return;
                        }
                        ScrollEntry next = (ScrollEntry)this.messageQueue.get(0);
                        // The next entry starts with its full count, like the first entry.
                        this.messageView.setText(next.text);
                    }
                }
                this.messageView.setPos(x, y);
            }
        }
    }

    public final void showMessage(String message, byte lifeSpan, int yPos) {
        if (this.scrolling) {
            // Scrolling mode skips the queue: the text is replaced at once and the popup is
            // centred horizontally.
            this.messageView.setText(message);
            this.reselect();
            this.scrollOffset = 0;
            int xPos = GameEngine.getInstance().getWidth() - this.getWidth() >> 1;
            this.scrolling = true;
            this.popupAt(xPos, yPos);
        } else {
            // In queue mode, a new entry waits its turn while the popup is showing. The first
            // entry opens the popup with the text placed just off the right edge.
            ScrollEntry entry = new ScrollEntry();
            entry.text = message;
            entry.remaining = lifeSpan;
            this.messageQueue.addLast(entry);
            if (!this.isShowing()) {
                this.messageView.setText(message);
                this.reselect();
                this.popupAt(0, yPos);
                this.messageView.setPos(this.getWidth(), 0);
                this.finished = true;
            }
        }
    }

    @Override
    public final boolean isReleased(byte keyCode) {
        if (this.messageView != null) {
            int x = this.messageView.getRect().x;
            int y = this.messageView.getRect().y;
            // Any key release nudges the text 10 pixels left before the superclass handles the
            // key.
            this.messageView.setPos(x - 10, y);
        }
        return super.isReleased(keyCode);
    }

    public final void onTick() {
        // Switches to scrolling mode and resets the counter that paintChild checks against 800.
        this.scrolling = true;
        this.messageView.setMaxLength(GameEngine.getInstance().getWidth());
        this.setPaddingMin(-1, -1);
        this.scrollOffset = 0;
    }

    public final void clearMessages() {
        if (this.messageQueue != null) {
            // The text on screen stays until it leaves the screen, and then the empty queue
            // dismisses the panel.
            this.messageQueue.clear();
        }
    }
}
