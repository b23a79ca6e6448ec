/*
 * A single-instance dialog for trading gold against silver notes, with four modes picked from a
 * main menu. Modes 0 and 2 show a paged offer list with details and the player's balance, and
 * modes 1 and 3 show five slot buttons with a status area. onEngineEvent routes every action by
 * its id: menu choices, page buttons, list selection, slot presses, the OK/Cancel of the listing
 * form, and two refresh ids. Display data is read from ShopManager's slot arrays, which
 * buildSlotPanel allocates and attach clears. Views and the listing form are built lazily on first
 * use and reused afterwards.
 */
package com.melbelix.gold.ui;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.shop.ShopManager;
import com.melbelix.ui.roleinfo.RoleStatUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.DropdownBox;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.ToolBar;

/**
 * 金币交易面板
 */
public final class GoldPanel extends DialogPanel implements VisibilityListener{
	/**
	 * Created by getInstance; attach sets it back to null, so the next getInstance call makes a
	 * new panel and registers that one with ShopManager.
	 */
	private static GoldPanel instance = null;
	
	/**
	 * Static, so every panel shares the page-button image; buildBuyPanel loads it only while it is
	 * still null.
	 */
	public static GameImage buttonImage;//使用时才缓存图片;

	/**
	 * Slot index 0..4, taken from the pressed button's action id minus 1000; the 12007 action
	 * passes it to openTradeDialog.
	 */
	private byte selectedSlot;//当前操作的位置

	/**
	 * Modes 0 and 2 show the list view, and 1 and 3 show the slot view; most requests turn this
	 * into a flag of 0 or 1.
	 */
	private byte mode = 0;//模式

	//菜单
	private MenuBar actionMenu = null;

	//-----------------------------------------------------
	//交易内容
	//-----------------------------------------------------

	//交易列表
	private ToolBar itemList = null;

	//元素
	private ComponentContainer rootPanel = null;
	/**
	 * After a list selection it shows the remaining time of the selected row, or TGold.12 once
	 * that time has run out.
	 */
	private IconLabel priceButton = null;
	/**
	 * After a list selection it shows the TGold.11 text followed by slotOwners for the selected
	 * row.
	 */
	private IconLabel countButton = null;

	//翻页按钮
	private IconLabel decreaseButton;
	/**
	 * Fires 12004, which onEngineEvent routes to prevPage; decreaseButton fires 12003, which is
	 * routed to nextPage.
	 */
	private IconLabel increaseButton;
	
	//-----------------------------------------------------
	//摆摊面板
	//-----------------------------------------------------
	private ComponentContainer slotPanel = null;

	//摊位按钮
	private IconLabel[] slotButtons = null;
	//状态标签
	private PagedListPanel statusLabel = null;

	//-----------------------------------------------------
	//通用部分
	//-----------------------------------------------------

	// 对话框
	private PopupPanel dialog = null;
	//数量输入
	private MultiTapTextField amountField = null;
	//价格输入
	private MultiTapTextField secondField = null;
	//摆摊时间选择
	private DropdownBox durationCombo = null;

	//金币和银票
	private InfoPanel goldIcon;
	/**
	 * Each view builder creates a new gold/silver pair, so these fields refer to the pair of
	 * whichever view was built last, and refreshBalance updates only that pair.
	 */
	private InfoPanel silverIcon;
	
	/**
	 * 构造
	 */
	public GoldPanel() {
		// A border layout lets each view builder drop its root container into CENTER after
		// clearing the previous one.
		contentPanel.setContainerHandler(new BorderLayout());
		getLeftButton().setEnabled(true);
		getLeftButton().setText(Messages.translate("TouchBusinessUI.2"));
		getRightButton().setEnabled(false);
		getPrevArrow().setIcon((GameImage)null);
	}


	/**
	 * 获取实例
	 */
	public static GoldPanel getInstance(){
		// The listener is registered only when a new instance is made, so repeated calls neither
		// register twice nor create a second panel.
		if (instance == null) {
			instance = new GoldPanel();
			ShopManager.getInstance().addListener(instance);
		}
		return instance;
	}

