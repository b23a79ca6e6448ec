/*
 * Shows a dialog of consumable entries from the game's trade manager, grouped into tabs and
 * filtered by the player's rank, where the user picks one, enters an amount or chooses all,
 * confirms, and places an order. Ordering takes two calls to useDrug: the first opens a
 * confirmation window and stores the request, and the confirm event calls it again to run the
 * order. A successful order starts a task on the IO queue that advances a progress bar each tick.
 * When the bar fills and onSlotSwap has supplied a result, the task shows a result dialog, ends
 * and refreshes the row counts. The running flag blocks new orders and closing the dialog while
 * that task is active, and onRoomMessage or dismiss stops it.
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
import com.melbelix.ui.widget.InfoPanel;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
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
 * Registers itself with the trade manager in its constructor, acts as listener for its own rows
 * and buttons, and is the action run by its progress task, so one object receives all of these
 * callbacks.
 */
public final class DrugUi extends com.melbelix.ui.widget.DialogPanel implements RoomListener, VisibilityListener, TaskAction {
    /**
     * Shared instance, created lazily by onTick and cleared by clearInstance.
     */
    public static DrugUi instance;
    private InfoPanel progressBar;
    /**
     * Tick counter from 0 to 100 shown on progressBar; execute increments it and wraps it back to
     * 0 when it reaches 100.
     */
    private int progress;

    /**
     * Current progress task; it is replaced on each successful order, and the old one is stopped
     * first if it is not idle.
     */
    private StateHolder progressTask;

    private com.melbelix.ui.widget.PagedListPanel infoPanel;
    private ScrollPane itemTable;
    private ComponentContainer listLayout;
    private ComponentContainer itemRows;
    private TabbedPanel listPanel;
    /**
     * Group index last built by buildRows, or -1 before any build.
     */
    private int openedIndex;

    private IconLabel useButton;
    private IconLabel useAllButton;
    private MultiTapTextField amountField;
    private ComponentContainer buttonPanel;

    /**
     * Id of the row most recently shown or actioned; the use and use-all buttons act on this id.
     */
    private short selectedId;
    /**
     * Item id stored by onSlotSwap and read when the progress bar fills; -1 means no result yet,
     * so the task keeps cycling.
     */
    private short pendingItem;
    private short pendingAmount;
    private boolean running;
    /**
     * True while a confirmation window is open; it decides whether useDrug asks for confirmation
     * or places the order.
     */
    private boolean pending;
    /**
     * Request stored by the first useDrug call, replayed when the confirm event arrives.
     */
    private short pendingId;
    private short pendingCount;

    Component2 selectedRow;

    /**
     * Sets the -1 markers so execute shows no result dialog until onSlotSwap supplies one, then
     * subscribes to trade manager messages.
     */
    public DrugUi() {
        this.openedIndex = -1;
        this.pendingItem = -1;
        this.pendingAmount = -1;
        this.selectedRow = null;
        // Register with drug module for usage messages
        GameState.getGameState().getTradeManager().addListener(this);
    }

