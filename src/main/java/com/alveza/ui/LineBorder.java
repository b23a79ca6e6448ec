/*
 * Draws line borders whose four sides can be switched on or off, optionally chained through next
 * to further borders drawn one step inside. The side setters keep the per-side offsets that
 * paintBorder uses to step inward up to date, and the size getters add up inset values along the
 * chain. Full-frame mode instead draws one rounded region with the arc sizes. A new border has all
 * sides on and insets of 1.
 */
package com.alveza.ui;

import com.alveza.engine.GraphicsContext;

public final class LineBorder
  extends Frame
{
  private boolean leftLine;
  private boolean topLine;
  private LineBorder next;
  private byte leftOffset;
  private byte topOffset;
  private byte widthShrink;
  private byte heightShrink;
  private boolean rightLine;
  private boolean bottomLine;
  private byte arcWidth;
  private byte arcHeight;
  private int color;
  /**
   * With left and right both on, the offset is 1 and the shrink 2, so the next border starts one
   * pixel right and ends one pixel left; right alone gives offset 0 and shrink 1.
   */
  private void updateHorizontal()
  {
    if (leftLine) {
      leftOffset = 1;
    } else {
      leftOffset = 0;
    }
    this.widthShrink = 0;
    if (rightLine) {
      this.widthShrink = ((byte)(this.widthShrink + 1));
    }
    if (leftLine) {
      this.widthShrink = ((byte)(this.widthShrink + 1));
    }
  }
  
  private boolean fullFrame;
  
  private void updateVertical()
  {
    if (topLine) {
      topOffset = 1;
    } else {
      topOffset = 0;
    }
    this.heightShrink = 0;
    if (bottomLine) {
      this.heightShrink = ((byte)(this.heightShrink + 1));
    }
    if (topLine) {
      this.heightShrink = ((byte)(this.heightShrink + 1));
    }
  }
  
  /**
   * Adds up insetLeft across the chain, e.g. two borders with a left inset of 1 give 2. getY,
   * getHeight and getWidth sum insetTop, insetRight and insetBottom the same way.
   */
  @Override
  public final int getX()
  {
    int add = bounds.insetLeft + 0;
    if (next != null) {
      return add + next.getX();
    }
    return add;
  }
  
  @Override
  public final int getY()
  {
    int add = bounds.insetTop + 0;
    if (next != null) {
      return add + next.getY();
    }
    return add;
  }
  
  /**
   * w and h give the positions of the right and bottom lines relative to x and y, not pixel
   * counts. A full-frame border anywhere in the chain is drawn in its own colour and ends the
   * walk.
   */
  public final void paintBorder(GraphicsContext trg, int x, int y, int w, int h)
  {
    LineBorder b = this;
    // Each chained border is drawn inside the one before it
    for (;;)
    {
      trg.setColor(b.color);
      if (b.fullFrame)
      {
        trg.drawRegion(x, y, w, h, b.arcWidth, b.arcHeight);
        return;
      }
      if (b.topLine) {
        trg.drawLine(x, y, x + w, y);
      }
      if (b.leftLine) {
        trg.drawLine(x, y, x, y + h);
      }
      if (b.bottomLine) {
        trg.drawLine(x, y + h, x + w, y + h);
      }
      if (b.rightLine) {
        trg.drawLine(x + w, y, x + w, y + h);
      }
      if (b.next == null) {
        break;
      }
      LineBorder next = b.next;
      x += b.leftOffset;
      y += b.topOffset;
      w -= b.widthShrink;
      h -= b.heightShrink;
      
      b = next;
    }
  }
  
  public LineBorder(int color)
  {
    this.color = color;
    setAllSides(true);
    setBounds(1, 1, 1, 1);
  }
  
  public final void setInsets(Insets insets)
  {
    bounds = insets;
  }
  
  @Override
  public final void paintChild(Component2 c, GraphicsContext target)
  {
    // Subtracting 1 puts the right and bottom lines on the last pixel column and row, e.g. columns
    // 0 to 9 for a width of 10.
    paintBorder(target, 0, 0, c.getWidth() - 1, c.getHeight() - 1);
  }
  
  /**
   * In full-frame mode the border is one rounded outline and the sides and chain are not drawn.
   */
  public final void setFilled(boolean fullFrame)
  {
    this.fullFrame = fullFrame;
  }
  
  public final void setNext(LineBorder next)
  {
    this.next = next;
  }
  
  public final void setAllSides(boolean border)
  {
    setBottomVisible(border);
    setLeftLine(border);
    setRightLine(border);
    setTopVisible(border);
  }
  
  public final void setBottomVisible(boolean visible)
  {
    bottomLine = visible;
    updateVertical();
  }
  
  @Override
  public final int getHeight()
  {
    int add = bounds.insetRight + 0;
    if (next != null) {
      return add + next.getHeight();
    }
    return add;
  }
  
  public final void setLeftLine(boolean visible)
  {
    leftLine = visible;
    updateHorizontal();
  }
  
  @Override
  public final int getWidth()
  {
    int add = bounds.insetBottom + 0;
    if (next != null) {
      return add + next.getWidth();
    }
    return add;
  }
  
  public final void setRightLine(boolean visible)
  {
    rightLine = visible;
    updateHorizontal();
  }
  
  public final void setTopVisible(boolean visible)
  {
    topLine = visible;
    updateVertical();
  }
}