	/**
	 * 设置模式
	 */
	private void setMode(byte mode){
		// Dropping the form on a mode change makes the 12006 action rebuild it, so its labels
		// match the new mode; staying in the same mode keeps the old form and its layout.
		if(this.mode != mode)
			dialog = null;
		this.mode = mode;
		// Modes 0 and 2 share the list view, and 1 and 3 share the slot view; only the title and
		// later request flags differ. A value outside 0..3 stores the mode, builds nothing, and
		// still pops the panel up.
		if(mode == 0){
			setTitle(Messages.translate("TGold.1"));
			buildBuyPanel();
		}else if(mode == 1){
			setTitle(Messages.translate("TGold.2"));
			buildSlotPanel();
		}else if(mode == 2){
			setTitle(Messages.translate("TGold.3"));
			buildBuyPanel();
		}else if(mode == 3){
			setTitle(Messages.translate("TGold.4"));
			buildSlotPanel();
		}
		// Runs after the view is placed, so focus and centring act on the new content.
		reselect();
		popupCentered();
	}

	/**
	 * 构建购买/准备购买面板
	 */
	private void buildBuyPanel(){
		// The list view is built once; later calls only put it back into contentPanel and refresh
		// the balance.
		if(rootPanel == null){
			rootPanel = new ComponentContainer();
			rootPanel.setContainerHandler(new BorderLayout());
			
			//中部列表
			itemList = new ToolBar((byte)0);
			itemList.setSpacing(2);
			// Header texts are fixed by the mode at the first build, because rootPanel is reused
			// afterwards; entering mode 2 after mode 0 keeps the mode-0 headers.
			itemList.addHeaderItem((this.mode == 0)?Messages.translate("TGold.7"):Messages.translate("TGold.8"));
			itemList.addHeaderItem((this.mode == 0)?Messages.translate("TGold.9"):Messages.translate("TGold.10"));
			itemList.setListener(this);
			ComponentContainer panel0 = new ComponentContainer();
			panel0.setContainerHandler(new BorderLayout());
			rootPanel.addChildAt(panel0, -1, "CENTER");
			panel0.addChildAt(itemList, -1, "CENTER");
			
			// One Frame object serves as the top margin of both panel1 and panel2.
			Frame margin = new Frame(1,0,0,0);
			
			//翻页按钮
			ComponentContainer panel1 = new ComponentContainer();
			panel1.setBorder(margin);
			FlowLayout pageLayout = new FlowLayout();
			pageLayout.setAlignment(0);
			pageLayout.setGap(10);
			panel1.setContainerHandler(pageLayout);
			decreaseButton = new IconLabel();
			decreaseButton.setActive(false);
			decreaseButton.setActionId(12003);
			increaseButton = new IconLabel();
			increaseButton.setActive(false);
			increaseButton.setActionId(12004);
			
			if(buttonImage == null)
				buttonImage = ResourceManager.getInstance().getImage(-604840546);
			
			// Both buttons crop a 48x34 region at x 48 for the normal look and at x 0 for state 3;
			// only increaseButton also gets setIconFrame with 2.
			increaseButton.setIconFrame(buttonImage, 2);
			increaseButton.setIconBounds(buttonImage, 48, 0, 48, 34);
			increaseButton.setStateIcon((byte)3, buttonImage, 0, 0, 48, 34);
			decreaseButton.setIconBounds(buttonImage, 48, 0, 48, 34);
			decreaseButton.setStateIcon((byte)3, buttonImage, 0, 0, 48, 34);
			
			
			panel1.addChildAt(increaseButton, -1, null);
			panel1.addChildAt(decreaseButton, -1, null);
			panel0.addChildAt(panel1, -1, "SOUTH");
			
			//金币银票面板
			ComponentContainer panel2 = new ComponentContainer();
			panel2.setBorder(margin);
			GridLayout grid2 = new GridLayout(2,0);
			grid2.setHorizontalGap((byte)2);
			panel2.setContainerHandler(grid2);
			goldIcon = new InfoPanel();
			silverIcon = new InfoPanel();
			// The icon array is shared through RoleStatUI and filled here if no one has filled it
			// yet; index 2 is drawn for gold and index 1 for silver.
			if (RoleStatUI.icons == null)
			{
				RoleStatUI.icons = new GameImage[3];
				
				RoleStatUI.icons[0] = ResourceManager.getInstance().getImage(-1987722974);
				RoleStatUI.icons[1] = ResourceManager.getInstance().getImage(733684733);
				RoleStatUI.icons[2] = ResourceManager.getInstance().getImage(-1489868696);
			}
			goldIcon.setStyle((byte)1);
			goldIcon.setBackgroundImage(RoleStatUI.icons[2], 16, 16);
			goldIcon.setFocusable(false);
			goldIcon.setComponentId(200050);
			goldIcon.reset();
			silverIcon.setStyle((byte)1);
			silverIcon.setBackgroundImage(RoleStatUI.icons[1], 18, 15);
			silverIcon.setFocusable(false);
			silverIcon.setComponentId(200050);
			silverIcon.reset();
			panel2.addChildAt(goldIcon, -1, null);
			panel2.addChildAt(silverIcon, -1, null);
			
			//底部面板
			ComponentContainer panel3 = new ComponentContainer();
			panel3.setContainerHandler(new BorderLayout());
			panel3.addChildAt(panel2, -1, "SOUTH");

            //底部标签
            priceButton = new IconLabel(Messages.translate("TouchBusinessUI.11"));
            priceButton.setComponentId(50018);
            priceButton.setHAlign(1);
            countButton = new IconLabel(Messages.translate("TGold.11"));
            countButton.setComponentId(50018);
            countButton.setHAlign(1);
            
            //标签面板
            ComponentContainer panel4 = new ComponentContainer();
            panel4.setComponentId(50005);
            panel4.setContainerHandler(new BorderLayout());
            panel4.addChildAt(priceButton, -1, "NORTH");
            panel4.addChildAt(countButton, -1, "SOUTH");
            panel3.addChildAt(panel4, -1, "CENTER");
            
			panel3.setBorder(new Frame(0,4,0,4));

			//加到顶级面板
			rootPanel.addChildAt(panel3, -1, "SOUTH");
		}
		//切为显示
		contentPanel.setBorder(new Frame(0,5,2,5));
		// Clearing first keeps just one view in CENTER when switching over from the slot view.
		contentPanel.removeAllChildren();
		contentPanel.addChildAt(rootPanel, -1, "CENTER");
		// The balance is reloaded every time the view is shown, not only on the first build.
		refreshBalance();
	}

