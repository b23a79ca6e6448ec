/*
 * Runs a single shop dialog that lists shop groups held by the ShopModule, buys items from them,
 * sells items from the bag, and opens a detail popup with quantity and action buttons. It has two
 * layouts: mode 0 (built by loadShop) shows one tab per loaded group plus a bag tab, and mode 1
 * (built by openShopView) shows three category tabs whose slot sub-tabs share one scroll pane of
 * item buttons. A group id is written to ShopModule.selectedId and looked up with findItem; when
 * it is missing the module is asked with requestItems or requestItem, and the 24210 event later
 * rebuilds the view, otherwise onRankListLoaded fills the grids at once. Input arrives as action
 * ids in onEngineEvent, and the show callback records the tapped item button, which buyItem,
 * showDetailPopup and the preview handler decode with parseSlotInfo. The static mode and tabType,
 * and the search, remote and currency flags, carry state between calls until dismiss resets the
 * flags.
 */
package com.melbelix.o.a.shop;

import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.shop2.ShopGroup;
import com.melbelix.shop2.ShopModule;
import com.melbelix.client.GameClient;
import com.melbelix.ui.vip.VipPanel;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.ui.ModeManager;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.SliderPanel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ShortPoint;

/**
 * Implements VisibilityListener because populateGrid registers the panel on every item button, so
 * show can record which button the player tapped.
 */
public final class ShopPanel extends DialogPanel implements VisibilityListener
{
  /**
   * Lazily built by getInstance and cleared by release; only one panel exists at a time through
   * these two methods.
   */
  private static ShopPanel instance = null;
  /**
   * Static view mode: 0 is the loadShop layout, 1 the category-tab layout; buyItem, sellItem and
   * the confirm-buy handler map it to a request channel byte, 1 for mode 0 and 2 for mode 1.
   */
  private static byte mode;
  /**
   * Index of the top-level category, 0..2, that openShopView and switchTab use to choose typeIds0,
   * typeIds1 or typeIds2.
   */
  private static byte tabType;
  private IconLabel detailTitle;
  private IconLabel detailCount;
  private PagedListPanel detailScroll;
  private MultiTapTextField quantityField;
  private ComponentContainer detailPanel;
  /**
   * One slot switcher per top-level category, indexed 0..2 in parallel with tabTitles, tabPanels
   * and the slots arrays.
   */
  private TabbedPanel[] tabs;
  private IconLabel quantityHint;
  /**
   * One container per entry of slotLabels0, parallel to typeIds0; selectSlot moves cursorPanel
   * into the chosen one.
   */
  private ComponentContainer[] slots0;
  private ComponentContainer[] slots1;
  /**
   * Mode-1 grid of item buttons filled by populateGrid; it is the content of cursorPanel.
   */
  private ComponentContainer itemGridPanel;
  private ComponentContainer[] slots2;
  private GameImage coinIcon;
  private GameImage diamondIcon;
  private IconLabel coinLabel;
  private IconLabel diamondLabel;
  private IconLabel goldLabel;
  private TabbedPanel tabPanel;
  private PopupPanel detailDialog;
  private IconLabel toggleOnButton;
  private IconLabel toggleOffButton;
  private ItemGrid primaryList;
  private ItemGrid secondaryList;
  private TabbedPanel listPanel;
  private ComponentContainer[] tabPanels;
  private ScrollPane listScroll;
  /**
   * Group ids last passed to loadShop; the tab-change handler maps a listPanel index to an entry
   * here, and an index at or past its length is treated as the bag tab.
   */
  private short[] currentIds;
  /**
   * Copy of selectedItemButton taken by buyItem so that the confirmation action 1020315 can
   * rebuild the same purchase after the window closes.
   */
  private WrapperPanel pendingItemButton;
  private ComponentContainer bagPanel;
  /**
   * Item button most recently reported through show; cleared on dismiss, onDismiss and every tab
   * change.
   */
  private WrapperPanel selectedItemButton;
  private GameImage goldIcon;
  private IconLabel goldBadge;
  private IconLabel rankBadge;
  private IconLabel levelBadge;
  /**
   * Item last described by showDetailPopup, kept for the use action 1020316; set to null when no
   * item could be found.
   */
  private PropsBase selectedCard;
  /**
   * 0 when selectedCard came from the shop, 1 when it came from the bag grid.
   */
  private byte selectedSide;
  private ScrollPane cursorPanel;
  /**
   * When true, buyItem checks bind gold instead of gold for bind type 2 items, and the flag is
   * passed on to sendBuy; the detail popup sets it to true whenever it builds the currency toggle.
   */
  private boolean useAltCurrency;
  private ShopModule shopHandler;
  /**
   * Bag item waiting for the sell confirmation action 1020314, with pendingCount as its quantity.
   */
  private PropsBase pendingItem;
  private short pendingCount;
  /**
   * Quantity waiting for the buy confirmation action 1020315.
   */
  private int pendingQuantity;
  private GameImage toggleIcon;
  /**
   * Group id that selectItemById is scanning; reset to 0 when a search ends or the panel is
   * dismissed.
   */
  private short scanIndex;
  /**
   * Owner id that selectItemById is looking for; while searching is true, the 24210 handler calls
   * selectItemById again with it.
   */
  private short pendingTabId;
  /**
   * Set by openShop; while true every buy and sell request uses channel byte 2 whatever the mode,
   * until dismiss clears it.
   */
  private boolean remoteMode;
  /**
   * True while selectItemById still has to find its item, including while it waits for requested
   * groups.
   */
  private boolean searching;
  /**
   * Set after a search succeeds; while true the 24210 handler returns at once, so later data
   * events do not rebuild over the selection; cleared by a tab change or dismiss.
   */
  private boolean needsRefresh;
  private String[] slotLabels2 = { Messages.translate("TouchShopUI.9") };
  private String[] tabTitles = { Messages.translate("TouchShopUI.10"), Messages.translate("TouchShopUI.11"), Messages.translate("TouchShopUI.12") };
  private String[] slotLabels0 = { Messages.translate("TouchShopUI.0"), Messages.translate("TouchShopUI.1"), Messages.translate("TouchShopUI.2"), Messages.translate("TouchShopUI.3"), Messages.translate("TouchShopUI.4"), Messages.translate("TouchShopUI.5") };
  private String[] slotLabels1 = { Messages.translate("TouchShopUI.6"), Messages.translate("TouchShopUI.7"), Messages.translate("TouchShopUI.8") };
  /**
   * Group id for each slot of category 0, parallel to slotLabels0 (six entries each);
   * selectSlot(0, 3) for example looks up group 5.
   */
  private short[] typeIds0 = { 1, 2, 3, 5, 6, 7 };
  /**
   * Group ids for category 1, parallel to slotLabels1; slot 2 maps to group 10.
   */
  private short[] typeIds1 = { 8, 9, 10 };
  /**
   * The single group id for category 2, parallel to slotLabels2.
   */
  private short[] typeIds2 = { 29064 };

  /**
   * Protected so callers go through getInstance; registering with the shop module routes the
   * module's events into onEngineEvent, and release removes the registration.
   */
  protected ShopPanel()
  {
    getPrevArrow().setIcon(null);
    getLeftButton().setText(Messages.translate("TouchShopUI.13"));
    getRightButton().setText(Messages.translate("TouchShopUI.14"));
    this.shopHandler = GameState.getGameState().getShopModule();
    this.shopHandler.addListener(this);
    setFocusable(true);
    setActive(true);
  }

  /**
   * Sends one sell request for the current group. createTimes and counts are
   * parallel: a create time identifies each bag item, and the short is its quantity. remoteMode
   * overrides the channel byte with 2.
   */
  private void sendSellRequest(byte channel, long[] createTimes, short[] counts)
  {
    GameState.getGameState().getShopModule().sendSell(this.remoteMode ? (byte) 2 : channel, GameSession.getInstance().getMainRole().getUid(), ShopModule.selectedId, createTimes, counts);
  }

