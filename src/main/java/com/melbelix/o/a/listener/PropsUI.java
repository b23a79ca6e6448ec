/*
 * Builds and runs the bag dialog: a left column with the main role's board and three progress
 * bars, twelve equipment slot buttons in two rows of six, a bag item grid with a used/total count,
 * and a body row of four stat labels. Taps on slots and bag items arrive through onEngineEvent and
 * show. These record whether an equipment slot (selectionKind 1 with selectedIndex) or a bag item
 * (selectionKind 2) was picked, then open an info popup or a MenuBar whose entry ids come back
 * into onEngineEvent as actions for the PropsManager. PropsListener callbacks from the manager
 * redraw the slots, bars and counts; detach registers the panel for them and attach removes it.
 * The info popup is hidden again by a queued StateHolder task, and while a picker window is set
 * the bag grid's taps go to it instead.
 */
package com.melbelix.o.a.listener;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsListener;
import com.melbelix.props.PropsManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.GameBoard;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.alveza.EngineListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ImageView2;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.Point2;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * Singleton dialog reached through getInstance. It is the listener of its own slot buttons, item
 * grid, popup menus and sort button, so every action id they send is handled in onEngineEvent, and
 * the slot buttons also report to show through VisibilityListener.
 */
public final class PropsUI extends DialogPanel implements PropsListener, VisibilityListener {
   
   /**
    * Built lazily by getInstance and cleared by resetInstance.
    */
   private static PropsUI instance = null;
   
   private GameBoard        statusPanel   = null;
   /**
    * Twelve equipment slot buttons; index i matches equipment[i] of the main role and the button's
    * action id 20000 + i.
    */
   private IconLabel[]      slotButtons   = null;
   private ComponentContainer          slotPanel    = null;
   private ItemGrid         itemList      = null;
   
   private InfoPanel      labelHp      = null;
   private InfoPanel       labelMp      = null;
   private InfoPanel       labelAttack      = null;
   private IconLabel         leftText       = null;
   private IconLabel         centerText    = null;
   private IconLabel         rightText     = null;
   
   /**
    * Taken from GameState once in the constructor; detach adds this panel as its listener and
    * attach removes it again.
    */
   private PropsManager     itemManager   = null;
   /**
    * Index of the equipment slot last tapped, or -1 when none is selected or the tapped slot was
    * empty.
    */
   private int              selectedIndex = -1;
   
   private InfoPanel     hpBar         = null;
   private InfoPanel     mpBar         = null;
   private InfoPanel     expBar       = null;
   /**
    * 1 after show selected an equipment slot, 2 after case 8192 showed a bag item; cases 100 and
    * 101 act on the equipment slot only while it is 1.
    */
   private int              selectionKind = 1;
   private boolean          active        = false;
   private MenuBar    popupMenu     = null;
   private IconLabel      goldLabel     = null;
   private PopupPanel infoWindow    = null;
   /**
    * Point the info popup is placed from; each caller sets it just before showInfo, from the
    * dialog's width and a fixed or grid-derived y.
    */
   private int              anchorX       = 0;
   private int              anchorY       = 0;
   /**
    * Pending hide timer of the info popup; replaced on each showInfo and stopped when new content
    * or a use result arrives while the popup shows.
    */
   private StateHolder task        = null;
   
   /**
    * Handed to every new StateHolder in showInfo as the action it runs.
    */
   private TaskAction   listener      = new PayActionListener(this);
   /**
    * A window picking an item from the bag (TouchRobotUI), set by addListener until reset. It hears
    * 26 when a bag item is tapped and 27 when one is chosen, instead of the bag's own info and menu.
    */
   private EngineListener picker = null;
   /**
    * Fourth stat label, placed in the body grid after the attack label and fed by refreshCounts.
    */
   private InfoPanel   labelDefense;
   
