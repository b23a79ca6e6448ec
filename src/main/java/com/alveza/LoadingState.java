/*
 * Screen the engine shows while switching states: it fills black, then draws either the target
 * state's foreground, once that state is completed, or its own content with a line of text centred
 * below. The content is an animation, an image or a bar with a bouncing sweep, chosen by
 * addAnimation and placed by the layout methods, which refreshLayout reruns for a new screen size.
 * Input, message and engine callbacks all return false or do nothing, and no entry transition
 * plays on resume.
 */
package com.alveza;

import com.alveza.util.ShortPoint;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.Poolable;
import com.alveza.input.KeyState;
import com.alveza.message.Message2;
import com.alveza.messages.Messages;
import com.alveza.ui.TipRenderer;
import com.alveza.o.widget.FormatView;

// 切换状态时显示的加载画面
public final class LoadingState extends GameState implements Poolable {

    private String loadingText;
    private GameImage contentImage;
    private int barHeight;
    private int screenHeight;
    private int textX;
    private int screenWidth;
    private byte contentType;
    private AnimPlayer widget;
    private FormatView textBox;
    private int contentBottom;
    private int contentY;
    private int contentX;
    private int barY;
    private int barWidth;
    private int barX;
    private int sweepMinX;
    private int sweepMaxX;
    private int sweepX;
    private int sweepWidth;
    private int sweepHeight;
    private int sweepY;
    /**
     * Pixels the sweep moves per painted frame; its sign flips at each end of the bar.
     */
    private int sweepStep;
    /**
     * The state being switched to; once it reports isCompleted, its foreground is drawn instead.
     */
    private GameState returnState;

    public LoadingState() {
        loadingText = Messages.translate("UELoadingState.0");
        screenWidth = GameEngine.getInstance().getWidth();
        screenHeight = GameEngine.getInstance().getHeight();
        GameEngine.getInstance().recycle(this);
        layoutBar();
        textBox = new FormatView();
        textBox.setWrapSelection(true);
        textBox.setForegroundColors(0xFFFFFFFF);
        textBox.setBorderColor(0xFFAAAA00);
        setText(loadingText);
        textBox.setWordWrap(false);
        textBox.setAllOverlays((TipRenderer) null);
        // No entry transition is played when the engine resumes the loading state.
        disableRecycle();
    }

    private void layoutBar() {
        // For a 240-pixel screen: bar 96 wide, sweep 24 wide moving between x 2 and 70, bar left
        // edge at 72.
        barWidth = (screenWidth * 2) / 5;
        barHeight = 7;
        barY = barX = 0;
        sweepY = barY + 2;
        sweepWidth = barWidth / 4;
        sweepHeight = barHeight - 3;
        sweepMaxX = barX + barWidth - 2 - sweepWidth;
        sweepMinX = barX + 2;
        sweepX = sweepMinX;
        sweepStep = 2;
        contentX = (screenWidth - barWidth) >> 1;
        // Centres the bar plus 30 pixels as one block; on a 320-high screen contentY is 141 and
        // the text starts at 171.
        contentY = (screenHeight - barHeight - 30) >> 1;
        contentBottom = contentY + 30;
    }

    private void layoutText() {
        // The box has no parent to lay it out, so it takes its preferred size here; unsized it
        // draws none of its lines.
        ShortPoint size = textBox.getPreferredSize();
        textBox.setSize(size.cellX, size.cellY);
        textX = (screenWidth - size.cellX) >> 1;
    }

    private void layoutContent() {
        int dy = 0;
        int innerWidth;
        int innerHeight;
        int dx;
        // An animation is centred by its bounds and shifted by the negated left and top; an image
        // uses its size; anything else uses the bar.
        if (contentType == 1) {
            innerWidth = widget.getBoundsRight();
            innerHeight = widget.getBoundsBottom();
            dx = -widget.getBoundsLeft();
            dy = -widget.getBoundsTop();
        } else if (contentType == 2) {
            innerWidth = contentImage.getHeight();
            innerHeight = contentImage.getWidth();
            dx = 0;
        } else {
            innerWidth = barWidth;
            innerHeight = barHeight;
            dx = 0;
        }

        contentX = (screenWidth - innerWidth) >> 1;
        contentY = (screenHeight - innerHeight - 30) >> 1;
        contentX += dx;
        contentY += dy;

        // The text goes 30 + content height + 10 below contentY.
        contentBottom = contentY + 30 + innerHeight + 10;
    }