	/**
	 * 刷新金币
	 */
	private void refreshBalance(){
		// Both stay null until a view builder has run, so refresh actions that arrive earlier
		// change nothing here.
		if(goldIcon != null && silverIcon != null){
			goldIcon.setImageIndex(GameSession.getInstance().getMainRole().getGold());
			silverIcon.setImageIndex(GameSession.getInstance().getMainRole().getSilver());
		}
		
	}

	/**
	 * 显示状态信息
	 */
	private synchronized void showSlotInfo() {
		// Works from the focused component rather than a parameter; only an IconLabel counts, and
		// its action id minus 1000 gives the slot, e.g. 1003 gives slot 3.
		Component2 selected = ModeManager.getFocusedComponent();
		if(selected instanceof IconLabel){
			IconLabel label = (IconLabel) selected;
			int slotId = label.getActionId()-1000;
			ShopManager stall = ShopManager.getInstance();
			// slotTypes is null before the slot view is built and after attach; the length check
			// limits slotId to the allocated entries.
			if(stall.slotTypes != null && slotId < stall.slotTypes.length){
				if(stall.slotTypes[slotId] == 0)
					statusLabel.getListView().setText(Messages.translate("TGold.13"));
				else
				{
					// A slot with a non-zero type shows its count with a mode-dependent unit, then
					// the remaining time slotTimes minus game time, e.g. 90000 minus 30000 passes
					// 60000 to formatRemainingTime.
					String status = new StringBuffer(String.valueOf(Messages.translate("TGold.14"))).append(stall.slotCounts[slotId]).append((this.mode==1)?Messages.translate("TGold.15"):Messages.translate("TGold.16")).toString();
					status = new StringBuffer(String.valueOf(status)).append( Messages.translate("TGold.17")).append(ItemTooltipHelper.formatRemainingTime(stall.slotTimes[slotId]-GameSession.getInstance().getGameTimeMillis())).toString();
					statusLabel.getListView().setText(status);
				}
			}
		}
	}

