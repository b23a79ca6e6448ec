/*
 * Draws a scrollable map in one of two modes and moves a selection over it from keys, hover and
 * drag. Mode 1 shows a background with a set of points added by addPoint, each drawn with a state
 * image and a label slice. Mode 2 shows stages added by addStage: each stage has a position and up
 * to four linked stage ids, and the map draws thick connectors between linked stages, a category
 * icon, a label and a cursor. Positions and stage records live in static lists that are kept in
 * the same order, and a newly built component replaces both lists. setup picks the mode, loads
 * images, sizes the content and places the selection. Key and hover handlers then change
 * selectedIndex and notify the parent, and in mode 2 snapToPage moves the scroll so the selection
 * stays on screen.
 */
package com.melbelix.map;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.MapNode;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.engine.TextFont;
import com.alveza.input.KeyListener;
import com.alveza.messages.Messages;
import com.alveza.ui.ModeManager;
import com.alveza.ui.Component2;
import com.alveza.resource.ResourceManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;

public final class MapComponent extends Component2 implements KeyListener {
   /**
    * Background image, set by setCategory or setup(1); its getWidth() feeds contentHeight and its
    * getHeight() feeds contentWidth, as setup and onTick assign them.
    */
   private GameImage currentImage = null;
   private GameImage selectorImage = null;
   private GameImage nodeImage = null;
   /**
    * 1 draws the point screen and 2 the stage graph; setup stores it, and for any other value
    * paintChild draws nothing.
    */
   private int mode = 1;
   public Rect2[] areas = null;
   private ArrayBackedList extras = null;
   private int offsetX = 0;
   private int offsetY = 0;
   /**
    * An index into nodes and, in mode 2, into stages at the same position, not a stage id;
    * getSelectedName and isHeld treat -1 as no selection.
    */
   private int selectedIndex = 2;
   private int lastSelected = -1;
   private AnimPlayer cursor = null;
   public String title = "";
   /**
    * In mode 1 this is a node index compared with the loop index; in mode 2 it is a stage id
    * compared with stage[0], as setup stores each.
    */
   private int highlightId = -1;
   private AnimPlayer marker = null;
   private boolean initialized = false;
   /**
    * Small font swapped in around each stage label; savedClip holds the font to restore
    * afterwards.
    */
   private TextFont clip;
   private TextFont savedClip;
   /**
    * Content size in the same units as the scroll offsets; snapToPage counts pages from it, and
    * onPress and the arrow logic use it for limits.
    */
   private int contentHeight = 0;
   private int contentWidth = 0;
   private GameImage bottomBar = null;
   private GameImage scrollArrow = null;
   /**
    * One-based page counters for snapToPage: pageX pages vertically against the parent height and
    * the node's y, and pageY pages horizontally against the parent width and the node's x.
    */
   private int pageY = 1;
   private int pageX = 1;
   /**
    * Scroll offsets, zero or negative; drawing adds them and hover hit tests subtract them.
    */
   private int scrollY = 0;
   private int scrollX = 0;
   /**
    * Drag anchors recorded by onMove and read by onPress.
    */
   private int dragStartX = 0;
   private int dragStartY = 0;
   private int lastCategory = -1;
   private static GameImage mapBackground = null;
   /**
    * Shared by every instance and replaced by the constructor; nodes holds {x, y} per entry and
    * stages holds {id, link1..link4} at the same index as its position.
    */
   private static ArrayBackedList nodes = null;
   private static ArrayBackedList edges = null;
   private static ArrayBackedList paths = null;
   private static ArrayBackedList stages = null;
   private Rect2 bounds;

   // A stage entry holds its id followed by the ids of up to four linked stages.
   public static void addStage(int id, int link1, int link2, int link3, int link4, int x, int y) {
      // Appends to both lists in one step, so stage i and position i stay paired the way
      // paintChild and isHeld read them.
      stages.addLast(new int[]{id, link1, link2, link3, link4});
      nodes.addLast(new int[]{x, y});
   }

   private void setScrollY(int value) {
      // The value arrives scaled by 100, so this divides it back and negates it to move the
      // content up.
      this.scrollY = -value / 100;
   }

   private void setScrollX(int value) {
      // Horizontal twin of setScrollY: undoes the factor of 100 and negates the result.
      this.scrollX = -value / 100;
   }

   public static void addPoint(int x, int y) {
      // Adds only a position, with no stage record; mode 1 drawing reads nodes alone.
      int[] point = new int[]{x, y};
      nodes.addLast(point);
   }