    /**
     * Clears the row container and fills it with one focusable row per entry in the given group
     * whose status does not exceed the player's rank. Each row carries its entry id as a Short
     * payload, which refreshRows, show and the 5010 handler all read back. The row's child is a
     * two-column container holding the name label at index 0 and the amount label at index 1;
     * refreshRows depends on that order. itemRows must already exist, since open creates it. If
     * the module is missing or the index is out of range, the old rows are still removed but
     * nothing is added and openedIndex keeps its old value.
     */
    private void buildRows(int hallIndex) {
        int i;
        if (this.itemRows != null) {
            this.itemRows.removeAllChildren();
        }

        DishModule drugModule = GameState.getGameState().getTradeManager();
        if (drugModule != null) {
            short[][] hallList = drugModule.getNoodleGroups();
            if (hallList != null && hallIndex < hallList.length) {
                int rowCount = hallList[hallIndex].length;
                for (i = 0; i < rowCount; ++i) {
                    RoomInfo drugInfo = drugModule.findNoodle(hallList[hallIndex][i]);
                    // Entries above the player's rank get no row, so the list only offers entries
                    // the player may use.
                    if (drugInfo != null && drugInfo.getStatus() <= HireManager.getInstance().rank) {
                        WrapperPanel row = new WrapperPanel();
                        row.setFocusable(true);

                        // Set up name label
                        IconLabel nameLabel = new IconLabel();
                        nameLabel.setHAlign(1);
                        nameLabel.setFocusable(false);

                        // Set up amount label
                        IconLabel amountLabel = new IconLabel();
                        amountLabel.setFocusable(false);

                        row.setPayload(new Short(drugInfo.getId()));
                        row.setListener(this);
                        row.setVisibilityListener(this);
                        // Row activation reaches onEngineEvent as event 5010, which records the
                        // row's id as the selection.
                        row.setActionId(5010);
                        row.setComponentId(70002);

                        byte amount = drugInfo.getStatus();
                        byte rank = HireManager.getInstance().rank;
                        // The color is 0xFF00 by default, 0xACACAC when the rank is below the
                        // entry's status, and red when maxServings is 0 or less; the rank check
                        // comes first, so a locked entry with no servings stays 0xACACAC.
                        int color = 0xFF00;
                        
                        // 获取物品数量并检查颜色规则
                        short itemCount = DishModule.maxServings(drugInfo);
                        
                        if (rank < amount) {
                            color = 0xACACAC;
                        } else if (itemCount <= 0) {
                            color = 0xFF0000; // 数量<=0时用红色
                        }
                        
                        // 设置名称标签
                        nameLabel.setTextColor(color);
                        
                        // 设置数量标签
                        amountLabel.setTextColor(color);

                        // 设置文本
                        nameLabel.setText(drugInfo.getName());
                        amountLabel.setText(new StringBuffer(" × ").append(itemCount).toString());

                        // 创建一个内部面板来摆放两个标签
                        ComponentContainer infoPanel = new ComponentContainer();
                        infoPanel.setContainerHandler(new GridLayout(2, 0));
                        infoPanel.addChildAt(nameLabel, -1, null);
                        infoPanel.addChildAt(amountLabel, -1, null);
                        // Fixes the row's preferred height at 38 so every row has the same height
                        // whatever its text is.
                        infoPanel.fillPreferredSize(new ShortPoint(0, 38));

                        // 将信息面板添加到行中
                        row.setChild(infoPanel);

                        this.itemRows.addChildAt(row, -1, null);
                    }
                }
                // Recorded and relaid out only after a successful build, so an early return leaves
                // openedIndex on the last built group.
                this.openedIndex = hallIndex;
                this.itemRows.notifyHandler();
                return;
            }
        }
    }