	/**
	 * 刷新列表
	 */
	private void refreshList(){
		// itemList stays null until the list view has been built, so a list refresh before then
		// does nothing.
		if(itemList != null){
			itemList.clearRows();
			// The row count comes from slotUsed, not from the array length, so only entries
			// 0..slotUsed-1 are read; after attach it is 0 and no rows appear.
			byte size = ShopManager.getInstance().slotUsed;
			String[] item = new String[2];
			for(int i = 0; i < size; i++)
			{
				// Unit suffixes swap with the mode: in mode 0 the first column gets TGold.16 and
				// the second TGold.15, and in any other mode they are reversed.
				item[0]= new StringBuffer(String.valueOf(ShopManager.getInstance().slotTypes[i])).append((this.mode==0)?Messages.translate("TGold.16"):Messages.translate("TGold.15")).toString();
				item[1] = new StringBuffer(String.valueOf(ShopManager.getInstance().slotCounts[i])).append((this.mode==0)?Messages.translate("TGold.15"):Messages.translate("TGold.16")).toString();
				itemList.setItems(item, null);
			}
			
		}
	}

	/**
	 * 构建摆摊面板
	 */
	private void buildSlotPanel(){
		// Built once; the five-entry ShopManager arrays are allocated only inside this first-build
		// branch.
		if(slotPanel == null){
			slotPanel = new ComponentContainer();
			slotPanel.setContainerHandler(new BorderLayout());
			slotPanel.setBorder(new Frame(4,4,4,4));

			//创建格子
			ComponentContainer btns = new ComponentContainer();
			BoxLayout btnsLayout = new BoxLayout();
			btnsLayout.setFill(true);
			btnsLayout.setGap(4);
			btns.setContainerHandler(btnsLayout);

			// Five buttons with action ids 1000..1004, which onEngineEvent treats as slot presses;
			// the visibility listener makes show refresh the status text.
			slotButtons = new IconLabel[5];
			for(int i = 0; i < 5; i++){
				slotButtons[i] = new IconLabel(Messages.translate("TGold.18"));
				slotButtons[i].setComponentId(423);
				slotButtons[i].setStateTextColor(0x00FFFF00, (byte)2);
				slotButtons[i].setListener(this);
				slotButtons[i].setVisibilityListener(this);
				slotButtons[i].setActionId(1000+i);
				slotButtons[i].setAutoRepeat(false);
				btns.addChildAt(slotButtons[i], -1, null);
			}
			btns.setBorder(new Frame(0,10,4,10));
			slotPanel.addChildAt(btns, -1, "NORTH");
			
			//金币银票面板
			ComponentContainer panel2 = new ComponentContainer();
			panel2.setBorder(new Frame(1,0,0,0));
			GridLayout grid2 = new GridLayout(2,0);
			grid2.setHorizontalGap((byte)2);
			panel2.setContainerHandler(grid2);
			goldIcon = new InfoPanel();
			silverIcon = new InfoPanel();
			if (RoleStatUI.icons == null)
			{
				RoleStatUI.icons = new GameImage[3];
				
				RoleStatUI.icons[0] = ResourceManager.getInstance().getImage(-1987722974);
				RoleStatUI.icons[1] = ResourceManager.getInstance().getImage(733684733);
				RoleStatUI.icons[2] = ResourceManager.getInstance().getImage(-1489868696);
			}
			goldIcon.setStyle((byte)1);
			goldIcon.setBackgroundImage(RoleStatUI.icons[2], 16, 16);
			goldIcon.setFocusable(false);
			goldIcon.setComponentId(200050);
			goldIcon.reset();
			silverIcon.setStyle((byte)1);
			silverIcon.setBackgroundImage(RoleStatUI.icons[1], 18, 15);
			silverIcon.setFocusable(false);
			silverIcon.setComponentId(200050);
			silverIcon.reset();
			panel2.addChildAt(goldIcon, -1, null);
			panel2.addChildAt(silverIcon, -1, null);
			panel2.setBorder(new Frame(2,4,0,4));
			
			slotPanel.addChildAt(panel2, -1, "SOUTH");
			
			//添加状态面板
			statusLabel = new PagedListPanel();
			statusLabel.setComponentId(50007);
			slotPanel.addChildAt(statusLabel, -1, "CENTER");

			//初始化摊位数据
			ShopManager stall = ShopManager.getInstance();
			// Sized 5 to match the buttons; slotOwners is not allocated here.
			stall.slotTypes = new int[5];
			stall.slotCounts = new int[5];
			stall.slotTimes = new long[5];
			stall.slotValues = new long[5];
		}
		//切入视图
		contentPanel.removeAllChildren();
		contentPanel.addChildAt(slotPanel, -1, "CENTER");
		refreshBalance();
		// Sent on every entry into the slot view, with flag 0 in mode 1 and 1 otherwise.
		ShopManager.getInstance().sendCancelRequest((byte)(this.mode == 1?0:1));
	}
	
	
	/**
	 * 刷新摊位标签
	 */
	private void refreshSlotLabels(){
		if(slotButtons != null){
			ShopManager stall = ShopManager.getInstance();
			// Reads slotTypes[0..4] without a null check, so it relies on the arrays from
			// buildSlotPanel. A non-zero type shows as the mode title, a colon, then the type,
			// e.g. type 7 gives ":7" after the title.
			for(int i = 0; i < 5; i++)
				if(stall.slotTypes[i] != 0)
					slotButtons[i].setText(new StringBuffer(String.valueOf((this.mode == 1?Messages.translate("TGold.2"):Messages.translate("TGold.4")))).append(":").append(stall.slotTypes[i]).toString());
				else
					slotButtons[i].setText(Messages.translate("TGold.18"));
		}
	}

