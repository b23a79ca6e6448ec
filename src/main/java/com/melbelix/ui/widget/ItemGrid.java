/*
 * Shows an array of items as a grid of fixed-size cells with a keyboard and pointer cursor,
 * vertical scrolling and pages. setItems replaces the array and resets the cursor. onPropsCleared
 * turns the component size into column and row counts and reserves room for a scrollbar when the
 * rows overflow. The selection is tracked as column and row inside the visible window, plus
 * rowOffset for scrolling and pageIndex for pages, and getSelectedIndex folds these into one array
 * index. paintChild draws every visible cell from the item's rank, slot, count and flags, then the
 * scrollbar and the cursor. The images and cursor animation are static and shared by every
 * instance.
 */
package com.melbelix.ui.widget;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.util.Rect2;

public class ItemGrid extends Component2 implements VisibilityListener
{
  static Class ownerClass;
  /**
   * Cell last under the pointer in onMove; onHover compares against it to tell a tap from a drag
   * across cells.
   */
  byte hoverColumn;
  byte hoverRow;
  private int cellGap;
  private int cellHeight;
  private int column;
  /**
   * Length of the current items array; paint and lookups treat indexes at or beyond it as empty.
   */
  private short itemTotal;
  private PropsBase[] items;
  private int lastRowColumns;
  /**
   * Current page of itemCount items; getSelectedIndex and paintChild add it times the page size.
   */
  private byte pageIndex;
  private int cursorX;
  private int cursorY;
  /**
   * Array length cast to byte, so lengths above 127 wrap under Java narrowing.
   */
  private byte itemCountByte;
  /**
   * Pixel origin of the first cell, set by onPropsCleared.
   */
  private int offsetX;
  private int offsetY;
  private boolean focused;
  private boolean thumbPressed;
  /**
   * Last pointer y; dragScrollbar turns it into a movement delta.
   */
  private int dragY;
  /**
   * Action id passed to repaintWith whenever the cursor or scroll position changes.
   */
  private int defaultCode;
  private int row;
  /**
   * Action id passed to repaintWith on a fire key or on a tap on the already-selected cell.
   */
  private int activeCode;
  /**
   * Index of the first visible row, kept between 0 and maxRowOffset.
   */
  private int rowOffset;
  private int visibleRows;
  private int totalRows;
  private int maxRowOffset;
  private int cellWidth;
  private int itemCount;
  private int visibleColumns;
  private boolean scrollable;
  private final int scale;
  /**
   * The thumb is 28 pixels wide and the track 34; their heights and positions are set during
   * layout.
   */
  private Rect2 scrollThumbRect;
  private Rect2 scrollTrackRect;
  public static final int classHash;
  public static AnimPlayer cursorAnim;
  public static GameImage badgeImage;
  private static GameImage scrollThumbImage;
  private static GameImage scrollEndImage;
  private static GameImage scrollTrackImage;
  private static GameImage lockImage;
  static Rect2 clipRect;

  /**
   * Caches ItemGrid.class and its hash, and leaves every shared image null so that the first
   * instance loads them.
   */
  static
  {
    Class ownerType = ownerClass;

    if (ownerType == null) {
      ownerType = ItemGrid.class;
      ownerClass = ownerType;
    }

    classHash = ownerType.hashCode();
    cursorAnim = null;

    badgeImage = null;

    scrollThumbImage = null;

    scrollEndImage = null;

    scrollTrackImage = null;

    lockImage = null;

    clipRect = new Rect2();
  }

  /**
   * The minimum size is one cell plus three gaps (38 + 12 = 50). A one-slot empty array is
   * installed so that layout always has at least one item to divide. The shared images are each
   * loaded only when still null.
   */
  public ItemGrid()
  {
    super(classHash);

    this.scrollable = false;

    this.scale = 1;

    this.cellWidth = 38;

    this.cellHeight = 38;

    this.cellGap = 4;

    this.cursorX = 0;

    this.cursorY = 0;

    this.lastRowColumns = 0;

    this.pageIndex = 0;

    this.itemTotal = 0;

    this.scrollThumbRect = new Rect2(0, 0, 28, 0);
    this.scrollTrackRect = new Rect2(0, 0, 34, 0);

    setVisibilityListener(this);

    this.activeCode = 8193;

    this.defaultCode = 8192;

    setActive(true);
    initCursor();
    setItems(new PropsBase[1]);

    this.minimumSize.cellX = (short)(this.cellWidth + 3 * this.cellGap);

    this.minimumSize.cellY = (short)(this.cellHeight + 3 * this.cellGap);

    if (scrollTrackImage == null) {
      scrollTrackImage = ResourceManager.getInstance().getImage(902989249);
    }

    if (scrollThumbImage == null) {
      scrollThumbImage = ResourceManager.getInstance().getImage(903912770);
    }

    if (scrollEndImage == null) {
      scrollEndImage = ResourceManager.getInstance().getImage(904836291);
    }

    if (badgeImage == null)
      badgeImage = ResourceManager.getInstance().getImage(85090194);

    if (lockImage == null)
      lockImage = ResourceManager.getInstance().getImage(1368032644);
  }

