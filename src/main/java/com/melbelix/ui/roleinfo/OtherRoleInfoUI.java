/*
 * A single shared dialog that shows another player's hero (equipment slots, stat bars, stat text
 * and a state dump) or, in card mode, just one pet's details. The static show(Hero) and
 * showCard(Pet) entry points rebuild the whole layout, store the target, then call reselect and
 * popupCentered. The detach override fills the equipment tab, paints slot icons and registers with
 * the bag manager; the attach override clears the target and slot icons and unregisters. Pet data
 * comes in through onRecordAdded into pendingCard. Action 100000993 refreshes whichever top tab is
 * selected, and slot buttons report clicks and focus through onEngineEvent and show(Component2).
 */
package com.melbelix.ui.roleinfo;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.GameBoard;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.Hero;
import com.melbelix.pet.Pet;
import com.melbelix.pet.PetListener;
import com.melbelix.pet.PetModule;
import com.melbelix.skill.UnitStats;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsManager;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ImageView2;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.util.ShortPoint;

public final class OtherRoleInfoUI extends DialogPanel implements PetListener, VisibilityListener {
    /**
     * Created lazily by getInstance and reused by every static entry point; each opening rebuilds
     * its layout rather than making a new dialog.
     */
    public static OtherRoleInfoUI instance = null;
    private GameBoard equipPanel = null;
    private GameBoard statusPanel = null;
    /**
     * Twelve equipment slot buttons; index i carries action id 20000 + i. Only the non-card branch
     * of buildLayout assigns this array.
     */
    private IconLabel[] slotButtons = null;
    /**
     * hpBar shows the hero's hp against power, and mpBar shows defense against speed (see
     * updateSubPanels), whatever their names suggest.
     */
    private InfoPanel hpBar = null;
    private InfoPanel mpBar = null;
    /**
     * On the pet tab, atkBar shows hp/power, defBar defense/speed and spdBar loyalty/maxExp (see
     * updateFields).
     */
    private InfoPanel atkBar = null;
    private InfoPanel defBar = null;
    private InfoPanel spdBar = null;
    /**
     * Hero stat text on tab 0, written by fillInfo; it is null until a non-card layout has been
     * built.
     */
    private PagedListPanel infoView = null;
    /**
     * State text for tab 2. It is created once and kept across rebuilds, so a new layout re-adds
     * the same instance.
     */
    private PagedListPanel detailView = null;
    private IconLabel nameLabel = null;
    private IconLabel levelLabel = null;
    private TabbedPanel infoTabs = null;
    /**
     * Its length sizes tabPanels and infoTabViews; fillDetail writes entries 0 (attributes) and 1
     * (skills), so it needs at least two names.
     */
    private String[] infoTabNames = {Messages.translate("OtherRoleInfoUI.0"), Messages.translate("OtherRoleInfoUI.1")};
    private PagedListPanel[] infoTabViews = null;
    private ComponentContainer[] tabPanels = null;
    private IconLabel itemNameLabel = null;
    private IconLabel petTitleLabel = null;
    private TabbedPanel tabPane = null;
    /**
     * Three top-level tabs: index 0 is equipment, 1 is the pet detail tab and 2 is the state text.
     * In card mode only index 1 is built.
     */
    private String[] bodyTabNames = {Messages.translate("OtherRoleInfoUI.2"), Messages.translate("OtherRoleInfoUI.3"), Messages.translate("OtherRoleInfoUI.4")};
    private ComponentContainer[] bodyPanels = null;
    /**
     * Hero currently shown; attach sets it back to null.
     */
    private Hero roleInfo = null;
    /**
     * Last pet passed to onRecordAdded. attach clears it, and so does a refresh of tab 0 or 2.
     */
    private Pet pendingCard = null;
    /**
     * Slot index 0..11 of the last clicked or focused slot button, or -1 when none or empty.
     */
    private int selectedSlot = -1;
    /**
     * When true, detach opens the dialog on tab 1 instead of tab 0; it is also sent with the pet
     * request. attach resets it to false.
     */
    private boolean flagShown = false;
    /**
     * Passed unchanged as the last argument of PetModule.sendPetUseRequest.
     */
    private byte zone = -1;
    /**
     * True in card mode (showCard). It selects the layout branch in buildLayout and the refresh
     * path in onEngineEvent.
     */
    private boolean readOnly = false;
    /**
     * Limits the pet request to one per visit to tab 1. It is cleared by attach and by refreshing
     * tab 0 or 2.
     */
    private boolean requestSent = false;

    /**
     * The layout is built before the target is stored. buildLayout sets a generic title, which is
     * then replaced by the hero's name; a null target keeps the generic title.
     */
    public static void show(Hero target) {
        getInstance().buildLayout(false);
        getInstance().roleInfo = target;
        if (target != null) {
            getInstance().setTitle(new StringBuffer().append(target.getName3()).toString());
        }
        getInstance().reselect();
        getInstance().popupCentered();
    }