	/**
	 * 关闭交易对话框
	 */
	private void closeDialog(){
		// The three inputs are created in the same branch as dialog, so a non-null dialog means
		// they exist; clearing them makes the next popup start empty with the first duration.
		if(dialog != null){
			dialog.dismiss();
			//清空输入框
			amountField.setText("");
			secondField.setText("");
			durationCombo.selectIndex(0);
		}
	}

	/**
	 * 显示菜单
	 */
	public final void showMenu(int menuId){
		//创建主菜单
		if(actionMenu == null){
			// The menu is created once and reused; each call clears it and adds the items for
			// menuId.
			actionMenu = new MenuBar((byte)0);
			actionMenu.setPaused(false);
			actionMenu.setListener(this);
			actionMenu.setMenuEnabled(false);
			actionMenu.setModal(true);
			actionMenu.getSearchItem().setEnabled(true);
			actionMenu.setRightAligned(true);
		}

		//移除所有项
		actionMenu.removeAllItems();

		//构建主菜单
		switch(menuId){
		// Menu 0 offers the four mode ids, 1 the buy item for list modes, 2 the option for an
		// empty slot, and 3 the option for an occupied slot; any other id pops up an empty menu.
		case 0:
			actionMenu.addItem(Messages.translate("TGold.1"), null, 12001);
			actionMenu.addItem(Messages.translate("TGold.2"), null, 12002);
			actionMenu.addItem(Messages.translate("TGold.3"), null, 12010);
			actionMenu.addItem(Messages.translate("TGold.4"), null, 12011);
			break;
		case 1:
			actionMenu.addItem(Messages.translate("TGold.5"), null, 12005);
			break;
		case 2:
			actionMenu.addItem((this.mode==1)?Messages.translate("TGold.2"):Messages.translate("TGold.4"), null, 12006);
			break;
		case 3:
			actionMenu.addItem(Messages.translate("TGold.6"), null, 12007);
			break;
		default:
			break;
		}

		//显示
		actionMenu.reselect();
		actionMenu.popupCentered();
	}


