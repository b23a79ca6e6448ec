/*
 * Shows a dialog with two tabs that share one scrollable panel. The first tab lists the current
 * map's exits and objects with their cell coordinates and lets the player walk or path to one. The
 * second tab pages through a list of other players fetched from the server and offers social and
 * team actions on an entry. switchMode rebuilds the panel for the selected tab; for the player tab
 * it measures how many rows fit, shows a modal status popup and sends a page request through
 * GroupModule, and onMemberDataUpdate closes that popup and fills rows plus parallel id, name and
 * position arrays. Rows, pager buttons and menus report to onEngineEvent, which dispatches on
 * numeric action ids, reading a selection stored when a row or role was last chosen. One shared
 * instance is kept through getInstance until reset.
 */
package com.melbelix.o.a.menu;

import com.melbelix.society.ui.SocietyRelationUI;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleState;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.core.GameSession;
import com.melbelix.core.MapNode;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.ItemDef;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.shop.ShopManager;
import com.melbelix.group.GroupListener;
import com.melbelix.group.GroupModule;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.alveza.engine.GameImage;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.SliderPanel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;

public final class RimWindow extends DialogPanel implements GroupListener, VisibilityListener {
   /**
    * Shared window returned by getInstance; null until first requested and again after reset.
    */
   private static RimWindow instance;
   private IconLabel cancelButton;
   private IconLabel pageLabel;
   private ComponentContainer entryList;
   private ComponentContainer pageBar;
   /**
    * Index of the first player entry on the current page, sent with each page request; the page
    * number shown is pageOffset / perPage + 1.
    */
   private short pageOffset;
   /**
    * Number of pages, rounded up from totalCount and perPage in onMemberDataUpdate; set to 1 when
    * the server reports no entries.
    */
   private int pageCount;
   /**
    * Total player count last reported by the server; the next-page handler wraps to offset 0 when
    * the offset reaches it.
    */
   private short totalCount;
   /**
    * Modal status popup shown while a page request is pending; obtained lazily from GameClient and
    * dismissed when onMemberDataUpdate arrives.
    */
   private OptionDialog hintLabel;
   /**
    * Ids, names and positions of the current page's entries, kept as parallel arrays indexed the
    * same way; all three are null when no page is loaded.
    */
   private long[] entryIds;
   private String[] entryNames;
   private Point2[] entryPositions;
   /**
    * Popup for a paged player entry; its items use the 98xx action ids and act on selectedId
    * through findName and findPosition.
    */
   private MenuBar entryInfoMenu;
   /**
    * Creation time of the chosen map object, handed to FunctionCenter as pathTargetId when
    * pathing; 0 when a map exit was chosen instead.
    */
   private long lastEntryId;
   /**
    * Map id of the map whose objects tab 0 lists; used as the target map by both tab 0 move
    * actions.
    */
   private int rimType;
   /**
    * Cell coordinates chosen in tab 0 and read by the two move actions, which do nothing while it
    * is still null.
    */
   private Point2 selectedPosition;
   /**
    * Two-item popup for a tab 0 row, built once on first use and reused.
    */
   private MenuBar rimMenu;
   /**
    * Player id targeted by both action menus; set from a clicked entry row or from showActionMenu.
    */
   private long selectedId;
   /**
    * Popup for a role passed to showActionMenu; its 223xx items look the role up live in
    * GameSession rather than in the page arrays.
    */
   private MenuBar actionMenu;
   /**
    * Popup asking for an amount before sendRoleAction; built once, the first time 22336 is chosen
    * for a role that passes canInteract.
    */
   private PopupPanel rangeMenu;
   private IconLabel amountTitle;
   private MultiTapTextField amountField;
   private IconLabel confirmButton;
   /**
    * Rows per player page; starts at 5 and is replaced by a measurement each time tab 1 is opened.
    */
   private byte perPage;
   private ComponentContainer rootPanel;
   private ComponentContainer listPanel;
   /**
    * Two tabs that both show rootPanel; switchMode decides what rootPanel holds.
    */
   private TabbedPanel screen;

   /**
    * Builds the fixed layout only: rootPanel with a vertically scrolling list in its centre,
    * placed in both tabs of screen, which fills the content panel. Row content is added later by
    * switchMode.
    */
   public RimWindow() {
      this.perPage = 5;
      // The side buttons start disabled and nothing in this class enables them again.
      this.getLeftButton().setEnabled(false);
      this.getRightButton().setEnabled(false);
      this.rootPanel = new ComponentContainer();
      this.rootPanel.setContainerHandler(new BorderLayout());
      this.rootPanel.setComponentId(462);
      this.rootPanel.setBorder(new Frame(5, 5, 8, 5));
      this.listPanel = new ComponentContainer();
      BoxLayout listLayout = new BoxLayout();
      listLayout.setFill(true);
      listLayout.setGap(3);
      this.listPanel.setContainerHandler(listLayout);
      ScrollPane scrollPane = new ScrollPane();
      // With no horizontal bar the list scrolls only vertically.
      scrollPane.setHorizontalBar((SliderPanel)null);
      scrollPane.setComponentId(10007);
      scrollPane.setContent(this.listPanel);
      this.rootPanel.addChildAt(scrollPane, -1, "CENTER");
      this.screen = GongTouchUI.createDefaultTab();
      this.screen.setListener(this);
      // The same rootPanel is added under both tab titles, so switching tabs does not swap panels;
      // switchMode clears and refills listPanel instead.
      this.screen.addTabNamed(Messages.translate("RimUI.0"), this.rootPanel);
      this.screen.addTabNamed(Messages.translate("RimUI.1"), this.rootPanel);
      this.getContentPanel().setContainerHandler(new BorderLayout());
      this.getContentPanel().setBorder(new Frame(0, 5, 10, 5));
      this.getContentPanel().addChildAt(this.screen, -1, null);
      this.setTitle(Messages.translate("RimUI.2"));
   }