    public void refreshLayout() {
        screenWidth = GameEngine.getInstance().getWidth();
        screenHeight = GameEngine.getInstance().getHeight();
        layoutBar();
        // layoutBar resets contentX and contentY for the bar, so layoutContent must run after it
        // to place an animation or image.
        layoutContent();
        layoutText();
    }

    @Override
    public void onEvent(int messageCode, Object messageData) {
        return;
    }

    @Override
    public void onPaint(GraphicsContext g) {
        return;
    }

    public void setReturnState(GameState returnState) {
        this.returnState = returnState;
        // Each switch restores the default loading text, replacing any set through setText.
        setText(loadingText);
    }

    @Override
    public void onMessage(Message2 msg) {
        return;
    }

    public void addAnimation(Object content) {
        // Content that is neither an AnimPlayer nor a GameImage, including null, falls back to the
        // progress bar.
        contentImage = null;
        widget = null;
        if (content instanceof AnimPlayer) {
            contentType = 1;
            widget = (AnimPlayer) content;
        } else if (content instanceof GameImage) {
            contentImage = (GameImage) content;
            contentType = 2;
        } else {
            contentType = 0;
        }
        layoutContent();
    }

    public void setText(String text) {
        textBox.setText(text);
        textBox.setText(textBox.getText());
        layoutText();
    }

    @Override
    public boolean isPressed(byte code) {
        return false;
    }

    @Override
    public boolean processKeys(KeyState keys, int ch) {
        return false;
    }

    @Override
    public boolean onEngineEvent(Object source, int eventCode) {
        return false;
    }

    @Override
    public boolean onPress(int x, int y) {
        return false;
    }

    @Override
    public void onStatus(int i) {
        return;
    }

    @Override
    public void onPostPaint(GraphicsContext g) {
        // Once the target state reports completion, its own foreground replaces the loading
        // content.
        if (returnState != null && returnState.isCompleted()) {
            returnState.drawForeground(g);
        } else {
            drawForeground(g);
        }
    }

    @Override
    public boolean isReleased(byte code) {
        return false;
    }

    @Override
    public boolean onRelease(int x, int y) {
        return false;
    }

    @Override
    public void drawForeground(GraphicsContext g) {
        if (contentType == 1) {
            widget.drawAt(g, contentX, contentY);
        } else if (contentType == 2) {
            g.drawImage(contentImage, contentX, contentY, 0);
        } else {
            g.translate(contentX, contentY);
            g.setColor(0xFFC7DACB);
            g.drawRect(barX, barY, barWidth, barHeight);
            g.setColor(0xFFB9F451);
            g.fillRect(sweepX, sweepY, sweepWidth, sweepHeight);
            g.translate(-contentX, -contentY);
            // The check runs before the move, so the sweep passes each limit by one step before
            // turning: from 70 it goes to 72, then back to 70.
            if (sweepX < sweepMinX || sweepX > sweepMaxX) {
                sweepStep = -sweepStep;
            }
            sweepX += sweepStep;
        }

        // The text is drawn at its own offset, and the finally undoes the translation even if
        // painting throws.
        g.translate(textX, contentBottom);
        try {
            textBox.onPaint(g);
            return;
        } finally {
            g.translate(-textX, -contentBottom);
        }
    }

    @Override
    public boolean isHeld(byte code) {
        return false;
    }

    @Override
    public boolean onMove(int x, int y) {
        return false;
    }

    @Override
    public void onError(int error) {
        return;
    }

    @Override
    public void draw(GraphicsContext g) {
        // Clears to black first, since GameState.draw only paints foreground, UI and overlay on
        // top.
        g.setColor(0xFF000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        super.draw(g);
    }

    @Override
    public boolean onHover(int x, int y) {
        return false;
    }

    @Override
    public void onLoad() {
        return;
    }

    @Override
    public void onUnload() {
        return;
    }

    @Override
    public void updateLogic() {
        return;
    }

    @Override
    public void onOpen() {
        return;
    }

    @Override
    public void onClose() {
        return;
    }
}
