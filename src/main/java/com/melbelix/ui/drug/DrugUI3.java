/*
 * Shows a singleton dialog for brewing items from the trade manager's main groups, with one tab
 * per group. Every tab shares one list and description panel, which showCategory refills when the
 * tab changes. Clicking or showing a row records its id, and the two buttons send a count to
 * tryBrew. tryBrew works in two steps: the first call opens a confirmation window, and the confirm
 * event calls it again to order and start a progress task on the IO queue. execute advances the
 * bar, and onSlotSwap stores the result that execute shows at 100; onRoomMessage and dismiss reset
 * the brewing state.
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
 * 熬药UI面板。
 * 按分类以标签页展示药品列表和药品详情，底部为数量输入、操作按钮和进度条。
 * 选中药品后可按输入数量熬制，也可按最大库存熬制。
 * 熬药时显示进度条，完成后更新库存数量。
 */
public final class DrugUI3 extends DialogPanel implements RoomListener, VisibilityListener, TaskAction {

    /**
     * Created lazily by onTick and cleared by release; the constructor registers each instance as
     * a trade manager listener.
     */
    public static DrugUI3 instance;
    /**
     * Built in buildUI and null before then, so every progress update checks it first; progress is
     * always shown out of 100.
     */
    private InfoPanel progressBar;

    /**
     * Progress task of the current brew; execute compares the task it is given with this field, so
     * an older task returns false on its next call once this is replaced.
     */
    private StateHolder progressTask;

    /**
     * True from a successful orderMain until the result dialog, onRoomMessage or dismiss. While
     * true, a confirmed tryBrew does not order again and event 103 does not close the panel.
     */
    private boolean brewing;
    /**
     * Number of execute calls on the current task, kept in the range 0 to 100.
     */
    private int progress;
    /**
     * True between the first tryBrew call that opens the confirmation window and the confirm or
     * cancel event.
     */
    private boolean confirmPending;
    /**
     * Arguments saved by the first tryBrew call so that confirm event 65510 can replay them.
     */
    private short pendingId;
    private short pendingCount;

    /**
     * Vertical box of WrapperPanel rows. Each row's payload is a Short drug id, and its child has
     * the name label at index 0 and the count label at index 1; refreshCounts depends on this
     * layout.
     */
    private ComponentContainer itemContainer;
    /**
     * Tab strip with one tab per main group; all tabs hold the same listPanel.
     */
    private TabbedPanel itemList;
    private PagedListPanel infoPanel;
    private ScrollPane itemScroll;
    private ComponentContainer listPanel;
    /**
     * Set by show and by event 5010, and read by both buttons.
     */
    private short selectedId;
    private ComponentContainer controlPanel;
    private IconLabel okButton;
    private IconLabel maxButton;
    private MultiTapTextField countField;
    /**
     * Stays -1 until showCategory first finishes building a list.
     */
    private int currentCategory = -1;
    /**
     * Result reported by onSlotSwap; -1 means no result yet, and execute keeps looping until
     * swapFrom changes.
     */
    private short swapFrom = -1;
    private short swapTo = -1;
    /**
     * Row that focus is returned to when the buttons or the parse error dialog take it away.
     */
    Component2 selectedItem = null;

    /** 构造面板并注册为管理器的监听器 */
    public DrugUI3() {
        // Registers this instance as a trade manager listener; release removes it again.
        GameState.getGameState().getTradeManager().addListener(this);
    }

