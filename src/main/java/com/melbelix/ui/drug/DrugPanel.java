/*
 * Shows a dialog that lists entries from the trade manager's bread groups as tabs, lets the user
 * pick a row and enter a count, and calls orderBread after a confirmation step. build lays out the
 * widgets and fills the grid for the selected tab through populateRow. Row selection, the two
 * buttons and the confirm window all report back through onEngineEvent. requestUse runs twice per
 * order: the first call opens the confirm window, and the call from the confirm event places the
 * order and starts drugTask. execute drives the progress bar until onSlotSwap has recorded a
 * result, while onRoomMessage and dismiss end a run early.
 */
package com.melbelix.ui.drug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.guard.GameState;
import com.melbelix.props.PropsBase;
import com.melbelix.room.DishModule;
import com.melbelix.room.RoomInfo;
import com.melbelix.room.RoomListener;
import com.melbelix.slot.HireManager;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * Registered as a RoomListener when constructed, and also acts as the listener, visibility
 * listener and task action for its own rows, buttons and drugTask.
 */
public final class DrugPanel extends DialogPanel implements RoomListener, VisibilityListener, TaskAction
{
	/**
	 * Shared panel, created lazily by onTick and cleared by reset.
	 */
	public static DrugPanel instance;
	private InfoPanel progressBar;
	private StateHolder drugTask;
	/**
	 * Set from a successful orderBread until execute sees a swap, onRoomMessage arrives or the
	 * panel is dismissed; while it is set, new orders are not placed and event 103 does not close
	 * the panel.
	 */
	private boolean drugInProgress;
	/**
	 * Counts execute calls on drugTask from 0 up to 100 and then wraps back to 0, so the bar
	 * restarts every 100 ticks until a swap result arrives.
	 */
	private int timerTicks;
	/**
	 * Set while the confirm window is open; it decides whether the next requestUse call opens a
	 * window or places the order.
	 */
	private boolean confirmPending;
	/**
	 * Item and quantity held between the first requestUse call and confirm event 65510, which
	 * replays them.
	 */
	private short assignedItemId;
	private short assignedQuantity;
	private TabbedPanel itemList;
	private PagedListPanel infoPanel;
	private ScrollPane listView;
	private ComponentContainer itemPanel;
	private ComponentContainer itemGrid;
	/**
	 * Id of the row last selected or shown; both buttons act on it.
	 */
	private short refItemId;
	private ComponentContainer controlPanel;
	private IconLabel useButton;
	private IconLabel discardButton;
	private MultiTapTextField countField;
	private int activeCategory;
	/**
	 * -1 means no swap has been reported yet; onSlotSwap sets these fields, and execute treats any
	 * other id as the end of the order.
	 */
	private short swappedItemId;
	private short swappedItemQuantity;
	/**
	 * Last row that became visible; focus returns to it when either button is pressed.
	 */
	Component2 previousSlot;

	public DrugPanel()
	{
		super();
		this.activeCategory = -1;
		this.refItemId = 0;
		this.swappedItemId = -1;
		this.swappedItemQuantity = -1;
		this.previousSlot = null;
		// The listener is registered before any widgets exist, so room callbacks can arrive before
		// build runs; reset is what removes it.
		GameState.getGameState().getTradeManager().addListener(this);
	}