  /**
   * Checks a purchase of paramInt units of the tapped shop item against the player's balance for
   * the item's bind type, then sends a buy request or opens a confirmation window. The cost is
   * getCount times the quantity: a price of 15 with quantity 10 needs 150. Mode 1 checks bind
   * types 1 and 5, other modes check types 2, 3 and 4, and any other bind type is not checked
   * here.
   */
  private void buyItem(int paramInt)
  {
    // Quantities of 256 or more are refused before any lookup, the same bound the typed-quantity
    // handler applies.
    if (paramInt >= 256)
    {
      ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.64"), Messages.translate("TouchShopUI.65"));
      return;
    }
    // i becomes the channel byte and j the index into the group's items, taken from the third
    // field of the button payload.
    int i = 1;
    int j = 0;
    // If mode is neither 0 nor 1 both stay at their defaults, so the first item of the selected
    // group is used on channel 1.
    if (mode == 0)
    {
      if (this.selectedItemButton == null)
        return;
      int[] arrayOfInt1 = parseSlotInfo(this.selectedItemButton);
      if (arrayOfInt1 == null)
        return;
      j = arrayOfInt1[2];
      i = 1;
    }
    else if (mode == 1)
    {
      if (this.selectedItemButton == null)
        return;
      int[] arrayOfInt2 = parseSlotInfo(this.selectedItemButton);
      if (arrayOfInt2 == null)
        return;
      j = arrayOfInt2[2];
      i = 2;
    }
    ShopGroup localShopGroup = GameState.getGameState().getShopModule().findItem(ShopModule.selectedId);
    // Bounds check on items only; ids[j] is read later on the assumption that ids is as long as
    // items.
    if ((localShopGroup == null) || (localShopGroup.items.length <= j))
      return;
    // Stored before the balance checks so that action 1020315 can resend this purchase after the
    // class-mismatch confirmation.
    this.pendingItemButton = this.selectedItemButton;
    PropsBase localPropsBase = localShopGroup.items[j];
    if (localPropsBase == null)
      return;
    if (mode == 1)
    {
      byte b1 = localPropsBase.getBindType();
      int k = localPropsBase.getCount();
      if (b1 == 1)
      {
        // Bind type 1 compares money against the total; when money is short, a window opens whose
        // action 1020320 leads to the VIP panel instead of a plain dialog.
        if (k * paramInt > GameSession.getInstance().getMainRole().getMoney())
        {
          MarkupBuilder localMarkupBuilder = new MarkupBuilder();
          localMarkupBuilder.appendObject(Messages.translate("TouchShopUI.66"));
          localMarkupBuilder.appendColor(PropsBase.getColorOf(localPropsBase.getRankIndex()));
          localMarkupBuilder.appendInt(paramInt);
          localMarkupBuilder.appendColorEnd();
          localMarkupBuilder.appendObject(Messages.translate("TouchShopUI.67"));
          localMarkupBuilder.appendColor(PropsBase.getColorOf(localPropsBase.getRankIndex()));
          localMarkupBuilder.appendObject(localPropsBase.getName());
          localMarkupBuilder.appendColorEnd();
          localMarkupBuilder.appendObject(Messages.translate("TouchShopUI.68"));
          ItemTooltipHelper.openWindow(Messages.translate("TouchShopUI.69"), localMarkupBuilder.build(), Messages.translate("TouchShopUI.70"), 1020320, Messages.translate("TouchShopUI.71"), 1, this);
          return;
        }
      }
      else
        if ((b1 == 5) && (GameSession.getInstance().getMainRole().getDiamonds() < k * paramInt))
        {
          ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.72"), Messages.translate("TouchShopUI.73"));
          return;
        }
    }
    else
    {
      byte b2 = localPropsBase.getBindType();
      int m = localPropsBase.getCount();
      if (b2 == 2)
      {
        // Bind type 2 spends bind gold or gold depending on the currency toggle in the detail
        // popup.
        int n = GameSession.getInstance().getMainRole().getGold();
        int i1 = GameSession.getInstance().getMainRole().getBindGold();
        if (this.useAltCurrency)
        {
          if (i1 < m * paramInt)
          {
            ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.74"), Messages.translate("TouchShopUI.75"));
            return;
          }
        }
        else if (n < m * paramInt)
        {
          ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.76"), Messages.translate("TouchShopUI.77"));
          return;
        }
      }
      else
        if (b2 == 3)
        {
          if (GameSession.getInstance().getMainRole().getPoints() < m * paramInt)
          {
            ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.78"), Messages.translate("TouchShopUI.79"));
            return;
          }
        }
        else if ((b2 == 4) && (GameSession.getInstance().getMainRole().getPrestige() < m * paramInt))
        {
          ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.80"), Messages.translate("TouchShopUI.81"));
          return;
        }
    }
    // Type 1 items go through the class check below; all other types skip it and are requested
    // directly.
    if (localShopGroup.items[j].getType() == 1)
    {
      // the item can only be bought directly when its class mask contains the player's class
      if ((localPropsBase.getFlags() >>> GameSession.getInstance().getMainRole().getClassId() & 1) != 1)
      {
        // Kept so that the confirm action 1020315 resends exactly this quantity once the player
        // accepts.
        this.pendingQuantity = paramInt;
        // The window is given action 1020315 and this panel as listener, so accepting it comes
        // back into onEngineEvent.
        OptionDialog localOptionDialog = ItemTooltipHelper.openWindow(Messages.translate("TouchShopUI.82"), Messages.translate("TouchShopUI.83") + localPropsBase.getName() + Messages.translate("TouchShopUI.84"), Messages.translate("TouchShopUI.85"), 1020315, Messages.translate("TouchShopUI.86"), 1, this, 1, 30000);
        if (localOptionDialog != null)
          localOptionDialog.getButtonBar().getChild(1).isFocusedVisible();
      }
      else
      {
        // The cast to short keeps the value because quantities of 256 and more were refused at the
        // top.
        GameState.getGameState().getShopModule().sendBuy(this.remoteMode ? (byte) 2 : (byte) i, GameSession.getInstance().getMainRole().getUid(), localShopGroup.getId(), new int[] { localShopGroup.ids[j] }, new short[] { (short) paramInt }, this.useAltCurrency);
      }
    }
    else
    {
      GameState.getGameState().getShopModule().sendBuy(this.remoteMode ? (byte) 2 : (byte) i, GameSession.getInstance().getMainRole().getUid(), localShopGroup.getId(), new int[] { localShopGroup.ids[j] }, new short[] { (short) paramInt }, this.useAltCurrency);
    }
  }

  /**
   * Removes the listener before dropping the reference, so a panel built by the next getInstance
   * registers itself afresh in its constructor.
   */
  public static void release(ShopModule module)
  {
    if (module != null)
      module.removeListener(instance);
    instance = null;
  }

  /**
   * Shows a loaded group: sets the title and selectedId, rebuilds the grid of the current mode
   * with its scroll bar at 0, and enables one balance badge by group type. Type 4 enables
   * rankBadge, type 5 levelBadge, and any other type diamondLabel. A null group changes nothing.
   */
  private void onRankListLoaded(ShopGroup group)
  {
    if (group != null)
    {
      setTitle(group.getName());
      ShopModule.selectedId = group.getId();
      if (mode == 0)
      {
        if (this.detailPanel != null)
        {
          populateGrid(this.detailPanel, group);
          // In mode 0 the shop grid is detailPanel inside listScroll, which loadShop creates
          // before it calls this method.
          SliderPanel scrollBar = this.listScroll.getHorizontalBar();
          if (scrollBar != null)
            scrollBar.setValue(0);
          this.detailPanel.isFocusedVisible();
        }
        // The bag grid is refilled from the current bag array so that sold or bought items show up
        // straight away.
        if (this.secondaryList != null)
          this.secondaryList.setItems(PropsManager.getInstance().bagItems);
      }
      else
      {
        if ((mode == 1) && (this.itemGridPanel != null))
        {
          populateGrid(this.itemGridPanel, group);
          // cursorPanel is created in openShopView before selectSlot first reaches this branch.
          SliderPanel scrollBar = this.cursorPanel.getHorizontalBar();
          if (scrollBar != null)
            scrollBar.setValue(0);
        }
      }
      if (group.getType() == 4)
      {
        if (this.diamondLabel != null)
          this.diamondLabel.setEnabled(false);
        if (this.rankBadge != null)
          this.rankBadge.setEnabled(true);
        if (this.levelBadge != null)
          this.levelBadge.setEnabled(false);
      }
      else
      {
        if (group.getType() == 5)
        {
          if (this.diamondLabel != null)
            this.diamondLabel.setEnabled(false);
          if (this.rankBadge != null)
            this.rankBadge.setEnabled(false);
          if (this.levelBadge != null)
            this.levelBadge.setEnabled(true);
        }
        else
        {
          if (this.diamondLabel != null)
            this.diamondLabel.setEnabled(true);
          if (this.rankBadge != null)
            this.rankBadge.setEnabled(false);
          if (this.levelBadge != null)
            this.levelBadge.setEnabled(false);
        }
      }
    }
  }

  /**
   * Writes a one-line description of the grid's selected item: for shop items its name, price with
   * currency name and reserve; for bag items its name, upgrade grade, max count and reserve. With
   * nothing selected it hides the tips and returns.
   */
  private static void describeItem(ItemGrid grid, boolean shopItem)
  {
    PropsBase item = grid.getSelectedItem();
    if (item == null)
    {
      ModeManager.hideTips();
      return;
    }
    ModeManager.refreshTooltip();
    if (shopItem)
    {
      String name = item.getName();
      int i = item.getCount();
      String typeName = ShopModule.getTypeName(item.getBindType());
      byte reserve = item.getReserve();
      int k = item.getRankColor();
      // Equipment reports its reserve through the subclass getter, which is preferred here.
      byte shownReserve = item instanceof EquipmentProps ? ((EquipmentProps)item).getReserve() : reserve;
      MarkupBuilder markup = new MarkupBuilder();
      markup.appendObject(Messages.translate("TouchShopUI.40"));
      markup.appendColor(k);
      markup.appendObject(name);
      markup.appendColorEnd();
      markup.appendObject("   ");
      markup.appendObject(Messages.translate("TouchShopUI.42"));
      // A count above 0 is shown with its type name, such as 30 followed by the type name; a zero
      // or negative count, or a type name equal to the TouchShopUI.43 text, shows the
      // TouchShopUI.45 text instead.
      if ((!typeName.equals(Messages.translate("TouchShopUI.43"))) && (i > 0))
      {
        markup.appendObject(String.valueOf(i));
        markup.appendObject(typeName);
      }
      else
      {
        markup.appendObject(Messages.translate("TouchShopUI.45"));
      }
      markup.appendObject("   ");
      markup.appendObject(Messages.translate("TouchShopUI.47"));
      markup.appendObject(String.valueOf(shownReserve) + Messages.translate("TouchShopUI.48"));
      grid.setDescription(markup.build());
    }
    else
    {
      String typeName = ShopModule.getTypeName(item.getBindType());
      String name = item.getName();
      int i = item.getMaxCount();
      byte reserve = item.getReserve();
      MarkupBuilder markup = new MarkupBuilder();
      markup.appendObject(Messages.translate("TouchShopUI.49"));
      markup.appendColor(item.getRankColor());
      markup.appendObject(name);
      markup.appendColorEnd();
      if ((item instanceof EquipmentProps))
      {
        EquipmentProps equipment = (EquipmentProps)item;
        // The upgrade suffix, e.g. "( + 3)" for grade 3, is left out for type 19 and for grade 0.
        if ((equipment.getType() != 19) && (equipment.getEquipGrade() > 0))
          markup.appendObject("( + " + equipment.getEquipGrade() + ")");
        reserve = equipment.getReserve();
      }
      markup.appendObject("   ");
      // A negative max count gets a fixed text in place of a number; otherwise flag 7 picks one of
      // two suffixes, with a separate pair used when the type name equals the TouchShopUI.55 text.
      if (i < 0)
      {
        markup.appendObject(Messages.translate("TouchShopUI.53"));
      }
      else
      {
        markup.appendObject(Messages.translate("TouchShopUI.54"));
        if (typeName.equals(Messages.translate("TouchShopUI.55")))
          markup.appendObject(String.valueOf(i) + (item.isFlagSet((byte) 7) ? Messages.translate("TouchShopUI.56") : Messages.translate("TouchShopUI.57")));
        else
          markup.appendObject(String.valueOf(i) + (item.isFlagSet((byte) 7) ? Messages.translate("TouchShopUI.58") : Messages.translate("TouchShopUI.59")));
      }
      markup.appendObject("   ");
      markup.appendObject(Messages.translate("TouchShopUI.61"));
      markup.appendObject(String.valueOf(reserve) + Messages.translate("TouchShopUI.62"));
      grid.setDescription(markup.build());
    }
  }

  /**
   * Routes a tab change. On the top tabPanel it switches category, which reloads that category's
   * group list, and then reloads the selected slot. On one of the three slot switchers it reloads
   * that slot only. Indices outside 0..2 are ignored.
   */
  private void selectTab(TabbedPanel panel)
  {
    if (panel == this.tabPanel)
    {
      int i = this.tabPanel.getSelectedIndex();
      if (i == 0)
      {
        switchTab(0);
        refreshTabSlot(0);
      }
      else
      {
        if (i == 1)
        {
          switchTab(1);
          refreshTabSlot(1);
        }
        else
        {
          if (i == 2)
          {
            switchTab(2);
            refreshTabSlot(2);
          }
        }
      }
    }
    else
    {
      if (panel == this.tabs[0])
        refreshTabSlot(0);
      else if (panel == this.tabs[1])
        refreshTabSlot(1);
      else if (panel == this.tabs[2])
        refreshTabSlot(2);
    }
  }

