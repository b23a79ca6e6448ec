/*
 * Modal dialog that lists consumable entries from the game's trade manager in tabs, lets the
 * player pick one and enter a quantity, asks for confirmation, and then runs a 100-tick progress
 * bar while the order completes. showItems builds the rows from the groups returned by
 * getDrinkGroups, and refreshRowLabels updates them in place. onEngineEvent routes button and tab
 * actions, and selectDrug runs the two-step confirm-then-order flow. A StateHolder task on the IO
 * queue calls execute once per tick, and the result dialog appears only after onSlotSwap has
 * recorded a room id and amount; onRoomMessage and dismiss stop a running cast. One shared
 * instance is kept through getInstance and clearInstance, and the constructor registers it as a
 * trade manager listener.
 */
package com.melbelix.ui.drug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.DishModule;
import com.melbelix.room.RoomInfo;
import com.melbelix.room.RoomListener;
import com.melbelix.slot.HireManager;
import com.melbelix.props.PropsBase;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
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
 * RoomListener supplies onRoomMessage and onSlotSwap, VisibilityListener supplies show and hide
 * for the list rows, and TaskAction supplies execute, which the progress task calls on each tick.
 */
public final class DrugUi2 extends DialogPanel implements RoomListener, VisibilityListener, TaskAction {

    /**
     * Created lazily by getInstance and set back to null by clearInstance.
     */
    public static DrugUi2 instance;
    private InfoPanel progressBar;
    private StateHolder progressTask;
    /**
     * True from a successful orderDrink until the cast ends; while it is set, further orders are
     * ignored and action 103 does not close the dialog.
     */
    private boolean casting;
    /**
     * Tick count shown against a maximum of 100; it goes back to 0 on reaching 100, on a room
     * message, or when the bar is reset.
     */
    private int progress;
    /**
     * Set when the confirmation window opens and cleared by its answer, so the next selectDrug
     * call places the order instead of asking again.
     */
    private boolean pendingConfirm;
    private short pendingDrugId;
    private short pendingCount;
    private TabbedPanel drugList;
    private PagedListPanel listView;
    private ScrollPane listRow;
    private ComponentContainer rowPanel;
    private ComponentContainer itemPanel;
    private short selectedDrugId;
    private ComponentContainer buttonPanel;
    private IconLabel useButton;
    private IconLabel cancelButton;
    private MultiTapTextField countField;
    /**
     * Index of the tab whose rows are currently built; stays -1 until showItems finishes a tab.
     */
    private int loadedIndex = -1;
    /**
     * Filled by onSlotSwap; -1 means no swap has been reported since the last order, and execute
     * waits for a real value before finishing the cast.
     */
    private short pendingRoomId = -1;
    private short pendingAmount = -1;
    /**
     * Row last passed to show; focus returns to it after the use and max buttons are pressed.
     */
    Component2 selectedItem = null;

    /**
     * Registers with the trade manager so room messages and slot swaps reach this dialog;
     * clearInstance removes the registration.
     */
    public DrugUi2() {
        final DishModule opStatus = GameState.getGameState().getTradeManager();
        opStatus.addListener(this);
    }

