/*
 * Builds and drives a dialog that lists the trade manager's desserts in tabs, one tab per dessert
 * group, where the player picks an entry, enters a count or takes the maximum, confirms, and then
 * waits while a progress bar fills. Focusing or clicking an entry records selectedItem and shows
 * its description. The confirm and max buttons go through startUse, which opens a confirmation
 * window on its first call and places the order on its second. After a successful order, a
 * StateHolder on the IO task queue calls execute repeatedly to advance the bar. The trade manager
 * answers through onSlotSwap, which stores the item and count, and through onRoomMessage, which
 * stops the task and shows the message; when the bar reaches 100 with a stored result, a dialog
 * names the dessert and the counts are redrawn.
 */
package com.melbelix.ui.view.drug;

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
 * Serves as the room listener, as the visibility listener for list entries and as the task action
 * for the progress task. The constructor registers it with the trade manager, and reset removes
 * that registration.
 */
public final class DrugUI extends DialogPanel implements RoomListener, VisibilityListener, TaskAction {
    /**
     * Created lazily by getInstance and cleared by reset.
     */
    public static DrugUI instance;
    private InfoPanel progressBar;
    /**
     * Advanced once per execute call; the bar is drawn as progressTicks out of 100.
     */
    private int progressTicks;
    private TabbedPanel itemList;
    private PagedListPanel infoPanel;
    private ScrollPane scrollView;
    private StateHolder useTask;
    /**
     * True from a successful order until execute finishes, onRoomMessage arrives or dismiss runs.
     * While it is true, startUse places no second order and action 103 does not close the dialog.
     */
    private boolean useRunning;
    /**
     * pendingItem and pendingCount hold the request between the confirmation prompt and the
     * confirm action 65510, which passes them back into startUse.
     */
    private short pendingItem;
    private short pendingCount;
    /**
     * Switches startUse between its prompt phase and its order phase.
     */
    private boolean confirmPending;
    private ComponentContainer listPanel;
    private ComponentContainer entryPanel;
    /**
     * Id of the entry last focused or clicked; both bottom buttons act on it.
     */
    private short selectedItem;
    private ComponentContainer bottomPanel;
    private IconLabel confirmButton;
    private IconLabel maxButton;
    private MultiTapTextField countField;
    /**
     * pendingItemId and useCount are written by onSlotSwap, and -1 means no result has arrived;
     * execute only finishes the task once pendingItemId is set.
     */
    private short pendingItemId;
    private short useCount;
    /**
     * Index of the group currently listed, -1 until showPage succeeds once.
     */
    private int pageIndex;
    /**
     * Entry that gets focus back after a bottom button is pressed.
     */
    Component2 lastSelected;

    public DrugUI() {
        this.pageIndex = -1;
        this.pendingItemId = -1;
        this.useCount = -1;
        this.lastSelected = null;
        // Registration happens at construction, before build, so results can reach this instance
        // whether or not the dialog is open.
        GameState.getGameState().getTradeManager().addListener(this);
    }

