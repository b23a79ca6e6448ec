/*
 * Drives the touch-screen battle command UI for a BattleState, turning its numbered engine events
 * and the player's button, list, menu and key input into command requests. Event 103 builds the
 * per-battle panels and refreshes the unit lists, event 104 opens each round and decides whether
 * to show menus or start a countdown, and event 109 tears the panels down. runPhase is the central
 * dispatcher: it hides whatever is open and then shows the main buttons, an item list, a unit
 * list, the pet menu or the wait countdown. Choices are stored in two triples, queued and pending,
 * which sendBattleRequest always passes to the BattleState together. Open and close animations
 * toggle a modal flag that the key handlers check before acting.
 */
package com.melbelix.battle.ui;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleRole;
import com.melbelix.battle.BattleState;
import com.melbelix.client.GameClient;
import com.melbelix.ui.panel.MainPanel;
import com.melbelix.o.a.tile.ShortcutUI;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.ui.widget.SlideToggle;
import com.melbelix.ui.widget.ItemSlotGrid;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.pet.Pet;
import com.melbelix.skill.UnitStats;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.input.KeyListener;
import com.alveza.input.KeyState;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Animation;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.ui.ModeManager;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.layout.listeners.AttachListener;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * Every panel, button and menu built here reports back to this one object, so onEngineEvent tells
 * actions apart by source and by action id. Several action-id checks run before any source check,
 * so an id from one widget must not be reused elsewhere.
 */
public final class TouchBattleUI implements EngineListener,KeyListener,AttachListener,VisibilityListener,TaskAction {
   /**
    * Holds whatever setInstance last stored; the constructor does not set it.
    */
   private static TouchBattleUI instance;
   /**
    * Delay given to obtainTask for a round's countdown tick when the long delay does not apply;
    * with this value of zero, event 104 runs the tick at once instead of submitting it.
    */
   private static int defaultDelay = 0;
   /**
    * Delay used instead of defaultDelay on round index 1 of a battle that reports isBattleReady.
    */
   private static int longDelay = 10000;
   /**
    * queuedType, queuedId and queuedIndex describe the command picked while fightMode is true,
    * through startBattle; the pending triple below holds the one sent through queueBattle.
    */
   private int queuedType;
   private long queuedId;
   private int queuedIndex;
   private int pendingType;
   private long pendingId;
   private int pendingIndex;
   /**
    * Either teamMonsters or monsterList, whichever populateList or selectPet chose last; its
    * entries line up one-to-one with the labels in petList.
    */
   private ArrayBackedList currentPets;
   /**
    * True from the start of any open or close animation until execute receives that animation's
    * end task; the key handlers let input pass while it is set.
    */
   private boolean modal;
   private StateHolder popupListener;
   /**
    * Position in currentPets of the unit to act with; -1 after selectPet finds no match.
    */
   private int selectedIndex;
   private StateHolder closeListener;
   private long itemId;
   private InfoPanel infoLabel;
   private InfoPanel boutLabel;
   /**
    * Rebuilt from the action queue by refreshSlots at event 103, and shown by runPhase phase 3
    * while fightMode is true.
    */
   private ArrayBackedList teamMonsters;
   /**
    * Tooltip listener that event 103 replaces with this object; event 109 restores it.
    */
   private KeyListener savedLayer;
   private StateHolder timeoutListener;
   private Animation popupLayer;
   private PopupPanel topPanel;
   /**
    * True when both the current role and any focus role report isLocked at round start; while set,
    * updateBoutTimer ignores timer updates.
    */
   private boolean forceBattle;
   private PopupPanel messagePanel;
   private IconLabel messageButton;
   private PopupPanel failPanel;
   private IconLabel failButton;
   /**
    * True only between an event 104 for a local battle and the next event 105 or 112; selectPet,
    * selectMonsterById, startFight and the key handlers refuse to act while it is false.
    */
   private boolean canBattle;
   /**
    * Seconds shown in the wait title; showBattleWait sets it to 29, each timeout tick lowers it by
    * one, and when it reaches zero the OK button fires by itself.
    */
   private int countdown;
   /**
    * True while choosing the first command set, which goes to the queued triple; startBattle
    * clears it, so later choices go to the pending triple and the result panel instead of the
    * start panel.
    */
   private boolean fightMode;
   private ArrayBackedList monsterList;
   private ArrayBackedList myPets;
   private StateHolder loginListener;
   private String loginName;
   private boolean loginPending;
   private IconLabel exitButton;
   private MenuBar commandMenu;
   private OptionDialog helpMenu;
   private MultiTapTextField helpPanel;
   /**
    * Phase last entered by runPhase: 0 main buttons, 1 wait, 2 item list, 3 unit list, 4 alternate
    * action, 6 pet menu, 8 active-pet check. It is -1 when nothing is open and 7 after a direct
    * pick from selectPet or selectMonsterById.
    */
   byte state = -1;
   /**
    * Phase that runPhase enters when a result popup's close animation ends; setState stores it,
    * and showResultPopup resets it to 0 when the animation starts.
    */
   private byte pendingAction;
   private Animation startLayer;
   private StateHolder startListener;
   /**
    * Tells event 100 which command the selected target belongs to: 0 unit, 1 item, 4 escape, 5
    * active pet. setState also writes 2 and 3.
    */
   private int battleMode;
   private PopupPanel fightPanel;
   private OptionDialog statusLabel;
   private IconLabel okButton;
   private IconLabel cancelButton;
   private PopupPanel infoPanel;
   private PopupPanel resultPanel;
   private PopupPanel startPanel;
   private MenuBar tabMenu;
   private BattleState battleState;
   /**
    * Prefix of the wait-dialog title; refreshTitle rewrites it from the current queued and pending
    * choices.
    */
   private String titleText = Messages.translate("TouchBattleUI.0");
   Frame margin = new Frame(5, 10, 5, 10);
   /**
    * firstOpen and firstShow make the start and result panels pop up centered the first time and
    * at their last position after that.
    */
   boolean firstOpen = true;
   boolean firstShow = true;
   Point2 petSelector = new Point2();
   /**
    * Lets the low-level auto-wait at round start run only on the first round that reaches that
    * branch.
    */
   boolean firstTimeout = true;
   private boolean menuBuilt = false;
   /**
    * Components reported through detach and not yet reported through attach; hideWindows removes
    * each of them from its parent.
    */
   private ArrayBackedList listeners = new ArrayBackedList();
   private Background background;
   private LineBorder bgImage;
   private ComponentContainer listPanel;
   private ItemGrid petListView;
   private PagedListPanel detailPanel;
   private ComponentContainer battleLayer;
   private ComponentContainer petList;
   private PagedListPanel descLabel;

