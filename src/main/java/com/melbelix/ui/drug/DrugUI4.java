/*
 * Shows a tabbed dialog of the item groups from the DishModule held by GameState, where the user
 * picks a row, types an amount or takes the maximum, confirms, and then orders it through
 * orderSalad. Events from the row panels, the two buttons and the confirm window all arrive in
 * onEngineEvent, which passes them to useDrug. A successful order starts a StateHolder task on the
 * IO queue, and its execute method runs a 0 to 100 progress bar over and over. onSlotSwap stores
 * the result that execute reports at its next pass through 100, while onRoomMessage and dismiss
 * stop the task. buildUi must run before any page can load, and getInstance hands out one shared
 * instance.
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
 * The dialog is its own listener for row panels, buttons, the confirm window, the DishModule room
 * callbacks and the progress task, so all state lives in these fields.
 */
public final class DrugUI4 extends DialogPanel implements RoomListener, VisibilityListener, TaskAction {

    /**
     * Created lazily by getInstance and dropped by clearInstance, which also unregisters it from
     * the DishModule.
     */
    private static DrugUI4 instance;
    private InfoPanel progressBar;
    /**
     * Only the task held here is served by execute, so replacing it makes any older task get false
     * back.
     */
    private StateHolder progressTask;
    /**
     * Set only once orderSalad succeeds, and cleared when a result is reported, on onRoomMessage
     * and on dismiss; while true, no new order is placed and event 103 does not close the dialog.
     */
    private boolean taskRunning;
    /**
     * Tick counter shown as progress out of 100; it goes back to 0 each time it reaches 100.
     */
    private int progress;
    /**
     * True between opening the confirm window and the user's answer, so the next useDrug call
     * takes the ordering branch.
     */
    private boolean confirming;
    /**
     * Item and amount saved at the first useDrug call and passed back to it when the confirm
     * button (65510) fires.
     */
    private short pendingDrugId;
    private short pendingAmount;
    private TabbedPanel itemList;
    private PagedListPanel descriptionView;
    private ScrollPane listPanel;
    private ComponentContainer tabContent;
    private ComponentContainer listBox;
    /**
     * Id taken from the payload of the row last clicked (5010) or last passed to show.
     */
    private short selectedDrugId;
    private ComponentContainer bottomPanel;
    private IconLabel useButton;
    private IconLabel maxButton;
    private MultiTapTextField amountField;
    Component2 selectedItem;
    /**
     * Tab whose rows were last loaded; stays -1 until a load gets past the early returns.
     */
    private int pageIndex = -1;
    /**
     * -1 means no result has come in yet; onSlotSwap sets these, and execute only finishes once
     * brewDrugId is no longer -1.
     */
    private short brewDrugId = -1;
    private short brewAmount = -1;

    /**
     * Registers with the DishModule right away, so room callbacks reach the dialog even before
     * buildUi runs.
     */
    public DrugUI4() {
        selectedItem = null;
        GameState.getGameState().getTradeManager().addListener(this);
    }