    /**
     * Refills the shared entry list with the desserts of one group. If groupIndex is past the last
     * group, the list stays empty and pageIndex keeps its old value.
     */
    private void showPage(int groupIndex) {
        if (this.entryPanel != null) {
            this.entryPanel.removeAllChildren();
        }
        DishModule tradeManager = GameState.getGameState().getTradeManager();
        if (tradeManager != null) {
            short[][] dessertGroups = tradeManager.getDessertGroups();
            if (dessertGroups != null && groupIndex < dessertGroups.length) {
                for (int length = dessertGroups[groupIndex].length, i = 0; i < length; ++i) {
                    final RoomInfo dessert = tradeManager.findDessert(dessertGroups[groupIndex][i]);
                    if (dessert != null) {
                        // Desserts whose status is above the player's rank are not listed at all.
                        if (dessert.getStatus() <= HireManager.getInstance().rank) {
                            final WrapperPanel child = new WrapperPanel();
                            child.setActive(true);
                            final IconLabel iconLabel = new IconLabel();
                            iconLabel.setHAlign(1);
                            iconLabel.setActive(false);
                            // The dessert id is stored as the entry's payload; show, refreshPrices
                            // and action 5010 cast it back to short.
                            child.setPayload(new Short(dessert.getId()));
                            child.setListener(this);
                            // Clicking the entry sends action 5010, and showing it calls show, so
                            // both paths update selectedItem.
                            child.setVisibilityListener(this);
                            child.setActionId(5010);
                            child.setComponentId(70002);
                            final IconLabel iconLabel2 = new IconLabel();
                            iconLabel2.setActive(false);
                            final byte status = dessert.getStatus();
                            final byte rank = HireManager.getInstance().rank;
                            // green when usable, grey above the player's rank, red when out of stock
                            int color = 65280;
                            // The count after the multiplication sign is the number of servings
                            // maxServings reports for this dessert.
                            final short stock = DishModule.maxServings(dessert);
                            if (rank < status) {
                                color = 11316396;
                            }
                            else if (stock <= 0) {
                                color = 16711680;
                            }
                            iconLabel.setAllStateColors(color);
                            iconLabel2.setAllStateColors(color);
                            iconLabel.setText(dessert.getName());
                            iconLabel2.setText(" \u00d7 " + stock);
                            final ComponentContainer componentContainer = new ComponentContainer();
                            componentContainer.setContainerHandler(new GridLayout(2, 0));
                            // The name label goes in first and the count label second;
                            // refreshPrices depends on this order.
                            componentContainer.addChildAt(iconLabel, -1, null);
                            componentContainer.addChildAt(iconLabel2, -1, null);
                            componentContainer.fillPreferredSize(new ShortPoint(0, 38));
                            child.setChild(componentContainer);
                            this.entryPanel.addChildAt(child, -1, null);
                        }
                    }
                }
                // Recorded only after the index check passes.
                this.pageIndex = groupIndex;
                this.entryPanel.isFocusedVisible();
            }
        }
    }