   // Pages the view so that the selected node stays visible.
   private void snapToPage() {
      int[] position = null;
      int zero = 0;
      // A selection outside the list leaves position null, and the method then changes nothing.
      if (nodes != null && this.selectedIndex < nodes.size()) {
         position = (int[])nodes.get(this.selectedIndex);
      }

      if (position != null) {
         int x = position[0];
         int y = position[1];
         if (this.getParent() != null) {
            int parentHeight = this.getParent().getHeight();
            int parentWidth = this.getParent().getWidth();
            if (parentHeight != 0) {
               // Ceiling division: a contentHeight of 550 over a 300-high parent gives 1 + 1 = 2
               // pages.
               int pageCount = this.contentHeight / parentHeight + (this.contentHeight % parentHeight != 0?1:0);
               // The node lies in the page after the current one, so the page advances, capped at
               // pageCount.
               if (this.pageX * parentHeight < y && y < (this.pageX + 1) * parentHeight) {
                  if (this.pageX != pageCount) {
                     ++this.pageX;
                  } else {
                     this.pageX = pageCount;
                  }

                  if (pageCount != 1) {
                     // Scrolls to the start of the page as a share of the content. With pageX 2 of
                     // 2 and contentHeight 550 this gives (1*100/2)*550 = 27500, which setScrollY
                     // turns into -275. The percentage is divided first, so with three pages it is
                     // 33 rather than 33.3.
                     this.setScrollY((this.pageX - 1) * 100 / pageCount * this.contentHeight);
                  }
               } else if ((this.pageX - 2) * parentHeight <= y && y <= parentHeight * (this.pageX - 1)) {
                  if (1 != this.pageX) {
                     --this.pageX;
                  } else {
                     this.pageX = 1;
                  }

                  if (pageCount != 1) {
                     this.setScrollY((this.pageX - 1) * 100 / pageCount * this.contentHeight);
                  }
               }

               if (parentWidth != 0) {
                  // The same ceiling division, across the width.
                  pageCount = this.contentWidth / parentWidth + (this.contentWidth % parentWidth != 0?1:zero);
                  // Horizontal mirror of the vertical paging above, using x, parentWidth and
                  // contentWidth.
                  if (this.pageY * parentWidth < x && x < (this.pageY + 1) * parentWidth) {
                     if (this.pageY != pageCount) {
                        ++this.pageY;
                     } else {
                        this.pageY = pageCount;
                     }

                     if (pageCount != 1) {
                        this.setScrollX((this.pageY - 1) * 100 / pageCount * this.contentWidth);
                     }
                  } else if ((this.pageY - 2) * parentWidth <= x && x <= (this.pageY - 1) * parentWidth) {
                     if (1 != this.pageY) {
                        --this.pageY;
                     } else {
                        this.pageY = 1;
                     }

                     if (pageCount != 1) {
                        this.setScrollX((this.pageY - 1) * 100 / pageCount * this.contentWidth);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Resets the shared static lists, so any stages or points added for an earlier instance are
    * dropped; entries have to be added after construction.
    */
   public MapComponent() {
      super(0);
      this.lockSize();
      this.setActive(true);
      this.setBlocksInput(true);
      this.clip = TextFont.createSized("system", 1);
      // cursor and marker come from the same animation resource and play sequences 0 and 1; both
      // are loaded and started here so paint can draw them at once.
      this.cursor = AnimPlayer.createPlayer(1558292482);
      this.cursor.scheduleLoad();
      this.cursor.playSequenceNow(0);
      this.cursor.play();
      this.marker = AnimPlayer.createPlayer(1558292482);
      this.marker.scheduleLoad();
      this.marker.playSequenceNow(1);
      this.marker.play();
      // Computed once from the size at construction; nothing shown updates them later.
      this.offsetX = this.getWidth() / 2;
      this.offsetY = this.getHeight() / 2;
      this.extras = new ArrayBackedList();
      nodes = new ArrayBackedList();
      edges = new ArrayBackedList();
      paths = new ArrayBackedList();
      stages = new ArrayBackedList();
      // mapBackground is static and loaded only while it is still null.
      if (mapBackground == null) {
         mapBackground = ResourceManager.getInstance().getImage(-1335193903);
      }

      if (this.bottomBar == null) {
         this.bottomBar = ResourceManager.getInstance().getImage(-603917025);
      }

      if (this.scrollArrow == null) {
         this.scrollArrow = ResourceManager.getInstance().getImage(-604840546);
      }

      // Starts as a 16 by 16 box; onPress moves its x in step with horizontal drag.
      this.bounds = new Rect2(0, 0, 16, 16);
   }

   /**
    * Categories 0 to 5 each pick a background. Any other value, or GameClient.verbose being true,
    * leaves currentImage null, so nothing is drawn behind the map. The content size is not updated
    * here; onTick refreshes it from the new image.
    */
   public final void setCategory(int category) {
      this.currentImage = null;
      this.lastCategory = category;
      if (!GameClient.verbose) {
         switch (category) {
         case 0:
            this.currentImage = ResourceManager.getInstance().getImage(-1454910790);
            break;
         case 1:
            this.currentImage = ResourceManager.getInstance().getImage(169180354);
            break;
         case 2:
            this.currentImage = ResourceManager.getInstance().getImage(-1069028259);
            break;
         case 3:
            this.currentImage = ResourceManager.getInstance().getImage(1886919730);
            break;
         case 4:
            this.currentImage = ResourceManager.getInstance().getImage(615271378);
            break;
         case 5:
            this.currentImage = ResourceManager.getInstance().getImage(-1341115040);
         }
      }

   }

   @Override
   public final void paintChild(Component2 owner, GraphicsContext graphics) {
      // In mode 1 only the background adds the scroll; setup(1) zeroes the scroll, so the
      // background and the points line up.
      if (this.mode == 1) {
         if (this.currentImage != null) {
            graphics.drawImage(this.currentImage, this.offsetX + this.scrollX, this.offsetY + this.scrollY, 0);
         }

         if (nodes != null) {
            for(int index = 0; index < nodes.size(); ++index) {
               int[] position = (int[])nodes.get(index);
               if (index == this.highlightId) {
                  // Centres the marker over the point using nodeImage.getHeight() as its drawn
                  // width.
                  this.marker.drawAt(graphics, this.offsetX + position[0] + this.nodeImage.getHeight() / 2, this.offsetY + position[1]);
               }

               // The selected and unselected states draw different halves of nodeImage, split at
               // getWidth()>>1. Drawing points here needs nodeImage and selectorImage set, which
               // setup(1) does and release undoes.
               if (this.selectedIndex == index) {
                  graphics.drawImageTransformed(this.nodeImage, 0, 0, this.nodeImage.getHeight(), this.nodeImage.getWidth() >> 1, 0, this.offsetX + position[0], this.offsetY + position[1], 0);
               } else {
                  graphics.drawImageTransformed(this.nodeImage, 0, this.nodeImage.getWidth() >> 1, this.nodeImage.getHeight(), this.nodeImage.getWidth() >> 1, 0, this.offsetX + position[0], this.offsetY + position[1], 0);
               }

               // Each point's label is the 53-unit slice of selectorImage starting at index*53,
               // drawn at +23, +10 from the point.
               graphics.drawImageTransformed(this.selectorImage, index * 53, 0, 53, this.selectorImage.getWidth(), 0, this.offsetX + position[0] + 23, this.offsetY + position[1] + 10, 0);
            }
         }
      } else if (this.mode == 2) {
         if (this.currentImage != null) {
            // If the background is narrower than the component, it is centred, with no horizontal
            // scroll and no side arrows. Otherwise it follows scrollX, shifted 50 right, and
            // arrows show when more content lies off either side.
            if (this.getWidth() / 2 > this.currentImage.getHeight() / 2) {
               graphics.drawImage(this.currentImage, this.getWidth() / 2 - this.currentImage.getHeight() / 2, 0 + this.scrollY, 0);
            } else {
               graphics.drawImage(this.currentImage, this.getWidth() / 2 - this.currentImage.getHeight() / 2 + this.scrollX + 50, 0 + this.scrollY, 0);
               int scrolled = -this.scrollX;
               int visible = this.getParent().getWidth();
               if (this.scrollArrow != null) {
                  // The left arrow shows once the view is scrolled more than 10 units right.
                  if (10 < scrolled && scrolled <= this.contentWidth) {
                     graphics.drawImageTransformed(this.scrollArrow, 48, 0, 48, 34, 2, 2, this.getHeight() / 2 - 20, 0);
                  }

                  // The right arrow shows while more than visible + 20 of content remains: a
                  // contentWidth of 1000 in a 400-wide parent shows it until scrolled passes 580.
                  if (scrolled <= this.contentWidth - visible - 20) {
                     graphics.drawImageTransformed(this.scrollArrow, 48, 0, 48, 34, 0, visible - 80, this.getHeight() / 2 - 20, 0);
                  }
               }
            }
         }

         // Everything up to the matching translate back is drawn in scrolled content space.
         graphics.translate(this.scrollX, this.scrollY);

         for(int index = 0; index < nodes.size() && nodes != null; ++index) {
            int[] position = (int[])nodes.get(index);
            if (position != null) {
               graphics.setColor(16777215);
               if(index != nodes.size()){
                  int[] stage = (int[])stages.get(index);
                  if (stage != null) {
                     // Draw the connectors to each linked stage.
                     for(int link = 1; link <= 4; ++link) {
                        // A link id of 0 marks an empty slot and draws nothing.
                        int neighborId = stage[link];
                        int neighborIndex;
                        // Linear search for the stage whose id equals the link; its list index is
                        // also the neighbor's position index. No match yields -1, and no connector
                        // is drawn.
                        search: {
                           if (neighborId != 0 && stages != null) {
                              for(neighborIndex = 0; neighborIndex < stages.size(); ++neighborIndex) {
                                 int[] candidate = (int[])stages.get(neighborIndex);
                                 if (candidate != null && candidate[0] == neighborId) {
                                    break search;
                                 }
                              }
                           }

                           neighborIndex = -1;
                        }

                        if (neighborIndex != -1) {
                           int[] neighborStage = (int[])stages.get(neighborIndex);
                           int[] neighbor = (int[])nodes.get(neighborIndex);
                           if (neighbor != null) {
                              // Each connector is three parallel one-pixel lines that form a thick
                              // stroke. A vertically aligned pair is drawn only from the upper
                              // stage, from its bottom (+32) to the neighbor's top along the
                              // centre column (+16). So each such link is drawn once even when
                              // both stages list each other.
                              if (neighbor[0] == position[0]) {
                                 if (neighbor[1] > position[1]) {
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] + 32, this.offsetX + neighbor[0] + 16, this.offsetY + neighbor[1]);
                                    graphics.drawLine(this.offsetX + position[0] + 16 - 1, this.offsetY + position[1] + 32, this.offsetX + neighbor[0] + 16 - 1, this.offsetY + neighbor[1]);
                                    graphics.drawLine(this.offsetX + position[0] + 16 + 1, this.offsetY + position[1] + 32, this.offsetX + neighbor[0] + 16 + 1, this.offsetY + neighbor[1]);
                                 }
                              } else if (neighbor[1] == position[1]) {
                                 // A horizontally aligned pair is drawn only from the right-hand
                                 // stage, from its x+10 to the neighbor's x+28 along the middle
                                 // row (+16).
                                 if (neighbor[0] < position[0]) {
                                    graphics.drawLine(this.offsetX + position[0] + 10, this.offsetY + position[1] + 16, this.offsetX + neighbor[0] + 28, this.offsetY + neighbor[1] + 16);
                                    graphics.drawLine(this.offsetX + position[0] + 10, this.offsetY + position[1] + 16 - 1, this.offsetX + neighbor[0] + 28, this.offsetY + neighbor[1] + 16 - 1);
                                    graphics.drawLine(this.offsetX + position[0] + 10, this.offsetY + position[1] + 16 + 1, this.offsetX + neighbor[0] + 28, this.offsetY + neighbor[1] + 16 + 1);
                                 }
                              } else if (neighbor[0] < position[0]) {
                                 // For a neighbor to the left on another row, the route depends on
                                 // which slot of the neighbor points back (3 or 4) and whether the
                                 // neighbor is this stage's slot 1 or 2; any other combination
                                 // draws nothing.
                                 if (neighborStage[3] == stage[0] && neighborStage[0] == stage[1]) {
                                    // The elbow turns halfway up the gap. For a position of (100,
                                    // 200) and a neighbor at (40, 100), gap = 200 - 130 = 70. The
                                    // line rises at x 116 from 200 to 165, runs left to x 56, then
                                    // goes up to the neighbor's y+23, which is 123.
                                    int gap = position[1] - (neighbor[1] + 30);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1], this.offsetX + position[0] + 16, this.offsetY + position[1] - gap / 2);
                                    graphics.drawLine(this.offsetX + position[0] + 16 - 1, this.offsetY + position[1], this.offsetX + position[0] + 16 - 1, this.offsetY + position[1] - gap / 2);
                                    graphics.drawLine(this.offsetX + position[0] + 16 + 1, this.offsetY + position[1], this.offsetX + position[0] + 16 + 1, this.offsetY + position[1] - gap / 2);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] - gap / 2, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] - gap / 2);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] - gap / 2 + 1, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] - gap / 2 + 1);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] - gap / 2 + 2, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] - gap / 2 + 2);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16, this.offsetY + position[1] - gap / 2, this.offsetX + neighbor[0] + 16, this.offsetY + neighbor[1] + 23);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16 + 1, this.offsetY + position[1] - gap / 2, this.offsetX + neighbor[0] + 16 + 1, this.offsetY + neighbor[1] + 23);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16 + 2, this.offsetY + position[1] - gap / 2, this.offsetX + neighbor[0] + 16 + 2, this.offsetY + neighbor[1] + 23);
                                 } else if (neighborStage[4] == stage[0] && neighborStage[0] == stage[1]) {
                                    // gap reaches the neighbor's middle row, so the line rises the
                                    // full gap and then runs left to the neighbor's right side at
                                    // x+28.
                                    int gap = position[1] - (neighbor[1] + 16);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1], this.offsetX + position[0] + 16, this.offsetY + position[1] - gap);
                                    graphics.drawLine(this.offsetX + position[0] + 16 - 1, this.offsetY + position[1], this.offsetX + position[0] + 16 - 1, this.offsetY + position[1] - gap);
                                    graphics.drawLine(this.offsetX + position[0] + 16 + 1, this.offsetY + position[1], this.offsetX + position[0] + 16 + 1, this.offsetY + position[1] - gap);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] - gap, this.offsetX + neighbor[0] + 28, this.offsetY + position[1] - gap);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] - gap + 1, this.offsetX + neighbor[0] + 28, this.offsetY + position[1] - gap + 1);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] - gap + 2, this.offsetX + neighbor[0] + 28, this.offsetY + position[1] - gap + 2);
                                 } else if (neighborStage[3] == stage[0] && neighborStage[0] == stage[2]) {
                                    // Runs left along this stage's middle row to the neighbor's
                                    // centre column, then vertically to the neighbor's y+28, which
                                    // works whether the neighbor is above or below.
                                    graphics.drawLine(this.offsetX + position[0] + 4, this.offsetY + position[1] + 16, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] + 16);
                                    graphics.drawLine(this.offsetX + position[0] + 4, this.offsetY + position[1] + 16 - 1, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] + 16 - 1);
                                    graphics.drawLine(this.offsetX + position[0] + 4, this.offsetY + position[1] + 16 + 1, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] + 16 + 1);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16, this.offsetY + position[1] + 16, this.offsetX + neighbor[0] + 16, this.offsetY + neighbor[1] + 28);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16 + 1, this.offsetY + position[1] + 16, this.offsetX + neighbor[0] + 16 + 1, this.offsetY + neighbor[1] + 28);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16 + 2, this.offsetY + position[1] + 16, this.offsetX + neighbor[0] + 16 + 2, this.offsetY + neighbor[1] + 28);
                                 } else if (neighborStage[4] == stage[0] && neighborStage[0] == stage[2]) {
                                    // The turn column sits halfway across the space between two
                                    // 32-wide icons: x values of 200 and 100 give (200-100-32)/2 =
                                    // 34, so the turn is at x 166 and the line ends at the
                                    // neighbor's x+26.
                                    int gap = (position[0] - neighbor[0] - 32) / 2;
                                    // Both branches draw the same elbow and differ only in which
                                    // side of the line the extra strokes fall.
                                    if (neighbor[1] < position[1]) {
                                       graphics.drawLine(this.offsetX + position[0], this.offsetY + position[1] + 16, this.offsetX + position[0] - gap, this.offsetY + position[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0], this.offsetY + position[1] + 16 - 1, this.offsetX + position[0] - gap, this.offsetY + position[1] + 16 - 1);
                                       graphics.drawLine(this.offsetX + position[0], this.offsetY + position[1] + 16 - 2, this.offsetX + position[0] - gap, this.offsetY + position[1] + 16 - 2);
                                       graphics.drawLine(this.offsetX + position[0] - gap, this.offsetY + position[1] + 16, this.offsetX + position[0] - gap, this.offsetY + neighbor[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0] - gap - 1, this.offsetY + position[1] + 16, this.offsetX + position[0] - gap - 1, this.offsetY + neighbor[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0] - gap - 2, this.offsetY + position[1] + 16, this.offsetX + position[0] - gap - 2, this.offsetY + neighbor[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0] - gap, this.offsetY + neighbor[1] + 16, this.offsetX + neighbor[0] + 26, this.offsetY + neighbor[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0] - gap, this.offsetY + neighbor[1] + 16 - 1, this.offsetX + neighbor[0] + 26, this.offsetY + neighbor[1] + 16 - 1);
                                       graphics.drawLine(this.offsetX + position[0] - gap, this.offsetY + neighbor[1] + 16 - 2, this.offsetX + neighbor[0] + 26, this.offsetY + neighbor[1] + 16 - 2);
                                    } else {
                                       graphics.drawLine(this.offsetX + position[0], this.offsetY + position[1] + 16 + 1, this.offsetX + position[0] - gap, this.offsetY + position[1] + 16 + 1);
                                       graphics.drawLine(this.offsetX + position[0], this.offsetY + position[1] + 16 + 2, this.offsetX + position[0] - gap, this.offsetY + position[1] + 16 + 2);
                                       graphics.drawLine(this.offsetX + position[0], this.offsetY + position[1] + 16, this.offsetX + position[0] - gap, this.offsetY + position[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0] - gap, this.offsetY + position[1] + 16, this.offsetX + position[0] - gap, this.offsetY + neighbor[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0] - gap - 1, this.offsetY + position[1] + 16, this.offsetX + position[0] - gap - 1, this.offsetY + neighbor[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0] - gap - 2, this.offsetY + position[1] + 16, this.offsetX + position[0] - gap - 2, this.offsetY + neighbor[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0] - gap, this.offsetY + neighbor[1] + 16, this.offsetX + neighbor[0] + 26, this.offsetY + neighbor[1] + 16);
                                       graphics.drawLine(this.offsetX + position[0] - gap, this.offsetY + neighbor[1] + 16 - 1, this.offsetX + neighbor[0] + 26, this.offsetY + neighbor[1] + 16 - 1);
                                       graphics.drawLine(this.offsetX + position[0] - gap, this.offsetY + neighbor[1] + 16 + 1, this.offsetX + neighbor[0] + 26, this.offsetY + neighbor[1] + 16 + 1);
                                    }
                                 }
                              } else if (neighbor[0] > position[0]) {
                                 // For a neighbor to the right, only a slot 3 back-link draws. It
                                 // uses a mid-height elbow when the neighbor is slot 1, and an L
                                 // along this stage's middle row when the neighbor is slot 4.
                                 if (neighborStage[3] == stage[0] && neighborStage[0] == stage[1]) {
                                    // The horizontal run sits midway between this stage's top and
                                    // the neighbor's y+22.
                                    int gap = position[1] - (neighbor[1] + 22);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1], this.offsetX + position[0] + 16, this.offsetY + position[1] - gap / 2);
                                    graphics.drawLine(this.offsetX + position[0] + 16 - 1, this.offsetY + position[1], this.offsetX + position[0] + 16 - 1, this.offsetY + position[1] - gap / 2);
                                    graphics.drawLine(this.offsetX + position[0] + 16 + 1, this.offsetY + position[1], this.offsetX + position[0] + 16 + 1, this.offsetY + position[1] - gap / 2);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] - gap / 2, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] - gap / 2);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] - gap / 2 + 1, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] - gap / 2 + 1);
                                    graphics.drawLine(this.offsetX + position[0] + 16, this.offsetY + position[1] - gap / 2 + 2, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] - gap / 2 + 2);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16, this.offsetY + position[1] - gap / 2, this.offsetX + neighbor[0] + 16, this.offsetY + neighbor[1] + 23);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16 - 1, this.offsetY + position[1] - gap / 2, this.offsetX + neighbor[0] + 16 - 1, this.offsetY + neighbor[1] + 23);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16 - 2, this.offsetY + position[1] - gap / 2, this.offsetX + neighbor[0] + 16 - 2, this.offsetY + neighbor[1] + 23);
                                 } else if (neighborStage[3] == stage[0] && neighborStage[0] == stage[4]) {
                                    graphics.drawLine(this.offsetX + position[0] + 22, this.offsetY + position[1] + 16, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] + 16);
                                    graphics.drawLine(this.offsetX + position[0] + 22, this.offsetY + position[1] + 16 - 1, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] + 16 - 1);
                                    graphics.drawLine(this.offsetX + position[0] + 22, this.offsetY + position[1] + 16 + 1, this.offsetX + neighbor[0] + 16, this.offsetY + position[1] + 16 + 1);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16, this.offsetY + position[1] + 16, this.offsetX + neighbor[0] + 16, this.offsetY + neighbor[1] + 22);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16 - 1, this.offsetY + position[1] + 16, this.offsetX + neighbor[0] + 16 - 1, this.offsetY + neighbor[1] + 22);
                                    graphics.drawLine(this.offsetX + neighbor[0] + 16 - 2, this.offsetY + position[1] + 16, this.offsetX + neighbor[0] + 16 - 2, this.offsetY + neighbor[1] + 22);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }

            if (position != null && stages != null) {
               int[] stage = (int[])stages.get(index);
               if (stage != null) {
                  // The icon is chosen by node category: 1, 3 and 0 take the 32-wide slices at 0,
                  // 32 and 64, and any other category draws no icon.
                  MapNode node = MapNode.getOrCreate(stage[0]);
                  if (node.category == 1) {
                     graphics.drawImageTransformed(this.nodeImage, 0, 0, 32, this.nodeImage.getWidth(), 0, this.offsetX + position[0], this.offsetY + position[1], 0);
                  } else if (node.category == 3) {
                     graphics.drawImageTransformed(this.nodeImage, 32, 0, 32, this.nodeImage.getWidth(), 0, this.offsetX + position[0], this.offsetY + position[1], 0);
                  } else if (node.category == 0) {
                     graphics.drawImageTransformed(this.nodeImage, 64, 0, 32, this.nodeImage.getWidth(), 0, this.offsetX + position[0], this.offsetY + position[1], 0);
                  }
               }
            }

            if (stages.get(index) != null) {
               int[] stage = (int[])stages.get(index);
               // In this mode highlightId holds a stage id, so it is compared with stage[0].
               if (stage[0] == this.highlightId) {
                  this.marker.drawAt(graphics, this.offsetX + position[0] + 16, this.offsetY + position[1]);
               }

               if (MapNode.describe((short)stage[0]) != null) {
                  String label = MapNode.describe((short)stage[0]);
                  if (label != null && position != null) {
                     // The font in effect when the first label is drawn is kept and restored after
                     // every later label.
                     if (this.savedClip == null) {
                        this.savedClip = graphics.getFont();
                     }

                     graphics.setFont(this.clip);
                     // Labels sit 10 left of and 27 below the stage position.
                     ItemTooltipHelper.drawOutlinedText(graphics, label, this.offsetX + position[0] - 10, this.offsetY + position[1] + 27);
                     graphics.setFont(this.savedClip);
                  }
               }
            }

            if (this.selectedIndex == index) {
               // The cursor is drawn last for the selected stage, so it lies over the icon and
               // label.
               this.cursor.drawAt(graphics, this.offsetX + position[0] + 16, this.offsetY + position[1] + 17);
            }
         }

         // Undoes the scroll so the vertical arrows stay fixed in view space.
         graphics.translate(-this.scrollX, -this.scrollY);
         int scrolled = -this.scrollY;
         int visible = this.getParent().getHeight();
         if (this.bottomBar != null) {
            // The up arrow shows once scrolled more than 10 down; the down arrow, with transform
            // 1, shows while more than visible + 20 of content lies below.
            if (10 < scrolled && scrolled <= this.contentHeight) {
               graphics.drawImageTransformed(this.bottomBar, 38, 0, 38, 37, 0, this.getWidth() / 2 - 20, -5, 0);
            }

            if (scrolled <= this.contentHeight - visible - 20) {
               graphics.drawImageTransformed(this.bottomBar, 38, 0, 38, 37, 1, this.getWidth() / 2 - 20, visible - 45, 0);
            }
         }
      }

   }

   @Override
   public final boolean onPress(int x, int y) {
      if (this.mode == 2) {
         // Since onMove set the anchor, x - dragStartX equals scrollX plus the pointer's travel
         // since then. It is taken only when it is zero or negative and its size stays under
         // contentWidth minus the root width plus 60: a contentWidth of 1000 in an 800-wide root
         // allows -259 to 0. Otherwise the old scroll stays.
         if (x - this.dragStartX <= 0 && this.contentWidth - ModeManager.getRootContainer().getWidth() + 60 > -(x - this.dragStartX)) {
            this.scrollX = x - this.dragStartX;
            // Maps the scroll, as a percentage of contentWidth, onto the component width: a
            // scrollX of -250 out of 1000 gives 25, so bounds.x is 25 * width / 100.
            this.bounds.x = -((x - this.dragStartX) * 100 / this.contentWidth) * this.width / 100;
         }

         // Vertical dragging uses a margin of 100 instead of 60 and does not move bounds.
         if (y - this.dragStartY <= 0 && this.contentHeight - ModeManager.getRootContainer().getHeight() + 100 > -(y - this.dragStartY)) {
            this.scrollY = y - this.dragStartY;
         }
      }

      return super.onPress(x, y);
   }

   public final void onTick() {
      // Keeps the content size in step with currentImage, which setCategory may have replaced
      // since setup; the width and height pairing matches setup.
      if (this.currentImage != null) {
         this.contentHeight = this.currentImage.getWidth();
         this.contentWidth = this.currentImage.getHeight();
      }

   }

   @Override
   public final boolean isHeld(byte key) {
      boolean handled = true;
      // Key 15 notifies the parent with 9981 and returns true without passing the key to super.
      if (key == 15) {
         this.notifyParent((Component2)null, 9981);
      } else {
         if (this.mode == 1) {
            switch(key) {
            // Keys 16 and 19 step backward and forward with wrap-around: with 6 points, 0 goes to
            // 5 and 5 to 0. Both steps need at least one node, since the modulo divides by the
            // list size.
            case 16:
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = nodes.size() - 1;
               }
               break;
            case 19:
               ++this.selectedIndex;
               this.selectedIndex %= nodes.size();
            }
         } else if (this.mode == 2) {
            // Index of the link slot to follow for the pressed direction.
            int direction = 0;
            // Keys 16, 17, 18 and 19 follow slots 1, 2, 4 and 3. Any other key keeps 0, which is
            // the stage's own id, so the search finds the first stage carrying that id.
            switch(key) {
            case 16:
               direction = 1;
               break;
            case 17:
               direction = 2;
               break;
            case 18:
               direction = 4;
               break;
            case 19:
               direction = 3;
            }

            int target = -1;
            if (this.selectedIndex != -1) {
               int[] current = (int[])stages.get(this.selectedIndex);
               if (current != null) {
                  this.lastSelected = this.selectedIndex;
                  search: {
                     if (stages != null) {
                        for(int candidateIndex = 0; candidateIndex < stages.size(); ++candidateIndex) {
                           int[] candidate = (int[])stages.get(candidateIndex);
                           // A filled slot looks up its stage by id. An empty slot falls back to
                           // the first stage in list order whose id matches any of the current
                           // stage's four links. For example, current {7, 3, 0, 9, 0} with key 17
                           // picks whichever of stages 3 and 9 comes first.
                           if (candidate != null && current[direction] != 0) {
                              if (candidate[0] == current[direction]) {
                                 target = candidateIndex;
                                 break search;
                              }
                           } else {
                              System.out.println((new StringBuffer(String.valueOf(candidate[0]))).toString());
                              if (candidate[0] == current[1] || candidate[0] == current[2] || candidate[0] == current[3] || candidate[0] == current[4]) {
                                 System.out.println("bb");
                                 target = candidateIndex;
                                 break search;
                              }
                           }
                        }
                     }

                     // Reached only when no candidate matched, so the selection stays put.
                     target = this.selectedIndex;
                  }

                  this.selectedIndex = target;
               }

               // Runs whenever a selection exists, so the scroll pages to follow it.
               this.snapToPage();
            }
         }

         // Every key other than 15 notifies the parent with 9980, then goes to super, whose result
         // is returned.
         this.notifyParent((Component2)null, 9980);
         handled = super.isHeld(key);
      }

      return handled;
   }

   @Override
   public final boolean onMove(int x, int y) {
      // Anchors a drag so that onPress at this same point gives back the current scroll:
      // dragStartX = x - scrollX, so x - dragStartX equals scrollX.
      this.dragStartX = -this.scrollX + x;
      this.dragStartY = -this.scrollY + y;
      return super.onMove(x, y);
   }

   @Override
   public final boolean onHover(int x, int y) {
      // Hit testing needs nodeImage, so before setup hover selects nothing and only 9980 is sent.
      if (this.nodeImage != null) {
         for(int index = 0; index < nodes.size(); ++index) {
            int[] position = (int[])nodes.get(index);
            // Undoes the scroll so the test runs in content coordinates.
            int localX = -this.scrollX + x;
            int localY = -this.scrollY + y;
            int bottom;
            int right;
            // In mode 1 a box matches the half of nodeImage drawn per point; in mode 2 a box is
            // one of the three icon slices wide.
            if (this.mode == 1) {
               bottom = position[1] + this.nodeImage.getWidth() / 2;
               right = position[0] + this.nodeImage.getHeight();
            } else {
               right = this.nodeImage.getHeight() / 3 + position[0];
               bottom = position[1] + this.nodeImage.getWidth();
            }

            if (position[0] <= localX && localX < right && position[1] <= localY && localY < bottom) {
               // Hovering the node that is already selected notifies 9981 and returns true at
               // once. Hovering another node selects it and the scan goes on, so a later
               // overlapping box takes the selection.
               if (this.selectedIndex == index) {
                  this.notifyParent((Component2)null, 9981);
                  return true;
               }

               this.selectedIndex = index;
            }
         }
      }

      this.notifyParent((Component2)null, 9980);
      return super.onHover(x, y);
   }

   public final String getSelectedName() {
      String text;
      // Mode 1 maps point indices 0 to 5 to fixed message keys and anything else to a default, and
      // caches the text in title. Mode 2 returns the selected stage's description directly and
      // leaves title alone. It falls back to another message key when there is no selection or the
      // stage entry is null.
      if (this.mode == 1) {
         switch(this.selectedIndex) {
         case 0:
            text = Messages.translate("MapComponent.3");
            break;
         case 1:
            text = Messages.translate("MapComponent.4");
            break;
         case 2:
            text = Messages.translate("MapComponent.5");
            break;
         case 3:
            text = Messages.translate("MapComponent.6");
            break;
         case 4:
            text = Messages.translate("MapComponent.7");
            break;
         case 5:
            text = Messages.translate("MapComponent.8");
            break;
         default:
            text = Messages.translate("MapComponent.9");
         }

         this.title = text;
      } else {
         int index = this.selectedIndex;
         if (index != -1) {
            int[] stage = (int[])stages.get(index);
            if (stage != null) {
               return MapNode.describe((short)stage[0]);
            }
         }

         text = Messages.translate("MapComponent.10");
      }

      return text;
   }

   public final void setup(int newMode, int nodeId) {
      // Mode 1 loads the point-screen images and sets both selectedIndex and highlightId to
      // MapNode.getFlags(nodeId). Mode 2 loads the stage icons and selects the stage whose id is
      // nodeId, keeping the old selection when none matches. In mode 2, currentImage stays as
      // setCategory or an earlier setup left it.
      if (newMode == 1) {
         this.currentImage = null;
         this.currentImage = ResourceManager.getInstance().getImage(-2123797982);
         this.selectorImage = ResourceManager.getInstance().getImage(-2124721503);
         this.nodeImage = ResourceManager.getInstance().getImage(-2125645024);
         this.selectedIndex = this.highlightId = MapNode.getFlags(nodeId);
      } else if (newMode == 2) {
         this.nodeImage = ResourceManager.getInstance().getImage(2117723600);
         int found;
         search: {
            if (stages != null) {
               for(found = 0; found < stages.size(); ++found) {
                  int[] stage = (int[])stages.get(found);
                  if (stage != null && stage[0] == nodeId) {
                     break search;
                  }
               }
            }

            found = this.selectedIndex;
         }

         this.selectedIndex = found;
         this.highlightId = nodeId;
      }

      // The content size is set before snapToPage below, which needs it to count pages; the
      // preferred size takes 20 off.
      if (this.currentImage != null) {
         this.fillPreferredSize(new ShortPoint(this.currentImage.getHeight(), this.currentImage.getWidth() - 20));
         this.contentHeight = this.currentImage.getWidth();
         this.contentWidth = this.currentImage.getHeight();
      }

      // Mode 2 without a background uses fixed defaults: an 800 by 800 preferred size and 600 by
      // 550 content.
      if (this.currentImage == null && newMode == 2) {
         this.fillPreferredSize(new ShortPoint(800, 800));
         this.contentHeight = 550;
         this.contentWidth = 600;
      }

      // Other mode values load nothing here but are still stored, and paintChild then draws
      // nothing.
      this.mode = newMode;
      if (newMode == 2) {
         this.snapToPage();
         if (this.currentImage != null) {
            // Centres the background horizontally, replacing the horizontal scroll that snapToPage
            // set: a 480-wide component with an 800 background gives (480-800)/2 = -160.
            this.scrollX = (this.getWidth() - this.currentImage.getHeight()) / 2;
         }
      }

      if (newMode == 1) {
         // Mode 1 always starts unscrolled, which the unscrolled point drawing relies on.
         this.scrollX = 0;
         this.scrollY = 0;
      }

   }

   public final int[] getSelectedStage() {
      // Returns the stored {id, link1..link4} record for the selection, or null when the shared
      // list has not been created.
      return stages == null ? null : (int[])stages.get(this.selectedIndex);
   }

   public final byte getSelectedIndex() {
      // Only mode 1 reports its index, narrowed to a byte; mode 2 always answers -1.
      return (byte)(this.mode == 1 ? this.selectedIndex : -1);
   }

   public final void release() {
      // Clears currentImage too, so mode 2 has no background until setCategory or setup(1) loads
      // one; mapBackground, bottomBar and scrollArrow are kept.
      this.currentImage = null;
      this.selectorImage = null;
      this.nodeImage = null;
   }
}
