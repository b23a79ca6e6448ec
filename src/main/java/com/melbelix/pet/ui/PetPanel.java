/*
 * Shows the player's pets in a modal dialog with one tab per pet slot, and turns button, menu and
 * dialog actions into requests on the pet module or item manager. A single shared instance is
 * built once; detach registers it as a listener and rebuilds tab 0, and attach unregisters it and
 * drops the filter. The selected tab's page is rebuilt on demand, either as an info view
 * (buildInfoPanel and showPetDetails) or as a skill-slot view (buildSkillItems and
 * updateSkillItems). The phase field records which view is showing, and updateDetails fills the
 * side panel that both views share. Actions arrive in onEngineEvent as numeric action ids, and
 * module callbacks refresh labels for the pet held in selectedPetId.
 */
package com.melbelix.pet.ui;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.guard.GameState;
import com.melbelix.pet.Pet;
import com.melbelix.pet.PetListener;
import com.melbelix.pet.PetModule;
import com.melbelix.skill.UnitStats;
import com.melbelix.skill.SkillModule;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsListener;
import com.melbelix.props.PropsManager;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.GameBoard;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.engine.GameEngine;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ShortPoint;

/**
 * Pet callbacks come from petData, item callbacks from the item manager, and visibility callbacks
 * from the tab switcher and the skill rows, which reach show and hide.
 */