  /**
   * Rebuilds a container as a grid of item buttons, one 170x50 cell per non-null item, each
   * showing the icon, the name in its rank colour and the price. The column count is width / 170
   * with a minimum of 1: a width of 520 gives 3, a width of 100 gives 0 and is raised to 1.
   * Children are cleared first, so a null group or null arrays leave an empty container.
   */
  private void populateGrid(ComponentContainer container, ShopGroup group)
  {
    if (container == null)
      return;
    container.removeAllChildren();
    if (group == null)
      return;
    PropsBase[] items = group.items;
    int[] ids = group.ids;
    if ((items == null) || (ids == null))
      return;
    int i = container.getWidth() / 170;
    if (i <= 0)
      i = 1;
    GridLayout gridLayout = new GridLayout(i, 0);
    gridLayout.setHorizontalGap((byte) 4);
    gridLayout.setVerticalGap((byte) 3);
    container.setContainerHandler(gridLayout);
    for (int j = 0; j < items.length; j++)
    {
      // Null entries are skipped, but j still counts them, so the index in each payload points
      // straight into group.items.
      if (items[j] == null)
        continue;
      short groupId = group.getId();
      PropsBase item = items[j];
      int itemId = ids[j];
      WrapperPanel button = new WrapperPanel();
      // payload is "groupId,itemId,index", read back by parseSlotInfo
      StringBuffer payload = new StringBuffer(String.valueOf(groupId));
      payload.append(",").append(itemId);
      payload.append(",").append(j);
      String str = new String(payload.toString());
      button.setPayload(str);
      button.setActive(true);
      // The button reports to show, which makes it selectedItemButton, and its action 1020317
      // opens the detail popup.
      button.setVisibilityListener(this);
      button.setListener(this);
      button.setActionId(1020317);
      IconLabel iconLabel = new IconLabel();
      IconLabel nameLabel = new IconLabel();
      IconLabel priceLabel = new IconLabel();
      iconLabel.setIcon(ItemTooltipHelper.getItemImage(item));
      nameLabel.setText(item.getName());
      nameLabel.setAllStateColors(PropsBase.getColorOf(item.getRankIndex()));
      nameLabel.setVAlign(0);
      GameImage currencyIcon = null;
      // Bind types 1, 2 and 5 get a currency icon; types 3, 4, 6 and any other get none and use a
      // text prefix below.
      byte b = item.getBindType();
      switch (b)
      {
      case 1:
        currencyIcon = ResourceManager.getInstance().getImage(733684733);
        break;
      case 2:
        currencyIcon = ResourceManager.getInstance().getImage(-1489868696);
        break;
      case 3:
        currencyIcon = null;
        break;
      case 4:
        currencyIcon = null;
        break;
      case 5:
        currencyIcon = ResourceManager.getInstance().getImage(-1987722974);
        break;
      case 6:
        currencyIcon = null;
        break;
      default:
        currencyIcon = null;
      }
      priceLabel.setText(String.valueOf(item.getCount()));
      // Without an icon the price reads as a translated prefix, a full-width colon and the count;
      // types 3, 4 and 6 have their own prefix and all others share one.
      if (currencyIcon != null)
      {
        priceLabel.setIcon(currencyIcon);
        priceLabel.setIconGap(2);
      }
      else
      {
        String pricePrefix = "";
        switch (item.getBindType())
        {
        case 3:
          pricePrefix = Messages.translate("TouchShopUI.190");
          break;
        case 4:
          pricePrefix = Messages.translate("TouchShopUI.191");
          break;
        case 6:
          pricePrefix = Messages.translate("TouchShopUI.192");
          break;
        default:
          pricePrefix = Messages.translate("TouchShopUI.193");
        }
        priceLabel.setText(pricePrefix + "：" + item.getCount());
      }
      priceLabel.setAllStateColors(16777215);
      // Only the bottom line of this border is left on, which draws a rule under the name in the
      // centre slot.
      LineBorder separatorBorder = new LineBorder(1943752);
      separatorBorder.setLeftLine(false);
      separatorBorder.setRightLine(false);
      separatorBorder.setTopVisible(false);
      IconLabel separator = new IconLabel();
      separator.setBorder(separatorBorder);
      ComponentContainer cell = new ComponentContainer();
      cell.setComponentId(70003);
      BorderLayout cellLayout = new BorderLayout();
      cellLayout.setHorizontalGap(4);
      cell.setContainerHandler(cellLayout);
      cell.fillPreferredSize(new ShortPoint(170, 50));
      ComponentContainer textColumn = new ComponentContainer();
      textColumn.setContainerHandler(new BorderLayout());
      textColumn.addChildAt(nameLabel, -1, "NORTH");
      textColumn.addChildAt(separator, -1, "CENTER");
      textColumn.addChildAt(priceLabel, -1, "SOUTH");
      cell.addChildAt(iconLabel, -1, "WEST");
      cell.addChildAt(textColumn, -1, "CENTER");
      ComponentContainer cellHolder = new ComponentContainer();
      FlowLayout holderLayout = new FlowLayout();
      holderLayout.setAlignment(0);
      holderLayout.resetVerticalAlignment();
      cellHolder.setContainerHandler(holderLayout);
      cellHolder.addChildAt(cell, -1, null);
      button.setChild(cellHolder);
      button.setPinned(false);
      container.addChildAt(button, -1, null);
    }
  }

  /**
   * Turns a "groupId,itemId,index" payload back into three ints. A comma is appended so the last
   * field also ends in one: "5,1201,3" becomes "5,1201,3," and yields {5, 1201, 3}. A null button
   * or a payload that is not a String returns null, a payload with fewer than three fields leaves
   * the rest at 0, and a field that is not a number makes Integer.valueOf throw
   * NumberFormatException.
   */
  private static int[] parseSlotInfo(WrapperPanel button)
  {
    int[] fields = null;
    if (button != null)
    {
      Object payload = button.getPayload();
      if ((payload instanceof String))
      {
        String text = payload.toString();
        String rest = new StringBuffer(String.valueOf(text)).append(",").toString();
        fields = new int[3];
        int field = 0;
        do
        {
          // No comma left means fewer than three fields; the array is returned with the fields
          // read so far.
          int comma = rest.indexOf(",");
          if (comma == -1)
            return fields;
          String part = rest.substring(0, comma);
          comma++;
          rest = rest.substring(comma, rest.length());
          fields[field] = Integer.valueOf(part);
        }
        while (++field < 3);
        return fields;
      }
    }
    return fields;
  }

  /**
   * Builds one BorderLayout container per label and adds it to tabs as a named tab, giving an
   * array parallel to labels. When panels is already built it is returned unchanged, so tabs are
   * added only once.
   */
  private static ComponentContainer[] createSlotPanels(ComponentContainer[] panels, TabbedPanel tabs, String[] labels)
  {
    if (panels == null)
    {
      tabs.setBorder(new Frame(10, 0, 10, 10));
      panels = new ComponentContainer[labels.length];
      int j = 0;
      while (true)
      {
        if (j >= labels.length)
          return panels;
        panels[j] = new ComponentContainer();
        panels[j].setContainerHandler(new BorderLayout());
        panels[j].setComponentId(10007);
        tabs.addTabNamed(labels[j], panels[j]);
        j++;
      }
    }
    return panels;
  }

  /**
   * Sells the selected bag item. The quantity must be below 256. Mode 0 reads the bag index from
   * secondaryList, so grid positions must match bagItems positions. Mode 1 always uses bag index
   * 0. Items with a negative getMaxCount are refused. getCount is the amount held.
   */
  private void sellItem(int quantity)
  {
    if (quantity >= 256)
    {
      ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.87"), Messages.translate("TouchShopUI.88"));
      return;
    }
    int i = 1;
    int j = 0;
    if (mode == 0)
    {
      j = this.secondaryList.getSelectedIndex();
      i = 1;
    }
    else
      if (mode == 1)
      {
        j = 0;
        i = 2;
      }
    PropsBase[] bagItems = PropsManager.getInstance().bagItems;
    if ((bagItems != null) && (bagItems.length > j) && (bagItems[j] != null))
    {
      if (bagItems[j].getMaxCount() < 0)
      {
        ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.89"), Messages.translate("TouchShopUI.90"));
        return;
      }
      // Asking for more than is held puts the held amount into the field and shows a dialog:
      // typing 12 with 5 held sets the field to 5.
      if (quantity > bagItems[j].getCount())
      {
        if (this.quantityField != null)
          this.quantityField.setText(String.valueOf(bagItems[j].getCount()));
        ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.92"), Messages.translate("TouchShopUI.93") + bagItems[j].getCount() + Messages.translate("TouchShopUI.94"));
        return;
      }
      // Items of rank 2 or lower are sold at once; higher ranks wait for the confirmation window,
      // whose action 1020314 sends pendingItem with pendingCount.
      if (bagItems[j].getRankIndex() <= 2)
      {
        sendSellRequest((byte) i, new long[] { bagItems[j].getCreateTime() }, new short[] { (short) quantity });
        return;
      }
      this.pendingItem = bagItems[j];
      this.pendingCount = (short) quantity;
      // Equipment is always confirmed with a count of 1, whatever quantity was asked for.
      if ((bagItems[j] instanceof EquipmentProps))
        this.pendingCount = 1;
      PropsBase item = this.pendingItem;
      short s = this.pendingCount;
      if (item != null)
      {
        String message = Messages.translate("TouchShopUI.96") + item.getName() + Messages.translate("TouchShopUI.97") + s + Messages.translate("TouchShopUI.98");
        ItemTooltipHelper.openWindow(Messages.translate("TouchShopUI.95"), message, Messages.translate("TouchShopUI.99"), 1020314, Messages.translate("TouchShopUI.100"), 2, this).getButtonBar().getChild(1).isFocusedVisible();
      }
    }
  }

  /**
   * Picks one id from groupIds using the slot selected under the current top tab, falling back to
   * index 0 when the tabs are not built or an index is out of range. It stores that id as
   * selectedId and shows the group, or clears both grids and requests every listed group. With top
   * tab 1, slot 2 and typeIds1 the chosen id is 10. A null or empty array does nothing.
   */
  private void showItemList(short[] groupIds)
  {
    if ((groupIds == null) || (groupIds.length <= 0))
      return;
    int i = 0;
    if ((this.tabPanel == null) || (this.tabs == null))
    {
      i = 0;
    }
    else
    {
      i = this.tabPanel.getSelectedIndex();
      if ((i < 0) || (i >= 3))
      {
        i = 0;
      }
      else
      {
        i = this.tabs[i].getSelectedIndex();
        if ((i < 0) || (i >= groupIds.length))
          i = 0;
      }
    }
    ShopGroup group = GameState.getGameState().getShopModule().findItem(groupIds[i]);
    ShopModule.selectedId = groupIds[i];
    setTitle(Messages.translate("TouchShopUI.63"));
    if (group != null)
    {
      onRankListLoaded(group);
      // Reselects the slot of the active top tab so that its panel holds cursorPanel again.
      i = this.tabPanel.getSelectedIndex();
      if ((i >= 0) && (i < 3))
        selectTab(this.tabs[i]);
      if (!isShowing())
      {
        reselect();
        popupCentered();
      }
    }
    else
    {
      if (this.detailPanel != null)
        this.detailPanel.removeAllChildren();
      if (this.itemGridPanel != null)
        this.itemGridPanel.removeAllChildren();
      // The whole array is requested, so one reply can fill every slot of the category; the 24210
      // handler then rebuilds the view.
      GameState.getGameState().getShopModule().requestItems(groupIds);
    }
  }

