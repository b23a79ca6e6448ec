/*
 * Shows a dialog that lists the trade manager's items in tabs, one tab per group, and lets the
 * player pick an item, enter a count or take the maximum, and order it. The path runs from open()
 * into loadGroup(), then through click and button events in onEngineEvent, into requestUse(), and
 * finally into the progress task driven by execute(). requestUse must be reached twice per order:
 * the first call opens a yes/no window, and the 65510 answer calls it again to actually send. The
 * fields busy, confirming and the pending pair are shared with the RoomListener callbacks, which
 * report results and reset that state.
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

public final class DrugUI extends DialogPanel implements RoomListener, VisibilityListener, TaskAction {

    /**
     * Shared instance, created lazily by onTick() and dropped by clearInstance(), which also
     * unregisters it from the trade manager.
     */
    public static DrugUI instance;

    private InfoPanel progressBar;
    private StateHolder progressTimer;
    /**
     * True from a successful order until a result arrives or the dialog closes; while set, new
     * orders are ignored and event 103 does not close the dialog.
     */
    private boolean busy;
    /**
     * Step counter of the progress task, from 0 to 100, shown on progressBar as progress out of
     * 100.
     */
    private int progress;
    /**
     * True between the first and second requestUse calls, that is, while the yes/no window is
     * open; confirmId and confirmCount hold the order it is asking about.
     */
    private boolean confirming;
    private short confirmId;
    private short confirmCount;

    private TabbedPanel list;
    private int loadedGroup = -1;
    /**
     * Item and count reported by onSlotSwap; -1 means nothing has been reported yet. execute()
     * shows them once progress reaches 100.
     */
    private short pendingItemId = -1;
    private short pendingCount = -1;
    private PagedListPanel hintPanel;
    private ScrollPane scrollPane;
    private ComponentContainer listPanel;
    private ComponentContainer itemsPanel;
    /**
     * Item id of the row last clicked or shown; the count and max buttons act on it.
     */
    private short selectedId;

    private ComponentContainer buttonPanel;
    private IconLabel confirmButton;
    private IconLabel maxButton;
    private MultiTapTextField countField;

    /**
     * Row that the count and max buttons hand focus back to after they are pressed.
     */
    Component2 lastClicked = null;

    /**
     * Registers for trade-manager callbacks as soon as the dialog is built; clearInstance() is the
     * matching removal.
     */
    public DrugUI() {
        DishModule mgr = GameState.getGameState().getTradeManager();
        mgr.addListener(this);
    }

    private void loadGroup(int index) {
        // Cleared first, so an early return below leaves an empty list rather than the previous
        // tab's rows.
        if (itemsPanel != null) {
            itemsPanel.removeAllChildren();
        }
        DishModule mgr = GameState.getGameState().getTradeManager();
        if (mgr == null) {
            return;
        }
        short[][] groups = mgr.getRiceGroups();
        if (groups == null || index >= groups.length) {
            return;
        }
        int size = groups[index].length;
        for (int i = 0; i < size; i++) {
            RoomInfo item = mgr.findRice(groups[index][i]);

            if (item == null) {
                continue;
            }
            // Items whose status is above the player's rank are left out of the list entirely.
            if (item.getStatus() > HireManager.getInstance().rank) {
                continue;
            }
            WrapperPanel itemPanel = new WrapperPanel();
            itemPanel.setActive(true);
            IconLabel nameLabel = new IconLabel();
            nameLabel.setHAlign(1);
            nameLabel.setActive(false);
            // The boxed id is the row's only link back to its item; refreshCounts, show and event
            // 5010 cast it back to Short.
            itemPanel.setPayload(new Short(item.getId()));
            itemPanel.setListener(this);
            itemPanel.setVisibilityListener(this);
            // A click on this row reaches onEngineEvent as event 5010, and show() is called when
            // the row becomes visible.
            itemPanel.setActionId(5010);
            itemPanel.setComponentId(70002);
            IconLabel countLabel = new IconLabel();
            countLabel.setActive(false);
            byte reqLevel = item.getStatus();
            byte playerLevel = HireManager.getInstance().rank;
            boolean levelOk = (playerLevel >= reqLevel);

            // green when usable, grey when the level is too low, red when out of stock
            int itemColor = (levelOk ? 0xFF00 : 0xACACAC);
            // Example: an item requiring status 3, with rank 5 and maxServings 0, gives levelOk
            // true and available 0, so both labels turn 0xFF0000; with 4 servings they stay 0xFF00
            // and the count label reads " × 4".
            short available = DishModule.maxServings(item);
            if (levelOk && available <= 0) {
                itemColor = 0xFF0000;
            }
            nameLabel.setAllStateColors(itemColor);
            countLabel.setAllStateColors(itemColor);

            nameLabel.setText(item.getName());
            StringBuffer qtyBuf = new StringBuffer();
            qtyBuf.append(" \u00D7 ").append(available);
            countLabel.setText(qtyBuf.toString());
            ComponentContainer row = new ComponentContainer();
            // The name goes into child 0 and the count into child 1; refreshCounts reads the
            // labels back by these indices, so this order must be kept.
            row.setContainerHandler(new GridLayout(2, 0));
            row.addChildAt(nameLabel, -1, null);
            row.addChildAt(countLabel, -1, null);
            row.setPaddingMin(0, 38);
            itemPanel.setChild(row);
            itemsPanel.addChildAt(itemPanel, -1, null);
        }
        loadedGroup = index;
        itemsPanel.isFocusedVisible();
    }

    private void requestUse(short itemId, short count) {
        DishModule mgr = GameState.getGameState().getTradeManager();
        // Checked before confirming is touched, so a missing manager leaves the confirmation state
        // as it was.
        if (mgr == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.17"), Messages.translate("DrugUI.18"));
            return;
        }
        if (!confirming) {
            // first call asks for confirmation, the dialog answers with 65510 / 65511
            confirming = true;
            RoomInfo item = mgr.findRice(itemId);
            if (item == null) {
                confirming = false;
                ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.19"), Messages.translate("DrugUI.20"));
                return;
            }
            StringBuffer msg = new StringBuffer(String.valueOf(Messages.translate("DrugUI.22")));
            msg.append(item.getName()).append(Messages.translate("DrugUI.23"));
            ItemTooltipHelper.openWindow(Messages.translate("DrugUI.21"), msg.toString(),
                    Messages.translate("DrugUI.24"), 65510,
                    Messages.translate("DrugUI.25"), 65511, this);
            // Remembered here because the window's answer arrives later as event 65510, which
            // replays these values into the second call.
            confirmId = itemId;
            confirmCount = count;
        } else {
            // Confirmation state is cleared before the busy check, so an order refused because of
            // busy needs a new confirmation.
            confirming = false;
            confirmId = 0;
            confirmCount = 0;
            if (busy) {
                return;
            }
            // When this returns false nothing else happens: no timer is started and no message is
            // shown.
            boolean sent = mgr.orderRice(itemId, count);
            if (sent) {
                // A still-running older timer is stopped before it is replaced; execute() also
                // ignores any task that is not the current progressTimer.
                if (progressTimer != null && !progressTimer.isIdle()) {
                    progressTimer.stopIfRunning();
                }
                progressTimer = new StateHolder(this, 0);
                TaskQueue.getIoQueue().submit(progressTimer);
                busy = true;
                // Cleared so that only an onSlotSwap report arriving after this order can end the
                // progress run.
                pendingItemId = -1;
                pendingCount = -1;
            }
        }
    }

    public static DrugUI onTick() {
        if (instance == null) {
            instance = new DrugUI();
        }
        return instance;
    }

    /**
     * The listener is removed only when the state and manager exist; the instance reference is
     * dropped either way, so the next onTick builds a fresh dialog.
     */
    public static void clearInstance() {
        GameState state = GameState.getGameState();
        if (instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(instance);
        }
        instance = null;
    }

    /**
     * Updates the count text and color of each row in place, without rebuilding the list, after an
     * order completes.
     */
    private void refreshCounts() {
        if (itemsPanel == null) {
            return;
        }
        DishModule mgr = GameState.getGameState().getTradeManager();
        if (mgr == null) {
            return;
        }
        Component2[] rows = itemsPanel.getChildren();
        for (int i = 0; i < rows.length; i++) {
            WrapperPanel itemPanel = (WrapperPanel) rows[i];
            Short itemId = (Short) itemPanel.getPayload();
            RoomInfo item = mgr.findRice(itemId.shortValue());
            short count = DishModule.maxServings(item);
            // Index 1 is the count label and index 0 the name label, following the order in which
            // loadGroup added them.
            IconLabel countLabel = (IconLabel) ((ComponentContainer) itemPanel.getChild()).getChildren()[1];
            IconLabel nameLabel = (IconLabel) ((ComponentContainer) itemPanel.getChild()).getChildren()[0];
            StringBuffer qtyBuf = new StringBuffer();
            qtyBuf.append(" \u00D7 ").append(count);
            countLabel.setText(qtyBuf.toString());
            short selectedId = ((Short) itemPanel.getPayload()).shortValue();
            RoomInfo selectedItem = GameState.getGameState().getTradeManager().findRice(selectedId);
            if (selectedItem != null) {
                byte requiredLevel = selectedItem.getStatus();
                byte playerLevel = HireManager.getInstance().rank;
                boolean levelOk = playerLevel >= requiredLevel;
                short available = DishModule.maxServings(selectedItem);
                // Same color rule as loadGroup: green if the level is met, grey if not, red if the
                // level is met but nothing is available.
                int itemColor = (levelOk ? 0xFF00 : 0xACACAC);
                if (levelOk && available <= 0) {
                    itemColor = 0xFF0000;
                }
                nameLabel.setAllStateColors(itemColor);
                countLabel.setAllStateColors(itemColor);
            }
        }
    }

    /**
     * Result callback: any message ends the current run. The bar is reset, busy is cleared and
     * pending data is dropped, and a dialog shows the text unless it equals the DrugUI.26
     * translation.
     */
    @Override
    public final void onRoomMessage(String message) {
        if (progressTimer != null) {
            if (!progressTimer.isIdle()) {
                progressTimer.stopIfRunning();
            }
            if (progressBar != null) {
                progressBar.setProgress(0, 100);
            }
        }
        busy = false;
        progress = 0;
        pendingItemId = -1;
        pendingCount = -1;
        if (!message.equals(Messages.translate("DrugUI.26"))) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.27"), message);
        }
    }

    @Override
    public final void onSlotSwap(short itemId, short count) {
        pendingItemId = itemId;
        pendingCount = count;
    }

    @Override
    public final boolean execute(StateHolder task) {
        boolean result;
        // Calls from a replaced timer fall into this branch and return false.
        if (task != progressTimer) {
            result = false;
        } else {
            progress++;
            if (progressBar != null) {
                progressBar.setProgress(progress, 100);
            }
            // Example: the 100th call takes progress to 100, resets it to 0 and checks the pending
            // item. If none has been reported yet, the method returns true and counting starts
            // over from 0.
            if (progress >= 100) {
                progress = 0;
                if (progressBar != null) {
                    progressBar.setProgress(progress, 100);
                }
                if (pendingItemId != -1) {
                    DishModule mgr = GameState.getGameState().getTradeManager();
                    if (mgr != null) {
                        RoomInfo item = mgr.findRice(pendingItemId);
                        if (item != null) {
                            StringBuffer sb = new StringBuffer(String.valueOf(Messages.translate("DrugUI.29")));
                            sb.append(item.getName()).append(" \u00D7 ").append(pendingCount).append(" ] .");
                            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.28"), sb.toString());
                            // The count field is emptied only when the reported item is found.
                            countField.setText("");
                        }
                    }
                    // Reached once any item has been reported, even if the manager or item lookup
                    // fails. The order then ends, the counts are refreshed, and false is returned.
                    busy = false;
                    refreshCounts();
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public final boolean onEngineEvent(Object source, int evtType) {
        boolean consumed;
        // Event 103 closes the dialog only when no order is in progress; it is consumed either
        // way.
        if (evtType == 103) {
            if (!busy) {
                dismiss();
            }
            consumed = true;
        } else if (evtType == 100000993) {
            // Tab change: rebuilds the item list for the newly selected group.
            if (list != null) {
                int idx = list.getSelectedIndex();
                loadGroup(idx);
            }
            consumed = true;
        } else if (evtType == 5010) {
            if (source instanceof WrapperPanel) {
                WrapperPanel panel = (WrapperPanel) source;
                Short itemId = (Short) panel.getPayload();
                selectedId = itemId.shortValue();
            }
            consumed = true;
        } else if (evtType == 5100) {
            // Count button: focus goes back to the last shown row before the input is checked.
            ModeManager.setFocusedComponent(lastClicked);
            if (countField != null) {
                String text = countField.getText();
                try {
                    // Throws NumberFormatException for empty text, non-digits, or values outside
                    // the short range; for example "40000" lands in the catch below.
                    short count = Short.parseShort(text);
                    if (count <= 0) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.7"), Messages.translate("DrugUI.8"));
                        return true;
                    }
                    DishModule mgr = GameState.getGameState().getTradeManager();
                    if (mgr == null) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.9"), Messages.translate("DrugUI.10"));
                        return true;
                    }
                    RoomInfo item = mgr.findRice(selectedId);
                    if (item == null) {
                        return true;
                    }
                    short available = DishModule.maxServings(item);
                    // Example: typing 12 when maxServings is 5 shows the limit dialog and rewrites
                    // the field to "5"; the player must press the button again.
                    if (count > available) {
                        StringBuffer sb = new StringBuffer(String.valueOf(Messages.translate("DrugUI.12")));
                        sb.append(available);
                        sb.append(Messages.translate("DrugUI.13"));
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.11"), sb.toString());
                        countField.setText(new StringBuffer().append(available).toString());
                        return true;
                    }
                    requestUse(selectedId, count);
                } catch (NumberFormatException e) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.15"), Messages.translate("DrugUI.16"));
                    ModeManager.setFocusedComponent(lastClicked);
                }
            }
            consumed = true;
        } else if (evtType == 5101) {
            // Max button: orders maxServings for the selected item directly, without the zero and
            // upper-bound checks used by the count button, but still through the confirmation
            // step.
            ModeManager.setFocusedComponent(lastClicked);
            DishModule mgr = GameState.getGameState().getTradeManager();
            if (mgr != null) {
                RoomInfo item = mgr.findRice(selectedId);
                if (item != null) {
                    short available = DishModule.maxServings(item);
                    requestUse(selectedId, available);
                }
            }
            consumed = true;
        } else if (evtType == 65510) {
            // "Yes" in the confirmation window; confirming is still true here, so this call takes
            // the sending branch of requestUse.
            requestUse(confirmId, confirmCount);
            consumed = true;
        } else if (evtType == 65511) {
            // "No" only clears the flag; confirmId and confirmCount stay until the next
            // confirmation overwrites them.
            confirming = false;
            consumed = true;
        } else {
            consumed = super.onEngineEvent(source, evtType);
        }
        return consumed;
    }

    @Override
    public final void show(Component2 comp) {
        if (comp instanceof WrapperPanel) {
            WrapperPanel clicked = (WrapperPanel) comp;
            Short itemId = (Short) clicked.getPayload();
            selectedId = itemId.shortValue();
            lastClicked = comp;
            DishModule mgr = GameState.getGameState().getTradeManager();
            if (hintPanel != null && mgr != null) {
                RoomInfo item = mgr.findRice(selectedId);
                if (item != null) {
                    String desc = mgr.describeRice(selectedId);
                    hintPanel.getListView().setText(desc);
                }
            }
        }
    }

    @Override
    public final void hide(Component2 comp) {
    }

    /**
     * Builds each widget only the first time and reuses it on later opens. Only the content
     * panel's children are cleared and re-added on each call.
     */
    public final void open() {
        DishModule mgr = GameState.getGameState().getTradeManager();
        if (mgr == null) {
            return;
        }
        short[][] groups = mgr.getRiceGroups();
        if (groups == null) {
            return;
        }
        // Both dialog soft buttons are disabled; actions go through the count and max buttons, and
        // closing through event 103.
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);
        if (hintPanel == null) {
            hintPanel = new PagedListPanel();
        }
        if (itemsPanel == null) {
            itemsPanel = new ComponentContainer();
            BoxLayout vertBox = new BoxLayout();
            vertBox.setFill(true);
            vertBox.setGap(3);
            itemsPanel.setContainerHandler(vertBox);
        }
        if (scrollPane == null) {
            scrollPane = new ScrollPane();
            scrollPane.setComponentId(10007);
            scrollPane.setContent(itemsPanel);
        }
        if (listPanel == null) {
            listPanel = new ComponentContainer();
            GridLayout grid = new GridLayout(2, 0);
            listPanel.setContainerHandler(grid);
            listPanel.setComponentId(20060);
            listPanel.setBorder(new Frame(2, 4, 4, 4));
            listPanel.addChildAt(scrollPane, -1, null);
            listPanel.addChildAt(hintPanel, -1, null);
        }
        // Tabs are created once, from the groups available on the first open. Each tab holds the
        // same listPanel, so switching tabs only changes which rows loadGroup puts into it.
        if (list == null) {
            list = GongTouchUI.createDefaultTab();
            for (int i = 0; i < groups.length; i++) {
                // The tab title comes from the type name of the group's first item, prefixed with
                // the DrugUI.1 translation when its size code is 1.
                RoomInfo grp = mgr.findRice(groups[i][0]);
                PropsBase proto = new PropsBase();
                proto.setType(grp.getTypeCode());
                String grpName = proto.getTypeName();

                if (grp.getSizeCode() == 1) {
                    grpName = new StringBuffer(String.valueOf(Messages.translate("DrugUI.1"))).append(grpName).toString();
                }
                list.addTabNamed(grpName, listPanel);
            }
        }
        if (confirmButton == null) {
            confirmButton = new IconLabel();
            confirmButton.setNavigable(false);
            confirmButton.setActive(false);
            confirmButton.setText(Messages.translate("DrugUI.2"));
            confirmButton.setListener(this);
            // Action ids 5100 and 5101 route the two buttons to their branches in onEngineEvent.
            confirmButton.setActionId(5100);
            confirmButton.setComponentId(423);
        }
        if (maxButton == null) {
            maxButton = new IconLabel();
            maxButton.setNavigable(false);
            maxButton.setActive(false);
            maxButton.setText(Messages.translate("DrugUI.3"));
            maxButton.setListener(this);
            maxButton.setActionId(5101);
            maxButton.setComponentId(423);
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
        if (buttonPanel == null) {
            buttonPanel = new ComponentContainer();
            buttonPanel.setContainerHandler(new GridLayout());
            IconLabel countLabel = new IconLabel();
            countLabel.setActive(false);
            countLabel.setText(Messages.translate("DrugUI.4"));
            ComponentContainer fieldRow = new ComponentContainer();
            fieldRow.setContainerHandler(new BorderLayout());
            fieldRow.addChildAt(countLabel, -1, "WEST");
            fieldRow.addChildAt(countField, -1, "CENTER");
            buttonPanel.addChildAt(fieldRow, -1, null);
            buttonPanel.addChildAt(confirmButton, -1, null);
            buttonPanel.addChildAt(progressBar, -1, null);
            buttonPanel.addChildAt(maxButton, -1, null);
        }
        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(new BorderLayout());
        getContentPanel().setBorder(new Frame(0, 5, 13, 5));
        getContentPanel().addChildAt(list, -1, "CENTER");
        getContentPanel().addChildAt(buttonPanel, -1, "SOUTH");
        // Reselect and popup run before reading the selected tab, so the list is filled for
        // whichever tab is active after showing.
        reselect();
        popupCentered();
        int idx = list.getSelectedIndex();
        loadGroup(idx);
        if (itemsPanel != null) {
            itemsPanel.isFocusedVisible();
        }
    }

    @Override
    public final void dismiss() {
        // Also stops any running progress and drops pending data. An order already sent may still
        // produce an onRoomMessage callback later.
        super.dismiss();
        if (progressTimer != null && !progressTimer.isIdle()) {
            progressTimer.stopIfRunning();
        }
        busy = false;
        pendingItemId = -1;
        pendingCount = -1;
    }
}