    /**
     * Rebuilds itemPanel with one selectable row per entry in group tabIndex. itemPanel must
     * already exist (buildUi creates it). An out-of-range index leaves the panel empty and
     * loadedIndex unchanged.
     */
    private void showItems(int tabIndex) {
        if (itemPanel != null) {
            itemPanel.removeAllChildren();
        }

        final DishModule opStatus = GameState.getGameState().getTradeManager();
        if (opStatus == null) {
            return;
        }

        final short[][] ids = opStatus.getDrinkGroups();
        if (ids == null || tabIndex >= ids.length) {
            return;
        }

        // Ids that findDrink cannot resolve and entries whose status is above the player's rank
        // get no row.
        for (int idx = 0, limit = ids[tabIndex].length; idx < limit; ++idx) {
            final RoomInfo entry = opStatus.findDrink(ids[tabIndex][idx]);
            if (entry == null || entry.getStatus() > HireManager.getInstance().rank) {
                continue;
            }

            final WrapperPanel listItem = new WrapperPanel();
            listItem.setActive(true);

            final IconLabel nameLabel = new IconLabel();
            nameLabel.setHAlign(1);
            nameLabel.setActive(false);
            // The boxed id is the only link from a row back to its entry; refreshRowLabels, show
            // and action 5010 all read it back as a Short.
            listItem.setPayload(new Short(entry.getId()));
            listItem.setListener(this);
            listItem.setVisibilityListener(this);
            listItem.setActionId(5010);
            listItem.setComponentId(70002);

            final IconLabel countLabel = new IconLabel();
            countLabel.setActive(false);

            // determine text color based on readiness
            final byte requiredStatus = entry.getStatus();
            final byte playerRank = HireManager.getInstance().rank;
            // Color priority: the rank check wins over the stock check. For example, rank 3 with
            // required status 5 gives the locked color even with stock left; with rank high enough
            // and maxServings 0, the second color is used.
            int textColor = 65280;
            final short stockCount = DishModule.maxServings(entry);
            if (playerRank < requiredStatus) {
                textColor = 11316396;
            } else if (stockCount <= 0) {
                textColor = 16711680;
            }

            nameLabel.setAllStateColors(textColor);
            countLabel.setAllStateColors(textColor);

            nameLabel.setText(entry.getName());
            // Shows the stock as " × n", for example " × 4" when maxServings returns 4.
            countLabel.setText(new StringBuffer(" \u00d7 ").append(stockCount).toString());

            // Two-column grid with the name at child index 0 and the count at index 1;
            // refreshRowLabels depends on this order.
            final ComponentContainer row = new ComponentContainer();
            row.setContainerHandler(new GridLayout(2, 0));
            row.addChildAt(nameLabel, -1, null);
            row.addChildAt(countLabel, -1, null);
            row.fillPreferredSize(new ShortPoint(0, 38));

            listItem.setChild(row);
            itemPanel.addChildAt(listItem, -1, null);
        }

        loadedIndex = tabIndex;

        itemPanel.isFocusedVisible();
    }

    /**
     * Two-phase order. When pendingConfirm is false, the call only opens a confirm window whose
     * buttons send 65510 or 65511, and it stores drugId and qty. The 65510 reply calls back in
     * with those stored values, places the order and starts the progress task.
     */
    private void selectDrug(final short drugId, final short qty) {
        final DishModule opStatus = GameState.getGameState().getTradeManager();
        if (opStatus == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.17"), Messages.translate("DrugUI.18"));
            return;
        }

        // An unknown id clears the flag again so a later selection can still open a confirmation.
        if (!pendingConfirm) {
            pendingConfirm = true;

            final RoomInfo entry = opStatus.findDrink(drugId);
            if (entry == null) {
                pendingConfirm = false;
                ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.19"), Messages.translate("DrugUI.20"));
                return;
            }

            // confirm consumption
            ItemTooltipHelper.openWindow(Messages.translate("DrugUI.21"),
                    new StringBuffer(String.valueOf(Messages.translate("DrugUI.22")))
                            .append(entry.getName())
                            .append(Messages.translate("DrugUI.23")).toString(),
                    Messages.translate("DrugUI.24"), 65510, Messages.translate("DrugUI.25"),
                    65511, this);
            pendingDrugId = drugId;
            pendingCount = qty;
            return;
        }

        // The pending values are cleared before ordering, so a failed or ignored order still needs
        // a fresh confirmation next time.
        pendingConfirm = false;
        pendingDrugId = 0;
        pendingCount = 0;

        // Nothing starts while a cast is running or when orderDrink reports failure.
        if (casting || !opStatus.orderDrink(drugId, qty)) {
            return;
        }

        // cast timer for the operation
        if (progressTask != null && !progressTask.isIdle()) {
            progressTask.stopIfRunning();
        }
        progressTask = new StateHolder(this, 0);
        TaskQueue.getIoQueue().submit(progressTask);
        casting = true;
        // Clears any swap left over from a previous order so the new cast waits for its own
        // onSlotSwap.
        pendingRoomId = -1;
        pendingAmount = -1;
    }

    public static DrugUi2 getInstance() {
        if (instance == null) {
            instance = new DrugUi2();
        }
        return instance;
    }

    /**
     * Unregisters the listener before dropping the reference; the next getInstance builds a new
     * dialog that registers again.
     */
    public static void clearInstance() {
        GameState state = GameState.getGameState();
        if (instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(instance);
        }
        instance = null;
    }

