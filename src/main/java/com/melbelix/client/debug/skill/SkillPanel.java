/*
 * Builds and drives a single skill dialog that lists the main role's learnable, owned and passive
 * skills, shows detail popups for them, and lets the player learn skills, toggle passives, assign
 * a skill to a robot slot or apply a bag item to a skill. Three entry points set it up: enterMode
 * fills the dialog's own tabbed content, attachTo embeds a second tab switcher into a caller's
 * container, and setFilter shows a filtered two-tab list for slot picking. Rows are WrapperPanels
 * whose payload string is a skill id; show() parses that payload into selectedRow, and the
 * handlers in onEngineEvent and onKey use it to look the skill up through the SkillModule. The
 * SkillModule sends change events back through the listener registered in the constructor, and the
 * handlers then patch rows in place or rebuild the visible tab.
 */
package com.melbelix.client.debug.skill;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.ui.window.robot.TouchRobotUI;
import com.melbelix.ui.roleinfo.RoleStatUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.meridian.Meridian;
import com.melbelix.meridian.MeridianManager;
import com.melbelix.skill.ItemInfo;
import com.melbelix.skill.SkillModule;
import com.melbelix.skill.UnitStats;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ImageView2;
import com.alveza.ui.LineBorder;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Rect2;
import com.alveza.util.ShortPoint;
import com.alveza.util.Logger;

/**
 * Serves as the dialog and also as the listener for the rows, icons, popups and menus it creates,
 * so their actions and the SkillModule events all arrive in onEngineEvent, and row visibility
 * arrives in show and hide.
 */
public final class SkillPanel extends DialogPanel implements VisibilityListener {

	/**
	 * The one shared instance. getInstance creates it and release clears it; release also detaches
	 * it from the SkillModule.
	 */
	private static SkillPanel instance;

    /**
     * Learnable skills for branch A (this line) and branch B (next line). enterMode rebuilds both
     * from skillListC by comparing each skill's slot with skillCodeFor; both stay null until the
     * first enterMode.
     */
    private ArrayBackedList learnableSkills = null;
    private ArrayBackedList learnableSkillsB = null;
    /**
     * Skill id parsed from the payload of the row that show() reported last, and reset to -2 by
     * hide(). The action handlers in onEngineEvent and onKey look their skill up from this value.
     */
    private int selectedRow = -2;
    /**
     * While the enterMode tabs are filled, this holds one BoxLayout list as child 0.
     * onRankListLoaded and the EVENT_SKILL_CHANGED handler read that child to patch rows.
     */
    private ComponentContainer skillListHolder;
    /**
     * Marker image loaded lazily by the first row builder that needs it and then reused. A row's
     * third cell shows it when that row's group equals the group of the SkillModule's selected
     * skill.
     */
    private GameImage unknownIcon;
    /**
     * Skill id kept for the detail popup and its follow-up actions (5232, 5235, 15235, 15237,
     * 3368, EVENT_SKILL_ENHANCED), so it keeps its value while selectedRow changes as other rows
     * are shown.
     */
    private int selectedSkillIndex;
    /**
     * filterMode turns on row filtering in fillSkillList. setFilter sets it together with
     * filterFlagA and filterFlagB; enterMode, attachTo and the mode-2 branch of action 100 clear
     * it.
     */
    private boolean filterMode;
    private boolean filterFlagA;
    private boolean filterFlagB;
    private ComponentContainer skillIconRow;
    /**
     * dialogFrame, iconGrid and iconInfoPanel make up the bag-item picker that showSkillSelect
     * builds on first use.
     */
    private PopupPanel dialogFrame;
    private ItemGrid iconGrid;
    private PagedListPanel iconInfoPanel;
    /**
     * Type-8 bag items packed toward the front, in an array as long as the bag array, so trailing
     * entries are null. It is indexed with the grid's selected index.
     */
    private PropsBase[] skillIcons;
    /**
     * Set to 0 when the pick started from the left icon (15235) and to 1 from the right icon
     * (15237). The 3368 handler sends it to promptSkillUse as 1 or 2.
     */
    private int selectedSlot;
    private byte[] rankBytes;
    /**
     * Bit numbers tested in fillSkillList when filterFlagB is false. A skill passes that test only
     * if it has at least one of these bits and is not enabled.
     */
    private byte[] passiveBytes;
    /**
     * Menu built once by showConfirm; its items are rebuilt whenever it is opened while closed.
     */
    private MenuBar confirmDialog;
    private PopupPanel detailDialog;
    private IconLabel detailIconLabel;
    private PagedListPanel detailTextPanel;
    /**
     * Buff-side (left) and debuff-side (right) icons in the detail popup. Their action ids, 15235
     * and 15237, lead to the matching branches of onEngineEvent.
     */
    private IconLabel leftSkillIcon;
    private IconLabel rightSkillIcon;
    /**
     * Row containers for the three attachTo tabs. A and B hold rows for activeSkillsA and
     * activeSkillsB, and C holds rows for skillListB.
     */
    private ComponentContainer pageA;
    private ComponentContainer pageB;
    private ComponentContainer pageC;
    /**
     * One vertical-only scroll pane per attachTo tab, created once by buildTabs.
     */
    private ScrollPane[] tabPages;
    /**
     * Lists read once from the SkillModule in the constructor: A from getKnownSkills, B from
     * getPassiveSkills, C from getActiveSkills and D from getOwnedSkills.
     */
    private ArrayBackedList skillListB;
    private ArrayBackedList skillListD;
    private ArrayBackedList skillListA;
    private ArrayBackedList skillListC;
    /**
     * Owned skills split by rebuildTabLists. A skill with slot -1 goes into both lists.
     */
    private ArrayBackedList activeSkillsB;
    private ArrayBackedList activeSkillsA;
    /**
     * Switcher built by attachTo together with tabPageA to tabPageC. Its selected index drives
     * switchTab and onKey.
     */
    private TabbedPanel tabPanel;
    private ScrollPane tabHolder;
    /**
     * Two-tab panel built by setFilter. Both tabs share passiveHolder, which scrolls
     * passiveListPage.
     */
    private TabbedPanel passiveTabPanel;
    private ScrollPane passiveTab;
    private ComponentContainer passiveListPage;
    private ComponentContainer passiveHolder;
    /**
     * Menu opened by action 5230 with the choices 5232 and 5235, built on first use.
     */
    private MenuBar slotDialog;
    /**
     * Set by enterMode (0 or any other value) and to 2 by setFilter. It decides what action 100
     * does and which guide hint onDismiss triggers.
     */
    private int mode;
    /**
     * Three tabs created by enterMode that all share listHolder, so the rows shown are those from
     * whichever refresh method ran last.
     */
    private TabbedPanel skillTabs;
    private ComponentContainer listHolder;
    /**
     * Header labels created by enterMode; setPanelVisible(true) puts them into the body panel.
     */
    private IconLabel pointsLabel;
    private IconLabel coinIcon;
    private IconLabel expIcon;
    /**
     * Tab pages created by attachTo. buildTabs later adds a scroll pane into each of them.
     */
    private ComponentContainer tabPageA;
    private ComponentContainer tabPageB;
    private ComponentContainer tabPageC;

	/**
	 * The role status module. The panel is registered on it as a listener, and it supplies
	 * lookups, limits and the learn and use requests.
	 */
	private SkillModule gameData;