   public PropsUI() {
      super();
      
      // Read only here, so a panel stays bound to this manager until resetInstance and getInstance
      // build a new one.
      this.itemManager = GameState.getGameState().getItemManager();
      
      this.setTitle(Messages.translate("PropsUI.0"));
      
      this.getLeftButton().setText(Messages.translate("PropsUI.1"));
      
      this.getRightButton().setText(Messages.translate("PropsUI.2"));
      
      this.getPrevArrow().setAllStateIcons(null);
      
      this.getContentPanel().setBorder(new Frame(10, 10, 1, 10));
      
      // The content panel ends up holding one contentBase: westPanel on the left, and downPanel
      // with the slot rows above the bag grid on the right.
      final BorderLayout border2 = new BorderLayout();
      border2.setVerticalGap(3);
      this.getContentPanel().setContainerHandler(border2);
      
      final ComponentContainer topPanel = new ComponentContainer();
      topPanel.setBorder(new Frame(5, 0, 2, 0));
      topPanel.setContainerHandler(new BorderLayout());
      
      final ComponentContainer westPanel = new ComponentContainer();
      final BorderLayout border3 = new BorderLayout();
      border3.setVerticalGap(20);
      westPanel.setContainerHandler(border3);
      westPanel.setBorder(new Frame(0, 5, 10, 5));
      
      final ComponentContainer midPanel = new ComponentContainer();
      final FlowLayout midPanelFlow = new FlowLayout();
      midPanelFlow.setAlignment(0);
      midPanelFlow.setGap(15);
      midPanelFlow.enableStretch();
      midPanel.setContainerHandler(midPanelFlow);
      
      // Two disabled labels sharing component id 2301 flank the slot rows on the west and east of
      // buttonRow; no other code here refers to them.
      final IconLabel _buttonL_ = new IconLabel();
      _buttonL_.setEnabled(false);
      _buttonL_.setComponentId(2301);
      Frame margin = new Frame();
      margin.setBounds(50, 1, 20, 1);
      _buttonL_.setBorder(margin);
      
      final IconLabel _buttonR_ = new IconLabel();
      _buttonR_.setComponentId(2301);
      _buttonR_.setEnabled(false);
      margin = new Frame();
      margin.setBounds(50, 1, 20, 1);
      _buttonR_.setBorder(margin);
      
      final ComponentContainer rotatePanel = new ComponentContainer();
      final BoxLayout box = new BoxLayout();
      box.setGap(5);
      box.setHorizontalAlignment(0);
      rotatePanel.setContainerHandler(box);
      
      final ComponentContainer container = new ComponentContainer();
      final BoxLayout box2 = new BoxLayout();
      box2.setHorizontalAlignment(0);
      box2.setGap(8);
      container.setContainerHandler(box2);
      
      // The fields are still null while the constructor runs, so each of these guarded blocks runs
      // once per instance.
      if (this.statusPanel == null) {
         this.statusPanel = new GameBoard();
         this.statusPanel.setInfoVisible(true);
         westPanel.addChildAt(this.statusPanel, -1, "CENTER");
      }
      
      if (this.statusPanel != null) {
         // The board is bound to whatever main role exists when the panel is built; with no role
         // the target is null and no sprite or actor is set.
         final PlayerUnit currentPlayer = GameSession.getInstance().getMainRole();
         this.statusPanel.setTarget(currentPlayer);
         if (currentPlayer != null) {
            this.statusPanel.setSprite(currentPlayer.getAnimation());
            this.statusPanel.setActor(currentPlayer);
         }
      }
      
      {
         final ComponentContainer barsPanel = new ComponentContainer();
         final BoxLayout boxL_ = new BoxLayout();
         barsPanel.setContainerHandler(boxL_);
         
         // Three bars with sub index 0, 1 and 2, stacked at the bottom of the west column, start
         // at 0 of 0 and are filled by refreshStats.
         if (this.hpBar == null) {
            this.hpBar = new InfoPanel();
            this.hpBar.setMode((byte) 1);
            this.hpBar.setSubIndex((byte) 0);
            this.hpBar.setProgress(0, 0);
            barsPanel.addChildAt(this.hpBar, -1, null);
         }
         if (this.mpBar == null) {
            this.mpBar = new InfoPanel();
            this.mpBar.setMode((byte) 1);
            this.mpBar.setSubIndex((byte) 1);
            this.mpBar.setProgress(0, 0);
            barsPanel.addChildAt(this.mpBar, -1, null);
         }
         if (this.expBar == null) {
            this.expBar = new InfoPanel();
            this.expBar.setMode((byte) 1);
            this.expBar.setSubIndex((byte) 2);
            this.expBar.setProgress(0, 0);
            barsPanel.addChildAt(this.expBar, -1, null);
         }
         
         westPanel.addChildAt(barsPanel, -1, "SOUTH");
      }
      
      // One looping animation wrapped in a single ImageView2, which all twelve slot buttons share
      // as their state-2 border.
      final AnimPlayer shadow = AnimPlayer.createPlayer(1810920270);
      shadow.scheduleLoad();
      shadow.playSequenceNow(0);
      shadow.play();
      
      final ImageView2 shadowLabel = new ImageView2();
      shadowLabel.setImage(shadow);
      shadowLabel.uncenter();
      // The offset centres on the animation's bounds with a fixed shift: right 40 and bottom 30
      // give an offset of 13, 31.
      shadowLabel.setOffset(shadow.getBoundsRight() / 2 - 7, shadow.getBoundsBottom() / 2 + 16);
      
      if (this.slotButtons == null) {
         final ComponentContainer firstRow = new ComponentContainer();
         final FlowLayout rowLayout = new FlowLayout();
         rowLayout.setGap(8);
         firstRow.setContainerHandler(rowLayout);
         
         // Two near-identical loops build six buttons each and share rowLayout; setListener routes
         // taps to onEngineEvent as 20000 + i and setVisibilityListener routes them to show.
         this.slotButtons = new IconLabel[12];
         for (int i = 0; i < (this.slotButtons.length / 2); ++i) {
            this.slotButtons[i] = new IconLabel();
            this.slotButtons[i].setAutoRepeat(true);
            this.slotButtons[i].setActive(true);
            this.slotButtons[i].setVisibilityListener(this);
            this.slotButtons[i].setListener(this);
            this.slotButtons[i].setActionId(20000 + i);
            this.slotButtons[i].fillPreferredSize(new ShortPoint(38, 38));
            this.slotButtons[i].setComponentId(30100 + i);
            this.slotButtons[i].setStateBorder(shadowLabel, (byte) 2);
            firstRow.addChildAt(this.slotButtons[i], -1, null);
         }
         
         rotatePanel.addChildAt(firstRow, -1, null);
         
         final ComponentContainer secondRow = new ComponentContainer();
         secondRow.setContainerHandler(rowLayout);
         for (int i = (this.slotButtons.length / 2); i < this.slotButtons.length; i++) {
            this.slotButtons[i] = new IconLabel();
            this.slotButtons[i].setActive(true);
            this.slotButtons[i].setAutoRepeat(true);
            this.slotButtons[i].setVisibilityListener(this);
            this.slotButtons[i].setListener(this);
            this.slotButtons[i].setActionId(20000 + i);
            this.slotButtons[i].fillPreferredSize(new ShortPoint(38, 38));
            // Slot 7 gets component id 30106, the same as slot 6; every other slot gets 30100 plus
            // its index.
            if ((30100 + i) == 30107)
               this.slotButtons[i].setComponentId(30106);
            else
               this.slotButtons[i].setComponentId(30100 + i);
            
            this.slotButtons[i].setStateBorder(shadowLabel, (byte) 2);
            secondRow.addChildAt(this.slotButtons[i], -1, null);
         }
         
         rotatePanel.addChildAt(secondRow, -1, null);
         midPanel.addChildAt(rotatePanel, -1, null);
         
         final ComponentContainer buttonRow = new ComponentContainer();
         buttonRow.setContainerHandler(new BorderLayout());
         buttonRow.setBorder(new Frame(2, 10, 2, 10));
         
         buttonRow.addChildAt(_buttonL_, -1, "WEST");
         buttonRow.addChildAt(midPanel, -1, "CENTER");
         buttonRow.addChildAt(_buttonR_, -1, "EAST");
         
         topPanel.addChildAt(buttonRow, -1, "CENTER");
      }
      
      final ComponentContainer _contentPane_ = new ComponentContainer();
      _contentPane_.setContainerHandler(new BorderLayout());
      _contentPane_.setBorder(new Frame(0, 6, 0, 6));
      // The grid reports taps to this panel as 8192 and 8193 (see onEngineEvent); slotPanel, with
      // id 463, holds only the grid.
      if (this.slotPanel == null) {
         this.slotPanel = new ComponentContainer();
         this.itemList = new ItemGrid();
         this.itemList = new ItemGrid();
         this.itemList.setListener(this);
         this.slotPanel = new ComponentContainer();
         this.slotPanel.setComponentId(463);
         this.slotPanel.setContainerHandler(new BorderLayout());
         this.slotPanel.addChildAt(this.itemList, -1, null);
      }
      
      final ComponentContainer centerPanel = new ComponentContainer();
      centerPanel.setContainerHandler(new GridLayout());
      
      // Shows used/total bag slots, written by refreshCounts and onPropTypeChanged.
      if (this.goldLabel == null) {
         this.goldLabel = new IconLabel();
         this.goldLabel.setEnabled(false);
         this.goldLabel.setAllStateColors(0xd79d43);
         this.goldLabel.setFont(ItemTooltipHelper.smallFont);
      }
      // Four stat labels, each given a resource image and two sizes here and an image index later
      // in refreshCounts.
      if (this.labelHp == null) {
         this.labelHp = new InfoPanel();
         this.labelHp.setBackgroundImage(ResourceManager.getInstance().getImage(733684733), 18, 15);
      }
      if (this.labelMp == null) {
         this.labelMp = new InfoPanel();
         this.labelMp.setBackgroundImage(ResourceManager.getInstance().getImage(-1987722974), 19, 15);
      }
      if (this.labelAttack == null) {
         this.labelAttack = new InfoPanel();
         this.labelAttack.setBackgroundImage(ResourceManager.getInstance().getImage(-1489868696), 16, 16);
      }
      if (this.labelDefense == null) {
         this.labelDefense = new InfoPanel();
         this.labelDefense.setBackgroundImage(ResourceManager.getInstance().getImage(248692974), 25, 16);
      }
      if (this.leftText == null) {
         this.leftText = new IconLabel();
         this.leftText.setText("");
         this.leftText.setActive(false);
         this.leftText.setAllStateColors(0xd79d43);
      }
      if (this.centerText == null) {
         this.centerText = new IconLabel();
         this.centerText.setText("");
         this.centerText.setActive(false);
         this.centerText.setAllStateColors(0xd79d43);
      }
      if (this.rightText == null) {
         this.rightText = new IconLabel();
         this.rightText.setText("");
         this.rightText.setActive(false);
         this.rightText.setAllStateColors(0xd79d43);
      }
      final ComponentContainer hpPanel = new ComponentContainer();
      hpPanel.setContainerHandler(new FlowLayout());
      hpPanel.addChildAt(this.labelHp, -1, null);
      centerPanel.addChildAt(hpPanel, -1, null);
      
      final ComponentContainer mpPanel = new ComponentContainer();
      mpPanel.setContainerHandler(new FlowLayout());
      mpPanel.addChildAt(this.labelMp, -1, null);
      centerPanel.addChildAt(mpPanel, -1, null);
      
      final ComponentContainer attack = new ComponentContainer();
      attack.setContainerHandler(new FlowLayout());
      attack.addChildAt(this.labelAttack, -1, null);
      centerPanel.addChildAt(attack, -1, null);
      
      final ComponentContainer defend = new ComponentContainer();
      defend.setContainerHandler(new FlowLayout());
      defend.addChildAt(this.labelDefense, -1, null);
      centerPanel.addChildAt(defend, -1, null);
      
      FlowLayout borderl3 = new FlowLayout();
      borderl3.enableStretch();
      borderl3.setAlignment(2);
      final ComponentContainer itemalpha = new ComponentContainer();
      itemalpha.setContainerHandler(borderl3);
      itemalpha.setBorder(new Frame(2, 0, 2, 5));
      
      // The gold count sits between two translated labels in a stretched row placed above the
      // grid.
      final IconLabel _labelLeft_ = new IconLabel(Messages.translate("PropsUI.6"));
      _labelLeft_.setFont(ItemTooltipHelper.smallFont);
      _labelLeft_.setActive(false);
      _labelLeft_.setAllStateColors(0xd79d43);
      itemalpha.addChildAt(_labelLeft_, -1, null);
      
      itemalpha.addChildAt(this.goldLabel, -1, null);
      
      final IconLabel _labelRight_ = new IconLabel(Messages.translate("PropsUI.7"));
      _labelRight_.setFont(ItemTooltipHelper.smallFont);
      _labelRight_.setActive(false);
      _labelRight_.setAllStateColors(0xd79d43);
      itemalpha.addChildAt(_labelRight_, -1, null);
      
      _contentPane_.addChildAt(itemalpha, -1, "NORTH");
      _contentPane_.addChildAt(this.slotPanel, -1, "CENTER");
      
      // Its action id 13506 makes onEngineEvent sort the bag and refresh the grid.
      final IconLabel closeBtn = new IconLabel(Messages.translate("PropsUI.8"));
      closeBtn.setActive(false);
      closeBtn.setComponentId(423);
      closeBtn.setListener(this);
      closeBtn.setActionId(13506);
      
      final BorderLayout ly = new BorderLayout();
      ly.setVerticalGap(5);
      final ComponentContainer downPanel = new ComponentContainer();
      downPanel.setContainerHandler(ly);
      
      downPanel.addChildAt(topPanel, -1, "NORTH");
      downPanel.addChildAt(_contentPane_, -1, "CENTER");
      
      final ComponentContainer contentBase = new ComponentContainer();
      contentBase.setContainerHandler(new BorderLayout());
      contentBase.setComponentId(20060);
      contentBase.setBorder(new Frame(2, 5, 5, 5));
      contentBase.addChildAt(westPanel, -1, "WEST");
      contentBase.addChildAt(downPanel, -1, "CENTER");
      
      this.getContentPanel().addChildAt(contentBase, -1, null);
      
      // The body panel shows the stat grid with the 13506 button to its east.
      this.getBodyPanel().setContainerHandler(new BorderLayout());
      this.getBodyPanel().addChildAt(centerPanel, -1, "CENTER");
      this.getBodyPanel().addChildAt(closeBtn, -1, "EAST");
   }
   