   /**
    * Builds one clickable player row: name with an optional level image chosen from glory, race
    * name from profession, and a grade-and-level text. The row carries the player id as a Long
    * payload and fires 445985, whose handler looks that id up in the page arrays.
    */
   private WrapperPanel createEntryRow(long playerId, String name, byte profession, byte grade, byte level, byte glory) {
      WrapperPanel row = new WrapperPanel();
      row.setPayload(new Long(playerId));
      row.setListener(this);
      row.setVisibilityListener(this);
      row.setActionId(445985);
      IconLabel nameLabel = new IconLabel();
      IconLabel raceLabel = new IconLabel();
      IconLabel levelLabel = new IconLabel();
      // When createLevelImage returns null the name is shown without an icon.
      GameImage levelImage = ItemTooltipHelper.createLevelImage(glory);
      if(levelImage != null) {
         nameLabel.setIcon(levelImage);
      }

      nameLabel.setText(name);
      raceLabel.setText(Hero.raceName(profession));
      // Text is grade, RimUI.5, level and RimUI.6 joined in that order; e.g. grade 3 and level 40
      // give "3", the RimUI.5 text, "40", then the RimUI.6 text.
      levelLabel.setText(String.valueOf(new StringBuffer(String.valueOf(grade)).append(Messages.translate("RimUI.5")).append(level).append(Messages.translate("RimUI.6"))));
      ComponentContainer cells = new ComponentContainer();
      cells.setContainerHandler(new GridLayout());
      cells.setComponentId(70001);
      // Fixed 38-pixel preferred height for the cells; switchMode measures a row built here to
      // compute perPage.
      cells.fillPreferredSize(new ShortPoint(0, 38));
      cells.addChildAt(nameLabel, -1, null);
      cells.addChildAt(raceLabel, -1, null);
      cells.addChildAt(levelLabel, -1, null);
      row.setChild(cells);
      return row;
   }

   /**
    * Builds a tab 0 row for a map object showing its name and cell coordinates, with the ItemDef
    * as payload and action 55410. The object's mission ids and flags may put a mission icon on the
    * name.
    */
   private WrapperPanel createRimRow(ItemDef itemInfo, MapData mapInfo) {
      WrapperPanel row = new WrapperPanel();
      Point2 cell = new Point2();
      // Pixel position to cell by integer division; e.g. x 250 with cell width 24 gives cell 10.
      cell.xCoord = itemInfo.getX() / mapInfo.getCellWidth();
      cell.yCoord = itemInfo.getY() / mapInfo.getCellHeight();
      row.setPayload(itemInfo);
      row.setListener(this);
      row.setVisibilityListener(this);
      row.setActionId(55410);
      IconLabel nameLabel = new IconLabel();
      IconLabel positionLabel = new IconLabel();
      nameLabel.setHAlign(1);
      nameLabel.setLayoutMode(1);
      positionLabel.setHAlign(1);
      nameLabel.setText(String.valueOf(new StringBuffer(String.valueOf(Messages.translate("RimUI.17"))).append(itemInfo.getName())));
      positionLabel.setText(String.valueOf(new StringBuffer(String.valueOf(Messages.translate("RimUI.18"))).append(cell.xCoord).append(",").append(cell.yCoord)));
      ComponentContainer cells = new ComponentContainer();
      cells.setContainerHandler(new GridLayout());
      cells.setComponentId(70001);
      cells.fillPreferredSize(new ShortPoint(0, 38));
      cells.addChildAt(nameLabel, -1, null);
      cells.addChildAt(positionLabel, -1, null);
      row.setChild(cells);
      // missionIds and missionFlags are parallel; the loop runs over missionIds and reads the flag
      // at the same index, so flags must be at least as long.
      byte[] missionFlags = itemInfo.getFlags();
      int[] missionIds = itemInfo.getIds();
      MissionModule missions = GameState.getGameState().getFightDisplay();
      // Without mission data the row is returned without an icon.
      if(missionIds == null || missionFlags == null || missionIds.length <= 0 || missionFlags.length <= 0) {
         return row;
      } else {
         // Once set, an accepted-mission icon stops later can-accept icons from replacing it.
         boolean markerSet = false;

         // mark the row with an icon for missions that can be taken or handed in here
         for(int index = 0; index < missionIds.length; ++index) {
            byte flags = missionFlags[index];
            int missionId = missionIds[index];
            Mission mission = missions.findAcceptedMission((short)missionId);
            // Not yet accepted: bit 1 of the flag marks a mission offered here, and the icon is
            // set only if canAcceptMission reports true and no accepted-mission icon is set yet.
            if(mission == null) {
               if((flags & 1) != 0) {
                  missions.findCachedMission((short)missionId);
                  if(missions.canAcceptMission((short)missionId) != false) {
                     GameImage image = GameClient.getInstance().getCursor();
                     Rect2 area = GameClient.getInstance().getSocket();
                     if(!markerSet) {
                        nameLabel.setIcon(image, area.x, area.y, area.width, area.height);
                     }
                  }
               }
            } else if((flags & 2) != 0) {
               // A completed mission sets its icon and ends the loop, so it wins over every other
               // mission on the same object.
               if(mission.isCompleted()) {
                  GameImage image = GameClient.getInstance().getSelected();
                  Rect2 area = GameClient.getInstance().getChannel();
                  nameLabel.setIcon(image, area.x, area.y, area.width, area.height);
                  break;
               }

               // Accepted but not completed: this icon is set and markerSet blocks can-accept
               // icons from later entries; a later accepted mission can still replace it.
               GameImage image = GameClient.getInstance().getTarget();
               Rect2 area = GameClient.getInstance().getSender();
               nameLabel.setIcon(image, area.x, area.y, area.width, area.height);
               markerSet = true;
            }
         }

         return row;
      }
   }