    /**
     * Private, so getInstance is the only way to create the panel. It registers as a SkillModule
     * listener and caches the module's four lists; release undoes the registration.
     */
    private SkillPanel() {
        super();
        filterMode = false;
        rankBytes = (new byte[] { 10, 8, 5, 4, 26 });
        passiveBytes = (new byte[] { 4, 26 });
        gameData = GameState.getGameState().getRoleStatus();
        gameData.addListener(this);
        skillListA = gameData.getKnownSkills();
        skillListB = gameData.getPassiveSkills();
        skillListC = gameData.getActiveSkills();
        skillListD = gameData.getOwnedSkills();
    }
    // Maps a class id and a branch ("A" or "B") to its skill slot code, -1 when there is none.
    private static byte skillCodeFor(byte value, String branch) {
        // Classes 0 and 2 share the codes 2 and 3. Example: class 3 with "B" returns 5. Class 7,
        // or any branch other than "A" or "B", returns -1, and levelName turns -1 into an empty
        // string.
        switch (value) {
            case 1: {
            	if ( branch.equals("A")) return 0;
            	if ( branch.equals("B")) return 1;
                return -1;
            }
            case 2: {
            	if ( branch.equals("A")) return 2;
            	if ( branch.equals("B")) return 3;
                return -1;
            }
            case 0: {
            	if ( branch.equals("A")) return 2;
            	if ( branch.equals("B")) return 3;
                return -1;
            }
            case 3: {
            	if ( branch.equals("A")) return 4;
            	if ( branch.equals("B")) return 5;
                return -1;
            }
            case 4: {
            	if ( branch.equals("A")) return 6;
            	if ( branch.equals("B")) return 7;
                return -1;
            }
            case 5: {
            	if ( branch.equals("A")) return 8;
            	if ( branch.equals("B")) return 9;
                return -1;
            }
            case 6: {
            	if ( branch.equals("A")) return 10;
            	if ( branch.equals("B")) return 11;
                return -1;
            }
            default: {
                return -1;
            }
        }
    }
    /**
     * Detaches the current instance from the given module and drops it, so the next getInstance
     * builds a new panel that reads fresh lists. With a null module only the instance reference is
     * cleared.
     */
    public static void release(SkillModule gameData) {
        if (gameData != null) {
            gameData.removeListener(instance);
        }
        instance = null;
    }
    /**
     * Patches the owned-skill rows after the module reports an ItemInfo change, which happens on
     * EVENT_SKILL_UPDATED while the third enterMode tab is selected. Rows are matched by skill
     * group, not by exact id, so the row for a lower level of the same skill takes the new level.
     * Once the new level reaches the module's max level, the first matching row is removed;
     * otherwise every matching row is updated.
     */
    private void onRankListLoaded(ItemInfo skill) {
        if (skillListHolder == null || skill == null) {
            return;
        }
        // Child 0 is the BoxLayout list added by refreshSkillList. Its rows come from addOwnedRow,
        // so in each row child 0 is the name, child 1 the level and child 2 the marker.
        ComponentContainer skills = (ComponentContainer) skillListHolder.getChild(0);
        int size = skills.getChildCount();
        int group = SkillModule.getSkillGroup(skill.getPrice());
        int detail = SkillModule.getSkillLevel(skill.getPrice());
        for (int i = 0; i < size; i++) {
            WrapperPanel panel = (WrapperPanel) skills.getChild(i);
            // The payload holds the price as a decimal string, so parsing it back and taking its
            // group identifies the row's skill family.
            if (group != SkillModule.getSkillGroup(Integer.parseInt((String) panel.getPayload()))) {
                continue;
            }

            // The loop stops right after the removal, so it never reads a child index past the
            // reduced count.
            if (detail >= gameData.getMaxLevel()) {
                skills.removeChildAt(i);
                break;
            }

            ComponentContainer row = (ComponentContainer) panel.getChild();
            IconLabel icon = (IconLabel) row.getChild(0);
            IconLabel icon2 = (IconLabel) row.getChild(2);
            IconLabel icon3 = (IconLabel) row.getChild(1);
            int level1 = SkillModule.getSkillLevel(skill.getPrice());
            icon3.setText((toChineseNumber(level1)) + Messages.translate("SkillUI.22"));
            byte level2 = GameSession.getInstance().getMainRole().getLevel();
            short rebirth = skill.getStackLimit();
            short[] meridianCodes = skill.getDropTable();
            boolean meridActive = true;
            // A meridian code is checked only if the manager knows it; unknown codes are skipped.
            // A known meridian passes when its code mod 100 is at least the required code mod 100.
            // For example, a held code of 303 against a required 305 compares 3 with 5 and fails,
            // which ends the loop.
            if (meridianCodes != null) {
                MeridianManager meridManager = GameState.getGameState().getBuffManager();
                for (int j = 0; j < meridianCodes.length; j++) {
                    Meridian meridian = meridManager.findMeridian(meridianCodes[j]);
                    if (meridian == null) {
                        continue;
                    }
                    meridActive = (meridian.getCode() % 100 >= meridianCodes[j] % 100);
                    if (!meridActive) {
                        break;
                    }
                }
            }
            byte maxRank = (byte) GameSession.getInstance().getMainRole().getAgility();
            byte learnedLevel = skill.getQuality();
            // Failing any requirement gives the name and level labels 0xff0000; otherwise they get
            // 0xff00. The requirements are: all known meridians met, role level at least
            // getStackLimit, and role agility at least getQuality.
            if (!meridActive || level2 < rebirth || maxRank < learnedLevel) {
                icon.setAllStateColors(0xff0000);
                icon3.setAllStateColors(0xff0000);
            } else {
                icon.setAllStateColors(0xff00);
                icon3.setAllStateColors(0xff00);
            }
        }
    }
    /**
     * Refreshes the passive rows in pageC when the module reports EVENT_SKILL_REFRESH. Each row's
     * marker cell is recomputed against the module's selected skill, so the marker moves to the
     * newly selected group. Only rows in the same group as skill also get the new name, the new
     * level text and colors reset to 0xffffff.
     */
    private void addEquipRow(ItemInfo skill, ComponentContainer listContent) {
        if (skill == null || listContent == null) {
            return;
        }

        int childCount = listContent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            WrapperPanel panel = (WrapperPanel) listContent.getChild(i);
            int code = Integer.parseInt((String) panel.getPayload());
            int group1 = SkillModule.getSkillGroup(skill.getPrice());
            int group2 = SkillModule.getSkillGroup(code);
            ComponentContainer row = (ComponentContainer) panel.getChild();
            IconLabel icon = (IconLabel) row.getChild(0);
            IconLabel icon2 = (IconLabel) row.getChild(1);
            IconLabel icon3 = (IconLabel) row.getChild(2);
            int equp = SkillModule.getSkillGroup(gameData.getSelectedSkill());
            if (unknownIcon == null) {
            	unknownIcon = ResourceManager.getInstance().getImage(-964747017);
            }
            // This marker update runs for each row before the group filter below, so rows of other
            // groups also lose or gain the marker.
            if ( equp == group2) {
            	icon3.setText("");
            	icon3.setIcon(unknownIcon);
            } else {
            	icon3.setText("");
            	icon3.setIcon(null);
            }
            
            if (group1 != group2) {
                continue;
            }

            icon.setText(skill.getItemName());
            icon.setAllStateColors(0xffffff);
            icon2.setAllStateColors(0xffffff);
            // A negative level from getPassiveLevel shows the SkillUI.52 text instead of a number.
            int level = gameData.getPassiveLevel(skill.getPrice());
            icon2.setText((level < 0) ? Messages.translate("SkillUI.52") : ((toChineseNumber(level))
                    + Messages.translate("SkillUI.53")));

            // The cell is sized from the marker image, height first and then width as the
            // ShortPoint is built here, whether or not the marker is shown.
            icon3.fillPreferredSize(new ShortPoint(unknownIcon.getHeight(), unknownIcon.getWidth()));
        }
    }
    /**
     * Appends one row for an ItemInfo skill: name, level and marker cells in a one-column grid.
     * The payload is the skill's price as a decimal string; show() parses it into selectedRow, and
     * the patch methods parse it back into a skill group. With colorize false, as from switchTab's
     * passive page, the labels stay 0xffffff. With colorize true they are colored by the same
     * requirement test as onRankListLoaded.
     */
    private void addOwnedRow(ItemInfo skill, ComponentContainer into, boolean colorize) {
        if (skill == null || into == null) return;

        WrapperPanel panel = new WrapperPanel();
        ComponentContainer holder = new ComponentContainer();
        holder.setContainerHandler(new GridLayout(0, 1));

        IconLabel icon1 = new IconLabel();
        icon1.setText(skill.getItemName());
        icon1.setAllStateColors(0xffffff);

        // The row reports to this class both as action listener and as visibility listener; the
        // visibility calls reach show() and hide(), which keep selectedRow up to date.
        panel.setListener(this);
        panel.setVisibilityListener(this);
        panel.setPayload("" + skill.getPrice());
        panel.setComponentId(70001);

        IconLabel icon2 = new IconLabel();
        icon2.setAllStateColors(0xffffff);
		// The level here comes from the id itself through getSkillLevel, while addEquipRow takes
		// it from getPassiveLevel.
		int level = SkillModule.getSkillLevel(skill.getPrice());
        icon2.setText((toChineseNumber(level))
                + Messages.translate("SkillUI.47"));
        
        if (unknownIcon == null) {
			unknownIcon = ResourceManager.getInstance().getImage(-964747017);
        }
        IconLabel icon3 = new IconLabel();
        icon3.fillPreferredSize(new ShortPoint(unknownIcon.getHeight(), unknownIcon.getWidth()));
        int equp = SkillModule.getSkillGroup(gameData.getSelectedSkill());
        int group = SkillModule.getSkillGroup(skill.getPrice());
        if ( equp == group) {
        	icon3.setText("");
        	icon3.setIcon(unknownIcon);
        } else {
        	icon3.setText("");
        	icon3.setIcon(null);
        }

        if (colorize) {
            byte level2 = GameSession.getInstance().getMainRole().getLevel();
            short rebirth = skill.getStackLimit();
            short[] meridianCodes = skill.getDropTable();
            boolean meridActive = true;
            if (meridianCodes != null) {
                MeridianManager meridManager = GameState.getGameState().getBuffManager();
                for (int j = 0; j < meridianCodes.length; j++) {
                    Meridian meridian = meridManager.findMeridian(meridianCodes[j]);
                    if (meridian == null) {
                        continue;
                    }
                    meridActive = (meridian.getCode() % 100 >= meridianCodes[j] % 100);
                    if (!meridActive) {
                        break;
                    }
                }
            }
            byte maxRank = (byte) GameSession.getInstance().getMainRole().getAgility();
            byte learnedLevel = skill.getQuality();
            if (!meridActive || level2 < rebirth || maxRank < learnedLevel) {
                icon1.setAllStateColors(0xff0000);
                icon2.setAllStateColors(0xff0000);
            } else {
                icon1.setAllStateColors(0xff00);
                icon2.setAllStateColors(0xff00);
            }
        }
        holder.addChildAt(icon1, -1, null);
        holder.addChildAt(icon2, -1, null);
        holder.addChildAt(icon3, -1, null);
        // All row builders in this class apply the same minimum padding, so ItemInfo and UnitStats
        // rows line up.
        holder.setPaddingMin(0, 44);
        panel.setChild(holder);
        into.addChildAt(panel, -1, null);
    }
    /**
     * Appends one row for a UnitStats skill. The id read from getMaxHp becomes the payload, and
     * rowId becomes the row's action id: refreshActiveTab passes 5230, which onEngineEvent answers
     * with the slot menu; switchTab passes -1, and the enterMode lists pass 0. The name cell shows
     * a cut of the class's skill image, using the rectangle that sendPacket fills in.
     */
    private void addSkillRow(ComponentContainer into, UnitStats skill, int rowId, boolean colorize) {
        if (into == null || skill == null) return;

        WrapperPanel panel = new WrapperPanel();

        panel.setActive(true);
        panel.setListener(this);
        panel.setVisibilityListener(this);
        panel.setPayload("" + skill.getMaxHp());
        panel.setActionId(rowId);
        panel.setComponentId(70001);

        byte heroType = GameSession.getInstance().getMainRole().getClassId();
        IconLabel nameLabel = new IconLabel();
        nameLabel.setText(skill.getDisplayName());
        nameLabel.setAllStateColors(0xffffff);
        nameLabel.setHAlign(1);
        nameLabel.setTextAlign(1);
        nameLabel.setIconGap(5);
        
        // sendPacket fills alt with the source rectangle, and the four values then select that
        // part of the class image.
        Rect2 alt = new Rect2();
        skill.sendPacket(alt);
        nameLabel.setIcon(UnitStats.findDefinition(heroType), alt.x,
        		alt.y, alt.width, alt.height);

        IconLabel orderLabel = new IconLabel();
        // Only tiers 1 and 2 get a tier text, with the element type choosing between two strings
        // for each, and the color 0xff00. Any other tier leaves this cell without text.
        if ( skill.getTier() == 1 ) {
	        if ( skill.getElementType() != 0) {
	        	orderLabel.setText(Messages.translate("SkillUI.142"));
	        } else {
	        	orderLabel.setText(Messages.translate("SkillUI.143"));
	        }
	        orderLabel.setAllStateColors(0xff00);
        } else if ( skill.getTier() == 2 ) {
	        if ( skill.getElementType() != 0) {
	        	orderLabel.setText(Messages.translate("SkillUI.144"));
	        } else {
	        	orderLabel.setText(Messages.translate("SkillUI.145"));
	        }
	        orderLabel.setAllStateColors(0xff00);
        }

        IconLabel levelLabel = new IconLabel();
        // A negative level shows SkillUI.146 instead of a number.
        int level = SkillModule.getSkillLevel(skill.getMaxHp());
        levelLabel.setText((level < 0) ? Messages.translate("SkillUI.146") : ((toChineseNumber(level))
                + Messages.translate("SkillUI.147")));        
        levelLabel.setAllStateColors(0xffffff);

        ComponentContainer holder = new ComponentContainer();
		holder.setContainerHandler(new GridLayout(3, 1));
        holder.addChildAt(nameLabel, -1, null);
        holder.addChildAt(orderLabel, -1, null);
        holder.addChildAt(levelLabel, -1, null);

        holder.setPaddingMin(0, 44);

        panel.setChild(holder);
        
        // Coloring here uses SkillModule.meetsRequirements instead of the meridian, level and
        // agility test that the ItemInfo rows use.
        if (colorize) {
            if (!SkillModule.meetsRequirements(skill)) {
                nameLabel.setAllStateColors(0xff0000);
                orderLabel.setAllStateColors(0xff0000);
                levelLabel.setAllStateColors(0xff0000);
            } else {
                nameLabel.setAllStateColors(0xff00);
                orderLabel.setAllStateColors(0xff00);
                levelLabel.setAllStateColors(0xff00);
            }
        }
        into.addChildAt(panel, -1, null);
    }
    /**
     * Replaces the rows in into with uncolored rows for skills. Null or empty input still clears a
     * non-null container. With filterMode on, a skill must have element type 0 and pass both flag
     * tests: with filterFlagA it must have rank 1 or less, and without it rank above 1. With
     * filterFlagB it must be enabled, and without it it must be disabled and have one of the
     * passiveBytes bits. Example: with flagA set and flagB clear, a disabled rank-1 skill with bit
     * 26 is listed.
     */
    private void fillSkillList(ArrayBackedList skills, ComponentContainer into, int rowId) {
        if (skills == null || skills.isEmpty() || into == null) {
            if (into != null) {
                into.removeAllChildren();
            }
            return;
        }

        into.removeAllChildren();
        int count = skills.size();

        for (int i = 0; i < count; i++) {
            UnitStats skill = (UnitStats) skills.get(i);
            if (filterMode) {
            	if ( skill.getElementType() != 0) {
            		continue;
            	}
                if (filterFlagA && skill.getRank() > 1) continue;
                if (!filterFlagA && skill.getRank() <= 1) continue;
                if (filterFlagB && !skill.isEnabled()) continue;
                if (!filterFlagB) {
                    boolean prep;

                    if (skill == null || passiveBytes == null) {
                        prep = false;
                    } else {
                        prep = false;

                        for (int j = 0; j < passiveBytes.length; j++) {
                            if (skill.hasBit(passiveBytes[j]))  {
                                prep = true;
                                break;
                            }
                        }
                    }
                    if (!prep || skill.isEnabled()) continue;
                }
            }

            addSkillRow(into, skill, rowId, false);
        }
    }
    /**
     * Creates the single instance on first use. The constructor registers with GameState's role
     * status, so that status must be available at the first call.
     */
    public static SkillPanel getInstance() {
        if (instance == null) {
            instance = new SkillPanel();
        }
        return instance;
    }
    /**
     * Builds a number name from the SkillUI.191-201 digit texts and the SkillUI.186-189 place
     * texts. While the value is above 10 it takes off the lowest digit and puts that digit's name,
     * then a place text, in front. Example: 25 puts digit 5, then 186 in front of it, leaving 2,
     * which goes in front as digit 2, giving digit2 + 186 + digit5. A leading 1 is dropped (15
     * gives 186 + digit5), 10 and below give one digit text, and a negative value gives an empty
     * string.
     */
    public static String toChineseNumber(int num) {
        StringBuffer name = new StringBuffer();

        if (num > 10) {
            int i1 = 0;
            while (num > 10) {
                int i2 = num % 10;
                num /= 10;
                // A zero digit is emitted as the SkillUI.191 text, so 20 gives digit2 + 186 +
                // digit0.
                name.insert(0, digitName(i2));
                if (num != 0) {
                    // i1 counts the places emitted so far and picks SkillUI.186 for the first, 187
                    // for the second, 188 for the third and 189 after that.
                    if (++i1 == 1) name.insert(0, Messages.translate("SkillUI.186"));
                    else if (i1 == 2) name.insert(0, Messages.translate("SkillUI.187"));
                    else if (i1 == 3) name.insert(0, Messages.translate("SkillUI.188"));
                    else name.insert(0, Messages.translate("SkillUI.189"));
                }
            }
            // After the loop num is between 1 and 10. Only values above 1 get a leading digit
            // name.
            if (num > 1) {
                name.insert(0, digitName(num));
            }
        } else {
            name.append(digitName(num));
        }
        return name.toString();
    }
    /**
     * Maps a slot code from skillCodeFor (0 to 11) to the SkillUI.174-185 texts. -1 or any other
     * value gives an empty string, and the tab label then holds only its suffix text.
     */
    private static String levelName(byte level) {
        String _levelName = "";
        switch(level) {
        	case 0:
        		_levelName = Messages.translate("SkillUI.174");
        		break;
        	case 1:
        		_levelName = Messages.translate("SkillUI.175");
        		break;
        	case 2:
        		_levelName = Messages.translate("SkillUI.176");
        		break;
        	case 3:
        		_levelName = Messages.translate("SkillUI.177");
        		break;
        	case 4:
        		_levelName = Messages.translate("SkillUI.178");
        		break;
        	case 5:
        		_levelName = Messages.translate("SkillUI.179");
        		break;
        	case 6:
        		_levelName = Messages.translate("SkillUI.180");
        		break;
        	case 7:
        		_levelName = Messages.translate("SkillUI.181");
        		break;
        	case 8:
        		_levelName = Messages.translate("SkillUI.182");
        		break;
        	case 9:
        		_levelName = Messages.translate("SkillUI.183");
        		break;
        	case 10:
        		_levelName = Messages.translate("SkillUI.184");
        		break;
        	case 11:
        		_levelName = Messages.translate("SkillUI.185");
        		break;
        }
        return _levelName;
    }
    /**
     * Replaces skillListHolder's content with a new list of learnableSkills rows, colored by
     * meetsRequirements. A skill is skipped only when the level taken from its id exceeds its own
     * getMaxLevel; a level equal to the max is still listed. A null or empty list returns before
     * the holder is touched, and refreshTab clears the holder before calling here.
     */
    private void refreshLearnable() {
        if (learnableSkills == null || learnableSkills.isEmpty()) {
            return;
        }

        int i = learnableSkills.size();
        ComponentContainer skillList = new ComponentContainer();
        BoxLayout boxLayout = new BoxLayout();
        boxLayout.setFill(true);
        boxLayout.setGap(2);
        skillList.setContainerHandler(boxLayout);
        skillListHolder.removeAllChildren();
        skillListHolder.addChildAt(skillList, -1, null);
        for (int j = 0; j < i; j++) {
            UnitStats skill = (UnitStats) learnableSkills.get(j);
            int skillId = skill.getMaxHp();
            int level = SkillModule.getSkillLevel(skillId);
            byte maxLevel = skill.getMaxLevel();
            if (level > maxLevel) {
                continue;
            }
            addSkillRow(skillList, skill, 0, true);
        }
    }
    /**
     * Same as refreshLearnable, for the branch-B learnable list.
     */
    private void refreshLearnableB() {
        if (learnableSkillsB == null || learnableSkillsB.isEmpty()) {
            return;
        }

        int i = learnableSkillsB.size();
        ComponentContainer skillList = new ComponentContainer();
        BoxLayout boxLayout = new BoxLayout();
        boxLayout.setFill(true);
        boxLayout.setGap(2);
        skillList.setContainerHandler(boxLayout);
        skillListHolder.removeAllChildren();
        skillListHolder.addChildAt(skillList, -1, null);
        for (int j = 0; j < i; j++) {
            UnitStats skill = (UnitStats) learnableSkillsB.get(j);
            int skillId = skill.getMaxHp();
            int level = SkillModule.getSkillLevel(skillId);
            byte maxLevel = skill.getMaxLevel();
            if (level > maxLevel) {
                continue;
            }
            addSkillRow(skillList, skill, 0, true);
        }
    }
    /**
     * Clears the holder and then sends an enterMode tab index to its list builder: 0 gives
     * branch-A learnables, 1 gives branch B, and 2 gives owned ItemInfo skills under the
     * SkillUI.17 title, along with the guide's skill hint. Any other index leaves the holder empty
     * under the SkillUI.16 title.
     */
    private void refreshTab(int index) {
	    if (skillListHolder != null) {
	        skillListHolder.removeAllChildren();
	    }
	    setTitle(Messages.translate("SkillUI.16"));
	    if (index == 0) {
	        refreshLearnable();
	    }else if (index == 1) {
	        refreshLearnableB();
	    } else if (index == 2) {
	        setTitle(Messages.translate("SkillUI.17"));
	        refreshSkillList();
	        RookieGuide.getInstance().triggerSkillHint();
	    }
	}
    /**
     * Builds a clickable slot icon whose action id is id (15235 or 15237 from buildDetailDialog).
     * ItemGrid.initCursor runs before ItemGrid.cursorAnim is read; that image becomes the state-2
     * border, offset to 22,45. The icon starts on the 38-by-38 cut at 228,0 of altDigitImages[0],
     * and showSkillDetail may later replace it.
     */
    private IconLabel createSkillIcon(int id) {
    	int x, y;
		ItemGrid.initCursor();
        ItemTooltipHelper.flushData();
		ImageView2 skillImg = new ImageView2();
		skillImg.setImage(ItemGrid.cursorAnim);
        skillImg.setBounds(3, 3, 3, 3);
    	x = 22;
    	y = 45;
		skillImg.setOffset(x, y);
		Frame cursorBorder = new Frame();
		cursorBorder.setBounds(3, 3, 3, 3);
		IconLabel icon = new IconLabel();
		icon.setListener(this);
		icon.setVisibilityListener(this);
		icon.setActive(true);
		icon.setIcon(ItemTooltipHelper.altDigitImages[0], 228, 0, 38, 38);
		icon.setActionId(id);
		icon.setBorder(cursorBorder);
		icon.setStateBorder(skillImg, (byte)2);
    	return icon;
    }
    /**
     * Lists skillListA as colored ItemInfo rows. The cutoff is the module's single getMaxLevel for
     * all skills rather than a per-skill max, and a level equal to it is still listed.
     */
    private void refreshSkillList() {
        if (skillListA == null || skillListA.isEmpty()) {
            return;
        }

        int i = skillListA.size();
        ComponentContainer skillList = new ComponentContainer();
        BoxLayout boxLayout = new BoxLayout();
        boxLayout.setFill(true);
        boxLayout.setGap(2);
        skillList.setContainerHandler(boxLayout);
        skillListHolder.removeAllChildren();
        skillListHolder.addChildAt(skillList, -1, null);
        for (int j = 0; j < i; j++) {
            ItemInfo skill = (ItemInfo) skillListA.get(j);
            int skillId = skill.getPrice();
            int level = SkillModule.getSkillLevel(skillId);
            int maxLevel = GameState.getGameState().getRoleStatus().getMaxLevel();
            if (level > maxLevel) {
                continue;
            }
            addOwnedRow(skill, skillList, true);
        }
    }
    /**
     * Rewrites the gold and exp texts. Before enterMode has created the labels it does nothing.
     */
    private void refreshPoints() {
		if (coinIcon == null || expIcon == null) {
			return;
		}
		coinIcon.setText(GameSession.getInstance().getMainRole().getGold()+"");
		expIcon.setText(GameSession.getInstance().getMainRole().getExp()+"");
    }
    /**
     * Fills the shared passiveListPage for the setFilter tab at index: 0 uses activeSkillsA and 1
     * uses activeSkillsB. The rows carry action id 5230 and follow the current filter flags, and
     * any other index leaves the page empty.
     */
    private void refreshActiveTab(int index) {
        
        passiveListPage.removeAllChildren();
        if (index == 0) {
            fillSkillList(activeSkillsA, passiveListPage, 5230);
        } else if (index == 1) {
            fillSkillList(activeSkillsB, passiveListPage, 5230);
        }
    }
    /**
     * Shows the embedded attachTo tab at index and relabels RoleStatUI's buttons. Tab 2 enables
     * the left button and lists skillListB as uncolored ItemInfo rows, without going through the
     * fillSkillList filter. Tabs 0 and 1 disable it and refill pageA or pageB through
     * fillSkillList with rowId -1. For tab 2, a null or empty list returns once the buttons are
     * set.
     */
    private void switchTab(int index) {
        if (index == 2) {
            RoleStatUI.getInstance().getLeftButton().setEnabled(true);
            RoleStatUI.getInstance().getLeftButton().setText(Messages.translate("SkillUI.153"));
            RoleStatUI.getInstance().getRightButton().setText(Messages.translate("SkillUI.154"));
            ArrayBackedList skills = skillListB;
            ComponentContainer container = pageC;
            if (skills == null || skills.isEmpty() || container == null) {
                return;
            }

            container.removeAllChildren();
            int i = skills.size();

            for (int j = 0; j < i; j++) {
                addOwnedRow((ItemInfo) skills.get(j), container, false);
            }
        } else {
            RoleStatUI.getInstance().getLeftButton().setEnabled(false);
            RoleStatUI.getInstance().getLeftButton().setText(Messages.translate("SkillUI.155"));
            RoleStatUI.getInstance().getRightButton().setText(Messages.translate("SkillUI.156"));
            if (index == 0) {
                fillSkillList(activeSkillsA, pageA, -1);
            }
            else if (index == 1) {
                fillSkillList(activeSkillsB, pageB, -1);
            }
        }
    }
    /**
     * Opens the detail popup for a UnitStats skill. Source 0 looks the id up among active skills
     * and any other value among owned skills. The text lists name, tier, level and max, then
     * either duration, cooldown and damage (source 0) or health and cost, then the icon name. For
     * owned skills with element type 0 it adds the buff and debuff sections and sets both slot
     * icons to match.
     */
    private void showSkillDetail(int index, int index2) {
        if (index < 0) {
            return;
        }
        // buildDetailDialog must run first, because it creates skillIconRow, both slot icons and
        // detailTextPanel, which are used below.
        buildDetailDialog();
        // Only owned skills enable the icon row. This is set before the lookup, so it changes even
        // when the skill is not found.
        skillIconRow.setEnabled(index2 != 0);
        UnitStats skill = null;
        if (index2 == 0) skill = gameData.findActiveSkill(index);
        else skill = gameData.findOwnedSkill(index);

        if (skill == null) return;
        // Stored only when the skill exists, so the icon actions and EVENT_SKILL_ENHANCED later
        // find this same skill.
        selectedSkillIndex = index;
        // A non-zero element type disables both slot icons; the buff and debuff sections further
        // down are also skipped for such skills.
        if(skill.getElementType()!=0) {
        	leftSkillIcon.setEnabled(false);
        	rightSkillIcon.setEnabled(false);
        } else {
        	leftSkillIcon.setEnabled(true);
        	rightSkillIcon.setEnabled(true);
        }
        byte heroType = GameSession.getInstance().getMainRole().getClassId();
        GameImage skillIcon = UnitStats.findDefinition(heroType);
        Rect2 alt = new Rect2();
        skill.sendPacket(alt);
        detailIconLabel.setIcon(skillIcon, alt.x, alt.y, alt.width, alt.height);
        detailIconLabel.setText(skill.getDisplayName());
        MarkupBuilder markup = new MarkupBuilder();
        markup.appendObject(Messages.translate("SkillUI.54"));
        markup.appendObject(skill.getDisplayName()); markup.appendObject("\n");
        markup.appendObject(Messages.translate("SkillUI.56"));
        byte skillOrder = skill.getTier();
        // Tier 1 adds SkillUI.57, tier 2 adds SkillUI.58, and any other tier adds SkillUI.59.
        if (skillOrder == 1) markup.appendObject(Messages.translate("SkillUI.57"));
        else if (skillOrder == 2 ) markup.appendObject(Messages.translate("SkillUI.58"));
        else markup.appendObject(Messages.translate("SkillUI.59"));
        markup.appendObject("\n");
        if (index2 == 0) markup.appendObject(Messages.translate("SkillUI.61"));
        else markup.appendObject(Messages.translate("SkillUI.62"));
        int level = SkillModule.getSkillLevel(skill.getMaxHp());
        byte maxLevel = skill.getMaxLevel();
        markup.appendInt(level); markup.appendObject("\n");
        markup.appendObject(Messages.translate("SkillUI.64"));
        markup.appendInt(maxLevel); markup.appendObject("\n");
        if (index2 == 0) {
        	markup.appendObject(Messages.translate("SkillUI.66"));
            markup.appendInt(skill.getDuration()); markup.appendObject("\n");
            markup.appendObject(Messages.translate("SkillUI.68"));
            markup.appendInt(skill.getCooldown()); markup.appendObject("\n");
            markup.appendObject(Messages.translate("SkillUI.70"));
            markup.appendShort(skill.getDamage()); markup.appendObject("\n");
        } else {
            markup.appendObject(Messages.translate("SkillUI.72"));
            markup.appendShort(skill.getHealth()); markup.appendObject("\n");

            markup.appendObject(Messages.translate("SkillUI.74"));
            markup.appendByte(skill.getCost()); markup.appendObject("\n");
        }
        markup.appendObject(Messages.translate("SkillUI.76"));
        markup.appendObject(skill.getIconName()); markup.appendObject("\n");
        if ( index2 > 0 ) {
        	if ( skill.getElementType() == 0 ) {
                markup.appendObject(Messages.translate("SkillUI.78")); markup.appendObject("\n");
                markup.appendObject(Messages.translate("SkillUI.80")); markup.appendObject("\n");
            	// The buff section depends on priority, and the 15235 handler accepts the left
            	// icon only when priority is 1. With buff type 1 the icon becomes image 55 and the
            	// text shows getTitle and getNotes. With another type the icon is the cut at 0,0
            	// and the text SkillUI.86. Any other priority shows the cut at 228,0 and
            	// SkillUI.88.
            	if(skill.getPriority() == 1) {
            		int buffType = skill.getBuffType();
        			if(buffType==1) {
                        GameImage icon = ItemTooltipHelper.getIcon((short)55, (byte)2);
                		leftSkillIcon.setIcon(icon);
        				String name = skill.getTitle();
        				String desc = skill.getNotes();
                        markup.appendObject(Messages.translate("SkillUI.82")); markup.appendObject(name); markup.appendObject("\n");
                        markup.appendObject(Messages.translate("SkillUI.84")); markup.appendObject(desc); markup.appendObject("\n");
        			} else {
        				leftSkillIcon.setIcon(ItemTooltipHelper.altDigitImages[0], 0, 0, 38, 38);
        				markup.appendObject(Messages.translate("SkillUI.86")); markup.appendObject("\n");
        			}
            	} else {
            		leftSkillIcon.setIcon(ItemTooltipHelper.altDigitImages[0], 228, 0, 38, 38);
            		markup.appendObject(Messages.translate("SkillUI.88")); markup.appendObject("\n");
            	}
                markup.appendObject(Messages.translate("SkillUI.90")); markup.appendObject("\n");
            	// Debuff side, the same as the buff side but keyed on getMode and getDebuffType,
            	// with getSubtitle and getIconPath as the texts. The 15237 handler checks the same
            	// getMode value.
            	if(skill.getMode() == 1) {
            		int debuffType = skill.getDebuffType();
        			if(debuffType==1) {
                        GameImage icon = ItemTooltipHelper.getIcon((short)55, (byte)2);
                        rightSkillIcon.setIcon(icon);
        				String name = skill.getSubtitle();
        				String desc = skill.getIconPath();
                        markup.appendObject(Messages.translate("SkillUI.92")); markup.appendObject(name); markup.appendObject("\n");
                        markup.appendObject(Messages.translate("SkillUI.94")); markup.appendObject(desc); markup.appendObject("\n");
        			} else {
        				rightSkillIcon.setIcon(ItemTooltipHelper.altDigitImages[0], 0, 0, 38, 38);
        				markup.appendObject(Messages.translate("SkillUI.96")); markup.appendObject("\n");
        			}
            	} else {
            		rightSkillIcon.setIcon(ItemTooltipHelper.altDigitImages[0], 228, 0, 38, 38);
            		markup.appendObject(Messages.translate("SkillUI.98")); markup.appendObject("\n");
            	}
        	}
        }
        detailTextPanel.getListView().setText(markup.build());
        // A call while the popup is already open, from 5235 or EVENT_SKILL_ENHANCED, only replaces
        // icons and text without popping it up again.
        if (!detailDialog.isShowing()) detailDialog.popupCentered();
    }
    /**
     * Detail popup for an ItemInfo skill. Source 0 looks it up among known skills and prints
     * level, module max, stack limit, a quality text (1 gives SkillUI.109, other values 110),
     * cost, required energy and required meridians. Any other source looks it up among passive
     * skills and prints only level and max. The icon row is disabled, the description comes last,
     * and unlike showSkillDetail the popup is centered again on every call.
     */
    private void showItemDetail(int i, int index2) {
        if (i < 0) {
            return;
        }
        buildDetailDialog();
        skillIconRow.setEnabled(false);
        ItemInfo skill = null;
        if (index2 == 0) skill = gameData.findKnownSkill(i);
        else skill = gameData.findPassiveSkill(i);

        if (skill == null) return;
        detailIconLabel.setIcon(null);
        detailIconLabel.setText(skill.getItemName());
        MarkupBuilder markup = new MarkupBuilder();
        markup.appendObject(Messages.translate("SkillUI.100"));
        markup.appendObject(skill.getItemName()); markup.appendObject("\n");
        int level = SkillModule.getSkillLevel(skill.getPrice());
        int maxLevel = gameData.getMaxLevel();
        if (index2 == 0) {
	        markup.appendObject(Messages.translate("SkillUI.102"));
	        markup.appendInt(level); markup.appendObject("\n");
	        markup.appendObject(Messages.translate("SkillUI.104"));
	        markup.appendInt(maxLevel); markup.appendObject("\n");
	        markup.appendObject(Messages.translate("SkillUI.106"));
	        markup.appendShort(skill.getStackLimit()); markup.appendObject("\n");
	        markup.appendObject(Messages.translate("SkillUI.108"));
	        byte agility = skill.getQuality();
	        if (agility == 1) {
	            markup.appendObject(Messages.translate("SkillUI.109"));
	        } else {
	            markup.appendObject(Messages.translate("SkillUI.110"));
	        }
	        markup.appendObject("\n");
	        markup.appendObject(Messages.translate("SkillUI.112"));
	        markup.appendInt(skill.getCost()); markup.appendObject("\n");
	        markup.appendObject(Messages.translate("SkillUI.114"));
	        markup.appendInt(skill.getRequiredEnergy()); markup.appendObject("\n");
	        short[] tables = skill.getDropTable();
	
	        MarkupBuilder markup2 = new MarkupBuilder();
	        if (tables != null && tables.length > 0) {
	            MeridianManager manager = GameState.getGameState().getBuffManager();
	
	            // Known meridians are joined with "、", each followed by its required code mod 100
	            // and SkillUI.116. For example, known codes 305 and 412 give name, 5, then 、,
	            // name, 12. Unknown codes are skipped, so a table of unknown codes only leaves the
	            // text empty; a null or empty table prints SkillUI.2.
	            boolean firstMeridian = true;
	            for (int i1 = 0; i1 < tables.length; i1++) {
	                Meridian meridian = manager.findMeridian(tables[i1]);
	                if (meridian == null) {
	                    continue;
	                }
	                if (!firstMeridian) {
	                    markup2.appendObject("、");
	                }
	                firstMeridian = false;
	                markup2.appendObject(meridian.getName());
	                markup2.appendObject(((tables[i1] % 100) + Messages.translate("SkillUI.116")));
	            }
	        } else {
	            markup2.appendObject(Messages.translate("SkillUI.2"));
	        }
	
	        markup.appendObject(Messages.translate("SkillUI.119")); markup.appendObject(markup2.build()); markup.appendObject("\n");
        } else {
	        markup.appendObject(Messages.translate("SkillUI.121"));
	        markup.appendInt(level); markup.appendObject("\n");
	        markup.appendObject(Messages.translate("SkillUI.123"));
	        markup.appendInt(maxLevel); markup.appendObject("\n");

        }
        markup.appendObject(Messages.translate("SkillUI.125"));
        markup.appendObject(skill.getDescription());
        detailTextPanel.getListView().setText(markup.build());
        detailDialog.popupCentered();
    }
    /**
     * Confirmation menu built once. With isA true, reached from a grid pick through 8193, it
     * offers 3368, which applies the picked item. With isA false it offers 3369, which opens the
     * picker. Both add 3318, which onEngineEvent only consumes.
     */
    private void showConfirm(boolean isA) {
        if (confirmDialog == null) {
            confirmDialog = new MenuBar((byte) 0);
            confirmDialog.setModal(true);
            confirmDialog.setMnemonicBoth(true);
            confirmDialog.setListener(this);
            confirmDialog.setLeftAligned(true);
            confirmDialog.getCloseItem().setEnabled(true);
            confirmDialog.setRightAligned(true);

            confirmDialog.setTitle(Messages.translate("SkillUI.40"));
        }
        // Items are rebuilt only while the menu is closed, so a call made while it is showing
        // keeps the earlier choice set.
        if (!confirmDialog.isShowing()) {
            confirmDialog.removeAllItems();
            if (isA) {
                confirmDialog.addItem(Messages.translate("SkillUI.41"), null, 3368);
            } else {
                confirmDialog.addItem(Messages.translate("SkillUI.42"), null, 3369);
            }
            confirmDialog.addItem(Messages.translate("SkillUI.43"), null, 3318);
            confirmDialog.reselect();
            confirmDialog.popupCentered();
            confirmDialog.isFocusedVisible();
        }
    }
    /**
     * Enables or disables the body panel. Enabling also rebuilds it with the points, coin and exp
     * labels, so those labels must exist first, as enterMode ensures; disabling leaves its
     * children in place.
     */
    private void setPanelVisible(boolean visible) {
    	getBodyPanel().setEnabled(visible);
        if (visible) {
        	getBodyPanel().removeAllChildren();
        	getBodyPanel().setContainerHandler(new GridLayout());
        	getBodyPanel().addChildAt(pointsLabel, -1, null);
        	getBodyPanel().addChildAt(coinIcon, -1, null);
        	getBodyPanel().addChildAt(expIcon, -1, null);
        }
    }
    /**
     * Maps 0 to 10 to the SkillUI.191-201 texts, and negative values to an empty string.
     * toChineseNumber only passes 0 to 10, so the loop does not run for its calls. For larger
     * input the loop keeps the remainder from its last pass: 37 gives the text for 7 and 137 the
     * text for 3.
     */
    private static String digitName(int i) {
        String _digitName = "";
        int i2 = i;
        while (i2 > 10) {
            i = i2 % 10;
            i2 /= 10;
        }
        switch (i) {
	        case 0:
	        	_digitName = Messages.translate("SkillUI.191");
	        	break;
	        case 1:
	        	_digitName = Messages.translate("SkillUI.192");
	        	break;
	        case 2:
	        	_digitName = Messages.translate("SkillUI.193");
	        	break;
	        case 3:
	        	_digitName = Messages.translate("SkillUI.194");
	        	break;
	        case 4:
	        	_digitName = Messages.translate("SkillUI.195");
	        	break;
	        case 5:
	        	_digitName = Messages.translate("SkillUI.196");
	        	break;
	        case 6:
	        	_digitName = Messages.translate("SkillUI.197");
	        	break;
	        case 7:
	        	_digitName = Messages.translate("SkillUI.198");
	        	break;
	        case 8:
	        	_digitName = Messages.translate("SkillUI.199");
	        	break;
	        case 9:
	        	_digitName = Messages.translate("SkillUI.200");
	        	break;
	        case 10:
	        	_digitName = Messages.translate("SkillUI.201");
	        	break;
        }
        return _digitName;
    }
    /**
     * Opens the modal bag-item picker, building it once at 7/8 of screen width and 8/9 of height;
     * a 240-by-320 screen gives 210 by 285. onEngineEvent's 8192 and 8193 branches read this
     * grid's selection, and the close label fires 33667.
     */
    private void showSkillSelect() {
        int j = 0;
        if (dialogFrame == null) {
            dialogFrame = new PopupPanel();
            dialogFrame.setListener(this);
            dialogFrame.setModal(true);
            dialogFrame.setSuppressKeys(true);
            dialogFrame.setCloseOnAction(true);
            int width = GameEngine.getInstance().getWidth();
            int height = GameEngine.getInstance().getHeight();
            dialogFrame.setContainerHandler(new BorderLayout());
            dialogFrame.setComponentId(50007);
            dialogFrame.fillPreferredSize(new ShortPoint(width - width / 8, height - height / 9));
            iconGrid = new ItemGrid();
            iconGrid.setListener(this);
            // The grid's cursor cell is set with the bytes 3 and 4.
            iconGrid.setCursorCell((byte) 3, (byte) 4);
            ComponentContainer holder = new ComponentContainer();
            BorderLayout layout = new BorderLayout();
            layout.setVerticalGap(4);
            holder.setContainerHandler(layout);
            Frame frame = new Frame();
            frame.setBounds(5, 0, 0, 0);
            holder.setBorder(frame);
            iconInfoPanel = new PagedListPanel();
            iconInfoPanel.setComponentId(200050);
            iconInfoPanel.getListView().repaint();
            iconInfoPanel.setActive(false);
            holder.addChildAt(iconGrid, -1, "NORTH");
            holder.addChildAt(iconInfoPanel, -1, "CENTER");
            dialogFrame.addChildAt(holder, -1, "CENTER");
            ComponentContainer headerPanel = new ComponentContainer();
            headerPanel.setContainerHandler(new BorderLayout());
            IconLabel titleIcon = new IconLabel();
            titleIcon.setText(Messages.translate("SkillUI.39"));
            titleIcon.setComponentId(50018);
            titleIcon.setIconGap(4);
            titleIcon.setActive(false);
            IconLabel closeIcon = new IconLabel();
            closeIcon.setActive(false);
            closeIcon.setActionId(33667);
            closeIcon.setListener(this);
            closeIcon.setComponentId(50018);
            closeIcon.setComponentId(70000);
            headerPanel.addChildAt(closeIcon, -1, "EAST");
            headerPanel.addChildAt(titleIcon, -1, "CENTER");
            dialogFrame.addChildAt(headerPanel, -1, "NORTH");
        }
        // Each call scans the bag again from the last slot down and packs type-8 items to the
        // front, so a bag of [x(8), y(3), z(8)] gives [z, x, null]. With a null bag array the
        // previous skillIcons and grid contents stay.
        PropsBase[] arrItem = PropsManager.getInstance().bagItems;
        if (arrItem != null) {
	        skillIcons = new PropsBase[arrItem.length];
	        for ( int i = arrItem.length - 1; i >= 0; i -- ) {
	        	if ( arrItem[i] != null && arrItem[i].getType() == 8 ) {
	                skillIcons[j++] = arrItem[i];
	        	}
	        }
	        iconGrid.setItems(skillIcons);
        }
        dialogFrame.reselect();
        dialogFrame.popupCentered();
        dialogFrame.isFocusedVisible();
    }
    private void closeSkillSelect() {
        if (dialogFrame != null) {
            dialogFrame.dismiss();
        }
    }
    /**
     * Creates the detail popup once. It holds a title bar with the skill label and a close label
     * (action 33665, which onEngineEvent answers by dismissing the popup), the row of two slot
     * icons, and a paged text area. Its size is the screen width minus 10 by the screen height
     * minus 40.
     */
    private void buildDetailDialog() {
        if (detailDialog == null) {

            detailDialog = new PopupPanel();
            detailDialog.setModal(true);
            detailDialog.setContainerHandler(new BorderLayout());
            detailDialog.setComponentId(50007);
            ComponentContainer title = new ComponentContainer();
            title.setContainerHandler(new BorderLayout());

            detailIconLabel = new IconLabel();
            detailIconLabel.setComponentId(50018);
            detailIconLabel.setIconGap(4);
            detailIconLabel.setActive(false);
            IconLabel closeLabel = new IconLabel();
            closeLabel.setActive(false);
            closeLabel.setActionId(33665);
            closeLabel.setListener(this);
            closeLabel.setComponentId(50018);
            closeLabel.setComponentId(70000);
            title.addChildAt(closeLabel, -1, "EAST");
            title.addChildAt(detailIconLabel, -1, "CENTER");
            title.setBorder(new Frame(0, 0, 4, 0));

            leftSkillIcon = createSkillIcon(15235);
            leftSkillIcon.setActive(true);
            rightSkillIcon = createSkillIcon(15237);
            rightSkillIcon.setActive(true);

            skillIconRow = new ComponentContainer();
            skillIconRow.setContainerHandler(new BorderLayout());
            skillIconRow.addChildAt(leftSkillIcon, -1, "WEST");
            skillIconRow.addChildAt(rightSkillIcon, -1, "EAST");
            skillIconRow.setBorder(new Frame(5, 20, 5, 20));
            
            ComponentContainer titlePanel = new ComponentContainer();
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setFill(true);
            titlePanel.setContainerHandler(boxLayout);
            titlePanel.addChildAt(title, -1, null);
            titlePanel.addChildAt(skillIconRow, -1, null);

            detailDialog.addChildAt(titlePanel, -1, "NORTH");

            detailTextPanel = new PagedListPanel();
            detailTextPanel.setAllOverlays(null);
            detailTextPanel.getListView().setActive(false);
            detailTextPanel.getListView().setAllOverlays(null);
            LineBorder border = new LineBorder(0x5E6EC);
            border.setLeftLine(false);
            border.setRightLine(false);
            border.setBounds(2, 2, 2, 2);
            detailTextPanel.setBorder(border);
            detailDialog.addChildAt(detailTextPanel, -1, "CENTER");
            int wd = GameEngine.getInstance().getWidth() - 10;
            int hi = GameEngine.getInstance().getHeight() - 40;
            
            detailDialog.setSize(wd, hi);
        }
    }
    /**
     * Prepares the attachTo tab contents. It rebuilds the owned lists, creates the three row pages
     * and wraps each in a scroll pane that is added once to tabPageA to tabPageC. tabPanel and
     * those pages must already exist, as attachTo ensures. It ends by filling the selected tab
     * through switchTab.
     */
    private void buildTabs() {
        rebuildTabLists();
        if (pageA == null) {
            pageA = new ComponentContainer();
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setGap(1);

            boxLayout.setFill(true);
            pageA.setContainerHandler(boxLayout);
        }
        if (pageB == null) {
            pageB = new ComponentContainer();
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setGap(1);
            boxLayout.setFill(true);
            pageB.setContainerHandler(boxLayout);
        }
        if (pageC == null) {
            pageC = new ComponentContainer();
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setGap(1);
            boxLayout.setFill(true);
            pageC.setContainerHandler(boxLayout);
        }
        if (tabPages == null) {
            tabPages = new ScrollPane[3];
            for (int i = 0; i < 3; i++) {
                tabPages[i] = new ScrollPane();
                tabPages[i].setHorizontalBar(null);
            }
            tabPages[0].setContent(pageA);
            tabPages[1].setContent(pageB);
            tabPages[2].setContent(pageC);
            tabPageA.addChildAt(tabPages[0], -1, null);
            tabPageB.addChildAt(tabPages[1], -1, null);
            tabPageC.addChildAt(tabPages[2], -1, null);
        }
        switchTab(tabPanel.getSelectedIndex());
    }
    /**
     * Splits the owned skills (skillListD) into activeSkillsA and activeSkillsB by slot: -1 goes
     * into both, the class's A code into A, its B code into B, and other slots are dropped. Ids of
     * -1 are skipped. Example: for class 3, slot 4 goes to A, slot 5 to B and slot 6 nowhere. Both
     * lists are cleared first, so an empty source leaves them empty, and both are then sorted by
     * position.
     */
    private void rebuildTabLists() {
        if (activeSkillsA == null) {
            activeSkillsA = new ArrayBackedList();
        }
        
        if (activeSkillsB == null) {
            activeSkillsB = new ArrayBackedList();
        }
        activeSkillsA.clear();
        activeSkillsB.clear();
        if (skillListD == null || skillListD.isEmpty()) {
            return;
        }
        for (int i = 0; i < skillListD.size(); i++) {
            UnitStats skill = (UnitStats) skillListD.get(i);
            if (skill.getMaxHp() == -1) continue;
            if (skill.getSlot() == -1) {
	            activeSkillsA.addLast(skill);
	            activeSkillsB.addLast(skill);
            } else if (skill.getSlot() == skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "A")) {
                activeSkillsA.addLast(skill);
            } else if (skill.getSlot() == skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "B")) {
                activeSkillsB.addLast(skill);
            }
        }
        SkillModule.sortByPosition(activeSkillsA);
        SkillModule.sortByPosition(activeSkillsB);
    }
    /**
     * Shows the panel as a standalone dialog. Mode 0 opens the branch tab that matches the role's
     * getSkillBranch (the B code opens tab 1, anything else tab 0), and any other mode opens tab
     * 2. It rebuilds the learnable lists, refreshes the header texts, builds the widgets on first
     * use, then refreshes, pops up and selects the tab. Later calls reuse the widgets and refresh
     * only lists and texts.
     */
    public final void enterMode(int mode) {
        this.mode = mode;
        filterMode = false;
        getLeftButton().setEnabled(true);
        getRightButton().setEnabled(true);
        if (learnableSkillsB == null) {
            learnableSkillsB = new ArrayBackedList();
        }
        if (learnableSkills == null) {
            learnableSkills = new ArrayBackedList();
        }
        // With an empty or null skillListC the learnable lists keep their previous contents.
        if (skillListC != null && !skillListC.isEmpty()) {
            learnableSkills.clear();
            learnableSkillsB.clear();
            for (int i = 0; i < skillListC.size(); i++) {
                UnitStats skill = (UnitStats) skillListC.get(i);
                if (skill.getSlot() == skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "A")) {
                	learnableSkills.addLast(skill);
                } else if (skill.getSlot() == skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "B")) {
                    learnableSkillsB.addLast(skill);
                }
            }
            SkillModule.sortLearnable(learnableSkills);
            SkillModule.sortLearnable(learnableSkillsB);
        }
        getLeftButton().setText(Messages.translate("SkillUI.3"));
        getRightButton().setText(Messages.translate("SkillUI.4"));
        
        if ( pointsLabel == null ) {
        	pointsLabel = new IconLabel();
        	pointsLabel.setActive(false);
        }
		// The header reads SkillUI.5, getName3 and, when the role has rebirths, SkillUI.6 followed
		// by the count; for example a rebirth count of 2 appends SkillUI.6 and "2", and 0 appends
		// nothing.
		int rebirth = GameSession.getInstance().getMainRole().getRebirthCount();
	    pointsLabel.setText(Messages.translate("SkillUI.5") + 
        		GameSession.getInstance().getMainRole().getName3() +
        		(rebirth > 0 ? Messages.translate("SkillUI.6") + rebirth : ""));

        if (coinIcon == null) {
        	coinIcon = new IconLabel();
        	coinIcon.setIconGap(4);
	        coinIcon.setIconBounds(ResourceManager.getInstance().getImage(-1489868696), 0, 0, 16,
	                16);
	        coinIcon.setActive(false);
	        coinIcon.setComponentId(50004);
        }
        if (expIcon == null) {
        	expIcon = new IconLabel();
        	expIcon.setIconGap(4);
        	expIcon.setIconBounds(ResourceManager.getInstance().getImage(248692974), 0, 0, 25,
                    16);
        	expIcon.setActive(false);
        	expIcon.setComponentId(50004);
        }

		coinIcon.setText(GameSession.getInstance().getMainRole().getGold()+"");
		expIcon.setText(GameSession.getInstance().getMainRole().getExp()+"");

        if (listHolder == null) {
            listHolder = new ComponentContainer();
            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setVerticalGap(4);
            listHolder.setContainerHandler(borderLayout);
            listHolder.setComponentId(20060);
            listHolder.setBorder(new Frame(5, 15, 10, 15));
        }
        // The three tabs all get the same listHolder, so switching tabs does not swap widgets by
        // itself. The rows shown come from the last refresh, for example refreshTab on the
        // 100000993 event.
        if (skillTabs == null) {
        	skillTabs = GongTouchUI.createDefaultTab();
            byte codeA = skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "A");
            String langA = (levelName(codeA))+Messages.translate("SkillUI.12");
			skillTabs.addTabNamed(langA, listHolder);
            byte codeB = skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "B");
            String langB = (levelName(codeB))+Messages.translate("SkillUI.14");
			skillTabs.addTabNamed(langB, listHolder);
			skillTabs.addTabNamed(Messages.translate("SkillUI.15"), listHolder);
        }
        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(new BorderLayout());
        getContentPanel().setBorder(new Frame(8, 5, 0, 5));
        getContentPanel().addChildAt(skillTabs, -1, null);
        setPanelVisible(true);


        // tabHolder scrolls skillListHolder. Both are created once, and skillListHolder is the
        // container that the refresh methods fill.
        if (tabHolder == null) {
        	tabHolder = new ScrollPane();
        	tabHolder.setHorizontalBar(null);
        	tabHolder.setComponentId(10007);
        	listHolder.removeAllChildren();
        	listHolder.addChildAt(tabHolder, -1, "CENTER");
        }

        if (skillListHolder == null) {
        	skillListHolder = new ComponentContainer();
        	skillListHolder.setContainerHandler(new BorderLayout());
        	tabHolder.setContent(skillListHolder);
        }
        // refreshTab(0) runs before the popup. The refresh for the selected tab afterwards then
        // rebuilds the holder for the tab actually selected.
        refreshTab(0);
        reselect();
        popupCentered();
        if (skillTabs != null) {
	        if (mode == 0) {
	            if (GameSession.getInstance().getMainRole().getSkillBranch() == skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "B")) {
	                skillTabs.setSelectedIndex(1);
	                refreshLearnableB();
	            } else {
	                skillTabs.setSelectedIndex(0);
	                refreshLearnable();
	            }
	        } else {
	            skillTabs.setSelectedIndex(2);
	            refreshSkillList();
	        }
        }
    }
    /**
     * Embeds the three-tab switcher into parent, replacing parent's layout, border and children.
     * The first two tab labels combine levelName of the class's A and B codes with suffix texts,
     * and tab 2 has a fixed label. The switcher and its pages are built on the first call only,
     * while every call rebuilds the lists through buildTabs.
     */
    public final void attachTo(ComponentContainer parent) {
        if (parent == null) {
            return;
        }
        filterMode = false;
        parent.setContainerHandler(new BorderLayout());
        parent.setBorder(new Frame(5, 5, 10, 8));
        if (tabPanel == null) {
        	tabPanel = GongTouchUI.createSwitcher((byte) 1);
        	tabPageA = new ComponentContainer();
            tabPageA.setContainerHandler(new BorderLayout());
            tabPageA.setComponentId(10007);
            tabPageB = new ComponentContainer();
            tabPageB.setContainerHandler(new BorderLayout());
            tabPageB.setComponentId(10007);
            tabPageC = new ComponentContainer();
            tabPageC.setContainerHandler(new BorderLayout());
            tabPageC.setComponentId(10007);
            byte codeA = skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "A");
            String langA = (levelName(codeA))+Messages.translate("SkillUI.137");
            tabPanel.addTabNamed(langA, tabPageA);
            byte codeB = skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "B");
            String langB = (levelName(codeB))+Messages.translate("SkillUI.139");
            tabPanel.addTabNamed(langB, tabPageB);
            tabPanel.addTabNamed(Messages.translate("SkillUI.140"), tabPageC);
        }
        buildTabs();
        parent.removeAllChildren();
        parent.addChildAt(tabPanel, -1, null);
    }
    /**
     * Shows the panel in mode 2 as a two-tab picker of owned skills for slot assignment. The flags
     * become fillSkillList's filter, and rows fire 5230 to open the slot menu. Both tabs share
     * passiveHolder, so refreshActiveTab fills one page for the selected index. The dialog buttons
     * and the body panel are disabled, and the title becomes SkillUI.126.
     */
    public final void setFilter(boolean flagA, boolean flagB) {
        mode = 2;
        filterMode = true;
        filterFlagA = flagA;
        filterFlagB = flagB;
        // rebuildTabLists runs before any page is filled, so activeSkillsA and activeSkillsB
        // reflect the current owned list.
        rebuildTabLists();

        // A new wrapper is made on every call; the widgets inside it are built once and reused.
        ComponentContainer container = new ComponentContainer();
        container.setContainerHandler(new BorderLayout());
        if (passiveListPage == null) {
            passiveListPage = new ComponentContainer();
            passiveListPage.setComponentId(10007);
            BoxLayout boxLayout = new BoxLayout();
            boxLayout.setFill(true);
            boxLayout.setGap(1);
            passiveListPage.setContainerHandler(boxLayout);
        }

        if (passiveHolder == null) {
            passiveHolder = new ComponentContainer();
            passiveHolder.setComponentId(20060);
            passiveHolder.setContainerHandler(new BorderLayout());
            passiveHolder.setBorder(new Frame(10, 10, 20, 10));
        }

        if (passiveTab == null) {
            passiveTab = new ScrollPane();
            passiveTab.setHorizontalBar(null);
            passiveTab.setContent(passiveListPage);
            passiveHolder.addChildAt(passiveTab, -1, null);
        }
        if (passiveTabPanel == null) {
            passiveTabPanel = GongTouchUI.createDefaultTab();
            byte codeA = skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "A");
            String langA = (levelName(codeA))+Messages.translate("SkillUI.129");
            passiveTabPanel.addTabNamed(langA, passiveHolder);
            byte codeB = skillCodeFor(GameSession.getInstance().getMainRole().getClassId(), "B");
            String langB = (levelName(codeB))+Messages.translate("SkillUI.131");
            passiveTabPanel.addTabNamed(langB, passiveHolder);
        }

        container.removeAllChildren();
        container.addChildAt(passiveTabPanel, -1, null);
        refreshActiveTab(passiveTabPanel.getSelectedIndex());

        getContentPanel().removeAllChildren();
        getContentPanel().setContainerHandler(new BorderLayout());
        getContentPanel().addChildAt(container, -1, null);
        this.setTitle(Messages.translate("SkillUI.126"));
        getPrevArrow().setIcon(null);


        getLeftButton().setEnabled(false);
        getRightButton().setEnabled(false);
        setPanelVisible(false);
        


        reselect();
        popupCentered();
    }
    /**
     * Central dispatcher for actions from this panel's widgets and events from the SkillModule;
     * returning true marks the event as handled. Any unmatched mode other than 3318 goes on to
     * DialogPanel.
     */
    @Override
    public final boolean onEngineEvent(Object event, int mode) {
        // In mode 2, action 100 assigns the owned skill under selectedRow to the robot slot and
        // closes the dialog. Otherwise, on the third enterMode tab it asks the module to learn the
        // known ItemInfo skill by its price id, and on the other tabs it asks to learn the active
        // skill with the role's uid. When no skill is found, nothing happens.
        if (mode == 100) {
            if (this.mode == 2) {
                filterMode = false;
                UnitStats skill = gameData.findOwnedSkill(selectedRow);
                if (skill != null) {
                    TouchRobotUI.getInstance().setSlotSkill(skill);
                    dismiss();
                }
            } else {
                if (skillTabs != null) {
                	if ( skillTabs.getSelectedIndex() == 2 ) {
                        ItemInfo skill = gameData.findKnownSkill(selectedRow);
                        if (skill != null) {
                            short skillId = skill.getPrice();
                            gameData.tryLearnPassive(skillId, 0L);
                        }
                        
                	} else {
                        UnitStats skill = gameData.findActiveSkill(selectedRow);
                        if (skill != null) {
                            int skillId = skill.getMaxHp();
                            gameData.tryLearnSkill(skillId, GameSession.getInstance().getMainRole().getUid());
                        }
                	}
                }
            }
            return true;
        } else if (mode == 101) {
            // Action 101 opens details for selectedRow: as a known ItemInfo skill on the third
            // enterMode tab, and otherwise as an active UnitStats skill.
            if (skillTabs != null) {
                if ( skillTabs.getSelectedIndex() == 2 ) {
                    showItemDetail(selectedRow, 0);                	
                } else {
                    showSkillDetail(selectedRow, 0);
                }
            }
            return true;
        } else if (mode == 103) {
            dismiss();
            return true;
        } else if (mode == 100000993) {
            // Relists whichever of the enterMode tabs or the setFilter tabs is showing, using that
            // panel's selected index.
            if (skillTabs != null){
            	if (skillTabs.isShowing())
            		refreshTab(skillTabs.getSelectedIndex());
            }
            if (passiveTabPanel != null) {
            	if (passiveTabPanel.isShowing())
            		refreshActiveTab(passiveTabPanel.getSelectedIndex());
            }
            return true;
        } else if (mode == SkillModule.EVENT_SKILL_CHANGED) {
            // Patches the learnable rows of the changed skill's group. When the owned copy, looked
            // up by the event skill's id, has reached its max level, the first matching row is
            // removed. Otherwise each matching row gets the new level text (SkillUI.20 for zero or
            // less) and colors from comparing the role's level with the skill's getDamage. The
            // header labels are refreshed whatever the event carries.
            if (event instanceof UnitStats) {
            	UnitStats skill = (UnitStats) event;
		        if (skillListHolder != null && skill != null) {
					// Child 0 is the list built by refreshLearnable or refreshLearnableB, whose
					// rows come from addSkillRow: name, tier text, level.
					ComponentContainer skills = (ComponentContainer) skillListHolder.getChild(0);
					int size = skills.getChildCount();
					int group = SkillModule.getSkillGroup(skill.getMaxHp());
					int detail = SkillModule.getSkillLevel(skill.getMaxHp());
					for (int i = 0; i < size; i++) {
						WrapperPanel panel = (WrapperPanel) skills.getChild(i);
			            if (group != SkillModule.getSkillGroup(Integer.parseInt((String) panel.getPayload()))) {
			                continue;
			            }
			            UnitStats temp = GameState.getGameState().getRoleStatus().findOwnedSkill(skill.getMaxHp());
			
			            if ( SkillModule.getSkillLevel(temp.getMaxHp()) >= temp.getMaxLevel() ) {
			                skills.removeChildAt(i);
			                break;
			            }
			
			            ComponentContainer row = (ComponentContainer) panel.getChild();
			            IconLabel icon = (IconLabel) row.getChild(0);
			            IconLabel icon2 = (IconLabel) row.getChild(1);
			            IconLabel icon3 = (IconLabel) row.getChild(2);
			            int level1 = SkillModule.getSkillLevel(skill.getMaxHp());
			            icon3.setText((level1 <= 0) ? Messages.translate("SkillUI.20") : ((toChineseNumber(level1))
			                    + Messages.translate("SkillUI.21")));
			
			            // Level below getDamage gives 0xff0000 to all three cells; otherwise they
			            // get 0xff00.
			            short gold = skill.getDamage();
			            if (GameSession.getInstance().getMainRole().getLevel() < gold) {
				            icon.setAllStateColors(0xff0000);
				            icon2.setAllStateColors(0xff0000);
				            icon3.setAllStateColors(0xff0000);
				        } else {
				            icon.setAllStateColors(0xff00);
				            icon2.setAllStateColors(0xff00);
				            icon3.setAllStateColors(0xff00);
				        }
			        }
		        }
            }
	        int rebirth = GameSession.getInstance().getMainRole().getRebirthCount();
		    // pointsLabel is created by enterMode; before that there is no label to update.
		    if (pointsLabel != null) {
		    pointsLabel.setText(Messages.translate("SkillUI.23") + 
	        		GameSession.getInstance().getMainRole().getName3() +
	        		(rebirth > 0 ? Messages.translate("SkillUI.24") + rebirth : ""));
		    }
            refreshPoints();
            return true;
        } else if (mode == SkillModule.EVENT_SKILL_RESERVED) {
            return true;
        } else if (mode == SkillModule.EVENT_SKILL_UPDATED) {
            // Gold, exp and the header text are updated for every EVENT_SKILL_UPDATED, before the
            // tab check below.
            refreshPoints();
            if ( pointsLabel != null ) {
				int rebirth = GameSession.getInstance().getMainRole().getRebirthCount();
			    pointsLabel.setText(Messages.translate("SkillUI.26") + 
		        		GameSession.getInstance().getMainRole().getName3() +
		        		(rebirth > 0 ? Messages.translate("SkillUI.27") + rebirth : ""));
            }
            // skillTabs is created by enterMode and is null before that. Only the third tab's rows
            // are refreshed from this event.
            if (skillTabs == null || skillTabs.getSelectedIndex() != 2) {
            	return true;
            }

            else {
                if (event instanceof ItemInfo) {
                    ItemInfo skill = (ItemInfo) event;
                    if (skill == null) {
                        return true;
                    }

                    onRankListLoaded(skill);
                }

                return true;
            }
        } else if (mode == SkillModule.EVENT_SKILL_LEARNED) {
            return true;
        } else if (mode == SkillModule.EVENT_SKILL_REFRESH) {
            // The event is an index as a decimal string; when a passive skill exists for it, pageC
            // is patched through addEquipRow. A non-numeric string makes parseInt throw
            // NumberFormatException.
            int index = Integer.parseInt((String) event);
            ItemInfo skill = gameData.findPassiveSkill(index);
            if (skill != null) {
                addEquipRow(skill, pageC);
            }
            return true;
        } else if (mode == 33665) {
            // Close label of the detail popup.
            if (detailDialog != null) {
                detailDialog.dismiss();
            }
            return true;
        } else if (mode == 5230) {
            // Row click from the setFilter list. It copies selectedRow into selectedSkillIndex so
            // the value survives later row changes, then shows the slot menu, which is built once
            // with 5232 and 5235. A selectedRow of -1 does nothing.
            if (selectedRow == -1) {
                return true;
            } else {
                selectedSkillIndex = selectedRow;
		        if (slotDialog == null) {
		            slotDialog = new MenuBar((byte) 0);
		            slotDialog.setModal(true);
		            slotDialog.setListener(this);
		            slotDialog.setRightAligned(true);
		            slotDialog.getSearchItem().setText(Messages.translate("SkillUI.132"));
		            slotDialog.getSearchItem().setEnabled(true);
		            slotDialog.getCloseItem().setEnabled(true);
		            slotDialog.addItem(Messages.translate("SkillUI.133"), null, 5232);
		            slotDialog.addItem(Messages.translate("SkillUI.134"), null, 5235);
		        }
		        slotDialog.reselect();
		        slotDialog.popupCentered();
	            return true;
            }
        } else if (mode == 5232) {
            // Slot menu choice 5232: hands the owned skill to TouchRobotUI.setSlotSkill and closes
            // the dialog.
            UnitStats skill = gameData.findOwnedSkill(selectedSkillIndex);
            if (skill != null) {
                TouchRobotUI.getInstance().setSlotSkill(skill);
                dismiss();
            }
            return true;
        } else if (mode == 5235) {
            // Slot menu choice 5235: opens details for the remembered skill as an owned skill.
            showSkillDetail(selectedSkillIndex, 1);
            return true;
        } else if (mode == SkillModule.EVENT_SKILL_ENHANCED) {
            // Shows the remembered owned skill again, so an open detail popup picks up the new
            // values.
            showSkillDetail(selectedSkillIndex, 1);
            return true;
        } else if (mode == SkillModule.EVENT_MESSAGE) {
            // Module messages appear in an OK dialog titled SkillUI.29; payloads that are not
            // strings are ignored.
            if (event instanceof String) {
                String message = (String) event;
                ItemTooltipHelper.openOkDialog(Messages.translate("SkillUI.29"), message);
            }
            return true;
        } else if (mode == 15235) {
            // Left icon in the detail popup. Unless the owned skill's priority is 1, it is refused
            // with a SkillUI.30/31 dialog. Buff type 1 opens the confirm menu with the 3369
            // choice, which then opens the picker; any other type opens the picker directly.
            // selectedSlot 0 is recorded for the later 3368 request.
            UnitStats skill = gameData.findOwnedSkill(selectedSkillIndex);
            if (skill == null) {
                return true;
            } else if (skill.getPriority() != 1) {
                ItemTooltipHelper.openOkDialog(Messages.translate("SkillUI.30"),
                		Messages.translate("SkillUI.31"));
                return true;
            } else {
        		if (skill.getBuffType()==1) {
        			showConfirm(false);
        		} else {
        			showSkillSelect();
        		}
                selectedSlot = 0;
                return true;
            }

        } else if (mode == 15237) {
            // Right icon, the same as the left but keyed on getMode and getDebuffType, and it
            // records selectedSlot 1.
            UnitStats skill = gameData.findOwnedSkill(selectedSkillIndex);
            if (skill == null) return true;
            else if (skill.getMode() != 1) {
                ItemTooltipHelper.openOkDialog(Messages.translate("SkillUI.32"),
                		Messages.translate("SkillUI.33"));
                return true;
            } else {
                if (skill.getDebuffType()==1) {
                    showConfirm(false);
                } else {
                    showSkillSelect();
                }

                selectedSlot = 1;
                return true;
            }

        } else if (mode == 33667) {
            // Close label of the item picker.
            closeSkillSelect();
            return true;
        } else {
            // Shows the name and description of the grid's selected bag item, or SkillUI.36 for an
            // empty cell.
            if (mode == 8192) {
                if (iconGrid == null || skillIcons == null) {
                	return true;
                }

                int idx = iconGrid.getSelectedIndex();

				if (iconInfoPanel == null) {
	            	return true;
	            }
	
	            if (skillIcons[idx] != null) {
	                iconInfoPanel.getListView().setText(Messages.translate("SkillUI.34") + skillIcons[idx].getName() +
                		Messages.translate("SkillUI.35") + skillIcons[idx].getDescription());
	            } else {
	                iconInfoPanel.getListView().setText(Messages.translate("SkillUI.36"));
	            }
	
	            return true;
            }
            // Only a non-empty cell opens the confirm menu with the 3368 choice.
            if (mode == 8193) {
                if (iconGrid == null || skillIcons == null) {
                	return true;
                }
                int c1 = iconGrid.getSelectedIndex();

                if (skillIcons[c1] != null) {
                    showConfirm(true);
                }
                return true;
            }
            // Applies the picked bag item to the skill under selectedSkillIndex. The skill's level
            // picks a type index (1-5 give 2, 6-10 give 3, 11-15 give 4, anything else 1), and the
            // item's rank must not exceed it. For example, a level-7 skill (3) refuses a rank-4
            // item with the SkillUI.37/38 dialog and leaves the picker open. An accepted item
            // sends promptSkillUse with the slot byte, then the picker closes.
            if (mode == 3368) {
                UnitStats skill = gameData.findOwnedSkill(selectedSkillIndex);
                int idx = iconGrid.getSelectedIndex();

                if ((skill != null) && (iconGrid != null) && (skillIcons != null) &&
                        (skillIcons[idx] != null)) {
                    PropsBase skillItem = skillIcons[idx];
                    SkillModule status = GameState.getGameState().getRoleStatus();
                    if (status != null) {
                        int skillId = skill.getMaxHp();
                        byte maxLevel = skillItem.getRank();

                        boolean isRank = false;
                        byte typeIndex = 1;
                        switch (SkillModule.getSkillLevel(skillId)) {
                            case 1: case 2: case 3: case 4: case 5: typeIndex = 2; break;
                            case 6: case 7: case 8: case 9: case 10: typeIndex = 3; break;
                            case 11: case 12: case 13: case 14: case 15: typeIndex = 4; break;
                        }
                        isRank = (typeIndex >= maxLevel);

                        if (!isRank) {
                            String title = Messages.translate("SkillUI.37");
                            String content = Messages.translate("SkillUI.38") +
                            skillItem.getName();
                            ItemTooltipHelper.openOkDialog(title, content);
                            return true;
                        }

                        // The slot byte is 1 for the left icon (selectedSlot 0) and 2 for the
                        // right; the item is identified by its create time.
                        status.promptSkillUse((short) skill.getMaxHp(),
                                selectedSlot == 0 ? (byte) 1 : (byte) 2, skillItem.getCreateTime());
                    }
                }
                closeSkillSelect();

                return true;
            }
            // Reached from the confirm menu opened with isA false; it opens the item picker.
            if (mode == 3369) {
                showSkillSelect();
                return true;
            }
            // 3318, the menu choice that takes no action, is consumed here; everything else goes
            // to DialogPanel.
            return mode == 3318 || super.onEngineEvent(event, mode);
        }
    }
    /**
     * After the dialog closes, mode 0 triggers the guide's move hint, and every other mode,
     * including setFilter's 2, triggers the skill hint.
     */
    @Override
    public final void onDismiss() {
        super.onDismiss();
        if (mode == 0) {
        	RookieGuide.getInstance().triggerMoveHint();
        } else {
        	RookieGuide.getInstance().triggerSkillHint();
        }
    }
    /**
     * Handles actions for the embedded attachTo tabs according to tabPanel's selected index, and
     * returns true in each case. 100 on tab 2 toggles the passive skill under selectedRow. 101
     * opens details: tabs 0 and 1 as owned UnitStats skills, tab 2 as a passive ItemInfo.
     * 100000993 relists the selected tab through switchTab.
     */
    public final boolean onKey(int mode) {
        if (mode == 100) {
            switch (tabPanel.getSelectedIndex()) {
            	case 2: {
		            ItemInfo skill = gameData.findPassiveSkill(selectedRow);
		            if (skill == null) {
		                return true;
		            }
		            short skillId = skill.getPrice();
    		        // The toggle needs a non-empty passive list and a group the module reports
    		        // through hasGroup. Each refusal only writes a debug log line when debug
    		        // logging is on.
    		        if (skillListB.isEmpty()) {
		                if (Logger.isDebugEnabled()) {
		                    Logger.debug(Messages.translate("SkillUI.157")).newLine();
		                }
		                return true;
		            }
		
		            if (!gameData.hasGroup(skillId)) {
		                if (Logger.isDebugEnabled()) {
		                	Logger.debug(Messages.translate("SkillUI.158")).newLine();
		                }
		
		                return true;
		            }
		
		            gameData.toggleSkill(skillId);
            		break;
            	}
            }
        } else if (mode == 101) {
            switch (tabPanel.getSelectedIndex()) {
            	case 0: {
            		showSkillDetail(selectedRow, 1);
            		break;
            	}
            	case 1: {
                    showSkillDetail(selectedRow, 1);
            		break;
            	}
            	case 2: {
                    showItemDetail(selectedRow, 1);
            		break;
            	}
            }
        } else if ( mode == 100000993 ) {
        	if ( tabPanel != null ) {
        		switchTab(tabPanel.getSelectedIndex());
        	}
        }
        return true;
    }
    /**
     * Receives the rows and labels registered with setVisibilityListener. A row's payload is
     * parsed into selectedRow; a non-numeric payload opens the SkillUI.44/45 dialog and leaves
     * selectedRow unchanged. IconLabel notifications change no state.
     */
    @Override
    public final void show(Component2 component2) {
        if (component2 instanceof WrapperPanel) {
            String ids = (String) ((WrapperPanel) component2).getPayload();
            try {
            	selectedRow = Integer.parseInt(ids);
            	if (tabPanel != null && tabPanel.isShowing()) {
	                int selectedIndex = tabPanel.getSelectedIndex();
	                if (tabPages != null) {
	                    ScrollPane[] arr = tabPages;
	                }
            	} else if ((tabHolder == null || !tabHolder.isShowing()) && passiveTabPanel != null) {
	                passiveTabPanel.isShowing();
            	}
            } catch (NumberFormatException e) {
                ItemTooltipHelper.openOkDialog(Messages.translate("SkillUI.44"), Messages.translate("SkillUI.45"));
            }
        } else if (component2 instanceof IconLabel) {
            if (detailDialog == null || detailDialog.isShowing()) {
                return;
            }
        }
    }
    /**
     * Any hide notification resets selectedRow to -2, so an action that arrives after a row is
     * hidden looks up -2.
     */
    @Override
    public final void hide(Component2 component2) {
        selectedRow = -2;
    }
	/**
	 * Closes through DialogPanel, then asks RookieGuide to check its move state.
	 */
	@Override
	public final void dismiss() {
		super.dismiss();
		RookieGuide.getInstance().checkMoveState();
	}
}
