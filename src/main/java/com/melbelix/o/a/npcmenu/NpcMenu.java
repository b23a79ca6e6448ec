/*
 * Builds and shows a modal dialog for an NPC: a header with its text and an optional animated
 * portrait, and a scrolling list of entries for the quests and functions it offers.
 * onRankListLoaded asks the mission module about each quest and FunctionCenter about each
 * function, then adds one IconLabel per entry through addMenuItem. addMenuItem keeps menuIds and
 * menuLabels parallel to the list's child order, so a click on an entry (event 4510) maps to its
 * kind and label and is handed to FunctionCenter. dismiss clears the target and these arrays, and
 * onTick rebuilds the menu while it is showing.
 */
package com.melbelix.o.a.npcmenu;

import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.ItemDef;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.GameBoard;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.TipRenderer;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.resource.ResourceManager;
import com.alveza.util.Logger;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;

public final class NpcMenu extends DialogPanel {
   /**
    * NPC being shown; it is null while closed, which also stops onTick from rebuilding.
    */
   private ItemDef target = null;
   private GameBoard portrait = null;
   private PagedListPanel header = null;
   private ScrollPane listPanel = null;
   private ComponentContainer topPanel = null;
   private ComponentContainer itemList = null;
   /**
    * Entry kind for each child of itemList, by position, with -1 in unused slots. The array is
    * allocated in blocks of 10 and set back to null by dismiss.
    */
   private short[] menuIds = null;
   /**
    * Label string for each child, at the same index as menuIds; for quest entries it is the quest
    * id as text.
    */
   private String[] menuLabels = null;
   private final byte maxMenuItems = 10;
   private byte menuState = 0;
   /**
    * Shared by all instances and loaded by the first constructor; menuBounds holds five
    * 18-pixel-high sub-rectangles of this image.
    */
   private static GameImage fallbackImage = null;
   private static Rect2[] menuBounds = null;

   /**
    * Three quarters of the screen width, e.g. 180 on a 240-pixel screen, is passed as both the
    * minimum and the maximum.
    */
   public NpcMenu() {
      this.fillPreferredSize((ShortPoint)null);
      this.getRightButton().setEnabled(false);
      this.getPrevArrow().setAllStateIcons(null);
      this.getLeftButton().setEnabled(false);
      int width = GameEngine.getInstance().getWidth() * 3 / 4;
      this.setPaddingMin(width, -1);
      this.setPaddingMax(width, -1);
      this.getContentPanel().setContainerHandler(new BorderLayout());
      if(fallbackImage == null) {
         fallbackImage = ResourceManager.getInstance().getImage(1875450571);
         // The sub-rectangles sit side by side along the top of the image at x 0, 10, 25, 39 and
         // 50. Index 3 is used for acceptable group quests and index 4 for completed ones.
         this.menuBounds = new Rect2[5];
         this.menuBounds[0] = new Rect2();
         this.menuBounds[1] = new Rect2();
         this.menuBounds[2] = new Rect2();
         this.menuBounds[3] = new Rect2();
         this.menuBounds[4] = new Rect2();
         this.menuBounds[0].x = 0;
         this.menuBounds[0].y = 0;
         this.menuBounds[0].width = 10;
         this.menuBounds[0].height = 18;
         this.menuBounds[1].x = 10;
         this.menuBounds[1].y = 0;
         this.menuBounds[1].width = 14;
         this.menuBounds[1].height = 18;
         this.menuBounds[2].x = 25;
         this.menuBounds[2].y = 0;
         this.menuBounds[2].width = 14;
         this.menuBounds[2].height = 18;
         this.menuBounds[3].x = 39;
         this.menuBounds[3].y = 0;
         this.menuBounds[3].width = 11;
         this.menuBounds[3].height = 18;
         this.menuBounds[4].x = 50;
         this.menuBounds[4].y = 0;
         this.menuBounds[4].width = 14;
         this.menuBounds[4].height = 18;
      }

   }