    /**
     * Writes the hero's stats as alternating translated labels and values. Luck, magic defense and
     * crit rate go through formatPercent, while the uid and the other stats are appended as raw
     * numbers. It does nothing if infoView was never built, which is the case in card mode.
     */
    private void fillInfo(Hero card) {
        PagedListPanel view = infoView;
        if (view != null) {
            // A null hero gets a single placeholder message instead of the stat list.
            if (card == null) {
                String desc = Messages.translate("OtherRoleInfoUI.13");
                view.getListView().setText(desc);
                return;
            }
            MarkupBuilder info = new MarkupBuilder();
            info.appendObject(Messages.translate("OtherRoleInfoUI.14"));
            info.appendLong(card.getUid());
            info.appendObject(Messages.translate("OtherRoleInfoUI.15"));
            info.appendShort(card.getAttack());
            info.appendObject(Messages.translate("OtherRoleInfoUI.16"));
            info.appendShort(card.getDefense2());
            info.appendObject(Messages.translate("OtherRoleInfoUI.17"));
            info.appendShort(card.getEvasion());
            info.appendObject(Messages.translate("OtherRoleInfoUI.18"));
            info.appendShort(card.getMagic());
            info.appendObject(Messages.translate("OtherRoleInfoUI.19"));
            info.appendShort(card.getSpeed2());
            info.appendObject(Messages.translate("OtherRoleInfoUI.20"));
            info.appendObject(ItemTooltipHelper.formatPercent(card.getLuck()));
            info.appendObject(Messages.translate("OtherRoleInfoUI.21"));
            info.appendShort(card.getAccuracy());
            info.appendObject(Messages.translate("OtherRoleInfoUI.22"));
            info.appendObject(ItemTooltipHelper.formatPercent(card.getMagicDefense()));
            info.appendObject(Messages.translate("OtherRoleInfoUI.23"));
            info.appendObject(ItemTooltipHelper.formatPercent(card.getCritRate()));
            infoView.getListView().setText(info.build());
        }
    }

    /**
     * Builds the card-only layout, then routes the pet through onRecordAdded so pendingCard and
     * the pet views are set before the popup. roleInfo is not touched here.
     */
    public static void showCard(Pet role) {
        getInstance().buildLayout(true);
        getInstance().onRecordAdded(role);
        getInstance().reselect();
        getInstance().popupCentered();
    }

    /**
     * Icons come from applyEffect with each item's quality code; empty slots have their icon
     * cleared. The loop runs over all slotButtons, so the hero's equipment array must have at
     * least 12 entries.
     */
    private void refreshSlots(Hero card) {
        if (getSlots(card) != null) {
            for (int i = 0; i < slotButtons.length; i++) {
                if (getSlots(card)[i] != null) {
                    ItemTooltipHelper.applyEffect(slotButtons[i], getSlots(card)[i], getSlots(card)[i].getQualityCode());
                } else {
                    slotButtons[i].setIcon(null);
                }
            }
        }
    }

    /**
     * Fills every pet widget from role, or resets it to a placeholder or 0/0 when role is null.
     * Each widget is null-checked on its own, so this also runs safely before the pet tab exists.
     */
    private void updateFields(Pet role) {
        IconLabel petTitle = petTitleLabel;
        if (petTitle != null) {
            if (role != null) {
                petTitle.setText(role.getName());
                // The title color follows the pet's quality through Pet.rarityColor; the null case
                // falls back to the dialog's default color 16777215.
                petTitleLabel.setAllStateColors(Pet.rarityColor(role.quality));
            } else {
                petTitle.setText(Messages.translate("OtherRoleInfoUI.27"));
                petTitleLabel.setAllStateColors(16777215);
            }
        }
        GameBoard board = statusPanel;
        if (board != null) {
            if (role != null) {
                // The animation is activated before statusPanel gets it, so the sprite animates
                // when shown.
                role.getAnimation().setActive(true);
                statusPanel.setSprite(role.getAnimation());
                statusPanel.setDisplayValue(role.getKind2());
            } else {
                board.setSprite((AnimPlayer) null);
                statusPanel.setDisplayValue((byte) 0);
            }
        }
        IconLabel typeLabel = nameLabel;
        if (typeLabel != null) {
            if (role != null) {
                // The type label is derived from growthStage and the quality label from
                // battleLevel, through PetModule lookups.
                typeLabel.setText(PetModule.getPetTypeName(role.growthStage));
            } else {
                typeLabel.setText("");
            }
        }
        IconLabel qualityLabel = levelLabel;
        if (qualityLabel != null) {
            if (role != null) {
                qualityLabel.setText(PetModule.getPetQualityName(role.battleLevel));
            } else {
                qualityLabel.setText("");
            }
        }
        InfoPanel hpPanel = atkBar;
        if (hpPanel != null) {
            if (role != null) {
                hpPanel.setProgress(role.getHp(), role.getPower());
            } else {
                hpPanel.setProgress(0, 0);
            }
        }
        InfoPanel defPanel = defBar;
        if (defPanel != null) {
            if (role != null) {
                defPanel.setProgress(role.getDefense(), role.getSpeed());
            } else {
                defPanel.setProgress(0, 0);
            }
        }
        InfoPanel loyaltyPanel = spdBar;
        if (loyaltyPanel != null) {
            if (role != null) {
                loyaltyPanel.setProgress(role.getLoyalty(), role.maxExp);
            } else {
                loyaltyPanel.setProgress(0, 0);
            }
        }
    }