public final class PetPanel extends DialogPanel
        implements PetListener, PropsListener, VisibilityListener {

    /**
     * Built on the first getInstance call and kept until resetInstance sets it back to null.
     */
    private static PetPanel instance = null;
    /**
     * Comes from GameState's getBagManager. Tab index i maps to getPets().get(i), and every id
     * lookup goes through getPetById.
     */
    private PetModule petData = null;
    /**
     * tabNames and petPages both have getMaxCount entries, filled once in the constructor. The
     * contents of a page are replaced wholesale each time the view is rebuilt.
     */
    private String[] tabNames = null;
    private TabbedPanel petTabs = null;
    private ComponentContainer[] petPages = null;

    /**
     * Rebuilt by each buildInfoPanel call, so it always refers to the list on the page built most
     * recently. showPetDetails writes into it and would fail if it were still null.
     */
    private PagedListPanel statusLabel = null;
    private PagedListPanel hintLabel = null;
    /**
     * One row per skill slot of the selected pet. Each row's inner container holds the name label
     * at child 0 and the icon label at child 1, which is the layout getSlotButton depends on.
     */
    private WrapperPanel[] skillItems = null;

    /**
     * Created in buildSkillItems. show and onPetExpGained write the description of one slot into
     * it.
     */
    private PagedListPanel skillInfoLabel = null;

    /**
     * These four widgets are replaced on every buildActionPanel call. updateDetails fills barFirst
     * from hp, barSecond from mp and barThird from loyalty against maxExp.
     */
    private GameBoard portrait = null;
    private InfoPanel barFirst = null;
    private InfoPanel barSecond = null;
    private InfoPanel barThird = null;

    private IconLabel levelLabel = null;
    private IconLabel activeToggle = null;
    private IconLabel typeLabel = null;
    private IconLabel qualityLabel = null;
    private IconLabel gradeValueLabel = null;
    private IconLabel gradeLabel = null;
    private IconLabel carryLabel = null;
    /**
     * The four bottom buttons use fixed action ids: actionButton 15005, useButton 15024,
     * filterButton 15022 and releaseButton 15027. setViewMode, detach and updateActionState decide
     * which of them are enabled.
     */
    private IconLabel actionButton = null;
    private IconLabel useButton = null;
    private IconLabel filterButton = null;
    private IconLabel releaseButton = null;

    /**
     * Holds the skin field of the pet on the current tab, or -1 when no pet is chosen. This byte
     * is the id passed to every getPetById and send call.
     */
    private byte selectedPetId = -1;
    /**
     * Set by show to the row's action id minus 200000 and never reset here. Cases 15024 and 15026
     * use it to index equips, so they need a row to have been shown first.
     */
    private int selectedSlot = -1;

    /**
     * Mode 0, 1 or 2 decides which bottom buttons are enabled; see setViewMode.
     */
    private int viewMode = 0;

    /**
     * Action ids assigned in the constructor. The button setup and the cases in onEngineEvent use
     * the same numbers written as literals, not these fields.
     */
    private final int cmdSetMain;
    private final int cmdSetFight;
    private final int cmdRefresh;
    private final int cmdCancelEdit;
    private final int cmdRename;
    private final int cmdAction;
    private final int cmdFeed;
    private final int cmdTrain;
    private final int cmdCancelFeed;
    private final int cmdConfirmFeed;
    private final int cmdRecycle;
    private final int cmdConfirmEat;
    private final int cmdConfirmRename;
    private final int cmdConfirmFight;
    private final int cmdDelete;
    private final int cmdRecycleAsk;
    private final int cmdConfirmRecycle;
    private final int cmdUse;
    private final int cmdConfirmUse;
    private final int cmdSell;
    private final int cmdConfirmSell;
    private final int cmdTakeItem;
    private final int cmdCloseUse;
    private final int cmdConfirmFeedUse;
    private final int cmdRelease;
    private final int itemIdBase;

    private PopupPanel feedDialog;

    /**
     * The rename dialog and its text field are built on the first 15004 action and reused on every
     * later opening.
     */
    private OptionDialog renameDialog;
    private MultiTapTextField nameField;

    /**
     * The fight dialog, its item picker and its status text are built together on the first
     * successful 15005 action.
     */
    private PopupPanel fightDialog;
    private ItemGrid fightPicker;
    private PagedListPanel fightStatus;
    /**
     * Starts as an empty one-slot array. gatherSelectablePets replaces it with a compact list of
     * qualifying bag items, and onPropUseResult nulls any entry that has been used up.
     */
    private PropsBase[] selectedItems;
    /**
     * 1 while the info view is on the page and 2 while the skill-slot view is. showPopupMenu
     * receives it as its mode.
     */
    private int phase;
    /**
     * Created on the first showPopupMenu call; its items are cleared and added again on every
     * call.
     */
    private MenuBar popupMenu;
    /**
     * Set by setFilter and cleared by attach. Action 15022 passes the selected pet to it.
     */
    private PetComposeUI filter;
    /**
     * The use dialog and its labels and count field are built on the first 15024 action. showStats
     * writes into them, so it needs them to exist.
     */
    private PopupPanel useDialog;
    private IconLabel useInfoLabel;
    private IconLabel useRemainLabel;
    private IconLabel useRateLabel;
    private MultiTapTextField countField;
    /**
     * Loaded here, and loaded again in buildSkillItems if the resource manager returned null.
     */
    private GameImage petIcon;

    /**
     * Builds only the fixed frame: a tab switcher with an empty page per slot, and the row of four
     * bottom buttons. Page contents appear once detach or a refresh rebuilds the current tab.
     */
    public PetPanel() {
        cmdSetMain = 15000;
        cmdSetFight = 15001;
        cmdRefresh = 15002;
        cmdCancelEdit = 15003;
        cmdRename = 15004;
        cmdAction = 15005;
        cmdFeed = 15006;
        cmdTrain = 15007;
        cmdCancelFeed = 15009;
        cmdConfirmFeed = 15010;
        cmdRecycle = 15012;
        cmdConfirmEat = 15013;
        cmdConfirmRename = 15014;
        cmdConfirmFight = 15015;
        cmdDelete = 15016;
        cmdRecycleAsk = 15017;
        cmdConfirmRecycle = 15018;
        cmdUse = 15020;
        cmdConfirmUse = 15021;
        cmdSell = 15022;
        cmdConfirmSell = 15023;
        cmdTakeItem = 15024;
        cmdCloseUse = 15025;
        cmdConfirmFeedUse = 15026;
        cmdRelease = 15027;
        itemIdBase = 200000;
        feedDialog = null;
        renameDialog = null;
        nameField = null;
        fightDialog = null;
        fightPicker = null;
        fightStatus = null;
        selectedItems = new PropsBase[1];
        phase = 1;
        popupMenu = null;
        filter = null;
        useDialog = null;
        useInfoLabel = null;
        useRemainLabel = null;
        useRateLabel = null;
        countField = null;
        petIcon = ResourceManager.getInstance().getImage(-1167356608);
        // Must be set before the tab loop below, because getMaxCount sizes both arrays.
        petData = GameState.getGameState().getBagManager();
        setTitle(Messages.translate("PetUI.0"));
        getLeftButton().setText(Messages.translate("PetUI.1"));
        getRightButton().setText(Messages.translate("PetUI.2"));
        getPrevArrow().setIcon((GameImage) null);
        getContentPanel().setContainerHandler(new BorderLayout());
        getContentPanel().setBorder(new Frame(10, 5, 0, 5));
        new ComponentContainer().setContainerHandler(new BorderLayout());
        ComponentContainer c = new ComponentContainer();
        c.setComponentId(20060);
        c.setContainerHandler(new BorderLayout());
        c.setBorder(new Frame(5, 5, 10, 10));
        ComponentContainer right = new ComponentContainer();
        right.setComponentId(20060);
        right.setContainerHandler(new BorderLayout());
        right.setBorder(new Frame(5, 5, 10, 10));

        if (this.petTabs == null) {
            this.petTabs = GongTouchUI.createSwitcher((byte) 1);
            // Registering the panel as the switcher's visibility listener sends tab visibility
            // events to show and hide. show ignores them because they do not come from a
            // WrapperPanel.
            this.petTabs.setVisibilityListener((VisibilityListener) this);
        }

        if (this.petPages == null) {
            // Every tab starts with the same placeholder label. refreshPetNames later swaps in pet
            // names and labels for locked slots.
            this.tabNames = new String[this.petData.getMaxCount()];
            this.petPages = new ComponentContainer[this.petData.getMaxCount()];
            for (int i = 0; i < this.petPages.length; i++) {
                this.tabNames[i] = Messages.translate("PetUI.3");
                this.petPages[i] = new ComponentContainer();
                this.petPages[i].setContainerHandler(new BorderLayout());
                this.petTabs.addTabNamed(this.tabNames[i], this.petPages[i]);
            }
        }

        c.addChildAt(this.petTabs, -1, "CENTER");
        getContentPanel().addChildAt(c, -1, "CENTER");
        // Each button starts inactive with the shared component id 423. Its enabled state is set
        // later from viewMode and from the pet's mood.
        this.actionButton = new IconLabel(Messages.translate("PetUI.4"));
        this.actionButton.setActive(false);
        this.actionButton.setActionId(15005);
        this.actionButton.setComponentId(423);
        this.useButton = new IconLabel(Messages.translate("PetUI.5"));
        this.useButton.setActive(false);
        this.useButton.setActionId(15024);
        this.useButton.setComponentId(423);
        // Its text stays empty until setFilter chooses a label.
        this.filterButton = new IconLabel("");
        this.filterButton.setActive(false);
        this.filterButton.setActionId(15022);
        this.filterButton.setComponentId(423);
        this.releaseButton = new IconLabel(Messages.translate("PetUI.7"));
        this.releaseButton.setActive(false);
        this.releaseButton.setActionId(15027);
        this.releaseButton.setComponentId(423);
        ComponentContainer c1 = new ComponentContainer();
        c1.setContainerHandler(new FlowLayout());

        c1.addChildAt(this.useButton, -1, null);
        c1.addChildAt(this.actionButton, -1, null);
        c1.addChildAt(this.filterButton, -1, null);
        c1.addChildAt(this.releaseButton, -1, null);

        getBodyPanel().setContainerHandler(new BorderLayout());
        // The button row is docked on the east side of the body panel, outside the tabbed content.
        getBodyPanel().addChildAt(c1, -1, "EAST");
    }

    /**
     * Returns child number slot of the row's inner container: 0 is the name label and 1 is the
     * icon label. A null row gives null, and callers call methods on the result directly, so the
     * row must exist.
     */
    private static IconLabel getSlotButton(int slot, WrapperPanel skillItem) {
        return (skillItem == null ? null
                : (IconLabel) ((ComponentContainer) skillItem.getChild()).getChild(slot));
    }

    /**
     * Puts amount in the count field and appends chance with a percent sign and remainder with a
     * closing bracket after their translated prefixes. For example, showStats(2, 1, 30) gives a
     * field of "2", a rate of prefix plus "30%" and a remainder of prefix plus "1)".
     */
    private void showStats(int amount, int remainder, int chance) {

        this.countField.setText(new StringBuffer().append(amount).toString());

        this.useRateLabel.setText(new StringBuffer(Messages.translate("PetUI.200"))
                .append(chance).append("%").toString());
        this.useRemainLabel.setText(new StringBuffer(Messages.translate("PetUI.202"))
                .append(remainder).append(")").toString());
    }

    /**
     * Clears the selected tab's page and lays it out as the info view: status list in the centre
     * and a fresh side panel on the east. Nothing happens until both the tabs and the pages exist.
     */
    private void buildInfoPanel() {
        if ((this.petTabs != null) && (this.petPages != null)) {
            int page = this.petTabs.getSelectedIndex();
            this.petPages[page].removeAllChildren();

            this.statusLabel = new PagedListPanel();
            this.statusLabel.setActive(false);
            this.statusLabel.getListView().setActive(false);
            this.statusLabel.getListView()
                    .setText(Messages.translate("PetUI.14"));

            // Built with its own text but not added to the page.
            this.hintLabel = new PagedListPanel();
            this.hintLabel.setActive(false);
            this.hintLabel.getListView().setActive(false);
            this.hintLabel.getListView()
                    .setText(Messages.translate("PetUI.15"));

            // buildActionPanel reassigns all the side-panel fields, so later updateDetails calls
            // affect only the widgets placed on this page.
            this.petPages[page].addChildAt(this.statusLabel, -1, "CENTER");
            this.petPages[page].addChildAt(buildActionPanel(), -1, "EAST");
        }
    }

    /**
     * Builds a new side panel: the toggle icon at the top, the portrait in the centre, and at the
     * bottom the three bars followed by the label rows. It returns the outer container and
     * reassigns every side-panel field.
     */
    private ComponentContainer buildActionPanel() {
        ComponentContainer subPanel = new ComponentContainer();

        FlowLayout layout = new FlowLayout();
        layout.setVerticalAlignment(0);
        layout.enableStretch();
        subPanel.setContainerHandler(layout);

        GameImage icon1 = ResourceManager.getInstance().getImage(-1084993887);

        this.activeToggle = new IconLabel();
        this.activeToggle.setIcon(icon1);
        this.activeToggle.setFocusable(false);
        subPanel.addChildAt(this.activeToggle, -1, null);
        // The toggle's container is sized to the toggle's own preferred size, so the icon sets the
        // height of the top strip.
        subPanel.fillPreferredSize(this.activeToggle.getPreferredSize());
        subPanel.setPos(10, 0);

        this.portrait = new GameBoard();
        this.portrait.setCursorVisible(true);
        // The portrait has a fixed preferred size of 110 by 80, and its display value stays 0
        // until updateDetails sets it from the pet.
        this.portrait.fillPreferredSize(new ShortPoint(110, 80));
        this.portrait.setDisplayValue((byte) 0);
        ComponentContainer target = new ComponentContainer();

        BoxLayout boxLayout1 = new BoxLayout();

        boxLayout1.setHorizontalAlignment(0);
        boxLayout1.setGap(2);

        boxLayout1.setFill(true);
        target.setContainerHandler(boxLayout1);

        // The three bars share mode 1 and differ only in sub-index 0, 1 and 2. Each starts at 0 of
        // 0 until updateDetails gives it real values.
        this.barFirst = new InfoPanel();
        this.barFirst.setActive(false);
        this.barFirst.setMode((byte) 1);
        this.barFirst.setSubIndex((byte) 0);
        this.barFirst.setProgress(0, 0);

        this.barSecond = new InfoPanel();
        this.barSecond.setActive(false);
        this.barSecond.setMode((byte) 1);
        this.barSecond.setSubIndex((byte) 1);
        this.barSecond.setProgress(0, 0);

        this.barThird = new InfoPanel();
        this.barThird.setActive(false);
        this.barThird.setMode((byte) 1);
        this.barThird.setSubIndex((byte) 2);
        this.barThird.setProgress(0, 0);

        this.levelLabel = new IconLabel();
        this.levelLabel.setFont(ItemTooltipHelper.smallFont);
        this.levelLabel.setActive(false);
        this.levelLabel.setText("0/0");
        ComponentContainer line0 = new ComponentContainer();
        line0.setContainerHandler(new FlowLayout());

        IconLabel line0_0 = new IconLabel();
        line0_0.setFocusable(false);
        line0_0.setAllStateColors(16777215);
        line0_0.setText(Messages.translate("PetUI.17"));
        line0_0.setFont(ItemTooltipHelper.smallFont);
        this.typeLabel = new IconLabel();
        this.typeLabel.setFocusable(false);
        this.typeLabel.setFont(ItemTooltipHelper.smallFont);
        this.typeLabel.setAllStateColors(16777215);
        line0.addChildAt(line0_0, -1, null);
        line0.addChildAt(this.typeLabel, -1, null);
        ComponentContainer line1 = new ComponentContainer();
        line1.setContainerHandler(new FlowLayout());

        IconLabel line1_0 = new IconLabel();
        line1_0.setFocusable(false);
        line1_0.setAllStateColors(16777215);
        line1_0.setText(Messages.translate("PetUI.18"));
        line1_0.setFont(ItemTooltipHelper.smallFont);
        this.qualityLabel = new IconLabel();
        this.qualityLabel.setFocusable(false);
        this.qualityLabel.setFont(ItemTooltipHelper.smallFont);
        this.qualityLabel.setAllStateColors(16777215);
        // line0, the type caption and value, is nested at the front of line1, so type and quality
        // appear on one row.
        line1.addChildAt(line0, -1, null);
        line1.addChildAt(line1_0, -1, null);
        line1.addChildAt(this.qualityLabel, -1, null);

        ComponentContainer line2 = new ComponentContainer();
        line2.setContainerHandler(new FlowLayout());

        IconLabel line2_0 = new IconLabel();
        line2_0.setFocusable(false);
        line2_0.setAllStateColors(16777215);
        line2_0.setText(Messages.translate("PetUI.19"));
        line2_0.setFont(ItemTooltipHelper.smallFont);
        line2.addChildAt(line2_0, -1, null);
        this.gradeLabel = new IconLabel();
        this.gradeLabel.setFocusable(false);
        this.gradeLabel.setFont(ItemTooltipHelper.smallFont);
        this.gradeLabel.setAllStateColors(16777215);
        line2.addChildAt(this.gradeLabel, -1, null);

        ComponentContainer line3 = new ComponentContainer();
        line3.setContainerHandler(new FlowLayout());

        // In the same way, line2 with the grade name is nested at the front of line3, so the grade
        // name and grade value share one row.
        line3.addChildAt(line2, -1, null);
        IconLabel line3_0 = new IconLabel();
        line3_0.setFocusable(false);
        line3_0.setAllStateColors(16777215);
        line3_0.setText(Messages.translate("PetUI.20"));
        line3_0.setFont(ItemTooltipHelper.smallFont);
        line3.addChildAt(line3_0, -1, null);
        this.gradeValueLabel = new IconLabel();
        this.gradeValueLabel.setFocusable(false);
        this.gradeValueLabel.setFont(ItemTooltipHelper.smallFont);
        this.gradeValueLabel.setAllStateColors(16777215);
        line3.addChildAt(this.gradeValueLabel, -1, null);

        ComponentContainer row = new ComponentContainer();
        row.setContainerHandler(new FlowLayout());

        IconLabel line4_0 = new IconLabel();
        line4_0.setFocusable(false);
        line4_0.setAllStateColors(16777215);
        line4_0.setText(Messages.translate("PetUI.21"));
        line4_0.setFont(ItemTooltipHelper.smallFont);
        row.addChildAt(line4_0, -1, null);
        this.carryLabel = new IconLabel();
        this.carryLabel.setFocusable(false);
        this.carryLabel.setFont(ItemTooltipHelper.smallFont);
        this.carryLabel.setAllStateColors(16777215);
        row.addChildAt(this.carryLabel, -1, null);

        ComponentContainer a = new ComponentContainer();
        a.setContainerHandler(new BorderLayout());
        a.setBorder(new Frame(3, 2, 0, 2));
        // Stacking order from the top: three bars, then the caption and levelLabel row, the carry
        // row, the type and quality row, and the grade row.
        target.addChildAt(this.barFirst, -1, null);
        target.addChildAt(this.barSecond, -1, null);
        target.addChildAt(this.barThird, -1, null);
        ComponentContainer row4 = new ComponentContainer();
        row4.setContainerHandler(new FlowLayout());
        IconLabel rank = new IconLabel(Messages.translate("PetUI.22"));
        rank.setActive(false);
        rank.setAllStateColors(16777215);
        rank.setFont(ItemTooltipHelper.smallFont);
        row4.addChildAt(rank, -1, null);
        row4.addChildAt(this.levelLabel, -1, null);
        target.addChildAt(row4, -1, null);
        target.addChildAt(row, -1, null);
        target.addChildAt(line1, -1, null);
        target.addChildAt(line3, -1, null);
        a.addChildAt(target, -1, "SOUTH");

        ComponentContainer content = new ComponentContainer();
        content.setContainerHandler(new BoxLayout());
        content.addChildAt(this.portrait, -1, null);
        content.addChildAt(subPanel, -1, null);

        // The toggle strip goes north and the portrait goes to the centre of the returned
        // container, above the stacked block to the south.
        a.addChildAt(subPanel, -1, "NORTH");
        a.addChildAt(this.portrait, -1, "CENTER");

        return a;
    }

    /**
     * Reads the pet on the selected tab and writes four rows of its fields into the status list,
     * then sets selectedPetId to that pet. Tabs past the end of the pet list leave the text and
     * the id as they were.
     */
    private void showPetDetails() {
        if (this.petTabs != null) {
            int page = this.petTabs.getSelectedIndex();
            if (page < this.petData.getPets().size()) {
                Pet record = (Pet) this.petData.getPets().get(page);
                if (record != null) {
                    this.selectedPetId = record.skin;
                    MarkupBuilder builder = new MarkupBuilder();
                    builder.appendObject((Object) (Messages.translate("PetUI.23") + "\n"));
                    // Each row joins two values after translated captions, then a comma-separated
                    // pair ending in "]".
                    builder.appendObject((Object) (Messages.translate("PetUI.25") + record.sex
                            + Messages.translate("PetUI.26") + record.attack + Messages.translate("PetUI.27")
                            + record.bodyType + "," + record.cooldown + "]\n"));
                    builder.appendObject((Object) (Messages.translate("PetUI.31") + record.mood
                            + Messages.translate("PetUI.32") + record.defense2 + Messages.translate("PetUI.33")
                            + record.moodBoost + "," + record.energy + "]\n"));
                    builder.appendObject((Object) (Messages.translate("PetUI.37") + record.colorIndex
                            + Messages.translate("PetUI.38") + record.weight + Messages.translate("PetUI.39")
                            + record.skinVariant + "," + record.eyeVariant + "]\n"));
                    builder.appendObject((Object) (Messages.translate("PetUI.43") + record.personality
                            + Messages.translate("PetUI.44") + record.sickness + Messages.translate("PetUI.45")
                            + record.injury + "," + record.scar + "]\n"));
                    // The text is set once with the field rows. The same builder then gets a blank
                    // gap and the describePet text, and the second setText shows everything
                    // together.
                    this.statusLabel.getListView().setText(builder.build());
                    builder.appendObject((Object) "\n \n");
                    builder.appendObject((Object) Messages.translate("PetUI.50"));
                    builder.appendObject((Object) PetModule.describePet(record));
                    this.statusLabel.getListView().setText(builder.build());
                }
            }
        }
    }

    /**
     * Fills the fight status pane from the picker's current item, or shows a fixed prompt when
     * nothing is picked. The requirement line is coloured by comparing the item's required level
     * with the pet's getKind2. For example, a requirement of 10 with getKind2 12 takes the first
     * colour, and 15 takes the second.
     */
    private void showSelectedItem() {
        if ((this.fightStatus != null) || (this.fightPicker != null)) {

            if (this.fightPicker.getSelectedItem() == null) {
                this.fightStatus.getListView()
                        .setText(Messages.translate("PetUI.97"));
            } else {
                PropsBase item = this.fightPicker.getSelectedItem();
                String status = "";
                // Dereferences the result of getPetById directly, so a pet must be selected while
                // the fight dialog is in use.
                if (item.getRequiredLevel() <= this.petData.getPetById(this.selectedPetId).getKind2()) {
                    status = new StringBuffer(status).append("#c<6ce57a>").append(Messages.translate("PetUI.100")).append(item.getRequiredLevel()).append("~c")
                            .toString();
                } else {
                    status = new StringBuffer(status).append("#c<f6380d>").append(Messages.translate("PetUI.103")).append(item.getRequiredLevel()).append("~c")
                            .toString();
                }
                status = new StringBuffer(status).append("\n").append(item.getName()).toString();

                status = new StringBuffer(status).append("\n").append(item.getDescription()).toString();
                this.fightStatus.getListView().setText(status);
            }
        }
    }

    /**
     * Collects the bag items that have type 2 and an effect value other than 1, keeping bag order,
     * into a new selectedItems array of exactly that size. With none found, it posts a chat
     * notice, leaves selectedItems unchanged and returns false.
     */
    private boolean gatherSelectablePets() {
        PropsManager getItems = GameState.getGameState().getItemManager();

        int length = getItems.bagItems.length;
        PropsBase[] potionItems = new PropsBase[length];
        boolean hasPet = false;
        int count = 0;

        for (int j = 0; j < length; j++) {
            if ((getItems.bagItems[j] == null) ||
                    (getItems.bagItems[j].getType() != 2)) {
                continue;
            }
            // The cast assumes every type-2 bag entry is a ConsumableProps; any other class would
            // throw here.
            if (((ConsumableProps) getItems.bagItems[j]).getEffectValue() == 1) {
                continue;
            }
            // potionItems keeps the bag positions, so skipped slots stay null. The loop below
            // packs the kept items to the front. For example, bag entries A, null, B(type 13),
            // C(effect 1), D give selectedItems [A, D].
            potionItems[j] = getItems.bagItems[j];
            if (potionItems[j] != null) {
                count++;
            }
            hasPet = true;
        }

        if (hasPet) {
            this.selectedItems = new PropsBase[count];

            int j = 0;
            for (int k = 0; k < potionItems.length; k++) {
                if ((potionItems[k] != null) && (this.selectedItems[j] == null)) {
                    this.selectedItems[j] = potionItems[k];
                    j++;
                }
            }
            return true;
        }

        ItemTooltipHelper.sendChatMessage(Messages.translate("PetUI.107"), Messages.translate("PetUI.108"));

        return false;
    }

    /**
     * Rebuilds the selected tab from scratch. The current left-button text decides the view: the
     * skill view needs that text and an existing pet, and anything else gives the info view.
     * updateDetails then fills the side panel, or clears it when the tab has no pet.
     */
    private void refreshPetView() {
        this.selectedPetId = -1;
        int slot = this.petTabs.getSelectedIndex();
        Pet record = null;
        if (slot < this.petData.getPets().size()) {
            record = (Pet) this.petData.getPets().get(slot);
            // The pet's skin value is what the rest of the panel uses as its id.
            this.selectedPetId = record.skin;
        }

        IconLabel btn = getLeftButton();
        // The left button's label serves as the view flag here, so changing its text elsewhere
        // changes which view this method picks.
        if ((btn != null) && (record != null) && (btn.getText().equals(Messages.translate("PetUI.109")))) {
            buildSkillItems();
            updateSkillItems();
            this.phase = 2;
        } else {
            buildInfoPanel();
            showPetDetails();
            this.phase = 1;
        }
        updateDetails(record);
    }

    /**
     * Mode 1 fills a six-entry menu of pet actions and shows it. Mode 2 uses the selected slot's
     * code to open a confirm window or post a chat notice, and returns before any menu is shown.
     * Other modes, and mode 2 without both a pet and a slot, add nothing and still show the
     * cleared menu.
     */
    private void showPopupMenu(int mode) {
        if (this.popupMenu == null) {
            this.popupMenu = new MenuBar((byte) 0);
            this.popupMenu.setTopLevel(false);
            // The panel is the menu's listener, so a chosen item comes back through onEngineEvent
            // with the id given to addItem.
            this.popupMenu.setListener((EngineListener) this);
            this.popupMenu.setModal(true);
            this.popupMenu.getSearchItem().setEnabled(true);
            this.popupMenu.setScrollable(true);
            this.popupMenu.getSearchItem().setText(Messages.translate("PetUI.165"));
            this.popupMenu.setModal(true);
        }

        this.popupMenu.removeAllItems();

        switch (mode) {
            case 1:
                this.popupMenu.addItem(Messages.translate("PetUI.166"), null, 15004);
                this.popupMenu.addItem(Messages.translate("PetUI.167"), null, 15020);
                // Both the summoned and not-summoned labels send the same action 15001; only the
                // text differs. The same applies to the two 15000 labels below, chosen by
                // comparing getSelectedId with this pet.
                if ((this.petData.getPetById(this.selectedPetId) != null) &&
                        (this.petData.getPetById(this.selectedPetId).isSummoned()))
                    this.popupMenu.addItem(Messages.translate("PetUI.168"), null, 15001);
                else {
                    this.popupMenu.addItem(Messages.translate("PetUI.169"), null, 15001);
                }
                if ((this.petData.getPetById(this.selectedPetId) != null) &&
                        (this.petData.getSelectedId() == this.selectedPetId))
                    this.popupMenu.addItem(Messages.translate("PetUI.170"), null, 15000);
                else {
                    this.popupMenu.addItem(Messages.translate("PetUI.171"), null, 15000);
                }
                this.popupMenu.addItem(Messages.translate("PetUI.172"), null, 15006);
                this.popupMenu.addItem(Messages.translate("PetUI.173"), null, 15007);
                break;
            case 2:
                if ((this.selectedPetId != -1) && (this.selectedSlot != -1)) {
                    // A slot code of -2 opens a confirm window whose confirm action is 15012,
                    // which sends the cancel request.
                    if (this.petData.getPetById(this.selectedPetId).equips[this.selectedSlot]
                            .getMaxHp() == -2) {
                        ItemTooltipHelper.openWindow(Messages.translate("PetUI.174"),
                                Messages.translate("PetUI.175"), Messages.translate("PetUI.176"),
                                15012, Messages.translate("PetUI.177"), 0, this);

                        return;
                    }

                    String msg = Messages.translate("PetUI.179");
                    byte quality = this.petData.getPetById(this.selectedPetId).quality;
                    String title = Messages.translate("PetUI.180");

                    // The title gathers counts from two sources: items matching the pet's quality,
                    // and the overall pet item total. If either is above zero, a confirm window
                    // with action 15010 follows. For example, count1 2 and othersCount 0 give a
                    // title with the quality name and 2, and the window opens.
                    int count1 = PetModule.getItemCountByType(quality);
                    if (count1 > 0) {
                        title = new StringBuffer(title).append(Messages.translate("PetUI.181")).append(PetModule.getPetQualityName(
                                quality)).append(Messages.translate("PetUI.182")).append(count1).append(Messages.translate("PetUI.183")).toString();
                    }

                    int othersCount = PetModule.getPetItemTotal();
                    if (othersCount > 0) {
                        title = new StringBuffer(title).append(Messages.translate("PetUI.184")).append(othersCount).toString();
                    }

                    if ((count1 > 0) || (othersCount > 0)) {
                        ItemTooltipHelper.openWindow(Messages.translate("PetUI.185"), new StringBuffer(title).append(Messages.translate("PetUI.186")).append(msg).toString(),
                                Messages.translate("PetUI.187"),
                                15010, Messages.translate("PetUI.188"), 1, this);

                        return;
                    }

                    // With neither count above zero, a chat notice naming the pet's quality is
                    // posted and no window opens.
                    ItemTooltipHelper.sendChatMessage(Messages.translate("PetUI.189"),
                            new StringBuffer(Messages.translate("PetUI.190")).append(PetModule.getPetQualityName(quality)).append(Messages.translate("PetUI.191"))
                                    .toString());

                    return;
                }
                break;
            default:
                break;
        }

        // reselect followed by popupCentered is how every popup in this class is shown.
        this.popupMenu.reselect();
        this.popupMenu.popupCentered();
    }

    /**
     * Copies one pet's values into the side-panel widgets, or clears them for null. Each widget is
     * checked because the fields are null until buildActionPanel has run once. The type and
     * quality labels keep their old text when record is null.
     */
    private void updateDetails(Pet record) {
        if (this.activeToggle != null) {
            if (record != null)
                this.activeToggle.setEnabled(record.isSummoned());
            else
                this.activeToggle.setEnabled(false);
        }

        if (this.portrait != null) {
            if (record != null) {
                // The pet's animation restarts at sequence 0 and plays before the portrait takes
                // it, so every refresh shows it from the start.
                record.getAnimation().playSequenceNow(0);
                record.getAnimation().play();
                this.portrait.setSprite(record.getAnimation());
                this.portrait.setDisplayValue(record.getKind2());
            } else {
                this.portrait.setSprite((AnimPlayer) null);
            }
        }

        if (this.typeLabel != null)
            if (record != null) {
                this.typeLabel.setText(PetModule.getPetTypeName(record.growthStage));
            }
        if (this.qualityLabel != null)
            if (record != null) {
                this.qualityLabel.setText(PetModule.getPetQualityName(record.quality));
            }
        if (this.barFirst != null) {
            if (record != null)
                this.barFirst.setProgress(record.getHp(), record.getMaxHp());
            else {
                this.barFirst.setProgress(0, 0);
            }
        }

        if (this.barSecond != null) {
            if (record != null)
                this.barSecond.setProgress(record.getMp(), record.getMaxMp());
            else {
                this.barSecond.setProgress(0, 0);
            }
        }

        if (this.barThird != null) {
            if (record != null)
                this.barThird.setProgress(record.getLoyalty(), record.maxExp);
            else {
                this.barThird.setProgress(0, 0);
            }
        }

        if (this.levelLabel != null)
            if (record != null)
                this.levelLabel.setText(new StringBuffer().append(record.getThirst()).append("/")
                        .append(record.getFatigue()).toString());
            else
                this.levelLabel.setText("0/0");
        if (this.gradeLabel != null)
            if (record != null) {
                // The grade colour and grade name both come from getHunger; gradeValueLabel below
                // shows the same number as raw digits.
                this.gradeLabel.setAllStateColors(Pet.getGradeColor((int) record.getHunger()));
                this.gradeLabel.setText(PetModule.getGradeName(record.getHunger()));
            } else {
                this.gradeLabel.setText("");
            }
        if (this.carryLabel != null)
            if (record != null)
                this.carryLabel.setText(this.petData.getSelectedPet() == record ? Messages.translate("PetUI.113")
                        : Messages.translate("PetUI.114"));
            else {
                this.carryLabel.setText("");
            }
        if (this.gradeValueLabel != null)
            if (record != null) {
                this.gradeValueLabel.setText(new StringBuffer().append(record.getHunger()).toString());
                this.gradeValueLabel.setAllStateColors(Pet.getGradeColor((int) record.getHunger()));

            } else {
                this.gradeValueLabel.setText("");
            }
    }

    /**
     * A mood of 0 disables the action button and enables the right button; any other mood does the
     * opposite. The first setEnabled is overridden in both branches.
     */
    private void updateActionState(byte moodCode) {
        this.actionButton.setEnabled(true);

        if (moodCode == 0) {
            this.actionButton.setEnabled(false);
            getRightButton().setEnabled(true);
        } else {
            this.actionButton.setEnabled(true);
            getRightButton().setEnabled(false);
        }
    }

    /**
     * Uses the first type-13 bag item whose effect type matches the pet's level band, with the
     * selected pet as target, and returns. When nothing matches it posts a chat notice. Levels of
     * 0 or below, or above 80, match no band, so they always end in the notice. For example, at
     * level 25 an effect-35 item is skipped and a later effect-36 item is used.
     */
    private void feedPet(byte level) {
        PropsManager getItem = GameState.getGameState().getItemManager();
        boolean sendFood = false;

        for (int i = 0; i < getItem.bagItems.length; i++) {
            if ((getItem.bagItems[i] == null) || (getItem.bagItems[i].getType() != 13)) {
                continue;
            }
            ConsumableProps item = (ConsumableProps) getItem.bagItems[i];

            // Each food type covers a band of pet levels
            if ((item.getEffectType() == 35) && (level > 0) && (level <= 20))
                sendFood = true;
            else if ((item.getEffectType() == 36) && (21 <= level) && (level <= 40))
                sendFood = true;
            else if ((item.getEffectType() == 37) && (41 <= level) && (level <= 60))
                sendFood = true;
            else if ((item.getEffectType() == 38) && (61 <= level) && (level <= 80)) {
                sendFood = true;
            }

            // sendFood is never cleared between items, but the first time it becomes true the item
            // is used and the method returns.
            if (sendFood) {
                GameState.getGameState().getItemManager().useItem(
                        getItem.bagItems[i], (byte) 2,
                        this.selectedPetId);

                return;
            }
        }

        ItemTooltipHelper.sendChatMessage(Messages.translate("PetUI.95"), Messages.translate("PetUI.96"));
    }

    /**
     * Builds the panel on first use; later calls return the same object until resetInstance clears
     * it.
     */
    public static PetPanel getInstance() {
        if (instance == null) {
            instance = new PetPanel();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Relabels every tab. Slots below getDisplayMode become focusable, turn white, and take the
     * pet's name and hunger-grade colour when a pet exists at that index. Slots at or above it get
     * the PetUI.9 label and cannot take focus. For example, with 5 slots, display mode 3 and 2
     * pets, tabs 0 and 1 show names, tab 2 shows the placeholder, and tabs 3 and 4 cannot be
     * focused.
     */
    private void refreshPetNames() {
        if ((this.tabNames == null) || (this.petTabs == null)) {
            return;
        }

        for (int index = 0; index < this.petData.getMaxCount(); index++) {
            this.tabNames[index] = Messages.translate("PetUI.8");
            IconLabel btn = (IconLabel) this.petTabs.getTab(index);
            // Focusability and text are reset first so a tab that was unfocusable before can
            // become usable again.
            btn.setFocusable(true);
            btn.setText(this.tabNames[index]);

            if (index < this.petData.getDisplayMode()) {
                ArrayBackedList pets = this.petData.getPets();
                btn.setAllStateColors(16777215);
                if (index < pets.size()) {
                    this.tabNames[index] = ((Pet) pets.get(index)).getName();
                    btn.setAllStateColors(Pet.getGradeColor(((Pet) pets.get(index)).getHunger()));
                }
            } else {
                this.tabNames[index] = Messages.translate("PetUI.9");
                btn.setFocusable(false);
            }
            btn.setText(this.tabNames[index]);
        }
    }

    /**
     * Clears the selected tab's page and lays it out as the skill view: one row per slot above an
     * info list, plus a new side panel. The row count comes from the pet's eyeStyle, and
     * getPetById is dereferenced, so selectedPetId must name an existing pet.
     */
    private void buildSkillItems() {
        if ((this.petTabs != null) && (this.petPages != null)) {
            int page = this.petTabs.getSelectedIndex();
            this.petPages[page].removeAllChildren();

            ComponentContainer parent = new ComponentContainer();
            parent.setComponentId(10007);
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setFill(true);
            boxLayout.setGap(3);
            parent.setContainerHandler(boxLayout);
            byte slots = this.petData.getPetById(this.selectedPetId).eyeStyle;
            this.skillItems = new WrapperPanel[slots];

            for (int index = 0; index < slots; index++) {
                this.skillItems[index] = new WrapperPanel();
                this.skillItems[index].setComponentId(20080);

                ComponentContainer c = new ComponentContainer();

                FlowLayout align1 = new FlowLayout();
                align1.enableStretch();
                align1.setAlignment(7);
                align1.setVerticalAlignment(0);
                c.setContainerHandler(align1);

                IconLabel lbtn = new IconLabel(Messages.translate("PetUI.10"));
                lbtn.setFont(ItemTooltipHelper.smallFont);

                if (this.petIcon == null) {
                    this.petIcon = ResourceManager.getInstance()
                            .getImage(-1167356608);
                }

                IconLabel rbtn = new IconLabel(this.petIcon);

                c.addChildAt(lbtn, -1, null);
                c.addChildAt(rbtn, -1, null);

                // The icon label starts disabled; updateSkillItems and onPetExpGained enable it
                // once the slot's rank is within the pet's getKind2.
                rbtn.setEnabled(false);

                // Slot items carry ids counted up from 200000
                this.skillItems[index].setActionId(200000 + index);
                // Row visibility events go to show, which turns the action id back into a slot
                // index by subtracting 200000.
                this.skillItems[index].setVisibilityListener((VisibilityListener) this);
                this.skillItems[index].setChild(c);

                parent.addChildAt(this.skillItems[index], -1, null);
            }

            this.skillInfoLabel = new PagedListPanel();
            this.skillInfoLabel.setActive(false);
            this.skillInfoLabel.getListView().setActive(false);
            this.skillInfoLabel.getListView()
                    .setText(Messages.translate("PetUI.11"));

            ComponentContainer c1 = new ComponentContainer();
            c1.setContainerHandler(new BorderLayout());
            c1.addChildAt(parent, -1, "NORTH");
            c1.addChildAt(this.skillInfoLabel, -1, "CENTER");

            this.petPages[page].addChildAt(c1, -1, "CENTER");
            this.petPages[page].addChildAt(buildActionPanel(), -1, "EAST");
        }
    }

    /**
     * Fills the row labels for the pet on the current tab and sets selectedPetId to it. Nothing
     * happens unless the rows exist and the tab has a pet.
     */
    private void updateSkillItems()
    {
        if ((this.skillItems != null) && (this.petTabs.getSelectedIndex() < this.petData.getPets()
                .size())) {
            Pet record = (Pet) this.petData.getPets()
                    .get(this.petTabs.getSelectedIndex());
            this.selectedPetId = record.skin;
            // Rows are indexed by skill position, so record.equips is expected to have no more
            // entries than skillSlots rows. A code of 0 or above is shown with its level; negative
            // codes show the name only.
            for (int i = 0; i < record.equips.length; i++)
                if (record.equips[i].getMaxHp() >= 0) {
                    // For example, a code of 12 whose level SkillModule reports as 3 shows the
                    // name followed by "(LV.3)".
                    getSlotButton(0, this.skillItems[i])
                            .setText(new StringBuffer().append(record.equips[i].getDisplayName()).append("(LV.")
                                    .append(SkillModule.getSkillLevel(record.equips[i].getMaxHp()))
                                    .append(")").toString());
                    // The icon is enabled only when the slot's rank is at most the pet's getKind2.
                    // For example, rank 5 with getKind2 3 leaves it disabled.
                    if (record.equips[i].getRank() <= record.getKind2())
                        getSlotButton(1, this.skillItems[i]).setEnabled(true);
                    else
                        getSlotButton(1, this.skillItems[i]).setEnabled(false);
                } else {
                    getSlotButton(0, this.skillItems[i]).setText(record.equips[i].getDisplayName());
                    getSlotButton(1, this.skillItems[i]).setEnabled(false);
                }
        }
    }

    /**
     * Clears the selection, relabels the tabs, moves to tab 0 and rebuilds that tab's view.
     */
    @Override
    public final void onTick2() {
        this.selectedPetId = -1;
        refreshPetNames();
        this.petTabs.setSelectedIndex(0);
        refreshPetView();
    }

    /**
     * Mode 0 enables the right and action buttons. Mode 1 enables only the filter button, and mode
     * 2 enables only the release button. Other values are stored but return before the panel is
     * shown. useButton is not changed here. Known modes end by showing this panel centred.
     */
    public final void setViewMode(int mode) {
        this.viewMode = mode;

        if (this.viewMode == 0) {
            getRightButton().setEnabled(true);
            this.actionButton.setEnabled(true);

            this.filterButton.setEnabled(false);
            this.releaseButton.setEnabled(false);
        } else if (this.viewMode == 1) {
            getRightButton().setEnabled(false);
            this.actionButton.setEnabled(false);
            this.filterButton.setEnabled(true);
            this.releaseButton.setEnabled(false);
        } else if (this.viewMode == 2) {
            getRightButton().setEnabled(false);
            this.actionButton.setEnabled(false);
            this.releaseButton.setEnabled(true);

            this.filterButton.setEnabled(false);
        } else {
            return;
        }
        reselect();
        popupCentered();
    }

    @Override
    public final void onRecordUpdated(Pet value) {
        // The status text is reprinted for the current tab, while the side panel shows the record
        // passed in, which may belong to a different tab.
        showPetDetails();
        updateDetails(value);
    }

    /**
     * Refreshes row slot and the slot info text for the given pet. It needs the skill rows to
     * exist and slot to be below their count. A code of -1 shows the name only and relabels the
     * right button. Other codes add the level and set the icon from the rank.
     */
    @Override
    public final void onPetExpGained(Pet record, int slot) {
        UnitStats item = record.equips[slot];

        if (item.getMaxHp() == -1) {
            getSlotButton(0, this.skillItems[slot]).setText(item.getDisplayName());
            getRightButton().setText(Messages.translate("PetUI.126"));
        } else {
            getSlotButton(0, this.skillItems[slot]).setText(new StringBuffer().append(item.getDisplayName())
                    .append("(LV.").append(SkillModule.getSkillLevel(record.equips[slot].getMaxHp())).append(")").toString());
            if (record.equips[slot].getRank() <= record.getKind2())
                getSlotButton(1, this.skillItems[slot]).setEnabled(true);
            else {
                getSlotButton(1, this.skillItems[slot]).setEnabled(false);
            }
        }
        if (this.skillItems[0] != null) {

            this.selectedPetId = record.skin;

            MarkupBuilder builder = new MarkupBuilder();
            // A code of 0 goes through the level branch in the row above, but matches none of the
            // cases here, so the info text is left empty.
            if (item.getMaxHp() > 0) {
                builder.appendObject((Object) (Messages.translate("PetUI.129") + item.getDisplayName()
                        + "\n"));
                builder.appendObject((Object) (Messages.translate("PetUI.131")
                        + SkillModule.getSkillLevel(item.getMaxHp())
                        + "\n"));
                builder.appendObject((Object) (Messages.translate("PetUI.133")
                        + item.getIconName() + "\n"));
                builder.appendObject((Object) (Messages.translate("PetUI.135")
                        + item.getDamage() + Messages.translate("PetUI.136")));
                builder.appendObject((Object) (Messages.translate("PetUI.137")
                        + item.getHealth() + "\n"));
            } else if (item.getMaxHp() == -1) {
                builder.appendObject((Object) Messages.translate("PetUI.139"));
            } else if (item.getMaxHp() == -2) {
                builder.appendObject((Object) Messages.translate("PetUI.140"));
            }

            this.skillInfoLabel.getListView().setText(builder.build());
            this.skillItems[slot].isFocusedVisible();
        }

        // The action button is re-evaluated from the pet's mood only in mode 0 and only while the
        // left button shows the PetUI.141 label.
        IconLabel leftBtn = getLeftButton();
        if ((leftBtn.getText().equals(Messages.translate("PetUI.141"))) &&
                (this.viewMode == 0)) {
            updateActionState(this.petData.getPetById(this.selectedPetId).mood);

        }

        // If the use dialog is open, its counts are refreshed while items remain, and the dialog
        // is then closed in every case.
        if ((this.useDialog != null) && (this.useDialog.isShowing())) {
            byte type;

            type = this.petData.getPetById(this.selectedPetId).growthStage;
            if (this.petData.getItemCountForType(type) > 0) {
                type = this.petData.getPetById(this.selectedPetId).growthStage;
                int count1 = this.petData.getItemCountForType(type);
                this.countField.setText("1");
                int level = SkillModule
                        .getSkillLevel(this.petData.getPetById(this.selectedPetId).equips[this.selectedSlot]
                                .getMaxHp());
                showStats(0, count1 + 0, this.petData.calcPetBonus(0,
                        level));
            }

            this.useDialog.dismiss();
        }
    }

    @Override
    public final void onRankListLoaded(PropsBase item) {
    }

    @Override
    public final void onPropUseResult(PropsBase item, short count, int flags) {
        // A use result with flags 0 removes every picker entry whose createTime matches the used
        // item, so createTime serves as item identity. The status and side panel are redrawn on
        // each pass. After that the side panel is redrawn once more if a pet is selected.
        if ((flags == 0) && (this.selectedItems != null) && (item != null)) {
            for (int index = 0; index < this.selectedItems.length; index++) {

                if ((this.selectedItems[index] != null) &&
                        (this.selectedItems[index].getCreateTime() == item.getCreateTime()))
                    this.selectedItems[index] = null;
                showSelectedItem();
                updateDetails(this.petData.getPetById(this.selectedPetId));
            }
        }

        if (this.selectedPetId != -1)
            updateDetails(this.petData.getPetById(this.selectedPetId));
    }

    /**
     * Each opening needs setFilter again, because closing (attach) clears the filter. The button label
     * follows the filter's compose mode.
     */
    public final void setFilter(PetComposeUI menu) {
        this.filter = menu;

        // The filter must not be null here, because isPickingPrimary is called on it at once.
        this.filterButton.setText(this.filter.isPickingPrimary() ? Messages.translate("PetUI.192")
                : Messages.translate("PetUI.193"));
    }

    /**
     * The listeners are removed before super.attach, and the filter is dropped so a later opening
     * starts without one.
     */
    @Override
    public final void attach(Component2 parent) {
        this.petData.removeListener(this);
        GameState.getGameState().getItemManager().removeListener(this);
        super.attach(parent);
        this.filter = null;
    }

    @Override
    public final void onPropText(String text, byte value) {
    }

    @Override
    public final void onEquipmentBound(String text, EquipmentProps item, byte count) {
    }

    @Override
    public final void onPropCode(short code) {
    }

    @Override
    public final void onBusyChanged(boolean busy) {
    }

    @Override
    public final void onPropNotice(boolean flag, String text) {
    }

    /**
     * Handles every action id and returns true whatever the id. Ids from 200000 up to 200000 plus
     * the pet's eyeStyle, inclusive, go to showPopupMenu(2) when a pet is selected. For example,
     * an eyeStyle of 3 routes 200000 to 200003. Every other id goes through the switch.
     */
    @Override
    public final boolean onEngineEvent(Object source, int actionId)
    {
        if ((200000 <= actionId) &&
                (this.selectedPetId != -1) &&
                (this.petData.getPetById(this.selectedPetId) != null) &&
                (actionId <= 200000 + this.petData.getPetById(this.selectedPetId).eyeStyle))
            showPopupMenu(2);
        else {
            switch (actionId) {
                case 100:
                    // Action 100 switches between the two views. In the info phase it needs a pet,
                    // relabels the buttons, builds the skill rows and focuses row 0, which needs
                    // at least one slot. In the skill phase it rebuilds the info view and restores
                    // the labels.
                    if (this.phase == 1) {
                        if (this.petData.getPetById(this.selectedPetId) == null) {
                            ItemTooltipHelper.showTip(Messages.translate("PetUI.54"));

                            break;
                        }
                        getLeftButton().setText(Messages.translate("PetUI.55"));

                        byte moodCode = this.petData.getPetById(this.selectedPetId).mood;
                        this.actionButton.setText(new StringBuffer()
                                .append(Messages.translate("PetUI.56"))
                                .append(Messages.translate("PetUI.57")).toString());
                        if (this.viewMode == 0) {
                            updateActionState(moodCode);
                            this.useButton.setEnabled(true);
                            getRightButton().setText(Messages.translate("PetUI.58"));
                        }

                        buildSkillItems();
                        updateSkillItems();

                        // updateDetails runs after buildSkillItems because that call replaced the
                        // side-panel widgets with new, empty ones.
                        updateDetails(this.petData.getPetById(this.selectedPetId));

                        this.skillItems[0].isFocusedVisible();
                        this.phase = 2;
                        break;
                    }
                    if (this.phase == 2) {
                        buildInfoPanel();
                        showPetDetails();
                        updateDetails(this.petData.getPetById(this.selectedPetId));

                        this.phase = 1;
                        getLeftButton().setText(Messages.translate("PetUI.59"));
                        getRightButton().setText(Messages.translate("PetUI.60"));
                        this.actionButton.setText(Messages.translate("PetUI.61"));
                        this.actionButton.setFocusable(true);

                        if (this.viewMode == 0) {
                            getRightButton().setEnabled(true);
                            this.useButton.setEnabled(false);
                            this.actionButton.setEnabled(true);
                        }

                    }

                    break;

                case 101:
                    if (this.selectedPetId != -1) {
                        // The current phase becomes the menu mode: the info view gets the pet menu
                        // and the skill view gets the slot actions.
                        showPopupMenu(this.phase);
                        break;
                    }
                    ItemTooltipHelper.showTip(Messages.translate("PetUI.62"));

                    break;

                case 103:
                    dismiss();
                    break;

                case 8192:
                    showSelectedItem();

                    break;

                case 15000:
                    // 15000 and 15001 come from the pet menu entries; each sends its request for
                    // the selected pet with no extra checks.
                    this.petData.sendPetBattle(this.selectedPetId);
                    break;

                case 15001:
                    this.petData.sendPetRelease(this.selectedPetId);
                    break;

                case 15002:
                    buildSkillItems();
                    updateSkillItems();
                    updateDetails(this.petData.getPetById(this.selectedPetId));

                    this.phase = 2;
                    break;

                case 15003:
                    buildInfoPanel();
                    showPetDetails();
                    updateDetails(this.petData.getPetById(this.selectedPetId));

                    this.phase = 1;
                    break;

                case 15004:
                    // The text field and the dialog are each built once. Every opening clears the
                    // field and focuses it, so an earlier entry never carries over.
                    if (this.nameField == null) {
                        this.nameField = MultiTapTextField.create();
                        this.nameField.setComponentId(20031);
                        this.nameField.fillPreferredSize(new ShortPoint(150, 25));
                        this.nameField.setForegroundColors(16777215);
                        this.nameField.setDescription(Messages.translate("PetUI.157"));
                    }

                    if (this.renameDialog == null) {
                        this.renameDialog = new OptionDialog();
                        this.renameDialog.setListener((EngineListener) this);
                        this.renameDialog.setSuppressKeys(true);
                        this.renameDialog.getBody().removeAllChildren();
                        this.renameDialog.getBody().addChildAt(this.nameField, -1, null);
                        this.renameDialog.getBody().setBorder(new Frame(8, 5, 8, 5));

                        this.renameDialog.setModal(true);

                        Frame yes = new Frame();
                        yes.setBounds(5, 45, 5, 45);

                        // The confirm option sends 15014, which checks and sends the name. The
                        // second option sends 999988882, which has no case in this switch.
                        IconLabel button = this.renameDialog.addOption(Messages.translate("PetUI.158"),
                                15014);
                        button.setBorder(yes);
                        button.setActive(false);

                        button = this.renameDialog.addOption(Messages.translate("PetUI.159"),
                                999988882);

                        button.setBorder(yes);
                        button.setActive(false);

                        this.renameDialog.setTitleText(Messages.translate("PetUI.160"));

                        // The title label is found as child 0 of the dialog's first child, so this
                        // depends on how OptionDialog arranges its children.
                        IconLabel title = (IconLabel) ((ComponentContainer) this.renameDialog
                                .getChild(0)).getChild(0);
                        title.setAllStateColors(16777215);
                        // The width is 60% of the root container, so 480 pixels gives 288. The
                        // height stays as the dialog computed it.
                        this.renameDialog.setSize(ModeManager.getRootContainer()
                                .getWidth() * 60 / 100, this.renameDialog.getHeight());
                    }

                    if (this.nameField != null) {
                        this.nameField.setText("");

                        this.nameField.isFocusedVisible();
                    }

                    this.renameDialog.reselect();
                    this.nameField.isFocusedVisible();
                    this.renameDialog.popupCentered();
                    break;

                case 15005:
                    // While the left button shows PetUI.66 this sends an upgrade. Otherwise it
                    // needs a pet and at least one qualifying bag item before the fight dialog
                    // opens.
                    if (getLeftButton().getText()
                            .equals(Messages.translate("PetUI.66"))) {
                        if (this.selectedPetId != -1)
                            this.petData.sendPetUpgrade(this.selectedPetId);
                    } else if (this.selectedPetId == -1)
                        ItemTooltipHelper.showTip(Messages.translate("PetUI.67"));
                    else if (gatherSelectablePets()) {
                        if (this.fightDialog == null) {
                            this.fightDialog = new PopupPanel();

                            this.fightDialog.setModal(true);
                            // Sized to three quarters of this panel, so a 320 by 240 panel gives
                            // 240 by 180.
                            this.fightDialog.fillPreferredSize(new ShortPoint(getWidth() * 3 / 4,
                                    getHeight() * 3 / 4));

                            BorderLayout layout = new BorderLayout();
                            layout.setHorizontalGap(10);
                            layout.setVerticalGap(10);
                            this.fightDialog.setContainerHandler(layout);
                            this.fightDialog.setComponentId(50007);

                            IconLabel spr = new IconLabel();
                            spr.setActive(false);
                            // In verbose mode the header shows text instead of the image.
                            if (GameClient.verbose)
                                spr.setText(Messages.translate("PetUI.162"));
                            else {
                                spr.setIcon(ResourceManager.getInstance().getImage(2033416647));
                            }

                            ComponentContainer a = new ComponentContainer();
                            a.setContainerHandler(new BorderLayout());
                            a.addChildAt(spr, -1, "CENTER");

                            ComponentContainer c = new ComponentContainer();

                            BoxLayout layout3 = new BoxLayout();
                            layout3.setFill(true);
                            layout3.setHorizontalAlignment(0);
                            layout3.setGap(10);
                            c.setContainerHandler(layout3);

                            this.fightPicker = new ItemGrid();
                            this.fightPicker.setListener((EngineListener) this);
                            this.fightPicker.setActive(true);

                            this.fightStatus = new PagedListPanel();

                            ComponentContainer c2 = new ComponentContainer();

                            GridLayout layout2 = new GridLayout(1, 1);
                            c2.setContainerHandler(layout2);
                            IconLabel btn = new IconLabel(Messages.translate("PetUI.163"));

                            btn.setComponentId(423);
                            btn.setActive(false);

                            btn.setListener((EngineListener) this);
                            btn.setActionId(15015);
                            c2.addChildAt(btn, -1, null);
                            IconLabel button = new IconLabel(Messages.translate("PetUI.164"));

                            button.setListener((EngineListener) this);
                            button.setActive(false);
                            button.setActionId(15013);
                            button.setComponentId(423);
                            c2.addChildAt(button, -1, null);
                            c.addChildAt(spr, -1, null);
                            c.addChildAt(this.fightPicker, -1, null);
                            this.fightDialog.addChildAt(c, -1, "NORTH");
                            this.fightDialog.addChildAt(this.fightStatus, -1, "CENTER");

                            this.fightDialog.addChildAt(c2, -1, "SOUTH");
                        }

                        // The picker is given the newly gathered list each time the dialog opens,
                        // so items used since the last opening are gone.
                        this.fightPicker.setItems(this.selectedItems);

                        this.fightDialog.reselect();
                        this.fightDialog.popupCentered();
                    }

                    break;

                case 15006:
                    this.petData.sendPetFight(this.selectedPetId);
                    break;

                case 15007:
                    // The confirm window shows the pet's name and level and confirms with 15016.
                    // It needs a selected pet, because getPetById is dereferenced.
                    ItemTooltipHelper.openWindow(Messages.translate("PetUI.68"), new StringBuffer()
                                    .append(Messages.translate("PetUI.69"))
                                    .append(this.petData.getPetById(this.selectedPetId).getName()).append("(lv.").append(this.petData.getPetById(this.selectedPetId).getKind2()).append(")").toString(),
                            Messages.translate("PetUI.72"), 15016,
                            Messages.translate("PetUI.73"), 0, this);

                    break;

                case 15009:
                    if ((this.feedDialog != null) && (this.feedDialog.isShowing()))
                        this.feedDialog.dismiss();
                    break;

                case 15010:
                    // Only sends the level-down request once a slot has been shown; without one
                    // nothing is sent.
                    if (this.selectedSlot != -1) {
                        this.petData.getPetById(this.selectedPetId).equips[this.selectedSlot].getMaxHp();
                        this.petData.sendPetLevelDown(this.selectedPetId);
                    }
                    break;

                case 15012:
                    PetModule.sendPetCancelRequest(this.selectedPetId);
                    break;

                case 15013:
                    // One close action serves both dialogs and dismisses whichever is showing.
                    if ((this.renameDialog != null) && (this.renameDialog.isShowing())) {
                        this.renameDialog.dismiss();
                    }
                    if ((this.fightDialog != null) && (this.fightDialog.isShowing()))
                        this.fightDialog.dismiss();
                    break;

                case 15014:
                    if (this.nameField != null) {
                        // Blank or all-space names are refused in chat; otherwise the trimmed name
                        // is sent. The dialog stays open until onStageChanged closes it.
                        if (this.nameField.getText().trim().equals("")) {
                            ItemTooltipHelper.sendChatMessage(Messages.translate("PetUI.75"), Messages.translate("PetUI.76"));

                            break;
                        }
                        this.petData.sendPetRename(this.selectedPetId, this.nameField.getText()
                                .trim());
                    }
                    break;

                case 15015:
                    // Uses the picked item on the selected pet; the result comes back through
                    // onPropUseResult, which removes it from the list.
                    if (this.fightPicker.getSelectedItem() != null) {
                        GameState.getGameState().getItemManager().useItem(this.fightPicker
                                .getSelectedItem(), (byte) 2, this.selectedPetId);
                    }
                    break;

                case 15016:
                    this.petData.sendPetEquip(this.selectedPetId);
                    break;

                case 15017:
                    ItemTooltipHelper.openWindow(Messages.translate("PetUI.77"), Messages.translate("PetUI.78"), Messages.translate("PetUI.79"),
                            15018, Messages.translate("PetUI.80"), 0, this);
                    break;

                case 15018:
                    Pet record = this.petData.getPetById(this.selectedPetId);
                    if (record != null) {
                        feedPet(record.getKind2());
                    }

                    break;

                case 15020:
                    ItemTooltipHelper.openWindow(Messages.translate("PetUI.81"), Messages
                                    .translate("PetUI.82"), Messages
                                    .translate("PetUI.83"), 15023,
                            Messages.translate("PetUI.84"), 1, this);

                    break;

                case 15021:
                    this.petData.sendPetUpgrade(this.selectedPetId);
                    break;

                case 15022:
                    if (this.selectedPetId == -1) {
                        ItemTooltipHelper.sendChatMessage(Messages.translate("PetUI.85"), Messages.translate("PetUI.86"));

                        break;
                    }
                    // The pet goes to the filter only when the filter exists and accepts it, and
                    // the panel then closes. Otherwise nothing happens.
                    if ((this.filter != null) && (this.filter.canSelect(this.selectedPetId))) {
                        this.filter.selectPet(this.selectedPetId);
                        dismiss();
                    }

                    break;

                case 15023:
                    PetModule.sendPetBattleRequest(this.selectedPetId);
                    break;

                case 15024:
                    // Needs a selected pet and a shown slot, because equips is indexed with
                    // selectedSlot. Negative slot codes do nothing.
                    if (this.petData.getPetById(this.selectedPetId).equips[this.selectedSlot]
                            .getMaxHp() >= 0) {
                        byte type;

                        type = this.petData.getPetById(this.selectedPetId).growthStage;
                        // The item to show is found by the type id matching the pet's growthStage.
                        // If none are held, a chat notice is posted instead.
                        if (this.petData.getItemCountForType(type) > 0) {
                            int id = this.petData.getTypeIdByKey(type);
                            PropsManager.getInstance();
                            PropsBase item = PropsManager.findItemById(
                                    (short) id, GameState.getGameState()
                                            .getItemManager().bagItems);

                            if (this.useDialog == null) {
                                this.useDialog = new PopupPanel();
                                this.useDialog.setContainerHandler(new BorderLayout());

                                this.useDialog.setComponentId(50007);
                                ComponentContainer c = new ComponentContainer();

                                c.setContainerHandler(new BorderLayout());
                                IconLabel label = new IconLabel();
                                label.setComponentId(50018);
                                label.setTextAlign(4);
                                label.setText(Messages.translate("PetUI.194"));

                                IconLabel button = new IconLabel();
                                button.setActionId(15025);
                                button.setListener((EngineListener) this);
                                button.setComponentId(70000);

                                c.addChildAt(button, -1, "EAST");
                                c.addChildAt(label, -1, "CENTER");

                                c.setBorder(new Frame(0, 0, 4, 0));
                                this.useDialog.addChildAt(c, -1, "NORTH");

                                IconLabel btn = new IconLabel(Messages.translate("PetUI.195"));

                                btn.setActionId(15026);
                                btn.setListener((EngineListener) this);
                                btn.setComponentId(423);
                                btn.setActive(false);
                                ComponentContainer c2 = new ComponentContainer();
                                FlowLayout align = new FlowLayout(true, 0);
                                align.setVerticalAlignment(0);
                                c2.setContainerHandler(align);
                                c2.addChildAt(btn, -1, null);
                                this.useDialog.addChildAt(c2, -1, "SOUTH");

                                this.useInfoLabel = new IconLabel();
                                this.useInfoLabel.setFocusable(false);
                                this.useInfoLabel.setAllStateColors(16777215);
                                IconLabel countLabel = new IconLabel(Messages.translate("PetUI.196"));

                                this.countField = MultiTapTextField.create();
                                this.countField.setListener((EngineListener) this);
                                this.countField.setComponentId(20031);
                                this.countField.fillPreferredSize(new ShortPoint(120, 25));
                                this.countField.setForegroundColors(16777215);
                                this.countField.setDescription(Messages.translate("PetUI.197"));

                                FlowLayout layout = new FlowLayout(true, 5);
                                layout.setVerticalAlignment(0);

                                ComponentContainer c1 = new ComponentContainer();
                                c1.setContainerHandler(layout);
                                c1.addChildAt(countLabel, -1, null);
                                c1.addChildAt(this.countField, -1, null);
                                this.useRemainLabel = new IconLabel();
                                this.useRemainLabel.setFocusable(false);
                                this.useRemainLabel.setAllStateColors(16777215);
                                this.useRateLabel = new IconLabel();
                                this.useRateLabel.setFocusable(false);
                                this.useRateLabel.setAllStateColors(16777215);
                                ComponentContainer c1a = new ComponentContainer();

                                BoxLayout layout2 = new BoxLayout();
                                layout2.setFill(true);
                                layout2.setVerticalAlignment(0);
                                c1a.setContainerHandler(layout2);
                                c1a.addChildAt(c1, -1, null);

                                c1a.addChildAt(this.useRemainLabel, -1, null);
                                c1a.addChildAt(this.useRateLabel, -1, null);
                                ComponentContainer c1b = new ComponentContainer();

                                c1b.setContainerHandler(new BorderLayout());
                                c1b.addChildAt(this.useInfoLabel, -1, "NORTH");
                                c1b.addChildAt(c1a, -1, "CENTER");

                                this.useDialog.addChildAt(c1b, -1, null);

                                this.useDialog.setModal(true);
                                // Sized to two thirds of the engine screen with integer division,
                                // so 240 by 320 gives 160 by 213.
                                this.useDialog.fillPreferredSize(new ShortPoint(GameEngine.getInstance().getWidth() * 2 / 3, GameEngine.getInstance().getHeight() * 2 / 3));
                            }

                            this.useInfoLabel.setIcon(ItemTooltipHelper
                                    .getIcon(item.getSlot(), item.getRank()));
                            this.useInfoLabel.setText(new StringBuffer().append(item.getName())
                                    .toString());

                            byte type2 = this.petData.getPetById(this.selectedPetId).growthStage;
                            int quantity = this.petData.getItemCountForType(type2);
                            int level = SkillModule
                                    .getSkillLevel(this.petData.getPetById(
                                            this.selectedPetId).equips[this.selectedSlot]
                                            .getMaxHp());
                            // The dialog opens at a count of 1, with a remainder of the held count
                            // minus one. For example, 4 held gives a remainder of 3.
                            showStats(1, quantity - 1, this.petData
                                    .calcPetBonus(1, level));
                            this.useDialog.reselect();
                            this.useDialog.popupCentered();

                            this.countField.isFocusedVisible();

                            break;
                        }
                        ItemTooltipHelper.sendChatMessage(Messages.translate("PetUI.87"),
                                Messages.translate("PetUI.88"));
                    }

                    break;

                case 15025:
                    if ((this.useDialog != null) && (this.useDialog.isShowing()))
                        this.useDialog.dismiss();
                    break;

                case 15026:
                    // The slot code, not the row index, is sent as the slot value.
                    int slot = this.petData.getPetById(this.selectedPetId).equips[this.selectedSlot]
                            .getMaxHp();

                    // The count text must parse as a byte from -128 to 127; anything else throws
                    // from parseByte.
                    PetModule.sendPetSlotRequest(this.selectedPetId, slot, Byte
                            .parseByte(this.countField.getText().toString()));
                    break;

                case 15027:
                    if (this.selectedPetId == -1) {
                        ItemTooltipHelper.sendChatMessage(Messages.translate("PetUI.93"), Messages.translate("PetUI.94"));

                        break;
                    }

                    GameClient client = GameClient.getInstance();
                    byte petId = this.selectedPetId;
                    // The request is sent and the panel closed only when the client allows a
                    // release. Otherwise the action does nothing.
                    if (client.isReleaseAllowed()) {
                        GameClient.getInstance().releasePet(this.selectedPetId);
                        dismiss();
                    }
                    break;

                case 100000993:
                    // Resets to the info phase and its labels, enables buttons in mode 0, then
                    // rebuilds the current tab through refreshPetView.
                    this.phase = 1;
                    this.actionButton.setFocusable(true);
                    this.actionButton.setText(Messages.translate("PetUI.63"));
                    if (this.viewMode == 0) {
                        this.useButton.setEnabled(false);
                        this.actionButton.setEnabled(true);
                        getRightButton().setEnabled(true);
                    }

                    getLeftButton().setText(Messages.translate("PetUI.64"));
                    getRightButton().setText(Messages.translate("PetUI.65"));
                    getLeftButton().setEnabled(true);

                    refreshPetView();
                    break;

                // Validates the typed count against the items held for the pet's type. Zero or
                // less, or more than held, is reported in chat, and the field resets to 1. With 3 held,
                // typing 5 is rejected, and typing 2 shows a remainder of 1.
                case 999988881:
                    if ((this.useDialog != null) && (this.useDialog.isShowing())) {
                        byte type;

                        type = this.petData.getPetById(this.selectedPetId).growthStage;
                        int count1 = this.petData.getItemCountForType(type);

                        int amount;

                        try {
                            amount = Integer.parseInt(this.countField.getText()
                                    .toString());
                            if (amount <= 0) {
                                throw new NumberFormatException(Messages.translate("PetUI.89"));
                            }

                            if (amount > count1) {
                                throw new NumberFormatException(Messages.translate("PetUI.90"));
                            }

                        } catch (Exception e) {
                            // Parse failures report the message from Integer.parseInt, while range
                            // failures report the translated messages thrown above.
                            ItemTooltipHelper.sendChatMessage(Messages.translate("PetUI.91"), e.getMessage().toString());

                            this.countField.setText("1");

                            break;

                        }

                        int level = SkillModule.getSkillLevel(this.petData.getPetById(this.selectedPetId)
                                .equips[this.selectedSlot].getMaxHp());
                        // The remainder is the count held minus the amount typed, and calcPetBonus
                        // uses the same amount and the slot level.
                        showStats(amount, count1 - amount,
                                this.petData.calcPetBonus(amount, level));
                    }

                    break;

                default:
                    break;
            }
        }
        // The result is true for handled and unhandled ids alike.
        return true;
    }

    @Override
    public final void onDismiss() {
        super.onDismiss();
        // After the base dismissal the rookie guide resumes its bag introduction.
        RookieGuide.getInstance().resumeBagIntro();
    }

    @Override
    public final void onRecordAdded(Pet pet) {
    }

    /**
     * Listeners are added here and removed in attach; the two must stay paired so events stop
     * reaching a hidden panel.
     */
    @Override
    public final void detach(Component2 parent) {
        this.petData.addListener(this);
        GameState.getGameState().getItemManager().addListener(this);
        super.detach(parent);

        // Resets to the info view of tab 0. updateDetails runs after showPetDetails because that
        // call sets selectedPetId. If tab 0 has no pet, the earlier id is still in place.
        this.phase = 1;
        this.petTabs.setSelectedIndex(0);
        buildInfoPanel();
        showPetDetails();
        updateDetails(this.petData.getPetById(this.selectedPetId));
        getLeftButton().setText(Messages.translate("PetUI.51"));
        getRightButton().setText(Messages.translate("PetUI.52"));
        this.actionButton.setText(Messages.translate("PetUI.53"));
        this.actionButton.setFocusable(true);

        refreshPetNames();
        // Modes 1 and 2 leave the action button as it was, and mode 0 does not touch the release
        // button.
        if (this.viewMode == 0) {
            this.filterButton.setEnabled(false);
            this.actionButton.setEnabled(true);
            this.useButton.setEnabled(false);
        } else if (this.viewMode == 1) {
            this.filterButton.setEnabled(true);
            this.useButton.setEnabled(false);
        } else if (this.viewMode == 2) {
            this.useButton.setEnabled(false);
            this.releaseButton.setEnabled(true);
        }
    }

    /**
     * For the pet whose id matches, updates the grade widgets and posts a chat line with its name,
     * hunger and grade name. The side panel is updated even when that pet is not on the current
     * tab. The status text is reprinted afterwards.
     */
    @Override
    public final void onStatusChanged(byte petId) {
        for (int i = 0; i < this.petData.getPets().size(); i++) {
            Pet record = (Pet) this.petData.getPets()
                    .get(i);
            if ((record != null) && (record.skin == petId)) {
                this.gradeLabel.setAllStateColors(Pet
                        .getGradeColor((int) this.petData.getPetById(petId).getHunger()));
                this.gradeLabel.setText(PetModule.getGradeName(this.petData
                        .getPetById(petId).getHunger()));
                this.gradeValueLabel.setText(new StringBuffer().append(record.getHunger()).toString());

                this.gradeValueLabel.setText(new StringBuffer().append(record.getHunger()).toString());

                this.gradeValueLabel.setAllStateColors(Pet.getGradeColor((int) record.getHunger()));

                String prefix = Messages.translate("PetUI.120");
                String msg = new StringBuffer()
                        .append(Messages.translate("PetUI.121"))
                        .append(record.getName())
                        .append(Messages.translate("PetUI.122"))
                        .append(record.getHunger())
                        .append(Messages.translate("PetUI.123"))
                        .append(PetModule.getGradeName(this.petData
                                .getPetById(petId).getHunger())).toString();

                ItemTooltipHelper.sendChatMessage(prefix, msg);
            }
        }

        showPetDetails();
    }

    @Override
    public final void onTick() {
        // Unlike onTick2, this keeps the current tab and rebuilds it in place.
        refreshPetNames();
        refreshPetView();
    }

    /**
     * Handles visibility events from skill rows only. It turns the row's action id into a slot
     * index and stores it. For example, a row with id 200002 gives slot 2. It then writes that
     * slot's details and sets the buttons for its code.
     */
    @Override
    public final void show(Component2 component) {
        if (!(component instanceof WrapperPanel)) {
            return;
        }
        int slot = this.petTabs.getSelectedIndex();

        if (slot < this.petData.getPets().size()) {
            Pet record = (Pet) this.petData.getPets()
                    .get(slot);
            this.selectedPetId = record.skin;
            if (record != null) {
                int slot1 = ((WrapperPanel) component)
                        .getActionId() - 200000;
                this.selectedSlot = slot1;
                UnitStats item = record.equips[slot1];

                MarkupBuilder builder = new MarkupBuilder();
                if (item.getMaxHp() > 0) {
                    builder.appendObject((Object) (Messages.translate("PetUI.143")
                            + item.getDisplayName() + "\n"));
                    builder.appendObject((Object) (Messages.translate("PetUI.145")
                            + SkillModule.getSkillLevel(record.equips[slot1].getMaxHp())
                            + "\n"));
                    builder.appendObject((Object) (Messages.translate("PetUI.147")
                            + record.equips[slot1].getIconName() + "\n"));
                    builder.appendObject((Object) (Messages.translate("PetUI.149")
                            + record.equips[slot1].getDamage()
                            + Messages.translate("PetUI.150")));
                    builder.appendObject((Object) (Messages.translate("PetUI.151")
                            + item.getHealth() + "\n"));
                } else if (item.getMaxHp() == -1) {
                    builder.appendObject((Object) Messages.translate("PetUI.153"));
                } else if (item.getMaxHp() == -2) {
                    builder.appendObject((Object) Messages.translate("PetUI.154"));
                }

                this.skillInfoLabel.getListView().setText(builder.build());

                // A code of -2 enables the right button and disables the action button while the
                // action button is showing, and relabels the right button in any mode.
                if (item.getMaxHp() == -2) {
                    if (this.actionButton.isShowing()) {
                        getRightButton().setEnabled(true);
                        this.actionButton.setEnabled(false);
                    }
                    getRightButton().setText(Messages.translate("PetUI.155"));
                } else if (this.viewMode == 0) {
                    IconLabel leftBtn = getLeftButton();
                    if (leftBtn.getText().equals(Messages.translate("PetUI.156"))) {
                        updateActionState(this.petData.getPetById(this.selectedPetId).mood);
                    }

                }
            }
        }
    }

    @Override
    public final void onMoodChanged(byte petId) {
        // The toggle follows the given pet's summoned state, not necessarily the pet on the
        // current tab, and an id of -1 disables it.
        if (petId != -1) {
            if (this.activeToggle != null) {
                this.activeToggle.setEnabled(this.petData.getPetById(petId).isSummoned());
            }
        }
        else if (this.activeToggle != null) {
            this.activeToggle.setEnabled(false);
        }
    }

    @Override
    public final void onPetReset() {
        // While the use dialog is open, its counts are reset to an amount of 1 as long as items
        // remain; otherwise it closes. For example, 3 held gives a field of "1" and a remainder of
        // 2.
        if ((this.useDialog != null) && (this.useDialog.isShowing())) {
            byte type = this.petData.getPetById(this.selectedPetId).growthStage;

            if (this.petData.getItemCountForType(type) > 0) {
                type = this.petData.getPetById(this.selectedPetId).growthStage;
                int count1 = this.petData.getItemCountForType(type);
                this.countField.setText("1");
                int level = SkillModule.getSkillLevel(this.petData.getPetById(
                        this.selectedPetId).equips[this.selectedSlot]
                        .getMaxHp());
                showStats(1, count1 - 1, this.petData
                        .calcPetBonus(1, level));
            } else {
                this.useDialog.dismiss();
            }
        }
    }

    @Override
    public final void onPetLevelUp(byte petId) {
        // The carry label text is chosen from isDynamic of the given pet, whichever tab is
        // showing.
        boolean flag = this.petData.getPetById(petId).isDynamic();

        if (this.carryLabel != null)
            this.carryLabel.setText(flag ? Messages.translate("PetUI.124")
                    : Messages.translate("PetUI.125"));
    }

    @Override
    public final void hide(Component2 component) {
    }

    @Override
    public final void onStageChanged(byte petId) {
        // The tab of the pet with a matching id is relabelled with its current name. The rename
        // dialog closes here rather than in the 15014 action that sent the request.
        for (int i = 0; i < this.petData.getPets().size(); i++) {
            Pet record = (Pet) this.petData.getPets().get(i);
            if (record.skin == petId) {
                ((IconLabel) this.petTabs.getTab(i))
                        .setText(record.getName());
            }
        }

        if ((this.renameDialog != null) && (this.renameDialog.isShowing()))
            this.renameDialog.dismiss();
    }

    @Override
    public final void onStop() {
    }

    /**
     * These item callbacks have no effect on this panel.
     */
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

    @Override
    public final void onPropsHidden() {
    }

    /**
     * Same sequence as onTick2: clear the selection, relabel, select tab 0, rebuild.
     */
    @Override
    public final void onPetTimer() {
        this.selectedPetId = -1;
        refreshPetNames();
        this.petTabs.setSelectedIndex(0);
        refreshPetView();
    }
}