   /**
    * Adds one entry with action 4510 and returns it. Its position in the list depends on kind, and
    * the same position is opened in menuIds and menuLabels so both stay aligned with the children.
    */
   private IconLabel addMenuItem(GameImage image, Rect2 bounds, String text, short kind, String label, boolean pinTop) {
      IconLabel item = new IconLabel();
      if(image != null) {
         if(bounds != null) {
            item.setIcon(image, bounds.x, bounds.y, bounds.width, bounds.height);
         } else {
            item.setIcon(image);
         }
      }

      item.setText(text);
      item.setActionId(4510);
      item.setComponentId(423);
      item.setIconGap(10);
      item.setListener(this);
      // pinned entries and completed quests go first, then acceptable quests, then quests in progress, then the rest
      int index;
      if(pinTop) {
         this.itemList.addChildAt(item, 0, null);
         index = 0;
      } else {
         int pos;
         if(kind == 20981) {
            this.itemList.addChildAt(item, 0, null);
            index = 0;
         } else if(kind == 20983) {
            // Acceptable quests go to the first slot that does not hold a completed quest: with
            // menuIds [20981, 20981, -1, ...] the new entry lands at 2.
            index = 0;
            if(this.menuIds != null) {
               for(pos = 0; pos < this.menuIds.length; ++pos) {
                  if(this.menuIds[pos] != 20981) {
                     index = pos;
                     break;
                  }
               }
            }

            // If that slot is past the current children the entry is appended, and index becomes
            // the new child count, which sends the bookkeeping below to the last slot.
            if(index < this.itemList.getChildCount()) {
               this.itemList.addChildAt(item, index, null);
            } else {
               this.itemList.addChildAt(item, -1, null);
               index = this.itemList.getChildCount();
            }
         } else if(kind == 20982) {
            // In-progress quests go after completed and acceptable ones: with [20981, 20983,
            // 20983, -1, ...] the new entry lands at 3.
            index = 0;
            if(this.menuIds != null) {
               for(pos = 0; pos < this.menuIds.length; ++pos) {
                  if(this.menuIds[pos] != 20981 && this.menuIds[pos] != 20983) {
                     index = pos;
                     break;
                  }
               }
            }

            if(index < this.itemList.getChildCount()) {
               this.itemList.addChildAt(item, index, null);
            } else {
               this.itemList.addChildAt(item, -1, null);
               index = this.itemList.getChildCount();
            }
         } else {
            this.itemList.addChildAt(item, -1, null);
            index = this.itemList.getChildCount();
         }
      }

      // The arrays grow by 10 once their length reaches the child count, so there is always a
      // spare slot for the shift below; e.g. the 10th child grows 10 slots to 20.
      int count = this.itemList.getChildCount();
      if(this.menuIds == null) {
         this.menuIds = new short[10];
         this.menuLabels = new String[10];

         for(int k = 0; k < this.menuIds.length; ++k) {
            this.menuIds[k] = -1;
         }
      } else if(this.menuIds.length <= count) {
         short[] ids = new short[this.menuIds.length + 10];
         String[] labels = new String[this.menuLabels.length + 10];

         for(int k = 0; k < ids.length; ++k) {
            if(k < this.menuIds.length) {
               ids[k] = this.menuIds[k];
               labels[k] = this.menuLabels[k];
            } else {
               ids[k] = -1;
               labels[k] = null;
            }
         }

         this.menuIds = ids;
         this.menuLabels = labels;
      }

      // For an inserted entry, later kinds and labels shift up by one before it is stored. An
      // appended entry, whose index equals the child count, is stored in the last slot.
      if(index >= 0 && index < this.menuLabels.length) {
         if(index < this.itemList.getChildCount()) {
            for(int k = this.itemList.getChildCount() - 1; k >= index; --k) {
               this.menuIds[k + 1] = this.menuIds[k];
               this.menuLabels[k + 1] = this.menuLabels[k];
            }

            this.menuIds[index] = kind;
            this.menuLabels[index] = label;
         } else {
            this.menuIds[this.itemList.getChildCount() - 1] = kind;
            this.menuLabels[this.itemList.getChildCount() - 1] = label;
         }
      } else if(Logger.instance.isDebugEnabled()) {
         Logger.instance.debug("NPC MENU 在排列任务按钮时出错。。").newLine();
      }

      return item;
   }