    /**
     * Called twice per order. With pending false, it looks up the entry, opens a confirmation
     * window whose buttons send events 65510 and 65511 back to onEngineEvent, and stores id and
     * amount. With pending true (the confirm path), it clears the stored request and asks the
     * module to place the order. Only when no order is running and orderNoodle returns true does
     * it start a new progress task. A missing module shows an error dialog without touching the
     * pending state.
     */
    private void useDrug(short itemId, short amount) {
        DishModule drugModule = GameState.getGameState().getTradeManager();
        if (drugModule == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.17"), Messages.translate("DrugUI.18"));
        } else if (!this.pending) {
            // First request — ask for confirmation
            this.pending = true;
            RoomInfo drugInfo = drugModule.findNoodle(itemId);
            if (drugInfo == null) {
                // Resets the flag so the next press asks for confirmation again instead of placing
                // an order for an unknown id.
                this.pending = false;
                ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.19"), Messages.translate("DrugUI.20"));
                return;
            } else {
                ItemTooltipHelper.openWindow(Messages.translate("DrugUI.21"), //$NON-NLS-1$
                        new StringBuffer(String.valueOf(Messages.translate("DrugUI.22"))).append(drugInfo.getName()).append(Messages.translate("DrugUI.23")).toString(),
                        Messages.translate("DrugUI.24"),
                        65510, Messages.translate("DrugUI.25"), 65511, this);
                this.pendingId = itemId;
                this.pendingCount = amount;
            }
        } else {
            // Second call — user pressed OK, execute
            this.pending = false;
            this.pendingId = 0;
            this.pendingCount = 0;
            // orderNoodle is not called while a previous order is still running, so a second
            // confirm during progress places no order.
            if (!this.running && drugModule.orderNoodle(itemId, amount)) {
                if (this.progressTask != null && !this.progressTask.isIdle()) {
                    this.progressTask.stopIfRunning();
                }
                this.progress = 0;
                // Starting count is 0, and the task is queued on the IO queue, whose ticks call
                // execute until it returns false.
                this.progressTask = new StateHolder(this, 0);
                TaskQueue.getIoQueue().submit(this.progressTask);
                this.running = true;
                // Clears any earlier result so the completion dialog waits for onSlotSwap to
                // report this order.
                this.pendingItem = -1;
                this.pendingAmount = -1;
            }
        }
    }

    /**
     * Returns the shared instance and creates it on first use; despite the name, each call only
     * does this lookup.
     */
    public static DrugUi onTick() {
        if (instance == null) {
            instance = new DrugUi();
        }
        return instance;
    }

    /**
     * Unregisters before dropping the reference, so the discarded dialog stops getting trade
     * messages once a new instance is created; it still clears the reference when the game state
     * or module is missing.
     */
    public static void clearInstance() {
        GameState state = GameState.getGameState();
        if (instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(instance);
        }
        instance = null;
    }

    /**
     * Updates counts and colors in place for the rows already built, without rebuilding them, so
     * focus and order stay unchanged. It relies on the payload and child layout set by buildRows
     * and uses the same color rules, read again from the module so rank changes are reflected.
     */
    private void refreshRows() {
        if (this.itemRows != null) {
            DishModule drugModule = GameState.getGameState().getTradeManager();
            if (drugModule != null) {
                Component2[] rows = this.itemRows.getChildren();
                for (int i = 0; i < rows.length; ++i) {
                    WrapperPanel row = (WrapperPanel) rows[i];
                    short currentAmount = DishModule.maxServings(drugModule.findNoodle(((Short) row.getPayload()).shortValue()));
                    IconLabel amountLabel = (IconLabel) ((ComponentContainer) row.getChild()).getChildren()[1];
                    IconLabel nameLabel = (IconLabel) ((ComponentContainer) row.getChild()).getChildren()[0];
                    amountLabel.setText(new StringBuffer(" × ").append(currentAmount).toString());
                    // 更新颜色
                    short selectedId = (Short) row.getPayload();
                    RoomInfo drugInfo = GameState.getGameState().getTradeManager().findNoodle(selectedId);
                    if (drugInfo != null) {
                        byte amountLimit = drugInfo.getStatus();
                        byte rank = HireManager.getInstance().rank;
                        int color = 0xFF00;
                        short itemCount = DishModule.maxServings(drugInfo);
                        
                        // Unlike in buildRows, rows here may be over the current rank if the rank
                        // dropped after they were built, so the 0xACACAC branch can apply.
                        if (rank < amountLimit) {
                            color = 0xACACAC;
                        } else if (itemCount <= 0) {
                            color = 0xFF0000;
                        }
                        
                        nameLabel.setTextColor(color);
                        amountLabel.setTextColor(color);
                    }
                }
            }
        }
    }