   /** Gives the auto-hide task access to the pending timer. */
   static StateHolder getTask(PropsUI ui) {
      return ui.task;
   }
   
   /**
    * Fills the shared popup menu with the entries of one menu kind and pops it up centred; its
    * listener is this panel, so each entry's id comes back to onEngineEvent. The menu is created
    * on first use and built anew for kind 2, which case 13502 opens just after dismissing a
    * showing menu. Kinds outside 1 to 8 leave the menu empty but still pop it up.
    */
   private void showPopup(int kind) {
      if ((this.popupMenu == null) || ((this.popupMenu != null) && (kind == 2))) {
         this.popupMenu = new MenuBar((byte) 0);
         this.popupMenu.setListener(this);
         this.popupMenu.setRightAligned(true);
         this.popupMenu.getSearchItem().setText(Messages.translate("PropsUI.27"));
         this.popupMenu.getSearchItem().setEnabled(true);
         this.popupMenu.setCloseOnAction(true);
      }
      
      // Old entries are removed before each fill, so entries of different kinds never mix.
      this.popupMenu.removeAllItems();
      
      switch (kind) {
      case 1:
         this.popupMenu.addItem(Messages.translate("PropsUI.28"), null, 13512);
         break;
      case 2:
         this.popupMenu.addItem(Messages.translate("PropsUI.29"), null, 13509);
         this.popupMenu.addItem(Messages.translate("PropsUI.30"), null, 13510);
         break;
      // Kind 3 serves equipment slots: 13513 sends a use of the slot's item and 13514 inspects it.
      case 3:
         this.popupMenu.addItem(Messages.translate("PropsUI.31"), null, 13513);
         this.popupMenu.addItem(Messages.translate("PropsUI.32"), null, 13514);
         break;
      case 4:
         this.popupMenu.addItem(Messages.translate("PropsUI.33"), null, 13508);
         this.popupMenu.addItem(Messages.translate("PropsUI.34"), null, 13515);
         break;
      case 5:
         this.popupMenu.addItem(Messages.translate("PropsUI.35"), null, 13516);
         this.popupMenu.addItem(Messages.translate("PropsUI.36"), null, 13503);
         this.popupMenu.addItem(Messages.translate("PropsUI.37"), null, 13517);
         break;
      case 6:
         this.popupMenu.addItem(Messages.translate("PropsUI.38"), null, 13502);
         this.popupMenu.addItem(Messages.translate("PropsUI.39"), null, 13503);
         this.popupMenu.addItem(Messages.translate("PropsUI.40"), null, 13504);
         this.popupMenu.addItem(Messages.translate("PropsUI.41"), null, 13505);
         this.popupMenu.addItem(Messages.translate("PropsUI.42"), null, 13517);
         break;
      // Kind 7 adds 13516 and then falls into kind 8's three entries, giving four in all.
      case 7:
         this.popupMenu.addItem(Messages.translate("PropsUI.43"), null, 13516);
         // falls through
      case 8:
         this.popupMenu.addItem(Messages.translate("PropsUI.44"), null, 13515);
         this.popupMenu.addItem(Messages.translate("PropsUI.45"), null, 13503);
         this.popupMenu.addItem(Messages.translate("PropsUI.46"), null, 13517);
         break;
      default:
         break;
      }
      this.popupMenu.reselect();
      this.popupMenu.popupCentered();
   }
   
