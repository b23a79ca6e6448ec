/*
 * Shows a number in one of three modes, optionally with a background picture on its left and an
 * icon on its right. Mode 0 draws a plain number, mode 1 draws "value symbol total" over a bar cut
 * from a shared strip image, and mode 2 draws a capped bar tiled from a shared frame image. onStop
 * measures the parts into minimumSize, and onPropsCleared then places each part inside the current
 * width and height. paintChild only reads the positions stored by those two methods. Most setters
 * call them in that order, because placement reads minimumSize and the panelWidth chosen during
 * measurement.
 */
package com.melbelix.ui.widget;

import com.melbelix.ItemTooltipHelper;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.util.Rect2;

public class InfoPanel extends Component2
{
  /**
   * Holds the class that the static block hashes into classHash; it starts null and is filled on
   * first load.
   */
  static Class ownerClass;
  private short iconX;
  private short iconY;
  private short iconSpan;
  private byte style;
  private short panelWidth;
  private short panelHeight;
  private short gap;
  private short slotX;
  private short slotY;
  private GameImage backgroundImage;
  private Rect2 backgroundRect;
  private short backgroundX;
  private short backgroundY;
  private short backgroundWidth;
  private short backgroundHeight;
  private int clickCode;
  private int value;
  private short bodyX;
  private short bodyY;
  private short valueWidth;
  private short valueHeight;
  /**
   * Hash of InfoPanel.class, passed by every instance to the Component2 constructor.
   */
  public static final int classHash;
  private boolean visible;
  /**
   * Selects the layout and drawing: 0 plain number, 1 value and total with a modeImage bar, 2
   * frameImage bar; other values draw only the background and icon.
   */
  private byte mode;
  /**
   * Static images are shared by every InfoPanel; modeImage and frameImage are loaded at most once,
   * by setMode.
   */
  private static GameImage iconImage;
  private boolean showIcon;
  private boolean hasIcon;
  /**
   * Pixel length of the filled part of the bar, set by setProgress.
   */
  private short progressWidth;
  private boolean showBorder;
  private byte subIndex;
  /**
   * Number of 49-pixel middle tiles needed to cover a mode-2 bar, rounded up.
   */
  private byte panelWavyRowCount;
  private short labelX;
  private short valueX;
  private int progressTotal;
  private static GameImage modeImage;
  private static GameImage frameImage;
  private boolean showBackground;
  private boolean fillParent;
  /**
   * Handed to graphics.transform at the start of paintChild and to setTransform at its end.
   */
  private static Rect2 clipRect;

  public InfoPanel()
  {
    super(classHash);

    this.mode = 0;

    this.style = 0;

    this.gap = 0;

    this.showIcon = false;

    this.panelWidth = 84;

    this.panelHeight = 8;

    this.showBackground = true;

    this.visible = true;

    this.hasIcon = false;

    this.showBorder = true;

    this.fillParent = false;

    this.backgroundRect = new Rect2(0, 0, 0, 0);
  }

  // Measures the content and stores it as the minimum size.
  private void onStop()
  {
    int contentWidth = 0;

    int contentHeight = 0;

    // The background adds its own width plus the gap before the body starts.
    if ((this.backgroundImage != null) && (this.showBackground)) {
      contentWidth += this.backgroundWidth + this.gap;

      contentHeight = this.backgroundHeight;
    }

    if (this.visible) {
      // Mode 1 with a border fixes the bar at 112x9, and the body becomes as wide as the wider of
      // the bar and the value text.
      if ((this.mode == 1) && (modeImage != null) && (this.showBorder)) {
        this.panelWidth = 112;

        this.panelHeight = 9;

        contentWidth += this.panelWidth > this.valueWidth ? this.panelWidth : this.valueWidth;

        contentHeight = ItemTooltipHelper.glyphs[1].height;

        contentHeight = this.panelHeight;
      }

      else if (this.mode == 2) {
        this.panelHeight = 17;

        this.slotX = (short)contentWidth;

        this.panelWidth = ((short)(this.width - contentWidth));

        this.panelWidth = (this.panelWidth <= 0 ? (short)40 : this.panelWidth);

        contentWidth += this.panelWidth;

        // Raises backgroundHeight to at least the 17-pixel bar so that the height taken below
        // covers the bar.
        this.backgroundHeight = ((short)(this.backgroundHeight > this.panelHeight ? this.backgroundHeight : this.panelHeight));

        if (this.panelWidth < 49)
          this.panelWavyRowCount = 1;
        else {
          this.panelWavyRowCount = ((byte)(this.panelWidth / 49));

          this.panelWavyRowCount += ((byte)(this.panelWidth % 49 > 0 ? 1 : 0));
        }
      }
      else
      {
        contentWidth += this.valueWidth;
      }

    }

    // The height is the taller of the value text and the background, replacing whatever the mode
    // branches chose.
    contentHeight = this.valueHeight > this.backgroundHeight ? this.valueHeight : this.backgroundHeight;

    if ((this.hasIcon) && (iconImage != null)) {
      // The icon adds its span plus a 4-pixel gap, and the icon image's getWidth is compared as
      // its height.
      contentWidth += this.iconSpan + 4;

      contentHeight = contentHeight <= iconImage.getWidth() ? iconImage.getWidth() : contentHeight;
    }

    // The border's insetTop and insetBottom are added to the width, and insetLeft and insetRight
    // to the height.
    contentWidth += (this.border.insetTop + this.border.insetBottom);

    contentHeight += (this.border.insetLeft + this.border.insetRight);

    this.minimumSize.cellX = ((short)contentWidth);

    // Four extra pixels of vertical padding.
    this.minimumSize.cellY = ((short)(contentHeight + 4));
  }