   /**
    * Builds the fixed widgets: the start panel, pet menu, result panel, item list panel, unit list
    * layer, wait dialog and cancel panel. The top and info panels are only created at event 103,
    * so code reachable before that event must not use them. The object registers as a battleState
    * listener before the widgets exist.
    */
   public TouchBattleUI(BattleState battleState) {
      this.battleState = battleState;
      battleState.addListener(this);
      this.background = MainPanel.loadSprite(137809);
      this.bgImage = new LineBorder(2395849);
      this.startPanel = new PopupPanel();
      this.startPanel.setContainerHandler(new BorderLayout());
      IconLabel startHeader = new IconLabel();
      startHeader.setActive(false);
      // The start and result headers are two 201x44 cuts of the same image, at y 0 and y 44.
      startHeader.setIconBounds(ResourceManager.getInstance().getImage(1017943981), 0, 0, 201, 44);
      this.startPanel.addChildWithConstraint(startHeader, "NORTH");
      ComponentContainer startGrid = new ComponentContainer();
      // Two-column grid; the result panel reuses this same GridLayout instance for its own grid.
      GridLayout gridLayout = new GridLayout(2, 0);
      gridLayout.setHorizontalGap((byte)2);
      gridLayout.setVerticalGap((byte)2);
      startGrid.setContainerHandler(gridLayout);
      this.startPanel.addChildWithConstraint(startGrid, "CENTER");
      // All button art comes from one sheet in 78x24 rows: the normal icon sits at x 78 and the
      // state-2 icon at x 0 of the same row. The rows step by 24, so escape is at y 24 and bag at
      // y 144.
      GameImage buttonImage = ResourceManager.getInstance().getImage(1018867502);
      IconLabel waitButton = new IconLabel();
      waitButton.setListener(this);
      // Each start button's action id is routed in onEngineEvent: 900007 wait, 900001 escape,
      // 900002 unit list, 900003 item list, 900004 quick action, 1000000 pet menu, 900005 bag
      // check, 900006 alternate action.
      waitButton.setIconBounds(buttonImage, 78, 0, 78, 24);
      waitButton.setStateIcon((byte)2, buttonImage, 0, 0, 78, 24);
      waitButton.setComponentId(470);
      waitButton.setActionId(900007);
      startGrid.addChild(waitButton);
      IconLabel escapeButton = new IconLabel();
      escapeButton.setListener(this);
      escapeButton.setIconBounds(buttonImage, 78, 24, 78, 24);
      escapeButton.setStateIcon((byte)2, buttonImage, 0, 24, 78, 24);
      escapeButton.setComponentId(470);
      escapeButton.setActionId(900001);
      startGrid.addChild(escapeButton);
      IconLabel skillButton = new IconLabel();
      skillButton.setListener(this);
      skillButton.setIconBounds(buttonImage, 78, 48, 78, 24);
      skillButton.setStateIcon((byte)2, buttonImage, 0, 48, 78, 24);
      skillButton.setComponentId(470);
      skillButton.setActionId(900002);
      startGrid.addChild(skillButton);
      IconLabel itemButton = new IconLabel();
      itemButton.setListener(this);
      itemButton.setIconBounds(buttonImage, 78, 72, 78, 24);
      itemButton.setStateIcon((byte)2, buttonImage, 0, 72, 78, 24);
      itemButton.setComponentId(470);
      itemButton.setActionId(900003);
      startGrid.addChild(itemButton);
      IconLabel quickActionButton = new IconLabel();
      quickActionButton.setListener(this);
      quickActionButton.setIconBounds(buttonImage, 78, 96, 78, 24);
      quickActionButton.setStateIcon((byte)2, buttonImage, 0, 96, 78, 24);
      quickActionButton.setComponentId(470);
      quickActionButton.setActionId(900004);
      startGrid.addChild(quickActionButton);
      IconLabel petButton = new IconLabel();
      petButton.setListener(this);
      petButton.setIconBounds(buttonImage, 78, 120, 78, 24);
      petButton.setStateIcon((byte)2, buttonImage, 0, 120, 78, 24);
      petButton.setComponentId(470);
      petButton.setActionId(1000000);
      startGrid.addChild(petButton);
      IconLabel bagButton = new IconLabel();
      bagButton.setListener(this);
      bagButton.setIconBounds(buttonImage, 78, 144, 78, 24);
      bagButton.setStateIcon((byte)2, buttonImage, 0, 144, 78, 24);
      bagButton.setComponentId(470);
      bagButton.setActionId(900005);
      startGrid.addChild(bagButton);
      IconLabel altActionButton = new IconLabel();
      altActionButton.setListener(this);
      altActionButton.setIconBounds(buttonImage, 78, 168, 78, 24);
      altActionButton.setStateIcon((byte)2, buttonImage, 0, 168, 78, 24);
      altActionButton.setComponentId(470);
      altActionButton.setActionId(900006);
      startGrid.addChild(altActionButton);
      // Pet menu; event 103 fills it for non-PvP, non-watching battles, and runPhase phase 6 pops
      // it up.
      this.tabMenu = new MenuBar(Messages.translate("TouchBattleUI.26"));
      this.tabMenu.setListener(this);
      this.tabMenu.setRightAligned(false);
      this.tabMenu.setPaused(false);
      this.tabMenu.setTopLevel(false);
      this.tabMenu.setSuppressKeys(false);
      this.startPanel.reselect();
      // Second command set, used after fightMode is cleared. Its 910xxx ids mirror the start
      // panel's 900xxx ids but send the pending triple; 910007 returns to the start panel.
      this.resultPanel = new PopupPanel();
      this.resultPanel.setContainerHandler(new BorderLayout());
      IconLabel resultHeader = new IconLabel();
      resultHeader.setActive(false);
      resultHeader.setIconBounds(ResourceManager.getInstance().getImage(1017943981), 0, 44, 201, 44);
      this.resultPanel.addChildWithConstraint(resultHeader, "NORTH");
      ComponentContainer resultGrid = new ComponentContainer();
      // Shares gridLayout with startGrid, so changing that layout's gaps changes both grids.
      resultGrid.setContainerHandler(gridLayout);
      this.resultPanel.addChildWithConstraint(resultGrid, "CENTER");
      IconLabel resultEscapeButton = new IconLabel();
      resultEscapeButton.setListener(this);
      resultEscapeButton.setIconBounds(buttonImage, 78, 24, 78, 24);
      resultEscapeButton.setStateIcon((byte)2, buttonImage, 0, 24, 78, 24);
      resultEscapeButton.setComponentId(470);
      resultEscapeButton.setActionId(910001);
      resultGrid.addChild(resultEscapeButton);
      IconLabel resultSkillButton = new IconLabel();
      resultSkillButton.setListener(this);
      resultSkillButton.setIconBounds(buttonImage, 78, 48, 78, 24);
      resultSkillButton.setStateIcon((byte)2, buttonImage, 0, 48, 78, 24);
      resultSkillButton.setComponentId(470);
      resultSkillButton.setActionId(910002);
      resultGrid.addChild(resultSkillButton);
      IconLabel resultItemButton = new IconLabel();
      resultItemButton.setListener(this);
      resultItemButton.setIconBounds(buttonImage, 78, 72, 78, 24);
      resultItemButton.setStateIcon((byte)2, buttonImage, 0, 72, 78, 24);
      resultItemButton.setComponentId(470);
      resultItemButton.setActionId(910003);
      resultGrid.addChild(resultItemButton);
      IconLabel resultQuickButton = new IconLabel();
      resultQuickButton.setListener(this);
      resultQuickButton.setIconBounds(buttonImage, 78, 96, 78, 24);
      resultQuickButton.setStateIcon((byte)2, buttonImage, 0, 96, 78, 24);
      resultQuickButton.setComponentId(470);
      resultQuickButton.setActionId(910004);
      resultGrid.addChild(resultQuickButton);
      IconLabel resultAltButton = new IconLabel();
      resultAltButton.setListener(this);
      resultAltButton.setIconBounds(buttonImage, 78, 168, 78, 24);
      resultAltButton.setStateIcon((byte)2, buttonImage, 0, 168, 78, 24);
      resultAltButton.setComponentId(470);
      resultAltButton.setActionId(910006);
      resultGrid.addChild(resultAltButton);
      IconLabel resultBackButton = new IconLabel();
      resultBackButton.setListener(this);
      resultBackButton.setIconBounds(buttonImage, 78, 192, 78, 24);
      resultBackButton.setStateIcon((byte)2, buttonImage, 0, 192, 78, 24);
      resultBackButton.setComponentId(470);
      resultBackButton.setActionId(910007);
      resultGrid.addChild(resultBackButton);
      this.resultPanel.reselect();
      // Item list screen for phase 2: the item grid with a title and close button (1005) on top,
      // and the item description below.
      this.listPanel = new ComponentContainer();
      this.listPanel.setContainerHandler(new BorderLayout());
      this.listPanel.setBlocksInput(true);
      // Item grid events 8193, 8192 and 8194 are handled in onEngineEvent as use, selection change
      // and close.
      this.petListView = new ItemGrid();
      this.petListView.setCursorCell((byte)0, (byte)2);
      this.petListView.setListener(this);
      ComponentContainer gridHolder = new ComponentContainer();
      gridHolder.setContainerHandler(new BorderLayout());
      gridHolder.addChildWithConstraint(this.petListView, "CENTER");
      gridHolder.setComponentId(50007);
      IconLabel listTitle = new IconLabel();
      listTitle.setComponentId(50018);
      // With GameClient.verbose set the titles are text; otherwise an image is used.
      if (GameClient.verbose) {
         listTitle.setText(Messages.translate("TouchBattleUI.6"));
      } else {
         listTitle.setAllStateIcons(ResourceManager.getInstance().getImage(2033416647));
      }

      IconLabel listCloseButton = new IconLabel();
      listCloseButton.setComponentId(70000);
      listCloseButton.setActionId(1005);
      listCloseButton.setActive(false);
      listCloseButton.setListener(this);
      ComponentContainer listTitleBar = new ComponentContainer();
      listTitleBar.setContainerHandler(new BorderLayout());
      listTitleBar.addChildWithConstraint(listTitle, "CENTER");
      listTitleBar.addChildWithConstraint(listCloseButton, "EAST");
      gridHolder.addChildWithConstraint(listTitleBar, "NORTH");
      this.listPanel.addChildWithConstraint(gridHolder, "NORTH");
      this.detailPanel = new PagedListPanel();
      this.detailPanel.setAllOverlays((TipRenderer)null);
      this.detailPanel.setBorder((TipRenderer)null);
      this.detailPanel.getListView().setAllOverlays((TipRenderer)null);
      this.detailPanel.getListView().setBorder((TipRenderer)null);
      this.detailPanel.setComponentId(50007);
      this.listPanel.addChildWithConstraint(this.detailPanel, "CENTER");
      this.detailPanel.getListView().setText(Messages.translate("TouchBattleUI.7"));
      // The detail view first has its overlays and border cleared, then gets the shared background
      // and border set on its outer panel only.
      PagedListPanel detail = this.detailPanel;
      detail.setAllOverlays(this.background);
      detail.setBorder(this.bgImage);
      // Unit list screen for phase 3: title bar with close button (1006), unit labels on the west,
      // and unit description in the center.
      this.battleLayer = new ComponentContainer();
      this.battleLayer.setComponentId(50007);
      this.battleLayer.setContainerHandler(new BorderLayout());
      this.battleLayer.setBlocksInput(true);
      this.petList = new ComponentContainer();
      GridLayout petGridLayout = new GridLayout(2, 0);
      petGridLayout.setHorizontalGap((byte)3);
      petGridLayout.setVerticalGap((byte)1);
      this.petList.setContainerHandler(petGridLayout);
      ComponentContainer battleTitleBar = new ComponentContainer();
      battleTitleBar.setContainerHandler(new BorderLayout());
      IconLabel battleTitle = new IconLabel();
      battleTitle.setComponentId(50018);
      if (GameClient.verbose) {
         battleTitle.setText(Messages.translate("TouchBattleUI.4"));
      } else {
         battleTitle.setAllStateIcons(ResourceManager.getInstance().getImage(-1578533417));
      }

      battleTitleBar.addChildWithConstraint(battleTitle, "CENTER");
      IconLabel battleCloseButton = new IconLabel();
      battleCloseButton.setComponentId(70000);
      battleCloseButton.setActive(false);
      battleCloseButton.setActionId(1006);
      battleCloseButton.setListener(this);
      battleTitleBar.addChildWithConstraint(battleCloseButton, "EAST");
      this.descLabel = new PagedListPanel();
      this.battleLayer.addChildWithConstraint(battleTitleBar, "NORTH");
      this.battleLayer.addChildWithConstraint(this.descLabel, "CENTER");
      ComponentContainer petListHolder = new ComponentContainer();
      petListHolder.setContainerHandler(new BorderLayout());
      petListHolder.addChildWithConstraint(this.petList, "NORTH");
      this.battleLayer.addChildWithConstraint(petListHolder, "WEST");
      this.descLabel.fillPreferredSize(new ShortPoint(50, 30));
      this.descLabel.getListView().setText(Messages.translate("TouchBattleUI.5"));
      this.descLabel.getListView().setActive(false);
      // Wait dialog whose title shows the chosen commands and the countdown; its OK option sends
      // 20001, which ends the wait.
      this.statusLabel = new OptionDialog();
      this.statusLabel.setComponentId(50007);
      this.statusLabel.setAutoPopup(false);
      this.statusLabel.setTitleText(Messages.translate("TouchBattleUI.1"));
      this.okButton = this.statusLabel.addOption(Messages.translate("TouchBattleUI.2"), 20001);
      this.statusLabel.getButtonBar().setBorder((TipRenderer)null);
      this.okButton.setComponentId(423);
      this.okButton.setPaddingMin(0, 0);
      this.statusLabel.setListener(this);
      // Panel holding only the cancel button (20004), shown by checkAndShowMenu after a command is
      // chosen.
      this.fightPanel = new PopupPanel();
      this.fightPanel.setPaused(false);
      this.fightPanel.setAutoPopup(false);
      this.fightPanel.setMenuEnabled(false);
      this.fightPanel.setContainerHandler(new BoxLayout());
      this.cancelButton = new IconLabel(Messages.translate("TouchBattleUI.3"));
      this.cancelButton.setComponentId(18);
      this.cancelButton.setActionId(20004);
      this.cancelButton.setListener(this);
      this.cancelButton.setActive(false);
      this.cancelButton.setState((byte)2);
      this.fightPanel.addChild(this.cancelButton);
   }