    /**
     * Rebuilds listBox with one clickable row per item in the group at tabIndex. Items that
     * findSalad cannot resolve, or whose status is above the current rank, are skipped.
     */
    private void loadPage(final int tabIndex) {
        if (listBox != null) {
            // Old rows are removed before any early return, so a failed load leaves an empty list
            // instead of the previous tab's rows.
            listBox.removeAllChildren();
        }
        final DishModule saladManager = GameState.getGameState().getTradeManager();
        if (saladManager == null) {
            return;
        }
        final short[][] saladList = saladManager.getSaladGroups();
        // A tab index past the last group loads nothing and leaves pageIndex unchanged.
        if (saladList == null || tabIndex >= saladList.length) {
            return;
        }
        final int tabSize = saladList[tabIndex].length;
        for (int i = 0; i < tabSize; ++i) {
            final RoomInfo drug = saladManager.findSalad(saladList[tabIndex][i]);
            if (drug == null) {
                continue;
            }
            if (drug.getStatus() > HireManager.getInstance().rank) {
                continue;
            }
            final WrapperPanel panel = new WrapperPanel();
            panel.setActive(true);
            final IconLabel labelName = new IconLabel();
            labelName.setHAlign(1);
            labelName.setActive(false);
            // The boxed id is the link between a row and its item; event 5010, show and
            // refreshPrices all read it back.
            panel.setPayload(new Short(drug.getId()));
            panel.setListener(this);
            panel.setVisibilityListener(this);
            // Clicking the row sends event 5010 to onEngineEvent, which makes it the selected
            // item.
            panel.setActionId(5010);
            panel.setComponentId(70002);
            final IconLabel labelCount = new IconLabel();
            labelCount.setActive(false);
            int color;
            final byte dStatus = drug.getStatus();
            final byte zStatus = HireManager.getInstance().rank;
            // Colour rule, also used by refreshPrices: 11316396 when the rank is below the item
            // status, else 16711680 when no serving can be made, else 65280. For example,
            // maxServings of 0 at a high enough rank gives 16711680.
            color = 65280;
            final short amount = DishModule.maxServings(drug);
            if (zStatus < dStatus) color = 11316396;
            else if (amount <= 0) {
                color = 16711680;
            }
            labelName.setAllStateColors(color);
            labelCount.setAllStateColors(color);
            labelName.setText(drug.getName());
            labelCount.setText(new StringBuffer(" × ").append(amount).toString());
            final ComponentContainer container = new ComponentContainer();
            container.setContainerHandler(new GridLayout(2, 0));
            // The name label must be child 0 and the count child 1, because refreshPrices finds
            // the labels by those indexes.
            container.addChildAt(labelName, -1, null);
            container.addChildAt(labelCount, -1, null);
            container.fillPreferredSize(new ShortPoint(0, 38));
            panel.setChild(container);
            // listBox is created by buildUi before it calls this method.
            this.listBox.addChildAt(panel, -1, null);
        }
        pageIndex = tabIndex;
        listBox.isFocusedVisible();
    }

    // The first call asks for confirmation; the confirmed call places the order and starts the progress task.
    private void useDrug(final short drugId, final short amount) {
        // Without a DishModule an error dialog opens and neither the confirmed nor the unconfirmed
        // state changes.
        final DishModule saladManager = GameState.getGameState().getTradeManager();
        if (saladManager == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.17"), Messages.translate("DrugUI.18"));
            return;
        }
        if (!confirming) {
            confirming = true;
            final RoomInfo drug = saladManager.findSalad(drugId);
            if (drug == null) {
                // The flag is reset because no confirm window opens, so no 65510 or 65511 event
                // will follow to clear it.
                confirming = false;
                ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.19"), Messages.translate("DrugUI.20"));
            } else {
                // The two buttons of the confirm window send 65510 (confirm) and 65511 (cancel)
                // back to onEngineEvent on this dialog.
                ItemTooltipHelper.openWindow(Messages.translate("DrugUI.21"), new StringBuffer(String.valueOf(Messages.translate("DrugUI.22"))).append(drug.getName()).append(Messages.translate("DrugUI.23")).toString(), Messages.translate("DrugUI.24"), 65510, Messages.translate("DrugUI.25"), 65511, this);
                pendingDrugId = drugId;
                pendingAmount = amount;
            }
        } else {
            confirming = false;
            // Clearing the pending values is safe here, because drugId and amount already hold
            // their copies as parameters.
            pendingDrugId = 0;
            pendingAmount = 0;
            // While a task is running, a confirmed order is quietly dropped, though the confirm
            // state is still cleared.
            if (!taskRunning) {
                if (saladManager.orderSalad(drugId, amount)) {
                    // A task that is still active is stopped first so that only the new one
                    // advances progress.
                    if (progressTask != null && !progressTask.isIdle()) {
                        progressTask.stopIfRunning();
                    }
                    progress = 0;
                    progressTask = new StateHolder(this, 0);
                    TaskQueue.getIoQueue().submit(progressTask);
                    taskRunning = true;
                    // Resets any earlier result so the new task waits for its own onSlotSwap.
                    brewDrugId = -1;
                    brewAmount = -1;
                }
            }
        }
    }