 /**
  * Creates, loads and starts the shared cursor animation once; later calls do nothing.
  */
 public static void initCursor()
  {
    if (cursorAnim == null) {
      cursorAnim = AnimPlayer.createPlayer(1810920270);
      cursorAnim.scheduleLoad();
      cursorAnim.playSequenceNow(0);
      cursorAnim.play();
    }
  }

 // Draws the scrollbar track and thumb; the middle parts are tiled inside a clip.
 private void onPostPaint(GraphicsContext graphics)
  {
    if (scrollTrackImage != null)
    {
      // The track image has a 17-pixel top cap at y 0, a 62-pixel middle at y 17 and a 16-pixel
      // bottom cap at y 79. The middle is repeated every 62 pixels until bottomY, where the bottom
      // cap is drawn.
      graphics.drawImageTransformed(scrollTrackImage, 0, 0, 34, 17, 0, this.scrollTrackRect.x, this.scrollTrackRect.y, 0);

      int tileY = this.scrollTrackRect.y + 17;
      int bottomY = this.scrollTrackRect.y + this.scrollTrackRect.height - 16;
      graphics.fillEllipse(this.scrollTrackRect.x, tileY, 34, bottomY - tileY);
      for (; tileY < bottomY; tileY += 62)
      {
        graphics.drawImageTransformed(scrollTrackImage, 0, 17, 34, 62, 0, this.scrollTrackRect.x, tileY, 0);
      }
      graphics.fillEllipse(0, 0, this.width, this.height);
      graphics.drawImageTransformed(scrollTrackImage, 0, 79, 34, 16, 0, this.scrollTrackRect.x, bottomY, 0);
    }
    else
    {
      // Flat-color fallback when the track image is missing.
      graphics.setColor(600908);
      graphics.fillRect(this.scrollTrackRect.x, this.scrollTrackRect.y, this.scrollTrackRect.width, this.scrollTrackRect.height);

      graphics.setColor(2912151);
      graphics.drawRect(this.scrollTrackRect.x, this.scrollTrackRect.y, this.scrollTrackRect.width, this.scrollTrackRect.height);
    }

    if (scrollThumbImage != null)
    {
      // The thumb image has two 28-pixel columns, x 28 when pressed and x 0 otherwise. It is cut
      // into an 18-pixel top, 33-pixel middle tiles from y 18, and a 15-pixel bottom from y 50.
      graphics.drawImageTransformed(scrollThumbImage, this.thumbPressed ? 28 : 0, 0, 28, 18, 0, this.scrollThumbRect.x, this.scrollThumbRect.y, 0);

      int bottomY = this.scrollThumbRect.y + this.scrollThumbRect.height - 15;

      int tileY = this.scrollThumbRect.y + 18;

      graphics.fillEllipse(this.scrollThumbRect.x, tileY, 34, bottomY - tileY);
      for (; tileY < bottomY; tileY += 33)
      {
        graphics.drawImageTransformed(scrollThumbImage, this.thumbPressed ? 28 : 0, 18, 28, 33, 0, this.scrollThumbRect.x, tileY, 0);
      }
      graphics.fillEllipse(0, 0, this.width, this.height);
      graphics.drawImageTransformed(scrollThumbImage, this.thumbPressed ? 28 : 0, 50, 28, 15, 0, this.scrollThumbRect.x, bottomY, 0);
      // Returning here skips the flat-color thumb fallback below.
      return;
    }
    else if (this.thumbPressed) {
      graphics.setColor(11386887);
    }
    else {
      graphics.setColor(425645);
    }
    graphics.fillRect(this.scrollThumbRect.x, this.scrollThumbRect.y, this.scrollThumbRect.width, this.scrollThumbRect.height);
  }