   /**
    * Returns the object stored by setInstance, or null if none was stored.
    */
   public static TouchBattleUI getInstance() {
      return instance;
   }

   /**
    * Builds a label for a command triple's type and id. Type 0 finds the unit in list whose
    * getMaxHp equals id, and type 1 finds the bag item whose getCreateTime equals id. Types 2 to 6
    * have fixed texts. A type 0 or 1 with no match, or any other type, falls through to a generic
    * text followed by the number, such as the generic text plus 9 for type 9.
    */
   private static String describeTarget(int type, long id, ArrayBackedList list) {
      int index = 0;
      switch(type) {
      case 0:
         int size = list.size();

         for(int i = 0; i < size; ++i) {
            UnitStats stats = (UnitStats)list.get(i);
            if (stats.getMaxHp() == id) {
               return stats.getDisplayName();
            }
         }
         break;
      case 1:
         // Walks the whole bag array and skips null slots.
         PropsBase[] items = PropsManager.getInstance().bagItems;

         for(; index < items.length; ++index) {
            PropsBase item = items[index];
            if (item != null && item.getCreateTime() == id) {
               return item.getName();
            }
         }
         break;
      case 2:
         return Messages.translate("TouchBattleUI.15");
      case 3:
         return Messages.translate("TouchBattleUI.14");
      case 4:
         return Messages.translate("TouchBattleUI.13");
      case 5:
         return Messages.translate("TouchBattleUI.12");
      case 6:
         return Messages.translate("TouchBattleUI.16");
      default:
         break;
      }

      return new StringBuffer(String.valueOf(Messages.translate("TouchBattleUI.17"))).append(type).toString();
   }

   /**
    * Records the first command set and clears fightMode so later choices go to the pending triple.
    * Without a focus role there is no second set to choose, so the request is sent at once.
    * Otherwise runPhase(0), now seeing fightMode false, shows the result panel for the second set.
    */
   private void startBattle(int type, long id, int index) {
      this.queuedType = type;
      this.queuedId = id;
      this.queuedIndex = index;
      this.fightMode = false;
      if (this.battleState.getFocusRole() == null) {
         this.sendBattleRequest();
      } else {
         this.runPhase((byte)0);
      }

   }

   /**
    * Writes the unit's name, its stat value when non-zero, and its getIconName text into the unit
    * description, or a placeholder when stats is null.
    */
   private void showUnitDesc(UnitStats stats) {
      if (stats == null) {
         this.descLabel.getListView().setText(Messages.translate("TouchBattleUI.56"));
      } else {
         StringBuffer buffer = new StringBuffer();
         buffer.append(stats.getDisplayName());
         buffer.append('\n');
         short statValue = this.battleState.getUnitStatValue(stats);
         if (statValue != 0) {
            buffer.append(new StringBuffer(String.valueOf(Messages.translate("TouchBattleUI.57"))).append(statValue).toString());
            buffer.append('\n');
         }

         StringBuffer text = buffer.append(stats.getIconName());
         this.descLabel.getListView().setText(text.toString());
      }

   }

   /**
    * Starts target selection for an item. battleMode 1 and itemId are what event 100 reads when
    * the target is chosen, and the list panel is animated with phase 1. Usable items target the
    * current role's id; otherwise special roles use type 8 and others type 0. If no target can be
    * selected, an alert names the item.
    */
   private void startItemBattle(PropsBase item) {
      if (item == null) {
         showAlert(Messages.translate("TouchBattleUI.32"));
      } else {
         this.battleMode = 1;
         this.itemId = item.getCreateTime();
         this.showAnimPopup(this.listPanel);
         boolean battleItem = BattleState.isBattleItem(item);
         boolean usableItem = BattleState.isUsableItem(item);
         long statusFlags = BattleState.buildItemStatusFlags(item, this.fightMode);
         BattleState.resetSelection();
         BattleRole role = this.battleState.getCurrentRole();
         byte targetType = usableItem ? role.getId() : role.isSpecial() ? (byte)8 : (byte)0;
         if (!this.battleState.selectRoleByIndex(targetType, battleItem, statusFlags)) {
            showAlert((new StringBuffer(String.valueOf(Messages.translate("TouchBattleUI.33")))).append(item.getName()).append(Messages.translate("TouchBattleUI.34")).toString());
         }

      }
   }

   public static void setInstance(TouchBattleUI ui) {
      instance = ui;
   }

   /**
    * Opens a panel with a grow animation and stops any running close animation first. The panel is
    * collapsed to the root center while the animation takes the centered final bounds. With a
    * 240x320 root and a 200x220 panel, the end bounds are (20, 50, 200, 220). Since >> binds
    * looser than -, each offset is (root - size) halved.
    */
   private void showPopupLayer(ComponentContainer panel) {
      if (this.popupLayer != null) {
         this.popupLayer.stop();
      }

      this.modal = true;
      this.startLayer = new Animation(panel);
      int width = panel.getWidth();
      int height = panel.getHeight();
      panel.setBounds(ModeManager.getRootContainer().getWidth() / 2, ModeManager.getRootContainer().getHeight() / 2, 0, 0);
      this.startLayer.setBounds(ModeManager.getRootContainer().getWidth() - width >> 1, ModeManager.getRootContainer().getHeight() - height >> 1, width, height);
      // The end task clears modal and startLayer in execute, and execute matches it by identity.
      this.startListener = new StateHolder(this, 0);
      this.startLayer.setEndTask(this.startListener);
      this.startLayer.start();
   }

   /**
    * Replaces petList's labels with one label per unit, in list order, so a label's child index is
    * its unit's index. Each label sends 1001 when tapped and reports visibility to show, which
    * updates the description.
    */
   private void populateList(ArrayBackedList list) {
      this.currentPets = list;
      this.petList.removeAllChildren();
      int size = list.size();

      for(int i = 0; i < size; ++i) {
         UnitStats stats = (UnitStats)list.get(i);
         IconLabel label = new IconLabel();
         label.setActionId(1001);
         label.setVisibilityListener(this);
         label.setListener(this);
         label.setComponentId(31);
         label.setBorder(this.margin);
         label.setIconGap(5);
         label.setAutoRepeat(true);
         stats.sendPacket(new Rect2());
         label.setText(stats.getDisplayName());
         this.petList.addChild(label);
      }

      // An empty list gets a message instead, which differs between the first and second command
      // set.
      if (size == 0) {
         if (this.fightMode) {
            this.descLabel.getListView().setText(Messages.translate("TouchBattleUI.22"));
         } else {
            this.descLabel.getListView().setText(Messages.translate("TouchBattleUI.23"));
         }
      }

   }

   /**
    * Opens a one-button tooltip window with the shared title and button text; no listener is
    * attached.
    */
   private static void showAlert(String message) {
      ItemTooltipHelper.openWindow(Messages.translate("TouchBattleUI.27"), message, Messages.translate("TouchBattleUI.28"), 1, (EngineListener)null, true);
   }

   /**
    * Updates the unit labels for selection by the current role when current is true, or by the
    * focus role otherwise. Each label's focusability comes from canSelectUnit, or is false for all
    * labels when that role is null. Units whose version is non-zero get a suffix with that number.
    * The description shows the first unit, not the first selectable one.
    */
   private void refreshButtons(boolean current) {
      IconLabel firstUsable = null;
      int size = this.currentPets.size();
      BattleRole role = current ? this.battleState.getCurrentRole() : this.battleState.getFocusRole();
      if (this.currentPets.size() != 0) {
         this.showUnitDesc((UnitStats)this.currentPets.get(0));
      } else {
         this.showUnitDesc((UnitStats)null);
      }

      UnitStats firstUsableStats = null;

      // petList's child order matches currentPets because populateList built both together.
      for(int i = 0; i < size; ++i) {
         IconLabel label = (IconLabel)this.petList.getChild(i);
         UnitStats stats = (UnitStats)this.currentPets.get(i);
         if (role == null) {
            label.setFocusable(false);
         } else {
            boolean usable = this.battleState.canSelectUnit(current, stats);
            label.setFocusable(usable);
            if (firstUsableStats == null && usable) {
               firstUsable = label;
               firstUsableStats = stats;
            }
         }

         if (stats.version != 0) {
            label.setText((new StringBuffer(String.valueOf(stats.getDisplayName()))).append(Messages.translate("TouchBattleUI.11")).append(stats.version).append(Messages.translate("TouchBattleUI.21")).toString());
         } else {
            label.setText(stats.getDisplayName());
         }
      }

      if (firstUsable != null) {
         firstUsable.isFocusedVisible();
      }

   }