  /**
   * Builds the panel on first use; later calls return the same panel until release clears it.
   */
  public static ShopPanel getInstance()
  {
    if (instance == null)
      instance = new ShopPanel();
    return instance;
  }

  /**
   * tab must be 0..2 because tabs is indexed directly.
   */
  private void refreshTabSlot(int tab)
  {
    int i = this.tabs[tab].getSelectedIndex();
    selectSlot(tab, i);
  }

  /**
   * Builds the mode-0 layout: listPanel with one tab per loaded group, all sharing listScroll and
   * detailPanel, a final bag tab holding secondaryList, and a strip of six balance labels below.
   * If the first group is not loaded yet, every id is requested and the method returns, and the
   * 24210 handler later calls it again with currentIds.
   */
  private void loadShop(short[] groupIds)
  {
    if (groupIds == null)
      return;
    // Saved before the first-group check so the retry after the data arrives uses the same ids.
    this.currentIds = groupIds;
    ShopGroup firstGroup = GameState.getGameState().getShopModule().findItem(groupIds[0]);
    ShopModule.selectedId = groupIds[0];
    if (firstGroup == null)
    {
      GameState.getGameState().getShopModule().requestItems(groupIds);
      return;
    }
    loadIcons();
    getContentPanel().removeAllChildren();
    getContentPanel().setContainerHandler(new BorderLayout());
    getContentPanel().setBorder(new Frame(0, 10, 10, 10));
    getLeftButton().setText(Messages.translate("TouchShopUI.18"));
    getRightButton().setText(Messages.translate("TouchShopUI.19"));
    if (this.detailPanel == null)
      this.detailPanel = new ComponentContainer();
    this.detailPanel.removeAllChildren();
    this.detailPanel.setContainerHandler(new BorderLayout());
    if (this.primaryList == null)
    {
      this.primaryList = new ItemGrid();
      this.primaryList.setListener(this);
    }
    this.primaryList.setCursorCell((byte) 2, (byte) 3);
    ComponentContainer primaryHolder = new ComponentContainer();
    primaryHolder.setContainerHandler(new BorderLayout());
    primaryHolder.addChildAt(this.primaryList, -1, "CENTER");
    if (this.listScroll == null)
    {
      this.listScroll = new ScrollPane();
      this.listScroll.setComponentId(10007);
      this.listScroll.setHorizontalBar((SliderPanel) null);
    }
    this.listScroll.setContent(this.detailPanel);
    this.listPanel = GongTouchUI.createDefaultTab();
    if ((groupIds != null) && (groupIds.length > 0))
      for (int i = 0; i < groupIds.length; i++)
      {
        ShopGroup group = GameState.getGameState().getShopModule().findItem(groupIds[i]);
        // Groups not loaded yet get no tab, so listPanel tab indices can be fewer than groupIds.
        if (group != null)
          this.listPanel.addTabNamed(group.getName(), this.listScroll);
      }
    this.primaryList.markFlagged();
    this.primaryList.setDepth(150);
    if (this.secondaryList == null)
    {
      this.secondaryList = new ItemGrid();
      this.secondaryList.setListener(this);
    }
    this.secondaryList.setCursorCell((byte) 2, (byte) 3);
    this.secondaryList.markFlagged();
    this.secondaryList.setDepth(150);
    if (this.bagPanel == null)
      this.bagPanel = new ComponentContainer();
    this.bagPanel.removeAllChildren();
    this.bagPanel.setContainerHandler(new BorderLayout());
    ComponentContainer secondaryHolder = new ComponentContainer();
    secondaryHolder.setContainerHandler(new BorderLayout());
    secondaryHolder.addChildAt(this.secondaryList, -1, "CENTER");
    secondaryHolder.setComponentId(10007);
    this.bagPanel.addChildAt(secondaryHolder, -1, "CENTER");
    this.listPanel.addTabNamed(Messages.translate("TouchShopUI.20"), this.bagPanel);
    this.contentPanel.addChildAt(this.listPanel, -1, "CENTER");
    if (this.coinLabel == null)
    {
      this.coinLabel = new IconLabel();
      this.coinLabel.setIconBounds(ResourceManager.getInstance().getImage(733684733), 0, 0, 18, 15);
      this.coinLabel.setActive(false);
      this.coinLabel.setComponentId(50004);
      this.coinLabel.setAllStateColors(14130499);
      this.coinLabel.setActive(false);
    }
    this.coinLabel.setText(String.valueOf(GameSession.getInstance().getMainRole().getMoney()));
    if (this.goldLabel == null)
    {
      this.goldLabel = new IconLabel();
      this.goldLabel.setIconBounds(ResourceManager.getInstance().getImage(-1489868696), 0, 0, 16, 16);
      this.goldLabel.setActive(false);
      this.goldLabel.setComponentId(50004);
      this.goldLabel.setAllStateColors(14130499);
      this.goldLabel.setActive(false);
    }
    if (this.goldBadge == null)
    {
      this.goldBadge = new IconLabel();
      this.goldBadge.setIconBounds(ResourceManager.getInstance().getImage(248692974), 0, 0, 25, 16);
      this.goldBadge.setActive(false);
      this.goldBadge.setComponentId(50004);
      this.goldBadge.setAllStateColors(14130499);
      this.goldBadge.setActive(false);
    }
    this.goldBadge.setEnabled(true);
    this.goldBadge.setText(String.valueOf(GameSession.getInstance().getMainRole().getBindGold()));
    this.goldLabel.setText(String.valueOf(GameSession.getInstance().getMainRole().getGold()));
    if (this.diamondLabel == null)
    {
      this.diamondLabel = new IconLabel();
      this.diamondLabel.setIconBounds(ResourceManager.getInstance().getImage(-1987722974), 0, 0, 19, 15);
      this.diamondLabel.setActive(false);
      this.diamondLabel.setComponentId(50004);
      this.diamondLabel.setAllStateColors(14130499);
    }
    if (this.rankBadge == null)
    {
      this.rankBadge = new IconLabel();
      this.rankBadge.setActive(false);
      this.rankBadge.setComponentId(50004);
      this.rankBadge.setAllStateColors(14130499);
    }
    if (this.levelBadge == null)
    {
      this.levelBadge = new IconLabel();
      this.levelBadge.setActive(false);
      this.levelBadge.setComponentId(50004);
      this.levelBadge.setAllStateColors(14130499);
    }
    if (this.rankBadge != null)
    {
      this.rankBadge.setEnabled(false);
      this.rankBadge.setText("" + Messages.translate("TouchShopUI.24") + GameSession.getInstance().getMainRole().getPoints());
    }
    if (this.levelBadge != null)
    {
      this.levelBadge.setEnabled(false);
      this.levelBadge.setText("" + Messages.translate("TouchShopUI.25") + GameSession.getInstance().getMainRole().getPrestige());
    }
    this.diamondLabel.setText(String.valueOf(GameSession.getInstance().getMainRole().getDiamonds()));
    // The balance strip is rebuilt on every call; updateSlotCounters refreshes only the label
    // texts later.
    ComponentContainer balancePanel = new ComponentContainer();
    balancePanel.setContainerHandler(new GridLayout());
    balancePanel.addChildAt(this.coinLabel, -1, null);
    balancePanel.addChildAt(this.diamondLabel, -1, null);
    balancePanel.addChildAt(this.rankBadge, -1, null);
    balancePanel.addChildAt(this.levelBadge, -1, null);
    balancePanel.addChildAt(this.goldLabel, -1, null);
    balancePanel.addChildAt(this.goldBadge, -1, null);
    balancePanel.setBorder(new Frame(0, 10, 10, 10));
    getBodyPanel().setContainerHandler(new BorderLayout());
    getBodyPanel().addChildAt(balancePanel, -1, "CENTER");
    // Fills the grid for the first group and sets which badge is enabled from its type.
    onRankListLoaded(firstGroup);
    // Pops up only when hidden, so a reload while showing keeps the current position and focus.
    if (!isShowing())
    {
      reselect();
      popupCentered();
    }
  }

  /**
   * Rewrites every balance label from the main role, skipping labels that have not been created;
   * called after data and balance events.
   */
  private void updateSlotCounters()
  {
    if (this.coinLabel != null)
      this.coinLabel.setText(String.valueOf(GameSession.getInstance().getMainRole().getMoney()));
    if (this.diamondLabel != null)
      this.diamondLabel.setText(String.valueOf(GameSession.getInstance().getMainRole().getDiamonds()));
    if (this.goldLabel != null)
      this.goldLabel.setText(String.valueOf(GameSession.getInstance().getMainRole().getGold()));
    if (this.goldBadge != null)
      this.goldBadge.setText(String.valueOf(GameSession.getInstance().getMainRole().getBindGold()));
    if (this.rankBadge != null)
      this.rankBadge.setText("" + Messages.translate("TouchShopUI.36") + GameSession.getInstance().getMainRole().getPoints());
    if (this.levelBadge != null)
      this.levelBadge.setText("" + Messages.translate("TouchShopUI.37") + GameSession.getInstance().getMainRole().getPrestige());
  }

  /**
   * Records the category and shows its group list; a tab outside 0..2 leaves groupIds null, which
   * showItemList ignores.
   */
  private void switchTab(int tab)
  {
    short[] groupIds = null;
    tabType = (byte)tab;
    if (tabType == 1)
      groupIds = this.typeIds1;
    else if (tabType == 0)
      groupIds = this.typeIds0;
    else if (tabType == 2)
      groupIds = this.typeIds2;
    showItemList(groupIds);
  }

  /**
   * Loads each currency icon from the resource manager once and keeps it for the panel's life.
   */
  private void loadIcons()
  {
    if (this.coinIcon == null)
      this.coinIcon = ResourceManager.getInstance().getImage(733684733);
    if (this.diamondIcon == null)
      this.diamondIcon = ResourceManager.getInstance().getImage(-1987722974);
    if (this.goldIcon == null)
      this.goldIcon = ResourceManager.getInstance().getImage(-1489868696);
  }

  /**
   * Only in mode 0: updates the description and right button text for whichever of the two grids
   * holds focus, and does nothing when neither does.
   */
  private void refreshFocusedDetail()
  {
    if (mode == 0)
    {
      if (ModeManager.getFocusedComponent() == this.primaryList)
      {
        describeItem(this.primaryList, true);
        getRightButton().setText(Messages.translate("TouchShopUI.38"));
      }
      else
        if (ModeManager.getFocusedComponent() == this.secondaryList)
        {
          describeItem(this.secondaryList, false);
          getRightButton().setText(Messages.translate("TouchShopUI.39"));
        }
    }
  }