  /**
   * Steps to the next page of itemCount items when one is left; the cursor goes to its first cell.
   */
  private void advancePage()
  {
    if ((this.pageIndex + 1) * this.itemCount < this.itemTotal)
    {
      this.pageIndex += 1;
      this.column = 0;
      this.row = 0;
      this.rowOffset = 0;
      onPropsCleared();
    }
  }

  /**
   * Steps back to the previous page, if any; the cursor goes to its first cell.
   */
  private void retreatPage()
  {
    if (this.pageIndex > 0)
    {
      this.pageIndex -= 1;
      this.column = 0;
      this.row = 0;
      this.rowOffset = 0;
      onPropsCleared();
    }
  }

 // Lays out the cells; when the rows do not fit, room is left for a scrollbar.
 private void onPropsCleared()
  {
    // insetTop and insetBottom are removed from the width, and insetLeft and insetRight from the
    // height.
    int innerWidth = this.width - (this.border.insetTop + this.border.insetBottom);
    int innerHeight = this.height - (this.border.insetLeft + this.border.insetRight);
    // When less than one cell fits, the previous layout is kept unchanged.
    if ((innerWidth <= 0) || (innerHeight <= 0) || (innerWidth < this.cellWidth) || (innerHeight < this.cellHeight))
    {
      return;
    }

    // n cells need n*cell + (n-1)*gap, so adding one gap before dividing counts the cells that
    // fit; for example 170 pixels with 38-pixel cells and 4-pixel gaps give 174 / 42 = 4.
    this.visibleColumns = ((innerWidth + this.cellGap) / (this.cellWidth + this.cellGap));

    this.visibleRows = ((innerHeight + this.cellGap) / (this.cellHeight + this.cellGap));

    // lastRowColumns of 0 means the last row is full.
    this.lastRowColumns = (this.itemCount % this.visibleColumns);

    this.totalRows = (this.itemCount / this.visibleColumns + (this.lastRowColumns == 0 ? 0 : 1));

    // Everything fits: no scrolling, and the grid is centered both ways.
    if (this.totalRows <= this.visibleRows) {
      this.scrollable = false;
      this.visibleRows = this.totalRows;
      this.offsetX = (innerWidth - (this.cellWidth * this.visibleColumns + (this.visibleColumns - 1) * this.cellGap) >> 1);

      this.offsetY = (innerHeight - (this.cellWidth * this.visibleRows + (this.visibleRows - 1) * this.cellGap) >> 1);
    }
    else
    {
      // Overflow: columns are recounted in the width left after the thumb width plus 4 pixels, and
      // the grid is pinned 4 pixels below the top inset.
      this.scrollable = true;
      innerWidth = getWidth() - (this.border.insetTop + this.border.insetBottom);

      innerHeight = getHeight() - (this.border.insetLeft + this.border.insetRight);
      int gridWidth = innerWidth - (this.scrollThumbRect.width + 4);
      this.visibleColumns = ((gridWidth + this.cellGap) / (this.cellWidth + this.cellGap));

      if (this.visibleColumns > 0)
      {
        this.lastRowColumns = (this.itemCount % this.visibleColumns);

        this.totalRows = (this.itemCount / this.visibleColumns + (this.lastRowColumns != 0 ? 1 : 0));

        this.offsetX = (gridWidth - (this.cellWidth * this.visibleColumns + (this.visibleColumns - 1) * this.cellGap) >> 1);

        this.offsetY = (this.border.insetLeft + 4);
        this.maxRowOffset = (this.totalRows - this.visibleRows);
        // The track is 8 pixels shorter than the inner height and sits at gridWidth.
        innerHeight -= 8;
        this.scrollTrackRect.x = gridWidth;
        this.scrollTrackRect.height = innerHeight;
        // The track is split into one step per scroll position. For example, height 200 and
        // maxRowOffset 3 give a 198 / 4 = 49-pixel thumb, and the 2-pixel remainder is cut from
        // the track. With a thumb of 1 pixel or less, the thumb keeps its previous size and place.
        int thumbHeight = (this.scrollTrackRect.height - 2) / (this.maxRowOffset + 1);
        if (thumbHeight > 1)
        {
          gridWidth += 3;
          this.scrollThumbRect.x = gridWidth;
          this.scrollThumbRect.height = thumbHeight;
          int remainder = (this.scrollTrackRect.height - 2) % (this.maxRowOffset + 1);
          this.scrollTrackRect.height -= remainder;
          this.scrollThumbRect.y = (this.scrollThumbRect.height * this.rowOffset + this.scrollTrackRect.y + 1);
        }
      }
    }

    // The cursor pixel position always follows column and row after layout.
    this.cursorX = (this.column * (this.cellWidth + this.cellGap) + this.offsetX);

    this.cursorY = (this.row * (this.cellHeight + this.cellGap) + this.offsetY);
  }