   /**
    * Redraws the icon of each filled equipment slot from the item's slot and rank index, drawing
    * the badge over it when flag 15 is set. Empty slots are skipped, so an icon is only removed by
    * onPropText. The loop reads twelve entries of equipment, matching the twelve buttons.
    */
   private void refreshSlotItems() {
      final PlayerUnit currentPlayer = GameSession.getInstance().getMainRole();
      if (currentPlayer != null) {
         for (int i = 0; i < 12; ++i) {
            if (currentPlayer.equipment[i] != null) {
               currentPlayer.equipment[i].setRequired();
               final GameImage image = GameClient.getInstance().createItemAt(
                     currentPlayer.equipment[i].getSlot(),
                     currentPlayer.equipment[i].getRankIndex(),
                     337727, 0);
               if (currentPlayer.equipment[i].isFlagSet((byte) 15)) {
                  image.getGraphics().drawImage(ItemGrid.badgeImage, 0, 0, 0);
               }
               this.slotButtons[i].setIcon(image);
            }
         }
      }
   }
   
   /** Hides the item info popup on behalf of the auto-hide task. */
   static void dismissInfo(PropsUI ui) {
      ui.hideInfoPanel();
   }
   
   /** Shows a notice and returns true when the item carries flag 1, which blocks the action. */
   private static boolean onRankDataLoaded(PropsBase item) {
      // A null item counts as not blocked, so the caller goes on without any notice.
      boolean blocked = true;
      if ((item != null) && (item.isFlagSet((byte) 1))) {
         ItemTooltipHelper.openWindow(Messages.translate("PropsUI.24"),
               Messages.translate("PropsUI.25"), Messages.translate("PropsUI.26"), 0, null, true);
      } else {
         blocked = false;
      }
      return blocked;
   }
   
