/*
 * Shows a tabbed dialog of dishes from the trade manager's soup groups and orders a chosen amount
 * through the DishModule. Each row carries its dish id as payload. A row click or the visibility
 * callback sets selectedId, and the buy actions read it. startBrew runs twice per order: the first
 * call opens a confirmation window, and its confirm action calls startBrew again to submit. A
 * successful order submits a StateHolder to the IO task queue, which calls execute to fill a
 * 100-step progress bar and reports once onSlotSwap has supplied the target; onRoomMessage and
 * dismiss stop it early. buildUI creates the list, tabs and amount field that the later events
 * use, so it must run first.
 */
package com.melbelix.ui.drug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.DishModule;
import com.melbelix.room.RoomInfo;
import com.melbelix.room.RoomListener;
import com.melbelix.slot.HireManager;
import com.melbelix.props.PropsBase;
import com.alveza.EngineListener;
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
 * Registers itself with the trade manager on construction, so room callbacks arrive here until
 * clearInstance removes this instance.
 */
public final class DrugUI5
        extends DialogPanel
        implements RoomListener, VisibilityListener, TaskAction {

    /**
     * Singleton.
     */
    public static DrugUI5 instance;

    /**
     * Runs from 0 to 100; execute fills it, and execute and onRoomMessage reset it to zero.
     */
    private InfoPanel progressBar;
    /**
     * The task that currently drives progress. execute compares each ticking task against it, so a
     * replaced task gets false and ends.
     */
    private StateHolder timerTask;
    /**
     * True from a successful orderSoup until execute finishes, onRoomMessage arrives or dismiss
     * runs. While it is true, startBrew submits nothing and close action 103 is ignored.
     */
    private boolean brewing;
    /**
     * Tick count within one 100-tick cycle; set to 0 when an order starts and after each full
     * cycle.
     */
    private int progress;
    /**
     * Set by the first startBrew call while the confirmation window is open; cleared on confirm,
     * on cancel (65511) or when the dish is missing.
     */
    private boolean confirming;
    /**
     * Dish and quantity kept between the confirmation prompt and its confirm action 65510; both
     * are zeroed once it is confirmed.
     */
    private short pendingId;
    private short pendingCount;

    private TabbedPanel listView;
    private PagedListPanel infoPanel;
    private ScrollPane listScroll;
    private ComponentContainer mainPanel;
    private ComponentContainer itemList;
    /**
     * Dish id of the last clicked or shown row, read by buy (5100) and buy-all (5101); it stays 0
     * until a row is selected.
     */
    private short selectedId;
    private ComponentContainer buttonPanel;
    private IconLabel buyButton;
    private IconLabel buyAllButton;
    private MultiTapTextField amountField;

    /**
     * Index of the tab whose dishes loadItems last loaded completely; -1 before the first load.
     */
    private int loadedIndex = -1;
    // Item and count reported by the room callback, -1 when unset
    private short targetId = -1;
    private short targetCount = -1;

    /**
     * Last row passed to show; both buy actions hand focus back to it.
     */
    Component2 pendingItem = null;

    public DrugUI5() {
        GameState.getGameState().getTradeManager().addListener(this);
    }

    /**
     * Rebuild the item list for the given soup group, tinting
     * each row green (available&gt;0), red (out of stock), or
     * grey (above player rank).
     *
     * @param idx the data index
     */
    private void loadItems(int idx) {
        // Old rows are dropped first, so switching tabs replaces the list instead of appending;
        // each early return below leaves the list empty.
        if (itemList != null) {
            itemList.removeAllChildren();
        }

        DishModule dm =
                GameState.getGameState().getTradeManager();
        if (dm == null) {
            return;
        }

        // Each inner array holds one tab's dish ids; an index past the last group leaves the list
        // empty.
        short[][] groups = dm.getSoupGroups();
        if (groups == null || idx >= groups.length) {
            return;
        }

        int len = groups[idx].length;
        for (int i = 0; i < len; i++) {
            RoomInfo dish =
                    dm.findSoup(groups[idx][i]);
            if (dish == null) {
                continue;
            }

            // Dishes whose status is above the player's rank are left out of the list.
            byte dishRank = dish.getStatus();
            if (dishRank > HireManager.getInstance().rank) {
                continue;
            }

            // Row wrapper — click selects this dish
            WrapperPanel row =
                    new WrapperPanel();
            row.setActive(true);

            IconLabel name =
                    new IconLabel();
            name.setHAlign(1);
            name.setActive(false);

            // The boxed dish id is what row clicks, show and updatePrices read back to look up the
            // dish.
            row.setPayload(
                    new Short(dish.getId()));
            row.setListener(this);
            row.setVisibilityListener(this);
            // Action 5010 sends row clicks to onEngineEvent, where the payload becomes selectedId.
            row.setActionId(5010);
            row.setComponentId(70002);

            IconLabel stock =
                    new IconLabel();
            stock.setActive(false);

            // Availability color: green=yes, red=out, grey=rank too low
            byte myTier = HireManager.getInstance().rank;
            byte dishTier = dish.getStatus();
            short avail = DishModule
                    .maxServings(dish);

            // The tint is chosen in this order: grey when the player's rank is below the dish
            // status, else red when maxServings is zero or less, else green (0xff00). For example,
            // rank 3, status 2 and 0 servings gives red.
            int tint = 0xff00;
            if (myTier < dishTier) {
                tint = 0xACACAC;
            } else if (avail <= 0) {
                tint = 0xff0000;
            }

            name.setAllStateColors(tint);
            stock.setAllStateColors(tint);

            name.setText(dish.getName());
            // The stock label shows the multiplication sign and the serving count, e.g. " × 4".
            stock.setText(
                    " \u00d7 "
                    + avail);

            ComponentContainer rowPanel =
                    new ComponentContainer();
            rowPanel.setContainerHandler(
                    new GridLayout(2, 0));
            // Name goes in first and stock second; updatePrices reads them back at indexes 0 and
            // 1, so this order must stay.
            rowPanel.addChildAt(
                    name, -1, null);
            rowPanel.addChildAt(
                    stock, -1, null);
            rowPanel.setPaddingMin(
                    0, 38);

            row.setChild(rowPanel);
            itemList.addChildAt(
                    row, -1, null);
        }

        // Set only after a full load; the early returns keep the previous value.
        loadedIndex = idx;
        itemList.isFocusedVisible();
    }

    /**
     * Ask for confirmation on the first call, submit the order
     * on the confirmed call.
     *
     * @param dishId the dish to order
     * @param qty the quantity
     */
    private void startBrew(
            short dishId, short qty) {
        // With no trade manager, an error dialog is shown and the confirmation state is left
        // unchanged.
        DishModule dm =
                GameState.getGameState().getTradeManager();
        if (dm == null) {
            ItemTooltipHelper.openOkDialog(
                    Messages.translate("DrugUI.17"),
                    Messages.translate("DrugUI.18"));
            return;
        }

        // First call: opens the prompt, whose confirm id 65510 and cancel id 65511 come back
        // through onEngineEvent, stores the dish and quantity, and returns without ordering.
        if (!confirming) {
            confirming = true;
            RoomInfo dish =
                    dm.findSoup(dishId);
            if (dish == null) {
                confirming = false;
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("DrugUI.19"),
                        Messages.translate("DrugUI.20"));
                return;
            }
            ItemTooltipHelper.openWindow(
                    Messages.translate("DrugUI.21"),
                    Messages.translate("DrugUI.22")
                    + dish.getName()
                    + Messages.translate("DrugUI.23"),
                    Messages.translate("DrugUI.24"),
                    65510,
                    Messages.translate("DrugUI.25"),
                    65511,
                    this);
            pendingId = dishId;
            pendingCount = qty;
            return;
        }

        // The confirmed call clears the confirmation state before anything else, so a skipped or
        // failed order does not leave the next buy click treated as already confirmed.
        confirming = false;
        pendingId = 0;
        pendingCount = 0;

        // Only one order runs at a time; a confirm that arrives during brewing is dropped without
        // a message.
        if (brewing) {
            return;
        }

        // Progress starts only on a true result; on false nothing changes here and no message is
        // shown.
        boolean ok =
                dm.orderSoup(dishId, qty);

        if (ok) {
            // Any earlier ticking task is stopped before it is replaced; execute would also reject
            // it, because it no longer equals timerTask.
            if (timerTask != null
                    && !timerTask.isIdle()) {
                timerTask.stopIfRunning();
            }
            progress = 0;
            timerTask =
                    new StateHolder(this, 0);
            TaskQueue.getIoQueue()
                    .submit(timerTask);
            brewing = true;
            // The target is cleared so execute waits for a fresh onSlotSwap for this order and
            // does not report an older one.
            targetId = -1;
            targetCount = -1;
        }
    }

    /**
     * Get the singleton, creating it if needed.
     * @return the instance
     */
    public static DrugUI5 getInstance() {
        // Created lazily on the first call; the constructor registers the new instance with the
        // trade manager.
        if (instance == null) {
            instance = new DrugUI5();
        }
        return instance;
    }

    /**
     * Clear the singleton.
     */
    public static void clearInstance() {
        GameState state = GameState.getGameState();
        // The listener is removed only when both the instance and the trade manager exist, but the
        // instance is nulled either way, so the next getInstance builds and registers a fresh one.
        if (instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(instance);
        }
        instance = null;
    }

    /**
     * Refresh the counts and colours of the listed rows.
     */
    private void updatePrices() {
        if (itemList == null) {
            return;
        }
        DishModule dm =
                GameState.getGameState().getTradeManager();
        if (dm == null) {
            return;
        }
        // Every child is expected to be a row built by loadItems: a WrapperPanel with a Short
        // payload and a two-child row panel.
        Component2[] rows =
                itemList.getChildren();
        for (int i = 0; i < rows.length; i++) {
            WrapperPanel row =
                    (WrapperPanel) rows[i];
            short avail =
                    DishModule.maxServings(
                            dm.findSoup(
                            ((Short) row
                            .getPayload())
                            .shortValue()));
            IconLabel stock =
                    (IconLabel)
                    ((ComponentContainer)
                    row.getChild())
                    .getChildren()[1];
            IconLabel name =
                    (IconLabel)
                    ((ComponentContainer)
                    row.getChild())
                    .getChildren()[0];
            stock.setText(
                    " \u00d7 "
                    + avail);

            short dishId =
                    ((Short)
                    row.getPayload())
                    .shortValue();
            // The dish is looked up again for the tint; a row whose dish is no longer found gets
            // the new count text but keeps its old colour.
            RoomInfo dishLive =
                    GameState.getGameState()
                    .getTradeManager()
                    .findSoup(dishId);
            if (dishLive == null) {
                continue;
            }

            byte dishTier =
                    dishLive.getStatus();
            byte myTier =
                    HireManager.getInstance().rank;

            // Uses the same tint rule as loadItems, applied with the rank and servings at refresh
            // time.
            int tint = 0xff00;
            short liveAvail =
                    DishModule.maxServings(dishLive);
            if (myTier < dishTier) {
                tint = 0xACACAC;
            } else {
                if (liveAvail <= 0) {
                    tint = 0xff0000;
                }
            }
            name.setAllStateColors(tint);
            stock.setAllStateColors(tint);
        }
    }

    // ---- RoomListener ----

    /**
     * Handle the result message of an order.
     * @param txt the message
     */
    @Override
    public final void onRoomMessage(String txt) {
        // Any result ends the running progress: the tick task stops and the bar drops to zero.
        if (timerTask != null) {
            if (!timerTask.isIdle()) {
                timerTask.stopIfRunning();
            }
            if (progressBar != null) {
                progressBar.setProgress(0, 100);
            }
        }
        // Resets the same order state as dismiss, so a new order can be placed afterwards.
        brewing = false;
        targetId = -1;
        targetCount = -1;

        // A message equal to the translated DrugUI.26 text gets no dialog; any other text is shown
        // in an OK dialog.
        if (!txt.equals(
                Messages.translate("DrugUI.26"))) {
            ItemTooltipHelper.openOkDialog(
                    Messages.translate("DrugUI.27"),
                    txt);
        }
    }

    /**
     * Remember the item and count to report when the progress completes.
     * @param id the item id
     * @param count the count
     */
    @Override
    public final void onSlotSwap(
            short id, short count) {
        // execute reads these at the end of a cycle; while targetId is -1 there is nothing to
        // report yet.
        targetId = id;
        targetCount = count;
    }

    // ---- TaskAction ----

    /**
     * Advance the progress bar each tick.
     * @param t the task
     * @return true to continue
     */
    @Override
    public final boolean execute(StateHolder t) {
        // A stale task, one replaced by startBrew, gets false, which ends it.
        if (t != timerTask) {
            return false;
        }
        progress++;
        if (progressBar != null) {
            progressBar.setProgress(
                    progress, 100);
        }
        // Each cycle is 100 ticks, and the bar shows progress out of 100.
        if (progress < 100) {
            return true;
        }

        // At tick 100 the bar drops back to zero. With no target yet it returns true and runs
        // another 100-tick cycle, repeating until onSlotSwap sets a target or the task is stopped.
        progress = 0;
        if (progressBar != null) {
            progressBar.setProgress(
                    progress, 100);
        }
        if (targetId == -1) {
            return true;
        }

        // Report the completed order
        DishModule dm =
                GameState.getGameState().getTradeManager();
        if (dm != null) {
            RoomInfo dish =
                    dm.findSoup(targetId);
            if (dish != null) {
                // The completion dialog shows the dish name and the reported count, e.g. the name
                // then " × 3 ] .".
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("DrugUI.28"),
                        Messages.translate("DrugUI.29")
                        + dish.getName()
                        + " \u00d7 "
                        + targetCount
                        + " ] .");
                // The amount field is cleared only when the dish is still found.
                amountField.setText("");
            }
        }

        // brewing is cleared and the row counts refreshed whether or not the dialog appeared;
        // returning false ends the task.
        brewing = false;
        updatePrices();
        return false;
    }

    // ---- Event dispatch ----

    /**
     * Handle button clicks and confirmations.
     * @param ob the source
     * @param ac the action id
     * @return true if handled
     */
    @Override
    public final boolean onEngineEvent(
            Object ob, int ac) {
        // Action 103 closes the dialog except while an order is brewing; the event counts as
        // handled either way.
        if (ac == 103) {
            if (!brewing) {
                dismiss();
            }
            return true;
        }
        // Action 100000993 reloads the list for the tab now selected in listView.
        if (ac == 100000993) {
            if (listView != null) {
                loadItems(
                        listView.getSelectedIndex());
            }
            return true;
        }
        // The payload is read only when the source is a WrapperPanel; the event counts as handled
        // either way.
        if (ac == 5010) {
            if (ob instanceof WrapperPanel) {
                selectedId =
                        ((Short)
                        ((WrapperPanel) ob)
                        .getPayload()).shortValue();
            }
            return true;
        }
        // Buy: focus returns to the last shown row, then the amount text is parsed.
        if (ac == 5100) {
            ModeManager
                    .setFocusedComponent(
                            pendingItem);
            if (amountField == null) {
                return true;
            }
            String input =
                    amountField.getText();
            try {
                // parseShort throws NumberFormatException on empty or non-numeric text and on
                // values outside -32768..32767, such as "40000"; the catch below handles it.
                short qty =
                        Short.parseShort(input);
                if (qty <= 0) {
                    ItemTooltipHelper.openOkDialog(
                            Messages.translate("DrugUI.7"),
                            Messages.translate("DrugUI.8"));
                    return true;
                }

                DishModule dm =
                        GameState.getGameState().getTradeManager();
                if (dm == null) {
                    ItemTooltipHelper.openOkDialog(
                            Messages.translate("DrugUI.9"),
                            Messages.translate("DrugUI.10"));
                    return true;
                }

                RoomInfo dish =
                        dm.findSoup(selectedId);
                // When the selected dish is not found, nothing is shown.
                if (dish == null) {
                    return true;
                }
                short avail =
                        DishModule.maxServings(dish);
                // A quantity above maxServings is refused and the field is set to the maximum. For
                // example, 12 typed with 5 servings shows 5 in the dialog and writes "5", so the
                // next click passes.
                if (qty > avail) {
                    ItemTooltipHelper.openOkDialog(
                            Messages.translate("DrugUI.11"),
                            Messages.translate("DrugUI.12")
                            + avail
                            + Messages.translate("DrugUI.13"));
                    amountField.setText(
                            "" + avail);
                    return true;
                }
                // Passing the checks opens the confirmation prompt, or submits at once if
                // confirming is already set.
                startBrew(
                        selectedId, qty);
            } catch (NumberFormatException ex) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("DrugUI.15"),
                        Messages.translate("DrugUI.16"));
                ModeManager
                        .setFocusedComponent(
                                pendingItem);
            }
            return true;
        }
        // Buy-all orders maxServings of the selected dish and skips the amount field checks.
        if (ac == 5101) {
            ModeManager
                    .setFocusedComponent(
                            pendingItem);
            DishModule dm =
                    GameState.getGameState().getTradeManager();
            if (dm == null) {
                return true;
            }
            RoomInfo dish =
                    dm.findSoup(selectedId);
            if (dish != null) {
                startBrew(
                        selectedId,
                        DishModule
                        .maxServings(dish));
            }
            return true;
        }
        // The prompt's confirm action; confirming is still true, so this call submits the stored
        // order.
        if (ac == 65510) {
            startBrew(
                    pendingId,
                    pendingCount);
            return true;
        }
        // On cancel only the flag is reset; pendingId and pendingCount stay until the next prompt
        // overwrites them.
        if (ac == 65511) {
            confirming = false;
            return true;
        }
        // Any other action id goes to DialogPanel.
        return super.onEngineEvent(ob, ac);
    }

    // ---- VisibilityListener ----

    /**
     * Show details for the selected dish.
     * @param comp the item
     */
    @Override
    public final void show(Component2 comp) {
        // Rows registered in loadItems arrive here; this updates selectedId and pendingItem, as
        // well as the info text.
        if (comp instanceof WrapperPanel) {
            selectedId =
                    ((Short)
                    ((WrapperPanel) comp)
                    .getPayload()).shortValue();
            pendingItem = comp;

            DishModule dm =
                    GameState.getGameState().getTradeManager();
            if (infoPanel != null
                    && dm != null) {
                RoomInfo dish =
                        dm.findSoup(selectedId);
                if (dish != null) {
                    // The describeSoup text replaces the info panel's contents, only while the
                    // dish still exists.
                    String info =
                            dm.describeSoup(
                                    selectedId);
                    infoPanel.getListView()
                            .setText(info);
                }
            }
        }
    }

    /**
     * Nothing to do when an item is hidden.
     * @param comp the item
     */
    @Override
    public final void hide(Component2 comp) {
    }

    // ---- UI construction ----

    /**
     * Construct the shop dialog.
     */
    public final void buildUI() {
        // Without a trade manager or soup groups nothing is built and the dialog does not pop up.
        DishModule dm =
                GameState.getGameState().getTradeManager();
        if (dm == null) {
            return;
        }

        short[][] groups = dm.getSoupGroups();
        if (groups == null) {
            return;
        }

        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);

        // Each component is created on the first call only and reused afterwards, so later calls
        // keep values such as the amount text.
        if (infoPanel == null) {
            infoPanel =
                    new PagedListPanel();
        }
        if (itemList == null) {
            itemList =
                    new ComponentContainer();
            BoxLayout box =
                    new BoxLayout();
            box.setFill(true);
            box.setGap(3);
            itemList.setContainerHandler(box);
        }
        if (listScroll == null) {
            listScroll =
                    new ScrollPane();
            listScroll.setComponentId(10007);
            listScroll.setContent(itemList);
        }
        if (mainPanel == null) {
            mainPanel =
                    new ComponentContainer();
            GridLayout grid =
                    new GridLayout(2, 0);
            mainPanel.setContainerHandler(grid);
            mainPanel.setComponentId(20060);
            mainPanel.setBorder(
                    new Frame(2, 4, 4, 4));
            mainPanel.addChildAt(
                    listScroll, -1, null);
            mainPanel.addChildAt(
                    infoPanel, -1, null);
        }
        // One tab per group, all sharing mainPanel, so switching tabs refills the same list
        // through loadItems. Each title comes from the first dish's type code through PropsBase,
        // prefixed with DrugUI.1 when the size code is 1.
        if (listView == null) {
            listView =
                    GongTouchUI.createDefaultTab();
            for (int i = 0; i < groups.length; i++) {
                RoomInfo dish =
                        dm.findSoup(groups[i][0]);
                PropsBase meta =
                        new PropsBase();
                meta.setType(
                        dish.getTypeCode());
                String tabName =
                        meta.getTypeName();
                if (dish.getSizeCode() == 1) {
                    listView.addTabNamed(
                            Messages.translate("DrugUI.1")
                            + tabName,
                            mainPanel);
                } else {
                    listView.addTabNamed(
                            tabName, mainPanel);
                }
            }
        }
        if (buyButton == null) {
            buyButton =
                    new IconLabel();
            buyButton.setAutoRepeat(false);
            buyButton.setActive(false);
            buyButton.setText(Messages.translate("DrugUI.2"));
            buyButton.setListener(this);
            // Buy and buy-all are told apart only by action ids 5100 and 5101 in onEngineEvent.
            buyButton.setActionId(5100);
            buyButton.setComponentId(423);
        }
        if (buyAllButton == null) {
            buyAllButton =
                    new IconLabel();
            buyAllButton.setAutoRepeat(false);
            buyAllButton.setActive(false);
            buyAllButton.setText(Messages.translate("DrugUI.3"));
            buyAllButton.setListener(this);
            buyAllButton.setActionId(5101);
            buyAllButton.setComponentId(423);
        }
        if (amountField == null) {
            amountField =
                    MultiTapTextField.create();
        }
        if (progressBar == null) {
            progressBar =
                    new InfoPanel();
            progressBar.setMode((byte) 2);
            progressBar.setProgress(0, 100);
            progressBar.onTick();
        }
        // The button panel order is: amount row, buy, progress bar, buy-all.
        if (buttonPanel == null) {
            buttonPanel =
                    new ComponentContainer();
            buttonPanel.setContainerHandler(
                    new GridLayout());

            IconLabel lbl =
                    new IconLabel();
            lbl.setActive(false);
            lbl.setText(Messages.translate("DrugUI.4"));

            ComponentContainer north =
                    new ComponentContainer();
            north.setContainerHandler(
                    new BorderLayout());
            north.addChildAt(
                    lbl, -1, "WEST");
            north.addChildAt(
                    amountField,
                    -1, "CENTER");
            buttonPanel.addChildAt(
                    north, -1, null);
            buttonPanel.addChildAt(
                    buyButton, -1, null);
            buttonPanel.addChildAt(
                    progressBar, -1, null);
            buttonPanel.addChildAt(
                    buyAllButton, -1, null);
        }
        // The content panel is emptied and refilled on every call, so reopening does not duplicate
        // its children.
        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(
                new BorderLayout());
        getContentPanel().setBorder(
                new Frame(0, 5, 13, 5));
        getContentPanel().addChildAt(
                listView, -1, "CENTER");
        getContentPanel().addChildAt(
                buttonPanel, -1, "SOUTH");
        reselect();
        popupCentered();
        // Rows for the current tab load after the dialog pops up.
        loadItems(listView.getSelectedIndex());
        if (itemList != null) {
            itemList.isFocusedVisible();
        }
    }

    // ---- Finish ----

    /**
     * Close the dialog and reset the order state.
     */
    @Override
    public final void dismiss() {
        // Closing stops any running progress and clears the order state, so no completion is
        // reported for a closed dialog; confirming and the pending values stay as they are.
        super.dismiss();
        if (timerTask != null && !timerTask.isIdle()) {
            timerTask.stopIfRunning();
        }
        brewing = false;
        targetId = -1;
        targetCount = -1;
    }
}