    /**
     * 根据分类索引加载该分类下的药品列表
     * @param category 分类索引
     */
    private void showCategory(int category) {
        // Rows are cleared first, so each early return below leaves an empty list rather than the
        // previous category.
        if (itemContainer != null) {
            itemContainer.removeAllChildren();
        }
        DishModule rm = GameState.getGameState().getTradeManager();
        if (rm == null) {
            return;
        }
        short[][] groups = rm.getMainGroups();
        // A category index past the last group leaves the list empty and currentCategory
        // unchanged.
        if (groups == null || category >= groups.length) {
            return;
        }
        int rows = groups[category].length;
        int i = 0;
        while (i < rows) {
            RoomInfo drug = rm.findMain(groups[category][i]);
            // A row is added only when findMain finds the drug and its status does not exceed the
            // player's rank.
            if (drug != null && drug.getStatus() <= HireManager.getInstance().rank) {
                WrapperPanel wrapper = new WrapperPanel();
                wrapper.setActive(true);
                IconLabel nameLabel = new IconLabel();
                nameLabel.setHAlign(1);
                nameLabel.setActive(false);
                // The id is boxed as a Short; refreshCounts, show and event 5010 all cast the
                // payload back to Short.
                wrapper.setPayload(new Short(drug.getId()));
                // Clicks come back as action 5010 to onEngineEvent, and the visibility listener's
                // show callback fills the description panel.
                wrapper.setListener(this);
                wrapper.setVisibilityListener(this);
                wrapper.setActionId(5010);
                wrapper.setComponentId(70002);
                IconLabel countLabel = new IconLabel();
                countLabel.setActive(false);
                byte drugRank = drug.getStatus();
                byte playerRank = HireManager.getInstance().rank;
                // The rank test comes before the stock test. A drug within rank with stock 0 gets
                // 0xFF0000, and one with stock 3 keeps 0xFF00.
                int color = 0xFF00;
                short stock = DishModule.maxServings(drug);
                if (playerRank < drugRank) {
                    color = 0xACACAC;
                } else if (stock <= 0) {
                    color = 0xFF0000;
                }
                nameLabel.setAllStateColors(color);
                countLabel.setAllStateColors(color);
                nameLabel.setText(drug.getName());
                // Count text reads " × n", where n is the current maxServings value for the drug.
                countLabel.setText(new StringBuffer(" \u00d7 ").append(stock).toString());
                ComponentContainer row = new ComponentContainer();
                // Two columns: the name on the left and the count on the right, added in that
                // order.
                row.setContainerHandler(new GridLayout(2, 0));
                row.addChildAt(nameLabel, -1, null);
                row.addChildAt(countLabel, -1, null);
                row.fillPreferredSize(new ShortPoint(0, 38));
                wrapper.setChild(row);
                itemContainer.addChildAt(wrapper, -1, null);
            }
            i++;
        }
        // Recorded only after the list has been rebuilt for a valid category.
        this.currentCategory = category;
        itemContainer.isFocusedVisible();
    }

    /**
     * 尝试发起熬药：首次调用时校验药品存在并弹出确认对话框，
     * 确认后再次调用时提交熬药并启动进度任务。
     * @param drugId 药品ID
     * @param count 数量
     */
    private void tryBrew(short drugId, short count) {
        DishModule rm = GameState.getGameState().getTradeManager();
        if (rm == null) {
            // With no manager the confirm state is left as it is, and only an error dialog
            // appears.
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.17"), Messages.translate("DrugUI.18"));
            return;
        }
        if (confirmPending) {
            // The pending fields are cleared before ordering; the confirm event passes them in as
            // arguments, so drugId and count already hold their values.
            confirmPending = false;
            pendingId = 0;
            pendingCount = 0;
            // While a brew is running, a confirmation is consumed without ordering.
            if (!brewing) {
                boolean ok = rm.orderMain(drugId, count);
                if (ok) {
                    // A running task is stopped before it is replaced, and execute also rejects
                    // any task that is no longer progressTask.
                    if (progressTask != null && !progressTask.isIdle()) {
                        progressTask.stopIfRunning();
                    }
                    progressTask = new StateHolder(this, 0);
                    // From here the progress advances each time the IO queue runs execute on this
                    // task.
                    TaskQueue.getIoQueue().submit(progressTask);
                    brewing = true;
                    // Clears any earlier result so that execute waits for this order's onSlotSwap.
                    swapFrom = -1;
                    swapTo = -1;
                }
            }
        } else {
            // Set before the lookup and cleared again if the drug is missing, so no confirmation
            // is left waiting.
            confirmPending = true;
            RoomInfo drug = rm.findMain(drugId);
            if (drug == null) {
                confirmPending = false;
                ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.19"), Messages.translate("DrugUI.20"));
            } else {
                ItemTooltipHelper.openWindow(Messages.translate("DrugUI.21"),
                        new StringBuffer(String.valueOf(Messages.translate("DrugUI.22"))).append(drug.getName()).append(Messages.translate("DrugUI.23")).toString(),
                        Messages.translate("DrugUI.24"), 65510, Messages.translate("DrugUI.25"), 65511, this);
                pendingId = drugId;
                pendingCount = count;
            }
        }
    }