	/**
	 * Rebuilds the grid for one bread group. Ids that findBread does not know, or whose status is
	 * above the hire rank, are skipped, and each remaining id becomes a selectable row carrying
	 * the id as its payload. A row index past the last group leaves the grid empty and
	 * activeCategory unchanged.
	 */
	private void populateRow(int row)
	{
		if (this.itemGrid != null)
			this.itemGrid.removeAllChildren();
		DishModule tm = GameState.getGameState().getTradeManager();
		if (tm == null)
			return;

		short[][] brds = tm.getBreadGroups();
		if ((brds == null) || (row >= brds.length))
			return;
		int len = brds[row].length;
		for (int u = 0; u < len; u++)
		{
			RoomInfo bi = tm.findBread(brds[row][u]);
			if (bi == null)
				continue;
			if (bi.getStatus() > HireManager.getInstance().rank)
				continue;
			WrapperPanel ip = new WrapperPanel();
			ip.setActive(true);
			IconLabel nl = new IconLabel();
			nl.setHAlign(1);
			nl.setActive(false);
			// The id is boxed as a Short; refreshCounts, show and event 5010 all read it back with
			// that type.
			ip.setPayload(new Short(bi.getId()));
			ip.setListener(this);
			ip.setVisibilityListener(this);
			// Selecting the row raises event 5010, which stores its id in refItemId.
			ip.setActionId(5010);
			ip.setComponentId(70002);
			IconLabel pl = new IconLabel();
			pl.setActive(false);
			byte st = bi.getStatus();
			byte premStat = HireManager.getInstance().rank;
			// The color is green by default, gray if the rank is below the status, and otherwise
			// red when maxServings is 0 or less. For example, stock 0 with a high enough rank
			// gives red.
			int col = 0x00FF00;
			short stock = DishModule.maxServings(bi);
			if (premStat < st)
				col = 0xACACAC;
			else if (stock <= 0)
				col = 0xFF0000;
			nl.setAllStateColors(col);
			pl.setAllStateColors(col);
			nl.setText(bi.getName());
			pl.setText(" × " + stock);
			ComponentContainer pnl = new ComponentContainer();
			pnl.setContainerHandler(new GridLayout(2, 0));
			pnl.addChildAt(nl, -1, null);
			pnl.addChildAt(pl, -1, null);
			pnl.setPaddingMin(0, 38);
			ip.setChild(pnl);
			this.itemGrid.addChildAt(ip, -1, null);
		}

		this.activeCategory = row;
		
		this.itemGrid.isFocusedVisible();
	}

	/**
	 * Works in two steps. With no confirmation pending, it opens a yes/no window (events 65510 and
	 * 65511) and stores the id and quantity. When called again while a confirmation is pending, as
	 * event 65510 does, it clears the pending state and places the order. If findBread does not
	 * know the id in the first step, the flag is cleared so the user can try again.
	 */
	private void requestUse(short itemId, short quantity)
	{
		DishModule tm = GameState.getGameState().getTradeManager();
		if (tm == null)
		{
			ItemTooltipHelper.openOkDialog( Messages.translate("DrugUI.17"), Messages.translate("DrugUI.18"));
		}
		else if (!this.confirmPending)
		{
			this.confirmPending = true;
			RoomInfo bi = tm.findBread(itemId);
			if (bi == null)
			{
				this.confirmPending = false;
				ItemTooltipHelper.openOkDialog( Messages.translate("DrugUI.19"), Messages.translate("DrugUI.20"));
			}
			else
			{
				ItemTooltipHelper.openWindow( Messages.translate("DrugUI.21"), Messages.translate("DrugUI.22") + bi.getName() + Messages.translate("DrugUI.23"),  Messages.translate("DrugUI.24"), 65510,  Messages.translate("DrugUI.25"), 65511, this);
				this.assignedItemId = itemId;
				this.assignedQuantity = quantity;
			}
		}
		else
		{
			this.confirmPending = false;
			this.assignedItemId = 0;
			this.assignedQuantity = 0;
			// Nothing starts if a run is already going or orderBread returns false, but the
			// confirmation is still used up.
			if ((!this.drugInProgress) && (tm.orderBread(itemId, quantity)))
			{
				// Any earlier task is stopped first, so only one StateHolder drives timerTicks and
				// the bar.
				if ((this.drugTask != null) && (!this.drugTask.isIdle()))
					this.drugTask.stopIfRunning();
				this.timerTicks = 0;
				this.drugTask = new StateHolder(this, 0);
				TaskQueue.getIoQueue().submit(this.drugTask);
				this.drugInProgress = true;
				// Clearing the swap fields makes execute wait for a new onSlotSwap from this
				// order.
				this.swappedItemId = -1;
				this.swappedItemQuantity = -1;
			}
		}
	}

	/**
	 * Returns the shared panel; the first call creates it, which also registers it as a listener.
	 */
	public static DrugPanel onTick()
	{
		if (instance == null)
			instance = new DrugPanel();
		return instance;
	}

	/**
	 * Unregisters and drops the current panel, so the next onTick builds a new one.
	 */
	public static void reset()
	{
		GameState state = GameState.getGameState();
		if (instance != null && state != null && state.getTradeManager() != null)
			state.getTradeManager().removeListener(instance);
		instance = null;
	}