  /**
   * Puts the shared cursorPanel into the chosen slot panel, then shows that slot's group or
   * requests it. selectSlot(1, 0), for example, uses slots1[0] and group 8. A tab outside 0..2, a
   * negative slot or a slot past the array returns before anything changes.
   */
  private void selectSlot(int tab, int slot)
  {
    if ((tab < 0) || (tab >= 3))
      return;
    if (slot < 0)
      return;
    short s = -1;
    ComponentContainer slotPanel = null;
    if (tab == 0)
    {
      if (slot >= this.slots0.length)
        return;
      slotPanel = this.slots0[slot];
      s = this.typeIds0[slot];
    }
    else
      if (tab == 1)
      {
        if (slot >= this.slots1.length)
          return;
        slotPanel = this.slots1[slot];
        s = this.typeIds1[slot];
      }
      else
        if (tab == 2)
        {
          if (slot >= this.slots2.length)
            return;
          slotPanel = this.slots2[slot];
          s = this.typeIds2[slot];
        }
    if (slotPanel != null)
    {
      // All slots share the single cursorPanel and its grid, so the active slot takes it in place
      // of its previous children.
      slotPanel.removeAllChildren();
      slotPanel.addChildAt(this.cursorPanel, -1, null);
    }
    ShopGroup group = GameState.getGameState().getShopModule().findItem(s);
    // Both grids are emptied while the requested group is on its way, so items of the previous
    // group do not stay on screen.
    if (group == null)
    {
      if (this.detailPanel != null)
        this.detailPanel.removeAllChildren();
      if (this.itemGridPanel != null)
        this.itemGridPanel.removeAllChildren();
      GameState.getGameState().getShopModule().requestItem(s);
      return;
    }
    onRankListLoaded(group);
  }