   /**
    * Fills and shows the menu for item. It dismisses and returns false when the main role is dead
    * or mounted, and returns false without showing for a null item or one with no quests and no
    * functions. It returns true both when it shows the menu and when there is no header text and
    * no entry.
    */
   public final boolean onRankListLoaded(ItemDef item) {
      if(!GameSession.getInstance().getMainRole().isDead() && !GameSession.getInstance().getMainRole().isMounted()) {
         if(item == null) {
            return false;
         } else {
            this.target = item;
            byte[] questFlags = this.target.getFlags();
            int[] questIds = this.target.getIds();
            byte functionCount = this.target.getCount();
            if(questFlags.length == 0 && questIds.length == 0 && functionCount <= 0) {
               return false;
            } else {
               this.setTitle(this.target.getName());
               AnimPlayer animation = this.target.getAnimation();
               // The header and list widgets are made on first use and kept for later calls; only
               // their content is refreshed.
               if(this.header == null) {
                  this.header = new PagedListPanel();
                  this.header.setBorder((TipRenderer)null);
                  this.header.setActive(false);
                  this.header.getListView().setActive(false);
                  this.topPanel = new ComponentContainer();
                  this.topPanel.setContainerHandler(new BorderLayout());
                  this.topPanel.addChildAt(this.header, -1, "CENTER");
                  this.getContentPanel().addChildAt(this.topPanel, -1, "NORTH");
               }

               if(animation != null) {
                  if(this.portrait == null) {
                     this.portrait = new GameBoard();
                     this.portrait.fillPreferredSize(new ShortPoint(75, 75));
                     this.portrait.setActive(false);
                  }

                  // The portrait area is the animation's bounds plus 30 pixels of width, e.g. a
                  // right edge of 40 and a bottom of 60 give 70 by 60. A mirrored animation is
                  // placed on the east side.
                  int height = animation.getBoundsBottom();
                  int width = animation.getBoundsRight() + 30;
                  this.portrait.fillPreferredSize(new ShortPoint(width, height));
                  this.portrait.setSprite(animation);
                  if(animation.isMirrorX()) {
                     this.topPanel.addChildAt(this.portrait, -1, "EAST");
                  } else {
                     this.topPanel.addChildAt(this.portrait, -1, "WEST");
                  }
               }

               this.header.getListView().setText(this.target.getIconName());
               if(this.itemList == null) {
                  this.listPanel = new ScrollPane();
                  this.itemList = new ComponentContainer();
                  BoxLayout layout = new BoxLayout();
                  layout.setVerticalAlignment(0);
                  layout.setFill(true);
                  this.itemList.setContainerHandler(layout);
                  this.listPanel.setContent(this.itemList);
                  this.listPanel.lockVertical();
                  this.itemList.setBorder(new Frame(10, 16, 15, 16));
                  this.getContentPanel().addChildAt(this.listPanel, -1, "SOUTH");
               }

               this.itemList.removeAllChildren();
               MissionModule missions = GameState.getGameState().getFightDisplay();
               Mission cached;
               GameImage icon;
               Rect2 iconBounds;
               if(questIds != null && questFlags != null && questIds.length > 0 && questFlags.length > 0) {
                  for(int i = 0; i < questIds.length; ++i) {
                     byte flags = questFlags[i];
                     int questId = questIds[i];
                     Mission accepted = missions.findAcceptedMission((short)questId);
                     if(accepted == null) {
                        // Flag bit 1 offers a quest that is not yet accepted, and it is shown only
                        // if the mission module allows accepting it. Bit 2 covers an accepted
                        // quest, which becomes kind 20981 when completed and 20982 otherwise.
                        if((flags & 1) != 0) {
                           cached = missions.findCachedMission((short)questId);
                           if(missions.canAcceptMission((short)questId)) {
                              icon = GameClient.getInstance().getCursor();
                              iconBounds = GameClient.getInstance().getSocket();
                              // Quests with a nonzero group use a cut of the shared image instead
                              // of the client's default icon.
                              if(cached.group != 0) {
                                 icon = fallbackImage;
                                 iconBounds = menuBounds[3];
                              }

                              this.addMenuItem(icon, iconBounds, new StringBuffer(String.valueOf(cached.name)).append("[").append(Mission.describeType(cached.group, cached.category)).append("]").toString(), (short)20983, (new StringBuffer(String.valueOf(questId))).toString(), false);
                           }
                        }
                     } else if((flags & 2) != 0) {
                        if(accepted.isCompleted()) {
                           icon = GameClient.getInstance().getSelected();
                           iconBounds = GameClient.getInstance().getChannel();
                           if(accepted.group != 0) {
                              icon = fallbackImage;
                              iconBounds = menuBounds[4];
                           }

                           this.addMenuItem(icon, iconBounds, new StringBuffer(String.valueOf(accepted.name)).append("[").append(Mission.describeType(accepted.group, accepted.category)).append(Messages.translate("TouchNpcMenu.4")).toString(), (short)20981, (new StringBuffer(String.valueOf(questId))).toString(), false);
                        } else {
                           this.addMenuItem(GameClient.getInstance().getTarget(), GameClient.getInstance().getSender(), new StringBuffer(String.valueOf(accepted.name)).append("[").append(Mission.describeType(accepted.group, accepted.category)).append(Messages.translate("TouchNpcMenu.7")).toString(), (short)20982, (new StringBuffer(String.valueOf(questId))).toString(), false);
                        }
                     }
                  }
               }

               if(functionCount > 0) {
                  String[] conditions = this.target.getLabels();
                  short[] functionIds = this.target.getRanges();
                  String[] texts = this.target.getNames();
                  short[] kinds = this.target.getCosts();
                  String[] labels = this.target.getAltNames();

                  for(int i = 0; i < functionCount; ++i) {
                     // Functions whose condition passes are added; ids 10008 and 10040 are pinned
                     // to the top, and the rest are placed by their kind.
                     if(FunctionCenter.getInstance().checkCondition(functionIds[i], conditions[i], this.target)) {
                        if(functionIds[i] != 10008 && functionIds[i] != 10040) {
                           this.addMenuItem(null, null, texts[i], kinds[i], labels[i], false);
                        } else {
                           this.addMenuItem(null, null, texts[i], kinds[i], labels[i], true);
                        }
                     }
                  }
               }

               // With no header text and no entries, the call reports success without popping
               // anything up.
               if(this.target.getIconName() == null || this.target.getIconName().equals("")) {
                  if(this.itemList.getChildCount() <= 0) {
                     return true;
                  }
               }

               this.setModal(true);
               this.reselect();
               this.popupCentered();
               GameState.getGameState().finishTransition().getController().stop();
               return true;
            }
         }
      } else {
         this.dismiss();
         return false;
      }
   }