    public static DrugUI4 getInstance() {
        if (instance == null) {
            instance = new DrugUI4();
        }
        return instance;
    }

    /**
     * Unregisters before dropping the reference, so the next getInstance builds a new dialog that
     * registers itself again.
     */
    public static void clearInstance() {
        GameState state = GameState.getGameState();
        if (instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(instance);
        }
        instance = null;
    }

    /**
     * Refreshes the count text and colour of the rows already in listBox without rebuilding them,
     * for example after an order finishes. It assumes every child is a row built by loadPage.
     */
    private void refreshPrices() {
        if (listBox == null) return;
        final DishModule saladManager = GameState.getGameState().getTradeManager();
        if (saladManager == null) return;
        final Component2[] slots = listBox.getChildren();
        for (int i = 0; i < slots.length; ++i) {
            final WrapperPanel slot = (WrapperPanel) slots[i];
            final short drugId = (Short) slot.getPayload();
            final RoomInfo drug = saladManager.findSalad(drugId);
            final short amount = DishModule.maxServings(drug);
            final IconLabel labelCount = (IconLabel) ((ComponentContainer) slot.getChild()).getChildren()[1];
            final IconLabel labelName = (IconLabel) ((ComponentContainer) slot.getChild()).getChildren()[0];
            labelCount.setText(new StringBuffer(" × ").append(amount).toString());
            // The colour is computed from the same drug as the count. Rows whose drug does not
            // resolve keep their old colour.
            final RoomInfo combo = drug;
            if (combo != null) {
                final byte nStatus = combo.getStatus();
                final byte zStatus = HireManager.getInstance().rank;
                int color = 65280;
                final short amount2 = DishModule.maxServings(combo);
                if (zStatus < nStatus) {
                    color = 11316396;
                } else if (amount2 <= 0) {
                    color = 16711680;
                }
                labelName.setAllStateColors(color);
                labelCount.setAllStateColors(color);
            }
        }
    }