 /**
  * Moves the thumb with the pointer and derives rowOffset from where it lands. Returns true
  * whenever the grid is scrollable.
  */
 private boolean dragScrollbar(int x, int y)
  {
    if (!this.scrollable) {
      return false;
    }

    // After this, dragY is the previous y minus the current y, so downward movement is negative.
    this.dragY -= y;
    // First pulls the thumb back inside the track.
    if (this.scrollThumbRect.y < this.scrollTrackRect.y)
      this.scrollThumbRect.y = this.scrollTrackRect.y;
    else if (this.scrollThumbRect.y + this.scrollThumbRect.height > this.scrollTrackRect.y + this.scrollTrackRect.height)
    {
      this.scrollThumbRect.y = (this.scrollTrackRect.y + this.scrollTrackRect.height - this.scrollThumbRect.height);
    }

    // thumbPressed stays set once hit and is cleared only by onPress and onHover.
    if (this.scrollThumbRect.contains(x, y)) {
      this.thumbPressed = true;
    }
    // A pressed thumb follows the pointer only in the pointer's direction. A press outside the
    // track moves the thumb opposite to the pointer.
    if (this.thumbPressed) {
      if ((this.scrollThumbRect.y < y) && (this.dragY < 0))
        this.scrollThumbRect.y -= this.dragY;
      else if ((this.scrollThumbRect.y + this.scrollThumbRect.height > y) && (this.dragY > 0))
      {
        this.scrollThumbRect.y -= this.dragY;
      }
    }
    else if (!this.scrollTrackRect.contains(x, y))
      this.scrollThumbRect.y += this.dragY;

    this.dragY = y;
    // A zero-height thumb (no scroll layout yet) would divide by zero below.
    if (this.scrollThumbRect.height == 0) {
      return true;
    }
    // The thumb's step within the track; for example a 49-pixel thumb 100 pixels down gives offset
    // 2. Out-of-range offsets are ignored.
    int newOffset = (this.scrollThumbRect.y - this.scrollTrackRect.y) / this.scrollThumbRect.height;

    if ((newOffset < 0) || (newOffset > this.maxRowOffset)) {
      return true;
    }
    if (newOffset != this.rowOffset) {
      this.rowOffset = newOffset;
      repaintWith(this.defaultCode);
    }

    // Landing on a partial last row pulls the column back onto its last filled cell.
    if ((this.row + this.rowOffset == this.totalRows - 1) && (this.lastRowColumns != 0) && (this.column > this.lastRowColumns - 1))
    {
      this.column = (this.lastRowColumns - 1);
    }
    return true;
  }

 /**
  * Moves up inside the view; at the top row it scrolls up one row and resyncs the thumb; at the
  * very top it goes to the previous page.
  */
 private void moveUp()
  {
    if (this.row > 0)
    {
      this.row -= 1;
    }
    else if (this.rowOffset > 0)
    {
      this.rowOffset -= 1;
      if (this.scrollable) {
        this.scrollThumbRect.y = (this.scrollThumbRect.height * this.rowOffset + this.scrollTrackRect.y);
      }
    }
    else
    {
      retreatPage();
    }
  }

  /**
   * Mirrors moveUp downward. For example, 10 items in 4 columns leave 2 on the last row, so column
   * 3 clamps to 1 there.
   */
  private void moveDown()
  {
    if (this.row < this.visibleRows - 1)
    {
      this.row += 1;
      if ((this.lastRowColumns != 0) && (this.row + this.rowOffset == this.totalRows - 1) && (this.column > this.lastRowColumns - 1))
      {
        this.column = (this.lastRowColumns - 1);
      }
    }
    else if (this.rowOffset < this.maxRowOffset)
    {
      this.rowOffset += 1;
      if ((this.row + this.rowOffset == this.totalRows - 1) && (this.lastRowColumns != 0) && (this.column > this.lastRowColumns - 1))
      {
        this.column = (this.lastRowColumns - 1);
      }

      if (this.scrollable) {
        this.scrollThumbRect.y = (this.scrollThumbRect.height * this.rowOffset + this.scrollTrackRect.y);
      }
    }
    else
    {
      advancePage();
    }
  }