   /**
    * Lazily builds the single panel; its constructor then reads the current item manager and main
    * role.
    */
   public static PropsUI getInstance() {
      if (instance == null) {
         instance = new PropsUI();
      }
      return instance;
   }
   
   /** Opens the bag for the given window to pick an item from. */
   public final void addListener(EngineListener picker) {
      // Until reset clears it, taps on the bag grid go to the picker as 26 and 27 instead of
      // opening this panel's popup and menus.
      this.picker = picker;
      this.popupCentered();
   }
   
   public final void reset() {
      this.picker = null;
   }
   
   /**
    * Delegates to the grid, so this is the bag selection, not the equipment slot held in
    * selectedIndex.
    */
   public final PropsBase getSelectedItem() {
      return this.itemList.getSelectedItem();
   }
   
   /** Shows the info popup of the selected bag item, as a tap on it does without a picker. */
   public final void showItemInfo() {
      // With this panel as source, id 8192 matches neither the slot branch nor the picker branch,
      // so the info always comes from case 8192, even while a picker is set.
      this.onEngineEvent(this, 8192);
   }
   
   /**
    * Rebuilds the info popup for one item, or hides it when the item is null. The popup shows the
    * name in the item's rank colour, followed by the item's reserve value coloured against the
    * main role's level. It is placed from anchorX and anchorY, which callers must set first, and a
    * new StateHolder on the engine queue later runs the hide action.
    */
   private void showInfo(PropsBase _item_) {
      final PropsBase item = _item_;
      if (item == null) {
         this.hideInfoPanel();
      } else {
         if (this.infoWindow == null) {
            this.infoWindow = new PopupPanel();
            this.infoWindow.setContainerHandler(new BorderLayout());
         }
         // A timer left from the previous item is stopped so it cannot hide the popup that is
         // about to show new content.
         if (this.infoWindow.isShowing() && this.task != null) {
            this.task.stopIfRunning();
         }
         this.infoWindow.removeAllChildren();
         final ComponentContainer upperlayer = new ComponentContainer();
         upperlayer.setContainerHandler(new FlowLayout());
         upperlayer.setComponentId(10007);
         
         final IconLabel Text = new IconLabel();
         Text.setEnabled(false);
         Text.setFont(ItemTooltipHelper.smallFont);
         Text.setAllStateColors(0xffffff);
         
         // For an item named Sword at grade 3 the text is "Sword(+3)  "; at grade 0 or for another
         // type it is "Sword  ". An item of type 1 is cast to EquipmentProps here.
         if (item.getType() == 1 && ((EquipmentProps) item).getEquipGrade() > 0) {
            Text.setText(new StringBuffer(String.valueOf(item.getName())).append("(+")
                  .append(((EquipmentProps) item).getEquipGrade()).append(")  ").toString());
         } else {
            Text.setText(new StringBuffer(String.valueOf(item.getName())).append("  ").toString());
         }
         
         // name colour follows the item's rank
         Text.setAllStateColors(item.getRankColor());
         
         upperlayer.addChildAt(Text, -1, null);
         
         final IconLabel mainText = new IconLabel();
         mainText.setEnabled(false);
         mainText.setFont(ItemTooltipHelper.smallFont);
         
         // Green when the reserve value is at most the main role's level, for example 10 against
         // level 12; red for 15 against level 12.
         if (item.getReserve() <= GameSession.getInstance().getMainRole().getLevel()) {
            mainText.setAllStateColors(0x6ce57a);
            mainText.setText(new StringBuffer(String.valueOf(Messages.translate("PropsUI.53"))).append(item.getReserve()).append(" ").toString());
         } else {
            mainText.setAllStateColors(0xf6380d);
            mainText.setText(new StringBuffer(String.valueOf(Messages.translate("PropsUI.55"))).append(item.getReserve()).append(" ").toString());
         }
         upperlayer.addChildAt(mainText, -1, null);
         
         final IconLabel buyPrice = new IconLabel();
         buyPrice.setEnabled(false);
         buyPrice.setFont(ItemTooltipHelper.smallFont);
         buyPrice.setAllStateColors(0xffffff);
         buyPrice.setText(new StringBuffer(String.valueOf(Messages.translate("PropsUI.11")))
               .append(item.getMaxCount() < 0 ? 0 : item.getMaxCount())
               .append(" ")
               .append(
                     item.getBindType() == 1 ? Messages.translate("PropsUI.13") :
                     item.getBindType() == 2 ? Messages.translate("PropsUI.14") :
                     item.getBindType() == 3 ? Messages.translate("PropsUI.15") :
                     item.getBindType() == 4 ? Messages.translate("PropsUI.16") :
                     item.getBindType() == 5 ? Messages.translate("PropsUI.17") :
                     item.getBindType() == 6 ? Messages.translate("PropsUI.18") :
                        Messages.translate("PropsUI.19"))
               .toString());
         
         this.infoWindow.addChildAt(upperlayer, -1, "CENTER");
         
         this.infoWindow.reselect();
         // The width is read after reselect and used to centre the popup on anchorX, shifted 60 to
         // the right.
         final int labelwidth = this.infoWindow.getWidth();
         // With anchorX 120 and a popup 100 wide, it opens at x = 120 - 50 + 60 = 130.
         this.infoWindow.popupAt(this.anchorX - labelwidth / 2 + 60, this.anchorY);
         // A fresh task is made on each call, replacing the reference to the old one, which
         // getTask then no longer returns.
         this.task = new StateHolder(this.listener, 3500);
         
         // starts the timer that hides the popup again
         TaskQueue.getEngineQueue().submit(this.task);
      }
   }
   
