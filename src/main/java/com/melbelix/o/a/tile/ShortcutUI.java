/*
 * Keeps eight numbered shortcut slots for the main role. Each slot maps to an entry that holds an
 * integer (kinds 0 and 1) or a bag item id (kind 2). The constructor loads the entry list from
 * DataStore under a key built from "SHORTCUT_NUMBER_INNER" and the role uid, and saveShortcuts
 * writes it back in the same format. buildLayout draws an editable dialog of slot buttons, and
 * getSlotTable builds an ItemSlotGrid that fires the shortcuts. Both views read entries through
 * findEntry by slot index, and onEngineEvent edits the shared list and refreshes both views.
 * PropsListener callbacks redraw item slots when bag items change.
 */
package com.melbelix.o.a.tile;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleState;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.battle.ui.TouchBattleUI;
import com.melbelix.client.debug.skill.SkillPanel;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.ItemSlotGrid;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.skill.SkillModule;
import com.melbelix.skill.UnitStats;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsListener;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ImageView2;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.SliderPanel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Singleton dialog reached through getInstance. It handles its own widgets' actions in
 * onEngineEvent, bag item changes through PropsListener, and card visibility through
 * VisibilityListener.
 */
public final class ShortcutUI
extends DialogPanel
implements PropsListener, VisibilityListener {
    /**
     * Created lazily by getInstance and dropped by clearInstance, so the next getInstance builds a
     * new object and reloads the stored entries.
     */
    private static ShortcutUI instance;
    /**
     * Set to 0 by every slot button press (7788..7795) and to 1 when secondTable fires action
     * 3110. The slot menu actions, skill assignment and item assignment only change entries while
     * this is 0.
     */
    private byte mode;
    private PopupPanel pickerPanel;
    private PagedListPanel pickerInfoLabel;
    private ComponentContainer pickerList;
    private ComponentContainer slotContainer;
    private ComponentContainer footerRow;
    /**
     * One button per slot. The array index is the slot index, and each button's action id is the
     * index plus 7788.
     */
    private IconLabel[] slots;
    private ImageView2 slotBackground;
    private Frame slotPadding;
    /**
     * Slot chosen by the last slot button press. Actions 5566..5568, 9900 and 123450 all act on
     * it.
     */
    private int selectedSlot;
    private MenuBar gridMenu;
    /**
     * Skill key taken from the payload of the picker card last shown. The 9900 handler uses the
     * draft skill when this is -1 and otherwise looks up the owned skill with this key. Java gives
     * it an initial value of 0.
     */
    private int selectedItem;
    private TabbedPanel titleBar;
    private ComponentContainer titleRow;
    /**
     * Built lazily by getSlotTable. Every other use checks it for null, so the editing dialog also
     * works before the in-game table exists.
     */
    private ItemSlotGrid slotTable;
    private ItemSlotGrid secondTable;
    /**
     * Rebuilt by each showGrid call with the same length as the bag array. Matching items are
     * packed from index 0, and the remaining cells stay null.
     */
    private PropsBase[] filteredItems;
    private ItemGrid shortcutGrid;
    private MenuBar slotMenu;
    private PopupPanel gridPanel;
    private PagedListPanel infoLabel;
    private final String innerKey = "SHORTCUT_NUMBER_INNER";
    private final String outerKey = "SHORTCUT_NUMBER_OUTER";
    /**
     * Holds TileSource entries in insertion order, not slot order. The edit paths reuse the entry
     * findEntry returns for a slot, so each slot normally has at most one entry.
     */
    private ArrayBackedList shortcutList;

    /**
     * Loads the stored entries for the current role and registers for bag item events. If nothing
     * was loaded, it seeds a single default entry. GameSession must already have a main role,
     * because its uid forms the storage key.
     */
    public ShortcutUI() {
        // The field has no initializer, so this check always passes when the constructor runs.
        if (this.shortcutList == null) {
            this.shortcutList = new ArrayBackedList();
        }
        DataStore dataStore = DataStore.getInstance();
        if (dataStore != null) {
            // The role uid is appended to the key, so each role keeps its own shortcut layout. A
            // null result means nothing has been stored for this role yet.
            byte[] data = dataStore.load("SHORTCUT_NUMBER_INNER" + GameSession.getInstance().getMainRole().getUid());
            if (data != null) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                DataInputStream inputData = new DataInputStream(inputStream);
                try {
                    // Record layout: kind, slot, then an int value (kinds 0/1) or two shorts (kind 2)
                    int count = inputData.readInt();
                    // Records are read back in the order saveShortcuts wrote them. For a kind
                    // outside 0..2 the reader consumes only the kind byte and the slot short, and
                    // value stays null.
                    for (int idx = 0; idx < count; ++idx) {
                        TileSource src = new TileSource();
                        byte slotType = inputData.readByte();
                        short slotIndex = inputData.readShort();
                        src.kind = slotType;
                        // cachedIndex is the slot number that findEntry matches on, 0..7 for the
                        // visible slots.
                        src.cachedIndex = slotIndex;
                        if (slotType == 0 || slotType == 1) {
                            int value = inputData.readInt();
                            src.value = new Integer(value);
                        } else if (slotType == 2) {
                            short itemId = inputData.readShort();
                            src.value = new Short(itemId);
                            short extra = inputData.readShort();
                            // The second short of a kind-2 record is kept in cachedId and written
                            // back unchanged by saveShortcuts.
                            src.cachedId = extra;
                        }
                        // Every record read is appended, including records with an unknown kind.
                        this.shortcutList.addLast(src);
                    }
                    // The streams are closed only on the success path. If an IOException cuts the
                    // read short, the records read before it stay in the list. For example, data
                    // truncated after two records leaves two entries, so no default is seeded.
                    inputData.close();
                    inputStream.close();
                }
                catch (IOException e) {
                    if (Logger.instance.isErrorEnabled()) {
                        Logger.instance.error(Messages.translate("ShortcutUI.34")).newLine();
                    }
                }
            }
        }
        // Registration happens before the default is seeded, so bag changes reach refreshSlotsFor
        // from the moment the singleton exists.
        PropsManager.getInstance().addListener(this);
        // An empty list, from missing data or a stored count of 0, gets one kind-1 entry on slot 0
        // with value -1. When that slot is fired in battle, action 3110 treats -1 as startFight.
        // The entry is saved right away, so the next load finds it.
        if (this.shortcutList != null && this.shortcutList.isEmpty()) {
            TileSource defaultSrc = new TileSource();
            defaultSrc.kind = 1;
            defaultSrc.cachedIndex = 0;
            defaultSrc.value = new Integer(-1);
            this.shortcutList.addLast(defaultSrc);
            this.saveShortcuts();
        }
    }

    /**
     * Linear scan that returns the first entry whose cachedIndex equals slotIndex. It returns null
     * for a negative index, an empty or null list, or no match. For example, slot 5 with no entry
     * gives null, and callers treat that as an empty slot.
     */
    private TileSource findEntry(int slotIndex) {
        if (this.shortcutList == null || this.shortcutList.isEmpty() || slotIndex < 0) {
            return null;
        }
        int count = this.shortcutList.size();
        for (int i = 0; i < count; ++i) {
            TileSource src = (TileSource)this.shortcutList.get(i);
            if (slotIndex != src.cachedIndex) continue;
            return src;
        }
        return null;
    }

    /**
     * Builds one picker card for a skill, with three stacked rows: name with icon, tier text, and
     * level text. The card's action id 9900 and its Integer payload route selection back to
     * onEngineEvent and show.
     */
    private WrapperPanel onRecordUpdated(UnitStats skillInfo) {
        WrapperPanel cardPanel = new WrapperPanel();
        cardPanel.setActive(true);
        cardPanel.setListener(this);
        cardPanel.setVisibilityListener(this);
        // The payload is the skill key. show() copies it into selectedItem and later passes it to
        // findOwnedSkill, so it must be the same number findOwnedSkill expects.
        cardPanel.setPayload(new Integer(skillInfo.getMaxHp()));
        cardPanel.setActionId(9900);
        cardPanel.setComponentId(70001);
        IconLabel nameLabel = new IconLabel();
        nameLabel.setText(skillInfo.getDisplayName());
        nameLabel.setAllStateColors(0xFFFFFF);
        nameLabel.setHAlign((byte)1);
        nameLabel.setTextAlign((byte)1);
        nameLabel.setIconGap(5);
        // The icon image depends on the role's class id. rect is handed to sendPacket, and its x,
        // y, width and height are then used as the source region within that image.
        byte race = GameSession.getInstance().getMainRole().getClassId();
        Rect2 rect = new Rect2();
        skillInfo.sendPacket(rect);
        nameLabel.setIcon(UnitStats.findDefinition(race), rect.x, rect.y, rect.width, rect.height);
        IconLabel statusLabel = new IconLabel();
        // Only tiers 1 and 2 get text. For any other tier the status label stays empty but still
        // takes one of the three grid rows.
        if (skillInfo.getTier() == 1) {
            statusLabel.setText(Messages.translate("ShortcutUI.13"));
            statusLabel.setAllStateColors(65280);
        } else if (skillInfo.getTier() == 2) {
            statusLabel.setText(Messages.translate("ShortcutUI.14"));
            statusLabel.setAllStateColors(65280);
        }
        IconLabel infoLabel = new IconLabel();
        String text = null;
        // The checks run in order: a key of -1 comes first, then a slot of -1, then a level of
        // zero or below. Otherwise the level number is shown followed by a suffix. For example,
        // key 12 with slot 0 and level 3 shows toChineseNumber(3) followed by the ShortcutUI.18
        // text.
        int levelRaw = SkillModule.getSkillLevel(skillInfo.getMaxHp());
        if (skillInfo.getMaxHp() == -1) {
            text = Messages.translate("ShortcutUI.15");
        } else if (skillInfo.getSlot() == -1) {
            text = Messages.translate("ShortcutUI.16");
        } else if (levelRaw <= 0) {
            text = Messages.translate("ShortcutUI.17");
        } else {
            String levelText = SkillPanel.toChineseNumber(levelRaw);
            text = levelText + Messages.translate("ShortcutUI.18");
        }
        infoLabel.setText(text);
        infoLabel.setAllStateColors(0xFFFFFF);
        ComponentContainer infoTable = new ComponentContainer();
        // Three rows and one column, one per label. The fixed height of 44 with a width of 0
        // leaves the width to the list layout.
        infoTable.setContainerHandler(new GridLayout(3, 1));
        infoTable.addChildAt(nameLabel, -1, null);
        infoTable.addChildAt(statusLabel, -1, null);
        infoTable.addChildAt(infoLabel, -1, null);
        infoTable.fillPreferredSize(new ShortPoint(0, 44));
        cardPanel.setChild(infoTable);
        return cardPanel;
    }

    /**
     * Writes the list in the format the constructor reads: an int count, then per entry a kind
     * byte and a slot short, followed by an int for kinds 0 and 1 or two shorts for kind 2. Any
     * other kind writes only its first three bytes, which matches the reader. It does nothing if
     * the list or DataStore is null.
     */
    private void saveShortcuts() {
        if (this.shortcutList != null) {
            DataStore dataStore = DataStore.getInstance();
            if (dataStore != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                try {
                    int count = this.shortcutList.size();
                    dos.writeInt(count);
                    for (int idx = 0; idx < count; ++idx) {
                        TileSource src = (TileSource)this.shortcutList.get(idx);
                        dos.writeByte(src.kind);
                        dos.writeShort(src.cachedIndex);
                        if (src.kind == 0 || src.kind == 1) {
                            // The cast requires value to be an Integer for kinds 0 and 1 and a
                            // Short for kind 2, matching how every path here creates entries.
                            Integer value = (Integer)src.value;
                            dos.writeInt(value);
                            continue;
                        }
                        if (src.kind != 2) continue;
                        Short value = (Short)src.value;
                        dos.writeShort(value.shortValue());
                        dos.writeShort(src.cachedId);
                    }
                    byte[] data = bos.toByteArray();
                    // DataOutputStream writes straight through to the byte stream without
                    // buffering, so toByteArray already holds every record before the streams are
                    // closed.
                    dataStore.save("SHORTCUT_NUMBER_INNER" + GameSession.getInstance().getMainRole().getUid(), data);
                    dos.close();
                    bos.close();
                }
                catch (IOException e) {
                    if (Logger.instance.isErrorEnabled()) {
                        Logger.instance.error(Messages.translate("ShortcutUI.35")).newLine();
                    }
                }
            }
        }
    }

    /**
     * Redraws only the slots whose kind-2 entry refers to itemCode, in both the in-game table and
     * the dialog buttons. For example, with code 57 and a kind-2 entry on slot 3 holding 57, only
     * slot 3 gets a new image.
     */
    private void refreshSlotsFor(short itemCode) {
        // The method returns early only when neither view has been built. Each view is still
        // null-checked on its own below.
        if (this.slotTable == null && this.slots == null) {
            return;
        }
        // Slots are fixed at eight, matching the button array and the 7788..7795 action range.
        for (int idx = 0; idx < 8; ++idx) {
            TileSource src = this.findEntry(idx);
            if (src == null || src.kind != 2 || ((Short)src.value).shortValue() != itemCode) continue;
            GameImage img = src.createImage();
            if (this.slotTable != null) {
                this.slotTable.setSlotImage(img, idx);
            }
            if (this.slots == null || this.slots[idx] == null) continue;
            this.slots[idx].setIcon(img);
        }
    }

    /**
     * Lazy singleton without synchronization. The first call runs the constructor, which reads
     * storage for the current main role.
     */
    public static ShortcutUI getInstance() {
        if (instance == null) {
            instance = new ShortcutUI();
        }
        return instance;
    }

    /**
     * Builds the item popup on first use, then shows it and fills the grid with bag items the role
     * may bind. primary selects item flag 3 and otherwise flag 4. Without a bag array, the grid
     * keeps its previous items.
     */
    private void showGrid(boolean primary) {
        if (this.gridPanel == null) {
            this.gridPanel = new PopupPanel();
            this.gridPanel.setModal(true);
            this.gridPanel.setContainerHandler(new BoxLayout());
            // Size is scaled from a 240x320 reference. For example, a 480x640 screen gives a
            // 400x440 panel.
            ShortPoint size = new ShortPoint(GameEngine.getInstance().getWidth() * 200 / 240, GameEngine.getInstance().getHeight() * 220 / 320);
            ComponentContainer panel = new ComponentContainer();
            panel.fillPreferredSize(size);
            panel.setContainerHandler(new BorderLayout());
            panel.setBorder(new Frame(5, 5, 5, 5));
            panel.setComponentId(20061);
            this.shortcutGrid = new ItemGrid();
            this.shortcutGrid.setListener(this);
            this.shortcutGrid.setFireActionId(5544);
            this.shortcutGrid.setSelectActionId(5543);
            this.shortcutGrid.onStop();
            this.infoLabel = new PagedListPanel();
            this.infoLabel.setComponentId(4);
            this.infoLabel.setBorder((TipRenderer)null);
            // The info area is a third of the panel height, so a 440-high panel gives 146.
            this.infoLabel.fillPreferredSize(new ShortPoint(size.cellX, size.cellY / 3));
            this.infoLabel.setActive(false);
            this.infoLabel.getListView().setActive(false);
            IconLabel closeBtn = new IconLabel();
            GameImage icons = ResourceManager.getInstance().getImage(-1519210969);
            closeBtn.setIconBounds(icons, 0, 0, 35, 35);
            closeBtn.setStateIcon((byte)3, icons, 35, 0, 35, 35);
            closeBtn.setComponentId(50018);
            closeBtn.setHAlign((byte)2);
            closeBtn.setActionId(5522);
            closeBtn.setListener(this);
            ComponentContainer headerPane = new ComponentContainer();
            headerPane.setContainerHandler(new BorderLayout());
            IconLabel titleLabel = new IconLabel();
            titleLabel.setComponentId(50018);
            if (GameClient.verbose) {
                titleLabel.setText(Messages.translate("ShortcutUI.8"));
            } else {
                titleLabel.setIcon(ResourceManager.getInstance().getImage(2033416647));
            }
            headerPane.addChildAt(titleLabel, -1, "CENTER");
            headerPane.addChildAt(closeBtn, -1, "EAST");
            panel.addChildAt(headerPane, -1, "NORTH");
            panel.addChildAt(this.shortcutGrid, -1, "CENTER");
            panel.addChildAt(this.infoLabel, -1, "SOUTH");
            this.gridPanel.addChildAt(panel, -1, null);
        }
        // The popup is reused, so each call only reselects and centers it before the item list is
        // refreshed.
        this.gridPanel.reselect();
        this.gridPanel.popupCentered();
        int kind;
        if (primary) {
            kind = 0;
        } else {
            kind = 1;
        }
        PropsBase[] rawItems = PropsManager.getInstance().bagItems;
        if (rawItems != null) {
            this.filteredItems = new PropsBase[rawItems.length];
            int count = 0;
            for (int idx = 0; idx < rawItems.length; ++idx) {
                if (rawItems[idx] == null) continue;
                PropsBase item = rawItems[idx];
                byte itemKind = item.getType();
                boolean consumable = false;
                // Type 13 items count only when their effect type is 28, and types 2 and 3 always
                // count. For example, a type-13 item with effect 5 is skipped, while a type-3 item
                // passes.
                if (itemKind == 13 ? ((ConsumableProps)item).getEffectType() == 28 : itemKind == 2 || itemKind == 3) {
                    consumable = true;
                }
                // getReserve acts as a minimum role level. For example, an item with reserve 30 is
                // hidden from a level-25 role.
                if (!consumable || item.getReserve() > GameSession.getInstance().getMainRole().getLevel()) continue;
                boolean flag = false;
                // Flag 3 marks items allowed for the primary grid and flag 4 items allowed for the
                // other one.
                if (kind == 0) {
                    flag = item.isFlagSet((byte)3);
                } else if (kind == 1) {
                    flag = item.isFlagSet((byte)4);
                }
                if (!flag) continue;
                this.filteredItems[count++] = rawItems[idx];
            }
            this.shortcutGrid.setItems(this.filteredItems);
        }
    }

    /**
     * After this, getInstance constructs a fresh object that reloads the stored entries for
     * whichever role is current.
     */
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Builds the skill picker popup once. Each call then rebuilds its card list from the role's
     * skill state and shows it centered.
     */
    private void showPicker() {
        if (this.pickerPanel == null) {
            this.pickerPanel = new PopupPanel();
            this.pickerPanel.setModal(true);
            this.pickerPanel.setContainerHandler(new BoxLayout());
            // Same 240x320 scaling as the item grid but taller. A 480x640 screen gives a 400x600
            // panel.
            ShortPoint size = new ShortPoint(GameEngine.getInstance().getWidth() * 200 / 240, GameEngine.getInstance().getHeight() * 300 / 320);
            ComponentContainer panel = new ComponentContainer();
            panel.fillPreferredSize(size);
            BorderLayout layout = new BorderLayout();
            layout.setVerticalGap(5);
            panel.setContainerHandler(layout);
            panel.setBorder(new Frame(5, 5, 5, 5));
            panel.setComponentId(20061);
            this.pickerList = new ComponentContainer();
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setFill(true);
            boxLayout.setGap(2);
            this.pickerList.setContainerHandler(boxLayout);
            ScrollPane scrollPane = new ScrollPane();
            // Only the vertical scroll bar is kept, since the cards fill the list width.
            scrollPane.setHorizontalBar((SliderPanel)null);
            scrollPane.setContent(this.pickerList);
            this.pickerInfoLabel = new PagedListPanel();
            this.pickerInfoLabel.setComponentId(4);
            this.pickerInfoLabel.setBorder((TipRenderer)null);
            this.pickerInfoLabel.fillPreferredSize(new ShortPoint(size.cellX, size.cellY / 3));
            this.pickerInfoLabel.setActive(false);
            this.pickerInfoLabel.getListView().setActive(false);
            IconLabel closeBtn = new IconLabel();
            GameImage icons = ResourceManager.getInstance().getImage(-1519210969);
            closeBtn.setIconBounds(icons, 0, 0, 35, 35);
            closeBtn.setStateIcon((byte)3, icons, 35, 0, 35, 35);
            closeBtn.setComponentId(50018);
            closeBtn.setHAlign((byte)2);
            closeBtn.setActionId(5588);
            closeBtn.setListener(this);
            ComponentContainer headerPane = new ComponentContainer();
            headerPane.setContainerHandler(new BorderLayout());
            IconLabel titleLabel = new IconLabel();
            titleLabel.setComponentId(50018);
            if (GameClient.verbose) {
                titleLabel.setText(Messages.translate("ShortcutUI.12"));
            } else {
                titleLabel.setIcon(ResourceManager.getInstance().getImage(-1578533417));
            }
            headerPane.addChildAt(titleLabel, -1, "CENTER");
            headerPane.addChildAt(closeBtn, -1, "EAST");
            panel.addChildAt(headerPane, -1, "NORTH");
            panel.addChildAt(scrollPane, -1, "CENTER");
            panel.addChildAt(this.pickerInfoLabel, -1, "SOUTH");
            this.pickerPanel.addChildAt(panel, -1, null);
        }
        if (this.pickerList != null) {
            // Cards are cleared first so repeated openings don't pile up duplicates.
            this.pickerList.removeAllChildren();
            SkillModule roleState = GameState.getGameState().getRoleStatus();
            if (roleState != null) {
                // The draft skill card, when present, is placed first and ahead of the owned
                // skills.
                UnitStats draft = GameState.getGameState().getRoleStatus().getDraftSkill();
                if (draft != null) {
                    WrapperPanel draftCard = this.onRecordUpdated(draft);
                    this.pickerList.addChildAt(draftCard, -1, null);
                }
                ArrayBackedList owned = roleState.getOwnedSkills();
                if (owned != null && !owned.isEmpty()) {
                    int count = owned.size();
                    for (int idx = 0; idx < count; ++idx) {
                        UnitStats item = (UnitStats)owned.get(idx);
                        // Only owned skills with element type 0 are offered.
                        if (item.getElementType() != 0) continue;
                        WrapperPanel card = this.onRecordUpdated(item);
                        this.pickerList.addChildAt(card, -1, null);
                    }
                }
            }
        }
        this.pickerPanel.reselect();
        this.pickerPanel.popupCentered();
    }

    /**
     * Redraws slots bound to this item, using the item's owner id as the code stored in kind-2
     * entries.
     */
    @Override
    public final void onRankListLoaded(PropsBase item) {
        if (item == null) {
            return;
        }
        item.getCreateTime();
        short code = item.getOwnerId();
        item.getKind();
        this.refreshSlotsFor(code);
    }

    /**
     * Redraws the slots bound to the code passed in, not to a field read from item. A null item
     * skips the refresh.
     */
    @Override
    public final void onPropUseResult(PropsBase item, short code, int amount) {
        if (item == null) {
            return;
        }
        item.getCreateTime();
        this.refreshSlotsFor(code);
    }

    @Override
    public final void onPropText(String propName, byte amount) {
    }

    @Override
    public final void onEquipmentBound(String propMsg, EquipmentProps equipRef, byte typeFlag) {
    }

    /**
     * Redraws any slot whose kind-2 entry holds this code.
     */
    @Override
    public final void onPropCode(short code) {
        this.refreshSlotsFor(code);
    }

    @Override
    public final void onPropNotice(boolean refreshList, String filterType) {
    }

    /**
     * Single dispatcher for every action id this dialog and its popups use. Each id handled here
     * returns true, and any other id goes to the DialogPanel handler. Edits made through the slot
     * menu and popups change only the in-memory list. Action 101, action 100 and some buildLayout
     * and onRankDataLoaded paths write the list to storage.
     */
    @Override
    public final boolean onEngineEvent(Object source, int action) {
        if (action == 103) {
            this.dismiss();
            return true;
        }
        // With an empty list it only shows a dialog. Otherwise it clears the list. If the slot
        // buttons exist, it resets them, clears the table and saves. If they do not exist yet, the
        // cleared list is not saved.
        if (action == 100) {
            if (this.shortcutList != null) {
                if (this.shortcutList.isEmpty()) {
                    ItemTooltipHelper.openOkDialog(Messages.translate("ShortcutUI.23"), Messages.translate("ShortcutUI.24"));
                    return true;
                }
                this.shortcutList.clear();
            }
            if (this.slots != null) {
                for (int idx = 0; idx < 8; ++idx) {
                    if (this.slots[idx] == null) continue;
                    this.slots[idx].setIcon(ItemTooltipHelper.altDigitImages[0], 0, 0, 38, 38);
                }
                if (this.slotTable != null) {
                    this.slotTable.clearSlots();
                }
                this.saveShortcuts();
                ItemTooltipHelper.openOkDialog(Messages.translate("ShortcutUI.25"), Messages.translate("ShortcutUI.26"));
                return true;
            }
            return true;
        }
        // Writes the current in-memory layout to storage and confirms with a dialog.
        if (action == 101) {
            this.saveShortcuts();
            ItemTooltipHelper.openOkDialog(Messages.translate("ShortcutUI.27"), Messages.translate("ShortcutUI.28"));
            return true;
        }
        // Fired by a picker card. A selectedItem of -1 takes the role's draft skill, and any other
        // value takes the owned skill with that key. Nothing happens without role state or a
        // matching skill.
        if (action == 9900) {
            UnitStats draftSkill;
            SkillModule roleState = GameState.getGameState().getRoleStatus();
            if (roleState == null) {
                return true;
            }
            if (this.selectedItem != -1) {
                draftSkill = roleState.findOwnedSkill(this.selectedItem);
            } else {
                draftSkill = roleState.getDraftSkill();
            }
            if (draftSkill == null) {
                return true;
            }
            TileSource src = null;
            // Reuses the slot's existing entry when there is one, so a slot never gains a second
            // entry. The stored value is the skill's key. The slot buttons must have been built,
            // since slots[selectedSlot] is indexed directly.
            if (this.mode == 0) {
                src = this.findEntry(this.selectedSlot);
                if (src == null) {
                    src = new TileSource();
                    src.kind = 1;
                    src.cachedIndex = (short)this.selectedSlot;
                    src.value = new Integer(draftSkill.getMaxHp());
                    this.shortcutList.addLast(src);
                } else {
                    src.kind = 1;
                    src.cachedIndex = (short)this.selectedSlot;
                    src.value = new Integer(draftSkill.getMaxHp());
                }
                GameImage image = src.createImage();
                this.slots[this.selectedSlot].setIcon(image);
                if (this.slotTable != null) {
                    this.slotTable.setSlotImage(image, this.selectedSlot);
                }
                if (this.pickerPanel != null) {
                    this.pickerPanel.dismiss();
                }
            }
            return true;
        }
        // Slot buttons carry action ids 7788..7795, one per slot
        if (action >= 7788 && action < 7796) {
            this.mode = 0;
            // For example, action 7791 selects slot 3.
            this.selectedSlot = action - 7788;
            // The menu is created once, but its three items (5566 item grid, 5567 skill picker,
            // 5568 clear) are re-added each time it opens.
            if (this.slotMenu == null) {
                this.slotMenu = new MenuBar((byte)0);
                this.slotMenu.setModal(true);
                this.slotMenu.setListener(this);
                this.slotMenu.setRightAligned(true);
                this.slotMenu.setLeftAligned(true);
                this.slotMenu.setTitle(Messages.translate("ShortcutUI.19"));
            }
            this.slotMenu.removeAllItems();
            this.slotMenu.addItem(Messages.translate("ShortcutUI.20"), null, 5566);
            this.slotMenu.addItem(Messages.translate("ShortcutUI.21"), null, 5567);
            this.slotMenu.addItem(Messages.translate("ShortcutUI.22"), null, 5568);
            this.slotMenu.reselect();
            this.slotMenu.popupCentered();
            return true;
        }
        // Raised by both slot grids. For slotTable it fires the entry of the tapped slot. It does
        // nothing while the action handler is busy or the battle UI is counting down, or when the
        // slot has no entry or value.
        if (action == 3110) {
            if (source == this.slotTable) {
                if (GameState.getGameState().getActionHandler().isBusy()) {
                    return true;
                }
                if (TouchBattleUI.getInstance() != null && TouchBattleUI.getInstance().isCountingDown()) {
                    return true;
                }
                TileSource src = this.findEntry(this.slotTable.getSelectedSlot());
                if (src == null || src.value == null) {
                    return true;
                }
                switch (src.kind) {
                    case 2: {
                        PropsBase item;
                        short cardInfo = (Short)src.value;
                        // The stored value is the item's owner id, and it is looked up in the
                        // current bag. A missing item, or one with flag 1 set, shows a dialog
                        // instead of being used.
                        item = PropsManager.findItemById(cardInfo, PropsManager.getInstance().bagItems);
                        if (item == null) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("ShortcutUI.38"), Messages.translate("ShortcutUI.39"));
                            break;
                        }
                        if (item.isFlagSet((byte)1)) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("ShortcutUI.40"), Messages.translate("ShortcutUI.41"));
                            break;
                        }
                        BattleState ui = GameState.getGameState().getUiManager();
                        // If the battle UI exists and a battle is running, the item is used
                        // through selectMonsterById, and only when the role's level meets the
                        // item's reserve. Outside a battle, or with no battle UI, it goes to
                        // useOrPlace.
                        if (TouchBattleUI.getInstance() != null) {
                            if (ui != null && ui.isStarted()) {
                                if (item.getReserve() <= GameSession.getInstance().getMainRole().getLevel()) {
                                    TouchBattleUI.getInstance().selectMonsterById(item.getCreateTime());
                                }
                            } else {
                                PropsManager.getInstance().useOrPlace(item);
                            }
                            break;
                        }
                        PropsManager.getInstance().useOrPlace(item);
                        break;
                    }
                    case 1: {
                        int cardIndex = (Integer)src.value;
                        BattleState ui2 = GameState.getGameState().getUiManager();
                        // Skill shortcuts need a started battle that the role is not just watching
                        // and that is not PvP. Otherwise a dialog explains the refusal.
                        if (ui2 == null || !ui2.isStarted() || ui2.isWatching() || ui2.isPvp()) {
                            ItemTooltipHelper.openOkDialog(Messages.translate("ShortcutUI.42"), Messages.translate("ShortcutUI.43"));
                        } else {
                            SkillModule roleState2 = GameState.getGameState().getRoleStatus();
                            if (roleState2 == null) break;
                            // Value -1 is the default entry seeded by the constructor, and it
                            // starts the fight instead of selecting a skill.
                            if (cardIndex == -1) {
                                if (TouchBattleUI.getInstance() == null) break;
                                TouchBattleUI.getInstance().startFight();
                                break;
                            }
                            UnitStats skill = roleState2.findOwnedSkill(cardIndex);
                            if (skill == null) break;
                            byte roleClass = GameSession.getInstance().getMainRole().getStateType();
                            // A skill whose slot is not -1 must match the role's state type before
                            // it can be selected. For example, slot 2 on a role whose state type
                            // is 1 shows the dialog.
                            if (skill.getSlot() != -1 && cardIndex != -1 && skill.getSlot() != roleClass) {
                                ItemTooltipHelper.openOkDialog(Messages.translate("ShortcutUI.44"), Messages.translate("ShortcutUI.45"));
                                break;
                            }
                            if (TouchBattleUI.getInstance() == null) break;
                            TouchBattleUI.getInstance().selectPet(skill.getMaxHp());
                        }
                        break;
                    }
                    case 0: {
                        int cardId = (Integer)src.value;
                        break;
                    }
                }
            } else if (source == this.secondTable) {
                this.mode = 1;
            }
            return true;
        }
        // Opens the item grid filtered by flag 3 in mode 0 and by flag 4 otherwise.
        if (action == 5566) {
            if (this.mode == 0) {
                this.showGrid(true);
            } else {
                this.showGrid(false);
            }
            return true;
        }
        if (action == 5567) {
            if (this.mode == 0) {
                this.showPicker();
            }
            return true;
        }
        // Resets the button to the default digit image, then removes the slot's entry and clears
        // the table cell if an entry exists.
        if (action == 5568) {
            if (this.mode == 0) {
                this.slots[this.selectedSlot].setIcon(ItemTooltipHelper.altDigitImages[0], 0, 0, 38, 38);
                TileSource src = this.findEntry(this.selectedSlot);
                if (src != null) {
                    this.shortcutList.remove(src);
                    if (this.slotTable != null) {
                        this.slotTable.clearSlot(this.selectedSlot);
                    }
                }
            }
            return true;
        }
        // Fire on a grid cell opens a menu whose two items are action 123450 (bind to slot) and
        // 123451 (use now). The menu is built only once.
        if (action == 5544) {
            if (this.shortcutGrid == null) {
                return true;
            }
            if (this.gridMenu == null) {
                this.gridMenu = new MenuBar((byte)0);
                this.gridMenu.setModal(true);
                this.gridMenu.setRightAligned(true);
                this.gridMenu.setLeftAligned(true);
                this.gridMenu.setTitle(Messages.translate("ShortcutUI.9"));
                this.gridMenu.setListener(this);
                this.gridMenu.addItem(Messages.translate("ShortcutUI.10"), null, 123450);
                this.gridMenu.addItem(Messages.translate("ShortcutUI.11"), null, 123451);
            }
            this.gridMenu.reselect();
            this.gridMenu.popupCentered();
            return true;
        }
        // Selection change in the grid shows the item's name and description below it, or clears
        // the text when nothing is selected.
        if (action == 5543) {
            if (this.shortcutGrid == null) {
                return true;
            }
            PropsBase selectedItem = this.shortcutGrid.getSelectedItem();
            if (selectedItem == null) {
                if (this.infoLabel != null) {
                    this.infoLabel.getListView().setText("");
                }
                return true;
            }
            if (this.infoLabel != null) {
                this.infoLabel.getListView().setText(Messages.translate("ShortcutUI.30") + selectedItem.getName() + Messages.translate("ShortcutUI.31") + selectedItem.getDescription());
            }
            return true;
        }
        if (action == 5522) {
            if (this.gridPanel != null) {
                this.gridPanel.dismiss();
            }
            return true;
        }
        if (action == 5588) {
            if (this.pickerPanel != null) {
                this.pickerPanel.dismiss();
            }
            return true;
        }
        // Binds the selected grid item to selectedSlot as a kind-2 entry holding its owner id. It
        // reuses any existing entry for that slot, updates both views, and closes the grid.
        if (action == 123450) {
            if (this.shortcutGrid == null) {
                return true;
            }
            PropsBase selectedItem = this.shortcutGrid.getSelectedItem();
            if (selectedItem == null) {
                return true;
            }
            if (this.mode == 0) {
                TileSource src = this.findEntry(this.selectedSlot);
                if (src == null) {
                    src = new TileSource();
                    src.kind = 2;
                    src.cachedIndex = (short)this.selectedSlot;
                    src.value = new Short(selectedItem.getOwnerId());
                    this.shortcutList.addLast(src);
                } else {
                    src.kind = 2;
                    src.cachedIndex = (short)this.selectedSlot;
                    src.value = new Short(selectedItem.getOwnerId());
                }
                ItemTooltipHelper.applyEffect(this.slots[this.selectedSlot], selectedItem, (byte)-2);
                if (this.slotTable != null) {
                    this.slotTable.setSlotImage(src.createImage(), this.selectedSlot);
                }
                if (this.gridPanel != null) {
                    this.gridPanel.dismiss();
                }
            }
            return true;
        }
        // Uses the selected item straight away without changing any slot.
        if (action == 123451) {
            if (this.shortcutGrid == null) {
                return true;
            }
            PropsBase selectedItem = this.shortcutGrid.getSelectedItem();
            if (selectedItem == null) {
                return true;
            }
            PropsManager.getInstance().useOrPlace(selectedItem);
            return true;
        }
        return super.onEngineEvent(source, action);
    }

    @Override
    public final void onStop() {
    }

    /**
     * Runs the DialogPanel dismissal first, then asks the rookie guide to refresh its quest hint.
     */
    @Override
    public final void onDismiss() {
        super.onDismiss();
        RookieGuide.getInstance().refreshQuestHint();
    }

    @Override
    public final void onPropTypeChanged(byte listMode) {
    }

    /**
     * Auto-binds a newly loaded item to slot 1 when its type is 2 or 3 and flag 3 is set. Types 1
     * and 13 never qualify here, unlike in showGrid. In mode 0 the slot buttons must exist,
     * because slots[1] is indexed directly. The list is saved whenever the item qualifies,
     * whatever the mode.
     */
    public final void onRankDataLoaded(PropsBase item) {
        if (item == null) {
            return;
        }
        byte itemType = item.getType();
        boolean consumable = false;
        if (itemType == 1) {
            consumable = false;
        } else if (itemType == 13) {
            consumable = false;
        } else if (itemType == 2 || itemType == 3) {
            consumable = true;
        }
        if (consumable && item.isFlagSet((byte)3)) {
            if (this.mode == 0) {
                // The target is fixed at slot index 1, and any entry already bound there is
                // overwritten.
                TileSource src = this.findEntry(1);
                if (src == null) {
                    src = new TileSource();
                    src.kind = 2;
                    src.cachedIndex = 1;
                    src.value = new Short(item.getOwnerId());
                    this.shortcutList.addLast(src);
                } else {
                    src.kind = 2;
                    src.cachedIndex = 1;
                    src.value = new Short(item.getOwnerId());
                }
                ItemTooltipHelper.applyEffect(this.slots[1], item, (byte)-2);
                if (this.slotTable != null) {
                    this.slotTable.setSlotImage(src.createImage(), 1);
                }
                if (this.gridPanel != null) {
                    this.gridPanel.dismiss();
                }
            }
            this.saveShortcuts();
        }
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

    /**
     * Redraws every kind-2 slot, whatever its item code, in whichever views exist.
     */
    @Override
    public final void onPropsReset() {
        if (this.slotTable == null && this.slots == null) {
            return;
        }
        for (int idx = 0; idx < 8; ++idx) {
            TileSource src = this.findEntry(idx);
            if (src == null || src.kind != 2) continue;
            GameImage img = src.createImage();
            if (this.slotTable != null) {
                this.slotTable.setSlotImage(img, idx);
            }
            if (this.slots == null || this.slots[idx] == null) continue;
            this.slots[idx].setIcon(img);
        }
    }

    @Override
    public final void onPropsShown() {
    }

    @Override
    public final void onPropsHidden() {
    }

    /**
     * Visibility callback from slot buttons and picker cards. Buttons are ignored, and a picker
     * card with action id 9900 records its payload as selectedItem and shows that skill's name and
     * icon text in the info area.
     */
    @Override
    public final void show(Component2 ui) {
        if (ui instanceof IconLabel) {
            return;
        }
        if (ui instanceof WrapperPanel) {
            WrapperPanel cardPanel = (WrapperPanel)ui;
            if (cardPanel.getActionId() == 9900) {
                Object payload = cardPanel.getPayload();
                if (payload instanceof Integer) {
                    this.selectedItem = (Integer)payload;
                    UnitStats info = GameState.getGameState().getRoleStatus().findOwnedSkill(this.selectedItem);
                    if (info != null && this.pickerInfoLabel != null) {
                        this.pickerInfoLabel.getListView().setText(Messages.translate("ShortcutUI.36") + info.getDisplayName() + Messages.translate("ShortcutUI.37") + info.getIconName());
                    }
                }
            }
        }
    }

    @Override
    public final void hide(Component2 ui) {
    }

    /**
     * Creates the in-game table on first call and draws the entries that exist at that moment.
     * Later changes reach it through the setSlotImage and clearSlot calls elsewhere.
     */
    public final ItemSlotGrid getSlotTable() {
        if (this.slotTable == null) {
            this.slotTable = new ItemSlotGrid();
            this.slotTable.setListener(this);
            for (int idx = 0; idx < 8; ++idx) {
                TileSource src = this.findEntry(idx);
                if (src == null) continue;
                GameImage img = src.createImage();
                src.render();
                this.slotTable.setSlotImage(img, idx);
            }
        }
        return this.slotTable;
    }

    /**
     * Builds or reuses the dialog's containers and resets every slot button to the default digit
     * image before drawing its entry's image. The dialog is then shown. Calling it again rebuilds
     * the children instead of adding duplicates.
     */
    public final void buildLayout() {
        this.setTitle(Messages.translate("ShortcutUI.2"));
        this.getLeftButton().setText(Messages.translate("ShortcutUI.3"));
        this.getRightButton().setText(Messages.translate("ShortcutUI.4"));
        this.getPrevArrow().setIcon(null);
        this.getContentPanel().setContainerHandler(new BorderLayout());
        if (this.titleRow == null) {
            this.titleRow = new ComponentContainer();
            BorderLayout layout = new BorderLayout();
            layout.setVerticalGap(10);
            this.titleRow.setContainerHandler(layout);
            this.titleRow.setComponentId(462);
            this.titleRow.setBorder(new Frame(15, 15, 5, 5));
        }
        if (this.titleBar == null) {
            // The tab bar is created and added to the content panel only once, so later calls keep
            // the same tab.
            this.titleBar = GongTouchUI.createDefaultTab();
            this.titleBar.addTabNamed(Messages.translate("ShortcutUI.5"), this.titleRow);
            this.getContentPanel().addChildAt(this.titleBar, -1, null);
        }
        if (this.slotContainer == null) {
            this.slotContainer = new ComponentContainer();
            this.slotContainer.setContainerHandler(new GridLayout());
        }
        if (this.slots == null) {
            this.slots = new IconLabel[8];
        }
        // The slot buttons are removed and re-added each call, so repeated openings don't
        // duplicate them.
        this.slotContainer.removeAllChildren();
        for (int idx = 0; idx < 8; ++idx) {
            if (this.slots[idx] == null) {
                this.slots[idx] = new IconLabel();
            }
            if (this.slots[idx] != null) {
                this.slots[idx].setIcon(ItemTooltipHelper.altDigitImages[0], 0, 0, 38, 38);
                // One hover overlay and one padding frame are created once and shared by all eight
                // buttons.
                if (this.slotBackground == null) {
                    this.slotBackground = new ImageView2();
                    this.slotBackground.setOffset(22, 45);
                    // The shared cursor animation is created on first need, before it is assigned
                    // to the overlay.
                    if (ItemGrid.cursorAnim == null) {
                        ItemGrid.initCursor();
                    }
                    this.slotBackground.setImage(ItemGrid.cursorAnim);
                    this.slotBackground.setBounds(3, 3, 3, 3);
                    this.slotPadding = new Frame();
                    this.slotPadding.setBounds(3, 3, 3, 3);
                }
                this.slots[idx].setBorder(this.slotPadding);
                this.slots[idx].setHoverOverlay(this.slotBackground, (byte)2);
            }
            this.slots[idx].setActive(true);
            this.slots[idx].setAutoRepeat(true);
            this.slots[idx].setListener(this);
            this.slots[idx].setVisibilityListener(this);
            // This id falls in the 7788..7795 range that onEngineEvent maps back to the slot
            // index.
            this.slots[idx].setActionId(idx + 7788);
            this.slotContainer.addChildAt(this.slots[idx], -1, null);
            TileSource src = this.findEntry(idx);
            if (src == null) continue;
            GameImage img = src.createImage();
            src.render();
            if (img != null) {
                this.slots[idx].setIcon(img);
                continue;
            }
            // Entry without an image: reset the slot and drop the entry
            if (this.mode != 0 || this.slots == null || idx < 0 || idx >= this.slots.length) continue;
            this.slots[idx].setIcon(ItemTooltipHelper.altDigitImages[0], 0, 0, 38, 38);
            TileSource s = this.findEntry(idx);
            if (s == null) continue;
            // For example, an entry on slot 4 whose createImage returns null is removed, cell 4 of
            // the table is cleared, and the shorter list is saved at once.
            this.shortcutList.remove(s);
            if (this.slotTable != null) {
                this.slotTable.clearSlot(idx);
            }
            this.saveShortcuts();
        }
        if (this.footerRow == null) {
            this.footerRow = new ComponentContainer();
            this.footerRow.setContainerHandler(new GridLayout());
        }
        IconLabel leftLabel = new IconLabel();
        leftLabel.setActive(false);
        leftLabel.setText(Messages.translate("ShortcutUI.6"));
        IconLabel rightLabel = new IconLabel();
        rightLabel.setActive(false);
        rightLabel.setText(Messages.translate("ShortcutUI.7"));
        BoxLayout footerLayout = new BoxLayout();
        footerLayout.setGap(4);
        footerLayout.setFill(false);
        footerLayout.setHorizontalAlignment(0);
        ComponentContainer footerPane = new ComponentContainer();
        footerPane.setContainerHandler(footerLayout);
        footerPane.addChildAt(leftLabel, -1, null);
        footerPane.addChildAt(this.slotContainer, -1, null);
        // The row is emptied before the footer pane is added, so only one footer pane is shown
        // however often the layout is rebuilt.
        this.titleRow.removeAllChildren();
        this.titleRow.addChildAt(footerPane, -1, "NORTH");
        // Shows the dialog centered each time it is built.
        this.reselect();
        this.popupCentered();
    }

    /**
     * Removes every kind-1 entry and clears its slot in both views, then saves only if something
     * was removed. Each removed entry's cachedIndex must be a valid slot index, since it indexes
     * the slot buttons directly.
     */
    public final void clearItemEntries() {
        if (this.shortcutList == null || this.shortcutList.isEmpty()) {
            return;
        }
        boolean removed = false;
        int idx = 0;
        // The index advances only past kept entries, because a removal shifts later entries down.
        // For example, kinds [2,1,1,2] keep index 0, remove at index 1 twice, then keep the last
        // 2, leaving [2,2].
        while (!this.shortcutList.isEmpty() && idx < this.shortcutList.size()) {
            TileSource src = (TileSource)this.shortcutList.get(idx);
            if (src.kind != 1) {
                ++idx;
                continue;
            }
            this.shortcutList.remove(src);
            if (this.slotTable != null) {
                this.slotTable.clearSlot(src.cachedIndex);
            }
            if (this.slots != null && this.slots[src.cachedIndex] != null) {
                this.slots[src.cachedIndex].setIcon(ItemTooltipHelper.altDigitImages[0]);
            }
            removed = true;
        }
        if (removed) {
            this.saveShortcuts();
        }
    }
}