   @Override
   public final boolean onEngineEvent(Object source, int event) {
      // The parent handles the event first, and its result is returned in every case.
      boolean handled = super.onEngineEvent(source, event);
      switch(event) {
      case 4510:
         if(source instanceof Component2) {
            Component2 component = (Component2)source;
            // The child's position indexes menuIds and menuLabels, which addMenuItem keeps in
            // child order.
            int index = this.itemList.indexOfChild(component);
            if(index != -1) {
               FunctionCenter.getInstance().runMenuAction(this.target, this.menuIds[index], this.menuLabels[index]);
            }
         }
         // falls through to close the menu
      case 103:
         this.dismiss();
      default:
         return handled;
      }
   }

   /**
    * While the menu is showing with a target, it is rebuilt from that target so quest states and
    * function conditions are read again; otherwise this returns false.
    */
   public final boolean onTick() {
      return this.isShowing() && this.target != null?this.onRankListLoaded(this.target):false;
   }

   /**
    * Clears the target and the per-entry arrays so the next onRankListLoaded starts with fresh
    * bookkeeping; the widgets themselves are kept for reuse.
    */
   @Override
   public final void dismiss() {
      super.dismiss();
      this.target = null;
      if(this.portrait != null) {
         this.portrait.setSprite((AnimPlayer)null);
      }

      if(this.itemList != null) {
         this.itemList.removeAllChildren();
      }

      this.menuState = 0;
      this.menuIds = null;
      this.menuLabels = null;
   }

}