    // The first call asks for confirmation; the confirm button calls back with the stored item and count.
    private void startUse(final short itemId, final short count) {
        // Without a trade manager no prompt is opened, so confirmPending stays as it was.
        final DishModule tradeManager = GameState.getGameState().getTradeManager();
        if (tradeManager == null) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.17"), Messages.translate("DrugUI.18"));
            return;
        }
        if (!this.confirmPending) {
            // Set before the lookup; a missing dessert clears it again, so the next attempt starts
            // with a fresh prompt.
            this.confirmPending = true;
            final RoomInfo dessert = tradeManager.findDessert(itemId);
            if (dessert == null) {
                this.confirmPending = false;
                ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.19"), Messages.translate("DrugUI.20"));
                return;
            }
            // The two action ids passed here come back through onEngineEvent, where 65510 replays
            // the stored request and 65511 cancels it.
            ItemTooltipHelper.openWindow(Messages.translate("DrugUI.21"), Messages.translate("DrugUI.22") + dessert.getName() + Messages.translate("DrugUI.23"), Messages.translate("DrugUI.24"), 65510, Messages.translate("DrugUI.25"), 65511, this);
            // For example, a confirm with count 5 stores the id and 5 here; pressing the first
            // window button then calls startUse(id, 5) with confirmPending true and reaches the
            // order branch.
            this.pendingItem = itemId;
            this.pendingCount = count;
        }
        else {
            this.confirmPending = false;
            // Cleared before the order is tried, so a refused order still needs a new prompt next
            // time.
            this.pendingItem = 0;
            this.pendingCount = 0;
            // The order is tried only while no use is running. When the order is refused or a use
            // is already running, nothing is shown and no task starts.
            if (!this.useRunning && tradeManager.orderDessert(itemId, count)) {
                // Stops any task left from an earlier use before it is replaced.
                if (this.useTask != null && !this.useTask.isIdle()) {
                    this.useTask.stopIfRunning();
                }
                this.progressTicks = 0;
                this.useTask = new StateHolder(this, 0);
                TaskQueue.getIoQueue().submit(this.useTask);
                this.useRunning = true;
                // The old result is cleared so execute waits for a fresh onSlotSwap from this
                // order.
                this.pendingItemId = -1;
                this.useCount = -1;
            }
        }
    }

    /**
     * The first call builds the dialog, and the constructor registers it with the trade manager.
     */
    public static DrugUI getInstance() {
        if (DrugUI.instance == null) {
            DrugUI.instance = new DrugUI();
        }
        return DrugUI.instance;
    }

    /**
     * The listener is removed only when a game state and a trade manager exist, but the instance
     * is always cleared, so the next getInstance registers a new one.
     */
    public static void reset() {
        GameState state = GameState.getGameState();
        if (DrugUI.instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(DrugUI.instance);
        }
        DrugUI.instance = null;
    }

    /**
     * Updates the count text and colours of the entries already listed, without rebuilding the
     * page.
     */
    private void refreshPrices() {
        if (this.entryPanel == null) {
            return;
        }
        final DishModule tradeManager = GameState.getGameState().getTradeManager();
        if (tradeManager == null) {
            return;
        }
        final Component2[] children = this.entryPanel.getChildren();
        for (int i = 0; i < children.length; ++i) {
            // Every child is a WrapperPanel, since showPage adds nothing else to entryPanel.
            final WrapperPanel wrapperPanel = (WrapperPanel)children[i];
            // Counts are rewritten for every listed entry. Colours follow the findDessert lookup and
            // stay unchanged when it returns null.
            final short stock = DishModule.maxServings(tradeManager.findDessert((short)wrapperPanel.getPayload()));
            // Child 1 is the count label and child 0 the name label, matching the order showPage
            // adds them.
            final IconLabel iconLabel = (IconLabel)((ComponentContainer)wrapperPanel.getChild()).getChildren()[1];
            final IconLabel iconLabel2 = (IconLabel)((ComponentContainer)wrapperPanel.getChild()).getChildren()[0];
            iconLabel.setText(" \u00d7 " + stock);
            final short n = (short)wrapperPanel.getPayload();
            final RoomInfo combo = GameState.getGameState().getTradeManager().findDessert(n);
            if (combo != null) {
                final byte status = combo.getStatus();
                final byte rank = HireManager.getInstance().rank;
                int color = 65280;
                final short stock2 = DishModule.maxServings(combo);
                if (rank < status) {
                    color = 11316396;
                }
                else if (stock2 <= 0) {
                    color = 16711680;
                }
                iconLabel2.setAllStateColors(color);
                iconLabel.setAllStateColors(color);
            }
        }
    }

    @Override
    public final void onRoomMessage(final String message) {
        if (this.useTask != null) {
            if (!this.useTask.isIdle()) {
                this.useTask.stopIfRunning();
            }
            if (this.progressBar != null) {
                this.progressBar.setProgress(0, 100);
            }
        }
        this.useRunning = false;
        this.pendingItemId = -1;
        this.useCount = -1;
        // A message equal to the DrugUI.26 text closes the use silently; any other text is shown
        // in a dialog.
        if (!message.equals(Messages.translate("DrugUI.26"))) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.27"), message);
        }
    }

    @Override
    public final void onSlotSwap(final short pendingItemId, final short useCount) {
        this.pendingItemId = pendingItemId;
        this.useCount = useCount;
    }

    @Override
    public final boolean execute(final StateHolder stateHolder) {
        if (stateHolder == this.useTask) {
            ++this.progressTicks;
            if (this.progressBar != null) {
                this.progressBar.setProgress(this.progressTicks, 100);
            }
            if (this.progressTicks >= 100) {
                this.progressTicks = 0;
                if (this.progressBar != null) {
                    this.progressBar.setProgress(this.progressTicks, 100);
                }
                if (this.pendingItemId != -1) {
                    final DishModule tradeManager = GameState.getGameState().getTradeManager();
                    if (tradeManager != null) {
                        final RoomInfo dessert = tradeManager.findDessert(this.pendingItemId);
                        if (dessert != null) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.28"), Messages.translate("DrugUI.29") + dessert.getName() + " \u00d7 " + this.useCount + " ] .");
                            // The count field is cleared only when the dessert is still found.
                            this.countField.setText("");
                        }
                    }
                    this.useRunning = false;
                    // Counts and colours are redrawn after a finished use.
                    this.refreshPrices();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean onEngineEvent(final Object source, final int actionId) {
        // The event is consumed even when a running use keeps the dialog open.
        if (actionId == 103) {
            if (!this.useRunning) {
                this.dismiss();
            }
            return true;
        }
        // Changing tabs refills the shared list with the newly selected group.
        if (actionId == 100000993) {
            if (this.itemList != null) {
                this.showPage(this.itemList.getSelectedIndex());
            }
            return true;
        }
        if (actionId == 5010) {
            if (source instanceof WrapperPanel) {
                this.selectedItem = (short)((WrapperPanel)source).getPayload();
            }
            return true;
        }
        // Validates the typed count before startUse. Input "abc" gives the parse error dialog, and
        // "0" gives the DrugUI.7 dialog. With a stock of 7, entering "12" shows the limit, puts
        // "7" in the field and returns, so the player must press confirm again.
        if (actionId == 5100) {
            ModeManager.setFocusedComponent(this.lastSelected);
            if (this.countField != null) {
                final String text = this.countField.getText();
                try {
                    final short count = Short.parseShort(text);
                    if (count <= 0) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.7"), Messages.translate("DrugUI.8"));
                        return true;
                    }
                    final DishModule tradeManager = GameState.getGameState().getTradeManager();
                    if (tradeManager == null) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.9"), Messages.translate("DrugUI.10"));
                        return true;
                    }
                    final RoomInfo dessert = tradeManager.findDessert(this.selectedItem);
                    // An unknown selection is ignored without any dialog.
                    if (dessert == null) {
                        return true;
                    }
                    final short stock = DishModule.maxServings(dessert);
                    if (count > stock) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.11"), Messages.translate("DrugUI.12") + stock + Messages.translate("DrugUI.13"));
                        this.countField.setText(stock + "");
                        return true;
                    }
                    this.startUse(this.selectedItem, count);
                }
                catch (NumberFormatException ex) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.15"), Messages.translate("DrugUI.16"));
                    ModeManager.setFocusedComponent(this.lastSelected);
                }
            }
            return true;
        }
        // Uses the full maxServings count directly, so the parse and range checks of action 5100
        // are skipped.
        if (actionId == 5101) {
            ModeManager.setFocusedComponent(this.lastSelected);
            final DishModule tradeManager2 = GameState.getGameState().getTradeManager();
            if (tradeManager2 != null) {
                final RoomInfo dessert2 = tradeManager2.findDessert(this.selectedItem);
                if (dessert2 != null) {
                    this.startUse(this.selectedItem, DishModule.maxServings(dessert2));
                }
            }
            return true;
        }
        // Confirmation accepted: confirmPending is still true here, so startUse goes straight to
        // the order phase.
        if (actionId == 65510) {
            this.startUse(this.pendingItem, this.pendingCount);
            return true;
        }
        // Cancelled: the stored item and count are left in place, and the next prompt overwrites
        // them.
        if (actionId == 65511) {
            this.confirmPending = false;
            return true;
        }
        // Any other action goes to the DialogPanel handling.
        return super.onEngineEvent(source, actionId);
    }

    @Override
    public final void show(final Component2 value) {
        if (value instanceof WrapperPanel) {
            this.selectedItem = (short)((WrapperPanel)value).getPayload();
            this.lastSelected = value;
            final DishModule tradeManager = GameState.getGameState().getTradeManager();
            if (this.infoPanel != null && tradeManager != null) {
                if (tradeManager.findDessert(this.selectedItem) == null) {
                    return;
                }
                this.infoPanel.getListView().setText(tradeManager.describeDessert(this.selectedItem));
            }
        }
    }

    @Override
    public final void hide(final Component2 component) {
    }

    /**
     * Creates each sub-component only on the first call and reuses it after that, but clears and
     * refills the content panel on every call. Returns before changing anything when the trade
     * manager or its groups are missing.
     */
    public final void build() {
        final DishModule tradeManager = GameState.getGameState().getTradeManager();
        if (tradeManager == null) {
            return;
        }
        final short[][] dessertGroups = tradeManager.getDessertGroups();
        if (dessertGroups == null) {
            return;
        }
        this.getLeftButton().setEnabled(false);
        this.getRightButton().setEnabled(false);
        if (this.infoPanel == null) {
            this.infoPanel = new PagedListPanel();
        }
        if (this.entryPanel == null) {
            this.entryPanel = new ComponentContainer();
            final BoxLayout containerHandler = new BoxLayout();
            containerHandler.setFill(true);
            containerHandler.setGap(3);
            this.entryPanel.setContainerHandler(containerHandler);
        }
        if (this.scrollView == null) {
            (this.scrollView = new ScrollPane()).setComponentId(10007);
            this.scrollView.setContent(this.entryPanel);
        }
        if (this.listPanel == null) {
            (this.listPanel = new ComponentContainer()).setContainerHandler(new GridLayout(2, 0));
            this.listPanel.setComponentId(20060);
            this.listPanel.setBorder(new Frame(2, 4, 4, 4));
            this.listPanel.addChildAt(this.scrollView, -1, null);
            this.listPanel.addChildAt(this.infoPanel, -1, null);
        }
        if (this.itemList == null) {
            this.itemList = GongTouchUI.createDefaultTab();
            // Each tab is named from the first dessert of its group, so every group needs at least
            // one id and that id must be found, or this loop throws.
            for (int i = 0; i < dessertGroups.length; ++i) {
                final RoomInfo dessert = tradeManager.findDessert(dessertGroups[i][0]);
                final PropsBase propsBase = new PropsBase();
                propsBase.setType(dessert.getTypeCode());
                final String typeName = propsBase.getTypeName();
                // Size code 1 puts the DrugUI.1 text before the type name.
                if (dessert.getSizeCode() == 1) {
                    this.itemList.addTabNamed(new StringBuffer().append(Messages.translate("DrugUI.1")).append(typeName).toString(), this.listPanel);
                }
                else {
                    this.itemList.addTabNamed(typeName, this.listPanel);
                }
            }
        }
        if (this.confirmButton == null) {
            (this.confirmButton = new IconLabel()).setAutoRepeat(false);
            this.confirmButton.setActive(false);
            this.confirmButton.setText(Messages.translate("DrugUI.2"));
            this.confirmButton.setListener(this);
            this.confirmButton.setActionId(5100);
            this.confirmButton.setComponentId(423);
        }
        if (this.maxButton == null) {
            (this.maxButton = new IconLabel()).setAutoRepeat(false);
            this.maxButton.setActive(false);
            this.maxButton.setText(Messages.translate("DrugUI.3"));
            this.maxButton.setListener(this);
            this.maxButton.setActionId(5101);
            this.maxButton.setComponentId(423);
        }
        if (this.countField == null) {
            this.countField = MultiTapTextField.create();
        }
        if (this.progressBar == null) {
            (this.progressBar = new InfoPanel()).setMode((byte)2);
            this.progressBar.setProgress(0, 100);
            this.progressBar.onTick();
        }
        if (this.bottomPanel == null) {
            (this.bottomPanel = new ComponentContainer()).setContainerHandler(new GridLayout());
            final IconLabel child = new IconLabel();
            child.setActive(false);
            child.setText(Messages.translate("DrugUI.4"));
            final ComponentContainer componentContainer = new ComponentContainer();
            componentContainer.setContainerHandler(new BorderLayout());
            componentContainer.addChildAt(child, -1, "WEST");
            componentContainer.addChildAt(this.countField, -1, "CENTER");
            this.bottomPanel.addChildAt(componentContainer, -1, null);
            this.bottomPanel.addChildAt(this.confirmButton, -1, null);
            this.bottomPanel.addChildAt(this.progressBar, -1, null);
            this.bottomPanel.addChildAt(this.maxButton, -1, null);
        }
        this.getContentPanel().removeAllChildren();
        this.getContentPanel().setContainerHandler(new BorderLayout());
        this.getContentPanel().setBorder(new Frame(0, 5, 13, 5));
        this.getContentPanel().addChildAt(this.itemList, -1, "CENTER");
        this.getContentPanel().addChildAt(this.bottomPanel, -1, "SOUTH");
        // The page is filled after the popup is shown, using whichever tab is selected.
        this.reselect();
        this.popupCentered();
        this.showPage(this.itemList.getSelectedIndex());
        if (this.entryPanel != null) {
            this.entryPanel.isFocusedVisible();
        }
    }

    @Override
    public final void dismiss() {
        // Leaving the dialog also ends any running use and drops its stored result, but
        // confirmPending and the stored request are not changed.
        super.dismiss();
        if (this.useTask != null && !this.useTask.isIdle()) {
            this.useTask.stopIfRunning();
        }
        this.useRunning = false;
        this.pendingItemId = -1;
        this.useCount = -1;
    }
}