   /**
    * Drops the singleton so the next getInstance builds a new panel bound to the game state and
    * main role of that moment.
    */
   public static void resetInstance() {
      instance = null;
   }
   
   /**
    * Sets the four stat labels from the main role and writes the used/total count of the grid's
    * items; nothing changes when the grid has no items or there is no main role. With 40 bag slots
    * of which 10 are empty, the label reads 30/40.
    */
   private void refreshCounts() {
      final PlayerUnit currentPlayer = GameSession.getInstance().getMainRole();
      PropsBase[] prop = this.itemList.getItems();
      if ((prop != null) && (currentPlayer != null)) {
         this.labelHp.setImageIndex(currentPlayer.getMagic2());
         this.labelMp.setImageIndex(currentPlayer.getLuck2());
         this.labelAttack.setImageIndex(currentPlayer.getSpeed5());
         this.labelDefense.setImageIndex(currentPlayer.getGold());
         if (prop != null) {
            this.goldLabel.setText(new StringBuffer().append(prop.length
                  - PropsManager.countEmptySlots(prop))
                  .append("/").append(prop.length).toString());
         }
      }
   }
   
   /**
    * Feeds each bar two values from the main role: hp with power, defense with speed, and hp2 with
    * mana.
    */
   private void refreshStats() {
      PlayerUnit currentPlayer = GameSession.getInstance().getMainRole();
      if (this.hpBar != null) {
         this.hpBar.setProgress(currentPlayer.getHp(), currentPlayer.getPower());
      }
      if (this.mpBar != null) {
         this.mpBar.setProgress(currentPlayer.getDefense(), currentPlayer.getSpeed());
      }
      if (this.expBar != null) {
         this.expBar.setProgress(currentPlayer.getHp2(), currentPlayer.getMana());
      }
   }
   
   /**
    * Static helper over the main role's equipment array, indexed like slotButtons.
    */
   private static EquipmentProps[] getItems() {
      return GameSession.getInstance().getMainRole().equipment;
   }
   
   /**
    * Does nothing when the popup was never built or is not showing.
    */
   private void hideInfoPanel() {
      if ((this.infoWindow != null) && this.infoWindow.isShowing()) {
         this.infoWindow.dismiss();
      }
   }
   
   /**
    * Rank list loads need no update in this panel.
    */
   @Override
   public final void onRankListLoaded(PropsBase prop) {
   }
   
   @Override
   public final void onPropUseResult(PropsBase prop, short code, int effect) {
      if ((this.infoWindow != null) && this.infoWindow.isShowing()
            && (this.task != null)) {
         this.task.stopIfRunning();
      }
      
      this.refreshStats();
   }
   
   @Override
   public final void attach(Component2 _component) {
      this.hideInfoPanel();
      this.itemManager.removeListener(this);
      super.attach(_component);
      RookieGuide.getInstance().resetGuide();
   }
   
   @Override
   public final void onPropText(String text, byte slot) {
      if (text == null) {
         this.hideInfoPanel();
         if ((this.slotButtons != null) && (this.slotButtons[slot] != null)) {
            this.slotButtons[slot].setIcon(null);
            this.refreshStats();
            this.refreshCounts();
         }
      }
   }
   
   @Override
   public final void onEquipmentBound(String message, EquipmentProps equip, byte slot) {
      this.hideInfoPanel();
      if (message != null) {
         ItemTooltipHelper.openWindow(Messages.translate("PropsUI.48"),
               message, Messages.translate("PropsUI.49"), 0, null, true);
      } else if ((this.slotButtons != null) && (slot < this.slotButtons.length)) {
         ItemTooltipHelper.applyEffect(this.slotButtons[slot], equip, equip.getQualityCode());
         this.refreshCounts();
         this.refreshStats();
         this.refreshSlotItems();
      }
   }
   
   @Override
   public final void onPropCode(short code) {
   }
   
   @Override
   public final void onPropNotice(boolean flag, String message) {
   }
   