  /**
   * Finds the item to describe, from the focused primaryList (shop, side 0), the focused
   * secondaryList (bag, side 1) or the recorded item button (shop), stores it in selectedCard and
   * selectedSide, and builds a modal popup. The size is 8/9 of screen width and 9/10 of height,
   * each divided first: an 800x480 screen gives 704x432. Nothing is built when no item is found or
   * a popup is already showing.
   */
  private void showDetailPopup()
  {
    PropsBase item = null;
    int i = 0;
    if (mode == 0)
    {
      if (ModeManager.getFocusedComponent() == this.primaryList)
      {
        int j = this.primaryList.getSelectedIndex();
        ShopGroup group = GameState.getGameState().getShopModule().findItem(ShopModule.selectedId);
        if (group == null)
          return;
        if ((group.items.length <= j) || (group.items[j] == null))
          return;
        item = this.primaryList.getSelectedItem();
        i = 0;
      }
      else
        if (ModeManager.getFocusedComponent() == this.secondaryList)
        {
          int j = this.secondaryList.getSelectedIndex();
          if (PropsManager.getInstance().bagItems[j] == null)
            return;
          item = this.secondaryList.getSelectedItem();
          i = 1;
        }
        else
        {
          if (this.selectedItemButton != null)
          {
            i = 0;
            int[] slotInfo = parseSlotInfo(this.selectedItemButton);
            ShopGroup group = GameState.getGameState().getShopModule().findItem(ShopModule.selectedId);
            if ((group == null) || (slotInfo == null) || (group.items == null))
              return;
            if (group.items[slotInfo[2]] == null)
              return;
            item = group.items[slotInfo[2]];
          }
        }
    }
    else
    {
      if (mode == 1)
      {
        if (this.selectedItemButton == null)
          return;
        int[] slotInfo = parseSlotInfo(this.selectedItemButton);
        ShopGroup group = GameState.getGameState().getShopModule().findItem(ShopModule.selectedId);
        if ((group == null) || (slotInfo == null) || (group.items == null))
          return;
        if (group.items[slotInfo[2]] == null)
          return;
        item = group.items[slotInfo[2]];
        i = 0;
      }
    }
    // Set even when item is null, so the use action then reports that nothing is selected.
    this.selectedCard = item;
    this.selectedSide = (byte)i;
    if (item == null)
      return;
    if ((item == null) || ((this.detailDialog != null) && (this.detailDialog.isShowing())))
      return;
    this.detailDialog = new PopupPanel();
    this.detailDialog.setModal(true);
    this.detailDialog.setContainerHandler(new BorderLayout());
    this.detailDialog.fillPreferredSize(new ShortPoint(GameEngine.getInstance().getWidth() / 9 * 8, GameEngine.getInstance().getHeight() / 10 * 9));
    this.detailDialog.setComponentId(50007);
    ComponentContainer localComponentContainer1 = new ComponentContainer();
    localComponentContainer1.setContainerHandler(new BorderLayout());
    ComponentContainer localComponentContainer2 = new ComponentContainer();
    localComponentContainer2.setContainerHandler(new BorderLayout());
    ComponentContainer localComponentContainer3 = new ComponentContainer();
    BorderLayout localBorderLayout = new BorderLayout();
    localBorderLayout.setVerticalGap(5);
    localComponentContainer3.setContainerHandler(localBorderLayout);
    IconLabel closeButton = new IconLabel();
    closeButton.setListener(this);
    closeButton.setActionId(1020311);
    closeButton.setActive(false);
    closeButton.setComponentId(70000);
    closeButton.setHAlign(3);
    ComponentContainer localComponentContainer4 = new ComponentContainer();
    localComponentContainer4.setContainerHandler(new BorderLayout());
    localComponentContainer4.addChildAt(localComponentContainer1, -1, "CENTER");
    localComponentContainer4.addChildAt(closeButton, -1, "EAST");
    this.detailDialog.addChildAt(localComponentContainer4, -1, "NORTH");
    this.detailDialog.addChildAt(localComponentContainer2, -1, "CENTER");
    this.detailDialog.addChildAt(localComponentContainer3, -1, "SOUTH");
    this.detailTitle = new IconLabel();
    this.detailTitle.setActive(false);
    this.detailTitle.setText(Messages.translate("TouchShopUI.104"));
    this.detailTitle.setIconGap(5);
    this.detailCount = new IconLabel();
    this.detailCount.setActive(false);
    // Overwritten further down with the real count once the item is known.
    this.detailCount.setText("" + Messages.translate("TouchShopUI.105") + 9999);
    ComponentContainer localComponentContainer5 = new ComponentContainer();
    FlowLayout localFlowLayout = new FlowLayout();
    localFlowLayout.setGap(10);
    localFlowLayout.setAlignment(0);
    localComponentContainer5.setContainerHandler(localFlowLayout);
    localComponentContainer5.addChildAt(this.detailTitle, -1, null);
    localComponentContainer5.addChildAt(this.detailCount, -1, null);
    localComponentContainer1.addChildAt(localComponentContainer5, -1, "NORTH");
    this.detailScroll = new PagedListPanel();
    this.detailScroll.setBorder((TipRenderer) null);
    ComponentContainer localComponentContainer6 = new ComponentContainer();
    localComponentContainer6.setContainerHandler(new BorderLayout());
    localComponentContainer6.addChildAt(this.detailScroll, -1, "CENTER");
    LineBorder localLineBorder = new LineBorder(578524);
    localLineBorder.setTopVisible(true);
    localLineBorder.setLeftLine(false);
    localLineBorder.setRightLine(false);
    localLineBorder.setBottomVisible(true);
    localComponentContainer6.setBorder(localLineBorder);
    localComponentContainer6.setBorder(new Frame(3, 0, 6, 0));
    localComponentContainer2.addChildAt(localComponentContainer6, -1, "CENTER");
    IconLabel quantityLabel = new IconLabel();
    quantityLabel.setActive(false);
    quantityLabel.setText(Messages.translate("TouchShopUI.106"));
    this.quantityHint = new IconLabel();
    this.quantityHint.setActive(false);
    this.quantityHint.setText(Messages.translate("TouchShopUI.107") + 0);
    this.quantityField = MultiTapTextField.create();
    this.quantityField.setCursorString("|");
    this.quantityField.setModeColor(16711680);
    // The quantity field starts at 1 each time the popup is built.
    this.quantityField.setText("1");
    ComponentContainer localComponentContainer7 = new ComponentContainer();
    FlowLayout localFlowLayout1 = new FlowLayout();
    localFlowLayout1.setGap(10);
    localFlowLayout1.setAlignment(1);
    localComponentContainer7.setContainerHandler(localFlowLayout1);
    localComponentContainer7.addChildAt(quantityLabel, -1, null);
    localComponentContainer7.addChildAt(this.quantityField, -1, null);
    ComponentContainer localComponentContainer8 = new ComponentContainer();
    localComponentContainer8.setContainerHandler(new BorderLayout());
    localComponentContainer8.addChildAt(localComponentContainer7, -1, "WEST");
    localComponentContainer7.setBorder(new Frame(10, 0, 10, 0));
    localComponentContainer3.addChildAt(localComponentContainer8, -1, "NORTH");
    // The currency toggle appears only for shop items of bind type 2; building it sets
    // useAltCurrency to true, so bind gold is preselected each time, and actions 1020318 and
    // 1020319 switch it.
    if ((i == 0) && (item.getBindType() == 2))
    {
      if (this.toggleIcon == null)
        this.toggleIcon = ResourceManager.getInstance().getImage(-403014863);
      this.toggleOnButton = new IconLabel();
      this.toggleOnButton.setIcon(this.toggleIcon);
      this.toggleOnButton.fillPreferredSize(new ShortPoint(this.toggleIcon.getWidth(), this.toggleIcon.getHeight()));
      this.toggleOnButton.setComponentId(20002);
      this.toggleOnButton.setActive(false);
      this.toggleOnButton.setListener(this);
      this.toggleOnButton.setActionId(1020318);
      this.useAltCurrency = true;
      IconLabel toggleOnLabel = new IconLabel();
      toggleOnLabel.setActive(false);
      toggleOnLabel.setText(Messages.translate("TouchShopUI.110"));
      this.toggleOffButton = new IconLabel();
      this.toggleOffButton.fillPreferredSize(new ShortPoint(this.toggleIcon.getWidth(), this.toggleIcon.getHeight()));
      this.toggleOffButton.setComponentId(20002);
      this.toggleOffButton.setActive(false);
      this.toggleOffButton.setListener(this);
      this.toggleOffButton.setActionId(1020319);
      IconLabel toggleOffLabel = new IconLabel();
      toggleOffLabel.setActive(false);
      toggleOffLabel.setText(Messages.translate("TouchShopUI.111"));
      ComponentContainer localComponentContainer9 = new ComponentContainer();
      localComponentContainer9.setContainerHandler(new FlowLayout());
      localComponentContainer9.addChildAt(this.toggleOnButton, -1, null);
      localComponentContainer9.addChildAt(toggleOnLabel, -1, null);
      ComponentContainer localComponentContainer10 = new ComponentContainer();
      localComponentContainer10.setContainerHandler(new FlowLayout());
      localComponentContainer10.addChildAt(this.toggleOffButton, -1, null);
      localComponentContainer10.addChildAt(toggleOffLabel, -1, null);
      ComponentContainer localComponentContainer11 = new ComponentContainer();
      BoxLayout toggleLayout = new BoxLayout();
      toggleLayout.setGap(5);
      localComponentContainer11.setContainerHandler(toggleLayout);
      localComponentContainer11.addChildAt(localComponentContainer9, -1, null);
      localComponentContainer11.addChildAt(localComponentContainer10, -1, null);
      localComponentContainer8.addChildAt(localComponentContainer11, -1, "EAST");
    }
    // Six buttons send, in order, typed quantity 1020301, fixed quantities 1020302 to 1020304,
    // preview 1020313 and use 1020316 to onEngineEvent.
    IconLabel typedButton = new IconLabel();
    typedButton.setComponentId(423);
    typedButton.setActive(true);
    typedButton.setListener(this);
    typedButton.setText(Messages.translate("TouchShopUI.112"));
    typedButton.setActionId(1020301);
    IconLabel buy10Button = new IconLabel();
    buy10Button.setComponentId(423);
    buy10Button.setActive(true);
    buy10Button.setListener(this);
    buy10Button.setText(Messages.translate("TouchShopUI.113"));
    buy10Button.setActionId(1020302);
    buy10Button.setEnabled(true);
    IconLabel buy20Button = new IconLabel();
    buy20Button.setComponentId(423);
    buy20Button.setActive(true);
    buy20Button.setListener(this);
    buy20Button.setText(Messages.translate("TouchShopUI.114"));
    buy20Button.setActionId(1020303);
    IconLabel buy100Button = new IconLabel();
    buy100Button.setComponentId(423);
    buy100Button.setActive(true);
    buy100Button.setListener(this);
    buy100Button.setText(Messages.translate("TouchShopUI.115"));
    buy100Button.setActionId(1020304);
    IconLabel previewButton = new IconLabel();
    previewButton.setActive(true);
    previewButton.setComponentId(423);
    previewButton.setListener(this);
    previewButton.setText(Messages.translate("TouchShopUI.116"));
    previewButton.setActionId(1020313);
    IconLabel useButton = new IconLabel();
    useButton.setActive(true);
    useButton.setComponentId(423);
    useButton.setListener(this);
    useButton.setText(Messages.translate("TouchShopUI.117"));
    useButton.setActionId(1020316);
    ComponentContainer buttonGrid = new ComponentContainer();
    GridLayout buttonLayout = new GridLayout(4, 1);
    buttonLayout.setHorizontalGap((byte)10);
    buttonGrid.setContainerHandler(buttonLayout);
    // Shop items of grade 1 or lower cannot be bought in the fixed bulk amounts.
    if ((item.getGrade() <= 1) && (i != 1))
    {
      buy10Button.setEnabled(false);
      buy20Button.setEnabled(false);
      buy100Button.setEnabled(false);
    }
    // Preview is enabled for type 1 items of subtype 11, 9 or 1 whose class mask has the player's
    // class bit set, and for type 19, the same cases the 1020313 handler acts on.
    if (item.getType() == 1)
    {
      short n = item.getSubType();
      if ((n != 11) && (n != 9) && (n != 1))
      {
        previewButton.setEnabled(false);
      }
      else
      {
        previewButton.setEnabled(true);
        if ((item.getFlags() >>> GameSession.getInstance().getMainRole().getClassId() & 1) != 1)
          previewButton.setEnabled(false);
      }
    }
    else
    {
      if (item.getType() == 19)
        previewButton.setEnabled(true);
      else
        previewButton.setEnabled(false);
    }
    // For bag items the buttons change role: the typed button sells the typed quantity (1020307)
    // and the last quantity button sells the whole stack (1020312).
    if (i == 1)
    {
      typedButton.setText(Messages.translate("TouchShopUI.118"));
      typedButton.setActionId(1020307);
      buy10Button.setEnabled(false);
      buy20Button.setEnabled(false);
      buy100Button.setText(Messages.translate("TouchShopUI.119"));
      buy100Button.setActionId(1020312);
      previewButton.setEnabled(false);
    }
    // A bag item of grade 1 or lower with at most one unit has no quantity to choose, so the field
    // and the whole-stack button are disabled.
    if ((i == 1) && (item.getGrade() <= 1) && (item.getCount() <= 1))
    {
      quantityLabel.setEnabled(false);
      this.quantityField.setEnabled(false);
      buy100Button.setEnabled(false);
    }
    buttonGrid.addChildAt(typedButton, -1, null);
    buttonGrid.addChildAt(buy10Button, -1, null);
    buttonGrid.addChildAt(buy20Button, -1, null);
    buttonGrid.addChildAt(buy100Button, -1, null);
    buttonGrid.addChildAt(previewButton, -1, null);
    buttonGrid.addChildAt(useButton, -1, null);
    localComponentContainer3.addChildAt(buttonGrid, -1, "SOUTH");
    if (this.detailDialog == null)
      return;
    GameImage itemImage = ItemTooltipHelper.getItemImage(item);
    if (itemImage != null)
      this.detailTitle.setIcon(itemImage);
    this.detailTitle.setText(item.getName());
    // Shop items show their count, or a fixed text when it is 0 or less; bag items show max count,
    // or a fixed text when it is negative.
    if (i == 0)
    {
      if (item.getCount() <= 0)
        this.detailCount.setText(Messages.translate("TouchShopUI.164"));
      else
        this.detailCount.setText(Messages.translate("TouchShopUI.165") + item.getCount());
    }
    else
    {
      if (item.getMaxCount() < 0)
        this.detailCount.setText(Messages.translate("TouchShopUI.166"));
      else
        this.detailCount.setText(Messages.translate("TouchShopUI.167") + item.getMaxCount());
    }
    MarkupBuilder markup;
    String expireText;
    if (item == null)
    {
      markup = null;
    }
    else
    {
      markup = new MarkupBuilder();
      // Equipment text lists name with upgrade suffix, flag text, type name, reserve, rank name,
      // the flag-7 state, level and grade (or a fixed text at grade 0), expiry and description,
      // one per line.
      if ((item instanceof EquipmentProps))
      {
        EquipmentProps equipment = (EquipmentProps)item;
        markup.appendObject(Messages.translate("TouchShopUI.120"));
        markup.appendColor(equipment.getRankColor());
        markup.appendObject(equipment.getName());
        if (equipment.getEquipGrade() > 0)
          markup.appendObject("(+" + equipment.getEquipGrade() + ")");
        markup.appendColorEnd();
        markup.appendObject("\n");
        markup.appendObject(Messages.translate("TouchShopUI.124"));
        markup.appendObject(equipment.getFlagText());
        markup.appendObject("\n");
        markup.appendObject(Messages.translate("TouchShopUI.126"));
        markup.appendObject(equipment.getTypeName());
        markup.appendObject("\n");
        markup.appendObject(Messages.translate("TouchShopUI.128"));
        markup.appendByte(equipment.getReserve());
        markup.appendObject("\n");
        markup.appendObject(Messages.translate("TouchShopUI.130"));
        markup.appendObject(equipment.getRankName());
        markup.appendObject("\n");
        markup.appendObject(Messages.translate("TouchShopUI.132"));
        markup.appendObject(equipment.isFlagSet((byte) 7) ? Messages.translate("TouchShopUI.133") : Messages.translate("TouchShopUI.134"));
        if (equipment.getGrade() == 0)
        {
          markup.appendObject(Messages.translate("TouchShopUI.135"));
        }
        else
        {
          markup.appendObject("\n");
          markup.appendObject(Messages.translate("TouchShopUI.137") + equipment.getRequiredLevel());
          markup.appendObject(Messages.translate("TouchShopUI.138") + equipment.getGrade());
        }
        markup.appendObject("\n");
        expireText = equipment.getExpireText();
        if (expireText != null)
        {
          markup.appendObject(expireText);
          markup.appendObject("\n");
        }
        if (item.getDescription() != null)
        {
          markup.appendObject(Messages.translate("TouchShopUI.141"));
          markup.appendObject(item.getDescription());
          markup.appendObject("\n");
        }
      }
      else
      {
        markup.appendObject(Messages.translate("TouchShopUI.143"));
        markup.appendColor(item.getRankColor());
        markup.appendObject(item.getName());
        markup.appendColorEnd();
        markup.appendObject("\n");
        markup.appendObject(Messages.translate("TouchShopUI.145"));
        markup.appendObject(item.getFlagText());
        markup.appendObject("\n");
        markup.appendObject(Messages.translate("TouchShopUI.147"));
        markup.appendByte(item.getReserve());
        markup.appendObject("\n");
        markup.appendObject(Messages.translate("TouchShopUI.149"));
        markup.appendObject(item.isFlagSet((byte) 7) ? Messages.translate("TouchShopUI.150") : Messages.translate("TouchShopUI.151"));
        markup.appendObject("\n");
        markup.appendObject(Messages.translate("TouchShopUI.153"));
        markup.appendObject(item.getTypeName());
        // Types 2 and 3 add a line for flags 3 and 4: both set give one combined text, otherwise
        // each set flag adds its own.
        if ((item.getType() == 2) || (item.getType() == 3))
        {
          markup.appendObject("\n");
          markup.appendObject(Messages.translate("TouchShopUI.155"));
          if ((item.isFlagSet((byte) 3)) && (item.isFlagSet((byte) 4)))
            markup.appendObject(Messages.translate("TouchShopUI.156"));
          else
          {
            if (item.isFlagSet((byte) 4))
              markup.appendObject(Messages.translate("TouchShopUI.157"));
            if (item.isFlagSet((byte) 3))
              markup.appendObject(Messages.translate("TouchShopUI.158"));
          }
        }
        markup.appendObject("\n");
        expireText = item.getExpireText();
        if (expireText != null)
        {
          markup.appendObject(expireText);
          markup.appendObject("\n");
        }
        if (item.getDescription() != null)
        {
          // Type 18 uses a different label in front of the description.
          if (item.getType() == 18)
            markup.appendObject(Messages.translate("TouchShopUI.161"));
          else
            markup.appendObject(Messages.translate("TouchShopUI.162"));
          markup.appendObject(item.getDescription());
          markup.appendObject("\n");
        }
      }
    }
    String text = markup.build();
    this.detailScroll.getListView().setText(text);
    item.getGrade();
    this.detailDialog.reselect();
    // Uses the field's current width after reselect as the padding bound before the popup is
    // centred.
    this.quantityField.setPaddingMax(this.quantityField.getWidth(), -1);
    this.detailDialog.popupCentered();
  }