   /**
    * Linear scan of entryIds returning the position at the first matching index, or null when the
    * arrays are missing, empty or hold no match; only the current page's entries can be found.
    */
   private Point2 findPosition(long playerId) {
      if(this.entryIds == null) {
         return null;
      } else if(this.entryPositions == null) {
         return null;
      } else if(this.entryIds.length > 0 && this.entryPositions.length > 0) {
         for(int index = 0; index < this.entryIds.length; ++index) {
            long id = this.entryIds[index];
            if(playerId == id) {
               return this.entryPositions[index];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Rebuilds rootPanel's contents for a tab: 0 lists exits and objects of the current map, 1 sets
    * up paging and requests the first page of players. Any other value does nothing.
    */
   private void switchMode(int mode) {
      switch(mode) {
      case 0:
         // The body panel is disabled in tab 0 and enabled in tab 1.
         this.getBodyPanel().setEnabled(false);
         // The pager belongs to tab 1 only, so it is taken off here.
         if(this.pageBar != null) {
            this.rootPanel.removeChild(this.pageBar);
         }

         this.listPanel.removeAllChildren();
         // finishTransition supplies the current map driver; if it or its map data is missing, an
         // OK dialog is shown and the list stays empty.
         MapDriver mapDriver = GameState.getGameState().finishTransition();
         if(mapDriver == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("RimUI.10"), Messages.translate("RimUI.11"));
         } else {
            MapData mapData = mapDriver.getMapData();
            if(mapData == null) {
               ItemTooltipHelper.openOkDialog(Messages.translate("RimUI.12"), Messages.translate("RimUI.13"));
            } else {
               // The map data is read as an ActivityNoticePacket to reach its object list.
               ActivityNoticePacket notice = (ActivityNoticePacket)mapData;
               this.rimType = mapData.getMapId();
               ArrayBackedList items = notice.getEntriesType1();
               int itemCount = items.size();
               // Exits come from the MapNode for this map id; each neighbour's link point becomes
               // the payload of its row.
               MapNode mapNode = MapNode.getOrCreate(this.rimType);
               int neighborCount = mapNode.neighbors.size();

               for(int index = 0; index < neighborCount; ++index) {
                  MapNode neighbor = (MapNode)mapNode.neighbors.get(index);
                  Point2 link = mapNode.getLink(neighbor.id);
                  WrapperPanel row = new WrapperPanel();
                  row.setPayload(link);
                  row.setListener(this);
                  row.setVisibilityListener(this);
                  row.setActionId(55410);
                  IconLabel nameLabel = new IconLabel();
                  IconLabel positionLabel = new IconLabel();
                  nameLabel.setHAlign(1);
                  positionLabel.setHAlign(1);
                  // A neighbour without a name gets no row.
                  if(neighbor.name == null) {
                     row = null;
                  } else {
                     String mapName = neighbor.name;
                     // show only the part after the first '-'
                     int dashIndex = mapName.indexOf(45);
                     if(dashIndex != -1) {
                        ++dashIndex;
                        mapName = mapName.substring(dashIndex, mapName.length());
                     }

                     nameLabel.setText(String.valueOf(new StringBuffer(String.valueOf(Messages.translate("RimUI.21"))).append(mapName)));
                     positionLabel.setText(String.valueOf(new StringBuffer(String.valueOf(Messages.translate("RimUI.22"))).append(link.xCoord).append(",").append(link.yCoord)));
                     ComponentContainer cells = new ComponentContainer();
                     cells.setContainerHandler(new GridLayout());
                     cells.setComponentId(70001);
                     cells.fillPreferredSize(new ShortPoint(0, 38));
                     cells.addChildAt(nameLabel, -1, null);
                     cells.addChildAt(positionLabel, -1, null);
                     row.setChild(cells);
                     row.setActive(true);
                  }

                  if(row != null) {
                     this.listPanel.addChildAt(row, -1, null);
                  }
               }

               // Objects are added after the exits; only collidable objects whose name is neither
               // empty nor a single space are listed.
               for(int index = 0; index < itemCount; ++index) {
                  ItemDef item = (ItemDef)items.get(index);
                  if(item.isCollidable() && !item.getName().equals("") && !item.getName().equals(" ")) {
                     WrapperPanel row = this.createRimRow(item, notice);
                     // The object whose name equals RimUI.16 is inserted at index 0, ahead of
                     // every exit and other object; the rest are appended in list order.
                     if(!item.getName().equals(Messages.translate("RimUI.16"))) {
                        this.listPanel.addChildAt(row, -1, null);
                     } else {
                        this.listPanel.addChildAt(row, 0, null);
                     }
                  }
               }
            }
         }
         break;
      // Tab 1: the pager and its label are created once and reused on later visits.
      case 1:
         this.getBodyPanel().setEnabled(true);
         this.listPanel.removeAllChildren();
         if(this.pageLabel == null) {
            this.pageBar = SocietyRelationUI.createPager(56641, 56642, this);
            // The page label is the first child of the pager's first child container.
            this.pageLabel = (IconLabel)((ComponentContainer)this.pageBar.getChild(0)).getChild(0);
         }

         // Each visit starts from the first page; the label shows "1 / 1" until the server
         // replies.
         this.pageOffset = 0;
         this.pageLabel.setText("1 / 1");
         if(this.entryList == null) {
            this.entryList = new ComponentContainer();
            BoxLayout entryLayout = new BoxLayout();
            entryLayout.setFill(true);
            entryLayout.setGap(3);
            this.entryList.setContainerHandler(entryLayout);
         }

         // entryList, not individual rows, goes into listPanel, so onMemberDataUpdate can replace
         // rows without touching anything else.
         this.listPanel.addChildAt(this.entryList, -1, null);
         // Removing before adding keeps the pager from being added twice when the tab is opened
         // again.
         if(this.pageBar != null) {
            this.rootPanel.removeChild(this.pageBar);
         }

         this.rootPanel.addChildAt(this.pageBar, -1, "SOUTH");
         PlayerUnit mainRole = GameSession.getInstance().getMainRole();
         // measure a sample row to work out how many rows fit on one page
         WrapperPanel sampleRow = this.createEntryRow(mainRole.getUid(), mainRole.getName3(), mainRole.getClassId(), mainRole.getRank(), mainRole.getLevel(), GameState.getGameState().getTaskManager().grade);
         this.listPanel.addChildAt(sampleRow, -1, null);
         int rowHeight = sampleRow.getHeight();
         int listHeight = this.listPanel.getHeight();
         this.listPanel.removeChild(sampleRow);
         // E.g. list height 200 and row height 40 give 5 rows per page; integer division drops a
         // partly visible row.
         this.perPage = (byte)(listHeight / rowHeight);
         this.showStatus(Messages.translate("RimUI.4"));
         GameState.getGameState().getTeamManager();
         // The request is sent after the status popup appears; the reply arrives in
         // onMemberDataUpdate, which closes it.
         GroupModule.sendRoleUpdate(this.pageOffset, this.perPage);
      default:
      }
   }

   /**
    * Shows a modal popup titled with the given text, taking it from GameClient on first use and
    * reusing it afterwards.
    */
   private void showStatus(String title) {
      if(this.hintLabel == null) {
         this.hintLabel = GameClient.getInstance().getConnection();
         this.hintLabel.setModal(true);
      }

      this.hintLabel.setTitle(title);
      this.hintLabel.reselect();
      this.hintLabel.popupCentered();
   }

   /**
    * Same scan as findPosition but over entryNames; the 98xx handlers treat a non-null result as
    * proof that selectedId is on the current page.
    */
   private String findName(long playerId) {
      if(this.entryIds == null) {
         return null;
      } else if(this.entryNames == null) {
         return null;
      } else if(this.entryIds.length > 0 && this.entryNames.length > 0) {
         for(int index = 0; index < this.entryIds.length; ++index) {
            long id = this.entryIds[index];
            if(playerId == id) {
               return this.entryNames[index];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Creates the shared window on first call and returns the same one until reset.
    */
   public static RimWindow getInstance() {
      if(instance == null) {
         instance = new RimWindow();
      }

      return instance;
   }

   /**
    * Drops the shared window so the next getInstance builds a new one with fresh state.
    */
   public static void reset() {
      instance = null;
   }

   @Override
   public final void onMemberJoined() {
   }

   /**
    * Opens a menu of actions for the given role; does nothing for null or for state types 7 and 8.
    * The items are rebuilt on each call from the current team, contact, task and role state.
    */
   public final void showActionMenu(Hero roleInfo) {
      if(roleInfo == null) {
         return;
      }

      if(roleInfo.getStateType() == 7 || roleInfo.getStateType() == 8) {
         return;
      }

      // selectedId is shared with the entry menu; the 223xx handlers look the role up again by
      // this id and do nothing if GameSession no longer has it.
      this.selectedId = roleInfo.getUid();
      if(this.actionMenu == null) {
         this.actionMenu = new MenuBar((byte)0);
         this.actionMenu.setActive(true);
         this.actionMenu.setRightAligned(true);
         this.actionMenu.setListener(this);
         this.actionMenu.setLeftAligned(true);
         this.actionMenu.setTitle(Messages.translate("RimUI.37"));
      }

      this.actionMenu.removeAllItems();
      this.actionMenu.setTitle(roleInfo.getName3());
      this.actionMenu.addItem(Messages.translate("RimUI.38"), null, 22330);
      // The add-contact item appears only when the role is not already a contact.
      if(GameState.getGameState().getRelationModule().hasContact(roleInfo.getUid()) == false) {
         this.actionMenu.addItem(Messages.translate("RimUI.39"), null, 22331);
      }

      this.actionMenu.addItem(Messages.translate("RimUI.40"), null, 22332);
      // A level above 0 gates this item and the team items; this one also needs the main role not
      // hidden.
      if(roleInfo.getLevel() > 0 && !GameSession.getInstance().getMainRole().isHidden3()) {
         this.actionMenu.addItem(Messages.translate("RimUI.41"), null, 22333);
      }

      // All three team labels share action 22334. In a team the item appears only when
      // isFollowLeader is true, the role's expire time is 0 and the team is not full. Without a
      // team, expire time 0 shows RimUI.42 and any other value RimUI.43; the handler creates a
      // group in the latter case and adds a member otherwise.
      if(roleInfo.getLevel() > 0) {
         if(GameState.getGameState().getTeamManager().hasMembers()) {
            if(GameSession.getInstance().getMainRole().isFollowLeader() && roleInfo.getExpireTime() == 0L && !GameState.getGameState().getTeamManager().isFull()) {
               this.actionMenu.addItem(Messages.translate("RimUI.44"), null, 22334);
            }
         } else if(roleInfo.getExpireTime() == 0L) {
            this.actionMenu.addItem(Messages.translate("RimUI.42"), null, 22334);
         } else if(roleInfo.getExpireTime() != 0L) {
            this.actionMenu.addItem(Messages.translate("RimUI.43"), null, 22334);
         }
      }

      // Always present; its handler passes the role's name to GameClient.setText.
      this.actionMenu.addItem(Messages.translate("RimUI.45"), null, 9838);
      if(GameState.getGameState().getTaskManager().isBusy()) {
         this.actionMenu.addItem(Messages.translate("RimUI.46"), null, 22335);
      }

      // The 22336 and 22337 handlers repeat the canInteract and shouldFollowRole checks when the
      // item is picked.
      if(GameSession.getInstance().canInteract(roleInfo)) {
         this.actionMenu.addItem(Messages.translate("RimUI.47"), null, 22336);
      }

      if(GameSession.getInstance().shouldFollowRole(roleInfo)) {
         this.actionMenu.addItem(Messages.translate("RimUI.48"), null, 22337);
      }

      if(roleInfo.isTradable()) {
         this.actionMenu.addItem(Messages.translate("RimUI.49"), null, 22338);
      }

      this.actionMenu.reselect();
      this.actionMenu.popupCentered();
   }

   @Override
   public final void onMemberLeft() {
   }

   @Override
   public final void onGroupLeft() {
   }

   @Override
   public final void onGroupChanged() {
   }

   @Override
   public final void attach(Component2 component) {
      super.attach(component);
      // The listener is removed here (hidden) and registered in detach (shown), so these two must stay paired.
      GroupModule teamManager = GameState.getGameState().getTeamManager();
      if(teamManager != null) {
         teamManager.removeListener(this);
      }

   }

   @Override
   public final void hide(Component2 component) {
   }

   @Override
   public final void onGroupLoaded() {
   }

   @Override
   public final void show(Component2 component) {
   }

   /**
    * Receives one page of player entries as parallel arrays: closes the status popup, clears old
    * rows and arrays, and, if ids are present, stores ids, names and positions and builds one row
    * per id.
    */
   @Override
   public final void onMemberDataUpdate(short totalCount, long[] entryIds, String[] entryNames, byte[] professions, byte[] levels, byte[] ranks, short[] xCoords, short[] yCoords, byte[] glorySet) {
      if(this.hintLabel != null) {
         this.hintLabel.dismiss();
      }

      this.totalCount = totalCount;
      // Empty result: back to page 1 of 1 with no entries.
      if(totalCount <= 0) {
         if(this.pageLabel != null) {
            this.pageLabel.setText("1 / 1");
         }

         if(this.entryList != null) {
            this.entryList.removeAllChildren();
         }

         this.pageOffset = 0;
         this.pageCount = 1;
         this.entryIds = null;
         this.entryNames = null;
         this.entryPositions = null;
      } else {
         this.entryIds = null;
         this.entryNames = null;
         this.entryPositions = null;
         if(this.entryList != null) {
            this.entryList.removeAllChildren();
         }

         if(this.pageLabel != null) {
            this.pageLabel.setText("1 / 1");
         }

         // If totalCount is positive but no ids arrive, the arrays stay null, the label stays "1 /
         // 1" and pageCount keeps its old value.
         if(entryIds != null && entryIds.length > 0) {
            this.entryIds = entryIds;
            this.entryNames = entryNames;
            // Sized by xCoords but filled by entryIds index; every array passed must be at least
            // as long as entryIds.
            this.entryPositions = new Point2[xCoords.length];
            // Rounded up; e.g. 12 entries with 5 per page give 12 / 5 = 2, plus 1 for the
            // remainder 2, so 3 pages.
            this.pageCount = totalCount / this.perPage;
            if(totalCount % this.perPage != 0) {
               ++this.pageCount;
            }

            // Shown page counts from 1: offset 5 with 5 per page is index 1, shown as "2 / 3".
            int page = this.pageOffset / this.perPage;
            if(this.pageLabel != null) {
               this.pageLabel.setText(String.valueOf(new StringBuffer(String.valueOf(++page)).append(" / ").append(this.pageCount)));
            }

            // entryList must exist here; switchMode mode 1 creates it before the first request is
            // sent.
            for(int index = 0; index < entryIds.length; ++index) {
               this.entryPositions[index] = new Point2(xCoords[index], yCoords[index]);
               // ranks fill the grade slot and levels the level slot of createEntryRow.
               WrapperPanel row = this.createEntryRow(entryIds[index], entryNames[index], professions[index], ranks[index], levels[index], glorySet[index]);
               this.entryList.addChildAt(row, -1, null);
            }
         }
      }

   }

   /**
    * Handles every action id raised by this window's rows, menus, pager and amount popup; returns
    * true for ids handled here and passes the rest to DialogPanel.
    */
   @Override
   public final boolean onEngineEvent(Object sender, int actionId) {
      // 103 closes the window, which leads to onDismiss.
      if(actionId == 103) {
         this.dismiss();
         return true;
      } else if(actionId == 100000993) {
         this.switchMode(this.screen.getSelectedIndex());
         return true;
      } else if(actionId == 55410) {
         WrapperPanel panel;
         Object payload;
         if(sender instanceof WrapperPanel) {
            panel = (WrapperPanel)sender;
            payload = panel.getPayload();
            if(payload instanceof ItemDef) {
               ItemDef item = (ItemDef)payload;
               // Object rows recompute the cell from the current map's cell size, as createRimRow
               // does, and keep the creation time as the path target.
               this.lastEntryId = item.getCreatedAt();
               Point2 cell = new Point2();
               MapData mapData = GameState.getGameState().finishTransition().getMapData();
               cell.xCoord = item.getX() / mapData.getCellWidth();
               cell.yCoord = item.getY() / mapData.getCellHeight();
               this.selectedPosition = cell;
            } else if(payload instanceof Point2) {
               this.selectedPosition = (Point2)payload;
               this.lastEntryId = 0L;
            }
         }

         if(this.rimMenu == null) {
            this.rimMenu = new MenuBar((byte)0);
            this.rimMenu.setActive(true);
            this.rimMenu.setRightAligned(true);
            this.rimMenu.setListener(this);
            this.rimMenu.setLeftAligned(true);
            this.rimMenu.setTitle(Messages.translate("RimUI.24"));
            this.rimMenu.addItem(Messages.translate("RimUI.25"), null, 445566);
            this.rimMenu.addItem(Messages.translate("RimUI.26"), null, 445567);
         }

         this.rimMenu.reselect();
         this.rimMenu.popupCentered();
         return true;
      } else if(actionId == 445566) {
         if(this.selectedPosition != null) {
            FunctionCenter.getInstance().pathTargetId = this.lastEntryId;
            FunctionCenter.getInstance().tryMoveToPosition((short)this.rimType, (short)this.selectedPosition.xCoord, (short)this.selectedPosition.yCoord);
            this.dismiss();
         }

         return true;
      } else if(actionId == 445567) {
         if(this.selectedPosition != null) {
            FunctionCenter.getInstance().moveTowardsPosition((short)this.rimType, (short)this.selectedPosition.xCoord, (short)this.selectedPosition.yCoord);
         }

         return true;
      } else if(actionId == 445985) {
         if(sender instanceof WrapperPanel) {
            WrapperPanel panel = (WrapperPanel)sender;
            Object payload = panel.getPayload();
            if(payload instanceof Long) {
               this.selectedId = ((Long)payload).longValue();
               if(this.entryInfoMenu == null) {
                  this.entryInfoMenu = new MenuBar((byte)0);
                  this.entryInfoMenu.setActive(true);
                  this.entryInfoMenu.setRightAligned(true);
                  this.entryInfoMenu.setListener(this);
                  this.entryInfoMenu.setLeftAligned(true);
                  this.entryInfoMenu.setTitle(Messages.translate("RimUI.27"));
               }

               String name = this.findName(this.selectedId);
               if(name != null) {
                  Point2 position = this.findPosition(this.selectedId);
                  // An entry without a position opens no menu but still counts as handled.
                  if(position == null) {
                     return true;
                  }

                  // Items are rebuilt each time so team, contact and task state is current.
                  this.entryInfoMenu.removeAllItems();
                  this.entryInfoMenu.setTitle(name);
                  this.entryInfoMenu.addItem(Messages.translate("RimUI.28"), null, 9830);
                  if(GameState.getGameState().getRelationModule().hasContact(this.selectedId) == false) {
                     this.entryInfoMenu.addItem(Messages.translate("RimUI.29"), null, 9831);
                  }

                  this.entryInfoMenu.addItem(Messages.translate("RimUI.30"), null, 9832);
                  this.entryInfoMenu.addItem(Messages.translate("RimUI.31"), null, 9833);
                  if(!GameState.getGameState().getTeamManager().hasMembers()) {
                     this.entryInfoMenu.addItem(Messages.translate("RimUI.32"), null, 9834);
                  }

                  // Invite is offered with no team, or when this role is the leader and the team still
                  // has room. The 9837 handler repeats the same test.
                  if(!GameState.getGameState().getTeamManager().hasMembers() || GameSession.getInstance().getMainRole().isFollowLeader() && !GameState.getGameState().getTeamManager().isFull()) {
                     this.entryInfoMenu.addItem(Messages.translate("RimUI.33"), null, 9837);
                  }

                  if(GameState.getGameState().getTaskManager().isBusy()) {
                     this.entryInfoMenu.addItem(Messages.translate("RimUI.34"), null, 9835);
                  }

                  this.entryInfoMenu.addItem(Messages.translate("RimUI.35"), null, 9839);
                  if(!GameSession.getInstance().getMainRole().isHidden3()) {
                     this.entryInfoMenu.addItem(Messages.translate("RimUI.36"), null, 9836);
                  }

                  this.entryInfoMenu.reselect();
                  this.entryInfoMenu.popupCentered();
               }
            }
         }

         return true;
      } else if(actionId == 22330) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null) {
            GameSession.getInstance().selectRole(role);
         }

         return true;
      } else if(actionId == 22331) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null) {
            GameState.getGameState().getRelationModule().requestAddById(role.getUid());
         }

         return true;
      } else if(actionId == 22332) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role == null) {
            return true;
         } else {
            GameClient.getInstance().startWhisper(role.getName3());
            return true;
         }
      } else if(actionId == 22333) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null) {
            ShopManager.getInstance().setOwner(role.getUid(), role.getName3());
         }

         return true;
      } else if(actionId == 22334) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null) {
            if(!GameState.getGameState().getTeamManager().hasMembers() && role.getExpireTime() != 0L) {
               GameState.getGameState().getTeamManager().sendCreateGroup(role.getUid());
               return true;
            }

            GameState.getGameState().getTeamManager().addMember(role.getUid(), "");
         }

         return true;
      } else if(actionId == 22335) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null) {
            GameState.getGameState().getTaskManager().sendTaskRequest(role.getUid());
         }

         return true;
      } else if(actionId == 22336) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null && GameSession.getInstance().canInteract(role)) {
            if(this.rangeMenu == null) {
               this.rangeMenu = new PopupPanel();
               this.rangeMenu.setSuppressKeys(true);
               this.rangeMenu.setCloseOnAction(true);
               this.rangeMenu.setModal(true);
               this.rangeMenu.setContainerHandler(new BorderLayout());
               this.rangeMenu.setComponentId(50007);
               this.amountTitle = new IconLabel();
               this.amountTitle.setFocusable(false);
               this.amountTitle.setText(Messages.translate("RimUI.60"));
               this.amountField = MultiTapTextField.create();
               this.amountField.setDescription(Messages.translate("RimUI.61"));
               this.amountField.setText("0");
               this.confirmButton = new IconLabel();
               this.confirmButton.setFocusable(true);
               this.confirmButton.setText(Messages.translate("RimUI.63"));
               this.confirmButton.setListener(this);
               this.confirmButton.setActionId(33220);
               this.confirmButton.setComponentId(423);
               this.cancelButton = new IconLabel();
               this.cancelButton.setFocusable(true);
               this.cancelButton.setText(Messages.translate("RimUI.64"));
               this.cancelButton.setListener(this);
               this.cancelButton.setActionId(33221);
               this.cancelButton.setComponentId(423);
               ComponentContainer buttonRow = new ComponentContainer();
               BorderLayout buttonLayout = new BorderLayout();
               buttonLayout.setHorizontalGap(50);
               buttonRow.setContainerHandler(buttonLayout);
               buttonRow.addChildAt(this.confirmButton, -1, "WEST");
               buttonRow.addChildAt(this.cancelButton, -1, "EAST");
               this.rangeMenu.addChildAt(this.amountTitle, -1, "NORTH");
               this.rangeMenu.addChildAt(this.amountField, -1, "CENTER");
               this.rangeMenu.addChildAt(buttonRow, -1, "SOUTH");
            }

            if(role != null) {
               this.amountTitle.setText(String.valueOf(new StringBuffer(String.valueOf(Messages.translate("RimUI.65"))).append(role.getName3()).append(Messages.translate("RimUI.66"))));
            }

            this.rangeMenu.reselect();
            this.rangeMenu.popupCentered();
            this.confirmButton.isFocusedVisible();
         }

         return true;
      } else if(actionId == 22337) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null && GameSession.getInstance().shouldFollowRole(role)) {
            BattleState battleState = GameState.getGameState().getUiManager();
            if(battleState != null) {
               battleState.sendAutoAction(role.getUid());
            }
         }

         return true;
      } else if(actionId == 22338) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null) {
            GameState.getGameState();
            GameState.requestPickItemById(role.getUid());
         }

         return true;
      } else if(actionId == 33220) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role == null) {
            return true;
         } else if(this.amountField == null) {
            return true;
         } else {
            String amountText = this.amountField.getText();

            try {
               int amount = Integer.parseInt(amountText);
               if(amount < 0) {
                  ItemTooltipHelper.openOkDialog(Messages.translate("RimUI.51"), Messages.translate("RimUI.52"));
                  return true;
               }

               if(amount > GameSession.getInstance().getMainRole().getMaxPoints()) {
                  ItemTooltipHelper.openOkDialog(Messages.translate("RimUI.53"), Messages.translate("RimUI.54"));
                  return true;
               }

               // Without a BattleState nothing is sent and both windows stay open.
               BattleState battleState = GameState.getGameState().getUiManager();
               if(battleState == null) {
                  return true;
               }

               if(GameSession.getInstance().canInteract(role)) {
                  battleState.sendRoleAction(role.getUid(), amount);
               }

               // After a valid amount both this window and the amount popup close.
               if(this.isShowing()) {
                  this.dismiss();
               }

               if(this.rangeMenu != null) {
                  this.rangeMenu.dismiss();
               }

               return true;
            } catch (NumberFormatException e) {
               ItemTooltipHelper.openOkDialog(Messages.translate("RimUI.55"), Messages.translate("RimUI.56"));
               return true;
            }
         }
      } else if(actionId == 33221) {
         if(this.rangeMenu != null) {
            this.rangeMenu.dismiss();
         }

         return true;
      } else if(actionId == 56641) {
         this.pageOffset = (short)(this.pageOffset - this.perPage);
         if(this.pageOffset <= 0) {
            this.pageOffset = 0;
         }

         this.showStatus(Messages.translate("RimUI.57"));
         GameState.getGameState().getTeamManager();
         GroupModule.sendRoleUpdate(this.pageOffset, this.perPage);
         return true;
      } else if(actionId == 56642) {
         this.pageOffset = (short)(this.pageOffset + this.perPage);
         // past the last page: wrap around to the first one
         if(this.pageOffset >= this.totalCount) {
            this.pageOffset = 0;
         }

         this.showStatus(Messages.translate("RimUI.58"));
         GameState.getGameState().getTeamManager();
         GroupModule.sendRoleUpdate(this.pageOffset, this.perPage);
         return true;
      } else if(actionId == 9830) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null) {
            GameSession.getInstance().selectRole(role);
         } else if(this.findName(this.selectedId) != null) {
            GameSession.getInstance().selectRoleById(this.selectedId);
         }

         return true;
      } else if(actionId == 9831) {
         if(this.findName(this.selectedId) != null) {
            GameState.getGameState().getRelationModule().requestAddById(this.selectedId);
         }

         return true;
      } else if(actionId == 9832) {
         String name = this.findName(this.selectedId);
         if(name != null) {
            ShopManager.getInstance().setOwner(this.selectedId, name);
         }

         return true;
      } else if(actionId == 9833) {
         String name = this.findName(this.selectedId);
         if(name == null) {
            return true;
         } else {
            GameClient.getInstance().startWhisper(name);
            return true;
         }
      } else if(actionId == 9834) {
         if(this.findName(this.selectedId) != null && !GameState.getGameState().getTeamManager().hasMembers()) {
            GameState.getGameState().getTeamManager().sendCreateGroup(this.selectedId);
            return true;
         } else {
            return true;
         }
      } else if(actionId == 9837) {
         if(this.findName(this.selectedId) != null && (!GameState.getGameState().getTeamManager().hasMembers() || GameSession.getInstance().getMainRole().isFollowLeader() && !GameState.getGameState().getTeamManager().isFull())) {
            GameState.getGameState().getTeamManager().addMember(this.selectedId, "");
         }

         return true;
      } else if(actionId == 9835) {
         if(this.findName(this.selectedId) != null) {
            GameState.getGameState().getTaskManager().sendTaskRequest(this.selectedId);
         }

         return true;
      } else if(actionId == 9836) {
         Point2 position = this.findPosition(this.selectedId);
         if(position != null) {
            MapDriver mapDriver = GameState.getGameState().finishTransition();
            FunctionCenter.getInstance().tryMoveToPosition((short)mapDriver.getMapData().getMapId(), (short)position.xCoord, (short)position.yCoord);
            this.dismiss();
         }

         return true;
      } else if(actionId == 9839) {
         String name = this.findName(this.selectedId);
         if(name != null) {
            GameClient.getInstance().setText(name);
         }

         return true;
      } else if(actionId == 9838) {
         Hero role = GameSession.getInstance().findRoleById(this.selectedId);
         if(role != null) {
            GameClient.getInstance().setText(role.getName3());
         }

         return true;
      } else {
         return super.onEngineEvent(sender, actionId);
      }
   }

   /**
    * After closing, resumes RookieGuide's main flow and rebuilds the panel for the selected tab;
    * on tab 1 this shows the status popup and sends a new page request.
    */
   @Override
   public final void onDismiss() {
      super.onDismiss();
      RookieGuide.getInstance().resumeMainFlow();
      if(this.screen != null) {
         this.switchMode(this.screen.getSelectedIndex());
      }

   }

   @Override
   public final void onMemberStateChanged() {
   }

   @Override
   public final void detach(Component2 component) {
      super.detach(component);
      GroupModule teamManager = GameState.getGameState().getTeamManager();
      if(teamManager != null) {
         teamManager.addListener(this);
      }

   }

   @Override
   public final void onMemberRolesChanged() {
   }

   @Override
   public final void onExtraIdsChanged() {
   }

   @Override
   public final void onLeaderChanged() {
   }

   @Override
   public final void onExtraIdsCleared() {
   }

   @Override
   public final void onLevelsChanged() {
   }

   /**
    * Opens the window on tab 0 and centres it.
    */
   public final void refresh() {
      this.screen.setSelectedIndex(0);
      this.reselect();
      this.popupCentered();
   }
}