   @Override
   public final boolean onEngineEvent(Object source, int id) {
      if ((source instanceof IconLabel) && (20000 <= id) && (id < 20012)) {
         if (((IconLabel) source).getIcon() != null) {
            // For example, id 20007 selects slot 7.
            this.selectedIndex = id - 20000;
            this.showPopup(3);
         }
      } else if ((this.picker != null) && (source == this.itemList) && ((id == 8192) || (id == 8193))) {
         // The picker's own answer is returned here, the one path whose result is not fixed to
         // true.
         return this.picker.onEngineEvent(this, id == 8192 ? 26 : 27);
      } else {
         // Every path returns true, so the event is always consumed. Case 13503, and case 100 when
         // selectionKind is not 1, break out of the switch to the details step after it.
         switch (id) {
         case 100:
            if (this.selectionKind == 1) {
               // An empty, missing or flag-1 slot still consumes the event without showing
               // anything.
               if ((getItems() != null) && (this.selectedIndex != -1)) {
                  final EquipmentProps equip = getItems()[this.selectedIndex];
                  if ((equip != null) && !PropsUI.onRankDataLoaded(equip)) {
                     this.itemManager.inspectItem(equip);
                     return true;
                  }
               }
               return true;
            }
            break;
         case 101:
            // With an equipment slot selected, this reopens menu kind 3 when a slot is set;
            // otherwise it falls into the bag menu of case 8193.
            if (this.selectionKind == 1) {
               if (this.selectedIndex != -1) {
                  this.showPopup(3);
               }
               return true;
            }
            // falls through
         case 8193: {
            // Chooses the menu for the selected bag item. Consumables of type 2 or 3 get kind 7
            // for effect value 3 and kind 8 for effect value 2, and other consumables get kind 5.
            // Non-consumables of type 1 or 19 get kind 6, and anything else, including no
            // selection, opens nothing.
            final PropsBase prop = this.itemList.getSelectedItem();
            if (prop instanceof ConsumableProps) {
               final ConsumableProps p = (ConsumableProps) this.itemList.getSelectedItem();
               if ((p.getType() == 2) || (p.getType() == 3)) {
                  if (p.getEffectValue() == 3) {
                     this.showPopup(7);
                     return true;
                  }
                  if (p.getEffectValue() == 2) {
                     this.showPopup(8);
                     return true;
                  }
               }
               this.showPopup(5);
               return true;
            }
            if ((prop != null) && ((prop.getType() == 1) || (prop.getType() == 19))) {
               this.showPopup(6);
            }
            return true;
         }
         case 103:
            dismiss();
            return true;
         case 8192: {
            // The popup is placed at the dialog's horizontal middle, 42 below the top of the
            // grid's grandparent; selectionKind 2 then makes case 100 inspect the bag item instead
            // of an equipment slot.
            final Point2 origin = this.itemList.getParent().getParent().getPosition();
            this.anchorX = (this.getWidth() / 2);
            this.anchorY = origin.yCoord + 42;
            this.showInfo(this.itemList.getSelectedItem());
            this.selectionKind = 2;
            return true;
         }
         case 13502: {
            final PropsBase prop = this.itemList.getSelectedItem();
            // onRankDataLoaded runs before the instanceof test, so a flag-1 item shows its notice
            // even when it is not equipment. Equipment of quality 6 gets menu kind 2 to choose
            // between two quality codes; other equipment goes straight to promptEquip with its own
            // code.
            if ((prop != null) && !PropsUI.onRankDataLoaded(prop) && (prop instanceof EquipmentProps)) {
               final EquipmentProps equip = (EquipmentProps) prop;
               if (equip.getQuality() == 6) {
                  // A showing menu is dismissed first, since showPopup(2) creates a new MenuBar
                  // and the old one would no longer be reachable through popupMenu.
                  if ((this.popupMenu != null) && this.popupMenu.isShowing()) {
                     this.popupMenu.dismiss();
                  }
                  this.showPopup(2);
                  return true;
               }
               this.itemManager.promptEquip(prop, equip.getQualityCode());
            }
            return true;
         }
         case 13503:
            break;
         case 13504: {
            final PropsBase prop = this.itemList.getSelectedItem();
            if ((prop != null) && (prop instanceof EquipmentProps)) {
               final EquipmentProps equip = (EquipmentProps) prop;
               this.itemManager.requestTrade(equip, GameSession.getInstance().getMainRole().getUid(), (byte) 1);
            }
            return true;
         }
         case 13505: {
            final PropsBase prop = this.itemList.getSelectedItem();
            if (prop != null) {
               PropsManager.getInstance().refineItem(prop);
            }
            return true;
         }
         case 13506:
            try {
               // Sorts with mode 1 and then hands the grid's array to refreshItems; any exception
               // is printed and the event still counts as handled.
               PropsManager.getInstance().sortItems((byte) 1);
               PropsManager.getInstance().refreshItems(this.itemList.getItems());
               return true;
            } catch (final Exception ex) {
               ex.printStackTrace();
               return true;
            }
         case 13507:
         case 13517: {
            // Flag 1 stops the action with one dialog, and an item with neither flag 5 nor flag 15
            // stops with another; only an item past both checks reaches confirmBatchUse.
            final PropsBase prop = this.itemList.getSelectedItem();
            if (prop != null) {
               if (prop.isFlagSet((byte) 1)) {
                  ItemTooltipHelper.openOkDialog(
                        Messages.translate("PropsUI.20"),
                        Messages.translate("PropsUI.21"));
                  return true;
               }
               if (!prop.isFlagSet((byte) 5) && !prop.isFlagSet((byte) 15)) {
                  ItemTooltipHelper.openOkDialog(
                        Messages.translate("PropsUI.22"),
                        Messages.translate("PropsUI.23"));
                  return true;
               }
               this.itemManager.confirmBatchUse(prop);
            }
            return true;
         }
         case 13508: {
            final PropsBase prop = this.itemList.getSelectedItem();
            if ((prop != null) && !PropsUI.onRankDataLoaded(prop)) {
               this.itemManager.useOrPlace(prop);
            }
            return true;
         }
         case 13509:
         case 13510:
            if (this.itemList != null) {
               final PropsBase prop = this.itemList.getSelectedItem();
               if ((prop != null) && !PropsUI.onRankDataLoaded(prop) && (prop instanceof EquipmentProps)) {
                  final EquipmentProps equip = (EquipmentProps) prop;
                  // 13509 keeps the item's quality code and 13510 adds one, so a code of 4 becomes
                  // 4 or 5.
                  PropsManager.getInstance().promptEquip(equip, (byte) (equip.getQualityCode() + (id - 13509)));
                  return true;
               }
            }
            return true;
         case 13511:
            if ((this.popupMenu != null) && this.popupMenu.isShowing()) {
               this.popupMenu.dismiss();
            }
            return true;
         case 13513:
            // Sends the item in the selected slot together with the slot index as a byte.
            if ((getItems() != null) && (this.selectedIndex != -1)
                  && !PropsUI.onRankDataLoaded(getItems()[this.selectedIndex])) {
               PropsManager.getInstance();
               PropsManager.sendItemUse(getItems()[this.selectedIndex], (byte) this.selectedIndex);
            }
            return true;
         case 13514:
            if ((getItems() != null) && (this.selectedIndex != -1)) {
               final EquipmentProps equip = getItems()[this.selectedIndex];
               if ((equip != null) && !PropsUI.onRankDataLoaded(equip)) {
                  this.itemManager.inspectItem(equip);
                  return true;
               }
            }
            return true;
         case 13515: {
            final PropsBase prop2 = this.itemList.getSelectedItem();
            if ((prop2 != null) && !PropsUI.onRankDataLoaded(prop2)) {
               this.itemManager.useItem(prop2, (byte) 2);
            }
            return true;
         }
         case 13516: {
            final PropsBase prop2tt = this.itemList.getSelectedItem();
            if (prop2tt != null) {
               // Menus 5 and 7, which carry 13516, are opened only for consumables; effect value 2
               // opens kind 4 instead of using the item.
               if (((ConsumableProps) prop2tt).getEffectValue() == 2) {
                  this.showPopup(4);
                  return true;
               }
               if (!PropsUI.onRankDataLoaded(prop2tt)) {
                  this.itemManager.useOrPlace(prop2tt);
                  return true;
               }
            }
            return true;
         }
         default:
            return true;
         }
         // Reached from 13503, and from 100 when selectionKind is not 1. It shows the details of the selected bag
         // item unless flag 1 blocks it.
         final PropsBase selected = this.itemList.getSelectedItem();
         if ((selected != null) && !PropsUI.onRankDataLoaded(selected)) {
            this.itemManager.inspectItem(selected);
         }
      }
      return true;
   }
   