   /**
    * Keeps the non-null items that have flag 3 set and whose getReserve does not exceed the main
    * role's level. An item with reserve 12 is dropped for a level-10 role. A null array gives null
    * rather than an empty array.
    */
   private static PropsBase[] filterUsable(PropsBase[] items, boolean fromSession) {
      if (items != null) {
         byte level = fromSession ? GameSession.getInstance().getMainRole().getLevel() : GameSession.getInstance().getMainRole().getLevel();
         ArrayBackedList usable = new ArrayBackedList(items.length);

         for(int i = 0; i < items.length; ++i) {
            PropsBase item = items[i];
            if (item != null && item.isFlagSet((byte)3) && item.getReserve() <= level) {
               usable.addLast(item);
            }
         }

         return (PropsBase[])usable.toArray(new PropsBase[usable.size()]);
      } else {
         return null;
      }
   }

   /**
    * Returns the id that describeTarget and selectPet match units by: getMaxHp of the unit at
    * index in currentPets.
    */
   private int getPetIdAt(int index) {
      return ((UnitStats)this.currentPets.get(index)).getMaxHp();
   }

   /**
    * Records the second command set, then sends both triples; unlike startBattle it does not
    * change fightMode.
    */
   private void queueBattle(int type, long id, int index) {
      this.pendingType = type;
      this.pendingId = id;
      this.pendingIndex = index;
      this.sendBattleRequest();
   }

   /**
    * Shows the item's name and description in the list panel, or a placeholder when nothing is
    * selected.
    */
   private void showMonsterDesc(PropsBase item) {
      String text;
      if (item != null) {
         MarkupBuilder builder = new MarkupBuilder();
         builder.appendObject(item.getName());
         builder.appendChar('\n');
         builder.appendObject(item.getDescription());
         text = builder.build();
      } else {
         text = Messages.translate("TouchBattleUI.35");
      }

      this.detailPanel.getListView().setText(text);
   }

   /**
    * Runs a phase-1 animation on the panel from a zero-size box at the root center, after stopping
    * any open animation. Its end task clears modal and popupLayer.
    */
   private void showAnimPopup(ComponentContainer panel) {
      if (this.startLayer != null) {
         this.startLayer.stop();
      }

      this.popupLayer = new Animation(panel);
      this.popupLayer.setBounds(ModeManager.getRootContainer().getWidth() / 2, ModeManager.getRootContainer().getHeight() / 2, 0, 0);
      this.modal = true;
      this.popupListener = new StateHolder(this, 0);
      this.popupLayer.setPhase((byte)1);
      this.popupLayer.setEndTask(this.popupListener);
      this.popupLayer.start();
   }

   /**
    * Prepares a role rename: it stores the name and flag, cancels any selection in progress, and
    * asks for a type-0 target. The rename happens in event 100 on whichever role gets selected.
    */
   private void requestLogin(String name) {
      this.loginName = name;
      this.loginPending = true;
      if (this.battleState.isCommandPhase()) {
         this.battleState.cancelSelection();
      }

      this.battleState.selectRoleByIndex((byte)0, true, 0L);
   }

   /**
    * Ignored while forceBattle is set or before event 103 has created boutLabel. A non-positive
    * time removes the label from the root. Otherwise the label is added once and shows the time.
    */
   private void updateBoutTimer(int time) {
      if (!this.forceBattle && this.boutLabel != null) {
         if (time <= 0) {
            ModeManager.getRootContainer().removeChild(this.boutLabel);
         } else {
            if (this.boutLabel.getParent() == null) {
               ModeManager.getRootContainer().addChild(this.boutLabel);
            }

            this.boutLabel.setImageIndex(time);
         }
      }

   }

   /**
    * Plays the closing animation for a list screen. When it ends, execute runs
    * runPhase(pendingAction) and then resets pendingAction to -1. Starting at 0 means a plain
    * close returns to phase 0 unless setState picks another phase before the animation ends. The
    * animation is kept only locally, so it cannot be stopped.
    */
   private void showResultPopup(ComponentContainer panel) {
      this.pendingAction = 0;
      Animation animation = new Animation(panel);
      animation.setBounds(ModeManager.getRootContainer().getWidth() / 2, ModeManager.getRootContainer().getHeight() / 2, 0, 0);
      this.modal = true;
      this.closeListener = new StateHolder(this, 0);
      animation.setPhase((byte)1);
      animation.setEndTask(this.closeListener);
      animation.start();
   }

   /**
    * Action 0 enters phase 0 at once. Actions 1 to 4 only set battleMode and store the action as
    * the phase to run after the next result popup closes. Action 5 zooms the client out and stores
    * nothing.
    */
   private void setState(byte action) {
      if (action == 0) {
         this.pendingAction = -1;
         this.runPhase(action);
      } else {
         switch(action) {
         case 1:
            this.battleMode = 2;
            break;
         case 2:
            this.battleMode = 1;
            break;
         case 3:
            this.battleMode = 0;
            break;
         case 4:
            this.battleMode = 3;
            break;
         case 5:
            GameClient.getInstance().zoomOut();
            return;
         default:
            break;
         }

         this.pendingAction = action;
      }

   }

   // Phase 7 is treated as phase 0; a failed precondition restarts the loop with phase 0.
   private void runPhase(byte phase) {
      // index is only advanced by the loops in phases 2 and 6, which then return, so a restart
      // through continue always begins with it at 0.
      int index = 0;

      while(true) {
         if (phase == 7) {
            phase = 0;
         }

         // Each entry hides all menus and removes the collected list screens first, so only one
         // phase's widgets are ever shown.
         this.state = phase;
         this.hideWindows();
         switch(this.state) {
         case 0:
            // First command set: the start buttons, plus the shortcut top panel centered at the
            // bottom of the screen if it is not already shown. Second set: the top panel is
            // disabled and the result panel is shown. This needs topPanel, which event 103
            // creates.
            if (this.fightMode) {
               this.openNormalWindow();
               if (this.topPanel != null && !this.topPanel.isShowing()) {
                  this.topPanel.reselect();
                  this.topPanel.popupAt(GameEngine.getInstance().getWidth() - this.topPanel.getWidth() >> 1, GameEngine.getInstance().getHeight() - this.topPanel.getHeight());
               }
            } else {
               this.topPanel.setEnabled(false);
               if (this.firstShow) {
                  this.firstShow = false;
                  this.resultPanel.popupCentered();
               } else {
                  this.resultPanel.popupAt(this.resultPanel.getPosX(), this.resultPanel.getPosY());
               }
            }

            if (this.infoPanel != null && !this.infoPanel.isShowing()) {
               this.infoPanel.reselect();
               this.infoPanel.popupAt(GameEngine.getInstance().getWidth() - this.infoPanel.getWidth(), GameEngine.getInstance().getHeight() >> 1);
            }
            break;
         case 1:
            this.showBattleWait();
            break;
         case 2:
            {
               // Items need an active battle; otherwise an alert is shown and the loop restarts in
               // phase 0.
               if (!this.battleState.isActive()) {
                  showAlert(Messages.translate("TouchBattleUI.25"));
                  phase = 0;
                  continue;
               }

               this.petListView.setItems(filterUsable(PropsManager.getInstance().bagItems, this.fightMode));
               this.state = 2;
               // The list panel is scaled from a 240x320 base. On a 480x640 root it becomes
               // 400x440, and its grid height is capped at two thirds of that, 293.
               ShortPoint size = new ShortPoint(ModeManager.getRootContainer().getWidth() * 200 / 240, ModeManager.getRootContainer().getHeight() * 220 / 320);
               this.listPanel.setSize(size);
               ShortPoint preferred = this.petListView.getPreferredSize();
               int maxHeight = this.listPanel.getHeight() * 2 / 3;
               if (preferred.cellY > maxHeight) {
                  preferred.cellY = (short)maxHeight;
                  this.listPanel.fillPreferredSize(preferred);
               }

               this.listPanel.setPos(ModeManager.getRootContainer().getWidth() - this.listPanel.getWidth() >> 1, ModeManager.getRootContainer().getHeight() - this.listPanel.getHeight() >> 1);
               this.showPopupLayer(this.listPanel);
               this.attachPanel(this.listPanel);
               this.petListView.isFocusedVisible();
               PropsBase[] items = this.petListView.getItems();

               for(; index < items.length; ++index) {
                  PropsBase item = items[index];
                  // Entries held 0 times or less are set to null in place, so later walks over
                  // getItems() must allow for empty slots.
                  if (item != null && item.getCount() <= 0) {
                     items[index] = null;
                  }
               }

               this.showMonsterDesc(this.petListView.getSelectedItem());
               break;
            }
         case 3:
            {
               if (this.fightMode) {
                  this.state = 3;
                  // The list is loaded lazily from the action queue and kept until refreshSlots
                  // rebuilds it at the next battle start (event 103).
                  if (this.teamMonsters.isEmpty()) {
                     this.battleState.loadRoles();
                     this.teamMonsters.addAll(this.battleState.getActionQueue());
                  }

                  this.populateList(this.teamMonsters);
                  this.refreshButtons(true);
                  // On screens up to 480x320 the layer fills the whole engine area. Otherwise it
                  // takes 180/240 of the width and 270/320 of the height, so a 480x640 root gives
                  // 360x540.
                  int width = (short)(ModeManager.getRootContainer().getWidth() * 180 / 240);
                  int height = (short)(ModeManager.getRootContainer().getHeight() * 270 / 320);
                  if (GameEngine.getInstance().getHeight() <= 320 && GameEngine.getInstance().getWidth() <= 480) {
                     width = GameEngine.getInstance().getWidth();
                     height = GameEngine.getInstance().getHeight();
                  }

                  this.battleLayer.setPaddingMin(width, height);
                  this.battleLayer.setPos(ModeManager.getRootContainer().getWidth() - width >> 1, ModeManager.getRootContainer().getHeight() - height >> 1);
                  this.battleLayer.setSize(width, height);
                  this.showPopupLayer(this.battleLayer);
                  this.attachPanel(this.battleLayer);
                  break;
               }

               // Second command set: the list comes from the attack queue and is checked against
               // the focus role. This branch always uses the scaled size.
               this.state = 3;
               if (this.monsterList.isEmpty()) {
                  this.battleState.loadPassives();
                  this.monsterList.addAll(this.battleState.getAttackQueue());
               }

               this.populateList(this.monsterList);
               this.refreshButtons(false);
               short width = (short)(ModeManager.getRootContainer().getWidth() * 180 / 240);
               short height = (short)(ModeManager.getRootContainer().getHeight() * 270 / 320);
               this.battleLayer.setPaddingMin(width, height);
               this.battleLayer.setPos(ModeManager.getRootContainer().getWidth() - width >> 1, ModeManager.getRootContainer().getHeight() - height >> 1);
               this.battleLayer.setSize(width, height);
               this.showPopupLayer(this.battleLayer);
               this.attachPanel(this.battleLayer);
               break;
            }
         case 4:
            // The alternate action needs isActiveAlt. It is sent as type 2 through startBattle for
            // the first set or through queueBattle for the second.
            if (!this.battleState.isActiveAlt()) {
               showAlert(Messages.translate("TouchBattleUI.8"));
               phase = 0;
               continue;
            }

            if (this.fightMode) {
               this.startBattle(2, 0L, 0);
               break;
            }

            this.queueBattle(2, 0L, 0);
            break;
         case 6:
            {
               // Only the first myPets.size() menu items are pets; the trailing back item is left
               // enabled. This needs myPets and the pet items, which only event 103's non-PvP,
               // non-watching branch builds.
               int count = this.myPets.size();

               for(; index < count; ++index) {
                  Component2 item = this.tabMenu.getItem(index);
                  Pet pet = (Pet)this.myPets.get(index);
                  item.setFocusable(BattleState.isPetUsable(pet));
               }

               this.tabMenu.popupCentered();
               break;
            }
         case 8:
            // When the battle is not ready, or there is no active pet, phase 0 is shown again with
            // an alert. With an active pet, battleMode 5 marks the target for event 100.
            if (!this.battleState.isBattleReady()) {
               this.setState((byte)0);
               showAlert(Messages.translate("TouchBattleUI.9"));
               break;
            }

            if (GameState.getGameState().getBagManager().getActivePet() != null) {
               this.battleMode = 5;
               if (!this.battleState.selectRoleByIndex((byte)0, false, 36028797018963968L)) {
                  showAlert(Messages.translate("TouchBattleUI.31"));
                  break;
               }

               this.startPanel.dismiss();
               break;
            }

            this.setState((byte)0);
            showAlert(Messages.translate("TouchBattleUI.10"));
            break;
         default:
            break;
         }

         // Every case except a restart leaves the loop after one pass.
         return;
      }
   }