  /**
   * Fires the select action first, then recomputes the cursor pixels from column and row.
   */
  private void refreshCursor()
  {
    repaintWith(this.defaultCode);

    this.cursorX = (this.column * (this.cellWidth + this.cellGap) + this.offsetX);

    this.cursorY = (this.row * (this.cellHeight + this.cellGap) + this.offsetY);
  }

  /**
   * Sizes the minimum for the given cells, each counting one gap; 3 by 2 gives 126x84.
   */
  public final void setCursorCell(byte columns, byte rows)
  {
    this.minimumSize.cellX = ((short)((this.cellWidth + this.cellGap) * columns));

    this.minimumSize.cellY = ((short)((this.cellHeight + this.cellGap) * rows));

    onPropsCleared();
  }

  /**
   * A null or empty array becomes one empty slot, so itemCount is never 0 in the divisions in
   * layout.
   */
  public final void setItems(PropsBase[] newItems) {
    if ((newItems == null) || (newItems.length == 0)) {
      newItems = new PropsBase[1];
    }
    this.cursorX = 0;
    this.cursorY = 0;
    this.column = 0;
    this.row = 0;
    this.maxRowOffset = 0;
    this.rowOffset = 0;
    this.items = newItems;
    this.pageIndex = 0;
    this.itemCount = newItems.length;
    this.itemTotal = ((short)newItems.length);

    this.itemCountByte = ((byte)newItems.length);

    onPropsCleared();
  }

  /**
   * While scrollable, dragScrollbar always returns true, so every press is taken by the scrollbar.
   * Otherwise thumbPressed is cleared and the base result is returned.
   */
  @Override
  public final boolean onPress(int x, int y)
  {
    boolean handled = super.onPress(x, y);

    if ((this.scrollable == true) && (dragScrollbar(x, y))) {
      return true;
    }

    this.thumbPressed = false;
    return handled;
  }

  public final void setFireActionId(int code)
  {
    this.activeCode = code;
  }

  public final void setSelectActionId(int code)
  {
    this.defaultCode = code;
  }

  /**
   * Keys come in pairs: 15/13 fire, 17/5 move back a cell, 18/7 move forward, 16/3 move up and
   * 19/9 move down.
   */
  @Override
  public final boolean isReleased(byte key)
  {
    boolean handled = super.isReleased(key);
    switch (key)
    {
    case 15:
    case 13:
      repaintWith(this.activeCode);

      return true;
    case 17:
    case 5:
      // At column 0 the cursor wraps to the last column only when a row above exists. At the very
      // first cell the column stays 0 and moveUp falls through to the previous page.
      if (this.column > 0)
      {
        this.column -= 1;
      }
      else
      {
        if ((this.row > 0) || (this.rowOffset > 0)) {
          this.column = (this.visibleColumns - 1);
        }
        moveUp();
      }
      refreshCursor();

      return true;
    case 18:
    case 7:
      // The last allowed column is the last filled one on a partial last row. Past it the cursor
      // moves to the first column of the next row, or to the next page when no row follows.
      if (this.column < ((this.row + this.rowOffset == this.totalRows - 1) && (this.lastRowColumns != 0) ? this.lastRowColumns - 1 : this.visibleColumns - 1))
        this.column += 1;
      else if (this.row + this.rowOffset < this.totalRows - 1)
      {
        moveDown();
        this.column = 0;
      }
      else
      {
        advancePage();
      }

      refreshCursor();

      return true;
    case 16:
    case 3:
      moveUp();
      refreshCursor();

      return true;
    case 19:
    case 9:
      moveDown();
      refreshCursor();

      return true;
    }

    return handled;
  }

  public final PropsBase[] getItems()
  {
    return this.items;
  }

  /**
   * For example, column 1, row 2, rowOffset 3, 4 columns and page 0 give 1 + 5 * 4 = 21.
   */
  public final int getSelectedIndex()
  {
    return this.column + (this.row + this.rowOffset) * this.visibleColumns + this.pageIndex * this.itemCountByte;
  }

  /**
   * Focus turns on cursor drawing in paintChild.
   */
  @Override
  public final void show(Component2 component)
  {
    this.focused = true;
    refreshCursor();
  }