    /**
     * Updates count text and colors of the rows already built, without rebuilding them. Every
     * child of itemPanel is assumed to be a WrapperPanel built by showItems.
     */
    private void refreshRowLabels() {
        if (itemPanel == null) {
            return;
        }
        final DishModule opStatus = GameState.getGameState().getTradeManager();
        if (opStatus == null) {
            return;
        }
        final Component2[] rows = itemPanel.getChildren();
        for (int idx = 0; idx < rows.length; ++idx) {
            final WrapperPanel listItem = (WrapperPanel) rows[idx];
            final RoomInfo entry = opStatus.findDrink(((Short) listItem.getPayload()).shortValue());
            final short stockCount = DishModule.maxServings(entry);

            // Child indices 1 and 0 match the order in which showItems added the count and name
            // labels.
            final IconLabel countLabel = (IconLabel) ((ComponentContainer) listItem.getChild()).getChildren()[1];
            final IconLabel nameText = (IconLabel) ((ComponentContainer) listItem.getChild()).getChildren()[0];

            countLabel.setText(new StringBuffer(" \u00d7 ").append(stockCount).toString());

            final short comboId = ((Short) listItem.getPayload()).shortValue();
            // Colors are recomputed only when findDrink returns a record for this id. Otherwise
            // the row keeps its previous colors and only the count text changes.
            final RoomInfo comboRecord = GameState.getGameState().getTradeManager().findDrink(comboId);
            if (comboRecord != null) {
                final byte requiredStatus = comboRecord.getStatus();
                final byte playerRank = HireManager.getInstance().rank;
                int textColor = 65280;
                final short stockCount2 = DishModule.maxServings(comboRecord);
                if (playerRank < requiredStatus) {
                    textColor = 11316396;
                } else if (stockCount2 <= 0) {
                    textColor = 16711680;
                }
                nameText.setAllStateColors(textColor);
                countLabel.setAllStateColors(textColor);
            }
        }
    }

