/*
 * Fills a component's area with one colour as an overlay painted through paintChild. setColorMask
 * picks the paint path: with no pixel buffer the context's alpha is set and restored around a
 * plain fill, otherwise a row of ARGB values carrying the alpha is built and drawn with drawRgb.
 */
package com.alveza.ui;

import com.alveza.engine.GraphicsContext;

public final class Background
  extends TipRenderer
{
  private int color;
  /**
   * -1 means no alpha; only values 0 to 255 take effect on either paint path.
   */
  private int colorMask = -1;
  private int[] pixels;
  private boolean arcEnabled;
  private int arcWidth;
  private int arcHeight;
  
  public Background(int rgb)
  {
    color = rgb;
    arcEnabled = false;
  }
  
  public final void setColorMask(int alpha)
  {
    colorMask = alpha;
    if ((!GraphicsContext.isEnabled()) && (colorMask >= 0) && (colorMask <= 255)) {
      pixels = new int[0];
    } else {
      pixels = null;
    }
  }
  
  public final void paintFill(GraphicsContext trg, int x, int y, int w, int h)
  {
    if (pixels == null)
    {
      int alpha = trg.getAlpha();
      if ((colorMask >= 0) && (colorMask < 256)) {
        trg.setAlpha(colorMask);
      }
      trg.setColor(color);
      if (arcEnabled) {
        trg.drawRegionScaled(x, y, w, h, arcWidth, arcHeight);
      } else {
        trg.fillRect(x, y, w, h);
      }
      if ((colorMask >= 0) && (colorMask < 256)) {
        trg.setAlpha(alpha);
      }
    }
    else if (arcEnabled)
    {
      trg.drawRegionScaled(x, y, w, h, arcWidth, arcHeight);
    }
    else
    {
      // A negative width leaves an empty buffer, so nothing is drawn.
      int arrlen = w;
      if (arrlen < 0) {
        arrlen = 0;
      }
      // One row of ARGB pixels, rebuilt whenever the width changes
      if (pixels.length != w)
      {
        pixels = new int[arrlen];
        // Alpha goes in the top byte over the low 24 colour bits, e.g. mask 150 and colour
        // 0x123456 give 0x96123456.
        int val = colorMask << 24 | color & 0xFFFFFF;
        for (int i = 0; i < pixels.length; i++) {
          pixels[i] = val;
        }
      }
      if (pixels.length != 0) {
        trg.drawRgb(pixels, x, y, w, h);
      }
    }
  }
  
  @Override
  public final void paintChild(Component2 c, GraphicsContext target)
  {
    paintFill(target, 0, 0, c.getWidth(), c.getHeight());
  }
}