	/**
	 * Updates the counts and colors of the existing rows in place. Colors change only when
	 * findBread knows the id: gray when the rank is below the status, red when out of stock.
	 */
	private void refreshCounts()
	{
		if (this.itemGrid == null)
			return;
		DishModule tm = GameState.getGameState().getTradeManager();
		if (tm == null)
			return;
		short stock = 0;
		
		Component2[] sChildren = this.itemGrid.getChildren();
		for (int u = 0; u < sChildren.length; u++)
		{
			WrapperPanel ip = (WrapperPanel)sChildren[u];
			RoomInfo bi = tm.findBread(((Short)ip.getPayload()).shortValue());
			stock = DishModule.maxServings(bi);
			// The row container holds the name label at index 0 and the count label at index 1,
			// the shape that populateRow builds.
			IconLabel pl = (IconLabel)((ComponentContainer)ip.getChild()).getChildren()[1];
			IconLabel nl = (IconLabel)((ComponentContainer)ip.getChild()).getChildren()[0];
			pl.setText(" × " + stock);
			short itemCode = ((Short)ip.getPayload()).shortValue();

			RoomInfo ai = GameState.getGameState().getTradeManager().findBread(itemCode);
			if (ai != null)
			{
				byte st = ai.getStatus();
				byte premStat = HireManager.getInstance().rank;
				int col = 0x00FF00;
				short siz = DishModule.maxServings(ai);
				if (premStat < st)
					col = 0xACACAC;
				else if (siz <= 0)
					col = 0xFF0000;
				nl.setAllStateColors(col);
				pl.setAllStateColors(col);
			}
		}
		
	}

	/**
	 * Any room message ends the current run: the task stops, the bar returns to 0 and the swap
	 * fields reset. The message is shown in a dialog unless it equals the DrugUI.26 text.
	 */
	@Override
	public final void onRoomMessage(String message)
	{
		if (this.drugTask != null)
		{
			if (!this.drugTask.isIdle())
				this.drugTask.stopIfRunning();
			if (this.progressBar != null)
				this.progressBar.setProgress(0, 100);
		}
		this.drugInProgress = false;
		this.swappedItemId = -1;
		this.swappedItemQuantity = -1;
		if (!message.equals( Messages.translate("DrugUI.26")))
			ItemTooltipHelper.openOkDialog( Messages.translate("DrugUI.27"), message);
	}

	/**
	 * Only records the result; execute acts on it the next time the counter reaches 100.
	 */
	@Override
	public final void onSlotSwap(short itemId, short quantity)
	{
		this.swappedItemId = itemId;
		this.swappedItemQuantity = quantity;
	}

