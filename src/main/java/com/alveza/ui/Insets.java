/*
 * Holds four insets as bytes. Values are narrowed by a cast, so anything outside -128 to 127
 * wraps, e.g. 200 becomes -56. toString lists them left, top, right, bottom.
 */
package com.alveza.ui;

public final class Insets
{
  public byte insetLeft;
  public byte insetTop;
  public byte insetRight;
  public byte insetBottom;
  
  public Insets() {}
  
  public Insets(int left, int top, int right, int bottom)
  {
    setInsets(left, top, right, bottom);
  }
  
  public final void setInsets(int left, int top, int right, int bottom)
  {
    insetLeft = ((byte)left);
    insetTop = ((byte)top);
    insetRight = ((byte)right);
    insetBottom = ((byte)bottom);
  }
  
  @Override
  public final String toString()
  {
    return super.toString() + "[" + insetLeft + "," + insetTop + "," + insetRight + "," + insetBottom + "]";
  }
}