    /**
     * A null hero leaves the board and both bars showing whatever they last held, unlike fillInfo,
     * which writes a placeholder.
     */
    private void updateSubPanels(Hero card) {
        if (card != null) {
            if (equipPanel != null) {
                // The board gets the hero as its target, sprite source and actor, with the hero's
                // level as its display value.
                equipPanel.setTarget((GameRole) card);
                if (card != null) {
                    equipPanel.setSprite(card.getAnimation());
                    equipPanel.setDisplayValue(card.getLevel());
                    equipPanel.setActor(card);
                }
            }
            InfoPanel hp = hpBar;
            if (hp != null) {
                hp.setProgress(card.getHp(), card.getPower());
            }
            InfoPanel mp = mpBar;
            if (mp != null) {
                mp.setProgress(card.getDefense(), card.getSpeed());
            }
        }
    }

    /**
     * Builds two texts. The attribute text is a header plus four lines, each showing two labeled
     * pet values and a pair, followed by PetModule.describePet. The skill text has one block per
     * entry of role.equips, holding the display name and icon name and ending in blank lines. A
     * null role appends placeholder messages 69 and 70 instead.
     */
    private void fillDetail(Pet role) {
        PagedListPanel[] views = infoTabViews;
        if (views != null) {
            // This header (message 32) is used only when role is null; a non-null role replaces
            // attrText entirely, starting from message 34.
            String attrText = new StringBuffer(String.valueOf("")).append(Messages.translate("OtherRoleInfoUI.32")).append("\n").toString();
            String skillText = "";
            if (role != null) {
                attrText = new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(Messages.translate("OtherRoleInfoUI.34"))).append("\n").toString())).append(Messages.translate("OtherRoleInfoUI.36")).append(role.tier).append(Messages.translate("OtherRoleInfoUI.37")).append(role.colorIndex).append(Messages.translate("OtherRoleInfoUI.38")).append(role.skinVariant).append(",").append(role.eyeVariant).append("]\n").toString();
                attrText = new StringBuffer(String.valueOf(attrText)).append(Messages.translate("OtherRoleInfoUI.42")).append(role.attack).append(Messages.translate("OtherRoleInfoUI.43")).append(role.sex).append(Messages.translate("OtherRoleInfoUI.44")).append(role.bodyType).append(",").append(role.cooldown).append("]\n").toString();
                String attrText2 = new StringBuffer(String.valueOf(attrText)).append(Messages.translate("OtherRoleInfoUI.48")).append(role.defense2).append(Messages.translate("OtherRoleInfoUI.49")).append(role.mood).append(Messages.translate("OtherRoleInfoUI.50")).append(role.moodBoost).append(",").append(role.energy).append("]\n").toString();
                String attrText3 = new StringBuffer(String.valueOf(attrText2)).append(Messages.translate("OtherRoleInfoUI.54")).append(role.sickness).append(Messages.translate("OtherRoleInfoUI.55")).append(role.personality).append(Messages.translate("OtherRoleInfoUI.56")).append(role.injury).append(",").append(role.scar).append("]\n").toString();
                String attrText4 = new StringBuffer(String.valueOf(attrText3)).append("\n").toString();
                attrText = new StringBuffer(String.valueOf(attrText4)).append(PetModule.describePet(role)).toString();
                // Every element of equips is dereferenced, so the array must hold no null entries.
                // A null array yields message 68 instead.
                UnitStats[] skills = role.equips;
                if (skills != null) {
                    for (int i = 0; i < skills.length; i++) {
                        UnitStats stats = skills[i];
                        skillText = new StringBuffer(String.valueOf(skillText)).append(Messages.translate("OtherRoleInfoUI.61")).append(stats.getDisplayName()).append("\n").toString();
                        skillText = new StringBuffer(String.valueOf(skillText)).append(Messages.translate("OtherRoleInfoUI.63")).append("\n").append(stats.getIconName()).append("\n\n\n").toString();
                    }
                } else {
                    skillText = new StringBuffer(String.valueOf(skillText)).append(Messages.translate("OtherRoleInfoUI.68")).toString();
                }
            } else {
                attrText = new StringBuffer(String.valueOf(attrText)).append(Messages.translate("OtherRoleInfoUI.69")).toString();
                skillText = new StringBuffer(String.valueOf(skillText)).append(Messages.translate("OtherRoleInfoUI.70")).toString();
            }
            // Needs at least two views, which buildDetailTab guarantees by sizing them from
            // infoTabNames.
            infoTabViews[0].getListView().setText(attrText);
            infoTabViews[1].getListView().setText(skillText);
        }
    }

    /**
     * Clears slot icons and the hero, and unregisters from the bag manager before super.attach
     * runs. The pet and request flags are reset afterwards, so the next opening starts with no
     * pending pet and a fresh request allowance.
     */
    @Override
    public final void attach(Component2 parent) {
        if (slotButtons != null) {
            for (int i = 0; i < slotButtons.length; i++) {
                slotButtons[i].setIcon(null);
            }
        }
        roleInfo = null;
        GameState.getGameState().getBagManager().removeListener(this);
        super.attach(parent);
        pendingCard = null;
        flagShown = false;
        requestSent = false;
    }

    /**
     * Null-safe accessor: null for a null hero, otherwise the hero's equipment array.
     */
    private static EquipmentProps[] getSlots(Hero card) {
        return card == null ? null : card.equipment;
    }

    /**
     * First use creates the dialog; later calls return the same one.
     */
    private static OtherRoleInfoUI getInstance() {
        if (instance == null) {
            instance = new OtherRoleInfoUI();
        }
        return instance;
    }

    /**
     * Builds tab 1. The left column holds the pet title at the top, the animated board in the
     * centre, and three stat bars plus type and quality rows at the bottom. The right column holds
     * a nested two-tab switcher of text views. bodyPanels[1] must already exist; both buildLayout
     * branches create it first.
     */
    private void buildDetailTab() {
        this.statusPanel = new GameBoard();
        this.statusPanel.setInfoVisible(true);
        this.statusPanel.setDisplayValue((byte) 0);
        ComponentContainer leftStats = new ComponentContainer();
        BoxLayout lbl = new BoxLayout();
        lbl.setHorizontalAlignment(0);
        lbl.setGap(2);
        lbl.setFill(true);
        leftStats.setContainerHandler(lbl);
        // The three bars differ only in sub index 0, 1 and 2, and are disabled so they only
        // display values.
        this.atkBar = new InfoPanel();
        this.atkBar.setEnabled(false);
        this.atkBar.setMode((byte) 1);
        this.atkBar.setSubIndex((byte) 0);
        this.atkBar.setProgress(0, 0);
        this.defBar = new InfoPanel();
        this.defBar.setEnabled(false);
        this.defBar.setMode((byte) 1);
        this.defBar.setSubIndex((byte) 1);
        this.defBar.setProgress(0, 0);
        this.spdBar = new InfoPanel();
        this.spdBar.setEnabled(false);
        this.spdBar.setMode((byte) 1);
        this.spdBar.setSubIndex((byte) 2);
        this.spdBar.setProgress(0, 0);
        ComponentContainer boxName = new ComponentContainer();
        boxName.setContainerHandler(new FlowLayout());
        IconLabel lblNameTitle = new IconLabel();
        lblNameTitle.setActive(false);
        lblNameTitle.setAllStateColors(16777215);
        lblNameTitle.setText(Messages.translate("OtherRoleInfoUI.9"));
        this.nameLabel = new IconLabel();
        this.nameLabel.setActive(false);
        this.nameLabel.setAllStateColors(16777215);
        boxName.addChildAt(lblNameTitle, -1, null);
        boxName.addChildAt(this.nameLabel, -1, null);
        ComponentContainer boxLevel = new ComponentContainer();
        boxLevel.setContainerHandler(new FlowLayout());
        IconLabel lblLevelTitle = new IconLabel();
        lblLevelTitle.setActive(false);
        lblLevelTitle.setAllStateColors(16777215);
        lblLevelTitle.setText(Messages.translate("OtherRoleInfoUI.10"));
        this.levelLabel = new IconLabel();
        this.levelLabel.setActive(false);
        this.levelLabel.setAllStateColors(16777215);
        boxLevel.addChildAt(lblLevelTitle, -1, null);
        boxLevel.addChildAt(this.levelLabel, -1, null);
        this.petTitleLabel = new IconLabel();
        this.petTitleLabel.setActive(false);
        this.petTitleLabel.setText(Messages.translate("OtherRoleInfoUI.11"));
        this.petTitleLabel.setAllStateColors(16777215);
        ComponentContainer left = new ComponentContainer();
        left.setContainerHandler(new BorderLayout());
        left.setBorder(new Frame(3, 15, 2, 15));
        leftStats.addChildAt(this.atkBar, -1, null);
        leftStats.addChildAt(this.defBar, -1, null);
        leftStats.addChildAt(this.spdBar, -1, null);
        leftStats.addChildAt(boxName, -1, null);
        leftStats.addChildAt(boxLevel, -1, null);
        ComponentContainer topLeft = new ComponentContainer();
        FlowLayout flLeft = new FlowLayout();
        flLeft.setAlignment(0);
        topLeft.setContainerHandler(flLeft);
        topLeft.addChildAt(this.petTitleLabel, -1, null);
        left.addChildAt(topLeft, -1, "NORTH");
        left.addChildAt(leftStats, -1, "SOUTH");
        left.addChildAt(this.statusPanel, -1, "CENTER");
        left.setComponentId(20061);
        ComponentContainer rightPanel = new ComponentContainer();
        rightPanel.setContainerHandler(new BorderLayout());
        // The nested switcher is created with style 1; the outer tab pane in buildLayout uses 0.
        this.infoTabs = GongTouchUI.createSwitcher((byte) 1);
        this.tabPanels = new ComponentContainer[this.infoTabNames.length];
        this.infoTabViews = new PagedListPanel[this.infoTabNames.length];
        for (int i = 0; i < this.infoTabNames.length; i++) {
            this.tabPanels[i] = new ComponentContainer();
            this.tabPanels[i].setContainerHandler(new BorderLayout());
            this.infoTabViews[i] = new PagedListPanel();
            this.infoTabViews[i].setComponentId(20061);
            this.tabPanels[i].addChildAt(this.infoTabViews[i], -1, "CENTER");
            this.infoTabs.addTabNamed(this.infoTabNames[i], this.tabPanels[i]);
        }
        rightPanel.addChildAt(this.infoTabs, -1, null);
        this.bodyPanels[1].setBorder(new Frame(10, 5, 20, 10));
        this.bodyPanels[1].addChildAt(left, -1, "WEST");
        this.bodyPanels[1].addChildAt(rightPanel, -1, "CENTER");
    }

    /**
     * Each call empties the content panel and makes a new tab pane, so show and showCard always
     * replace the previous layout. Both buttons are disabled and the previous-arrow icon is
     * removed.
     */
    private void buildLayout(boolean card) {
        this.readOnly = card;
        setTitle(Messages.translate("OtherRoleInfoUI.5"));
        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);
        getPrevArrow().setAllStateIcons(null);
        getContentPanel().setBorder(new Frame(10, 10, 10, 10));
        BorderLayout lm = new BorderLayout();
        lm.setVerticalGap(3);
        getContentPanel().setContainerHandler(lm);
        getContentPanel().removeAllChildren();
        this.tabPane = GongTouchUI.createSwitcher((byte) 0);
        // The array always has three slots, but card mode fills only index 1 and leaves 0 and 2
        // null.
        this.bodyPanels = new ComponentContainer[this.bodyTabNames.length];
        if (!this.readOnly) {
            for (int i = 0; i < this.bodyTabNames.length; i++) {
                this.bodyPanels[i] = new ComponentContainer();
                this.bodyPanels[i].setComponentId(20060);
                this.bodyPanels[i].setContainerHandler(new BorderLayout());
                this.tabPane.addTabNamed(this.bodyTabNames[i], this.bodyPanels[i]);
            }
            ComponentContainer left = new ComponentContainer();
            BorderLayout blLeft = new BorderLayout();
            blLeft.setVerticalGap(5);
            left.setContainerHandler(blLeft);
            left.setBorder(new Frame(0, 5, 5, 5));
            ComponentContainer boxLabel = new ComponentContainer();
            FlowLayout flTop = new FlowLayout();
            flTop.setAlignment(0);
            flTop.setGap(15);
            flTop.enableStretch();
            boxLabel.setContainerHandler(flTop);
            // These two labels have no text and carry a 50/1/20/1 frame. They sit west and east of
            // the slot grid in boxTopRow.
            IconLabel lbl1 = new IconLabel();
            lbl1.setActive(false);
            lbl1.setComponentId(2301);
            Frame p = new Frame();
            p.setBounds(50, 1, 20, 1);
            lbl1.setBorder(p);
            IconLabel lbl2 = new IconLabel();
            lbl2.setComponentId(2301);
            lbl2.setActive(false);
            Frame p2 = new Frame();
            p2.setBounds(50, 1, 20, 1);
            lbl2.setBorder(p2);
            ComponentContainer eqSlots = new ComponentContainer();
            BoxLayout bl = new BoxLayout();
            bl.setGap(5);
            bl.setFill(true);
            bl.setHorizontalAlignment(0);
            eqSlots.setContainerHandler(bl);
            this.equipPanel = new GameBoard();
            this.equipPanel.setInfoVisible(true);
            this.equipPanel.setSize(new ShortPoint(100, 109));
            left.addChildAt(this.equipPanel, -1, "CENTER");
            ComponentContainer boxAttrs = new ComponentContainer();
            boxAttrs.setContainerHandler(new BoxLayout());
            this.hpBar = new InfoPanel();
            this.hpBar.setMode((byte) 1);
            this.hpBar.setSubIndex((byte) 0);
            this.hpBar.setProgress(0, 0);
            IconLabel lblHpTitle = new IconLabel(Messages.translate("OtherRoleInfoUI.7"));
            lblHpTitle.setActive(false);
            lblHpTitle.setAllStateColors(16777215);
            boxAttrs.addChildAt(lblHpTitle, -1, null);
            boxAttrs.addChildAt(this.hpBar, -1, null);
            this.mpBar = new InfoPanel();
            this.mpBar.setMode((byte) 1);
            this.mpBar.setSubIndex((byte) 1);
            this.mpBar.setProgress(0, 0);
            IconLabel lblAttrTitle = new IconLabel(Messages.translate("OtherRoleInfoUI.8"));
            lblAttrTitle.setActive(false);
            lblAttrTitle.setAllStateColors(16777215);
            boxAttrs.addChildAt(lblAttrTitle, -1, null);
            boxAttrs.addChildAt(this.mpBar, -1, null);
            this.infoView = new PagedListPanel();
            this.itemNameLabel = new IconLabel();
            this.itemNameLabel.setEnabled(false);
            this.itemNameLabel.setAllStateColors(16777215);
            left.addChildAt(boxAttrs, -1, "SOUTH");
            // A looping animation that serves as the slot buttons' state border. Its offset is
            // half its bounds with an adjustment; for example, bounds of 40 by 40 give an offset
            // of (13, 36).
            AnimPlayer scroll = AnimPlayer.createPlayer(1810920270);
            scroll.scheduleLoad();
            scroll.playSequenceNow(0);
            scroll.play();
            ImageView2 slotView = new ImageView2();
            slotView.setImage(scroll);
            slotView.uncenter();
            slotView.setOffset((scroll.getBoundsRight() / 2) - 7, (scroll.getBoundsBottom() / 2) + 16);
            ComponentContainer boxRow1 = new ComponentContainer();
            FlowLayout flSlots = new FlowLayout();
            flSlots.setGap(8);
            boxRow1.setContainerHandler(flSlots);
            // Twelve slots in two rows of six: indexes 0 to 5 go in row one and 6 to 11 in row
            // two. The count matches the 20000..20011 range in onEngineEvent and the 12-step loop
            // in detach.
            this.slotButtons = new IconLabel[12];
            for (int i2 = 0; i2 < this.slotButtons.length / 2; i2++) {
                this.slotButtons[i2] = new IconLabel();
                this.slotButtons[i2].setEnabled(true);
                this.slotButtons[i2].setAutoRepeat(true);
                this.slotButtons[i2].setVisibilityListener(this);
                this.slotButtons[i2].setListener(this);
                this.slotButtons[i2].setActionId(i2 + 20000);
                this.slotButtons[i2].fillPreferredSize(new ShortPoint(38, 38));
                // Component ids run 30100 + i, apart from the substitution in row two.
                this.slotButtons[i2].setComponentId(i2 + 30100);
                this.slotButtons[i2].setStateBorder(slotView, (byte) 2);
                boxRow1.addChildAt(this.slotButtons[i2], -1, null);
            }
            eqSlots.addChildAt(boxRow1, -1, null);
            ComponentContainer boxRow2 = new ComponentContainer();
            // Row two reuses the same FlowLayout object as row one.
            boxRow2.setContainerHandler(flSlots);
            for (int i3 = this.slotButtons.length / 2; i3 < this.slotButtons.length; i3++) {
                this.slotButtons[i3] = new IconLabel();
                this.slotButtons[i3].setEnabled(true);
                this.slotButtons[i3].setAutoRepeat(true);
                this.slotButtons[i3].setVisibilityListener(this);
                this.slotButtons[i3].setListener(this);
                this.slotButtons[i3].setActionId(i3 + 20000);
                this.slotButtons[i3].fillPreferredSize(new ShortPoint(38, 38));
                // slot 7 shows the same placeholder icon as slot 6
                if (i3 + 30100 == 30107) {
                    this.slotButtons[i3].setComponentId(30106);
                } else {
                    this.slotButtons[i3].setComponentId(i3 + 30100);
                }
                this.slotButtons[i3].setStateBorder(slotView, (byte) 2);
                boxRow2.addChildAt(this.slotButtons[i3], -1, null);
            }
            eqSlots.addChildAt(boxRow2, -1, null);
            ComponentContainer boxTopRow = new ComponentContainer();
            boxTopRow.setContainerHandler(new BorderLayout());
            boxTopRow.addChildAt(lbl1, -1, "WEST");
            boxTopRow.addChildAt(lbl2, -1, "EAST");
            FlowLayout flCenter = new FlowLayout();
            flCenter.enableStretch();
            flCenter.setAlignment(0);
            ComponentContainer boxCenter = new ComponentContainer();
            boxCenter.setContainerHandler(flCenter);
            boxCenter.addChildAt(eqSlots, -1, null);
            boxTopRow.addChildAt(boxCenter, -1, "CENTER");
            ComponentContainer boxRight = new ComponentContainer();
            boxRight.setContainerHandler(new BorderLayout());
            boxRight.setComponentId(463);
            boxRight.addChildAt(this.infoView, -1, "CENTER");
            boxRight.setBorder(new Frame(4, 4, 4, 4));
            ComponentContainer boxTitle = new ComponentContainer();
            FlowLayout flLabel = new FlowLayout();
            flLabel.enableStretch();
            flLabel.setAlignment(0);
            boxTitle.setContainerHandler(flLabel);
            boxTitle.addChildAt(this.itemNameLabel, -1, null);
            boxRight.addChildAt(boxTitle, -1, "NORTH");
            ComponentContainer right = new ComponentContainer();
            // The second setBorder call replaces this frame, so the effective border is 2/10/2/10.
            right.setBorder(new Frame(5, 2, 2, 2));
            right.setContainerHandler(new BorderLayout());
            right.setBorder(new Frame(2, 10, 2, 10));
            right.addChildAt(boxTopRow, -1, "NORTH");
            right.addChildAt(boxRight, -1, "CENTER");
            this.bodyPanels[0].setBorder(new Frame(0, 10, 5, 10));
            this.bodyPanels[0].addChildAt(left, -1, "WEST");
            this.bodyPanels[0].addChildAt(right, -1, "CENTER");
            buildDetailTab();
            // Reused if it already exists, because the field survives rebuilds.
            if (this.detailView == null) {
                this.detailView = new PagedListPanel();
            }
            this.bodyPanels[2].setBorder(new Frame(10, 10, 10, 10));
            this.bodyPanels[2].addChildAt(this.detailView, -1, null);
        } else {
            // Card mode: only the pet tab is created, and the title becomes message 6.
            this.bodyPanels[1] = new ComponentContainer();
            this.bodyPanels[1].setComponentId(20060);
            this.bodyPanels[1].setContainerHandler(new BorderLayout());
            this.tabPane.addTabNamed(this.bodyTabNames[1], this.bodyPanels[1]);
            buildDetailTab();
            setTitle(Messages.translate("OtherRoleInfoUI.6"));
        }
        getContentPanel().addChildAt(this.tabPane, -1, "CENTER");
    }

    @Override
    public final void onTick2() {
    }

    @Override
    public final void onRecordUpdated(Pet role) {
    }

    /**
     * Slot clicks (actions 20000..20011) act only when the button shows an icon. The slot index
     * becomes selectedSlot and the item is sent to PropsManager for inspection with the hero's
     * uid. Icons are only painted while a hero is set, so roleInfo is non-null here. All events
     * are reported as handled.
     */
    @Override
    public final boolean onEngineEvent(Object source, int actionId) {
        if ((source instanceof IconLabel) && 20000 <= actionId && actionId < 20000 + 12) {
            if (((IconLabel) source).getIcon() != null) {
                this.selectedSlot = actionId - 20000;
                EquipmentProps item = this.roleInfo.equipment[this.selectedSlot];
                if (item != null) {
                    PropsManager.getInstance().inspectItem(item, this.roleInfo.getUid());
                }
            }
            return true;
        }
        switch (actionId) {
            // Action 103 closes the dialog.
            case 103:
                dismiss();
                return true;
            case 100000993:
                // refresh the content of the selected tab
                if (this.readOnly) {
                    updateFields(this.pendingCard);
                    fillDetail(this.pendingCard);
                    return true;
                }
                if (this.tabPane.getSelectedIndex() == 0) {
                    refreshSlots(this.roleInfo);
                    updateSubPanels(this.roleInfo);
                    fillInfo(this.roleInfo);
                } else if (this.tabPane.getSelectedIndex() == 1) {
                    // The pet tab shows pendingCard (placeholders if it is still null) and sends
                    // at most one pet request per visit. It returns early, so pendingCard and
                    // requestSent survive until another tab is refreshed.
                    if (this.roleInfo != null) {
                        updateFields(this.pendingCard);
                        fillDetail(this.pendingCard);
                        if (!this.requestSent) {
                            GameState.getGameState().getBagManager();
                            PetModule.sendPetUseRequest(this.roleInfo.getUid(), this.flagShown, this.zone);
                            this.requestSent = true;
                        }
                    }
                    return true;
                } else if (this.tabPane.getSelectedIndex() == 2) {
                    Hero card = this.roleInfo;
                    if (this.detailView != null) {
                        if (card == null) {
                            this.detailView.getListView().setText("");
                        } else {
                            this.detailView.getListView().setText(Hero.readState(card));
                        }
                    }
                } else {
                    return true;
                }
                // Reached only after refreshing tab 0 or 2. Clearing these lets the next visit to
                // tab 1 send a new request and wait for a new pet.
                this.requestSent = false;
                this.pendingCard = null;
                return true;
            default:
                return true;
        }
    }

    /**
     * Used both as the listener callback and directly by showCard. It records the pet and repaints
     * both pet views at once.
     */
    @Override
    public final void onRecordAdded(Pet role) {
        this.pendingCard = role;
        updateFields(role);
        fillDetail(role);
    }

    @Override
    public final void onStatusChanged(byte status) {
    }

    /**
     * Every opening starts on tab 0. Registering with the bag manager here pairs with the removal
     * in attach. super.detach runs last, after the content has been filled.
     */
    @Override
    public final void detach(Component2 parent) {
        // Resets the selected-item caption to the default color and placeholder text.
        if (this.itemNameLabel != null) {
            this.itemNameLabel.setTextColor(16777215);
            this.itemNameLabel.setText(Messages.translate("OtherRoleInfoUI.71"));
        }
        TabbedPanel tabs = this.tabPane;
        if (tabs != null) {
            tabs.setSelectedIndex(0);
        }
        // Pairs with removeListener in attach, so the dialog receives pet records only while it is
        // shown.
        GameState.getGameState().getBagManager().addListener(this);
        // The equipment content is built only in the non-card layout, so card mode skips it.
        if (!this.readOnly) {
            refreshSlots(this.roleInfo);
            updateSubPanels(this.roleInfo);
            fillInfo(this.roleInfo);
            if (this.roleInfo != null) {
                // For each occupied slot, an icon image is made from the item's slot and rank
                // index. Items with flag 15 get a badge drawn at 0,0. The badge image is loaded
                // once and cached in ItemGrid.badgeImage.
                for (int i = 0; i < 12; i++) {
                    if (this.roleInfo.equipment[i] != null) {
                        GameImage iconImg = GameClient.getInstance().createItemAt(this.roleInfo.equipment[i].getSlot(), this.roleInfo.equipment[i].getRankIndex(), 337727, 0);
                        if (this.roleInfo.equipment[i].isFlagSet((byte) 15)) {
                            if (ItemGrid.badgeImage == null) {
                                ItemGrid.badgeImage = ResourceManager.getInstance().getImage(85090194);
                            }
                            iconImg.getGraphics().drawImage(ItemGrid.badgeImage, 0, 0, 0);
                        }
                        IconLabel[] slots = this.slotButtons;
                        if (slots != null) {
                            slots[i].setIcon(iconImg);
                        }
                    }
                }
            }
            // After the content is filled, flagShown switches the opening tab from 0 to 1.
            if (this.flagShown && this.tabPane != null) {
                this.tabPane.setSelectedIndex(1);
            }
        }
        // super.detach runs last, so the widgets are already filled when it runs.
        super.detach(parent);
    }

    /**
     * This and the empty overrides below leave the dialog untouched on mood, level, experience,
     * reset, busy and stage events; only onRecordAdded and the refresh action change what it
     * shows.
     */
    @Override
    public final void onMoodChanged(byte mood) {
    }

    @Override
    public final void onPetTimer() {
    }

    @Override
    public final void onTick() {
    }

    /**
     * Focus callback for slot buttons; the slot index comes from the action id minus 20000. An
     * icon-less button clears selectedSlot and shows placeholder 73. Otherwise the item name is
     * shown in its rank color, with a grade suffix when the grade is positive, e.g. grade 3 gives
     * "Name(+3)". A slot with an icon but no item shows message 26.
     */
    @Override
    public final void show(Component2 component) {
        this.selectedSlot = -1;
        IconLabel lblIcon = (IconLabel) component;
        this.selectedSlot = lblIcon.getActionId() - 20000;
        if (lblIcon.getIcon() == null) {
            this.selectedSlot = -1;
            IconLabel label = this.itemNameLabel;
            if (label != null) {
                label.setText(Messages.translate("OtherRoleInfoUI.73"));
                this.itemNameLabel.setAllStateColors(16777215);
            }
        } else {
            getSlots(this.roleInfo);
            int slotId = this.selectedSlot;
            byte slot = (byte) slotId;
            Hero hero = this.roleInfo;
            // The byte cast plus the slot < 12 check keeps the index within the twelve equipment
            // entries.
            if (hero != null && slot < 12) {
                if (hero.equipment[slot] != null) {
                    this.itemNameLabel.setTextColor(this.roleInfo.equipment[slot].getRankColor());
                    byte lv = this.roleInfo.equipment[slot].getEquipGrade();
                    if (lv > 0) {
                        this.itemNameLabel.setText(new StringBuffer(String.valueOf(this.roleInfo.equipment[slot].getName())).append("(+").append(lv).append(")").toString());
                    } else {
                        this.itemNameLabel.setText(this.roleInfo.equipment[slot].getName());
                    }
                } else {
                    this.itemNameLabel.setTextColor(16777215);
                    this.itemNameLabel.setText(Messages.translate("OtherRoleInfoUI.26"));
                }
            }
        }
    }

    @Override
    public final void hide(Component2 component) {
    }

    @Override
    public final void onPetLevelUp(byte newLv) {
    }

    @Override
    public final void onPetExpGained(Pet role, int gained) {
    }

    @Override
    public final void onPetReset() {
    }

    @Override
    public final void onBusyChanged(boolean busy) {
    }

    @Override
    public final void onStageChanged(byte growthStage) {
    }
}