    /**
     * A room message ends any cast: it stops the tick task, empties the bar and forgets the
     * pending swap, so no result dialog will follow.
     */
    @Override
    public final void onRoomMessage(final String text) {
        if (progressTask != null) {
            if (!progressTask.isIdle()) {
                progressTask.stopIfRunning();
            }
            if (progressBar != null) {
                progressBar.setProgress(0, 100);
            }
        }
        progress = 0;
        casting = false;
        pendingRoomId = -1;
        pendingAmount = -1;

        // Every text except the translated DrugUI.26 string is shown to the player in an OK
        // dialog.
        if (!text.equals(Messages.translate("DrugUI.26"))) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.27"), text);
        }
    }

    /**
     * Only records the values; execute reports them when the bar reaches 100.
     */
    @Override
    public final void onSlotSwap(short roomId, short amount) {
        pendingRoomId = roomId;
        pendingAmount = amount;
    }

    /**
     * Called per tick for submitted holders; returning true keeps the task running. For
     * progressTask each call adds one, so the 100th call fills the bar and resets it to 0.
     */
    @Override
    public final boolean execute(StateHolder task) {
        boolean continuing = false;
        if (task == progressTask) {
            ++progress;
            if (progressBar != null) {
                progressBar.setProgress(progress, 100);
            }
            // When the bar fills before onSlotSwap has set pendingRoomId, the cast is not
            // finished: progress restarts from 0 and the task keeps running until a swap has been
            // recorded.
            if (progress >= 100) {
                progress = 0;
                if (progressBar != null) {
                    progressBar.setProgress(progress, 100);
                }
                // With a recorded swap the cast ends: the result dialog names the entry and
                // amount, the quantity field is cleared, the rows are refreshed and false stops
                // the task.
                if (pendingRoomId != -1) {
                    final DishModule opStatus = GameState.getGameState().getTradeManager();
                    if (opStatus != null) {
                        final RoomInfo entry = opStatus.findDrink(pendingRoomId);
                        if (entry != null) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.28"),
                                    new StringBuffer(String.valueOf(Messages.translate("DrugUI.29"))).append(entry.getName()).append(" \u00d7 ").append(pendingAmount).append(" ] .").toString());
                            countField.setText("");
                        }
                    }
                    casting = false;
                    refreshRowLabels();
                    return continuing;
                }
            }
            continuing = true;
        }
        return continuing;
    }

    /**
     * Dispatches actions by id. 5010 comes from list rows, 5100 from useButton, 5101 from
     * cancelButton, and 65510 and 65511 from the confirm window. Ids not handled here go to
     * DialogPanel.
     */
    @Override
    public final boolean onEngineEvent(Object comp, int actionType) {
        boolean handled = true;
        // Action 103 closes the dialog unless a cast is running.
        if (actionType == 103) {
            if (!casting) {
                dismiss();
            }
        } else if (actionType == 100000993) {
            if (drugList != null) {
                showItems(drugList.getSelectedIndex());
            }
        } else if (actionType == 5010) {
            // Selecting a row only records its id; ordering needs a separate button action.
            if (comp instanceof WrapperPanel) {
                selectedDrugId = ((Short) ((WrapperPanel) comp).getPayload()).shortValue();
            }
        } else if (actionType == 5100) {
            // Parses the typed quantity and checks it against maxServings before asking for
            // confirmation.
            ModeManager.setFocusedComponent(selectedItem);
            if (countField != null) {
                final String entryCode = countField.getText();
                try {
                    // Non-numeric text and values outside the short range, such as "abc" or
                    // "40000", throw and lead to the DrugUI.15 dialog; "0" or "-2" get the
                    // DrugUI.7 dialog.
                    final short qty = Short.parseShort(entryCode);
                    if (qty <= 0) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.7"), Messages.translate("DrugUI.8"));
                        return true;
                    }
                    final DishModule opStatus = GameState.getGameState().getTradeManager();
                    if (opStatus == null) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.9"), Messages.translate("DrugUI.10"));
                        return true;
                    }
                    final RoomInfo displayEntry = opStatus.findDrink(selectedDrugId);
                    if (displayEntry == null) {
                        return true;
                    }
                    final short floorStock = DishModule.maxServings(displayEntry);
                    // A request above the stock is rejected and the field is set to the maximum.
                    // For example, typing 7 with maxServings 5 shows the DrugUI.12 dialog and
                    // leaves "5" in the field, without ordering.
                    if (qty > floorStock) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.11"),
                                new StringBuffer(String.valueOf(Messages.translate("DrugUI.12"))).append(floorStock).append(Messages.translate("DrugUI.13")).toString());
                        countField.setText(new StringBuffer().append(floorStock).toString());
                        return true;
                    }
                    selectDrug(selectedDrugId, qty);
                } catch (NumberFormatException optChanged) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.15"),
                            Messages.translate("DrugUI.16"));
                    ModeManager.setFocusedComponent(selectedItem);
                }
            }
        } else if (actionType == 5101) {
            // Orders the whole stock reported by maxServings for the selected entry, without
            // reading countField.
            ModeManager.setFocusedComponent(selectedItem);
            final DishModule opStatus = GameState.getGameState().getTradeManager();
            if (opStatus != null) {
                final RoomInfo displayEntry = opStatus.findDrink(selectedDrugId);
                if (displayEntry != null) {
                    final short floorStock = DishModule.maxServings(displayEntry);
                    selectDrug(selectedDrugId, floorStock);
                }
            }
        } else if (actionType == 65510) {
            // Confirm answer: pendingConfirm is still true, so this call places the stored order.
            selectDrug(pendingDrugId, pendingCount);
        } else if (actionType == 65511) {
            // Declining only clears the flag; the stored id and count are overwritten by the next
            // request.
            pendingConfirm = false;
        } else {
            handled = super.onEngineEvent(comp, actionType);
        }
        return handled;
    }

    /**
     * Called for components that have this dialog as their visibility listener. For a list row it
     * makes that row the selection and focus target, and fills listView with describeDrink text
     * when the entry resolves.
     */
    @Override
    public final void show(Component2 comp) {
        if (comp instanceof WrapperPanel) {
            selectedDrugId = ((Short) ((WrapperPanel) comp).getPayload()).shortValue();
            selectedItem = comp;
            final DishModule opStatus = GameState.getGameState().getTradeManager();
            if (listView != null && opStatus != null) {
                final RoomInfo entry = opStatus.findDrink(selectedDrugId);
                if (entry != null) {
                    final String infoText = opStatus.describeDrink(selectedDrugId);
                    listView.getListView().setText(infoText);
                }
            }
        }
    }

    /**
     * Hiding a row keeps the current selection.
     */
    @Override
    public final void hide(Component2 comp) {
    }

    /**
     * Builds the dialog and pops it up centered. Widgets are created once and reused, but the
     * content panel is emptied and filled again on each call, so calling it again is allowed.
     */
    public final void buildUi() {
        final DishModule opStatus = GameState.getGameState().getTradeManager();
        if (opStatus == null) {
            return;
        }
        final short[][] ids = opStatus.getDrinkGroups();
        if (ids == null) {
            return;
        }
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);
        if (listView == null) {
            listView = new PagedListPanel();
        }
        if (itemPanel == null) {
            itemPanel = new ComponentContainer();
            final BoxLayout layout = new BoxLayout();
            layout.setFill(true);
            layout.setGap(3);
            itemPanel.setContainerHandler(layout);
        }
        if (listRow == null) {
            listRow = new ScrollPane();
            listRow.setComponentId(10007);
            listRow.setContent(itemPanel);
        }
        if (rowPanel == null) {
            rowPanel = new ComponentContainer();
            final GridLayout grid = new GridLayout(2, 0);
            rowPanel.setContainerHandler(grid);
            rowPanel.setComponentId(20060);
            rowPanel.setBorder(new Frame(2, 4, 4, 4));
            rowPanel.addChildAt(listRow, -1, null);
            rowPanel.addChildAt(listView, -1, null);
        }
        // All tabs share the one rowPanel; switching tabs rebuilds itemPanel through showItems
        // instead of holding a panel per tab.
        if (drugList == null) {
            drugList = GongTouchUI.createDefaultTab();
            for (int g = 0; g < ids.length; ++g) {
                final short[] grp = ids[g];
                // The first id of each group supplies the tab's type and size code, so each group
                // must hold at least one id that findDrink resolves.
                final RoomInfo representative = opStatus.findDrink(grp[0]);
                final PropsBase propStub = new PropsBase();
                propStub.setType(representative.getTypeCode());
                final String category = propStub.getTypeName();
                // Size code 1 puts the translated DrugUI.1 prefix before the type name.
                if (representative.getSizeCode() == 1) {
                    drugList.addTabNamed(new StringBuffer(String.valueOf(Messages.translate("DrugUI.1"))).append(category).toString(), rowPanel);
                } else {
                    drugList.addTabNamed(category, rowPanel);
                }
            }
        }
        if (useButton == null) {
            useButton = new IconLabel();
            useButton.setAutoRepeat(false);
            useButton.setActive(false);
            useButton.setText(Messages.translate("DrugUI.2"));
            useButton.setListener(this);
            useButton.setActionId(5100);
            useButton.setComponentId(423);
        }
        if (cancelButton == null) {
            cancelButton = new IconLabel();
            cancelButton.setAutoRepeat(false);
            cancelButton.setActive(false);
            cancelButton.setText(Messages.translate("DrugUI.3"));
            cancelButton.setListener(this);
            cancelButton.setActionId(5101);
            cancelButton.setComponentId(423);
        }
        if (countField == null) {
            countField = MultiTapTextField.create();
        }
        if (progressBar == null) {
            progressBar = new InfoPanel();
            progressBar.setMode((byte) 2);
            progressBar.setProgress(0, 100);
            progressBar.onTick();
        }
        // Bottom area in order: quantity prompt with text field, use button, progress bar, then
        // the max-quantity button.
        if (buttonPanel == null) {
            buttonPanel = new ComponentContainer();
            buttonPanel.setContainerHandler(new GridLayout());
            final IconLabel qtyPrompt = new IconLabel();
            qtyPrompt.setActive(false);
            qtyPrompt.setText(Messages.translate("DrugUI.4"));
            final ComponentContainer qtyRow = new ComponentContainer();
            qtyRow.setContainerHandler(new BorderLayout());
            qtyRow.addChildAt(qtyPrompt, -1, "WEST");
            qtyRow.addChildAt(countField, -1, "CENTER");
            buttonPanel.addChildAt(qtyRow, -1, null);
            buttonPanel.addChildAt(useButton, -1, null);
            buttonPanel.addChildAt(progressBar, -1, null);
            buttonPanel.addChildAt(cancelButton, -1, null);
        }
        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(new BorderLayout());
        getContentPanel().setBorder(new Frame(0, 5, 13, 5));
        getContentPanel().addChildAt(drugList, -1, "CENTER");
        getContentPanel().addChildAt(buttonPanel, -1, "SOUTH");
        // Rows are built after the popup is shown, using whatever tab drugList reports as
        // selected.
        reselect();
        popupCentered();
        showItems(drugList.getSelectedIndex());
        if (itemPanel != null) {
            itemPanel.isFocusedVisible();
        }
    }

    /**
     * Closing stops the tick task and clears the cast state, so reopening starts with no cast and
     * no pending swap.
     */
    @Override
    public final void dismiss() {
        super.dismiss();
        if (progressTask != null && !progressTask.isIdle()) {
            progressTask.stopIfRunning();
        }
        casting = false;
        pendingRoomId = -1;
        pendingAmount = -1;
    }
}