   @Override
   public final void onDismiss() {
      super.onDismiss();
      RookieGuide.getInstance().resumeQuests();
   }
   
   @Override
   public final void detach(Component2 _component) {
      this.itemManager.addListener(this);
      
      if (getItems() != null) {
         for (int i = 0; i < this.slotButtons.length; i++) {
            if (getItems()[i] != null)
               ItemTooltipHelper.applyEffect(
                     this.slotButtons[i], getItems()[i],
                     getItems()[i].getQualityCode());
         }
      }
      
      this.refreshStats();
      if (this.itemList != null) {
         this.itemList.setItems(PropsManager.getInstance().bagItems);
      }
      this.refreshCounts();
      this.refreshSlotItems();
      this.itemList.isFocusedVisible();
      super.detach(_component);
   }
   
   @Override
   public final void show(Component2 _component) {
      // selectionKind returns to 1 even for an empty slot, so case 100 afterwards acts on
      // equipment and finds no selection.
      this.selectionKind = 1;
      this.selectedIndex = -1;
      final IconLabel button = (IconLabel) _component;
      this.selectedIndex = button.getActionId() - 20000;
      if (button.getIcon() == null) {
         this.selectedIndex = -1;
         this.hideInfoPanel();
      } else {
         final EquipmentProps equip = getItems()[this.selectedIndex];
         this.anchorX = this.getWidth() / 2;
         this.anchorY = 30;
         this.showInfo(equip);
      }
   }
   
   @Override
   public final void hide(Component2 _component) {
   }
   
   @Override
   public final void onStop() {
   }
   
   @Override
   public final void onPropTypeChanged(byte type) {
      if ((type == 1) && (this.itemList != null)) {
         final PropsBase[] item = PropsManager.getInstance().bagItems;
         this.itemList.setItems(item);
         if (this.goldLabel != null) {
            this.goldLabel.setText(new StringBuffer().append(
                  item.length - PropsManager.countEmptySlots(item))
                  .append("/").append(item.length).toString());
         }
      }
   }
   
   @Override
   public final void onPropsCleared() {
   }
   
   @Override
   public final void onPropsRefresh() {
   }
   
   @Override
   public final void onPropsSaved() {
   }
   
   @Override
   public final void onPropsReset() {
      this.refreshCounts();
      if ((this.infoWindow != null) && this.infoWindow.isShowing() && this.task != null) {
         this.task.stopIfRunning();
      }
   }
   
   @Override
   public final void onPropsShown() {
      this.refreshCounts();
   }
   
   @Override
   public final void onPropsHidden() {
   }
}