  /**
   * Moves the mode-1 view to the shop item whose owner id is itemId. Groups in typeIds0 are
   * scanned in order; the first one holding the item is mapped to a top tab and slot, the view is
   * opened, both are selected and the matching cell is focused. If a scanned group is not loaded,
   * all of typeIds0 is requested and the method returns with searching still true, so the 24210
   * handler calls it again with pendingTabId. An id of 0 or less does nothing.
   */
  public final void selectItemById(short itemId)
  {
    if (itemId <= 0)
      return;
    this.searching = true;
    this.pendingTabId = itemId;
    this.scanIndex = 0;
    // Switched to mode 1 before scanning because the result is shown in the category layout.
    mode = 1;
    for (int i = 0; (i < this.typeIds0.length) && (this.searching); i++)
    {
      this.scanIndex = this.typeIds0[i];
      ShopGroup group = GameState.getGameState().getShopModule().findItem(this.typeIds0[i]);
      if (group == null)
      {
        GameState.getGameState().getShopModule().requestItems(this.typeIds0);
        return;
      }
      int j = -1;
      if (group != null)
      {
        PropsBase[] items = group.items;
        if ((items != null) && (items.length > 0))
          for (int m = 0; m < items.length; m++)
          {
            if ((items[m] != null) && (items[m].getOwnerId() == itemId))
            {
              j = m;
              break;
            }
          }
      }
      if (j == -1)
        continue;
      short s = group.getId();
      if (!this.searching)
        continue;
      int k = -1;
      int m = -1;
      // The group id is looked up first in typeIds0 (top tab 0) and then in typeIds1 (top tab 1);
      // m is its slot.
      for (int n = 0; n < this.typeIds0.length; n++)
      {
        if (this.typeIds0[n] == s)
        {
          m = n;
          k = 0;
          break;
        }
      }
      if ((k == -1) && (m == -1))
        for (int n = 0; n < this.typeIds1.length; n++)
        {
          if (this.typeIds1[n] == s)
          {
            m = n;
            k = 1;
            break;
          }
        }
      if ((k == -1) || (m == -1))
        continue;
      // The view is reopened with tab 1 and then the selection is overridden with k and m; when
      // showing, it is dismissed first so openShopView rebuilds it.
      if (!isShowing())
      {
        openShopView(null, (byte)1, 1);
      }
      else
      {
        dismiss();
        openShopView(null, (byte)1, 1);
      }
      this.tabPanel.setSelectedIndex(k);
      this.tabs[k].setSelectedIndex(m);
      selectSlot(k, m);
      if (this.itemGridPanel != null)
      {
        Component2[] cells = this.itemGridPanel.getChildren();
        if ((cells != null) && (cells.length > 0) && (cells.length > j))
        {
          cells[j].isFocusedVisible();
          cells[j].isFocusedVisible();
        }
      }
      // Clearing searching ends the loop, and needsRefresh keeps the next 24210 event from
      // rebuilding over this selection.
      this.searching = false;
      this.pendingTabId = -1;
      this.scanIndex = 0;
      this.needsRefresh = true;
    }
  }

  /**
   * Opens the mode-0 layout with remoteMode on, so buys and sells go out on channel 2 until
   * dismiss.
   */
  public final void openShop(short[] groupIds)
  {
    this.remoteMode = true;
    openShopView(groupIds, (byte)0, 0);
  }

  /**
   * Sets the static mode and tabType; mode 0 is handed to loadShop. Otherwise it builds the
   * three-category layout, where each part is created only while its field is null, selects slot 0
   * of tab 0, closes other panels, rebuilds the coin, diamond and gold strip and shows the group
   * list for tabType.
   */
  public final void openShopView(short[] groupIds, byte viewMode, int tab)
  {
    mode = viewMode;
    tabType = (byte)tab;
    setTitle(Messages.translate("TouchShopUI.15"));
    if (viewMode == 0)
    {
      loadShop(groupIds);
      return;
    }
    getContentPanel().removeAllChildren();
    getContentPanel().setContainerHandler(new BorderLayout());
    getContentPanel().setBorder(new Frame(0, 0, 0, 0));
    getLeftButton().setText(Messages.translate("TouchShopUI.27"));
    getRightButton().setText(Messages.translate("TouchShopUI.28"));
    loadIcons();
    if (this.tabPanels == null)
    {
      this.tabPanels = new ComponentContainer[this.tabTitles.length];
      for (int i = 0; i < this.tabTitles.length; i++)
      {
        this.tabPanels[i] = new ComponentContainer();
        this.tabPanels[i].setContainerHandler(new BorderLayout());
        this.tabPanels[i].setComponentId(20060);
      }
    }
    if (this.tabs == null)
    {
      this.tabs = new TabbedPanel[this.tabTitles.length];
      for (int i = 0; i < this.tabTitles.length; i++)
      {
        this.tabs[i] = GongTouchUI.createSwitcher((byte)1);
        this.tabPanels[i].addChildAt(this.tabs[i], -1, null);
        this.tabs[i].setBorder(new Frame(10, 5, 0, 5));
      }
      TabbedPanel slotTabs0 = this.tabs[0];
      if (this.slots0 == null)
        this.slots0 = createSlotPanels(this.slots0, slotTabs0, this.slotLabels0);
      TabbedPanel slotTabs1 = this.tabs[1];
      if (this.slots1 == null)
        this.slots1 = createSlotPanels(this.slots1, slotTabs1, this.slotLabels1);
      TabbedPanel slotTabs2 = this.tabs[2];
      if (this.slots2 == null)
        this.slots2 = createSlotPanels(this.slots2, slotTabs2, this.slotLabels2);
    }
    if (this.tabPanel == null)
    {
      this.tabPanel = GongTouchUI.createDefaultTab();
      for (int i = 0; i < this.tabTitles.length; i++)
      {
        this.tabPanel.addTabNamed(this.tabTitles[i], this.tabPanels[i]);
        this.tabPanel.invalidateLayout();
      }
      this.tabPanel.setBorder(new Frame(10, 5, 0, 5));
    }
    if (this.itemGridPanel == null)
    {
      this.itemGridPanel = new ComponentContainer();
      this.itemGridPanel.setContainerHandler(new GridLayout());
    }
    if (this.cursorPanel == null)
    {
      this.cursorPanel = new ScrollPane();
      this.cursorPanel.setHorizontalBar((SliderPanel) null);
      this.cursorPanel.setContent(this.itemGridPanel);
    }
    // Puts cursorPanel into the first slot before tabPanel is added, and starts loading that
    // slot's group.
    selectSlot(0, 0);
    getContentPanel().addChildAt(this.tabPanel, -1, null);
    GameClient.getInstance().closeAllPanels();
    if (this.coinLabel == null)
    {
      this.coinLabel = new IconLabel();
      this.coinLabel.setIconBounds(ResourceManager.getInstance().getImage(733684733), 0, 0, 18, 15);
      this.coinLabel.setActive(false);
      this.coinLabel.setComponentId(50004);
      this.coinLabel.setAllStateColors(14130499);
    }
    this.coinLabel.setText(String.valueOf(GameSession.getInstance().getMainRole().getMoney()));
    if (this.goldLabel == null)
    {
      this.goldLabel = new IconLabel();
      this.goldLabel.setIconBounds(ResourceManager.getInstance().getImage(-1489868696), 0, 0, 16, 16);
      this.goldLabel.setActive(false);
      this.goldLabel.setComponentId(50004);
      this.goldLabel.setAllStateColors(14130499);
      this.goldLabel.setActive(false);
    }
    // This layout has no bind-gold badge in its strip, so an existing one is disabled.
    if (this.goldBadge != null)
      this.goldBadge.setEnabled(false);
    this.goldLabel.setText(String.valueOf(GameSession.getInstance().getMainRole().getGold()));
    if (this.diamondLabel == null)
    {
      this.diamondLabel = new IconLabel();
      this.diamondLabel.setIconBounds(ResourceManager.getInstance().getImage(-1987722974), 0, 0, 19, 15);
      this.diamondLabel.setActive(false);
      this.diamondLabel.setComponentId(50004);
      this.diamondLabel.setAllStateColors(14130499);
    }
    this.diamondLabel.setText(String.valueOf(GameSession.getInstance().getMainRole().getDiamonds()));
    ComponentContainer balancePanel = new ComponentContainer();
    balancePanel.setContainerHandler(new BorderLayout());
    balancePanel.addChildAt(this.coinLabel, -1, "WEST");
    balancePanel.addChildAt(this.diamondLabel, -1, "CENTER");
    balancePanel.addChildAt(this.goldLabel, -1, "EAST");
    balancePanel.setBorder(new Frame(0, 10, 10, 10));
    getBodyPanel().setContainerHandler(new BorderLayout());
    getBodyPanel().addChildAt(balancePanel, -1, "CENTER");
    // A tabType outside 0..2 passes null, which showItemList ignores.
    showItemList(tabType == 0 ? this.typeIds0 : tabType == 1 ? this.typeIds1 : tabType == 2 ? this.typeIds2 : null);
  }