  /**
   * Every navigation and fire key is reported as handled while held, with no action; the action
   * happens on release.
   */
  @Override
  public final boolean isHeld(byte key)
  {
    boolean handled = super.isHeld(key);

    switch (key)
    {
    case 15:
    case 13:
    case 17:
    case 5:
    case 18:
    case 7:
    case 16:
    case 3:
    case 19:
    case 9:
      return true;
    }

    return handled;
  }

  /**
   * Records y for dragging; a move inside the track puts the thumb top at the pointer before
   * dragging. Then it stores the cell under the pointer relative to the grid origin, returning
   * false above or left of it.
   */
  @Override
  public final boolean onMove(int x, int y)
  {
    this.dragY = y;
    if (this.scrollTrackRect.contains(x, y)) {
      this.scrollThumbRect.y = y;
    }
    dragScrollbar(x, y);
    super.onMove(x, y);
    x -= this.offsetX;
    y -= this.offsetY;
    if ((x < 0) || (y < 0)) {
      return false;
    }
    this.hoverRow = ((byte)(y / (this.cellHeight + this.cellGap)));
    this.hoverColumn = ((byte)(x / (this.cellWidth + this.cellGap)));

    return true;
  }

  @Override
  public final void hide(Component2 component)
  {
    this.focused = false;
  }

  /**
   * Clears any thumb press, then accepts only points inside a cell. A remainder of 0 or above the
   * cell size means a gap or an edge; with 38-pixel cells and 4-pixel gaps, x 80 hits (80 % 42 =
   * 38) and x 84 misses.
   */
  @Override
  public final boolean onHover(int x, int y)
  {
    boolean handled = false;
    boolean result = super.onHover(x, y);
    this.thumbPressed = false;
    x -= this.offsetX;
    y -= this.offsetY;
    if ((x < 0) || (y < 0))
    {
      return result;
    }
    int cellOffset = x % (this.cellWidth + this.cellGap);
    if ((cellOffset > this.cellWidth) || (cellOffset == 0)) {
      return result;
    }
    cellOffset = y % (this.cellHeight + this.cellGap);
    if ((cellOffset > this.cellHeight) || (cellOffset == 0)) {
      return result;
    }
    int rowHit = y / (this.cellHeight + this.cellGap);
    if (rowHit > this.visibleRows - 1) {
      return result;
    }
    int columnHit = x / (this.cellWidth + this.cellGap);
    // The hit must lie in a visible row and column, and on a partial last row within its filled
    // columns.
    if ((columnHit <= this.visibleColumns - 1) && ((this.rowOffset + rowHit != this.totalRows - 1) || (this.lastRowColumns == 0) || (columnHit <= this.lastRowColumns - 1)))
    {
      // Without focus, the tap takes focus and moves the cursor. If the cell differs from the one
      // recorded in onMove, the event is only consumed. A tap on the current cell fires the
      // action; any other cell moves the cursor.
      if (!(isFocusOwner()))
      {
        isFocusedVisible();
        this.column = columnHit;
        this.row = rowHit;
        refreshCursor();
        handled = true;
      }
      else if ((this.hoverRow != rowHit) || (this.hoverColumn != columnHit)) {
        handled = true;
      }
      else if ((columnHit == this.column) && (rowHit == this.row))
      {
        repaintWith(this.activeCode);
        handled = true;
      }
      else
      {
        this.column = columnHit;
        this.row = rowHit;
        refreshCursor();

        handled = true;
      }

      return (handled) ? true : result;
    }
    return result;
  }

  /**
   * Changes the gap without a new layout; the next onPropsCleared uses it.
   */
  public final void onStop()
  {
    this.cellGap = 3;
  }

  @Override
  public final void setSize(int newWidth, int newHeight)
  {
    super.setSize(newWidth, newHeight);
    onPropsCleared();
  }

  /**
   * Returns null past the array, for an empty slot, or for an item whose visible flag is false.
   */
  public final PropsBase getSelectedItem()
  {
    int index = getSelectedIndex();
    if ((index >= this.itemTotal) || (this.items[index] == null) || (!this.items[index].visible))
    {
      return null;
    }
    return this.items[index];
  }