  // Positions background, value text, bar and icon inside the current bounds.
  private void onPropsCleared()
  {
    // Centers the measured content horizontally. For example, width 100 and minimum 80 give left
    // 10. When the width is below the minimum, left is 0, and fillParent always forces 0.
    int left = this.width - this.minimumSize.cellX < 0 ? 0 : this.width - this.minimumSize.cellX >> 1;

    left = this.fillParent ? 0 : left;

    // The body starts after the background and the gap, and the background is centered vertically
    // using its source height.
    if ((this.backgroundImage != null) && (this.showBackground)) {
      this.backgroundX = ((short)(left + this.border.insetTop));

      this.bodyX = ((short)(this.backgroundX + this.backgroundRect.width + this.gap));

      this.backgroundY = ((short)(this.height - this.backgroundRect.height >> 1));
    }
    else if (this.visible) {
      this.bodyX = ((short)(left + this.border.insetTop));
    }

    // By default the text is centered vertically on the glyph height of the current style.
    this.bodyY = ((short)(this.height - ItemTooltipHelper.glyphs[this.style].height >> 1));

    if ((this.mode == 1) && (modeImage != null) && (this.visible)) {
      // The narrower of the bar and the text is centered on the wider one. For example, panelWidth
      // 112 and valueWidth 40 shift the text 36 pixels right of slotX. The text and bar are then
      // stacked and centered as one block, with the bar overlapping the text's last 5 pixels.
      if (this.showBorder) {
        if (this.valueWidth < this.panelWidth) {
          this.slotX = this.bodyX;
          this.bodyX = ((short)(this.slotX + (this.panelWidth - this.valueWidth >> 1)));
        }
        else
        {
          this.slotX = ((short)(this.bodyX + (this.valueWidth - this.panelWidth >> 1)));
        }

        this.bodyY = ((short)(this.height - (this.valueHeight + this.panelHeight - 5) >> 1));

        this.slotY = ((short)(this.bodyY + (this.valueHeight - 5)));
      }

      // labelX follows the value digits and is where drawSymbol draws. The width of the number 1
      // is reserved for that symbol before the total at valueX.
      this.labelX = ((short)(this.bodyX + ItemTooltipHelper.getNumberWidth(this.value, (byte)1)));

      this.valueX = ((short)(this.labelX + ItemTooltipHelper.getNumberWidth(1, (byte)1)));
    }

    if (this.mode == 2) {
      // The mode-2 bar is centered vertically and clamped at 0, and the text is centered inside
      // the bar and clamped at 0 on both axes.
      this.slotY = ((short)(this.height - this.panelHeight >> 1));

      this.slotY = (this.slotY < 0 ? 0 : this.slotY);
      if (this.visible) {
        this.bodyX = ((short)(this.slotX + (this.panelWidth - this.valueWidth >> 1)));

        this.bodyX = (this.bodyX < 0 ? 0 : this.bodyX);
        this.bodyY = ((short)(this.slotY + (this.panelHeight - this.valueHeight >> 1)));

        this.bodyY = (this.bodyY >= 0 ? this.bodyY : 0);
      }
    }

    if ((iconImage != null) && (this.hasIcon))
    {
      if (this.mode == 1) {
        // In mode 1 the icon goes 4 pixels past whichever of the text or the bar ends further
        // right; other modes place it 6 pixels after the text.
        int iconLeft = this.valueWidth > this.panelWidth ? this.bodyX + this.valueWidth : this.slotX + this.panelWidth;

        iconLeft += 4;

        this.iconX = ((short)iconLeft);
      } else {
        this.iconX = ((short)(this.bodyX + this.valueWidth + 6));
      }

      this.iconY = ((short)(this.height - iconImage.getWidth() >> 1));
    }
  }

