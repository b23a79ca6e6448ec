/*
 * Paints a bar whose filled part grows with value relative to maximum, inside the LineBorder set
 * up by the constructor; onTick switches the fill colour.
 */
package com.alveza.ui;

import com.alveza.engine.GraphicsContext;

public final class ProgressBar
  extends Component2
{
  private int fillColor;
  int value;
  int maximum;
  
  public ProgressBar()
  {
    super(0);
    LineBorder b = new LineBorder(6706534);
    setBorder(b);
    fillColor = 43520;
  }
  
  public final void setValue(int value)
  {
    this.value = value;
    if (value < 0) {
      value = 0;
    }
    if (value > maximum) {
      value = maximum;
    }
  }
  
  @Override
  public final void paintChild(Component2 src, GraphicsContext target)
  {
    int width = getWidth();
    int height = getHeight();
    // The border's insetTop shifts the fill right and its insetLeft shifts it down.
    int minX = border.insetTop;
    int minY = border.insetLeft;
    width -= border.insetTop + border.insetBottom;
    height -= border.insetLeft + border.insetRight;
    int var = 0;
    if (maximum > 0) {
      // The fill length is value over maximum times the inner width, e.g. 30 of 120 across 80
      // pixels fills 20. With a maximum of 0 or less nothing is filled.
      var = (int)((double)value / maximum * width);
    }
    if (var > width) {
      var = width;
    }
    target.setColor(fillColor);
    target.fillRect(minX, minY, var, height);
  }
  
  public final void onTick()
  {
    fillColor = 43652;
  }
  
  public final void setMaximum(int maximum)
  {
    this.maximum = maximum;
  }
}