    @Override
    public final void onRoomMessage(String msg) {
        // Stop progress and reset state on completion or error
        if (this.progressTask != null) {
            if (!this.progressTask.isIdle()) {
                this.progressTask.stopIfRunning();
            }
            if (this.progressBar != null) {
                this.progressBar.setProgress(0, 100);
            }
        }
        this.running = false;
        this.pendingItem = -1;
        this.pendingAmount = -1;

        // Only show error dialog on failure
        if (!msg.equals(Messages.translate("DrugUI.26"))) { //$NON-NLS-1$
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.27"), msg);
        }
    }

    @Override
    public final void onSlotSwap(short slotIndex, short itemId) {
        // Remember what was used, for the message shown when the progress completes
        this.pendingItem = slotIndex;
        this.pendingAmount = itemId;
    }

    @Override
    public final boolean execute(StateHolder task) {
        boolean keepRunning = false;
        if (task == this.progressTask) {
            this.progress++;
            if (this.progressBar != null) {
                this.progressBar.setProgress(this.progress, 100);
            }

            if (this.progress >= 100) {
                this.progress = 0;
                if (this.progressBar != null) {
                    this.progressBar.setProgress(this.progress, 100);
                }

                if (this.pendingItem != -1) {
                    DishModule drugModule = GameState.getGameState().getTradeManager();
                    if (drugModule != null) {
                        RoomInfo drugInfo = drugModule.findNoodle(this.pendingItem);
                        if (drugInfo != null) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.28"), //$NON-NLS-1$
                                    new StringBuffer(String.valueOf(Messages.translate("DrugUI.29"))).append(drugInfo.getName()).append(" × ").append(this.pendingAmount).append(" ] .").toString());
                            this.amountField.setText("");
                        }
                    }

                    // Done even when the entry lookup fails, so a missing entry still ends the
                    // task and allows new orders.
                    this.running = false;
                    this.refreshRows();
                    return false;
                }
            }

