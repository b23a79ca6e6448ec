/*
 * Runs an order dialog for dishes: load builds the widgets once and shows them, and populatePage
 * fills the list from the trade manager's dish groups for the selected tab. Choosing a row stores
 * its dish id, and the 5100 or 5101 action sends an amount through tryOrder. tryOrder first opens
 * a confirmation window, then places the order when that window's 100564 button calls it again. A
 * successful order starts a StateHolder on the IO queue whose execute calls drive the progress
 * bar. The result dialog uses the id and amount that onSlotSwap stored; onRoomMessage and dismiss
 * stop the task and clear the busy and pending state.
 */
package com.melbelix.ui.drug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.props.PropsBase;
import com.melbelix.room.DishModule;
import com.melbelix.room.RoomInfo;
import com.melbelix.room.RoomListener;
import com.melbelix.slot.HireManager;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.messages.Messages;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class DishUI
        extends DialogPanel
        implements RoomListener, VisibilityListener, TaskAction {

    /**
     * Page index last filled by populatePage; stays -1 until a fill reaches the end.
     */
    private int loadedPage = -1;
    public static DishUI instance;
    private InfoPanel progressBar;
    /**
     * Progress task submitted after a successful order; execute ignores calls for any other
     * holder.
     */
    private StateHolder pendingTask;
    /**
     * Set once orderDish succeeds and cleared by execute, onRoomMessage and dismiss; while set,
     * tryOrder places no order and code 103 does not close the dialog.
     */
    private boolean busy;
    /**
     * Counts execute calls from 0 up to 100, when it wraps back to 0.
     */
    private int tick;
    /**
     * True between the first tryOrder call, which opens the confirmation window, and the answer
     * from that window.
     */
    private boolean awaitingConfirm;
    /**
     * Dish and amount stored for the confirmation window, so the 100564 answer can replay them
     * through tryOrder.
     */
    private short pendingDishId;
    private short pendingCount;

    private TabbedPanel dishChoice;
    private PagedListPanel infoPanel;
    private ScrollPane listView;
    private ComponentContainer headerContainer;
    private ComponentContainer dishContainer;
    private short selectedDishId;
    private ComponentContainer footerContainer;
    private IconLabel confirmButton;
    private IconLabel cancelButton;
    /**
     * Filled by onSlotSwap and read by execute at tick 100; -1 means no result has arrived yet.
     */
    private short pendingOrderId = -1;
    private short pendingAmount = -1;

    private MultiTapTextField quantityField;

    /**
     * Row last shown through show(); the 5100 and 5101 actions give it focus again.
     */
    Component2 focusedItem = null;
    
    /**
     * Registers this dialog as a listener on the trade manager, so onRoomMessage and onSlotSwap
     * reach it.
     */
    public DishUI() {
        GameState.getGameState().getTradeManager().addListener(this);
    }

    /**
     * Rebuilds the list from groups[page]: dishes that are missing or whose status is above the
     * hire rank are left out. Each remaining dish becomes a two-column row, with the name first
     * and " × count" second, inside a wrapper that carries the dish id as its payload. Needs
     * dishContainer, which load creates.
     */
    private void populatePage(int page) {
        if (dishContainer != null) {
            //移除点菜界面的所有选项
            dishContainer.removeAllChildren();
        }
        DishModule dishModule = GameState.getGameState().getTradeManager();
        if (dishModule == null) return;
        short[][] groups = dishModule.getDishGroups();
        if (groups == null) return;
        // An index past the last group leaves the list empty, and loadedPage keeps its old value.
        if (page >= groups.length) return;
        int count = groups[page].length;
        for (int i = 0; i < count; i++) {
            RoomInfo entry = dishModule.findDish(groups[page][i]);
            if (entry == null) continue;
            if (entry.getStatus() > HireManager.getInstance().rank) continue;
            WrapperPanel wrapper = new WrapperPanel();
            wrapper.setActive(true);
            IconLabel nameLabel = new IconLabel();
            nameLabel.setHAlign(1);
            nameLabel.setActive(false);
            // The id is kept as a Short payload; refreshPrices, onEngineEvent and show read it
            // back to find the dish.
            wrapper.setPayload(new Short(entry.getId()));
            wrapper.setListener(this);
            wrapper.setVisibilityListener(this);
            // Clicking the row sends action 5010, which stores the row's dish id as the selection.
            wrapper.setActionId(5010);
            wrapper.setComponentId(70002);
            IconLabel countLabel = new IconLabel();
            countLabel.setActive(false);
            byte status = entry.getStatus();
            byte rank = HireManager.getInstance().rank;
            // Same three-way color rule as refreshPrices: the first value by default, the second
            // when the rank is below the dish status, the third when no servings are available.
            int color = 65280;
            short available = DishModule.maxServings(entry);
            if (rank < status) {
                color = 11316396;
            } else if (available <= 0) {
                color = 16711680;
            }
            nameLabel.setAllStateColors(color);
            countLabel.setAllStateColors(color);
            nameLabel.setText(entry.getName());
            countLabel.setText(new StringBuffer(" \u00D7 ").append(available).toString());
            ComponentContainer row = new ComponentContainer();
            row.setContainerHandler(new GridLayout(2, 0));
            row.addChildAt(nameLabel, -1, null);
            row.addChildAt(countLabel, -1, null);
            row.setSize(new ShortPoint(0, 38));
            wrapper.setChild(row);
            dishContainer.addChildAt(wrapper, -1, null);
        }
        loadedPage = page;
        dishContainer.isFocusedVisible();
    }

    /**
     * Two-step order: the first call only opens a confirmation window wired to codes 100564 (yes)
     * and 100565 (no) and remembers the arguments. The second call, from 100564, clears that state
     * and places the order. The order is skipped while busy, and the progress task starts only if
     * orderDish reports success.
     */
    private void tryOrder(short dishId, short amount) {
        DishModule dishModule = GameState.getGameState().getTradeManager();
        if (dishModule == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DishUI.17"), Messages.translate("DishUI.18"));
            return;
        }
        if (!awaitingConfirm) {
            awaitingConfirm = true;
            RoomInfo entry = dishModule.findDish(dishId);
            if (entry == null) {
                awaitingConfirm = false;
                ItemTooltipHelper.openOkDialog(Messages.translate("DishUI.19"), Messages.translate("DishUI.20"));
                return;
            }
            ItemTooltipHelper.openWindow(Messages.translate("DishUI.21"), new StringBuffer(String.valueOf(Messages.translate("DishUI.22"))).append(entry.getName()).append(Messages.translate("DishUI.23")).toString(), Messages.translate("DishUI.24"), 100564, Messages.translate("DishUI.25"), 100565, this);
            pendingDishId = dishId;
            pendingCount = amount;
            return;
        }
        awaitingConfirm = false;
        pendingDishId = 0;
        pendingCount = 0;
        if (busy) return;
        boolean queued = dishModule.orderDish(dishId, amount);
        if (!queued) return;

        // Only one progress task may tick at a time, so a still-running older holder is stopped
        // before it is replaced.
        if (pendingTask != null && !pendingTask.isIdle()) {
            pendingTask.stopIfRunning();
        }
        tick = 0;
        pendingTask = new StateHolder(this, 0);
        TaskQueue.getIoQueue().submit(pendingTask);
        busy = true;
        // Old result values are cleared so execute waits for a fresh onSlotSwap from this order.
        pendingOrderId = -1;
        pendingAmount = -1;
    }

    /**
     * Lazily creates the shared dialog; the constructor registers it with the trade manager.
     */
    public static DishUI getInstance() {
        if (instance == null) {
            instance = new DishUI();
        }
        return instance;
    }

    public static void clearInstance() {
        // The old instance leaves the trade manager; the next getInstance builds a fresh instance,
        // which registers itself again.
        GameState state = GameState.getGameState();
        if (instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(instance);
        }
        instance = null;
    }

    /**
     * Updates the count text and color of each row already in the list without rebuilding it. It
     * relies on populatePage's row order: child 0 is the name label and child 1 is the count
     * label.
     */
    private void refreshPrices() {
        if (dishContainer == null) return;
        DishModule dishModule = GameState.getGameState().getTradeManager();
        if (dishModule == null) return;
        Component2[] slots = dishContainer.getChildren();
        for (int i = 0; i < slots.length; i++) {
            WrapperPanel wrapper = (WrapperPanel) slots[i];
            short available = DishModule.maxServings(dishModule.findDish(((Short) wrapper.getPayload()).shortValue()));
            IconLabel countLabel = (IconLabel) ((ComponentContainer) wrapper.getChild()).getChildren()[1];
            IconLabel nameLabel = (IconLabel) ((ComponentContainer) wrapper.getChild()).getChildren()[0];
            countLabel.setText(new StringBuffer(" \u00D7 ").append(available).toString());
            short dishId = ((Short) wrapper.getPayload()).shortValue();
            RoomInfo entry = GameState.getGameState().getTradeManager().findDish(dishId);
            // A dish that has left the module keeps its old colors, though its count text has
            // already been rewritten.
            if (entry == null) continue;
            byte status = entry.getStatus();
            byte rank = HireManager.getInstance().rank;
            int color = 65280;
            available = DishModule.maxServings(entry);
            if (rank < status) {
                color = 11316396;
            } else if (available <= 0) {
                color = 16711680;
            }
            nameLabel.setAllStateColors(color);
            countLabel.setAllStateColors(color);
        }
    }

    /**
     * Stops any running progress task and resets the bar to 0/100. It then clears busy and the
     * stored result and shows the message in a dialog. A message equal to the DishUI.26
     * translation is not shown.
     */
    @Override
    public final void onRoomMessage(String message) {
        if (pendingTask != null) {
            if (!pendingTask.isIdle()) {
                pendingTask.stopIfRunning();
            }
            if (progressBar != null) {
                progressBar.setProgress(0, 100);
            }
        }
        busy = false;
        pendingOrderId = -1;
        pendingAmount = -1;
        if (!message.equals(Messages.translate("DishUI.26"))) {
            String title = Messages.translate("DishUI.27");
            ItemTooltipHelper.openOkDialog(title, message);
        }
    }

    @Override
    public final void onSlotSwap(short dishId, short amount) {
        pendingOrderId = dishId;
        pendingAmount = amount;
    }

    @Override
    public final boolean execute(StateHolder task) {
        if (task != pendingTask) return false;
        tick++;
        if (progressBar != null) {
            progressBar.setProgress(tick, 100);
        }
        if (tick < 100) return true;
        tick = 0;
        if (progressBar != null) {
            progressBar.setProgress(tick, 100);
        }
        if (pendingOrderId == -1)
            return true;
        DishModule dishModule = GameState.getGameState().getTradeManager();
        if (dishModule != null) {
            RoomInfo entry = dishModule.findDish(pendingOrderId);
            if (entry != null) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishUI.28"), new StringBuffer(String.valueOf(Messages.translate("DishUI.29"))).append(entry.getName()).append(" \u00D7 ").append(pendingAmount).append(" ] .").toString());
                quantityField.setText("");
            }
        }
        refreshPrices();
        busy = false;
        return false;
    }

    @Override
    public final boolean onEngineEvent(Object source, int code) {
        if (code == 103) {
            if (!busy) {
                dismiss();
            }
            return true;
        } else if (code == 100000993) {
            if (dishChoice != null) {
                populatePage(dishChoice.getSelectedIndex());
            }
            return true;
        } else if (code == 5010) {
            if ((source instanceof WrapperPanel)) {
                WrapperPanel wrapper = (WrapperPanel) source;
                selectedDishId = (Short) wrapper.getPayload();
            }
            return true;
        } else if (code == 5100) {//确认
        	ModeManager.setFocusedComponent(focusedItem);
            if (quantityField == null) return true;
            String input = quantityField.getText();
            try {
                short amount = Short.parseShort(input);
                if (amount <= 0) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishUI.7"), Messages.translate("DishUI.8"));
                    return true;
                }
                DishModule dishModule = GameState.getGameState().getTradeManager();
                if (dishModule == null) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishUI.9"), Messages.translate("DishUI.10"));
                    return true;
                }
                short available = DishModule.maxServings(dishModule.findDish(selectedDishId));
                if (amount > available) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DishUI.11"), new StringBuffer(String.valueOf(Messages.translate("DishUI.12"))).append(available).append(Messages.translate("DishUI.13")).toString());
                    quantityField.setText(new StringBuffer().append(available).toString());
                    return true;
                }
                tryOrder(selectedDishId, amount);
            } catch (NumberFormatException e) {
                ItemTooltipHelper.openOkDialog(Messages.translate("DishUI.15"), Messages.translate("DishUI.16"));
            }
            return true;
        } else if (code == 5101) {
        	ModeManager.setFocusedComponent(focusedItem);
            DishModule dishModule = GameState.getGameState().getTradeManager();
            if (dishModule != null) {
                RoomInfo entry = dishModule.findDish(selectedDishId);
                if (entry != null) {
                    short available = DishModule.maxServings(entry);
                    tryOrder(selectedDishId, available);
                }
            }
            return true;
        } else if (code == 100564) {
            tryOrder(pendingDishId, pendingCount);
            return true;
        } else if (code == 100565) {
            // A "no" answer drops the pending request; the next tryOrder call opens a new
            // confirmation window.
            awaitingConfirm = false;
            return true;
        }
        return super.onEngineEvent(source, code);
    }

    @Override
    public final void show(Component2 component) {
        if ((component instanceof WrapperPanel)) {
            WrapperPanel wrapper = (WrapperPanel) component;
            selectedDishId = (Short) wrapper.getPayload();
            focusedItem = component;
            DishModule dishModule = GameState.getGameState().getTradeManager();
            if (infoPanel == null) return;
            if (dishModule == null) return;
            RoomInfo entry = dishModule.findDish(selectedDishId);
            if (entry == null) return;
            String description = dishModule.describeDish(selectedDishId);
            infoPanel.getListView().setText(description);
        }
    }

    @Override
    public final void hide(Component2 component) {
    }

    /**
     * Builds each widget only on its first call, so later calls reuse them. The content panel is
     * cleared and refilled every time, and the selected tab's page is filled after the popup is
     * shown. Does nothing when the trade manager or its dish groups are missing.
     */
    public final void load() {
    	
        DishModule dishModule = GameState.getGameState().getTradeManager();
        if (dishModule == null) return;
        short[][] groups = dishModule.getDishGroups();
        if (groups == null) return;
        setTitle(Messages.translate("DishUI.0"));
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);
        if (infoPanel == null) {
            infoPanel = new PagedListPanel();
        }
        if (dishContainer == null) {
            dishContainer = new ComponentContainer();
            BoxLayout layout = new BoxLayout();
            layout.setFill(true);
            layout.setGap(3);
            dishContainer.setContainerHandler(layout);
        }
        if (listView == null) {
            listView = new ScrollPane();
            listView.setComponentId(10007);
            listView.setContent(dishContainer);
        }
        if (headerContainer == null) {
            headerContainer = new ComponentContainer();
            GridLayout grid = new GridLayout(2, 0);
            headerContainer.setContainerHandler(grid);
            headerContainer.setComponentId(20060);
            headerContainer.setBorder(new Frame(2, 4, 4, 4));
            headerContainer.addChildAt(listView, -1, null);
            headerContainer.addChildAt(infoPanel, -1, null);
        }
        // One tab per dish group, named from the type of the group's first dish; size code 1 adds
        // the DishUI.1 prefix. All tabs share headerContainer, so switching tabs refills the same
        // list through populatePage.
        if (dishChoice == null) {
            dishChoice = GongTouchUI.createDefaultTab();
            for (int i = 0; i < groups.length; i++) {
                RoomInfo entry = dishModule.findDish(groups[i][0]);
                PropsBase props = new PropsBase();
                props.setType(entry.getTypeCode());
                String typeName = props.getTypeName();
                if (entry.getSizeCode() == 1) {
                    dishChoice.addTabNamed(new StringBuffer(String.valueOf(Messages.translate("DishUI.1"))).append(typeName).toString(), headerContainer);
                } else {
                    dishChoice.addTabNamed(typeName, headerContainer);
                }
            }
        }
        if (confirmButton == null) {
            confirmButton = new IconLabel();
            confirmButton.setAutoRepeat(false);
            confirmButton.setActive(false);
            confirmButton.setText(Messages.translate("DishUI.2"));
            confirmButton.setListener(this);
            confirmButton.setActionId(5100);
            confirmButton.setComponentId(423);
        }
        if (cancelButton == null) {
            cancelButton = new IconLabel();
            cancelButton.setAutoRepeat(false);
            cancelButton.setActive(false);
            cancelButton.setText(Messages.translate("DishUI.3"));
            cancelButton.setListener(this);
            cancelButton.setActionId(5101);
            cancelButton.setComponentId(423);
        }
        if (quantityField == null) {
            quantityField = MultiTapTextField.create();
        }
        // The bar starts at 0 of 100, the same scale execute uses for its steps.
        if (progressBar == null) {
            progressBar = new InfoPanel();
            progressBar.setMode((byte) 2);
            progressBar.setProgress(0, 100);
            progressBar.onTick();
        }
        if (footerContainer == null) {
            footerContainer = new ComponentContainer();
            footerContainer.setContainerHandler(new GridLayout());
            IconLabel amountLabel = new IconLabel();
            amountLabel.setActive(false);
            amountLabel.setText(Messages.translate("DishUI.4"));
            ComponentContainer row = new ComponentContainer();
            row.setContainerHandler(new BorderLayout());
            row.addChildAt(amountLabel, -1, "WEST");
            row.addChildAt(quantityField, -1, "CENTER");
            footerContainer.addChildAt(row, -1, null);
            footerContainer.addChildAt(confirmButton, -1, null);
            footerContainer.addChildAt(progressBar, -1, null);
            footerContainer.addChildAt(cancelButton, -1, null);
        }
        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(new BorderLayout());
        getContentPanel().setBorder(new Frame(0, 5, 13, 5));
        getContentPanel().addChildAt(dishChoice, -1, "CENTER");
        getContentPanel().addChildAt(footerContainer, -1, "SOUTH");
        reselect();
        popupCentered();
        populatePage(dishChoice.getSelectedIndex());
        if (dishContainer != null) {
            dishContainer.isFocusedVisible();
        }
        
    }    
    /**
     * Closing also stops the progress task and clears busy and the stored result, so a later order
     * starts fresh.
     */
    @Override
    public final void dismiss() {
        super.dismiss();
        if (pendingTask != null && !pendingTask.isIdle()) {
            pendingTask.stopIfRunning();
        }
        busy = false;
        pendingOrderId = -1;
        pendingAmount = -1;
    }
}