	@Override
	public final void attach(Component2 parent) {
		// After the parent attach, the listener and the singleton are dropped, and all ShopManager
		// slot state goes back to null or 0.
		super.attach(parent);
		
		//注销监听
		if(instance != null){
			ShopManager.getInstance().removeListener(instance);
			instance = null;
		}
		
		//清空children
		contentPanel.removeAllChildren();
		ShopManager.getInstance().slotTypes = null;
		ShopManager.getInstance().slotCounts = null;
		ShopManager.getInstance().slotTimes = null;
		ShopManager.getInstance().slotValues = null;
		ShopManager.getInstance().slotOwners = null;
		ShopManager.getInstance().selectedIndex = 0;
		ShopManager.getInstance().slotCapacity = 0;
		ShopManager.getInstance().slotUsed = 0;
	}


	/**
	 * 处理事件
	 */
	@Override
	public final boolean onEngineEvent(Object source, int actionId)	{
		// The parent's result is returned only when no id below matches; every matched id returns
		// true.
		boolean handled = super.onEngineEvent(source, actionId);

		if(actionId == 12001){
			setMode((byte)0);
		}else if(actionId == 12002){
			setMode((byte)1);
		}else if(actionId == 12010){
			setMode((byte)2);
		}else if(actionId == 12011){
			setMode((byte)3);
		}else if(actionId == 103){
			dismiss();
		}else if(actionId == 100){
			// In slot modes it fires the focused slot button's own action, which re-enters with a
			// 1000+ id; in list modes it re-enters with 1122334402 to open the buy menu.
			if(mode == 1 || mode == 3){
				Component2 selected = ModeManager.getFocusedComponent();
				if(selected instanceof IconLabel){
					IconLabel label = (IconLabel) selected;
					label.fireAction();
				}
			}else{
				onEngineEvent(null, 1122334402);
			}
		}else if(actionId == 12003){
			// Mode 0 pages with flag 0, and every other mode with flag 1; 12004 below does the
			// same through prevPage.
			if(mode == 0)
				ShopManager.getInstance().nextPage((byte)0);
			else
				ShopManager.getInstance().nextPage((byte)1);
		}else if(actionId == 12004){
			if(mode == 0)
				ShopManager.getInstance().prevPage((byte)0);
			else
				ShopManager.getInstance().prevPage((byte)1);
		}else if(actionId == 1122334401){//列表选中
			if(itemList != null){
				if(itemList != null && priceButton != null){
					// Cast to byte, and only a value in 0..slotUsed-1 reads the arrays; slotOwners
					// must be non-null here, since this panel never allocates it.
					byte selected = (byte)itemList.getSelected();
					ShopManager stall = ShopManager.getInstance();
					if(selected >= 0 && selected < stall.slotUsed){
						if(stall.slotTimes[selected]-GameSession.getInstance().getGameTimeMillis()>0){
							String ss = new StringBuffer(String.valueOf(Messages.translate("TouchBusinessUI.33"))).append(ItemTooltipHelper.formatRemainingTime(stall.slotTimes[selected]-GameSession.getInstance().getGameTimeMillis())).toString();
							priceButton.setText(ss);
						}
						else
						{
							priceButton.setText(Messages.translate("TGold.12"));
						}
						countButton.setText(new StringBuffer(String.valueOf(Messages.translate("TGold.11"))).append(ShopManager.getInstance().slotOwners[selected]).toString());
					}
				}
			}
		}else if (actionId == 1122334402){	//显示菜单
			if(mode == 0 || mode == 2){
				// The buy menu opens only when the list has rows, so 12005 normally runs with a
				// row selected.
				if(itemList.getRowCount()!=0)
					showMenu(1);
			}
		}else if(actionId == 12005){				//购买/准备购买
			// Sends the selected row with flag 0 in mode 0 and 1 in mode 2; other modes ignore
			// this action.
			if(mode == 0 || mode == 2)
				ShopManager.getInstance().sendBuy((byte)itemList.getSelected(),(byte)(mode==0?0:1));
		}
		//摊位按钮
		else if(actionId >= 1000 && actionId <= 1005){
			// An empty slot (type 0) opens menu 2 and an occupied one opens menu 3; while
			// slotTypes is null the press only records selectedSlot.
			selectedSlot = (byte) (actionId-1000);
			if(ShopManager.getInstance().slotTypes != null)
				if(ShopManager.getInstance().slotTypes[selectedSlot] == 0)
					showMenu(2);
				else
					showMenu(3);
		}
		//摆摊
		else if(actionId == 12006){
			// Built on first use after each mode change. The label texts come from the mode at that build.
			if(dialog == null){
				dialog = new PopupPanel();
				dialog.setContainerHandler(new BorderLayout());
				dialog.setComponentId(50007);

				//编辑盒子
				ComponentContainer editBox = new ComponentContainer();
				editBox.setBorder(new Frame(4,4,4,4));
				GridLayout boxLayouy = new GridLayout(1, 0);
				boxLayouy.setVerticalGap((byte)3);
				editBox.setContainerHandler(boxLayouy);
				dialog.addChildAt(editBox, -1, "CENTER");

				//数量和金额输入
				IconLabel quantityLabel = new IconLabel(new StringBuffer(String.valueOf((this.mode==1)?Messages.translate("TGold.7"):Messages.translate("TGold.8"))).append(":").toString());
				quantityLabel.setComponentId(50018);
				amountField = MultiTapTextField.create();
				amountField.setDescription((this.mode==1)?Messages.translate("TGold.7"):Messages.translate("TGold.8"));
				amountField.setModeColor(0xFFFFFF);
				editBox.addChildAt(quantityLabel, -1, null);
				editBox.addChildAt(amountField, -1, null);
				
				//金额/银票
				IconLabel salaryLabel = new IconLabel(new StringBuffer(String.valueOf((this.mode == 1?Messages.translate("TGold.9"):Messages.translate("TGold.10")))).append(":").toString());
				salaryLabel.setComponentId(50018);
				secondField = MultiTapTextField.create();
				secondField.setDescription(new StringBuffer(String.valueOf((this.mode==1)?Messages.translate("TGold.9"):Messages.translate("TGold.10"))).append(":").toString());
				secondField.setModeColor(0xFFFFFF);
				editBox.addChildAt(salaryLabel, -1, null);
				editBox.addChildAt(secondField, -1, null);

				//摆摊时间
				IconLabel timeLabel = new IconLabel(Messages.translate("TouchBusinessUI.58"));
				timeLabel.setComponentId(50018);
				durationCombo = new DropdownBox();
				// Offers 6, 12, 24 and 48 followed by a unit text; the request later sends the
				// selected index 0..3, not the number.
				durationCombo.addItem(new StringBuffer(String.valueOf(6)).append(Messages.translate("TouchBusinessUI.59")).toString());
				durationCombo.addItem(new StringBuffer(String.valueOf(12)).append(Messages.translate("TouchBusinessUI.59")).toString());
				durationCombo.addItem(new StringBuffer(String.valueOf(24)).append(Messages.translate("TouchBusinessUI.59")).toString());
				durationCombo.addItem(new StringBuffer(String.valueOf(48)).append(Messages.translate("TouchBusinessUI.59")).toString());
				durationCombo.selectIndex(0);
				editBox.addChildAt(timeLabel, -1, null);
				editBox.addChildAt(durationCombo, -1, null);

				IconLabel okBtn = new IconLabel();
				okBtn.setText(Messages.translate("PM.Ok"));
				okBtn.setComponentId(31);
				okBtn.setActionId(12008);
				okBtn.setListener(this);

				IconLabel cancelBtn = new IconLabel();
				cancelBtn.setText(Messages.translate("PM.Cancle"));
				cancelBtn.setListener(this);
				cancelBtn.setActionId(12009);
				cancelBtn.setComponentId(31);

				//底部栏
				ComponentContainer bottomPanel = new ComponentContainer();
				bottomPanel.setBorder(new Frame(5,10, 5, 10));
				FlowLayout bottomLayout = new FlowLayout();
				bottomLayout.setGap(15);
				bottomPanel.setContainerHandler(bottomLayout);
				bottomPanel.addChildAt(okBtn, -1, "WEST");
				bottomPanel.addChildAt(cancelBtn, -1, "EAST");

				dialog.addChildAt(bottomPanel, -1, "SOUTH");
				dialog.setModal(true);
			}
			dialog.reselect();
			dialog.popupCentered();
		}
		//确定交易按钮
		else if(actionId == 12008){
			// Empty or non-numeric text in either field shows an error and returns true while
			// leaving the form open.
			int amount;
			int salary;
			try{
				amount = Integer.parseInt(amountField.getText());
				salary = Integer.parseInt(secondField.getText());
			}catch(NumberFormatException e){
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("TGold.18"));
				return true;
			}
			// Checks run in order, and only the first failure is shown. Mode 1 compares the amount
			// with silver and mode 3 with gold, e.g. silver 500 and amount 600 in mode 1 shows
			// TGold.21.
			if(amount == 0){
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("TGold.19"));
			}else if(salary == 0){//此值不能为0
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("TGold.20"));
			}else if(amount > GameSession.getInstance().getMainRole().getSilver() && this.mode == 1){//数量不能超过持有的银票
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("TGold.21"));
			}else if(amount > GameSession.getInstance().getMainRole().getGold() && this.mode == 3){//数量不能超过持有的金币
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), Messages.translate("TGold.22"));
			}else{
				// Sends amount, price, duration index and flag 0 for mode 1 or 1 otherwise; the
				// form closes only on this path, so failed checks keep the typed input.
				ShopManager.getInstance().sendRentRequest(amount,salary,durationCombo.getSelectedIndex(),(byte)(mode == 1?0:1));
				closeDialog();
			}
		}
		//取消交易按钮
		else if(actionId == 12009){
			closeDialog();
		}
		//已占用摊位的操作
		else if(actionId == 12007){
            // Uses the slot recorded by the last slot press and the same mode flag as the listing
            // request.
            ShopManager.getInstance().openTradeDialog((int)selectedSlot, (byte)(mode == 1?0:1));
		}
		//刷新列表
		else if(actionId == 583920){
			// The list refresh also reloads the balance; 583921 below refreshes the slot labels,
			// the balance and the focused slot's status.
			refreshList();
			refreshBalance();
		}
		//刷新摊位列表
		else if(actionId == 583921){
			refreshSlotLabels();
			refreshBalance();
			showSlotInfo();
		}else{
			return handled;
		}
		return true;
	}

	@Override
	public final void onDismiss() {
		super.onDismiss();
		
		// Once the list view exists, dismissing passes its visible row count to initStall, with
		// flag 0 in mode 0 and 1 otherwise.
		if(itemList!= null){
			int wt = itemList.getVisibleRowCount();
			ShopManager.getInstance().initStall(wt,(byte)(mode == 0?0:1));
		}
	}

	@Override
	public final void show(Component2 c) {
		// Called as the slot buttons' visibility listener; it refreshes the status only in slot
		// modes.
		if(mode == 1 || mode == 3){
			showSlotInfo();
		}
	}

	@Override
	public final void hide(Component2 c) { }


	/**
	 * 按键事件
	 */
	@Override
	public final boolean isHeld(byte keyCode) {
		//前提：对话框不在最前
		if(ModeManager.getActiveDialog() == null){
			// Keys reach here only when no dialog is active, and otherwise the key is taken
			// without action. Keys 17 and 18 page the list in mode 0 only, and other keys get the
			// parent's result.
			boolean handled = super.isHeld(keyCode);
			if(keyCode == 17){
				if(mode == 0)
					onEngineEvent(null, 12003);
			}else if(keyCode == 18){
				if(mode == 0)
					onEngineEvent(null, 12004);
			}else{
				return handled;
			}
			return true;
		}
		return true;
	}
}