  /**
   * Draws in layers: background, then the mode's text or bar, then the icon. The positions must
   * already be set by onPropsCleared, so any change must be followed by a layout pass before
   * painting.
   */
  @Override
  public final void paintChild(Component2 parent, GraphicsContext graphics)
  {
    graphics.transform(clipRect);
    if ((this.backgroundImage != null) && (this.showBackground)) {
      graphics.drawImageTransformed(this.backgroundImage, this.backgroundRect.x, this.backgroundRect.y, this.backgroundRect.width, this.backgroundRect.height, 0, this.backgroundX, this.backgroundY, 0);
    }

    if (this.visible)
      if (this.mode == 0) {
        ItemTooltipHelper.drawNumber(this.value, graphics, this.bodyX, this.bodyY, this.style);
      }
      else if (this.mode == 1) {
        if ((modeImage != null) && (this.showBorder)) {
          // The strip at row 3 of modeImage is drawn first, then the row picked by subIndex. Each
          // row is panelHeight tall. fillEllipse is called over progressWidth between them and
          // over the full bounds afterwards.
          graphics.drawImageTransformed(modeImage, 0, this.panelHeight * 3, this.panelWidth, this.panelHeight, 0, this.slotX, this.slotY, 0);

          graphics.fillEllipse(this.slotX, this.slotY, this.progressWidth, this.panelHeight);

          graphics.drawImageTransformed(modeImage, 0, this.panelHeight * this.subIndex, this.panelWidth, this.panelHeight, 0, this.slotX, this.slotY, 0);

          graphics.fillEllipse(0, 0, this.width, this.height);
        }

        ItemTooltipHelper.drawNumber(this.value, graphics, this.bodyX, this.bodyY, this.style);

        ItemTooltipHelper.drawSymbol(graphics, this.labelX, this.bodyY, this.style);

        ItemTooltipHelper.drawNumber(this.progressTotal, graphics, this.valueX, this.bodyY, this.style);
      }

    if ((this.mode == 2) && (frameImage != null)) {
      // frameImage holds two 17-pixel rows: a 4-pixel left cap at x 0, a 49-pixel middle at x 4
      // and a 4-pixel right cap at x 53. The row at y 17 is drawn first over the whole bar, then
      // the row at y 0 with fillEllipse limited to progressWidth - 2.
      graphics.drawImageTransformed(frameImage, 0, 17, 4, 17, 0, this.slotX, this.slotY, 0);

      graphics.drawImageTransformed(frameImage, 53, 17, 4, 17, 0, this.slotX + this.panelWidth - 4, this.slotY, 0);

      graphics.fillEllipse(this.slotX + 4, this.slotY, this.panelWidth - 8, this.panelHeight);

      for (int segment = 0; segment < this.panelWavyRowCount; ++segment) {
        graphics.drawImageTransformed(frameImage, 4, 17, 49, 17, 0, segment * 49 + (this.slotX + 4), this.slotY, 0);
      }

      graphics.fillEllipse(this.slotX, this.slotY, this.progressWidth - 2, this.panelHeight);

      graphics.drawImageTransformed(frameImage, 0, 0, 4, 17, 0, this.slotX, this.slotY, 0);

      for (int segment = 0; segment < this.panelWavyRowCount; ++segment) {
        graphics.drawImageTransformed(frameImage, 4, 0, 49, 17, 0, segment * 49 + (this.slotX + 4), this.slotY, 0);
      }

      graphics.drawImageTransformed(frameImage, 53, 0, 4, 17, 0, this.slotX + this.panelWidth - 4, this.slotY, 0);

      graphics.fillEllipse(0, 0, this.width, this.height);
    }

    if ((iconImage != null) && (this.showIcon) && (this.hasIcon))
    {
      graphics.drawImage(iconImage, this.iconX, this.iconY, 0);
    }
    // Paired with the transform call at the top of this method.
    graphics.setTransform(clipRect);
  }

  /**
   * Sets a 1-pixel gap, then measures and places everything again.
   */
  public final void reset()
  {
    this.gap = 1;

    onStop();
    onPropsCleared();
  }

  /**
   * Stores the number and measures it in the current style, then relays out. invalidateLayout runs
   * onStop once more before the parent is told.
   */
  public final void setImageIndex(int newValue)
  {
    this.value = newValue;

    this.valueWidth = ((short)ItemTooltipHelper.getNumberWidth(newValue, this.style));

    this.valueHeight = ((short)ItemTooltipHelper.glyphs[this.style].height);

    onStop();
    onPropsCleared();
    invalidateLayout();
  }

  /**
   * A null image is ignored and the old background stays. The source rectangle is the whole given
   * size from the image origin.
   */
  public final void setBackgroundImage(GameImage image, int imageWidth, int imageHeight)
  {
    if (image != null) {
      this.backgroundWidth = ((short)imageWidth);
      this.backgroundHeight = ((short)imageHeight);

      this.backgroundRect.x = 0;
      this.backgroundRect.y = 0;
      this.backgroundRect.width = imageWidth;
      this.backgroundRect.height = imageHeight;

      this.backgroundImage = image;
      onStop();
      onPropsCleared();
      invalidateLayout();
    }
  }