    /**
     * 获取或创建DrugUI3单例
     * @return 面板实例
     */
    public static DrugUI3 onTick() {
        // The first call builds the panel, and the constructor registers it as a listener; later
        // calls return the same object until release.
        if (instance == null) {
            instance = new DrugUI3();
        }
        return instance;
    }

    /**
     * 释放面板实例（注销静态引用）
     */
    public static void release() {
        // The old instance leaves the trade manager. The next onTick builds and registers a fresh
        // instance.
        GameState state = GameState.getGameState();
        // Unregisters only when a game state and manager exist; the reference is cleared in every
        // case.
        if (instance != null && state != null && state.getTradeManager() != null) {
            state.getTradeManager().removeListener(instance);
        }
        instance = null;
    }

    /**
     * 刷新药品列表中的库存数量显示
     */
    private void refreshCounts() {
        if (itemContainer != null) {
            DishModule rm = GameState.getGameState().getTradeManager();
            if (rm != null) {
                Component2[] rows = itemContainer.getChildren();
                int i = 0;
                while (i < rows.length) {
                    // Every child is assumed to be a WrapperPanel built by showCategory, with a
                    // Short payload.
                    WrapperPanel wp = (WrapperPanel) rows[i];
                    short drugId = ((Short) wp.getPayload()).shortValue();
                    RoomInfo drug = rm.findMain(drugId);
                    // The stock is recomputed, so the counts reflect the manager's current data
                    // after a brew.
                    short stock = DishModule.maxServings(drug);
                    ComponentContainer container = (ComponentContainer) wp.getChild();
                    IconLabel countIcon = (IconLabel) container.getChildren()[1];
                    // Index 0 is the name label and index 1 the count label, matching the order in
                    // which showCategory adds them.
                    IconLabel nameIcon = (IconLabel) ((ComponentContainer) wp.getChild()).getChildren()[0];
                    countIcon.setText(new StringBuffer(" \u00d7 ").append(stock).toString());
                    short id = ((Short) wp.getPayload()).shortValue();
                    // The count text and the colours both come from findMain for the same id. If
                    // findMain returns null, the row keeps its old colours.
                    RoomInfo sell = GameState.getGameState().getTradeManager().findMain(id);
                    if (sell != null) {
                        byte drugRank = sell.getStatus();
                        byte playerRank = HireManager.getInstance().rank;
                        // Same colour rule as showCategory: rank first, then stock of zero or
                        // less.
                        int color = 0xFF00;
                        short currentStock = DishModule.maxServings(sell);
                        if (playerRank < drugRank) {
                            color = 0xACACAC;
                        } else if (currentStock <= 0) {
                            color = 0xFF0000;
                        }
                        nameIcon.setAllStateColors(color);
                        countIcon.setAllStateColors(color);
                    }
                    i = i + 1;
                }
            }
        }
    }

    /**
     * 熬药结束消息回调
     * @param msg 结果消息
     */
    @Override
    public final void onRoomMessage(String msg) {
        // Any message ends the brew: the task stops, the bar returns to 0 and any stored result is
        // dropped.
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
        swapFrom = -1;
        swapTo = -1;
        // A message equal to the DrugUI.26 translation passes silently; any other text is shown in
        // a dialog titled DrugUI.27.
        if (!msg.equals(Messages.translate("DrugUI.26"))) {
            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.27"), msg);
        }
    }