    /**
     * Aborts a running order: the task stops, the bar drops to 0 and the dialog no longer waits
     * for a result. The message is shown unless it equals the translated DrugUI.26 text.
     */
    @Override
    public final void onRoomMessage(final String msg) {
        if (progressTask != null) {
            if (!progressTask.isIdle()) {
                progressTask.stopIfRunning();
            }
            if (progressBar != null) {
                progressBar.setProgress(0, 100);
            }
        }
        taskRunning = false;
        brewDrugId = -1;
        brewAmount = -1;
        if (!msg.equals(Messages.translate("DrugUI.26"))) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.27"), msg);
        }
    }

    /**
     * Only stores the result; the running task reports it the next time progress reaches 100. If
     * this arrives at progress 40, the dialog appears 60 ticks later.
     */
    @Override
    public final void onSlotSwap(final short drugId, final short amount) {
        brewDrugId = drugId;
        brewAmount = amount;
    }

    @Override
    public final boolean execute(final StateHolder task) {
        if (task == progressTask) {
            ++progress;
            if (progressBar != null) {
                progressBar.setProgress(progress, 100);
            }
            if (progress >= 100) {
                progress = 0;
                if (progressBar != null) {
                    progressBar.setProgress(progress, 100);
                }
                // With no result yet, progress has already been reset to 0 and the bar starts
                // another pass from there.
                if (brewDrugId != -1) {
                    final DishModule saladManager = GameState.getGameState().getTradeManager();
                    if (saladManager != null) {
                        final RoomInfo drug = saladManager.findSalad(brewDrugId);
                        if (drug != null) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.28"), new StringBuffer(String.valueOf(Messages.translate("DrugUI.29"))).append(drug.getName()).append(" × ").append(brewAmount).append(" ] .").toString());
                            // The amount field is cleared only when the item still resolves;
                            // taskRunning is cleared either way.
                            amountField.setText("");
                        }
                    }
                    taskRunning = false;
                    refreshPrices();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onEngineEvent(final Object source, final int id) {
        // Close request: ignored while an order is in progress, so the wait cannot be cut off this
        // way.
        if (id == 103) {
            if (!taskRunning) {
                dismiss();
            }
            return true;
        }
        if (id == 100000993) {
            if (itemList != null) {
                final int tabIndex = itemList.getSelectedIndex();
                loadPage(tabIndex);
            }
            return true;
        }
        if (id == 5010) {
            if (source instanceof WrapperPanel) {
                selectedDrugId = (Short) ((WrapperPanel) source).getPayload();
            }
            return true;
        }
        // Use button: checks the typed amount before asking for confirmation. Focus goes back to
        // the selected row first.
        if (id == 5100) {
            ModeManager.setFocusedComponent(selectedItem);
            if (amountField != null) {
                final String input = amountField.getText();
                try {
                    // Empty or non-numeric text, and values beyond the short range such as
                    // "40000", throw NumberFormatException and are caught below.
                    final short inputAmount = Short.parseShort(input);
                    if (inputAmount <= 0) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.7"), Messages.translate("DrugUI.8"));
                        return true;
                    }
                    final DishModule saladManager = GameState.getGameState().getTradeManager();
                    if (saladManager == null) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.9"), Messages.translate("DrugUI.10"));
                        return true;
                    }
                    final RoomInfo drug = saladManager.findSalad(selectedDrugId);
                    if (drug == null) {
                        return true;
                    }
                    final short current = DishModule.maxServings(drug);
                    // Too large an amount is not ordered; the field is set to the limit instead.
                    // With "12" typed and a maximum of 5, the dialog opens and the field shows
                    // "5".
                    if (inputAmount > current) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.11"), new StringBuffer(String.valueOf(Messages.translate("DrugUI.12"))).append(current).append(Messages.translate("DrugUI.13")).toString());
                        amountField.setText(new StringBuffer().append(current).toString());
                        return true;
                    }
                    useDrug(selectedDrugId, inputAmount);
                } catch (NumberFormatException ex) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.15"), Messages.translate("DrugUI.16"));
                    ModeManager.setFocusedComponent(selectedItem);
                }
            }
            return true;
        }
        // Max button: goes through the same confirm step with maxServings of the selected item as
        // the amount.
        if (id == 5101) {
            ModeManager.setFocusedComponent(selectedItem);
            final DishModule saladManager = GameState.getGameState().getTradeManager();
            if (saladManager != null) {
                final RoomInfo drug = saladManager.findSalad(selectedDrugId);
                if (drug != null) {
                    final short current2 = DishModule.maxServings(drug);
                    useDrug(selectedDrugId, current2);
                }
            }
            return true;
        }
        if (id == 65510) {
            // Confirm pressed: useDrug is called again while confirming is true, so this time it
            // places the order.
            useDrug(pendingDrugId, pendingAmount);
            return true;
        }
        if (id == 65511) {
            confirming = false;
            return true;
        }
        return super.onEngineEvent(source, id);
    }

    @Override
    public final void show(final Component2 comp) {
        if (comp instanceof WrapperPanel) {
            selectedDrugId = (Short) ((WrapperPanel) comp).getPayload();
            selectedItem = comp;
            final DishModule saladManager = GameState.getGameState().getTradeManager();
            if (descriptionView != null && saladManager != null && saladManager.findSalad(selectedDrugId) != null) {
                final String info = saladManager.describeSalad(selectedDrugId);
                descriptionView.getListView().setText(info);
            }
        }
    }

    @Override
    public final void hide(final Component2 component) {
    }

    /**
     * Each widget is created only the first time and kept, so a later call reuses them and keeps
     * what was typed. The content panel itself is rebuilt on every call, and nothing happens
     * without a DishModule and its groups.
     */
    public final void buildUi() {
        final DishModule saladManager = GameState.getGameState().getTradeManager();
        if (saladManager != null) {
            final short[][] saladList = saladManager.getSaladGroups();
            if (saladList != null) {
                getLeftButton().setEnabled(false);
                getRightButton().setEnabled(false);
                if (descriptionView == null) {
                    descriptionView = new PagedListPanel();
                }
                if (listBox == null) {
                    listBox = new ComponentContainer();
                    final BoxLayout layout = new BoxLayout();
                    layout.setFill(true);
                    layout.setGap(3);
                    this.listBox.setContainerHandler(layout);
                }
                if (listPanel == null) {
                    listPanel = new ScrollPane();
                    listPanel.setComponentId(10007);
                    listPanel.setContent(this.listBox);
                }
                if (tabContent == null) {
                    tabContent = new ComponentContainer();
                    tabContent.setContainerHandler(new GridLayout(2, 0));
                    tabContent.setComponentId(20060);
                    tabContent.setBorder(new Frame(2, 4, 4, 4));
                    tabContent.addChildAt(listPanel, -1, null);
                    tabContent.addChildAt(descriptionView, -1, null);
                }
                // Tabs are added only when itemList is first created, one per group and named
                // after the type of the group's first item, so groups added later get no tab.
                if (itemList == null) {
                    itemList = GongTouchUI.createDefaultTab();
                    for (int i = 0; i < saladList.length; ++i) {
                        final RoomInfo drug = saladManager.findSalad(saladList[i][0]);
                        final PropsBase template = new PropsBase();
                        template.setType(drug.getTypeCode());
                        final String tabName = template.getTypeName();
                        // A size code of 1 puts the translated DrugUI.1 text in front of the type
                        // name.
                        if (drug.getSizeCode() == 1) {
                            // All tabs share the one tabContent. A tab switch (event 100000993)
                            // reloads listBox instead of showing a separate panel.
                            this.itemList.addTabNamed(new StringBuffer(String.valueOf(Messages.translate("DrugUI.1"))).append(tabName).toString(), this.tabContent);
                        } else {
                            this.itemList.addTabNamed(tabName, this.tabContent);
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
                if (maxButton == null) {
                    maxButton = new IconLabel();
                    maxButton.setAutoRepeat(false);
                    maxButton.setActive(false);
                    maxButton.setText(Messages.translate("DrugUI.3"));
                    maxButton.setListener(this);
                    maxButton.setActionId(5101);
                    maxButton.setComponentId(423);
                }
                if (amountField == null) {
                    amountField = MultiTapTextField.create();
                }
                if (progressBar == null) {
                    progressBar = new InfoPanel();
                    progressBar.setMode((byte) 2);
                    progressBar.setProgress(0, 100);
                    progressBar.onTick();
                }
                if (bottomPanel == null) {
                    bottomPanel = new ComponentContainer();
                    bottomPanel.setContainerHandler(new GridLayout());
                    final IconLabel labelAmount = new IconLabel();
                    labelAmount.setActive(false);
                    labelAmount.setText(Messages.translate("DrugUI.4"));
                    final ComponentContainer group = new ComponentContainer();
                    group.setContainerHandler(new BorderLayout());
                    group.addChildAt(labelAmount, -1, "WEST");
                    group.addChildAt(amountField, -1, "CENTER");
                    bottomPanel.addChildAt(group, -1, null);
                    bottomPanel.addChildAt(useButton, -1, null);
                    // Order of the bottom row: amount label and field, use button, progress bar,
                    // max button.
                    bottomPanel.addChildAt(progressBar, -1, null);
                    bottomPanel.addChildAt(maxButton, -1, null);
                }
                getContentPanel().removeAllChildren();
                getContentPanel().setContainerHandler(new BorderLayout());
                getContentPanel().setBorder(new Frame(0, 5, 13, 5));
                getContentPanel().addChildAt(itemList, -1, "CENTER");
                getContentPanel().addChildAt(this.bottomPanel, -1, "SOUTH");
                // The rows are loaded after the dialog is popped up, so the list matches whichever
                // tab is selected at that point.
                reselect();
                popupCentered();
                final int tabIndex = itemList.getSelectedIndex();
                loadPage(tabIndex);
                if (listBox != null) {
                    listBox.isFocusedVisible();
                }
            }
        }
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        if (progressTask != null && !progressTask.isIdle()) {
            progressTask.stopIfRunning();
        }
        taskRunning = false;
        brewDrugId = -1;
        brewAmount = -1;
    }
}
