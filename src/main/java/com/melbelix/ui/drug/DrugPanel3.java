/*
 * Lets the player pick a recipe from tabbed groups, choose a count and brew it, then shows a
 * 100-step progress bar until the result arrives. build creates the widgets once and loads the
 * selected tab. loadTab adds one row for each recipe the player's rank allows, and show or event
 * 5010 records the chosen recipe in selectedDrug. The confirm and max buttons check a count and
 * call useDrug, which runs twice per order: first to open a confirmation window, then from that
 * window's 65510 event to place the order and start progressTask. execute advances progress,
 * onSlotSwap stores the produced item, and onRoomMessage and dismiss stop the task and clear the
 * brewing state.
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
 * 配药面板：处理药品配方列表显示、出丹进度显示、出丹命令的发送。
 */
public final class DrugPanel3
        extends DialogPanel
        implements RoomListener, VisibilityListener, TaskAction {
    /**
     * Single shared panel, created by getInstance and released by clearInstance.
     */
    public static DrugPanel3 instance;

    private InfoPanel progressBar; // 出丹进度条.
    /**
     * Created around this panel in useDrug; execute only advances progress for the holder stored
     * here.
     */
    private StateHolder progressTask; // 出丹进度显示动画计时.
    /**
     * 标记此面板是否正在显示出丹进度.
     */
    private boolean brewing;

    /**
     * Counts from 0 to 100 and is mirrored on progressBar; it returns to 0 on reaching 100 and in
     * onRoomMessage.
     */
    private int progress; // 配药进度.

    //pending drug相关数据
    private boolean pendingConfirm; // 对话框确认时是否还有待配药品.
    /**
     * Set by the first useDrug call and handed back to useDrug by the 65510 event; cleared to 0
     * once the order is attempted.
     */
    private short pendingItemId; // 要领取界面上显示的确认物品类型id.
    private short pendingCount; // 要领取的确认界面上显示的确认物品个数.

    private TabbedPanel itemList;
    private PagedListPanel infoPanel;
    private ScrollPane scrollPane; // 当前丹药列表所在的scrollpane.
    private ComponentContainer listContainer; // 包含丹药列表以及信息面板的panel.
    private ComponentContainer drugContainer; // 丹药列表主panel
    private short selectedDrug; // 当前显示出来的选中的那个药品.
    private ComponentContainer bottomContainer; // 配药面板中底部操作区.
    private IconLabel confirmButton; // 按给定数目配药的确认按钮.
    private IconLabel maxButton; // 配置的丹药数目为当前持有的药品数目时候的确认按钮.
    private MultiTapTextField countField; // 执行操作的物品数量.
    private int selectedRow = -1; //丹药类别所在的tab的index.
    /**
     * -1 until onSlotSwap reports the produced item; execute only shows the result dialog when
     * this is not -1.
     */
    private short pendingDrugId = -1; // 正在出丹的药品类型id.
    private short drugCount = -1; // 正在出丹的药品个数.

    /**
     * Row last passed to show; the confirm and max buttons move focus back to it.
     */
    Component2 selectedComponent = null;

    /**
     * 构造一个DrugPanel3的实例.
     */
    public DrugPanel3() {
        // 监听配药面板事件.
        GameState.getGameState().getTradeManager().addListener(this);
    }


    /**
     * 加载指定类别的丹药数据，丹药行的layout采用了
     * 内层为grid布局外层为box布局的结构.
     *
     * @param row 要加载的子panel所对应的组名index.
     */
    private void loadTab(int row) {
        // Old rows are cleared first because every tab shows this same container, so switching
        // tabs replaces the rows instead of adding to them.
        if (drugContainer != null) {
            drugContainer.removeAllChildren();
        }

        DishModule tm = GameState.getGameState().getTradeManager();
        if (tm == null) return;

        short[][] comboGroups = tm.getComboGroups();
        if (comboGroups == null) return;

        // A row index past the last group leaves the container empty and selectedRow unchanged.
        if (row < comboGroups.length) {
            //去掉无效的具体配方号
            for (int i = 0, length = comboGroups[row].length; i < length; i++) {
                // Ids that findCombo cannot resolve are skipped, as are recipes whose status value
                // is above the player's rank.
                RoomInfo info = tm.findCombo(comboGroups[row][i]);
                if (info == null) continue;
                //如果配方所需等级 大于角色等级，则不显示
                if (info.getStatus() > HireManager.getInstance().rank)
                    continue;

                WrapperPanel row_panel = new WrapperPanel();
                row_panel.setFocusable(true);
                IconLabel row_name = new IconLabel();
                row_name.setHAlign(1);
                row_name.setActive(false);
                // The recipe id is stored on the row as a Short payload; show, event 5010 and
                // refreshPrices read it back with a Short cast.
                row_panel.setPayload(new Short(info.getId()));
                row_panel.setListener(this);
                row_panel.setVisibilityListener(this);
                // Pressing the row sends action id 5010 to the 5010 branch of onEngineEvent, which
                // updates selectedDrug.
                row_panel.setActionId(5010);
                row_panel.setComponentId(70002);
                IconLabel row_count = new IconLabel();
                row_count.setActive(false);
                //颜色根据药品拥有的状态
                byte reqLevel = info.getStatus();
                byte curLevel = HireManager.getInstance().rank;
                int color;
                short inventoryAmount =
                        DishModule.maxServings(info);


                // Gray when rank is below the requirement, green when at least one serving can be
                // made, red when none; e.g. maxServings 3 gives green and 0 gives red.
                if (curLevel < reqLevel) {//等级不足，药品不能配置
                    color = 0xacacac;
                } else if (inventoryAmount > 0) {
                    color = 0x00ff00;
                } else {
                    color = 0xff0000;
                }

                row_name.setAllStateColors(color);
                row_count.setAllStateColors(color);
                row_name.setText(info.getName());
                // (char) 215 is the multiplication sign, the same one execute writes as a Unicode
                // escape, so three servings read " × 3".
                row_count.setText(" " + ((char) 215) + " " + inventoryAmount);
                ComponentContainer container = new ComponentContainer();
                container.setContainerHandler(new GridLayout(2, 0));
                // The name label goes in first and the count label second; refreshPrices reads
                // them back as children 0 and 1, so this order must stay.
                container.addChildAt(row_name, -1, null);
                container.addChildAt(row_count, -1, null);
                container.setSize(new ShortPoint(0, 38));
                row_panel.setChild(container);
                drugContainer.addChildAt(row_panel, -1, null);
            }

            selectedRow = row;  //记住当前选择项

            drugContainer.isFocusedVisible();
        }
    }

    /**
     * Two-step order. With no confirmation pending it looks up the recipe, opens a window whose
     * buttons raise 65510 and 65511, and stores itemId and count. The 65510 handler then calls it
     * again with those values, and that second call places the order and starts the progress task.
     */
    private void useDrug(short itemId, short count) {
        DishModule tm = GameState.getGameState().getTradeManager();
        if (tm == null) {
            // Without a trade manager only an error dialog opens and pendingConfirm keeps its
            // value.
            ItemTooltipHelper.openOkDialog(
                    Messages.translate("DrugUI.17"),
                    Messages.translate("DrugUI.18"));
        } else if (!pendingConfirm) {
            // 如果没有正在等待玩家确认出丹，则先显示一个窗体让玩家确认出丹操作
            // ，如果有正在等待玩家确认的出丹请求则直接开始请求的药的炮制.
            pendingConfirm = true;
            RoomInfo recipe;
            recipe = tm.findCombo(itemId);
            // An unknown recipe resets pendingConfirm, so the next press starts a new
            // confirmation.
            if (recipe == null) {
                pendingConfirm = false;
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("DrugUI.19"),
                        Messages.translate("DrugUI.20")
                );
            } else {
                String message = Messages.translate("DrugUI.22") +
                        recipe.getName() +
                        Messages.translate("DrugUI.23");
                ItemTooltipHelper.openWindow(
                        Messages.translate("DrugUI.21"),
                        message,
                        Messages.translate("DrugUI.24"),
                        65510,
                        Messages.translate("DrugUI.25"),
                        65511,
                        this);
                pendingItemId = itemId;
                pendingCount = count;
            }
        } else {
            // The stored values are cleared here, after the 65510 handler has already passed them
            // in as arguments.
            pendingConfirm = false;
            pendingItemId = 0;
            pendingCount = 0;
            // No order is sent while a brew is running; if orderCombo refuses, nothing starts but
            // the confirmation is still used up.
            if (brewing ||
                    !tm.orderCombo(itemId, count)) {
                return;
            }
            // Any older task is stopped so it does not keep advancing the shared progress counter
            // alongside the new one.
            if (progressTask != null && !progressTask.isIdle()) {
                progressTask.stopIfRunning();
            }
            progressTask = new StateHolder(this, 0);
            TaskQueue.getIoQueue().submit(progressTask);
            brewing = true;

            // The result fields are reset so that only an onSlotSwap arriving after this order
            // lets execute show a result.
            pendingDrugId = -1;
            drugCount = -1;
        }
    }


    /**
     * Creates the panel on first use; its constructor registers it with the trade manager, and
     * clearInstance undoes that registration.
     */
    public static DrugPanel3 getInstance() {
        if (instance == null) {
            instance = new DrugPanel3();
        }

        return instance;
    }

    /**
     * Unregisters the listener only when game state and trade manager exist, then drops the
     * instance in every case.
     */
    public static void clearInstance() {
        GameState state = GameState.getGameState();
        if (instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(instance);
        }
        instance = null;
    }


    /**
     * 刷新当前列表里显示的数据里的可制作药品个数.
     */
    private void refreshPrices() {
        // Rows only exist after build has created this container and loadTab has filled it.
        if (drugContainer == null) return;

        DishModule tm = GameState.getGameState().getTradeManager();
        if (tm == null) return;
        Component2[] children = drugContainer.getChildren();
        for (int i = 0; i < children.length; i++) {
            // Each child is treated as a row made by loadTab: a WrapperPanel with a Short payload
            // wrapping a container of name and count labels.
            WrapperPanel wp = (WrapperPanel) children[i];
            RoomInfo recipe =
                    tm.findCombo(((Short) wp.getPayload()).shortValue());
            short inventoryAmount = DishModule.maxServings(recipe);
            IconLabel item =
                    (IconLabel) ((ComponentContainer) wp.getChild()).getChildren()[0];
            IconLabel count =
                    (IconLabel) ((ComponentContainer) wp.getChild()).getChildren()[1];
            // Only count text and colors change; no rows are added or removed, so a recipe the
            // player's rank newly allows appears only after loadTab runs again.
            count.setText(" " + ((char) 215) + " " + inventoryAmount);

            short itemId = ((Short) wp.getPayload()).shortValue();
            RoomInfo po = GameState.getGameState().getTradeManager().findCombo(itemId);
            if (po != null) {
                byte reqLevel = po.getStatus();
                byte curLevel = HireManager.getInstance().rank;
                int color;
                short inventoryAmount1 =
                        DishModule.maxServings(po);
                // Same color rule as loadTab: gray below the required rank, green with servings,
                // red without.
                if (curLevel < reqLevel) {
                    color = 0xacacac;
                } else if (inventoryAmount1 > 0) {
                    color = 0x00ff00;
                } else {
                    color = 0xff0000;
                }

                item.setAllStateColors(color);
                count.setAllStateColors(color);
            }


        }
    }

    /**
     * Any message from the trade manager ends the current brew: the task stops, the bar returns to
     * 0 and the result fields reset. A message equal to the translated DrugUI.26 text ends there;
     * any other message is shown in a dialog.
     */
    @Override
    public final void onRoomMessage(String msg) {
        if (progressTask != null) {
            if (!progressTask.isIdle()) {
                progressTask.stopIfRunning();
            }
            if (progressBar != null) {
                progressBar.setProgress(0, 100);
            }
        }
        brewing = false;
        progress = 0;
        pendingDrugId = -1;
        drugCount = -1;
        if (msg.equals(Messages.translate("DrugUI.26"))) {
            return;
        }

        ItemTooltipHelper.openOkDialog(
                Messages.translate("DrugUI.27"), msg);
    }

    /**
     * Records the produced item and count; execute shows them once progress next reaches 100.
     */
    @Override
    public final void onSlotSwap(short itemId, short count) {
        pendingDrugId = itemId;
        drugCount = count;
    }

    /**
     * Advances progress by 1 for each call with progressTask and shows it on the bar; calls with
     * any other holder return false. It returns false once the result has been shown and true
     * otherwise.
     */
    @Override
    public final boolean execute(StateHolder holder) {
        boolean result = false;

        if (holder == progressTask) {
            progress++;
            if (progressBar != null) {
                progressBar.setProgress(progress, 100);
            }

            // Example: from 99 one call reaches 100, the bar is set full, then the counter and the
            // bar both go back to 0.
            if (progress >= 100) {
                progress = 0;
                if (progressBar != null) {
                    progressBar.setProgress(progress, 100);
                }

                // If no result has arrived yet, this is skipped and true is returned, so the bar
                // cycles again from 0 until onSlotSwap sets the id.
                if (pendingDrugId != -1) {

                    DishModule tm = GameState.getGameState().getTradeManager();
                    if (tm != null) {
                        RoomInfo recipe = tm.findCombo(pendingDrugId);
                        if (recipe != null) {
                            String message =
                                    Messages.translate("DrugUI.29") +
                                            recipe.getName() +
                                            " \u00d7 " +
                                            drugCount +
                                            " ] .";
                            ItemTooltipHelper.openOkDialog(
                                    Messages.translate("DrugUI.28"),
                                    message);
                            // The count field is emptied, so the next confirm press needs a new
                            // number; empty text fails parseShort and shows the DrugUI.15 dialog.
                            countField.setText("");
                        }
                    }


                    // Clearing brewing lets event 103 close the panel again and lets useDrug place
                    // another order.
                    brewing = false;
                    refreshPrices();
                    return result;
                }
            }
            result = true;
        }
        return result;
    }


    /**
     * Handles panel events. Event 103 closes the panel unless a brew is running, 100000993 reloads
     * the selected tab and 5010 records a pressed row. Events 5100 and 5101 come from the confirm
     * and max buttons, and 65510 and 65511 from the confirmation window. Handled codes return
     * true; all other codes go to DialogPanel.
     */
    @Override
    public final boolean onEngineEvent(Object obj, int evtCode) {
        if (evtCode == 103) {
            if (!brewing) {
                dismiss();
            }
        } else if (evtCode == 100000993) {
            if (itemList != null) {
                int selectedTab = itemList.getSelectedIndex();
                loadTab(selectedTab);
            }
        } else if (evtCode == 5010) {
            if (obj instanceof WrapperPanel) {
                Short itemId = (Short) ((WrapperPanel) obj).getPayload();
                selectedDrug = itemId.shortValue();
            }
        } else if (evtCode == 5100) {
            ModeManager.setFocusedComponent(selectedComponent);
            if (countField == null) {
                return true;
            }

            String text = countField.getText();
            short count = 0;
            try {
                // parseShort throws for empty, non-numeric or out-of-range text such as 40000, and
                // the catch below then shows a dialog.
                count = Short.parseShort(text);
                if (count <= 0) {
                    ItemTooltipHelper.openOkDialog(
                            Messages.translate("DrugUI.7"),
                            Messages.translate("DrugUI.8"));
                    return true;
                }

                DishModule tm = GameState.getGameState().getTradeManager();
                if (tm == null) {
                    ItemTooltipHelper.openOkDialog(
                            Messages.translate("DrugUI.9"),
                            Messages.translate("DrugUI.10"));
                    return true;
                }

                RoomInfo recipe = tm.findCombo(selectedDrug);
                if (recipe == null) {
                    return true;
                }

                short inventoryAmount =
                        DishModule.maxServings(recipe);
                // Example: asking for 5 when maxServings gives 3 shows a dialog naming 3 and puts
                // "3" in the field instead of ordering.
                if (count > inventoryAmount) {
                    String msg =
                            Messages.translate("DrugUI.12") +
                                    inventoryAmount +
                                    Messages.translate("DrugUI.13");
                    ItemTooltipHelper.openOkDialog(
                            Messages.translate("DrugUI.11"), msg);
                    countField.setText(Short.toString(inventoryAmount));
                    return true;
                }

                // This only opens the confirmation window; the order is placed when its 65510
                // event calls useDrug again.
                useDrug(selectedDrug, count);
            } catch (NumberFormatException e) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("DrugUI.15"),
                        Messages.translate("DrugUI.16"));
                ModeManager.setFocusedComponent(selectedComponent);
            }
        } else if (evtCode == 5101) {
            ModeManager.setFocusedComponent(selectedComponent);
            DishModule tm = GameState.getGameState().getTradeManager();
            if (tm != null) {
                RoomInfo recipe = tm.findCombo(selectedDrug);
                if (recipe != null) {
                    // Uses the full amount maxServings reports and skips the count field.
                    short count =
                            DishModule.maxServings(recipe);
                    useDrug(selectedDrug, count);
                }
            }
        } else if (evtCode == 65510) {
            useDrug(pendingItemId, pendingCount);
        } else if (evtCode == 65511) {
            // Cancelling only clears the flag; the next confirmation overwrites the stored item
            // and count.
            pendingConfirm = false;
        } else {
            return super.onEngineEvent(obj, evtCode);
        }

        return true;
    }


    /**
     * For a row made by loadTab, stores its recipe as selectedDrug, keeps the row for refocusing
     * and shows describeCombo's text in the info panel. Any other component is ignored.
     */
    @Override
    public final void show(Component2 root) {
        if (root instanceof WrapperPanel) {
            selectedDrug = ((Short) ((WrapperPanel) root).getPayload()).shortValue();
            selectedComponent = root;

            DishModule dm = GameState.getGameState().getTradeManager();

            if (infoPanel != null && dm != null) {
                RoomInfo info = dm.findCombo(selectedDrug);
                if (info != null) {
                    String des = dm.describeCombo(selectedDrug);
                    infoPanel.getListView().setText(des);
                }
            }
        }

    }

    @Override
    public final void hide(Component2 root) {

    }

    /**
     * Builds the panel and shows it centered. Each widget is created only on the first call and
     * reused after that, while the content panel is emptied and refilled on every call. It returns
     * early when there is no trade manager or no combo groups.
     */
    public final void build() {
        DishModule tm = GameState.getGameState().getTradeManager();
        if (tm == null) return;

        short[][] ids = tm.getComboGroups();
        if (ids == null) return;

        setTitle(Messages.translate("DrugUI.0"));
        //取消原有分页控制
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);

        if (infoPanel == null) {
            infoPanel = new PagedListPanel();
        }

        if (drugContainer == null) {
            drugContainer = new ComponentContainer();
            BoxLayout layout = new BoxLayout();
            layout.setFill(true);
            layout.setGap(3);
            drugContainer.setContainerHandler(layout);
        }

        if (scrollPane == null) {
            scrollPane = new ScrollPane();
            scrollPane.setComponentId(10007);
            scrollPane.setContent(drugContainer);
        }

        // One list container holds the row scroll pane and the info panel; each tab shows this
        // same container, and loadTab swaps the rows inside it.
        if (listContainer == null) {
            listContainer = new ComponentContainer();
            GridLayout layout = new GridLayout(2, 0);
            listContainer.setContainerHandler(layout);
            listContainer.setComponentId(20060);
            listContainer.setBorder(new Frame(2, 4, 4, 4));
            listContainer.addChildAt(scrollPane, -1, null);
            listContainer.addChildAt(infoPanel, -1, null);
        }

        if (itemList == null) {
            itemList = GongTouchUI.createDefaultTab();
            for (int i = 0; i < ids.length; i++) {
                // Each tab is named from the type of its group's first recipe, so each group needs
                // a first id that findCombo resolves; size code 1 adds the DrugUI.1 prefix.
                RoomInfo po = tm.findCombo(ids[i][0]);

                PropsBase itemProperty = new PropsBase();
                itemProperty.setType(po.getTypeCode());
                String name = itemProperty.getTypeName();

                if (po.getSizeCode() == 1)
                    itemList.addTabNamed(Messages.translate("DrugUI.1") + name, listContainer);
                else
                    itemList.addTabNamed(name, listContainer);

            }
        }

        if (confirmButton == null) {
            confirmButton = new IconLabel();
            confirmButton.setAutoRepeat(false);
            confirmButton.setActive(false);
            confirmButton.setText(Messages.translate("DrugUI.2"));
            confirmButton.setListener(this);
            // 5100 sends this button's press to the count-checking branch of onEngineEvent; the
            // max button below uses 5101.
            confirmButton.setActionId(5100);
            confirmButton.setComponentId(0x01a7);
        }

        if (maxButton == null) {
            maxButton = new IconLabel();
            maxButton.setAutoRepeat(false);
            maxButton.setActive(false);
            maxButton.setText(Messages.translate("DrugUI.3"));
            maxButton.setListener(this);
            maxButton.setActionId(5101);
            maxButton.setComponentId(0x01a7);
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

        // Bottom row order: count label with field, confirm button, progress bar, max button.
        if (bottomContainer == null) {
            bottomContainer = new ComponentContainer();
            bottomContainer.setContainerHandler(new GridLayout());
            IconLabel countLabel = new IconLabel();

            countLabel.setActive(false);
            countLabel.setText(Messages.translate("DrugUI.4"));

            ComponentContainer panel = new ComponentContainer();
            panel.setContainerHandler(new BorderLayout());
            panel.addChildAt(countLabel, -1, "WEST");
            panel.addChildAt(countField, -1, "CENTER");
            bottomContainer.addChildAt(panel, -1, null);
            bottomContainer.addChildAt(confirmButton, -1, null);
            bottomContainer.addChildAt(progressBar, -1, null);
            bottomContainer.addChildAt(maxButton, -1, null);
        }

        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(new BorderLayout());
        getContentPanel().setBorder(new Frame(0, 5, 13, 5));
        getContentPanel().addChildAt(itemList, -1, "CENTER");
        getContentPanel().addChildAt(bottomContainer, -1, "SOUTH");

        reselect();
        popupCentered();
        // Fills rows for whichever tab itemList reports as selected.
        loadTab(itemList.getSelectedIndex());

        if (drugContainer != null) drugContainer.isFocusedVisible();
    }


    /**
     * Closing also stops the progress task and clears brewing and the result fields, so the panel
     * is idle when it is opened again.
     */
    @Override
    public final void dismiss() {
        super.dismiss();
        if (progressTask != null && !progressTask.isIdle()) {
            progressTask.stopIfRunning();
        }
        brewing = false;
        pendingDrugId = -1;
        drugCount = -1;
    }

}
