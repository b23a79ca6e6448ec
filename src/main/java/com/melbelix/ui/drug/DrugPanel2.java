/*
 * Shows a dialog where the player picks a sauce from tabbed groups, enters an amount (or takes the
 * maximum), confirms, and places an order through the game state's trade manager. buildLayout
 * builds the widgets once and rebuilds the content panel on each call; populateGroup then fills
 * the list for the selected tab. Clicks, button presses and confirm-dialog answers all come back
 * through onEngineEvent, which routes them to startBrew. A successful order starts a StateHolder
 * ticker whose execute drives the progress bar. The trade manager's callbacks, onSlotSwap and
 * onRoomMessage, supply the result or end the brew. The brewing, confirming, pending and hover
 * fields are the state these paths share.
 */
package com.melbelix.ui.drug;

import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.guard.GameState;
import com.melbelix.room.DishModule;
import com.melbelix.room.RoomInfo;
import com.melbelix.room.RoomListener;
import com.melbelix.slot.HireManager;
import com.melbelix.props.PropsBase;
import com.melbelix.client.GameClient;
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
 * The panel serves as the room listener for the trade manager, as the visibility listener for its
 * list cells (show and hide), and as the task action that its progress holder calls.
 */
public final class DrugPanel2 extends DialogPanel
        implements RoomListener, VisibilityListener, TaskAction {

    /**
     * Holds the single panel created lazily by getInstance; clearInstance unregisters it and drops
     * the reference.
     */
    public static DrugPanel2 instance;

    private InfoPanel progressBar;
    /**
     * The ticker started by the last successful order; it is stopped before a new one replaces it,
     * so only one ticker moves the bar.
     */
    private StateHolder progressTask;
    /**
     * True from a successful order until execute reports a result, onRoomMessage arrives or the
     * dialog is dismissed; while true, event 103 will not close the dialog.
     */
    private boolean brewing;
    private int progress;
    /**
     * True while the confirmation window is open; the pending item and count are replayed when the
     * confirm button (65510) fires.
     */
    private boolean confirming;
    private short pendingItem;
    private short pendingCount;
    private TabbedPanel drugList;
    private PagedListPanel infoPanel;
    private ScrollPane listHolder;
    private ComponentContainer topPanel;
    private ComponentContainer itemGrid;
    private short selectedItemId;
    private ComponentContainer bottomPanel;
    private IconLabel useButton;
    private IconLabel maxButton;
    private MultiTapTextField amountField;
    /**
     * Index of the tab whose sauces are currently listed; it stays -1 until populateGroup first
     * completes.
     */
    private int currentGroup = -1;
    /**
     * Item id and count reported through onSlotSwap; -1 means no result is waiting, so execute
     * keeps cycling the bar instead of reporting.
     */
    private short hoverId = -1;
    private short hoverCount = -1;
    /**
     * The last cell passed to show(); the Use and Max handlers return focus to it.
     */
    Component2 selectedNode = null;

    public DrugPanel2() {
        GameState.getGameState().getTradeManager().addListener(this);
    }

    /**
     * Rebuilds topPanel with one clickable cell per sauce in the group whose status does not
     * exceed the player's rank. It needs buildLayout to have created topPanel first, because cells
     * are added to it without a check.
     */
    private void populateGroup(int groupIndex) {
        if (topPanel != null) {
            topPanel.removeAllChildren();
        }

        DishModule dm = GameState.getGameState().getTradeManager();
        if (dm == null) return;

        short[][] groups = dm.getSauceGroups();
        // An index past the last group returns after the list was already cleared, so the list is
        // left empty.
        if (groups == null || groupIndex >= groups.length) return;

        for (int i = 0, cnt = groups[groupIndex].length; i < cnt; ++i) {
            RoomInfo sauce = dm.findSauce(groups[groupIndex][i]);
            if (sauce == null || sauce.getStatus() > HireManager.getInstance().rank) continue;

            // Build cell: [name label] [ × count]
            WrapperPanel cell = new WrapperPanel();
            cell.setActive(true);
            IconLabel nameLabel = new IconLabel();
            nameLabel.setHAlign(1);
            nameLabel.setActive(false);
            // The boxed sauce id is the only link from a cell back to its sauce; refreshCounts,
            // event 5010 and show all read it back.
            cell.setPayload(new Short(sauce.getId()));
            cell.setListener(this);
            cell.setVisibilityListener(this);
            // Action id 5010 routes clicks on the cell to onEngineEvent, which selects this sauce.
            cell.setActionId(5010);
            cell.setComponentId(70002);

            IconLabel countLabel = new IconLabel();
            countLabel.setActive(false);

            byte requiredLevel = sauce.getStatus();
            byte playerRank = HireManager.getInstance().rank;
            // Green by default, grey when the rank is below the status, red when no servings are
            // possible; for example, maxServings 0 at a sufficient rank gives red.
            int textColor = 0x00FF00;
            short count = DishModule.maxServings(sauce);
            if (playerRank < requiredLevel) {
                textColor = 0xACACAC;
            } else if (count <= 0) {
                textColor = 0xFF0000;
            }
            nameLabel.setAllStateColors(textColor);
            countLabel.setAllStateColors(textColor);
            nameLabel.setText(sauce.getName());
            countLabel.setText(new StringBuffer(" × ").append(count).toString());

            ComponentContainer content = new ComponentContainer();
            // Two columns, with the name at child index 0 and the count at index 1; refreshCounts
            // reads the labels back by these positions.
            content.setContainerHandler(new GridLayout(2, 0));
            content.addChildAt(nameLabel, -1, null);
            content.addChildAt(countLabel, -1, null);
            content.setSize(new ShortPoint(0, 38));

            cell.setChild(content);
            topPanel.addChildAt(cell, -1, null);
        }

        currentGroup = groupIndex;
        topPanel.isFocusedVisible();
    }

    // The first call asks for confirmation; the confirmed call places the order.
    private void startBrew(short itemId, short amount) {
        // Without a trade manager the user only gets an error dialog, and neither the confirming
        // nor the pending state changes.
        DishModule dm = GameState.getGameState().getTradeManager();
        if (dm == null) {
            ItemTooltipHelper.openOkDialog(
                    Messages.translate("DrugUI.17"),
                    Messages.translate("DrugUI.18"));
            return;
        }

        if (confirming) {
            confirming = false;
            // Pending values are cleared before ordering, so a later confirm cannot replay this
            // order.
            pendingItem = 0;
            pendingCount = 0;

            // The order is placed only when no brew is running and orderSauce accepts it;
            // otherwise nothing else changes.
            if (!brewing && dm.orderSauce(itemId, amount)) {
                if (progressTask != null && !progressTask.isIdle()) {
                    progressTask.stopIfRunning();
                }
                progress = 0;
                // The new holder calls back into execute with this panel as its action, and
                // progress starts again from 0.
                progressTask = new StateHolder(this, 0);
                TaskQueue.getIoQueue().submit(progressTask);
                brewing = true;
                // Clears any result left by an earlier order, so execute cannot report it against
                // the new one.
                hoverId = -1;
                hoverCount = -1;
            }
        } else {
            confirming = true;
            RoomInfo sauce = dm.findSauce(itemId);
            if (sauce == null) {
                // Resets confirming so that the next press asks for confirmation again instead of
                // ordering an unknown id.
                confirming = false;
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("DrugUI.19"),
                        Messages.translate("DrugUI.20"));
                return;
            }
            // The two buttons send 65510 (confirm) and 65511 (cancel) back to onEngineEvent on
            // this panel.
            ItemTooltipHelper.openWindow(
                    Messages.translate("DrugUI.21"),
                    new StringBuffer().append(Messages.translate("DrugUI.22"))
                            .append(sauce.getName())
                            .append(Messages.translate("DrugUI.23"))
                            .toString(),
                    Messages.translate("DrugUI.24"), 65510,
                    Messages.translate("DrugUI.25"), 65511, this);
            pendingItem = itemId;
            pendingCount = amount;
        }
    }

    public static DrugPanel2 getInstance() {
        if (instance == null) {
            instance = new DrugPanel2();
        }
        return instance;
    }

    /**
     * The listener is removed only when the state and its trade manager still exist; the static
     * reference is dropped in every case.
     */
    public static void clearInstance() {
        GameState state = GameState.getGameState();
        if (instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(instance);
        }
        instance = null;
    }

    /**
     * Updates the counts in place without rebuilding the list. Every child of topPanel must be a
     * WrapperPanel built by populateGroup, with a Short payload. Colours change only when
     * findSauce knows the id.
     */
    private void refreshCounts() {
        if (topPanel == null) return;
        DishModule dm = GameState.getGameState().getTradeManager();
        if (dm == null) return;

        Component2[] cells = topPanel.getChildren();
        for (int i = 0; i < cells.length; ++i) {
            WrapperPanel cell = (WrapperPanel) cells[i];
            short id = ((Short) cell.getPayload()).shortValue();
            RoomInfo sauce = dm.findSauce(id);
            short count = DishModule.maxServings(sauce);

            ComponentContainer content = (ComponentContainer) cell.getChild();
            IconLabel countLabel = (IconLabel) content.getChildren()[1];
            IconLabel nameLabel = (IconLabel) content.getChildren()[0];
            countLabel.setText(new StringBuffer(" × ").append(count).toString());

            // The id is read again and looked up through a fresh getTradeManager call, and colours
            // follow the same rule as populateGroup. Example: rank 3 with status 5 gives grey;
            // rank 5 with status 3 and 0 servings gives red.
            id = ((Short) cell.getPayload()).shortValue();
            RoomInfo combo = GameState.getGameState().getTradeManager().findSauce(id);
            if (combo != null) {
                byte requiredLevel = combo.getStatus();
                byte playerRank = HireManager.getInstance().rank;
                int textColor = 0x00FF00;
                count = DishModule.maxServings(combo);
                if (playerRank < requiredLevel) {
                    textColor = 0xACACAC;
                } else if (count <= 0) {
                    textColor = 0xFF0000;
                }
                nameLabel.setAllStateColors(textColor);
                countLabel.setAllStateColors(textColor);
            }
        }
    }

    @Override
    public final void onRoomMessage(String text) {
        if (progressTask != null) {
            if (!progressTask.isIdle()) {
                progressTask.stopIfRunning();
            }
            if (progressBar != null) {
                progressBar.setProgress(0, 100);
            }
        }
        brewing = false;
        hoverId = -1;
        hoverCount = -1;

        // A message equal to the DrugUI.26 text is not shown; every other text opens an OK dialog.
        if (!text.equals(Messages.translate("DrugUI.26"))) {
            ItemTooltipHelper.openOkDialog(
                    Messages.translate("DrugUI.27"), text);
        }
    }

    @Override
    public final void onSlotSwap(short id, short count) {
        hoverId = id;
        hoverCount = count;
    }

    @Override
    public final boolean execute(StateHolder task) {
        if (task == progressTask) {
            progress++;
            if (progressBar != null) {
                progressBar.setProgress(progress, 100);
            }

            if (progress >= 100) {
                progress = 0;
                if (progressBar != null) {
                    progressBar.setProgress(progress, 100);
                }

                if (hoverId != -1) {
                    DishModule dm = GameState.getGameState().getTradeManager();
                    if (dm != null) {
                        RoomInfo sauce = dm.findSauce(hoverId);
                        if (sauce != null) {
                            ItemTooltipHelper.openOkDialog(
                                    Messages.translate("DrugUI.28"),
                                    new StringBuffer().append(Messages.translate("DrugUI.29"))
                                            .append(sauce.getName()).append(" × ")
                                            .append(hoverCount).append(" ] .")
                                            .toString());
                            // The amount field is cleared only after a result that names a known
                            // sauce.
                            amountField.setText("");
                        }
                    }
                    brewing = false;
                    // Brewing ends and the counts are recalculated, since the order has changed
                    // how many servings are possible.
                    refreshCounts();
                    return false;
                }
            }
            return true;
        }
        // Calls for any holder other than the current ticker return false.
        return false;
    }

    @Override
    public final boolean onEngineEvent(Object source, int eventId) {
        if (eventId == 103) {
            if (!brewing) {
                dismiss();
            }
            return true;
        }
        if (eventId == 100000993) {
            if (drugList != null) {
                populateGroup(drugList.getSelectedIndex());
            }
            return true;
        }
        if (eventId == 5010) {
            if (source instanceof WrapperPanel) {
                selectedItemId = ((Short) ((WrapperPanel) source).getPayload()).shortValue();
            }
            return true;
        }
        if (eventId == 5100) {
            ModeManager.setFocusedComponent(selectedNode);
            if (amountField != null) {
                String input = amountField.getText();
                try {
                    // Text that is not a number, or is outside the short range, for example "abc"
                    // or "40000", raises NumberFormatException and shows the DrugUI.15 dialog.
                    short amount = Short.parseShort(input);
                    if (amount <= 0) {
                        ItemTooltipHelper.openOkDialog(
                                Messages.translate("DrugUI.7"),
                                Messages.translate("DrugUI.8"));
                    } else {
                        DishModule dm = GameState.getGameState().getTradeManager();
                        if (dm == null) {
                            ItemTooltipHelper.openOkDialog(
                                    Messages.translate("DrugUI.9"),
                                    Messages.translate("DrugUI.10"));
                        } else {
                            RoomInfo sauce = dm.findSauce(selectedItemId);
                            // An unknown selected id makes Use do nothing.
                            if (sauce == null) return true;
                            short maxCount = DishModule.maxServings(sauce);
                            // An amount above the maximum is refused and the field is set to the
                            // maximum. For example, input 12 with max 7 leaves "7" in the field,
                            // and the user must press Use again.
                            if (amount > maxCount) {
                                ItemTooltipHelper.openOkDialog(
                                        Messages.translate("DrugUI.11"),
                                        new StringBuffer().append(Messages.translate("DrugUI.12"))
                                                .append(maxCount).append(Messages.translate("DrugUI.13"))
                                                .toString());
                                amountField.setText(new StringBuffer().append(maxCount).toString());
                            } else {
                                startBrew(selectedItemId, amount);
                            }
                        }
                    }
                } catch (NumberFormatException nfe) {
                    ItemTooltipHelper.openOkDialog(
                            Messages.translate("DrugUI.15"),
                            Messages.translate("DrugUI.16"));
                    ModeManager.setFocusedComponent(selectedNode);
                }
            }
            return true;
        }
        if (eventId == 5101) {
            ModeManager.setFocusedComponent(selectedNode);
            DishModule dm = GameState.getGameState().getTradeManager();
            if (dm == null) return true;
            RoomInfo sauce = dm.findSauce(selectedItemId);
            if (sauce == null) return true;
            // Max orders the whole maxServings count for the selected sauce and goes through the
            // same confirmation as Use.
            short count = DishModule.maxServings(sauce);
            startBrew(selectedItemId, count);
            return true;
        }
        if (eventId == 65510) {
            // Replays the values stored by the first startBrew call; because confirming is still
            // true, this call places the order.
            startBrew(pendingItem, pendingCount);
            return true;
        }
        if (eventId == 65511) {
            // Cancel only clears confirming; the stale pending values are replaced the next time a
            // confirmation opens.
            confirming = false;
            return true;
        }
        return super.onEngineEvent(source, eventId);
    }

    @Override
    public final void show(Component2 tooltipOwner) {
        if (tooltipOwner instanceof WrapperPanel) {
            selectedItemId = ((Short) ((WrapperPanel) tooltipOwner).getPayload()).shortValue();
            selectedNode = tooltipOwner;

            DishModule dm = GameState.getGameState().getTradeManager();
            if (infoPanel != null && dm != null) {
                RoomInfo sauce = dm.findSauce(selectedItemId);
                if (sauce != null) {
                    String desc = dm.describeSauce(selectedItemId);
                    infoPanel.getListView().setText(desc);
                }
            }
        }
    }

    @Override
    public final void hide(Component2 component) {

    }

    /**
     * Each widget is created only once, guarded by its null check, but the content panel is
     * cleared and reassembled on every call, so repeated calls do not stack children. It returns
     * early when there is no trade manager or no groups.
     */
    public final void buildLayout() {
        DishModule dishModule = GameState.getGameState().getTradeManager();
        if (dishModule == null) {
            return;
        }

        short[][] groups = dishModule.getSauceGroups();
        if (groups == null) {
            return;
        }
        // The dialog's own buttons are disabled; ordering goes only through the Use and Max
        // buttons.
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);
        if (infoPanel == null) {
            infoPanel = new PagedListPanel();
        }
        if (topPanel == null) {
            topPanel = new ComponentContainer();
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setFill(true);
            boxLayout.setGap(3);
            topPanel.setContainerHandler(boxLayout);
        }
        if (listHolder == null) {
            listHolder = new ScrollPane();
            listHolder.setComponentId(10007);
            listHolder.setContent(topPanel);
        }
        if (this.itemGrid == null) {
            this.itemGrid = new ComponentContainer();
            GridLayout gridLayout = new GridLayout(2, 0);
            this.itemGrid.setContainerHandler(gridLayout);
            this.itemGrid.setComponentId(20060);
            Frame pad = new Frame(2, 4, 4, 4);
            this.itemGrid.setBorder(pad);
            this.itemGrid.addChildAt(listHolder, -1, null);
            this.itemGrid.addChildAt(infoPanel, -1, null);
        }
        if (drugList == null) {
            drugList = GongTouchUI.createDefaultTab();

            // Every tab shares the same itemGrid, and populateGroup swaps its contents. Each tab
            // is named after the type of its group's first sauce, with the DrugUI.1 text in front
            // when that sauce's size code is 1.
            for (int group = 0; group < groups.length; ++group) {
                RoomInfo sauce = dishModule.findSauce(groups[group][0]);
                PropsBase propsBase = new PropsBase();
                propsBase.setType(sauce.getTypeCode());
                String type = propsBase.getTypeName();
                if (sauce.getSizeCode() == 1) {
                    drugList.addTabNamed(new StringBuffer(String.valueOf(Messages.translate("DrugUI.1")))
                            .append(type).toString(), this.itemGrid);
                } else {
                    drugList.addTabNamed(type, this.itemGrid);
                }
            }
        }
        if (useButton == null) {
            useButton = new IconLabel();
            useButton.setAutoRepeat(false);
            useButton.setActive(false);
            useButton.setText(Messages.translate("DrugUI.2"));
            useButton.setListener(this);
            // Action ids 5100 and 5101 must match the Use and Max branches in onEngineEvent.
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
            IconLabel brewLabel = new IconLabel();
            brewLabel.setActive(false);
            brewLabel.setText(Messages.translate("DrugUI.4"));
            ComponentContainer amountRow = new ComponentContainer();
            amountRow.setContainerHandler(new BorderLayout());
            amountRow.addChildAt(brewLabel, -1, "WEST");
            amountRow.addChildAt(amountField, -1, "CENTER");
            bottomPanel.addChildAt(amountRow, -1, null);
            bottomPanel.addChildAt(useButton, -1, null);
            bottomPanel.addChildAt(progressBar, -1, null);
            bottomPanel.addChildAt(maxButton, -1, null);
        }
        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(new BorderLayout());
        Frame margin = new Frame(0, 5, 13, 5);
        getContentPanel().setBorder(margin);
        getContentPanel().addChildAt(drugList, -1, "CENTER");
        getContentPanel().addChildAt(bottomPanel, -1, "SOUTH");
        // The tabs and the popup are set up before the list is filled for the selected tab.
        reselect();
        popupCentered();
        populateGroup(drugList.getSelectedIndex());
        if (topPanel != null) {
            topPanel.isFocusedVisible();
        }
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        if (progressTask != null && !progressTask.isIdle()) {
            progressTask.stopIfRunning();
        }
        brewing = false;
        hoverId = -1;
        hoverCount = -1;
    }

}