   /**
    * Registering this as attach listener before adding the component lets detach and attach keep
    * the listeners set current. Index 0 under the "battle" key places it first among the root's
    * children.
    */
   private void attachPanel(Component2 component) {
      component.addAttachListener(this);
      ModeManager.getRootContainer().addChildAt(component, 0, "battle");
   }

   /**
    * Shows only the cancel panel once a command is out, and only when the action handler is idle
    * and the battle is local.
    */
   private void checkAndShowMenu() {
      if (!GameState.getGameState().getActionHandler().isBusy() && this.battleState.isLocalBattle()) {
         this.fightPanel.reselect();
         this.cancelButton.setState((byte)2);
         this.fightPanel.popupAtBottomRight();
         if (this.startPanel != null && this.startPanel.isShowing()) {
            this.startPanel.dismiss();
         }
      }
   }

   /**
    * Starts the 29-step wait. The dialog title is built by refreshTitle and then placed above the
    * top panel and left of the info panel, both of which event 103 creates.
    */
   private void showBattleWait() {
      if (!this.battleState.isRoundEnded()) {
         this.battleState.checkBattleState();
      }

      this.countdown = 29;
      this.refreshTitle();
      this.adjustPosition();
   }

   /**
    * The title joins the queued choice (looked up in teamMonsters) and, when there is a focus
    * role, the pending choice (looked up in monsterList) with "|", followed by the countdown. It
    * reads both triples from battleState rather than from this object's fields.
    */
   private void refreshTitle() {
      this.titleText = describeTarget(this.battleState.getState(), this.battleState.getQueuedId(), this.teamMonsters);
      if (this.battleState.getFocusRole() != null) {
         String pendingText = describeTarget(this.battleState.getPendingType(), this.battleState.getPendingId(), this.monsterList);
         String currentText = this.titleText;
         this.titleText = (new StringBuffer(String.valueOf(currentText))).append("|").append(pendingText).toString();
      }

      this.statusLabel.setTitle((new StringBuffer(String.valueOf(this.titleText))).append(Messages.translate("TouchBattleUI.18")).append(this.countdown).append(Messages.translate("TouchBattleUI.19")).toString());
      this.statusLabel.reselect();
   }

   /**
    * Dismisses every menu that is showing. It then removes from their parents every component
    * collected by detach, working on an array copy because removal can change the set.
    */
   private void hideWindows() {
      if (this.fightPanel != null && this.fightPanel.isShowing()) {
         this.fightPanel.dismiss();
      }

      if (this.tabMenu.isShowing()) {
         this.tabMenu.dismiss();
      }

      if (this.resultPanel.isShowing()) {
         this.resultPanel.dismiss();
      }

      if (this.startPanel.isShowing()) {
         this.startPanel.dismiss();
      }

      Object[] attached = this.listeners.toArray();

      for(int i = 0; i < attached.length; ++i) {
         Component2 component = (Component2)attached[i];
         component.getParent().removeChild(component);
      }

   }

   /**
    * Switches to the first command set and shows the start panel, centered the first time and at
    * its last position after that.
    */
   private void openNormalWindow() {
      this.fightMode = true;
      if (this.firstOpen) {
         this.firstOpen = false;
         this.startPanel.popupCentered();
      } else {
         this.startPanel.popupAt(this.startPanel.getPosX(), this.startPanel.getPosY());
      }

   }

   private void closeExitButton() {
      IconLabel button = this.exitButton;
      ModeManager.getRootContainer().removeChild(button);
   }

   /**
    * Cancels any selection in progress, closes everything and leaves no phase active.
    */
   private void cancelBattle() {
      if (this.battleState.isCommandPhase()) {
         this.battleState.cancelSelection();
      }

      this.hideWindows();
      this.state = -1;
   }