	/**
	 * For drugTask, each call raises the counter, and at 100 the counter resets. If a swap has
	 * been reported by then, the result dialog opens, counts refresh and false is returned to end
	 * the run; otherwise true is returned and a new 100-tick cycle begins. For example, a swap
	 * reported at tick 40 is shown at tick 100.
	 */
	@Override
	public final boolean execute(StateHolder sh)
	{
		if (sh == this.drugTask)
		{
			this.timerTicks += 1;
			if (this.progressBar != null)
				this.progressBar.setProgress(this.timerTicks, 100);
			if (this.timerTicks >= 100)
			{
				this.timerTicks = 0;
				if (this.progressBar != null)
					this.progressBar.setProgress(this.timerTicks, 100);
				if (this.swappedItemId != -1)
				{
					DishModule tm = GameState.getGameState().getTradeManager();
					if (tm != null)
					{
						RoomInfo bi = tm.findBread(this.swappedItemId);
						if (bi != null)
						{
							ItemTooltipHelper.openOkDialog( Messages.translate("DrugUI.28"),  Messages.translate("DrugUI.29") + bi.getName() + " × " + this.swappedItemQuantity + " ] .");
							this.countField.setText("");
						}
					}
					this.drugInProgress = false;
					refreshCounts();
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Dispatches by action id; each id handled here returns true, and all other ids go to
	 * DialogPanel.
	 */
	@Override
	public final boolean onEngineEvent(Object obj, int id)
	{
		if (id == 103)
		{
			// While an order is running the close request is absorbed, so the dialog stays open
			// until the run ends.
			if (!this.drugInProgress)
				dismiss();
			return true;
		}
		// Refills the grid for the tab that is now selected in itemList.
		if (id == 100000993)
		{
			if (this.itemList != null)
				populateRow(this.itemList.getSelectedIndex());
			return true;
		}
		if (id == 5010)
		{
			if ((obj instanceof WrapperPanel))
				this.refItemId = ((Short)((WrapperPanel)obj).getPayload()).shortValue();
			return true;
		}
		if (id == 5100)
		{
			// Focus goes back to the last shown row before any dialog can open.
			ModeManager.setFocusedComponent(this.previousSlot);
			if(this.countField == null)
				return true;
			
			String quantityText = this.countField.getText();
			try
			{
				// Short.parseShort throws for empty text, letters or values above 32767, such as
				// "40000"; all of these land in the catch below.
				short quantity = Short.parseShort(quantityText);
				if (quantity <= 0)
				{
					ItemTooltipHelper.openOkDialog( Messages.translate("DrugUI.7"),  Messages.translate("DrugUI.8"));
					return true;
				}

				DishModule tm = GameState.getGameState().getTradeManager();
				if (tm == null)
				{
					ItemTooltipHelper.openOkDialog( Messages.translate("DrugUI.9"),  Messages.translate("DrugUI.10"));
					return true;
				}
				RoomInfo bi = tm.findBread(this.refItemId);
				// An unknown or unset refItemId ends here without a message.
				if (bi == null)
					return true;
				short stock = DishModule.maxServings(bi);
				// A request above maxServings is not sent. Asking for 5 with a stock of 3 shows
				// the limit and puts "3" in the field for the user to send again.
				if (quantity > stock)
				{
					ItemTooltipHelper.openOkDialog( Messages.translate("DrugUI.11"),  Messages.translate("DrugUI.12") + stock +  Messages.translate("DrugUI.13"));
					this.countField.setText(stock + "");
					return true;
				}

				requestUse(this.refItemId, quantity);
			}
			catch (NumberFormatException nfe)
			{
				ItemTooltipHelper.openOkDialog( Messages.translate("DrugUI.15"),  Messages.translate("DrugUI.16"));
				ModeManager.setFocusedComponent(this.previousSlot);
			}
			return true;
		}
		// The second button requests the full maxServings amount of the selected row, still
		// through the confirm step.
		if (id == 5101)
		{
			ModeManager.setFocusedComponent(this.previousSlot);
			DishModule tm = GameState.getGameState().getTradeManager();
			if (tm != null)
			{
				RoomInfo bi = tm.findBread(this.refItemId);
				if (bi != null)
				{
					short stock = DishModule.maxServings(bi);
					requestUse(this.refItemId, stock);
				}
			}
			return true;
		}
		// Yes in the confirm window replays the stored request, which takes the ordering branch of
		// requestUse because confirmPending is still set.
		if (id == 65510)
		{
			requestUse(this.assignedItemId, this.assignedQuantity);
			return true;
		}
		// No clears only the flag; the stored id and quantity stay until the next requestUse
		// stores new ones.
		if (id == 65511)
		{
			this.confirmPending = false;
			return true;
		}
		return super.onEngineEvent(obj, id);
	}

	/**
	 * Runs when a row is shown; it makes that row the selected one and puts its describeBread text
	 * in the info panel.
	 */
	@Override
	public final void show(Component2 child)
	{
		if ((child instanceof WrapperPanel))
		{
			this.refItemId = ((Short)((WrapperPanel)child).getPayload()).shortValue();
			this.previousSlot = child;
			DishModule tm = GameState.getGameState().getTradeManager();
			if ((this.infoPanel != null) && (tm != null) && (tm.findBread(this.refItemId) != null))
			{
				String desc = tm.describeBread(this.refItemId);
				this.infoPanel.getListView().setText(desc);
			}
		}
	}

	@Override
	public final void hide(Component2 child)
	{
	}

	/**
	 * Creates each widget once and reuses it on later calls, then redoes the content layout, pops
	 * the dialog up and fills the grid for the selected tab. Nothing happens if there is no
	 * manager or no bread groups.
	 */
	public final void build()
	{
		DishModule tm = GameState.getGameState().getTradeManager();
		if (tm == null)
			return;

		short[][] brds = tm.getBreadGroups();
		if (brds == null)
			return;
		getLeftButton().setEnabled(false);
		getRightButton().setEnabled(false);
		if (this.infoPanel == null)
			this.infoPanel = new PagedListPanel();
		if (this.itemGrid == null)
		{
			this.itemGrid = new ComponentContainer();
			BoxLayout fl = new BoxLayout();
			fl.setFill(true);
			fl.setGap(3);
			this.itemGrid.setContainerHandler(fl);
		}
		if (this.listView == null)
		{
			this.listView = new ScrollPane();
			this.listView.setComponentId(10007);
			this.listView.setContent(this.itemGrid);
		}
		if (this.itemPanel == null)
		{
			this.itemPanel = new ComponentContainer();
			GridLayout l = new GridLayout(2, 0);
			this.itemPanel.setContainerHandler(l);
			this.itemPanel.setComponentId(20060);
			this.itemPanel.setBorder(new Frame(2, 4, 4, 4));
			this.itemPanel.addChildAt(this.listView, -1, null);
			this.itemPanel.addChildAt(this.infoPanel, -1, null);
		}
		if (this.itemList == null)
		{
			this.itemList = GongTouchUI.createDefaultTab();
			// Adds one tab per group, named from the type of the group's first entry and given the
			// DrugUI.1 prefix when its size code is 1. Every tab shares the same itemPanel, so
			// every tab shows the same grid.
			for (int u = 0; u < brds.length; u++)
			{
				RoomInfo bi = tm.findBread(brds[u][0]);
				PropsBase bp = new PropsBase();
				bp.setType(bi.getTypeCode());
				String tabName = bp.getTypeName();
				if (bi.getSizeCode() == 1)
					this.itemList.addTabNamed( Messages.translate("DrugUI.1") + tabName, this.itemPanel);
				else
					this.itemList.addTabNamed(tabName, this.itemPanel);
			}
		}
		if (this.useButton == null)
		{
			this.useButton = new IconLabel();
			this.useButton.setAutoRepeat(false);
			this.useButton.setActive(false);
			this.useButton.setText( Messages.translate("DrugUI.2"));
			this.useButton.setListener(this);
			this.useButton.setActionId(5100);
			this.useButton.setComponentId(423);
		}
		if (this.discardButton == null)
		{
			this.discardButton = new IconLabel();
			this.discardButton.setAutoRepeat(false);
			this.discardButton.setActive(false);
			this.discardButton.setText( Messages.translate("DrugUI.3"));
			this.discardButton.setListener(this);
			this.discardButton.setActionId(5101);
			this.discardButton.setComponentId(423);
		}
		if (this.countField == null)
			this.countField = MultiTapTextField.create();
		if (this.progressBar == null)
		{
			this.progressBar = new InfoPanel();
			this.progressBar.setMode((byte)2);
			this.progressBar.setProgress(0, 100);
			this.progressBar.onTick();
		}
		if (this.controlPanel == null)
		{
			this.controlPanel = new ComponentContainer();
			this.controlPanel.setContainerHandler(new GridLayout());
			IconLabel lbl = new IconLabel();
			lbl.setActive(false);
			lbl.setText( Messages.translate("DrugUI.4"));
			ComponentContainer pnl = new ComponentContainer();
			pnl.setContainerHandler(new BorderLayout());
			pnl.addChildAt(lbl, -1, "WEST");
			pnl.addChildAt(this.countField, -1, "CENTER");
			this.controlPanel.addChildAt(pnl, -1, null);
			this.controlPanel.addChildAt(this.useButton, -1, null);
			this.controlPanel.addChildAt(this.progressBar, -1, null);
			this.controlPanel.addChildAt(this.discardButton, -1, null);
		}
		// The content panel is cleared on each build so repeated calls do not stack copies of the
		// tabs and controls.
		getContentPanel().removeAllChildren();
		getContentPanel().setContainerHandler(new BorderLayout());
		getContentPanel().setBorder(new Frame(0, 5, 13, 5));
		getContentPanel().addChildAt(this.itemList, -1, "CENTER");
		getContentPanel().addChildAt(this.controlPanel, -1, "SOUTH");
		reselect();
		popupCentered();
		populateRow(this.itemList.getSelectedIndex());
		
		if (this.itemGrid != null)
			this.itemGrid.isFocusedVisible();
	}

	@Override
	public final void dismiss()
	{
		// Closing stops drugTask and clears the in-progress flag and the swap state.
		super.dismiss();
		if ((this.drugTask != null) && (!this.drugTask.isIdle()))
			this.drugTask.stopIfRunning();
		this.drugInProgress = false;
		this.swappedItemId = -1;
		this.swappedItemQuantity = -1;
	}
}