  /**
   * Dispatches every action id this panel handles and returns true for each; any other id goes to
   * the superclass.
   */
  @Override
  public final boolean onEngineEvent(Object source, int actionId)
  {
    if (actionId == 103)
    {
      dismiss();
      return true;
    }
    if (actionId == 1020317)
    {
      showDetailPopup();
      return true;
    }
    if (actionId == 1020320)
    {
      VipPanel.selectTab(0);
      return true;
    }
    // The toggle pair marks the chosen currency by drawing the shared icon on its button only.
    if (actionId == 1020318)
    {
      this.useAltCurrency = true;
      this.toggleOffButton.setIcon(null);
      this.toggleOnButton.setIcon(this.toggleIcon);
      return true;
    }
    if (actionId == 1020319)
    {
      this.toggleOffButton.setIcon(this.toggleIcon);
      this.toggleOnButton.setIcon(null);
      this.useAltCurrency = false;
      return true;
    }
    if (actionId == 100)
    {
      showDetailPopup();
      return true;
    }
    // In mode 0, with primaryList focused one unit is bought, with secondaryList focused one unit
    // is sold, and with an item button selected the detail popup opens; in mode 1 one unit of the
    // tapped item is bought.
    if (actionId == 101)
    {
      if (mode == 0)
      {
        if (ModeManager.getFocusedComponent() == this.primaryList)
          buyItem(1);
        else if (ModeManager.getFocusedComponent() == this.secondaryList)
          sellItem(1);
        else if (this.selectedItemButton != null)
          showDetailPopup();
      }
      else
      {
        if ((mode == 1) && (this.selectedItemButton != null))
          buyItem(1);
      }
      return true;
    }
    // Resumes a pending search first; otherwise it shows the panel if hidden, rebuilds mode 0 from
    // currentIds or refreshes the selected group in mode 1, then updates the description and
    // balances.
    if (actionId == 24210)
    {
      if (this.needsRefresh)
        return true;
      if (this.searching)
      {
        selectItemById(this.pendingTabId);
        return true;
      }
      if (!isShowing())
      {
        reselect();
        popupCentered();
      }
      if (mode == 0)
      {
        loadShop(this.currentIds);
      }
      else
      {
        ShopGroup group = GameState.getGameState().getShopModule().findItem(ShopModule.selectedId);
        if (group != null)
          onRankListLoaded(group);
      }
      refreshFocusedDetail();
      updateSlotCounters();
      return true;
    }
    if (actionId == 700100801)
    {
      if (this.primaryList != null)
        onRankListLoaded(GameState.getGameState().getShopModule().findItem(ShopModule.selectedId));
      return true;
    }
    if (actionId == 8192)
    {
      refreshFocusedDetail();
      return true;
    }
    if (actionId == 8193)
    {
      showDetailPopup();
      return true;
    }
    // A tab change clears the selection and search state. On listPanel the index picks an id from
    // currentIds, and an index past them is the bag tab, which only changes the right button text;
    // other tab panels go through selectTab.
    if (actionId == 100000993)
    {
      this.selectedItemButton = null;
      this.searching = false;
      this.needsRefresh = false;
      if ((source instanceof TabbedPanel))
      {
        TabbedPanel tabbedPanel = (TabbedPanel)source;
        if (tabbedPanel == this.listPanel)
        {
          int j = this.listPanel.getSelectedIndex();
          if (this.currentIds != null)
            if (j >= this.currentIds.length)
          {
            getRightButton().setText(Messages.translate("TouchShopUI.182"));
          }
          else if (this.currentIds.length > 0)
          {
            getRightButton().setText(Messages.translate("TouchShopUI.183"));
            ShopModule.selectedId = this.currentIds[j];
            ShopGroup group = GameState.getGameState().getShopModule().findItem(ShopModule.selectedId);
            if (group != null)
              onRankListLoaded(group);
          }
        }
        else
        {
          selectTab(tabbedPanel);
        }
      }
      return true;
    }
    // Buys the typed quantity when it is 1 to 255. A value out of range returns with the popup
    // still open, while text that is not a number shows a dialog and closes it: "0" keeps the
    // popup, "abc" closes it.
    if (actionId == 1020301)
    {
      if (this.quantityField == null)
        return true;
      String str1 = this.quantityField.getText();
      try
      {
        int n = Integer.parseInt(str1);
        if (n <= 0)
        {
          ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.168"), Messages.translate("TouchShopUI.169"));
          return true;
        }
        if (n >= 256)
        {
          ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.170"), Messages.translate("TouchShopUI.171"));
          return true;
        }
        buyItem(n);
      }
      catch (NumberFormatException localNumberFormatException1)
      {
        ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.172"), Messages.translate("TouchShopUI.173"));
      }
      closeDetailPopup();
      return true;
    }
    if (actionId == 1020302)
    {
      buyItem(10);
      closeDetailPopup();
      return true;
    }
    if (actionId == 1020303)
    {
      buyItem(20);
      closeDetailPopup();
      return true;
    }
    if (actionId == 1020304)
    {
      buyItem(100);
      closeDetailPopup();
      return true;
    }
    if (actionId == 1020306)
    {
      sellItem(1);
      closeDetailPopup();
      return true;
    }
    // Sells the typed quantity under the same rules as the typed buy.
    if (actionId == 1020307)
    {
      if (this.quantityField == null)
        return true;
      String text = this.quantityField.getText();
      try
      {
        int n = Integer.parseInt(text);
        if (n <= 0)
        {
          ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.174"), Messages.translate("TouchShopUI.175"));
          return true;
        }
        if (n >= 256)
        {
          ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.176"), Messages.translate("TouchShopUI.177"));
          return true;
        }
        sellItem(n);
      }
      catch (NumberFormatException e)
      {
        ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.178"), Messages.translate("TouchShopUI.179"));
      }
      closeDetailPopup();
      return true;
    }
    // Sells every bag item of type 15 in one request, each with its full count. Matches are packed
    // at the front, so bag items of that type at slots 2 and 7 give arrays of length 2. The
    // channel is 2 in mode 1 and 1 otherwise, and with no match an info window opens instead.
    if (actionId == 1020308)
    {
      PropsBase[] bagItems = PropsManager.getInstance().bagItems;
      int bagSize = bagItems.length;
      PropsBase[] matches = new PropsBase[bagSize];
      int matchCount = 0;
      for (int m = 0; m < bagSize; m++)
      {
        PropsBase item = bagItems[m];
        if ((item == null) || (item.getType() != 15))
          continue;
        matches[matchCount] = item;
        matchCount++;
      }
      if (matchCount != 0)
      {
        long[] createTimes = new long[matchCount];
        short[] counts = new short[matchCount];
        for (int j = 0; j < matchCount; j++)
        {
          if (matches[j] == null)
            continue;
          createTimes[j] = matches[j].getCreateTime();
          counts[j] = (short)matches[j].getCount();
        }
        sendSellRequest(mode == 1 ? (byte) 2 : (byte) 1, createTimes, counts);
      }
      else
      {
        ItemTooltipHelper.openWindow(Messages.translate("TouchShopUI.101"), Messages.translate("TouchShopUI.102"), Messages.translate("TouchShopUI.103"), 0, null, true);
      }
      closeDetailPopup();
      return true;
    }
    // Sells the whole stack of the selected bag item, passing its full count to sellItem.
    if (actionId == 1020312)
    {
      PropsBase[] bagItems = PropsManager.getInstance().bagItems;
      if (bagItems != null)
      {
        int i = this.secondaryList.getSelectedIndex();
        if (bagItems[i] != null)
          sellItem(bagItems[i].getCount());
      }
      closeDetailPopup();
      return true;
    }
    if (actionId == 700100802)
    {
      updateSlotCounters();
      return true;
    }
    if (actionId == 700100803)
    {
      updateSlotCounters();
      return true;
    }
    if (actionId == 1020311)
    {
      closeDetailPopup();
      return true;
    }
    // Previews the tapped shop item: equipment preview for type 1 of subtype 11, 9 or 1,
    // appearance preview for type 19, nothing for other types.
    if (actionId == 1020313)
    {
      PropsBase item = null;
      if (mode == 0)
      {
        if (this.selectedItemButton == null)
          return true;
        int[] slotInfo = parseSlotInfo(this.selectedItemButton);
        if (slotInfo == null)
          return true;
        ShopGroup group = GameState.getGameState().getShopModule().findItem(ShopModule.selectedId);
        if ((group == null) || (group.items == null))
          return true;
        if (group.items[slotInfo[2]] == null)
          return true;
        item = group.items[slotInfo[2]];
      }
      else
      {
        if (mode == 1)
        {
          if (this.selectedItemButton == null)
            return true;
          int[] slotInfo = parseSlotInfo(this.selectedItemButton);
          if (slotInfo == null)
            return true;
          ShopGroup group = GameState.getGameState().getShopModule().findItem(ShopModule.selectedId);
          if ((group == null) || (group.items == null))
            return true;
          if (group.items[slotInfo[2]] == null)
            return true;
          item = group.items[slotInfo[2]];
        }
      }
      if (item != null)
      {
        if (item.getType() == 1)
        {
          short k = item.getSubType();
          if ((k == 11) || (k == 9) || (k == 1))
          {
            GameState.getGameState().getShopModule();
            ShopModule.previewEquipment(item.getOwnerId());
          }
        }
        else
        {
          if (item.getType() == 19)
          {
            GameState.getGameState().getShopModule();
            ShopModule.previewAppearance(item.getOwnerId());
          }
        }
      }
      return true;
    }
    // Acts on the item from the last detail popup: a shop item (side 0) is selected by owner id, a
    // bag item is used or placed.
    if (actionId == 1020316)
    {
      if (this.selectedCard == null)
        ItemTooltipHelper.openOkDialog(Messages.translate("TouchShopUI.180"), Messages.translate("TouchShopUI.181"));
      else
        if (this.selectedSide == 0)
          PropsManager.getInstance().selectItem(this.selectedCard.getOwnerId());
      else
        PropsManager.getInstance().useOrPlace(this.selectedCard);
      return true;
    }
    // Confirmed sell from sellItem, sent on channel 1 with the stored item and count.
    if (actionId == 1020314)
    {
      if (this.pendingItem != null)
        sendSellRequest((byte) 1, new long[] { this.pendingItem.getCreateTime() }, new short[] { this.pendingCount });
      return true;
    }
    // Confirmed buy from buyItem: the item is found again from the remembered button's payload,
    // with the channel derived from mode and the quantity from pendingQuantity.
    if (actionId == 1020315)
    {
      if (this.pendingItemButton == null)
        return true;
      int[] arrayOfInt = parseSlotInfo(this.pendingItemButton);
      if (arrayOfInt == null)
        return true;
      int m = arrayOfInt[2];
      int k = mode == 0 ? 1 : mode == 1 ? 2 : 1;
      ShopGroup localShopGroup5 = GameState.getGameState().getShopModule().findItem(ShopModule.selectedId);
      if (localShopGroup5 == null)
        return true;
      if (localShopGroup5.items.length <= m)
        return true;
      if (localShopGroup5.items[m] != null)
        GameState.getGameState().getShopModule().sendBuy(this.remoteMode ? (byte) 2 : (byte) k, GameSession.getInstance().getMainRole().getUid(), localShopGroup5.getId(), new int[] { localShopGroup5.ids[m] }, new short[] { (short) this.pendingQuantity }, this.useAltCurrency);
      return true;
    }
    return super.onEngineEvent(source, actionId);
  }

  /**
   * Clears the recorded button and focus; in mode 0 the tooltip is given back to primaryList if
   * that list is still showing.
   */
  @Override
  public final void onDismiss()
  {
    super.onDismiss();
    this.selectedItemButton = null;
    ModeManager.setFocusedComponent(null);
    if ((mode == 0) && (this.primaryList != null) && (this.primaryList.isShowing()))
      ModeManager.showTooltip(this.primaryList);
  }

  /**
   * Visibility callback: labels with action 38220 or 38221 set accessory state 1 or 3 on the hero
   * from the client settings, and item buttons become selectedItemButton.
   */
  @Override
  public final void show(Component2 component)
  {
    if ((component instanceof IconLabel))
    {
      int i = ((IconLabel)component).getActionId();
      if (i == 38220)
      {
        Hero hero = GameClient.getInstance().getSettings();
        if (hero != null)
          hero.setAccessoryState((byte) 1);
      }
      else if (i == 38221)
      {
        Hero hero = GameClient.getInstance().getSettings();
        if (hero != null)
          hero.setAccessoryState((byte) 3);
      }
    }
    if ((component instanceof WrapperPanel))
      this.selectedItemButton = ((WrapperPanel)component);
  }

  /**
   * Nothing happens when a component is hidden; selectedItemButton keeps its value.
   */
  @Override
  public final void hide(Component2 component)
  {
  }

  /**
   * Dismisses the detail popup if one was ever built; every quantity and sell handler calls it
   * after acting.
   */
  public final void closeDetailPopup()
  {
    if (this.detailDialog != null)
      this.detailDialog.dismiss();
  }

  /**
   * Reports focus as visible when the recorded item button is showing and itself reports so;
   * otherwise the superclass decides.
   */
  @Override
  public final boolean isFocusedVisible()
  {
    if ((this.selectedItemButton != null) && (this.selectedItemButton.isShowing()) && (this.selectedItemButton.isFocusedVisible()))
      return true;
    return super.isFocusedVisible();
  }

  /**
   * Closes the popup and tips and resets the search, remote, currency and refresh flags, so the
   * next opening starts on the mode's own channel with gold as the currency.
   */
  @Override
  public final void dismiss()
  {
    super.dismiss();
    closeDetailPopup();
    ModeManager.hideTips();
    this.searching = false;
    this.pendingTabId = 0;
    this.remoteMode = false;
    this.scanIndex = 0;
    this.useAltCurrency = false;
    this.needsRefresh = false;
  }
}