    /**
     * 熬药结果回调，记录结果药品ID和数量，供进度完成时显示
     * @param fromId 结果药品ID
     * @param toId 结果数量
     */
    @Override
    public final void onSlotSwap(short fromId, short toId) {
        // Only stored here; execute shows the result once progress reaches 100.
        swapFrom = fromId;
        swapTo = toId;
    }

    /**
     * 熬药进度任务执行，每tick进度+1，满100且已收到结果时显示结果
     * @param task 状态持有器
     * @return true继续执行，false停止
     */
    @Override
    public final boolean execute(StateHolder task) {
        boolean running = false;
        // A stale task that is no longer progressTask gets false and stops.
        if (task == progressTask) {
            // Starting from 0, the 100th call reaches 100; calls 1 to 99 return true.
            progress = progress + 1;
            if (progressBar != null) {
                progressBar.setProgress(progress, 100);
            }
            if (progress < 100) {
                running = true;
            } else {
                // At 100 the counter and bar go back to 0 before the result check.
                progress = 0;
                if (progressBar != null) {
                    progressBar.setProgress(progress, 100);
                }
                // If a result has arrived, execute shows it, ends brewing, refreshes counts and
                // returns false. Otherwise it returns true, and the bar runs another 100 calls
                // from 0 before checking again.
                if (swapFrom != -1) {
                    DishModule rm = GameState.getGameState().getTradeManager();
                    if (rm != null) {
                        RoomInfo drug = rm.findMain(swapFrom);
                        if (drug != null) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.28"),
                                    new StringBuffer(String.valueOf(Messages.translate("DrugUI.29"))).append(drug.getName()).append(" \u00d7 ").append(swapTo).append(" ] .").toString());
                            // The typed count is cleared only when the result drug is found.
                            countField.setText("");
                        }
                    }
                    brewing = false;
                    // Stock changes after a brew, so the counts and colours are recomputed.
                    refreshCounts();
                } else {
                    running = true;
                }
            }
        }
        return running;
    }

    /**
     * 事件路由
     * @param source 事件源
     * @param eventType 事件类型
     * @return true已处理，false未处理
     */
    @Override
    public final boolean onEngineEvent(Object source, int eventType) {
        // Event 103 closes the panel only when no brew is running, and it is reported as handled
        // in both cases.
        if (eventType == 103) {
            if (!brewing) {
                dismiss();
            }
            return true;
        } else if (eventType == 100000993) {
            // A tab change refills the shared itemContainer with the newly selected group.
            if (itemList != null) {
                int cat = itemList.getSelectedIndex();
                showCategory(cat);
            }
            return true;
        } else if (eventType == 5010) {
            if (source instanceof WrapperPanel) {
                // Event 5010 is a row click; the row's payload becomes the selected id.
                selectedId = ((Short) ((WrapperPanel) source).getPayload()).shortValue();
            }
            return true;
        } else if (eventType == 5100) {
            // Focus goes back to the selected row before any dialog opens.
            ModeManager.setFocusedComponent(selectedItem);
            if (countField != null) {
                String text = countField.getText();
                try {
                    // Empty text, non-digits or values outside the short range, such as "40000",
                    // throw NumberFormatException and reach the DrugUI.15 dialog.
                    short num = Short.parseShort(text);
                    // Zero and negative counts are rejected with a dialog.
                    if (num <= 0) {
                        ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.7"), Messages.translate("DrugUI.8"));
                    } else {
                        DishModule rm = GameState.getGameState().getTradeManager();
                        if (rm == null) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.9"), Messages.translate("DrugUI.10"));
                            return true;
                        }
                        RoomInfo drug = rm.findMain(selectedId);
                        // If no drug is found for selectedId, the event is still reported as
                        // handled without any message.
                        if (drug != null) {
                            short stock = DishModule.maxServings(drug);
                            // Example: with stock 5 and input 8, a dialog opens, the field becomes
                            // "5" and no brew starts; pressing again goes on to confirmation for
                            // 5.
                            if (num > stock) {
                                ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.11"),
                                        new StringBuffer(String.valueOf(Messages.translate("DrugUI.12"))).append(stock).append(Messages.translate("DrugUI.13")).toString());
                                countField.setText(new StringBuffer().append(stock).toString());
                                return true;
                            }
                            // The first call only opens the confirmation window; ordering waits
                            // for event 65510.
                            tryBrew(selectedId, num);
                        }
                    }
                } catch (NumberFormatException e) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.15"), Messages.translate("DrugUI.16"));
                    ModeManager.setFocusedComponent(selectedItem);
                }
            }
            return true;
        } else if (eventType == 5101) {
            ModeManager.setFocusedComponent(selectedItem);
            DishModule rm = GameState.getGameState().getTradeManager();
            if (rm != null) {
                RoomInfo drug = rm.findMain(selectedId);
                if (drug != null) {
                    // The maximum button uses the current maxServings value directly as the count,
                    // and it goes through the same confirmation step.
                    short maxCount = DishModule.maxServings(drug);
                    tryBrew(selectedId, maxCount);
                }
            }
            return true;
        } else if (eventType == 65510) {
            // Second tryBrew call, with the values stored when the confirmation window opened.
            tryBrew(pendingId, pendingCount);
            return true;
        } else if (eventType == 65511) {
            // Cancel leaves pendingId and pendingCount set; the next first call overwrites them.
            confirmPending = false;
            return true;
        }
        // Any other event falls through to the DialogPanel handling.
        return super.onEngineEvent(source, eventType);
    }

    /**
     * 选中药品时显示详情
     * @param source 选中的组件
     */
    @Override
    public final void show(Component2 source) {
        if (source instanceof WrapperPanel) {
            WrapperPanel wp = (WrapperPanel) source;
            // Stores both the id for the buttons and the component that focus returns to.
            selectedId = ((Short) wp.getPayload()).shortValue();
            selectedItem = source;
            DishModule rm = GameState.getGameState().getTradeManager();
            if (infoPanel != null && rm != null) {
                RoomInfo room = rm.findMain(selectedId);
                // If the drug is not found, the description panel keeps its previous text.
                if (room != null) {
                    String desc = rm.describeMain(selectedId);
                    infoPanel.getListView().setText(desc);
                }
            }
        }
    }

    /**
     * 组件隐藏回调（无操作）
     * @param source 隐藏的组件
     */
    @Override
    public final void hide(Component2 source) {
    }

    /**
     * 构建整个UI布局：分类标签页（药品列表与详情）、底部操作栏
     */
    public final void buildUI() {
        DishModule rm = GameState.getGameState().getTradeManager();
        // Nothing is built unless the manager and its groups exist.
        if (rm != null) {
            short[][] groups = rm.getMainGroups();
            if (groups != null) {
                getLeftButton().setEnabled(false);
                getRightButton().setEnabled(false);
                // Each piece is created only once and reused on later buildUI calls, so the typed
                // count and the tabs persist between openings.
                if (infoPanel == null) {
                    infoPanel = new PagedListPanel();
                }
                if (itemContainer == null) {
                    itemContainer = new ComponentContainer();
                    BoxLayout vbox = new BoxLayout();
                    vbox.setFill(true);
                    vbox.setGap(3);
                    itemContainer.setContainerHandler(vbox);
                }
                if (itemScroll == null) {
                    itemScroll = new ScrollPane();
                    itemScroll.setComponentId(10007);
                    itemScroll.setContent(itemContainer);
                }
                if (listPanel == null) {
                    listPanel = new ComponentContainer();
                    // Two columns: the scrolling list on the left and the description on the
                    // right. This single panel is added to every tab.
                    GridLayout grid = new GridLayout(2, 0);
                    listPanel.setContainerHandler(grid);
                    listPanel.setComponentId(20060);
                    listPanel.setBorder(new Frame(2, 4, 4, 4));
                    listPanel.addChildAt(itemScroll, -1, null);
                    listPanel.addChildAt(infoPanel, -1, null);
                }
                if (itemList == null) {
                    itemList = GongTouchUI.createDefaultTab();
                    // Each tab's name comes from the type code of its group's first drug. A size
                    // code of 1 adds the DrugUI.1 prefix, so each group needs at least one id that
                    // findMain can resolve.
                    for (int i = 0; i < groups.length; i++) {
                        RoomInfo drug = rm.findMain(groups[i][0]);
                        PropsBase itemBase = new PropsBase();
                        itemBase.setType(drug.getTypeCode());
                        String typeName = itemBase.getTypeName();
                        if (drug.getSizeCode() == 1) {
                            itemList.addTabNamed(new StringBuffer(String.valueOf(Messages.translate("DrugUI.1"))).append(typeName).toString(), listPanel);
                        } else {
                            itemList.addTabNamed(typeName, listPanel);
                        }
                    }
                }
                if (okButton == null) {
                    okButton = new IconLabel();
                    okButton.setAutoRepeat(false);
                    okButton.setActive(false);
                    okButton.setText(Messages.translate("DrugUI.2"));
                    okButton.setListener(this);
                    okButton.setActionId(5100);
                    okButton.setComponentId(423);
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
                if (countField == null) {
                    countField = MultiTapTextField.create();
                }
                if (progressBar == null) {
                    progressBar = new InfoPanel();
                    progressBar.setMode((byte) 2);
                    // The bar starts at 0 of 100.
                    progressBar.setProgress(0, 100);
                    progressBar.onTick();
                }
                if (controlPanel == null) {
                    controlPanel = new ComponentContainer();
                    // Children are added in the order input row, OK button, progress bar, maximum
                    // button.
                    controlPanel.setContainerHandler(new GridLayout());
                    IconLabel label = new IconLabel();
                    label.setActive(false);
                    label.setText(Messages.translate("DrugUI.4"));
                    ComponentContainer inputRow = new ComponentContainer();
                    inputRow.setContainerHandler(new BorderLayout());
                    inputRow.addChildAt(label, -1, "WEST");
                    inputRow.addChildAt(countField, -1, "CENTER");
                    controlPanel.addChildAt(inputRow, -1, null);
                    controlPanel.addChildAt(okButton, -1, null);
                    controlPanel.addChildAt(progressBar, -1, null);
                    controlPanel.addChildAt(maxButton, -1, null);
                }
                // The content panel is emptied and refilled on each call, so building again does
                // not duplicate the layout.
                getContentPanel().removeAllChildren();
                getContentPanel().setContainerHandler(new BorderLayout());
                getContentPanel().setBorder(new Frame(0, 5, 13, 5));
                getContentPanel().addChildAt(itemList, -1, "CENTER");
                getContentPanel().addChildAt(controlPanel, -1, "SOUTH");
                // The dialog is shown before the list is filled for the selected tab.
                reselect();
                popupCentered();
                int cat = itemList.getSelectedIndex();
                showCategory(cat);
                if (itemContainer != null) {
                    itemContainer.isFocusedVisible();
                }
            }
        }
    }

    /**
     * 关闭面板并重置熬药状态
     */
    @Override
    public final void dismiss() {
        // Stops any running progress task and drops the stored result, so an open panel cannot
        // show a result from a closed one. The static instance keeps its widgets for the next
        // buildUI.
        super.dismiss();
        if (progressTask != null && !progressTask.isIdle()) {
            progressTask.stopIfRunning();
        }
        brewing = false;
        swapFrom = -1;
        swapTo = -1;
    }
}
