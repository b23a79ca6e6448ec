/*
 * Runs a dialog for two equipment operations chosen by mode: mode 0 submits a refine of the item
 * in the middle slot, and mode 1 submits an inherit. The player fills three slots from a popup
 * list of bag items, filtered per slot and mode. Engine event 100 or 101 then calls submitRefine,
 * which checks the slots, currency and bind flags and sends the request to the optimize module.
 * While the request is pending, a queued StateHolder calls execute to run the progress bar. Module
 * callbacks park their results in fields, and execute reads them once a bar cycle ends with
 * updateUI set. A single shared instance comes from onTick, and setMode has to be called before
 * reselect so the labels match the mode.
 */
package com.melbelix.client.screen.equip;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.GameSession;
import com.melbelix.equipoptimize.EquipListener;
import com.melbelix.equipoptimize.EquipOptimizeModule;
import com.melbelix.equipoptimize.EquipRecord;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsListener;
import com.melbelix.props.PropsManager;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.resource.ResourceManager;
import com.alveza.messages.Messages;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ImageView2;
import com.alveza.ui.ModeManager;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class EquipOperateUI extends DialogPanel implements EquipListener,
        PropsListener, TaskAction {
    /**
     * Shared instance, created on the first onTick call and dropped by clearInstance.
     */
    private static EquipOperateUI instance = null;

    /**
     * Task that drives the progress animation through execute. While it is running, submitRefine
     * does nothing. onMessage, onError and event 103 stop it.
     */
    private StateHolder waitTask;
    /**
     * Set when a refine or inherit request is submitted. It is cleared when execute handles the
     * result or when onMessage or onError reports a failure. While it is set, events 100, 101 and
     * 103 are consumed without acting.
     */
    private boolean busy;
    /**
     * Set once the bind warning has been shown. The confirming event 45001 re-enters submitRefine
     * with it still set, which skips the bind check. It is cleared just before submission, by
     * event 45002 and by reselect.
     */
    private boolean bindWarned;
    /**
     * Chosen by event 100 (false) or 101 (true) and passed to both submit calls. In mode 0 it also
     * decides whether ingots (true) or money (false) are compared with the record score.
     */
    private boolean payWithGold;

    /**
     * Result record delivered by onRecordRemoved. primaryFromAgent chooses between this record and
     * slot2Item when execute shows a mode 0 result.
     */
    private EquipRecord primaryItem;
    private boolean primaryFromAgent;
    /**
     * Count and item id from onStateChanged. In mode 0, execute empties slot 2 when the count is 0
     * or less; otherwise it looks the id up in the bag to refresh the slot icon. -1 marks that no
     * callback arrived.
     */
    private int slot2Count;
    private long slot2Id;
    /**
     * Count and item id from onSlotUpdated; in mode 0 they decide in the same way whether slot 0
     * is emptied or refreshed.
     */
    private int slot1Count;
    private long slot1Id;
    /**
     * Parallel arrays from onSnapshot, printed by execute as one "name × count" line per name. The
     * loop runs over the names' length, so the counts array must be at least that long.
     */
    private String[] materialNames;
    private short[] materialCounts;
    /**
     * Result record delivered by onRecordAdded, which also sets primaryFromAgent to true.
     */
    private EquipRecord slot2Item;
    /**
     * Set last in onSnapshot. In execute mode 0, true empties the middle slot and lists the
     * materials; false re-reads the middle item and shows its name and grade.
     */
    private boolean updateEquipList;
    /**
     * Level from onLevelChanged, stored unsigned (0..255), with its item id. In mode 1, execute
     * empties slot 2 when this is 0 or less.
     */
    private int slot3Value;
    private long slot3Id;
    /**
     * Set by onCleared; in mode 1 it decides which of two result messages execute opens.
     */
    private boolean confirmed;
    /**
     * Value and item id from onValueChanged; in mode 1 they decide whether slot 0 is emptied or
     * refreshed.
     */
    private int slot4Count;
    private long slot4Id;
    /**
     * Set by onCleared, onRecordAdded and onRecordRemoved. Cleared by execute after it handles a
     * result, and by onMessage and onError.
     */
    private boolean updateUI;

    /**
     * Slot buttons with action ids 10000 + index, and the text label under or beside each. Indexes
     * match slotItems.
     */
    private IconLabel[] slotButtons = null;
    private IconLabel[] slotLabels = null;
    private IconLabel titleLabel2 = null;
    private InfoPanel progressBar = null;
    private ItemGrid resultList = null;
    private PopupPanel optimizeDialog = null;
    private MenuBar popupMenu = null;
    private PagedListPanel detailPanel = null;
    /**
     * -1 until setMode is called. Only 0 and 1 are handled by reselect, onSlotClicked and
     * submitRefine.
     */
    private byte mode = -1;
    /**
     * Items placed in the three slots. Slot 1 holds the equipment being worked on, since its
     * candidates are type 1 and several paths cast it to EquipmentProps. Slots 0 and 2 refuse
     * items while slot 1 is empty. reselect replaces the array.
     */
    private PropsBase[] slotItems = new PropsBase[3];
    /**
     * Index 0..2 of the last slot button pressed, -1 before any. Events 20000 to 20003 act on this
     * slot, so they assume a button was pressed first.
     */
    private byte selectedSlot = -1;
    /**
     * True while the high-quality prompt of submitRefine is awaiting confirmation. The confirming
     * pass sees it set, skips the prompt and clears it.
     */
    private boolean promptShown = false;
    /**
     * Current bar position, raised by 3 on each execute run and reset to 0 after passing 100.
     */
    private int progressTicks = 0;

    ImageView2 contentPanel3 = null;
    Frame contentPadding = null;
    private IconLabel titleLabel;
    private PagedListPanel slotContainer;
    private IconLabel goldLabel;
    private IconLabel ticketLabel;

    /**
     * Builds the title, a row made of slot 0, a middle column holding slot 1 and the progress bar,
     * and slot 2. Below the row goes the info text panel, and the body panel gets the money and
     * ingot labels. It then registers with both the optimize module and the props manager, so
     * their callbacks reach this object from construction on.
     */
    public EquipOperateUI() {
        getTitleLabel().setContainerHandler(new BorderLayout());
        titleLabel = new IconLabel("");
        titleLabel.setFocusable(false);
        titleLabel.setAllStateColors(0xFFFFFF);
        getTitleLabel().addChildAt(titleLabel, -1, "CENTER");

        Frame frame4 = new Frame();
        frame4.setBounds(15, 10, 10, 10);
        getContentPanel().setBorder(frame4);
        getContentPanel().setContainerHandler(new BorderLayout());
        ComponentContainer contentPanel2 = new ComponentContainer();
        FlowLayout flowLayout4 = new FlowLayout();
        flowLayout4.setGap(20);
        contentPanel2.setContainerHandler(flowLayout4);
        slotButtons = new IconLabel[3];
        slotButtons[0] = new IconLabel();
        slotButtons[1] = new IconLabel();
        slotButtons[2] = new IconLabel();
        ImageView2 imageView2 = new ImageView2();
        // One animated view is given to all three buttons as their state-2 border, so they share a
        // single running animation.
        AnimPlayer animPlayer = AnimPlayer.createPlayer(1810920270);
        animPlayer.scheduleLoad();
        animPlayer.playSequenceNow(0);
        animPlayer.play();
        imageView2.setImage(animPlayer);
        Frame frame2 = new Frame();
        frame2.setBounds(3, 3, 3, 3);
        imageView2.setOffset(19, 42);
        // Each button reports to this class with action id 10000, 10001 or 10002. onEngineEvent
        // subtracts 10000 to get the slot index.
        for (int i = 0; i < slotButtons.length; i++) {
            slotButtons[i].setListener(this);
            slotButtons[i].setActive(true);
            slotButtons[i].setComponentId(20101);
            slotButtons[i].fillPreferredSize(new ShortPoint(38, 38));
            slotButtons[i].setStateBorder(imageView2, (byte) 2);
            slotButtons[i].setActionId(i + 10000);
            slotButtons[i].setAllStateColors(0xFFFFFF);
        }
        slotLabels = new IconLabel[3];
        for (int i = 0; i < slotLabels.length; i++) {
            slotLabels[i] = new IconLabel();
            slotLabels[i].setFocusable(false);
            slotLabels[i].setAllStateColors(0xFFFFFF);
        }
        ComponentContainer contentPanel4 = new ComponentContainer();
        BorderLayout borderLayout3 = new BorderLayout();
        borderLayout3.setVerticalGap(8);
        contentPanel4.setContainerHandler(borderLayout3);
        ComponentContainer panelStack4 = new ComponentContainer();
        FlowLayout flowLayout3 = new FlowLayout();
        flowLayout3.setAlignment(0);
        panelStack4.setContainerHandler(flowLayout3);
        panelStack4.addChildAt(slotButtons[0], -1, null);
        contentPanel4.addChildAt(panelStack4, -1, "NORTH");
        contentPanel4.addChildAt(slotLabels[0], -1, "SOUTH");

        contentPanel2.addChildAt(contentPanel4, -1, "WEST");
        ComponentContainer contentPanel3 = new ComponentContainer();
        BorderLayout borderLayout2 = new BorderLayout();
        borderLayout2.setVerticalGap(8);
        contentPanel3.setContainerHandler(borderLayout2);
        contentPanel3.setComponentId(20094);
        // The middle column is three fifths of the root width at a fixed height of 118; a root
        // width of 240 gives (240*3)/5 = 144.
        contentPanel3.fillPreferredSize(new ShortPoint((ModeManager
                .getRootContainer().getWidth() * 3) / 5, 118));
        ComponentContainer bottomControls2 = new ComponentContainer();
        FlowLayout flowLayout2 = new FlowLayout();
        flowLayout2.setAlignment(0);
        flowLayout2.setGap(5);
        bottomControls2.setContainerHandler(flowLayout2);
        bottomControls2.addChildAt(slotButtons[1], -1, null);
        bottomControls2.addChildAt(slotLabels[1], -1, null);
        contentPanel3.addChildAt(bottomControls2, -1, "NORTH");
        titleLabel2 = new IconLabel();
        titleLabel2.setFocusable(false);
        ComponentContainer panelStack3 = new ComponentContainer();
        FlowLayout flowLayout1 = new FlowLayout();
        flowLayout1.setAlignment(0);
        panelStack3.setContainerHandler(flowLayout1);
        progressBar = new InfoPanel();
        progressBar.setStyle((byte) 2);
        // The bar starts at 0 of 100; execute later moves it in steps of 3.
        progressBar.setProgress(0, 100);
        progressBar.invalidateLayout();
        ComponentContainer progressBarContainer = new ComponentContainer();
        progressBarContainer.setContainerHandler(new BorderLayout());
        progressBarContainer.setBorder(new Frame(3, 10, 5, 10));
        progressBarContainer.addChildAt(progressBar, -1, "CENTER");
        contentPanel3.addChildAt(progressBarContainer, -1, "CENTER");

        contentPanel2.addChildAt(contentPanel3, -1, "CENTER");
        ComponentContainer contentPanel9 = new ComponentContainer();
        BorderLayout borderLayout9 = new BorderLayout();
        borderLayout9.setVerticalGap(8);
        contentPanel9.setContainerHandler(borderLayout9);
        ComponentContainer panelStack9 = new ComponentContainer();
        FlowLayout flowLayout11 = new FlowLayout();
        flowLayout11.setAlignment(0);
        panelStack9.setContainerHandler(flowLayout11);
        panelStack9.addChildAt(slotButtons[2], -1, null);
        contentPanel9.addChildAt(panelStack9, -1, "NORTH");
        contentPanel9.addChildAt(slotLabels[2], -1, "SOUTH");

        contentPanel2.addChildAt(contentPanel9, -1, "WEST");
        ComponentContainer contentPanel = new ComponentContainer();
        FlowLayout flowLayout9 = new FlowLayout();
        flowLayout9.setAlignment(0);
        contentPanel.setContainerHandler(flowLayout9);
        contentPanel.addChildAt(contentPanel2, -1, null);

        ComponentContainer contentPanel12 = new ComponentContainer();
        BorderLayout borderLayout = new BorderLayout();
        contentPanel12.setContainerHandler(borderLayout);
        contentPanel12.setBorder(new Frame(5, 15, 5, 15));
        // Text area used by showItemInfo, showEquipmentInfo, execute and reselect for record
        // details, equipment details and result text.
        slotContainer = new PagedListPanel();
        slotContainer.setActive(false);
        slotContainer.getListView().setText(Messages.translate("EquipOperateUI.130"));

        contentPanel12.addChildAt(slotContainer, -1, null);

        getContentPanel().addChildAt(contentPanel, -1, "NORTH");
        getContentPanel().addChildAt(contentPanel12, -1,
                "CENTER");

        if (goldLabel == null) {
            goldLabel = new IconLabel();
            goldLabel.setIconGap(4);
            goldLabel.setIconBounds(ResourceManager.getInstance().getImage(-1489868696), 0, 0, 16, 16);
            goldLabel.setActive(false);
            goldLabel.setComponentId(50004);
        }
        if (ticketLabel == null) {
            ticketLabel = new IconLabel();
            ticketLabel.setIconGap(4);
            ticketLabel.setIconBounds(ResourceManager.getInstance().getImage(248692974), 0, 0, 25, 16);
            ticketLabel.setActive(false);
            ticketLabel.setComponentId(50004);
        }

        // Money and ingots are read here, then again in reselect and after each handled result;
        // nothing else in this class updates these labels.
        goldLabel.setText(GameSession.getInstance().getMainRole().getMoney() + "");
        ticketLabel.setText(GameSession.getInstance().getMainRole().getIngots() + "");
        getBodyPanel().setContainerHandler(new BorderLayout());
        ComponentContainer panelStack = new ComponentContainer();
        panelStack.setContainerHandler(new GridLayout());
        panelStack.addChildAt(goldLabel, -1, null);
        panelStack.addChildAt(ticketLabel, -1, null);
        getBodyPanel().addChildAt(panelStack, -1, null);

        // Both registrations pass this same object, so equipment and props callbacks both land in
        // the listener methods below.
        EquipOptimizeModule.getInstance().addListener(this);
        PropsManager.getInstance().addListener(this);

    }

    /**
     * Opens the popup that lists bag items a slot can take. An item's type must equal propType; a
     * nonzero slotType also requires a matching consumable subtype. The popup and its widgets are
     * built on the first call and reused afterwards.
     */
    private void refreshCandidates(byte propType, byte slotType) {
        if (optimizeDialog == null) {
            optimizeDialog = new PopupPanel();
            optimizeDialog.setModal(true);
            optimizeDialog.setContainerHandler(new BoxLayout());
            // The popup scales with the engine size: 240 by 320 gives 200 by 220, and the detail
            // panel below the list is then 220/3 = 73 high.
            ShortPoint sz = new ShortPoint(
                    (GameEngine.getInstance().getWidth() * 200) / 240,
                    (GameEngine.getInstance().getHeight() * 220) / 320);
            ComponentContainer contentPanel = new ComponentContainer();
            contentPanel.fillPreferredSize(sz);
            contentPanel.setContainerHandler(new BorderLayout());
            contentPanel.setBorder(new Frame(5, 5, 5, 5));
            contentPanel.setComponentId(20061);

            resultList = new ItemGrid();
            resultList.setListener(this);
            // Firing an entry sends 15005, which opens the slot menu. Selecting one sends 15006,
            // which refreshes detailPanel. Both are handled in onEngineEvent.
            resultList.setFireActionId(15005);
            resultList.setSelectActionId(15006);
            ItemGrid.initCursor();

            detailPanel = new PagedListPanel();
            detailPanel.setComponentId(4);
            detailPanel.setBorder((TipRenderer) null);
            detailPanel.fillPreferredSize(new ShortPoint(sz.cellX, sz.cellY / 3));
            detailPanel.setActive(false);
            detailPanel.getListView().setActive(false);

            IconLabel ic = new IconLabel();

            GameImage im = ResourceManager.getInstance().getImage(-1519210969);
            ic.setIconBounds(im, 0, 0, 35, 35);
            ic.setStateIcon((byte) 3, im, 35, 0, 35, 35);

            ic.setComponentId(50018);
            ic.setHAlign(2);
            // This icon button sends 15000, which closes the popup.
            ic.setActionId(15000);
            ic.setListener(this);

            ComponentContainer panelStack = new ComponentContainer();
            panelStack.setContainerHandler(new BorderLayout());
            IconLabel label = new IconLabel();
            label.setComponentId(50018);

            if (GameClient.verbose) {
                label.setText(Messages.translate("EquipOperateUI.99"));
            } else {
                label.setIcon(ResourceManager.getInstance().getImage(2033416647));
            }
            panelStack.addChildAt(label, -1, "CENTER");
            panelStack.addChildAt(ic, -1, "EAST");
            contentPanel.addChildAt(panelStack, -1, "NORTH");

            contentPanel.addChildAt(resultList, -1, "CENTER");
            contentPanel.addChildAt(detailPanel, -1, "SOUTH");
            optimizeDialog.addChildAt(contentPanel, -1, null);
        }
        // The popup is shown before it is filled. When the bag array is null, an OK dialog is
        // opened instead of refreshing the list.
        optimizeDialog.reselect();
        optimizeDialog.popupCentered();
        PropsBase[] items = PropsManager.getInstance().bagItems;
        if (items != null) {
            // The result array has the bag's length, with matches packed at the front and null
            // after them. The grid therefore receives trailing nulls, and an empty result shows as
            // filteredItems[0] == null.
            PropsBase[] filteredItems = new PropsBase[items.length];
            int len = 0;
            for (int i = 0; i < items.length; i++) {
                // Items are skipped when they are null or carry flag 15. Type 1 items are also
                // skipped when they lack flag 8 in mode 0, or flag 9 in any other mode.
                if (items[i] == null
                        || (items[i].getType() == 1 && !items[i].isFlagSet(mode == 0 ? (byte) 8
                                : (byte) 9))
                        || items[i].isFlagSet((byte) 15)) {
                    continue;
                }

                if (items[i].getType() == propType) {
                    // With a nonzero slotType, only items whose type is not 1 are examined; they
                    // are cast to ConsumableProps and kept when their subtype equals slotType.
                    if (slotType != 0) {
                        if (propType != 1) {
                            ConsumableProps cp = (ConsumableProps) items[i];
                            if (cp.getSubType() == slotType) {
                                filteredItems[len] = cp;
                                len++;
                            }
                        }
                    } else {
                        // For type 5 candidates, when slot 1 is filled and has a module record, a
                        // packed threshold limits the record quality. A threshold of 1530 gives
                        // lower 15 and upper 30, so quality 12 drops the item. Items with no
                        // threshold index are kept.
                        if (5 == propType && slotItems != null
                                && slotItems[1] != null) {
                            EquipRecord record = EquipOptimizeModule
                                    .getInstance().findRecord(
                                            slotItems[1].getCreateTime());
                            if (record != null) {
                                int index = EquipOptimizeModule.getInstance()
                                        .indexOfEquipId(items[i].getOwnerId());
                                if (index != -1) {
                                    int th = EquipOptimizeModule.getInstance()
                                            .getThreshold(index);
                                    int lower = th / 100;
                                    int upper = th % 100;
                                    byte quality = record.getQuality();
                                    if (quality < lower || quality > upper) {
                                        continue;
                                    }
                                }
                            }
                        }
                        // add matching slot type
                        filteredItems[len++] = items[i];
                    }
                }
            }
            resultList.setItems(filteredItems);
            detailPanel.getListView().setText("");
            // The first match fills the detail text. Equipment with grade above 0 gets a suffix,
            // so grade 3 shows "(+3)".
            if (filteredItems.length > 0 && filteredItems[0] != null) {
                byte grade = 0;
                if (filteredItems[0] instanceof EquipmentProps) {
                    grade = ((EquipmentProps) filteredItems[0]).getGrade();
                }
                detailPanel.getListView().setText(
                        Messages.translate("EquipOperateUI.103")
                                + filteredItems[0].getName() + (grade > 0 ?
                                "(+" + grade + ")" :
                                "") + "\n"
                                + Messages.translate("EquipOperateUI.108") + filteredItems[0].getDescription());

            }
            resultList.repaint();
        } else {
            ItemTooltipHelper.openOkDialog(Messages.translate("EquipOperateUI.100"),
                    Messages.translate("EquipOperateUI.101"));
        }

    }

    /**
     * Maps a slot button id to the candidate query. 10001 always lists type 1 items. 10000 lists
     * type 5 in mode 0 and type 4 otherwise. 10002 lists type 13 with subtype 27 in mode 0 and
     * type 29 otherwise.
     */
    private void onSlotClicked(int slot) {
        if (slot == 10001) {
            refreshCandidates((byte) 1, (byte) 0);
            return;
        } else if (slot == 10000) {
            if (mode == 0) {
                refreshCandidates((byte) 5, (byte) 0);
            } else {
                refreshCandidates((byte) 4, (byte) 0);
            }
        } else if (slot == 10002) {
            if (mode == 0) {
                refreshCandidates((byte) 13, (byte) 27);
            } else {
                refreshCandidates((byte) 29, (byte) 0);
            }
        }
    }

    /**
     * Writes a record's quality and score, a percentage line and its attribute bonuses into the
     * follower panel. Nothing happens when either argument is null.
     */
    private void showItemInfo(EquipRecord optimizeInfo, PagedListPanel follower) {
        if (follower == null || optimizeInfo == null) {
            return;
        }
        MarkupBuilder builder = new MarkupBuilder();
        builder.appendObject(Messages.translate("EquipOperateUI.68") + optimizeInfo.getQuality() + Messages.translate("EquipOperateUI.69") + optimizeInfo.getScore() + Messages.translate("EquipOperateUI.70"));
        builder.appendChar('\n');
        builder.appendObject(Messages.translate("EquipOperateUI.71"));
        // The percentage uses the tier of the slot 0 item when the module knows its owner id.
        // Otherwise the record level is shown as it stands.
        if (slotItems != null && slotItems[0] != null) {
            int index = EquipOptimizeModule.getInstance().indexOfEquipId(
                    slotItems[0].getOwnerId());
            if (index != -1) {
                int lv = EquipOptimizeModule.getInstance().getTierLevel(index);
                int rate = 0;
                // Tier 1 adds kind and level, tier 2 multiplies (kind + 1) by level, and any other
                // tier gives 0. With kind 4 and level 30, tier 1 shows 34% and tier 2 gives 150,
                // which is capped to 100%.
                if (lv == 1) {
                    rate = EquipOptimizeModule.getInstance().getTierKind(index)
                            + optimizeInfo.getLevel();
                } else if (lv == 2) {
                    rate = (EquipOptimizeModule.getInstance().getTierKind(index)
                            + 1)
                            * optimizeInfo.getLevel();
                }

                builder.appendObject((rate <= 100 ? rate : 100) + "%");
            } else {
                builder.appendObject(optimizeInfo.getLevel() + "%");
            }
        } else {
            builder.appendObject(optimizeInfo.getLevel() + "%");
        }
        builder.appendChar('\n');
        // attrs is indexed by the values loop, so it must be at least as long as values. Codes 1
        // to 8 each have their own text, and every other code shares a ninth.
        byte[] attrs = optimizeInfo.getSlotTypes();
        int[] values = optimizeInfo.getSlotValues();
        if (attrs != null && values != null) {
            builder.appendObject(Messages.translate("EquipOperateUI.75"));
            for (int i = 0; i < values.length; i++) {
                builder.appendChar('\n');
                byte attr = attrs[i];
                builder.appendObject(
                        attr == 1 ? Messages
                        .translate("EquipOptimizeInfo.0") : attr == 2 ? Messages
                        .translate("EquipOptimizeInfo.1") : attr == 3 ? Messages
                        .translate("EquipOptimizeInfo.2") : attr == 4 ? Messages
                        .translate("EquipOptimizeInfo.3") : attr == 5 ? Messages
                        .translate("EquipOptimizeInfo.4") : attr == 6 ? Messages
                        .translate("EquipOptimizeInfo.5") : attr == 7 ? Messages
                        .translate("EquipOptimizeInfo.6") : attr == 8 ? Messages
                        .translate("EquipOptimizeInfo.7") : Messages
                        .translate("EquipOptimizeInfo.8"));
                // Positive values get a plus sign, so 5 shows " + 5"; zero and negatives show as "
                // 0" and " -3".
                builder.appendObject(values[i] > 0 ? " + " + values[i] : " "
                        + values[i]);
            }
            builder.appendChar('\n');
        }
        follower.getListView().setText(builder.build());

    }

    /**
     * Shows the equipment level times 100, so level 2 shows 200. When flag 16 is set, it lists
     * every nonzero attribute among indexes 0..29, followed by its max value in brackets;
     * otherwise it shows a fixed message.
     */
    private static void showEquipmentInfo(EquipmentProps equip,
                                          PagedListPanel follower) {
        if (follower == null || equip == null) {
            return;
        }
        MarkupBuilder builder = new MarkupBuilder();
        if (equip != null) {
            int grade = equip.getLevel() * 100;
            builder.appendObject(Messages.translate("EquipOperateUI.60") + grade);
            builder.appendObject("\n");
        }
        builder.appendObject(Messages.translate("EquipOperateUI.62"));
        if (equip.isFlagSet((byte) 16)) {
            builder.appendObject("\n");
            for (byte i = 0; i < 30; i++) {
                if (equip.getAttrValue(i) == 0) {
                    continue;
                }
                builder.appendObject(ItemTooltipHelper.formatValue(i, equip.getAttrValue(i)));
                builder.appendObject("  ( "
                        + ItemTooltipHelper.formatValueWithSuffix(i, equip.getAttrMaxValue(i)) + " )");
                builder.appendObject("\n");
            }
        } else {
            builder.appendObject(Messages.translate("EquipOperateUI.67"));
        }
        follower.getListView().setText(builder.build());
    }

    /**
     * Returns the shared instance, building it on the first call. Building it also registers the
     * listeners.
     */
    public static EquipOperateUI onTick() {
        if (instance == null) {
            instance = new EquipOperateUI();
        }
        return instance;
    }

    /**
     * Refills the reused popup menu on each call, headed by the item's name. Type 0 reads the
     * selected result entry, so that index must be valid. Type 1 reads slotItems[selectedSlot],
     * which must be non-null. Type 1 adds 20002 and 20003, which reopen the candidate list and
     * empty the slot.
     */
    private void showSlotMenu(byte type) {
        if (popupMenu == null) {
            popupMenu = new MenuBar((byte) 0);
            popupMenu.setListener(this);
            popupMenu.setMnemonicLeft(false);
            popupMenu.setMnemonicRight(false);
            popupMenu.setCloseOnAction(true);
            popupMenu.getSearchItem().setEnabled(true);
        }
        popupMenu.removeAllItems();
        switch (type) {
            case 0://via result list
                popupMenu.getSearchItem().setText(resultList.getItems()[resultList.getSelectedIndex()].getName());
                popupMenu.addItem(Messages.translate("EquipOperateUI.92"), null, 20001);
                popupMenu.addItem(Messages.translate("EquipOperateUI.93"), null, 20000);
                popupMenu.addItem(Messages.translate("EquipOperateUI.94"), null, 20004);
                break;
            case 1://via each slot
                popupMenu.getSearchItem().setText(slotItems[selectedSlot].getName());
                popupMenu.addItem(Messages.translate("EquipOperateUI.95"), null, 20001);
                popupMenu.addItem(Messages.translate("EquipOperateUI.96"), null, 20002);
                popupMenu.addItem(Messages.translate("EquipOperateUI.97"), null, 20003);
                popupMenu.addItem(Messages.translate("EquipOperateUI.98"), null, 20004);
                break;
        }
        popupMenu.setModal(true);
        popupMenu.reselect();
        popupMenu.popupCentered();

    }

    /**
     * The next onTick call builds a fresh instance.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Checks run in this order: slot 1 must be filled, then no wait task may be running. In mode 0
     * come the currency check, the high-quality prompt and the bind warning; in mode 1 come the
     * slot 0 requirement and the bind warning. The request is then sent and the wait task queued.
     * Each prompt returns early and is answered by event 45001 or 45002.
     */
    private void submitRefine() {
        if (slotItems != null) {
            if (slotItems[1] == null) {
                ItemTooltipHelper.openOkDialog(
                        Messages.translate("EquipOperateUI.8"), Messages.translate("EquipOperateUI.9"));
            } else {
                if (waitTask == null || waitTask.isIdle()) {
                    if (mode == 0) {
                        EquipRecord record = EquipOptimizeModule
                                .getInstance().findRecord(
                                        slotItems[1].getCreateTime());

                        // When the module has no record for the slot 1 item, level stays 0.
                        // Neither the currency check nor the high-quality prompt can then stop the
                        // request.
                        byte level = 0;
                        if (record != null) {
                            level = record.getQuality();
                            // With a record score of 500 and 300 ingots, paying with ingots opens
                            // a dialog and returns; busy stays false and nothing is sent.
                            if (payWithGold) {
                                if (GameSession.getInstance().getMainRole().getIngots() < record
                                        .getScore()) {
                                    ItemTooltipHelper
                                            .openOkDialog(Messages.translate("EquipOperateUI.10"),
                                                    Messages.translate("EquipOperateUI.11"));
                                    return;
                                }

                            } else {
                                if (GameSession.getInstance().getMainRole().getMoney() < record
                                        .getScore()) {
                                    ItemTooltipHelper
                                            .openOkDialog(Messages.translate("EquipOperateUI.12"),
                                                    Messages.translate("EquipOperateUI.13"));
                                    return;
                                }
                            }
                        }

                        // A quality above 10 with slot 2 empty asks once for confirmation. With
                        // quality 12, promptShown becomes true. Event 45001 re-enters this method,
                        // passes the check and clears the flag, while 45002 clears it without
                        // sending.
                        if (slotItems[2] == null && level > 10 && !promptShown) {
                            promptShown = true;
                            ItemTooltipHelper
                                    .openWindow(Messages.translate("EquipOperateUI.14"),
                                            Messages.translate("EquipOperateUI.15"),
                                            Messages.translate("EquipOperateUI.16"),
                                            45001,
                                            Messages.translate("EquipOperateUI.17"),
                                            45002, this);
                            return;
                        }
                        promptShown = false;
                        // The bind check runs only when the slot 1 item lacks flag 7 and no
                        // warning is pending. If slot 0 or slot 2 has flag 7, that item is named
                        // in the warning; slot 2's name wins when both have it.
                        if (!bindWarned
                                && !slotItems[1]
                                .isFlagSet((byte) 7)) {
                            // check binding status
                            String name = "";
                            if (slotItems[0] != null) {
                                if (slotItems[0]
                                        .isFlagSet((byte) 7)) {
                                    bindWarned = true;
                                    name = slotItems[0].getName();
                                }
                            }
                            if (slotItems[2] != null) {
                                if (slotItems[2]
                                        .isFlagSet((byte) 7)) {
                                    bindWarned = true;
                                    name = slotItems[2].getName();
                                }
                            }
                            if (bindWarned) {
                                ItemTooltipHelper
                                        .openWindow(Messages.translate("EquipOperateUI.19"),
                                                Messages.translate("EquipOperateUI.20")
                                                        + name
                                                        + Messages.translate("EquipOperateUI.21"),
                                                Messages.translate("EquipOperateUI.22"), 45001,
                                                Messages.translate("EquipOperateUI.23"),
                                                45002, this);
                                return;
                            }
                        }
                        // Empty slots 0 and 2 are sent as false with create time 0. The slot 1
                        // create time identifies the target.
                        bindWarned = false;
                        busy = true;
                        EquipOptimizeModule.getInstance().submitOptimize(
                                slotItems[1].getCreateTime(),
                                slotItems[0] != null,
                                slotItems[0] == null ? 0 : slotItems[0]
                                        .getCreateTime(),
                                slotItems[2] == null ? false : true,
                                slotItems[2] == null ? 0 : slotItems[2]
                                        .getCreateTime(),
                                payWithGold);
                    } else if (mode == 1) {
                        // Inherit needs slots 0 and 1 filled; no currency check is made here.
                        if (slotItems[0] == null) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("EquipOperateUI.24"),
                                    Messages.translate("EquipOperateUI.25"));
                            return;
                        }
                        if (!bindWarned
                                && !slotItems[1]
                                .isFlagSet((byte) 7)) {
                            // check binding status
                            String name = "";
                            if (slotItems[0] != null) {
                                if (slotItems[0]
                                        .isFlagSet((byte) 7)) {
                                    bindWarned = true;
                                    name = slotItems[0].getName();
                                }
                            }
                            if (slotItems[2] != null) {
                                if (slotItems[2]
                                        .isFlagSet((byte) 7)) {
                                    bindWarned = true;
                                    name = slotItems[2].getName();
                                }
                            }
                            if (bindWarned) {
                                ItemTooltipHelper
                                        .openWindow(Messages.translate("EquipOperateUI.27"),
                                                Messages.translate("EquipOperateUI.28")
                                                        + name + Messages.translate("EquipOperateUI.29"),
                                                Messages.translate("EquipOperateUI.30"), 45001,
                                                Messages.translate("EquipOperateUI.31"),
                                                45002, this);
                                return;
                            }
                        }
                        bindWarned = false;
                        busy = true;
                        EquipOptimizeModule.getInstance().submitInherit(
                                slotItems[1].getCreateTime(),
                                slotItems[0].getCreateTime(),
                                slotItems[2] != null, slotItems[2] == null ? 0
                                        : slotItems[2].getCreateTime(),
                                payWithGold);
                    }
                    // In both modes the right button stops taking focus until a result or error
                    // arrives. A new StateHolder bound to this object is queued on the engine
                    // queue, and its runs call execute.
                    getRightButton().setFocusable(false);
                    waitTask = new StateHolder(this, 0);
                    TaskQueue.getEngineQueue().submit(waitTask);
                }
            }
        }
    }

    /**
     * Marks a result as ready. confirmed picks the result message execute opens in mode 1.
     */
    @Override
    public final void onCleared() {
        updateUI = true;
        confirmed = true;
    }

    /**
     * Looks the id up in the bag and shows its details; missing or non-equipment items are
     * ignored.
     */
    @Override
    public final void onEquipRemoved(long id) {
        PropsBase ev = PropsManager.getInstance().findByUid(id,
                PropsManager.getInstance().bagItems);
        if (ev == null || !(ev instanceof EquipmentProps)) {
            return;
        }
        showEquipmentInfo((EquipmentProps) ev, slotContainer);

    }

    /**
     * Masking with 0xff makes a byte level of -1 read as 255.
     */
    @Override
    public final void onLevelChanged(long id, byte level) {
        this.slot3Value = -1;
        this.slot3Id = -1;
        this.slot3Value = level & 0xff;
        this.slot3Id = id;
    }

    @Override
    public final void onSlotUpdated(long id, int quantity) {
        this.slot1Count = -1;
        this.slot1Id = -1;
        this.slot1Count = quantity;
        this.slot1Id = id;
    }

    /**
     * Shows the delivered record's details in the info panel, ignoring null.
     */
    @Override
    public final void onRecordUpdated(EquipRecord idrn) {
        if (idrn != null) {
            showItemInfo(idrn, slotContainer);
        }

    }

    @Override
    public final void onRankListLoaded(PropsBase importance) {
    }

    @Override
    public final void onPropUseResult(PropsBase props, short propTypeId,
                                      int nativeIdOwner) {
    }

    /**
     * Ends a pending operation after a server message. It re-enables the right button, stops the
     * wait task, clears updateUI and busy, and rewinds the bar so a new submit is accepted.
     * onError does the same with a different title.
     */
    @Override
    public final void onMessage(String ms) {
        ItemTooltipHelper.openOkDialog(Messages.translate("EquipOperateUI.133"), ms);
        getRightButton().setFocusable(true);
        if (waitTask != null && !waitTask.isIdle()) {
            waitTask.stopIfRunning();
        }
        updateUI = false;
        busy = false;
        progressTicks = 0;
        if (progressBar != null) {
            progressBar.setProgress(0, 100);
        }
    }

    @Override
    public final void onPropText(String s, byte icon) {
    }

    @Override
    public final void onEquipmentBound(String ms, EquipmentProps equipment,
                                       byte origin) {
    }

    @Override
    public final void onPropCode(short idxOwnerId) {
    }

    @Override
    public final void onPropNotice(boolean pickUps, String voiceName) {
    }

    /**
     * updateEquipList is set only after both arrays are stored, so execute sees the flag together
     * with both arrays.
     */
    @Override
    public final void onSnapshot(String[] names, short[] levels) {
        updateEquipList = false;
        this.materialNames = null;
        this.materialCounts = null;
        this.materialNames = names;
        this.materialCounts = levels;
        updateEquipList = true;
    }

    /**
     * Each run adds 3 to progressTicks and redraws the bar. After 33 runs it stands at 99; the
     * 34th reaches 102, which passes 100, so the bar rewinds. Either a ready result is handled
     * there (returns false) or the cycle repeats (returns true).
     */
    @Override
    public final boolean execute(StateHolder taskState) {
        boolean reschedule = false;
        if (taskState == waitTask) {
            progressTicks += 3;
            if (progressTicks > 100) {
                progressTicks = 0;
                progressBar.setProgress(0, 100);
                // updateUI is set by the module callbacks (onCleared, onRecordAdded,
                // onRecordRemoved). Without one, the task asks to run again
                // and the bar starts over.
                if (!updateUI) {
                    reschedule = true;
                } else {
                    // handles the result for the current mode
                    resultHandling:
                    {
                        // Mode 0 result: first the message naming which record is shown and that
                        // record's details, then the middle item's new state or the material list,
                        // then slots 0 and 2 are refreshed from the callback counts.
                        if (mode == 0) {
                            MarkupBuilder builder = new MarkupBuilder();
                            builder.appendObject(Messages.translate("EquipOperateUI.134"));
                            if (primaryFromAgent) {
                                builder.appendObject(Messages.translate("EquipOperateUI.135"));
                                builder.appendObject("\n");
                                showItemInfo(slot2Item, slotContainer);
                            } else {
                                builder.appendObject(Messages.translate("EquipOperateUI.137"));

                                builder.appendObject("\n");
                                showItemInfo(primaryItem, slotContainer);

                            }
                            // Without a snapshot, the slot 1 item is re-read from the bag by
                            // create time, which needs slotItems[1] to be non-null. The cast
                            // assumes the bag entry is equipment.
                            if (!updateEquipList) {
                                PropsBase m1 = PropsManager.getInstance()
                                        .findByUid(slotItems[1].getCreateTime(),
                                                PropsManager.getInstance().bagItems);

                                if (m1 != null) {
                                    builder.appendObject(Messages.translate("EquipOperateUI.139"));
                                    builder.appendObject(m1.getName());
                                    builder.appendObject("\n");
                                    builder.appendObject(Messages.translate("EquipOperateUI.141"));
                                    EquipmentProps placeRowOrder = (EquipmentProps) m1;
                                    builder.appendObject("" + placeRowOrder.getGrade());
                                    builder.appendObject("\n");
                                }
                            } else {
                                // A snapshot empties the middle slot; the materials listed below
                                // come from onSnapshot.
                                slotButtons[1].setIcon(null);
                                slotLabels[1].setText(Messages.translate("EquipOperateUI.144"));
                                slotItems[1] = null;
                                slotContainer.getListView().setText(Messages.translate("EquipOperateUI.145"));

                                builder.appendObject(Messages.translate("EquipOperateUI.146"));
                                builder.appendObject("\n");
                                if (materialNames == null
                                        || materialCounts == null) {
                                    builder.appendObject(Messages.translate("EquipOperateUI.152"));
                                    builder.appendObject(Messages.translate("EquipOperateUI.1"));
                                    builder.appendObject("\n");
                                } else {
                                    builder.appendObject(Messages.translate("EquipOperateUI.148"));
                                    builder.appendObject("\n");
                                    for (int i = 0; i < materialNames.length; i++) {
                                        builder.appendObject(materialNames[i] + " × "
                                                + materialCounts[i]);
                                        builder.appendObject("\n");
                                    }
                                }
                            }

                            ItemTooltipHelper.openOkDialog(Messages.translate("EquipOperateUI.155"),
                                    builder.build());
                            {
                                // A count of 0 or less empties slot 0, and that includes the -1
                                // left when onSlotUpdated never arrived. Otherwise the item is
                                // re-read by id and only the button icon is refreshed;
                                // slotItems[0] keeps its previous object.
                                if (slot1Count <= 0) {
                                    slotButtons[0].setIcon(null);
                                    slotItems[0] = null;
                                    slotLabels[0].setText(Messages.translate("EquipOperateUI.156"));
                                } else {
                                    PropsBase me = PropsManager.getInstance()
                                            .findByUid(slot1Id,
                                                    PropsManager.getInstance().bagItems);
                                    if (me != null) {
                                        ItemTooltipHelper.applyEffect(slotButtons[0], me,
                                                (byte) -2);
                                    }
                                }
                            }
                            {
                                // The same rule applied to slot 2, using the counts from
                                // onStateChanged.
                                if (slot2Count <= 0) {
                                    slotButtons[2].setIcon(null);
                                    slotItems[2] = null;
                                    slotLabels[2].setText(Messages.translate("EquipOperateUI.157"));
                                } else {
                                    PropsBase me = PropsManager.getInstance()
                                            .findByUid(slot2Id,
                                                    PropsManager.getInstance().bagItems);
                                    if (me != null) {
                                        ItemTooltipHelper.applyEffect(slotButtons[2], me,
                                                (byte) -2);
                                    }
                                }
                            }
                            // equip name, left as it is when the refined equipment is no longer
                            // in the bag
                            equipName:
                            if (slotLabels != null && slotLabels[1] != null
                                    && slotItems != null
                                    && slotItems[1] != null) {
                                PropsBase me = PropsManager.getInstance()
                                        .findByUid(slotItems[1].getCreateTime(),
                                                PropsManager.getInstance().bagItems);
                                if (me == null || !(me instanceof EquipmentProps)) {
                                    break equipName;
                                }
                                EquipmentProps equipment = (EquipmentProps) me;
                                byte grade = equipment.getGrade();
                                slotLabels[1].setText(equipment.getName()
                                        + (grade > 0 ? "(+"
                                        + grade + ")"
                                        : ""));
                            }
                        } else if (mode == 1) {
                            // Mode 1 result: the message depends on confirmed. slot3Value and
                            // slot4Count then decide slots 2 and 0 by the same at-most-zero rule,
                            // and the slot 1 item's details are shown.
                            if (confirmed) {
                                ItemTooltipHelper.openOkDialog(Messages.translate("EquipOperateUI.161"),
                                        Messages.translate("EquipOperateUI.162"));

                            } else {
                                ItemTooltipHelper.openOkDialog(Messages.translate("EquipOperateUI.163"),
                                        Messages.translate("EquipOperateUI.164"));
                            }
                            if (slot3Value <= 0) {
                                slotButtons[2].setIcon(null);
                                slotLabels[2].setText(Messages.translate("EquipOperateUI.165"));
                                slotItems[2] = null;
                            } else {
                                PropsBase me = PropsManager.getInstance()
                                        .findByUid(slot3Id,
                                                PropsManager.getInstance().bagItems);
                                if (me != null) {
                                    ItemTooltipHelper.applyEffect(slotButtons[2], me,
                                            (byte) -2);
                                }
                            }

                            if (slot4Count <= 0) {
                                slotLabels[0].setText(Messages.translate("EquipOperateUI.166"));
                                slotButtons[0].setIcon(null);
                                slotItems[0] = null;
                            } else {
                                PropsBase me = PropsManager.getInstance()
                                        .findByUid(slot4Id,
                                                PropsManager.getInstance().bagItems);
                                if (me != null) {
                                    ItemTooltipHelper.applyEffect(slotButtons[0], me,
                                            (byte) -2);
                                }
                            }
                            // slotItems[1] must still be filled here; only the mode 0 snapshot
                            // path empties it.
                            PropsBase imp = PropsManager.getInstance().findByUid(
                                    slotItems[1].getCreateTime(),
                                    PropsManager.getInstance().bagItems);
                            if (imp != null && imp instanceof EquipmentProps) {
                                showEquipmentInfo((EquipmentProps) imp,
                                        slotContainer);
                            }

                        }
                        // Returns every result field to its no-result state (-1 or null), sets
                        // primaryFromAgent back to true, refreshes the currency labels and
                        // re-enables the right button.
                        busy = false;
                        updateEquipList = false;
                        materialNames = null;
                        materialCounts = null;
                        primaryFromAgent = true;
                        slot2Item = null;
                        primaryItem = null;
                        slot1Id = slot2Id = -1;
                        slot1Count = slot2Count = -1;
                        slot3Id = -1;
                        slot3Value = -1;
                        slot4Id = -1;
                        slot4Count = -1;
                        confirmed = false;
                        if (goldLabel != null) {
                            goldLabel.setText(GameSession.getInstance().getMainRole().getMoney() + "");
                        }
                        if (ticketLabel != null) {
                            ticketLabel.setText(GameSession.getInstance().getMainRole().getIngots() + "");
                        }
                        getRightButton().setFocusable(true);
                    }
                    updateUI = false;
                    busy = false;

                }

            } else {
                progressBar.setProgress(progressTicks, 100);
                reschedule = true;
            }
        } else {
            // Runs of any other task state get true.
            reschedule = true;
        }
        return reschedule;
    }

    /**
     * Dispatches every button, list and menu event for this dialog. Each listed id returns true;
     * unlisted ids return false.
     */
    @Override
    public final boolean onEngineEvent(Object o, int id) {
        boolean consume = false;
        switch (id) {
            // Events 100 and 101 differ only in payWithGold, which persists for a later 45001
            // confirmation.
            case 100: {
                if (busy) {
                    consume = true;
                } else {
                    payWithGold = false;
                    submitRefine();
                    consume = true;
                }

                break;
            }
            case 101: {
                if (busy) {
                    consume = true;
                } else {
                    payWithGold = true;
                    submitRefine();
                    consume = true;
                }

                break;
            }
            // Stops the wait task, closes the dialog and empties all three slots' items and icons.
            // The labels keep their text until reselect.
            case 103: {
                if (busy) {
                    consume = true;
                } else {
                    if (waitTask != null && !waitTask.isIdle()) {
                        waitTask.stopIfRunning();
                    }

                    dismiss();
                    if (slotItems != null && slotButtons != null) {
                        slotItems[0] = null;
                        slotButtons[0].setIcon(null);
                        slotItems[1] = null;
                        slotButtons[1].setIcon(null);
                        slotItems[2] = null;
                        slotButtons[2].setIcon(null);
                    }
                    consume = true;
                }
                break;
            }
            // A filled slot opens the slot menu; an empty slot opens the candidate list for its
            // id.
            case 10000:
            case 10001:
            case 10002: {
                selectedSlot = (byte) (id - 10000);
                System.out.println("BTN INDEX:" + selectedSlot);
                if (slotItems[selectedSlot] != null) {
                    showSlotMenu((byte) 1);
                    consume = true;
                } else {
                    onSlotClicked(id);
                    consume = true;
                }
                break;
            }
            case 15000: {
                if (optimizeDialog != null) {
                    optimizeDialog.dismiss();
                }
                consume = true;
                break;
            }
            // The menu opens only when an index is selected and that entry is non-null, matching
            // showSlotMenu's precondition.
            case 15005: {
                int index = resultList.getSelectedIndex();
                if (index != -1) {
                    if (resultList.getItems() != null
                            && resultList.getItems()[index] != null) {
                        showSlotMenu((byte) 0);
                    }

                }
                consume = true;
                break;
            }
            // Detail text for the selected entry, adding its reserve value to the name, grade
            // suffix and description.
            case 15006: {
                if (resultList == null) {
                    consume = true;
                } else {
                    PropsBase props = resultList.getSelectedItem();
                    if (props == null) {
                        detailPanel.getListView().setText("");
                        consume = true;
                    } else {
                        byte grade = 0;
                        if (props instanceof EquipmentProps) {
                            grade = ((EquipmentProps) props).getGrade();
                        }
                        detailPanel.getListView().setText(
                                Messages.translate("EquipOperateUI.2")
                                        + props.getName()
                                        + (grade > 0 ? "(+"
                                        + grade + ")" : "")
                                        + Messages.translate("EquipOperateUI.6") + props.getReserve()
                                        + Messages.translate("EquipOperateUI.7") + props.getDescription());
                    }
                    consume = true;
                }

                break;
            }
            // Places the selected candidate into selectedSlot. Each slot has its own checks; a
            // failing one jumps past the common tail.
            case 20000: {
                if (resultList == null) {
                    consume = true;
                } else {
                    PropsBase pb = resultList.getSelectedItem();
                    if (pb == null) {
                        consume = true;
                    } else {
                        // a failed check leaves the slot and the dialog as they are
                        assignSlot:
                        if (pb != null) {
                            switch (selectedSlot) {
                                case 0: {
                                    if (slotItems[1] == null) {
                                        ItemTooltipHelper.openOkDialog(
                                                Messages.translate("EquipOperateUI.43"), Messages.translate("EquipOperateUI.44"));
                                        break assignSlot;
                                    } else {
                                        // In mode 1, findRowValue returns a packed range compared
                                        // with the slot 1 item's reserve. 510 gives 5..10, so
                                        // reserve 12 is rejected; -1 rejects with the owner id in
                                        // the text.
                                        if (mode == 1) {
                                            int index = EquipOptimizeModule
                                                    .getInstance()
                                                    .findRowValue(
                                                            pb.getOwnerId());
                                            if (index == -1) {
                                                ItemTooltipHelper
                                                        .openOkDialog(Messages
                                                                        .translate("EquipOperateUI.45"),
                                                                Messages
                                                                        .translate("EquipOperateUI.46")
                                                                        + pb.getOwnerId());
                                                break assignSlot;
                                            } else {
                                                int lower = index / 100;
                                                int upper = index % 100;
                                                byte lv = slotItems[1].getReserve();

                                                if (lv < lower || lv > upper) {
                                                    // Illegal
                                                    ItemTooltipHelper
                                                            .openOkDialog(Messages
                                                                            .translate("EquipOperateUI.47"),
                                                                    Messages
                                                                            .translate("EquipOperateUI.48"));
                                                    break assignSlot;
                                                }
                                            }
                                        } else if (mode == 0) {
                                            EquipRecord record = EquipOptimizeModule
                                                    .getInstance().findRecord(
                                                            slotItems[1]
                                                                    .getCreateTime());
                                            if (record != null) {
                                                int index = EquipOptimizeModule
                                                        .getInstance()
                                                        .indexOfEquipId(
                                                                pb.getOwnerId());
                                                if (index != -1) {
                                                    int th = EquipOptimizeModule
                                                            .getInstance()
                                                            .getThreshold(index);
                                                    int lower = th / 100;
                                                    int upper = th % 100;
                                                    byte quality = record
                                                            .getQuality();
                                                    if (quality < lower
                                                            || quality > upper) {
                                                        ItemTooltipHelper
                                                                .openOkDialog(Messages
                                                                                .translate("EquipOperateUI.49"),
                                                                        Messages
                                                                                .translate("EquipOperateUI.50")
                                                                                + pb.getName());
                                                        break assignSlot;
                                                    }
                                                }
                                                // Placing pb briefly lets showItemInfo compute the
                                                // percentage from this candidate's tier. The slot is
                                                // then emptied again, and the common tail stores it.
                                                slotItems[selectedSlot] = pb;
                                                showItemInfo(record, slotContainer);
                                                slotItems[selectedSlot] = null;
                                            }
                                        }
                                        slotLabels[0]
                                                .setText(pb.getName());
                                    }

                                    break;
                                }
                                case 1: {
                                    // The cast relies on slot 1 candidates being equipment.
                                    EquipmentProps equipment = (EquipmentProps) pb;
                                    byte grade = equipment.getGrade();
                                    slotLabels[1]
                                            .setText(equipment.getName()
                                                    + (grade > 0 ? "(+"
                                                    + grade + ")"
                                                    : ""));
                                    // In mode 0, a fresh record is requested when none is cached
                                    // or when the grade has reached the cached quality; otherwise
                                    // the cached record is shown.
                                    if (mode == 0) {
                                        EquipRecord record = EquipOptimizeModule
                                                .getInstance().findRecord(
                                                        pb.getCreateTime());
                                        if (record == null) {
                                            EquipOptimizeModule.getInstance()
                                                    .requestRecord(
                                                            pb
                                                                    .getCreateTime());
                                        } else {
                                            if (equipment.getGrade() >= record
                                                    .getQuality()) {
                                                EquipOptimizeModule
                                                        .getInstance().requestRecord(
                                                                pb
                                                                        .getCreateTime());
                                            } else {
                                                showItemInfo(
                                                        record,
                                                        slotContainer);
                                            }

                                        }

                                    } else {
                                        // In mode 1, the bag index found for the equipment's level
                                        // is placed into slot 0 automatically. When no index or no
                                        // bag entry is found, only a dialog is opened, and slot 1
                                        // is still filled.
                                        EquipOptimizeModule.getInstance().requestInheritInfo(
                                                pb.getCreateTime());
                                        PropsBase pb2 = PropsManager
                                                .getInstance().findByUid(
                                                        pb.getCreateTime(),
                                                        PropsManager
                                                                .getInstance().bagItems);
                                        if (pb2 instanceof EquipmentProps) {
                                            EquipmentProps ep = (EquipmentProps) pb2;
                                            showEquipmentInfo(ep,
                                                    slotContainer);
                                            byte lv = ep.getLevel();
                                            int index = EquipOptimizeModule
                                                    .getInstance()
                                                    .findIndexByGrade(lv);
                                            if (index == -1) {
                                                ItemTooltipHelper
                                                        .openOkDialog(Messages
                                                                        .translate("EquipOperateUI.56"),
                                                                Messages
                                                                        .translate("EquipOperateUI.57"));

                                            } else {
                                                PropsBase targetPB = PropsManager
                                                        .getInstance().bagItems[index];
                                                if (targetPB != null) {
                                                    slotItems[0] = targetPB;
                                                    ItemTooltipHelper
                                                            .applyEffect(slotButtons[0],
                                                                    targetPB,
                                                                    (byte) -2);
                                                } else {
                                                    ItemTooltipHelper
                                                            .openOkDialog(Messages
                                                                            .translate("EquipOperateUI.54"),
                                                                    Messages
                                                                            .translate("EquipOperateUI.55"));
                                                }

                                            }

                                        }

                                    }

                                    break;
                                }
                                case 2: {
                                    if (slotItems[1] == null) {
                                        ItemTooltipHelper.openOkDialog(
                                                Messages.translate("EquipOperateUI.58"), Messages.translate("EquipOperateUI.59"));
                                        break assignSlot;
                                    } else {
                                        slotLabels[2].setText(pb.getName());
                                    }

                                    break;
                                }
                                default:
                                    break;
                            }
                            // Shared tail for every slot that passed its checks: store the item,
                            // set its icon and close the candidate popup.
                            slotItems[selectedSlot] = pb;
                            ItemTooltipHelper.applyEffect(slotButtons[selectedSlot], pb,
                                    (byte) -2);
                            optimizeDialog.dismiss();
                        }
                        consume = true;
                    }
                }
                break;
            }
            // The item comes from the result list while it has focus; otherwise it is the selected
            // slot's item.
            case 20001: {
                if (resultList == null) {
                    consume = true;
                } else {
                    PropsBase pb = null;
                    if (resultList.isFocusOwner()) {
                        pb = resultList.getSelectedItem();
                    } else {
                        pb = slotItems[selectedSlot];
                    }
                    if (pb == null) {
                        consume = true;
                    } else {
                        PropsManager.getInstance().inspectItem(pb);
                        consume = true;
                    }
                }

                break;
            }
            case 20002: {
                // Reopens the candidate list for the selected slot, reusing the slot button ids.
                onSlotClicked(selectedSlot + 10000);
                consume = true;
                break;
            }
            // Empties the selected slot and resets its label for the current mode. Emptying slot 1
            // empties all three slots.
            case 20003: {
                if (slotItems != null && slotButtons != null) {
                    switch (selectedSlot) {
                        case 0: {
                            slotItems[selectedSlot] = null;
                            slotButtons[selectedSlot].setIcon(null);
                            if (1 == mode) {
                                slotLabels[0].setText(Messages.translate("EquipOperateUI.32"));
                            } else {
                                slotLabels[0].setText(Messages.translate("EquipOperateUI.33"));
                                // In mode 0, clearing slot 0 re-shows the slot 1 record, now
                                // computed without any tier.
                                if (slotItems[1] != null) {
                                    EquipRecord record = EquipOptimizeModule
                                            .getInstance().findRecord(
                                                    slotItems[1]
                                                            .getCreateTime());
                                    if (record != null) {
                                        showItemInfo(record, slotContainer);
                                    }
                                }

                            }

                            break;
                        }
                        case 1: {
                            slotItems[0] = null;
                            slotButtons[0].setIcon(null);
                            slotItems[1] = null;
                            slotButtons[1].setIcon(null);
                            slotItems[2] = null;
                            slotButtons[2].setIcon(null);
                            if (1 == mode) {
                                slotLabels[0].setText(Messages.translate("EquipOperateUI.34"));
                                slotLabels[1].setText(Messages.translate("EquipOperateUI.35"));
                                slotLabels[2].setText(Messages.translate("EquipOperateUI.36"));
                            } else {
                                slotLabels[0].setText(Messages.translate("EquipOperateUI.37"));
                                slotLabels[1].setText(Messages.translate("EquipOperateUI.38"));
                                slotLabels[2].setText(Messages.translate("EquipOperateUI.39"));
                            }
                            slotContainer.getListView().setText(Messages.translate("EquipOperateUI.40"));
                            break;
                        }
                        case 2: {
                            slotItems[selectedSlot] = null;
                            slotButtons[selectedSlot].setIcon(null);
                            if (1 == mode) {
                                slotLabels[2].setText(Messages.translate("EquipOperateUI.41"));
                            } else {
                                slotLabels[2].setText(Messages.translate("EquipOperateUI.42"));
                            }

                            break;
                        }
                        default:
                            break;
                    }

                }
                consume = true;
                break;
            }
            case 20004: {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                }
                consume = true;
                break;
            }
            // Event 45001 confirms a prompt by re-running submitRefine with the prompt flags still
            // set. Event 45002 cancels by clearing them.
            case 45001: {
                submitRefine();
                consume = true;
                break;
            }
            case 45002: {
                promptShown = false;
                bindWarned = false;
                consume = true;
                break;
            }

        }
        return consume;
    }

    /**
     * Stores the result for slot 2 that execute reads in mode 0.
     */
    @Override
    public final void onStateChanged(long id, int chargeCount) {
        this.slot2Id = -1;
        this.slot2Count = -1;
        this.slot2Id = id;
        this.slot2Count = chargeCount;

    }

    /**
     * Marks a result as ready and tells execute to show this record.
     */
    @Override
    public final void onRecordAdded(EquipRecord newRecord) {
        updateUI = true;
        primaryFromAgent = true;
        this.slot2Item = null;
        this.slot2Item = newRecord;

    }

    /**
     * Same recovery as onMessage, using a different dialog title.
     */
    @Override
    public final void onError(String s) {
        ItemTooltipHelper.openOkDialog(Messages.translate("EquipOperateUI.169"), s);
        getRightButton().setFocusable(true);
        if (waitTask != null && !waitTask.isIdle()) {
            waitTask.stopIfRunning();
        }
        updateUI = false;
        busy = false;
        progressTicks = 0;
        if (progressBar != null) {
            progressBar.setProgress(0, 100);
        }
    }

    /**
     * Stores the result for slot 0 that execute reads in mode 1.
     */
    @Override
    public final void onValueChanged(long id, int charLevel) {
        this.slot4Count = -1;
        this.slot4Id = -1;
        this.slot4Count = charLevel;
        this.slot4Id = id;
    }

    /**
     * Marks a result as ready and tells execute to show this record instead of slot2Item.
     */
    @Override
    public final void onRecordRemoved(EquipRecord o) {
        updateUI = true;
        primaryFromAgent = false;
        primaryItem = null;
        primaryItem = o;
    }

    /**
     * Not validated; modes other than 0 and 1 leave the labels and buttons unchanged in reselect.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void onEquipment(long equipId, int type) {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onPropTypeChanged(byte type) {
    }

    @Override
    public final void onPropsCleared() {
    }

    @Override
    public final void onPropsRefresh() {
    }

    @Override
    public final void onPropsSaved() {
    }

    @Override
    public final void onPropsReset() {
    }

    @Override
    public final void onPropsShown() {
    }

    /**
     * Clears the prompt and payment flags, replaces the slot array and clears the icons. It then
     * sets the title, labels, button texts and header icon for the current mode, refreshes money
     * and ingots, and calls the parent last.
     */
    @Override
    public final void reselect() {
        promptShown = false;
        bindWarned = false;
        payWithGold = false;
        if (slotItems != null) {
            slotItems = new PropsBase[3];
        }
        for (int i = 0; i < 3; i++) {
            slotButtons[i].setIcon(null);
        }
        if (slotContainer != null) {
            slotContainer.getListView().setText(Messages.translate("EquipOperateUI.109"));
        }
        switch (mode) {
            case 0: {
                titleLabel.setText(Messages.translate("EquipOperateUI.116"));
                slotButtons[0].setEnabled(true);
                slotLabels[0].setText(Messages.translate("EquipOperateUI.117"));
                slotLabels[1].setText(Messages.translate("EquipOperateUI.118"));
                slotLabels[2].setText(Messages.translate("EquipOperateUI.119"));

                titleLabel2
                        .setIcon(ResourceManager.getInstance().getImage(-2012361889));
                getRightButton().setText(Messages.translate("EquipOperateUI.120"));
                getLeftButton().setText(Messages.translate("EquipOperateUI.121"));
                break;
            }
            case 1: {
                titleLabel.setText(Messages.translate("EquipOperateUI.110"));
                slotButtons[0].setEnabled(true);
                slotLabels[0].setText(Messages.translate("EquipOperateUI.111"));
                slotLabels[1].setText(Messages.translate("EquipOperateUI.112"));
                slotLabels[2].setText(Messages.translate("EquipOperateUI.113"));
                titleLabel2
                        .setIcon(ResourceManager.getInstance().getImage(-2019271935));
                getRightButton().setText(Messages.translate("EquipOperateUI.114"));
                getLeftButton().setText(Messages.translate("EquipOperateUI.115"));
                break;
            }
        }

        if (goldLabel != null) {
            goldLabel.setText(GameSession.getInstance().getMainRole().getMoney() + "");
        }
        if (ticketLabel != null) {
            ticketLabel.setText(GameSession.getInstance().getMainRole().getIngots() + "");
        }
        super.reselect();
    }

    @Override
    public final void onPropsHidden() {
    }

}