  @Override
  public final void paintChild(Component2 parent, GraphicsContext graphics)
  {
    graphics.transform(clipRect);
    graphics.setColor(17151);
    for (int rowIndex = 0; rowIndex < this.visibleRows; ++rowIndex)
    {
      int cellY = (this.cellHeight + this.cellGap) * rowIndex + this.offsetY;
      // A partial last row draws only its filled columns; earlier rows draw every visible column.
      int columnsInRow = (this.lastRowColumns != 0) && (this.rowOffset + rowIndex == this.totalRows - 1) ? this.lastRowColumns : this.visibleColumns;

      for (int columnIndex = 0; columnIndex < columnsInRow; ++columnIndex) {
        int cellX = (this.cellWidth + this.cellGap) * columnIndex + this.offsetX;
        // The page offset uses itemCount, while getSelectedIndex uses itemCountByte.
        int index = (rowIndex + this.rowOffset) * this.visibleColumns + columnIndex + this.pageIndex * this.itemCount;
        if ((index >= this.itemTotal) || (this.items[index] == null) || (!this.items[index].visible))
        {
          // Empty cells use the leftmost 38-pixel frame; items pick the frame column from their
          // rank, and EquipmentProps from getRankIndex.
          graphics.drawImageTransformed(ItemTooltipHelper.altDigitImages[0], 0, 0, 38, 38, 0, cellX, cellY, 0);
        }
        else
        {
          if (this.items[index] instanceof EquipmentProps) {
            EquipmentProps equipment = (EquipmentProps)this.items[index];
            graphics.drawImageTransformed(ItemTooltipHelper.altDigitImages[0], equipment.getRankIndex() * 38, 0, 38, 38, 0, cellX, cellY, 0);
          }
          else
          {
            graphics.drawImageTransformed(ItemTooltipHelper.altDigitImages[0], this.items[index].getRank() * 38, 0, 38, 38, 0, cellX, cellY, 0);
          }

          short slot = this.items[index].getSlot();
          // Slots at or above shadowOffset are written as text. Lower slots select a tile from a
          // grid borderWidth tiles wide; for example slot 10 with borderWidth 8 is column 2, row
          // 1.
          if (slot >= 0)
            if (slot >= ItemTooltipHelper.shadowOffset)
              graphics.drawString("" + slot, cellX + 2, cellY + 2);
            else {
              graphics.drawImageTransformed(ItemTooltipHelper.frameImage, slot % ItemTooltipHelper.borderWidth * ItemTooltipHelper.frameSize, slot / ItemTooltipHelper.borderWidth * ItemTooltipHelper.frameHeight, ItemTooltipHelper.frameSize, ItemTooltipHelper.frameHeight, 0, cellX + 3, cellY + 3, 0);
            }

          int amount = this.items[index].getCount();
          // Counts of 1 or less show nothing. The number moves 3 pixels left for each band (2-8,
          // 9-98, 99-998), and 999 or more is not drawn.
          if (amount > 1)
          {
            if (amount < 9) {
              ItemTooltipHelper.drawNumber(amount, graphics, cellX + 25, cellY + 24, (byte)0);
            }
            else if (amount < 99) {
              ItemTooltipHelper.drawNumber(amount, graphics, cellX + 22, cellY + 24, (byte)0);
            }
            else if (amount < 999) {
              ItemTooltipHelper.drawNumber(amount, graphics, cellX + 19, cellY + 24, (byte)0);
            }
          }

          // Flag index 7 draws lockImage and flag index 15 draws badgeImage on top of the cell.
          if ((lockImage != null) && (this.items[index].isFlagSet((byte)7)))
          {
            graphics.drawImage(lockImage, cellX + 2, cellY + 2, 0);
          }
          if ((badgeImage != null) && (this.items[index].isFlagSet((byte)15)))
          {
            graphics.drawImage(badgeImage, cellX, cellY, 0);
          }
        }
      }
    }
    // The scrollbar is drawn after the cells, so it lies over them.
    if (this.scrollable) {
      onPostPaint(graphics);
    }
    // The cursor is shown only while focused. Without the animation it is a rectangle outline; the
    // animation is anchored 19 pixels in, half a default 38-pixel cell.
    if (this.focused)
    {
      graphics.setColor(16711680);
      if (cursorAnim == null) {
        graphics.drawRect(this.cursorX, this.cursorY, this.cellWidth, this.cellHeight);
      }
      else {
        cursorAnim.drawAt(graphics, this.cursorX + 19, this.cursorY + 42);
      }
    }
    graphics.setTransform(clipRect);
  }
}