            keepRunning = true;
        }
        return keepRunning;
    }

    @Override
    public final boolean onEngineEvent(Object source, int eventId) {
        boolean handled = true;
        // Event 103 closes the dialog only when no order is in progress; while one runs, the event
        // is swallowed.
        if (eventId == 103) {
            if (!this.running) {
                this.dismiss();
            }
        } else if (eventId == 100000993) {
            if (this.listPanel != null) {
                this.buildRows(this.listPanel.getSelectedIndex());
            }
        } else if (eventId == 5010) {
            // Handle drug selection in the list
            if (source instanceof WrapperPanel) {
                this.selectedId = ((Short) ((WrapperPanel) source).getPayload()).shortValue();
            }
        } else if (eventId == 5100) {
            // Use specified amount
            ModeManager.setFocusedComponent(this.selectedRow);
            if (this.amountField != null) {
                String amountStr = this.amountField.getText();
                try {
                    // Text that is empty, non-numeric or outside the short range (for example
                    // "40000") throws and ends in the error dialog below.
                    short amount = Short.parseShort(amountStr);
                    if (amount <= 0) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.7"), Messages.translate("DrugUI.8")); //$NON-NLS-1$
                        return true;
                    }

                    DishModule drugModule = GameState.getGameState().getTradeManager();
                    if (drugModule == null) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.9"), Messages.translate("DrugUI.10")); //$NON-NLS-1$
                        return true;
                    }

                    RoomInfo drugInfo = drugModule.findNoodle(this.selectedId);
                    if (drugInfo == null) {
                        return true;
                    }

                    short maxAmount = DishModule.maxServings(drugInfo);
                    // Amounts above what is available are not ordered; the field is set to the
                    // maximum instead, e.g. entering 12 when maxServings is 5 shows a dialog and
                    // leaves "5" so the next press can order 5.
                    if (amount > maxAmount) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.11"), //$NON-NLS-1$
                                new StringBuffer(String.valueOf(Messages.translate("DrugUI.12"))).append(maxAmount).append(Messages.translate("DrugUI.13")).toString());
                        this.amountField.setText(new StringBuffer().append(maxAmount).toString());
                        return true;
                    }

                    // Only reaches the first stage of useDrug, which asks for confirmation.
                    this.useDrug(this.selectedId, amount);
                } catch (NumberFormatException e) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.15"), Messages.translate("DrugUI.16")); //$NON-NLS-1$
                    ModeManager.setFocusedComponent(this.selectedRow);
                }
            }
        } else if (eventId == 5101) {
            // Use all — max amount
            ModeManager.setFocusedComponent(this.selectedRow);
            DishModule drugModule = GameState.getGameState().getTradeManager();
            if (drugModule != null) {
                RoomInfo drugInfo = drugModule.findNoodle(this.selectedId);
                if (drugInfo != null) {
                    short maxAmount = DishModule.maxServings(drugInfo);
                    this.useDrug(this.selectedId, maxAmount);
                }
            }
        } else if (eventId == 65510) {
            // Confirm use
            this.useDrug(this.pendingId, this.pendingCount);
        } else if (eventId == 65511) {
            // Cancel use
            this.pending = false;
        } else {
            handled = super.onEngineEvent(source, eventId);
        }
        return handled;
    }

    @Override
    public final void show(Component2 component) {
        if (component instanceof WrapperPanel) {
            this.selectedId = ((Short) ((WrapperPanel) component).getPayload()).shortValue();
            this.selectedRow = component;
            // Update info panel
            DishModule drugModule = GameState.getGameState().getTradeManager();
            if (this.infoPanel != null && drugModule != null && drugModule.findNoodle(this.selectedId) != null) {
                String info = drugModule.describeNoodle(this.selectedId);
                this.infoPanel.getListView().setText(info);
            }
        }
    }

    public final void hide(Component2 component) {
    }

    /**
     * Builds each widget only on its first call and reuses it on later opens, but rebuilds the
     * content panel's layout every time. Nothing opens if the module or its groups are missing.
     * Rows are filled after the popup is placed, using the tab panel's selected index.
     */
    public final void open() {
        DishModule drugModule = GameState.getGameState().getTradeManager();
        if (drugModule != null) {
            short[][] hallList = drugModule.getNoodleGroups();
            if (hallList != null) {
                // Both base dialog buttons are disabled; the dialog is driven by its own use
                // buttons and event 103.
                this.getLeftButton().setEnabled(false);
                this.getRightButton().setEnabled(false);

                // Create info panel for drug description
                if (this.infoPanel == null) {
                    this.infoPanel = new com.melbelix.ui.widget.PagedListPanel();
                }

                // Create scrollable item table
                if (this.itemRows == null) {
                    this.itemRows = new ComponentContainer();
                    BoxLayout rowLayout = new BoxLayout();
                    rowLayout.setFill(true);
                    rowLayout.setGap(3);
                    this.itemRows.setContainerHandler(rowLayout);
                }

                if (this.itemTable == null) {
                    this.itemTable = new ScrollPane();
                    this.itemTable.setComponentId(10007);
                    this.itemTable.setContent(this.itemRows);
                }

                // Layout for list panel: item table and info panel
                if (this.listLayout == null) {
                    this.listLayout = new ComponentContainer();
                    GridLayout gridLayout = new GridLayout(2, 0);
                    this.listLayout.setContainerHandler(gridLayout);
                    this.listLayout.setComponentId(20060);
                    this.listLayout.setBorder(new Frame(2, 4, 4, 4));
                    this.listLayout.addChildAt(this.itemTable, -1, null);
                    this.listLayout.addChildAt(this.infoPanel, -1, null);
                }

                // Create tabbed panel with hall names
                if (this.listPanel == null) {
                    // One tab per group, all sharing the same listLayout, so switching tabs
                    // changes the rows only through buildRows. A tab's name comes from the type of
                    // the first entry in its group, prefixed with the translated DrugUI.1 text
                    // when that entry's size code is 1. Each group must be non-empty and its first
                    // id must resolve, since the entry is used without a check.
                    this.listPanel = GongTouchUI.createDefaultTab();
                    for (int i = 0; i < hallList.length; ++i) {
                        RoomInfo drugInfo = drugModule.findNoodle(hallList[i][0]);
                        PropsBase drugProps = new PropsBase();
                        drugProps.setType(drugInfo.getTypeCode());

                        String hallName = drugProps.getTypeName();
                        if (drugInfo.getSizeCode() == 1) {
                            this.listPanel.addTabNamed(new StringBuffer(String.valueOf(Messages.translate("DrugUI.1"))).append(hallName).toString(), this.listLayout); //$NON-NLS-1$
                        } else {
                            this.listPanel.addTabNamed(hallName, this.listLayout);
                        }
                    }
                }

                // Create use button (use specific amount)
                if (this.useButton == null) {
                    this.useButton = new IconLabel();
                    this.useButton.setPinned(false);
                    this.useButton.setActive(false);
                    this.useButton.setText(Messages.translate("DrugUI.2")); //$NON-NLS-1$
                    this.useButton.setListener(this);
                    // The two buttons differ only in text and action id: 5100 orders the typed
                    // amount and 5101 the maximum.
                    this.useButton.setActionId(5100);
                    this.useButton.setComponentId(423);
                }

                // Create use all button (use max amount)
                if (this.useAllButton == null) {
                    this.useAllButton = new IconLabel();
                    this.useAllButton.setPinned(false);
                    this.useAllButton.setActive(false);
                    this.useAllButton.setText(Messages.translate("DrugUI.3")); //$NON-NLS-1$
                    this.useAllButton.setListener(this);
                    this.useAllButton.setActionId(5101);
                    this.useAllButton.setComponentId(423);
                }

                // Amount input field
                if (this.amountField == null) {
                    this.amountField = MultiTapTextField.create();
                }

                // Progress bar
                if (this.progressBar == null) {
                    this.progressBar = new InfoPanel();
                    this.progressBar.setStyle((byte) 2);
                    this.progressBar.setProgress(0, 100);
                    this.progressBar.invalidateLayout();
                }

                // Button panel: amount label + field, use button, progress bar, use all button
                if (this.buttonPanel == null) {
                    this.buttonPanel = new ComponentContainer();
                    this.buttonPanel.setContainerHandler(new GridLayout());

                    IconLabel amountLabel = new IconLabel();
                    amountLabel.setFocusable(false);
                    amountLabel.setText(Messages.translate("DrugUI.4")); //$NON-NLS-1$

                    ComponentContainer amountRow = new ComponentContainer();
                    amountRow.setContainerHandler(new BorderLayout());
                    amountRow.addChildAt(amountLabel, -1, "WEST");
                    amountRow.addChildAt(this.amountField, -1, "CENTER");

                    this.buttonPanel.addChildAt(amountRow, -1, null);
                    this.buttonPanel.addChildAt(this.useButton, -1, null);
                    this.buttonPanel.addChildAt(this.progressBar, -1, null);
                    this.buttonPanel.addChildAt(this.useAllButton, -1, null);
                }

                // Assemble dialog panel
                this.getContentPanel().removeAllChildren();
                this.getContentPanel().setContainerHandler(new BorderLayout());
                this.getContentPanel().setBorder(new Frame(0, 5, 13, 5));
                this.getContentPanel().addChildAt(this.listPanel, -1, "CENTER");
                this.getContentPanel().addChildAt(this.buttonPanel, -1, "SOUTH");

                this.reselect();
                this.popupCentered();

                // Load items for current hall
                this.buildRows(this.listPanel.getSelectedIndex());

                if (this.itemRows != null) {
                    this.itemRows.notifyHandler();
                }
            }
        }
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        if (this.progressTask != null && !this.progressTask.isIdle()) {
            this.progressTask.stopIfRunning();
        }
        this.running = false;
        this.pendingItem = -1;
        this.pendingAmount = -1;
    }
}