  /**
   * Whether the icon image is drawn over the body.
   */
  public final void setShowIcon(boolean showIcon)
  {
    this.showIcon = showIcon;
  }

  /**
   * Only sets the flag; no measuring or placing follows, so callers relayout if visibility
   * changed.
   */
  public final void onTick()
  {
    this.visible = true;
  }

  /**
   * newStyle indexes ItemTooltipHelper.glyphs, so a value outside that array throws
   * ArrayIndexOutOfBoundsException.
   */
  public final void setStyle(byte newStyle)
  {
    this.style = newStyle;

    this.valueWidth = ((short)ItemTooltipHelper.getNumberWidth(this.value, newStyle));

    this.valueHeight = ((short)ItemTooltipHelper.glyphs[newStyle].height);

    onStop();
    onPropsCleared();
  }

  /**
   * When active but not the focus owner, the pointer only requests focus. Otherwise a point
   * strictly inside the bounds (edges excluded) fires clickCode through repaintWith when it is
   * non-zero, and the event counts as handled.
   */
  @Override
  public final boolean onHover(int x, int y)
  {
    boolean handled = super.onHover(x, y);

    if ((!(isFocusOwner())) && (isActive())) {
      isFocusedVisible();
    }
    else if ((x > 0) && (x < this.width) && (y > 0) && (y < this.height)) {
      if (this.clickCode != 0) {
        repaintWith(this.clickCode);
      }

      handled = true;
    }

    return handled;
  }

  /**
   * Mode 1 measures first so that panelWidth is already 112 when setProgress(100, 100) sizes a
   * full bar. Mode 2 forces both the minimum and the actual size to 50x17 before measuring; with
   * no background that gives a 50-pixel bar and 2 tiles. Other modes only store the value.
   */
  public final void setMode(byte newMode)
  {
    this.mode = newMode;
    if (newMode == 1) {
      if (modeImage == null)
        modeImage = ResourceManager.getInstance().getImage(-1494004508);
      onStop();
      setProgress(100, 100);
    }
    else if (newMode == 2) {
      if (frameImage == null) {
        frameImage = ResourceManager.getInstance().getImage(31290430);
      }

      this.minimumSize.cellX = 50;

      this.minimumSize.cellY = 17;

      this.width = 50;

      this.height = 17;

      onStop();
      onPropsCleared();
      invalidateLayout();
    }
  }

  /**
   * Remeasures after resizing because the mode-2 bar width depends on the component width.
   */
  @Override
  public final void setSize(int newWidth, int newHeight)
  {
    super.setSize(newWidth, newHeight);
    onStop();
    onPropsCleared();
  }
  public final void setSubIndex(byte index) {
    this.subIndex = index;
  }

  /**
   * progressWidth = value * panelWidth / total in int arithmetic; for example 50 of 100 with
   * panelWidth 112 gives 56. A total of 0 yields 0 instead of dividing. The panelWidth used is the
   * one from the last measurement, before onStop below.
   */
  public final void setProgress(int current, int total) {
    this.value = current;
    this.progressTotal = total;

    if (total == 0)
      this.progressWidth = 0;
    else
      this.progressWidth = ((short)(this.value * this.panelWidth / total));

    if (this.visible) {
      // The text width is the current value, one symbol-width slot (the width of the number 1) and
      // the total.
      this.valueWidth = ((short)ItemTooltipHelper.getNumberWidth(current, this.style));

      this.valueWidth += ((short)ItemTooltipHelper.getNumberWidth(1, this.style));

      this.valueWidth += ((short)ItemTooltipHelper.getNumberWidth(total, this.style));

      this.valueHeight = ((short)ItemTooltipHelper.glyphs[this.style].height);
    }

    onStop();
    onPropsCleared();
    invalidateLayout();
  }

  /**
   * Remeasures before the parent layout runs, so the parent reads an up-to-date minimumSize.
   */
  @Override
  public final void invalidateLayout()
  {
    onStop();

    super.invalidateLayout();
  }

  /**
   * Takes effect only at the next measure and layout.
   */
  public final void hideBorder()
  {
    this.showBorder = false;
  }

  /**
   * Caches InfoPanel.class in ownerClass if unset and derives classHash from it; clipRect is
   * shared by all instances.
   */
  static
  {
    Class ownerType = ownerClass;

    if (ownerType == null) {
      ownerType = InfoPanel.class;
      ownerClass = ownerType;
    }

    classHash = ownerType.hashCode();

    frameImage = null;
    clipRect = new Rect2();
  }
}