   /**
    * Asks for an escape target: type 8 for special roles, else 0, with battleMode 4 for event 100.
    * If no target is found, the view text and a dialog report it. Otherwise the menus close and
    * the cancel panel appears.
    */
   private void tryEscape() {
      this.battleMode = 4;
      int targetType = this.battleState.getCurrentRole().isSpecial() ? 8 : 0;
      if (!this.battleState.selectRoleByIndex((byte)targetType, false, 0L)) {
         if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug(Messages.translate("TouchBattleUI.36")).newLine();
         }

         String message = Messages.translate("TouchBattleUI.37");
         this.battleState.setViewText(message);
         GameClient.getInstance().createConnection(Messages.translate("TouchBattleUI.38"), message, Messages.translate("TouchBattleUI.39"), 0, (EngineListener)null, true);
      } else {
         this.hideWindows();
         this.checkAndShowMenu();
      }

   }

   /**
    * Starts targeting with the unit at selectedIndex, which event 100 later turns into an id
    * through getPetIdAt. A unit marked active for teammates targets the current role's id.
    * Otherwise special roles use type 8 and others 0. The status flags depend on fightMode.
    */
   private void selectCurrent() {
      this.battleMode = 0;
      this.showAnimPopup(this.battleLayer);
      boolean buffable = BattleState.canBeBuffed((UnitStats)this.currentPets.get(this.selectedIndex));
      boolean teamerUsable = BattleState.isUnitActive((UnitStats)this.currentPets.get(this.selectedIndex));
      this.currentPets.get(this.selectedIndex);
      BattleState.clearTargetSelection();
      byte targetType = teamerUsable ? this.battleState.getCurrentRole().getId() : this.battleState.getCurrentRole().isSpecial() ? (byte)8 : (byte)0;
      if (!this.battleState.selectRoleByIndex(targetType, buffable, BattleState.buildStatusFlags((UnitStats)this.currentPets.get(this.selectedIndex), this.fightMode))) {
         if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug((new StringBuffer(String.valueOf(Messages.translate("TouchBattleUI.40")))).append(buffable).append("\ncanUseToTeamer=").append(teamerUsable).append("\nallSelected=false").toString()).newLine();
         }

         UnitStats stats = (UnitStats)this.currentPets.get(this.selectedIndex);
         String message = new StringBuffer(String.valueOf(Messages.translate("TouchBattleUI.43"))).append(stats.getDisplayName()).append(Messages.translate("TouchBattleUI.44")).toString();
         this.battleState.setViewText(message);
         GameClient.getInstance().createConnection(Messages.translate("TouchBattleUI.45"), message, Messages.translate("TouchBattleUI.46"), 0, (EngineListener)null, true);
      }

   }

   /**
    * Always sends both triples; whichever was not set this round keeps its earlier values, as
    * copied at event 103.
    */
   private void sendBattleRequest() {
      this.battleState.setBattleState(this.queuedType, this.queuedId, this.queuedIndex, this.pendingType, this.pendingId, this.pendingIndex);
   }

   /**
    * Places the wait dialog bottom-right, shifted up by the top panel's height and left by the
    * info panel's width.
    */
   private void adjustPosition() {
      this.moveOverlay(-this.topPanel.getHeight(), -this.infoPanel.getWidth());
   }

   /**
    * Starts a unit command by id, as an outside caller would. The unit is searched for in the list
    * for the current command set. Units with a non-zero version are refused, as are units whose
    * stat value exceeds the current role's MP: a value of 12 with 10 MP is refused. State 7 is set
    * before targeting; a later runPhase maps it to phase 0.
    */
   public final void selectPet(int petId) {
      if (this.canBattle) {
         if (this.fightMode) {
            this.currentPets = this.teamMonsters;
         } else {
            this.currentPets = this.monsterList;
         }

         int size = this.currentPets.size();
         this.selectedIndex = -1;
         int i = 0;

         while(i < size) {
            UnitStats stats = (UnitStats)this.currentPets.get(i);
            if (stats.getMaxHp() != petId) {
               ++i;
               continue;
            }

            if (stats.version != 0) {
               showAlert((new StringBuffer(String.valueOf(Messages.translate("TouchBattleUI.49")))).append(stats.getDisplayName()).append(Messages.translate("TouchBattleUI.50")).toString());
               return;
            }

            int available = this.battleState.getCurrentRole().getMp();
            if (this.battleState.getUnitStatValue(stats) > available) {
               showAlert(Messages.translate("TouchBattleUI.51"));
               return;
            }

            this.selectedIndex = i;
            break;
         }

         if (this.selectedIndex == -1) {
            showAlert((new StringBuffer(String.valueOf(Messages.translate("TouchBattleUI.52")))).append(petId).append(Messages.translate("TouchBattleUI.53")).toString());
            return;
         }

         this.battleMode = 0;
         this.hideWindows();
         this.state = 7;
         this.selectCurrent();
         return;
      }

      showAlert(Messages.translate("TouchBattleUI.48"));
   }

   /**
    * Anchors the wait dialog to the bottom-right corner plus offsets. With a 240x320 root, a
    * 100x40 dialog and offsets -30 and -37, it pops at (103, 250).
    */
   public final void moveOverlay(int offsetY, int offsetX) {
      int rootWidth = ModeManager.getRootContainer().getWidth();
      int rootHeight = ModeManager.getRootContainer().getHeight();
      int x = rootWidth - this.statusLabel.getWidth() + offsetX;
      int y = rootHeight - this.statusLabel.getHeight() + offsetY;
      this.statusLabel.popupAt(x, y);
   }

   /**
    * Starts an item command by createTime. It needs an active battle and canBattle. The bag is
    * filtered the same way as the item list. If no item matches, found is null and startItemBattle
    * shows its alert.
    */
   public final void selectMonsterById(long createTime) {
      if (!this.battleState.isActive()) {
         showAlert(Messages.translate("TouchBattleUI.54"));
      } else {
         if (this.canBattle) {
            this.petListView.setItems(filterUsable(PropsManager.getInstance().bagItems, this.fightMode));
            PropsBase[] items = this.petListView.getItems();
            int i = 0;
            PropsBase found;

            while(true) {
               if (i >= items.length) {
                  found = null;
                  break;
               }

               found = items[i];
               if (found.getCreateTime() == createTime) {
                  break;
               }

               ++i;
            }

            this.hideWindows();
            this.state = 7;
            this.startItemBattle(found);
            return;
         }

         showAlert(Messages.translate("TouchBattleUI.55"));
      }

   }

   /**
    * Removes the component from the collected set, so hideWindows will no longer remove it.
    */
   @Override
   public final void attach(Component2 component) {
      int index = this.listeners.indexOf(component);
      if (index >= 0) {
         this.listeners.removeAt(index);
      }

   }

   @Override
   public final void attachWithBounds(Component2 component, int x, int y, int width, int height) {
   }

   /**
    * Returns false during a command phase and true otherwise.
    */
   @Override
   public final boolean isPressed(byte key) {
      boolean handled = true;
      if (this.battleState.isCommandPhase()) {
         handled = false;
      } else if (this.modal) {
      }

      return handled;
   }

   /**
    * Returns true only while an animation is running outside a command phase.
    */
   @Override
   public final boolean processKeys(KeyState keyState, int key) {
      return !this.battleState.isCommandPhase() && this.modal;
   }

   /**
    * Dispatches task callbacks by identity against the stored holders. The close listener enters
    * the stored phase. The login listener replays a press of key 14 through isReleased and isHeld.
    * The open listeners clear modal. The timeout listener runs one countdown tick while the round
    * is still going. The return is always false.
    */
   @Override
   public final boolean execute(StateHolder holder) {
      if (holder == this.closeListener) {
         this.modal = false;
         this.runPhase(this.pendingAction);
         this.pendingAction = -1;
      } else if (holder == this.loginListener) {
         this.isReleased((byte)14);
         this.isHeld((byte)14);
      } else if (holder == this.popupListener) {
         this.modal = false;
         this.popupLayer = null;
      } else if (holder == this.startListener) {
         this.modal = false;
         this.startLayer = null;
      } else if (holder == this.timeoutListener && !this.battleState.isRoundEnded()) {
         --this.countdown;
         if (this.countdown <= 0) {
            this.okButton.fireAction();
         }

         this.refreshTitle();
         this.battleState.checkBattleState();
      }

      return false;
   }

   /**
    * battleState events drive the battle's lifecycle. Everything else is widget input, matched
    * partly by source and partly by action id alone. Widget input is reported as handled unless it
    * falls through the OK-button, cancel-button or command-menu checks. battleState events are
    * never reported as handled.
    */
   @Override
   public final boolean onEngineEvent(Object source, int event) {
      boolean handled = false;
      if (source == this.battleState) {
         // Event 100 turns the selected target into a command using battleMode. A pending rename
         // takes priority. In the first set, modes 1, 0, 4 and 5 go through startBattle as types
         // 1, 0, 3 and 5. In the second set, modes 1, 0 and 4 go through queueBattle; mode 5 is
         // ignored there.
         if (event == 100) {
            byte target = this.battleState.getSelectedRole().getId();
            this.fightPanel.dismiss();
            if (this.loginPending) {
               this.loginPending = false;
               this.battleState.getRoleAt(target).setName(this.loginName);
               if (!this.battleState.isRoundEnded()) {
                  this.runPhase((byte)0);
               }
            } else if (this.fightMode) {
               if (this.battleMode == 1) {
                  this.state = -1;
                  this.startBattle(1, this.itemId, target);
               } else if (this.battleMode == 0) {
                  this.state = -1;
                  this.startBattle(0, (long)this.getPetIdAt(this.selectedIndex), target);
               } else if (this.battleMode == 4) {
                  this.state = -1;
                  this.startBattle(3, 0L, target);
               } else if (this.battleMode == 5) {
                  this.state = -1;
                  this.startBattle(5, 0L, target);
               }
            } else if (this.battleMode == 1) {
               this.state = -1;
               this.queueBattle(1, this.itemId, target);
            } else if (this.battleMode == 0) {
               this.state = -1;
               this.queueBattle(0, (long)this.getPetIdAt(this.selectedIndex), target);
            } else if (this.battleMode == 4) {
               this.state = -1;
               this.queueBattle(3, 0L, target);
            }
         } else if (event == 108) {
            this.checkAndShowMenu();
         } else if (event == 101) {
            if (this.loginPending) {
               this.loginPending = false;
               if (this.cancelButton != null && this.cancelButton.isShowing()) {
                  this.fightPanel.dismiss();
               }

               this.runPhase(this.state);
            } else if (this.state == 8) {
               this.runPhase((byte)0);
            } else {
               this.runPhase(this.state);
            }
         } else if (event == 103) {
            this.refreshSlots();
            this.queuedType = this.battleState.getState();
            this.queuedIndex = this.battleState.getQueuedIndex();
            this.queuedId = this.battleState.getQueuedId();
            this.pendingType = this.battleState.getPendingType();
            this.pendingIndex = this.battleState.getPendingIndex();
            this.pendingId = this.battleState.getPendingId();
            this.refreshTitle();
            if (this.infoLabel == null) {
               this.infoLabel = new InfoPanel();
               this.infoLabel.setStyle((byte)0);
               this.infoLabel.hideBorder();
               this.infoLabel.setBackgroundImage(ResourceManager.getInstance().getImage(1369256493), 39, 15);
               this.infoLabel.setMode((byte)1);
               this.infoLabel.setProgress(10, this.battleState.getRoundTime());
               this.infoLabel.setSize(this.infoLabel.getPreferredSize());
            }

            ComponentContainer root = ModeManager.getRootContainer();
            // The bout label is centered horizontally 40 pixels below the top. Its image index is
            // set from getBoutCount on creation and then from getCountdown on every event 103.
            if (this.boutLabel == null) {
               this.boutLabel = new InfoPanel();
               this.boutLabel.setStyle((byte)2);
               this.boutLabel.setImageIndex(this.battleState.getBoutCount());
               this.boutLabel.setSize(this.boutLabel.getPreferredSize());
               this.boutLabel.setPos(root.getWidth() - this.boutLabel.getWidth() >> 1, 40);
            }

            this.boutLabel.setImageIndex(this.battleState.getCountdown());
            if (this.topPanel == null) {
               this.topPanel = new PopupPanel();
               this.topPanel.setContainerHandler(new BorderLayout());
               this.topPanel.setPaused(false);
               this.topPanel.setMenuEnabled(false);
               this.topPanel.setAutoPopup(false);
               ItemSlotGrid slotTable = ShortcutUI.getInstance().getSlotTable();
               this.topPanel.addChild(slotTable);
            }

            this.topPanel.reselect();
            this.topPanel.centerPopup();
            // Three icon buttons cut from the slide-toggle sheet: 20005 ends the battle, 20006
            // opens the bag, 20007 opens the command menu.
            if (this.infoPanel == null) {
               this.infoPanel = new PopupPanel();
               this.infoPanel.setContainerHandler(new BoxLayout());
               this.infoPanel.setPaused(false);
               this.infoPanel.setMenuEnabled(false);
               this.infoPanel.setAutoPopup(false);
               if (SlideToggle.trackImage == null) {
                  SlideToggle.trackImage = MainPanel.loadImage(-639733154);
               }

               IconLabel endButton = new IconLabel();
               endButton.setActive(false);
               endButton.setActionId(20005);
               endButton.setIconBounds(SlideToggle.trackImage, 504, 0, 36, 43);
               endButton.setListener(this);
               this.infoPanel.addChild(endButton);
               IconLabel useButton = new IconLabel();
               useButton.setActionId(20006);
               useButton.setActive(false);
               useButton.setListener(this);
               useButton.setIconBounds(SlideToggle.trackImage, 434, 0, 37, 43);
               this.infoPanel.addChild(useButton);
               IconLabel menuButton = new IconLabel();
               menuButton.setActionId(20007);
               menuButton.setActive(false);
               menuButton.setListener(this);
               menuButton.setIconBounds(SlideToggle.trackImage, 576, 0, 37, 43);
               this.infoPanel.addChild(menuButton);
            }

            this.infoPanel.reselect();
            this.infoPanel.popupAtRightCenter();
            this.infoLabel.setPos(root.getWidth() - this.infoLabel.getWidth() - 10, 0);
            this.boutLabel.setEnabled(this.battleState.isLocalBattle());
            root.addChild(this.boutLabel);
            root.addChild(this.infoLabel);
            // While a battle is shown, this object takes over the tooltip listener slot; event 109
            // puts the saved one back.
            this.savedLayer = ModeManager.getTooltipListener();
            ModeManager.setTooltipListener(this);
            if (this.battleState.isLocalBattle()) {
               GameClient.getInstance().addWidget(GameSession.getInstance().getMainRole());
            }

            // Watchers get a button (20002) that moves to the next role. PvP battles get one
            // (20003) that releases caches. Other battles rebuild the pet menu from the bag's
            // pets.
            if (this.battleState.isWatching()) {
               this.messagePanel = new PopupPanel();
               this.messagePanel.setPaused(false);
               this.messagePanel.setAutoPopup(false);
               this.messagePanel.setMenuEnabled(false);
               this.messagePanel.setContainerHandler(new BoxLayout());
               this.messageButton = new IconLabel(Messages.translate("TouchBattleUI.58"));
               this.messageButton.setListener(this);
               this.messageButton.setActionId(20002);
               this.messageButton.setComponentId(18);
               this.messagePanel.addChild(this.messageButton);
               this.messagePanel.reselect();
               this.messagePanel.popupAtBottomRight();
               this.messageButton.isFocusedVisible();
            } else if (!this.battleState.isPvp()) {
               this.myPets = new ArrayBackedList();
               this.myPets.addAll(GameState.getGameState().getBagManager().getPets());
               this.tabMenu.removeAllItems();
               int count = this.myPets.size();

               for(int i = 0; i < count; ++i) {
                  // Each item id is pet.skin + 1 combined with 1000000. The low bits of 1000000
                  // are zero, so for skin 2 the id is 1000003, and the tab-menu handler masks it
                  // back to 3 and subtracts 1.
                  Pet pet = (Pet)this.myPets.get(i);
                  // Pet entries carry their index + 1 flagged with 1000000 (0xf4240).
                  this.tabMenu.addItem(new StringBuffer(String.valueOf(pet.getName())).append(" lv.").append(pet.getKind2()).toString(), null, pet.skin + 1 | 0xf4240);
               }

               // The last item returns to phase 0.
               this.tabMenu.addItem(Messages.translate("TouchBattleUI.61"), null, 1000100);
               this.tabMenu.reselect();
            } else {
               this.failPanel = new PopupPanel();
               this.failPanel.setPaused(false);
               this.failPanel.setAutoPopup(false);
               this.failPanel.setMenuEnabled(false);
               this.failPanel.setContainerHandler(new BoxLayout());
               this.failButton = new IconLabel(Messages.translate("TouchBattleUI.59"));
               this.failButton.setListener(this);
               this.failButton.setActionId(20003);
               this.failButton.setComponentId(18);
               this.failPanel.addChild(this.failButton);
               this.failPanel.reselect();
               this.failPanel.popupAtBottomRight();
               this.failButton.isFocusedVisible();
            }

            // A wait still running from earlier is moved to clear the new top and info panels.
            if (this.isCountingDown()) {
               this.adjustPosition();
            }
         } else if (event == 102) {
            this.updateBoutTimer(this.battleState.getCountdown());
            System.out.println((new StringBuffer("state.getBoutTime():")).append(this.battleState.getCountdown()).toString());
         } else if (event == 104) {
            this.fightMode = true;
            if (this.infoLabel != null) {
               this.infoLabel.setProgress(this.battleState.getRoundIndex(), this.battleState.getRoundTime());
            }

            if (this.battleState.isLocalBattle()) {
               // Both roles must be locked: a locked current role with an unlocked focus role
               // gives false.
               this.forceBattle = this.battleState.getCurrentRole().isLocked();
               if (this.forceBattle) {
                  BattleRole focusRole = this.battleState.getFocusRole();
                  if (focusRole != null) {
                     this.forceBattle = focusRole.isLocked();
                  }
               }

               if (GameState.getGameState().getActionHandler().isBusy()) {
                  GameState.getGameState().getActionHandler().resetTargets();
               } else if (this.isCountingDown()) {
                  int delay;
                  // The countdown tick uses longDelay only on round 1 of a battle that is ready.
                  // With the delay at zero, the tick runs at once here instead of being queued.
                  if (this.battleState.isBattleReady() && this.battleState.getRoundIndex() == 1) {
                     delay = longDelay;
                  } else {
                     delay = TouchBattleUI.defaultDelay;
                  }

                  this.timeoutListener = TaskQueue.obtainTask(this, delay);
                  if (delay > 0) {
                     this.battleState.getRoundManager().submit(this.timeoutListener);
                  } else {
                     this.execute(this.timeoutListener);
                  }
               } else if (this.forceBattle) {
                  this.setState((byte)0);
                  this.timeoutListener = TaskQueue.obtainTask(this, 6000);
                  this.battleState.getRoundManager().submit(this.timeoutListener);
               } else if (this.firstTimeout) {
                  this.firstTimeout = false;
                  if (GameSession.getInstance().getMainRole().getLevel() < 10) {
                     this.battleState.roundIndex = 0;
                     this.battleState.battleGroupId = 10000L;
                     this.onEngineEvent((Object)null, 900007);
                  } else {
                     this.setState((byte)0);
                  }
               } else {
                  this.setState((byte)0);
               }

               this.canBattle = true;
            } else {
               this.canBattle = false;
            }
         } else if (event == 105) {
            this.updateBoutTimer(0);
            this.canBattle = false;
         } else if (event == 109) {
            ComponentContainer root = ModeManager.getRootContainer();
            root.removeChild(this.boutLabel);
            root.removeChild(this.infoLabel);
            // The panels event 103 popped, and the wait panel, close with the battle.
            this.topPanel.dismiss();
            this.infoPanel.dismiss();
            this.statusLabel.dismiss();
            if (this.messagePanel != null) {
               this.messagePanel.dismiss();
            }

            if (this.failPanel != null) {
               this.failPanel.dismiss();
            }

            ModeManager.setTooltipListener(this.savedLayer);
            if (this.isCountingDown() && this.timeoutListener != null) {
               this.timeoutListener.stopIfRunning();
               this.timeoutListener = null;
            }
         } else if (event == 112) {
            this.runPhase((byte)-1);
            this.canBattle = false;
         } else if (event == 110) {
            this.cancelBattle();
            if (this.exitButton == null) {
               this.exitButton = new IconLabel();
               this.exitButton.setActionId(20008);
               this.exitButton.setListener(this);
               this.exitButton.setText(Messages.translate("TouchBattleUI.30"));
               this.exitButton.setComponentId(31);
            }

            this.exitButton.setSize(this.exitButton.getPreferredSize());
            this.exitButton.setPos(ModeManager.getRootContainer().getWidth() - this.exitButton.getWidth() >> 1, ModeManager.getRootContainer().getHeight() - this.topPanel.getHeight() - this.exitButton.getHeight());
            this.attachPanel(this.exitButton);
         } else if (event == 111) {
            this.closeExitButton();
         } else if (event == 114) {
            this.cancelBattle();
         } else if (event == 121) {
            this.monsterList.clear();
            this.monsterList.addAll(this.battleState.getAttackQueue());
         }
      } else {
         // OK on the wait dialog stops a running timeout and returns to phase 0. In every case it
         // then closes the dialog and zeroes the countdown, so isCountingDown becomes false.
         if (source == this.okButton) {
            if (event == 20001) {
               if (this.timeoutListener != null && this.timeoutListener.isRunning()) {
                  this.timeoutListener.stopIfRunning();
                  this.setState((byte)0);
               }

               this.resetTimer();
               return true;
            }
         } else {
            // Item grid: 8193 uses the selected item, 8192 refreshes the description, and 8194
            // acts as a press of key 14, which closes the list in phase 2.
            if (source == this.petListView) {
               if (event == 8193) {
                  this.startItemBattle(this.petListView.getSelectedItem());
               } else if (event == 8192) {
                  this.showMonsterDesc(this.petListView.getSelectedItem());
               } else if (event == 8194) {
                  this.isReleased((byte)14);
               }

               return true;
            }

            // Cancel during a command phase cancels the selection. Otherwise it queues the login
            // listener, whose run replays key 14 through isReleased and isHeld.
            if (source == this.cancelButton) {
               if (event == 20004) {
                  if (this.battleState.isCommandPhase()) {
                     this.battleState.cancelSelection();
                     return true;
                  }

                  this.loginListener = new StateHolder(this, 0);
                  TaskQueue.getGameQueue().submit(this.loginListener);
                  return true;
               }
            } else if (event == 910004) {
               this.resultPanel.dismiss();
               this.queueBattle(4, 0L, 0);
            } else if (event == 910003) {
               this.resultPanel.dismiss();
               this.runPhase((byte)2);
            } else if (event == 910001) {
               this.resultPanel.dismiss();
               this.tryEscape();
            } else if (event == 910006) {
               this.resultPanel.dismiss();
               this.runPhase((byte)4);
            } else if (event == 910002) {
               this.resultPanel.dismiss();
               this.runPhase((byte)3);
            } else if (event == 910007) {
               this.resultPanel.dismiss();
               this.openNormalWindow();
            } else if (source == this.tabMenu) {
               if (1000100 == event) {
                  this.runPhase((byte)0);
               } else if ((~0xf4240 & event) != 0) {
                  this.startBattle(6, (long)((~0xf4240 & event) - 1), 0);
               }
            } else if (event == 900005) {
               this.runPhase((byte)8);
            } else if (event == 900004) {
               this.startPanel.dismiss();
               this.startBattle(4, 0L, 0);
            } else if (event == 900003) {
               this.startPanel.dismiss();
               this.runPhase((byte)2);
            } else if (event == 900001) {
               this.startPanel.dismiss();
               this.tryEscape();
            } else if (event == 900006) {
               this.startPanel.dismiss();
               this.runPhase((byte)4);
            } else if (event == 900002) {
               this.startPanel.dismiss();
               this.runPhase((byte)3);
            } else if (event == 900007) {
               this.startPanel.dismiss();
               this.showBattleWait();
            } else if (event == 1000000) {
               this.startPanel.dismiss();
               this.runPhase((byte)6);
            } else {
               // Command menu: 30001 opens the text entry dialog when the field does not take the
               // input itself. Phrase ids have bit 24 set, so 0x1000001 masks to 1 and selects
               // battleTexts[0] as the rename. The menu labels come from battleTextsAlt.
               if (source == this.commandMenu) {
                  if (event == 30001) {
                     if (!this.helpPanel.handleInput()) {
                        this.helpMenu.popupCentered();
                     }
                  } else if ((0x1000000 & event) != 0) {
                     this.requestLogin(BattleState.battleTexts[(0xfeffffff & event) - 1]);
                  }

                  return true;
               }

               // The command menu's close item sends 30004 as its own source, so it is matched
               // here after the source check. It returns to phase 0 unless the round has ended.
               if (event == 30004) {
                  if (!this.battleState.isRoundEnded()) {
                     this.runPhase((byte)0);
                  }

                  this.commandMenu.dismiss();
               } else {
                  if (source == this.helpPanel) {
                     if (event == 999988881) {
                        this.requestLogin(this.helpPanel.getText());
                     }

                     return true;
                  }

                  // Options of the text dialog are all consumed; only 30002 submits the field's
                  // text as a rename.
                  if (this.helpMenu != null && this.helpMenu.containsOption(source)) {
                     if (event == 30002) {
                        this.requestLogin(this.helpPanel.getText());
                     }

                     return true;
                  }

                  // Ids 3, 5 and 2 go through setState as actions 1, 5 and 3. Ids 1002 and 1004
                  // are consumed without action.
                  if (event == 3) {
                     this.setState((byte)1);
                  } else if (event == 20008) {
                     this.battleState.skipAnimation();
                     this.closeExitButton();
                  } else if (event == 5) {
                     this.setState((byte)5);
                  } else if (event == 2) {
                     this.setState((byte)3);
                  } else if (event == 1001) {
                     // A unit label's child index is its index in currentPets, from populateList's
                     // ordering.
                     Component2 component = (Component2)source;
                     this.selectedIndex = this.petList.indexOfChild(component);
                     this.selectCurrent();
                  } else if (event != 1002) {
                     if (event == 1003) {
                        this.selectCurrent();
                     } else if (event != 1004) {
                        if (event == 20002 && source == this.messageButton) {
                           this.battleState.selectNextRole();
                        } else if (event == 20003 && source == this.failButton) {
                           BattleState.releaseCaches();
                        } else if (event == 1006) {
                           this.showResultPopup(this.battleLayer);
                        } else if (event == 1005) {
                           this.showResultPopup(this.listPanel);
                        } else if (event == 20005) {
                           if (this.battleState != null) {
                              this.battleState.forceEnd();
                           }
                        } else if (event == 20006) {
                           GameClient.getInstance().openBag();
                        } else if (event == 20007) {
                           this.buildCommandMenu();
                        }
                     }
                  }
               }
            }
         }

         handled = true;
      }

      return handled;
   }

   /**
    * Closes the wait dialog and zeroes the countdown, which ends counting down for every check
    * through isCountingDown.
    */
   public final void resetTimer() {
      this.statusLabel.dismiss();
      this.countdown = 0;
   }

   /**
    * Adds the component to the set that hideWindows removes, at most once.
    */
   @Override
   public final void detach(Component2 component) {
      if (!this.listeners.contains(component)) {
         this.listeners.addLast(component);
      }

   }

   @Override
   public final void detachWithBounds(Component2 component, int x, int y, int width, int height) {
   }

   /**
    * Release of key 14 while the wait, fail, cancel or message panel shows is consumed without
    * action here, since isHeld fires those buttons. Otherwise the key passes through during a
    * command phase, during an animation, or when commands are refused. Key 14 fires OK while
    * counting down, opens the start panel from phase 0 in the second set, and closes the list in
    * phases 2 and 3.
    */
   @Override
   public final boolean isReleased(byte key) {
      boolean handled = true;
      if ((!this.statusLabel.isShowing() || key != 14) && (this.failPanel == null || !this.failPanel.isShowing() || key != 14) && (this.fightPanel == null || !this.fightPanel.isShowing() || key != 14) && (this.messagePanel == null || !this.messagePanel.isShowing() || key != 14)) {
         if (this.battleState.isCommandPhase()) {
            handled = false;
         } else if (this.modal) {
            handled = false;
         } else if (!this.canBattle) {
            handled = false;
         } else if (this.isCountingDown() && key == 14) {
            this.okButton.fireAction();
         } else if (this.state == 0) {
            if (key == 14) {
               if (!this.fightMode) {
                  this.openNormalWindow();
               }
            } else {
               handled = false;
            }
         } else if (this.state == 2) {
            if (key != 15 && key == 14) {
               this.showResultPopup(this.listPanel);
            } else {
               handled = false;
            }
         } else if (this.state == 3) {
            if (key != 15 && key == 14) {
               this.showResultPopup(this.battleLayer);
            } else {
               handled = false;
            }
         } else {
            handled = false;
         }
      }

      return handled;
   }

   /**
    * Despite its name, it requests an escape target once commands are allowed.
    */
   public final void startFight() {
      if (!this.canBattle) {
         showAlert(Messages.translate("TouchBattleUI.47"));
      } else {
         this.tryEscape();
      }

   }

   /**
    * When a unit label becomes visible, it shows that unit's description, using the label's child
    * index into currentPets.
    */
   @Override
   public final void show(Component2 component) {
      if (component.getParent() == this.petList) {
         int index = this.petList.indexOfChild(component);
         this.showUnitDesc((UnitStats)this.currentPets.get(index));
      }

   }

   /**
    * Holding key 14 fires the button of the first showing panel, checked in order: wait OK, fail,
    * cancel, message. Otherwise the key is consumed unless a command phase, refused commands or an
    * animation lets it pass.
    */
   @Override
   public final boolean isHeld(byte key) {
      boolean handled = true;
      if (this.statusLabel.isShowing() && key == 14) {
         this.okButton.fireAction();
      } else if (this.failPanel != null && this.failPanel.isShowing() && key == 14) {
         this.failButton.fireAction();
      } else if (this.fightPanel != null && this.fightPanel.isShowing() && key == 14) {
         this.cancelButton.fireAction();
      } else if (this.messagePanel != null && this.messagePanel.isShowing() && key == 14) {
         this.messageButton.fireAction();
      } else if (this.battleState.isCommandPhase()) {
         handled = false;
      } else if (!this.canBattle) {
         handled = false;
      } else if (this.modal) {
         handled = false;
      }

      return handled;
   }

   /**
    * Recreates both unit lists from battleState's queues and drops the unit labels. Later phase-3
    * entries reuse these lists, and they must exist before runPhase(3), selectPet or refreshTitle
    * use them.
    */
   public final void refreshSlots() {
      ArrayBackedList actionQueue = this.battleState.getActionQueue();
      if (this.teamMonsters == null) {
         this.teamMonsters = new ArrayBackedList();
      } else {
         this.teamMonsters.clear();
      }

      this.petList.removeAllChildren();
      this.teamMonsters.addAll(actionQueue);
      if (this.monsterList == null) {
         this.monsterList = new ArrayBackedList();
      } else {
         this.monsterList.clear();
      }

      ArrayBackedList attackQueue = this.battleState.getAttackQueue();
      this.monsterList.addAll(attackQueue);
   }

   @Override
   public final void hide(Component2 component) {
   }

   /**
    * Counting down means the countdown is above zero; resetTimer and the last tick both end it.
    */
   public final boolean isCountingDown() {
      return this.countdown > 0;
   }

   /**
    * Builds the command menu once, with a phrase item for each battleTextsAlt entry, a text-entry
    * item (30001) and a close item (30004). The text dialog holds a multi-tap field with options
    * 30002 and 30003. Every call then pops the menu centered; closeOnAction is off, so it stays
    * open until 30004.
    */
   public final void buildCommandMenu() {
      int index = 0;
      if (!this.menuBuilt) {
         this.menuBuilt = true;
         this.commandMenu = new MenuBar((byte)0);
         this.commandMenu.setCloseOnAction(false);
         this.commandMenu.setPaused(false);
         this.commandMenu.setSuppressKeys(false);
         this.commandMenu.setListener(this);
         this.commandMenu.getCloseItem().setListener(this);
         this.commandMenu.getCloseItem().setActionId(30004);

         // Phrase entries carry their index + 1 flagged with 0x1000000.
         for(; index < BattleState.battleTextsAlt.length; ++index) {
            this.commandMenu.addItem(BattleState.battleTextsAlt[index], null, 0x1000000 | index + 1);
         }

         this.commandMenu.addItem(Messages.translate("TouchBattleUI.62"), null, 30001);
         this.helpMenu = new OptionDialog();
         this.helpMenu.setListener(this);
         this.helpMenu.getBody().removeAllChildren();
         this.helpPanel = MultiTapTextField.create();
         this.helpMenu.getBody().addChild(this.helpPanel);
         this.helpMenu.addOption(Messages.translate("TouchBattleUI.63"), 30002);
         this.helpMenu.addOption(Messages.translate("TouchBattleUI.64"), 30003);
         this.commandMenu.reselect();
         this.helpMenu.reselect();
      }

      this.commandMenu.popupCentered();
   }
}
