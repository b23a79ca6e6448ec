/*
 * Runs one reusable dialog that shows one of four screens, chosen by setMode: auto-play settings
 * with an optional 14-slot skill grid (mode 0), hire information tabs (mode 1), a screen that
 * takes one equipment item out of the bag and runs a timed request on it (mode 2), and a paged
 * list of server-defined entries (mode 3). Button presses and menu choices arrive as action ids in
 * onEngineEvent, server replies arrive in handlePacket, item results arrive in onPropNotice, and
 * the progress timer calls execute. The mode field is shared by all of these: it decides what the
 * soft keys and the back key do, and what dismiss throws away so that the next setMode rebuilds
 * that screen. The selected slot or row, the progress tick count and the pending result are kept
 * in fields so that later callbacks can act on them.
 */
package com.melbelix.ui.window.robot;

import com.melbelix.core.guard.GameState;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.slot.HireManager;
import com.melbelix.bot.AutoPlayer;
import com.melbelix.skill.UnitStats;
import com.melbelix.props.PropsManager;
import com.melbelix.props.PropsListener;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.o.a.listener.PropsUI;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.client.debug.skill.SkillPanel;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.message.Message2;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.ImageView2;
import com.alveza.ui.TipRenderer;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.LineBorder;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.DropdownBox;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.ToolBar;
import com.alveza.util.ShortPoint;
import com.alveza.util.ObjectList;
import com.alveza.util.Rect2;
import com.alveza.util.TaskQueue;
import com.alveza.util.TaskAction;
import com.alveza.util.StateHolder;

/**
 * Every dialog built here registers this object as its listener, so popup menus, confirm windows,
 * the item grid and the pager buttons all send their choices back to onEngineEvent.
 */
public final class TouchRobotUI extends DialogPanel implements PropsListener, TaskAction {

	/**
	 * Created lazily by getInstance and dropped by reset, so all callers share one dialog and its
	 * cached panels.
	 */
	private static TouchRobotUI instance = null;

	/**
	 * Action ids given to buttons and menu items; onEngineEvent compares incoming ids against
	 * these fields and against plain literals.
	 */
	private static short ACTION_SAVE = 14101;
	private static short ACTION_TOGGLE_FIRST = 14102;
	private static short ACTION_TOGGLE_SECOND = 14103;
	/**
	 * Base ids for the four rows of skill buttons: each button gets its row base plus its column,
	 * and onEngineEvent maps the id back to a flat slot index (row one 0-3, row two 4-6, row three
	 * 7-10, row four 11-13).
	 */
	private static short ACTION_SLOT_ROW_ONE = 10100;
	private static short ACTION_SLOT_ROW_TWO = 10200;
	private static short ACTION_SLOT_ROW_THREE = 10300;
	private static short ACTION_SLOT_ROW_FOUR = 10400;
	/**
	 * These three ids are only offered by showMenu kind 4, the menu for a slot that already holds
	 * a skill.
	 */
	private static short ACTION_REMOVE = 2111;
	private static short ACTION_CLEAR = 2112;
	private static short ACTION_INFO = 2113;

	/**
	 * Paging state for the mode 3 list. pageSize stays 0 until onDismiss measures the visible
	 * rows, and refreshSlots draws nothing while it is 0.
	 */
	private byte pageIndex;
	private byte pageSize;
	private byte pageCount;

	private IconLabel statusLabel;
	private MenuBar popupMenu = null;
	/**
	 * Set only by setMode and read by the back key, the soft keys, the combo handler and dismiss.
	 */
	private byte mode = 0;
	private DropdownBox healCombo = null;
	private DropdownBox manaCombo = null;
	private DropdownBox enableCombo = null;
	private DropdownBox choiceComboA = null;
	private DropdownBox choiceComboB = null;
	private DropdownBox choiceComboC = null;
	private DropdownBox choiceComboD = null;
	private IconLabel firstToggleButton = null;
	private IconLabel secondToggleButton = null;
	private GameImage iconImage = null;
	private ComponentContainer mainPanel = null;
	private ComponentContainer slotPanel = null;
	/**
	 * True while the skill grid replaces the main settings panel; the back action 103 uses it to
	 * return to the main panel instead of closing.
	 */
	private boolean slotsBuilt = false;
	/**
	 * These row sizes match the loop bounds 4, 3, 4 and 3 used when the slot buttons are built and
	 * when saved skills are written back.
	 */
	private final byte rowOneSize = 4;
	private final byte rowTwoSize = 3;
	private final byte rowThreeSize = 4;
	private final byte rowFourSize = 3;
	/**
	 * One entry per slot button, 14 in all, with null for an empty slot; ACTION_SAVE copies the
	 * non-null entries into the AutoPlayer rows.
	 */
	private UnitStats[] slotItems = null;
	private IconLabel[] slotButtons = null;
	/**
	 * Flat index into slotItems and slotButtons. A slot button sets it, and the saved-skill loader
	 * sets it in turn for each entry before calling setSlotSkill.
	 */
	private byte selectedSlot = 0;
	private TabbedPanel robotListPanel = null;
	private PagedListPanel robotDetailPanelA = null;
	private PagedListPanel robotDetailPanelB = null;
	private PagedListPanel robotPreview = null;
	private IconLabel robotNameLabel = null;
	private ItemGrid robotListBox = null;
	/**
	 * Type filter passed to openRobotList; action 10126 uses it to choose between a transfer
	 * request and a renew request.
	 */
	private byte robotType = 0;
	private ComponentContainer robotPanel = null;
	private IconLabel previewButton = null;
	private InfoPanel progressBar = null;
	private PagedListPanel detailLabel = null;
	/**
	 * The item taken out of the bag in mode 2. It goes back to the bag through placeItem in
	 * clearSelection or when another item replaces it, and it is dropped without being placed back
	 * after a successful finishProgress.
	 */
	private PropsBase selectedRobot = null;
	/**
	 * Created once on action 10129 with this object as owner, then submitted to the game task
	 * queue; execute only counts ticks for this holder.
	 */
	private StateHolder progressTimer = null;
	/**
	 * pendingMessage and pendingFlag hold the last onPropNotice result until finishProgress can
	 * use it.
	 */
	private String pendingMessage = null;
	private boolean pendingFlag = false;
	/**
	 * Counts up by 3 per timer run once a request is sent. A value of 0 means no request is
	 * running, and actions 22, 25 and the back key in mode 2 test for it.
	 */
	private byte progressTicks = 0;
	/**
	 * These codes equal the literal action ids 22 to 28 that onEngineEvent tests for the mode 2
	 * preview button and its menu.
	 */
	private final short codeA = 22;
	private final short codeB = 23;
	private final short codeC = 24;
	private final short codeD = 25;
	private final short codeE = 26;
	private final short codeF = 27;
	private final short codeG = 28;
	private final byte pageLimit = 2;
	private final byte slotSize = 20;
	/**
	 * The mode 3 list widget and its page label, rebuilt each time packet 3303 arrives.
	 */
	ToolBar pageList = null;
	IconLabel pageLabel = null;
	/**
	 * Parallel arrays: entry k of every array describes the same list entry. Packet 3304 fills
	 * them, packets 3303, 3302 and 3306 update counts and flags, and indexOf maps a server id back
	 * to k.
	 */
	int[] slotIds = null;
	String[] slotNames = null;
	byte[] slotLevels = null;
	byte[] slotMaxima = null;
	byte[] slotCounts = null;
	short[] slotX = null;
	short[] slotY = null;
	short[] slotZ = null;
	boolean[] slotFlags = null;
	/**
	 * In mode 3 a change of this combo's index is sent with GameState.sendSelectSlot, and the new
	 * index is stored in selectedIndex.
	 */
	private DropdownBox selectorCombo = null;
	/**
	 * Holds the absolute list row for the 1005 to 1012 actions, with the page offset already
	 * added, and is also compared against selectorCombo.
	 */
	private byte selectedIndex = 0;

	/**
	 * Border objects created once by alignPanel and shared by every panel it styles.
	 */
	ImageView2 borderPane = null;
	Frame padding = null;
	/**
	 * Popup built on the first 10124 action and kept; its text panel is refilled on each later
	 * open.
	 */
	private PopupPanel dialog = null;
	private PagedListPanel dialogPanel = null;

	/**
	 * Hides the previous-arrow icon and disables both soft keys until a mode enables them.
	 * BorderLayout is needed because every screen is added to contentPanel with "NORTH" or
	 * "CENTER".
	 */
	protected TouchRobotUI() {
		this.getPrevArrow().setIcon(null);
		this.getLeftButton().setEnabled(false);
		this.getRightButton().setEnabled(false);
		this.contentPanel.setContainerHandler(new BorderLayout());
	}

	/**
	 * Linear search from the end of slotIds, so if an id appears twice the higher index is
	 * returned. Gives -1 when slotIds is null or the id is absent, and every caller skips its
	 * update on -1.
	 */
	private int indexOf(final int id) {
		int notFound = -1;
		if (this.slotIds != null) {
			for (int i = this.slotIds.length - 1; i >= 0; --i) {
				if (this.slotIds[i] == id) {
					return i;
				}
			}
			return notFound;
		}
		return notFound;
	}

	/**
	 * Resets the panel's icon to the first altDigitImages frame, cropped 38 by 38, then gives it
	 * the shared padding frame and the cursor-animation border for state 2. The cursor animation
	 * is initialised first if ItemGrid has not built it yet. A null panel is ignored.
	 */
	private void alignPanel(final IconLabel panel) {
		if (panel != null) {
			panel.setIcon(ItemTooltipHelper.altDigitImages[0], 0, 0, 38, 38);
			if (this.borderPane == null) {
				this.borderPane = new ImageView2();
				this.borderPane.setOffset(22, 45);
				if (ItemGrid.cursorAnim == null) {
					ItemGrid.initCursor();
				}
				this.borderPane.setImage(ItemGrid.cursorAnim);
				this.borderPane.setBounds(3, 3, 3, 3);
				this.padding = new Frame();
				this.padding.setBounds(3, 3, 3, 3);
			}
			panel.setBorder(this.padding);
			panel.setStateBorder(this.borderPane, (byte) 2);
		}
	}

	/**
	 * Acts only once progressTicks has reached 100, and execute and onPropNotice both call it, so
	 * whichever comes second completes the request. For example, ticks go 0, 3, ... 99, 102; at
	 * 102 execute calls this method, and if no notice has come yet nothing happens until
	 * onPropNotice stores one and calls it again.
	 */
	private void finishProgress() {
		if (this.progressTicks >= 100) {
			// A success flag ends with the item consumed: the selection is cleared without
			// placeItem and the preview is reset to its empty look.
			if (this.pendingFlag) {
				ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.104"),
				    Messages.translate("TouchRobotUI.105"));
				this.detailLabel.getListView().setText(this.pendingMessage);
				// Setting the ticks back to 0 unblocks the preview button, the confirm action and
				// the back key.
				this.progressTicks = 0;
				this.previewButton.setAllOverlays((TipRenderer) null);
				this.alignPanel(this.previewButton);
				this.statusLabel.setText(Messages.translate("TouchRobotUI.106"));
				this.statusLabel.setTextColor(16777215);
				this.progressBar.setProgress(0, 100);
				this.pendingFlag = false;
				this.pendingMessage = null;
				this.selectedRobot = null;
			} else if (this.pendingMessage != null) {
				ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.107"),
				    this.pendingMessage);
				this.progressTicks = 0;
				this.progressBar.setProgress(0, 100);
				this.pendingFlag = false;
				this.pendingMessage = null;
			}
		}
	}

	/**
	 * Dismisses the hire-log popup only if it exists and is showing; actions 10127 and 10128 both
	 * end here.
	 */
	private void hideDialog() {
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
	}

	public static TouchRobotUI getInstance() {
		if (TouchRobotUI.instance == null) {
			TouchRobotUI.instance = new TouchRobotUI();
		}
		return TouchRobotUI.instance;
	}

	/**
	 * Builds the popup menu once, then empties and refills it for each call. Kind 3 holds the
	 * robot-grid item, kind 4 the filled-slot items, kind 5 the items for the selected mode 2
	 * item, and kind 6 the list-row items. Any other kind leaves the menu empty. The menu's
	 * listener is this object, so a chosen item comes back to onEngineEvent as its action id.
	 */
	private void showMenu(final byte kind) {
		if (this.popupMenu == null) {
			(this.popupMenu = new MenuBar((byte) 0)).setLeftAligned(false);
			this.popupMenu.setListener(this);
			this.popupMenu.setModal(true);
			this.popupMenu.getSearchItem().setEnabled(true);
			this.popupMenu.setCloseOnAction(true);
			this.popupMenu.getSearchItem().setText(Messages.translate("TouchRobotUI.7"));
		}
		this.popupMenu.removeAllItems();
		switch (kind) {
		case 3: {
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.8"), null, 10126);
			break;
		}
		case 4: {
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.9"), null, TouchRobotUI.ACTION_CLEAR);
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.10"), null, TouchRobotUI.ACTION_REMOVE);
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.11"), null, TouchRobotUI.ACTION_INFO);
			break;
		}
		case 5: {
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.12"), null, 25);
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.13"), null, 28);
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.14"), null, 24);
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.15"), null, 23);
			break;
		}
		case 6: {
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.16"), null, 1005);
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.17"), null, 1011);
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.18"), null, 1008);
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.19"), null, 1006);
			this.popupMenu.addItem(Messages.translate("TouchRobotUI.20"), null, 1007);
			break;
		}
		default:
			break;
		}
		this.popupMenu.reselect();
		this.popupMenu.reselect();
	}

	/**
	 * With forcePicker true the skill picker opens even for a filled slot, which is how ACTION_CLEAR
	 * replaces a skill. With forcePicker false a filled slot opens the slot menu instead.
	 */
	private void updateTabs(final boolean forcePicker) {
		// The two flags passed to SkillPanel.setFilter depend on the slot: slots 0-3 give (true,
		// true), 4-6 give (false, true), 7-10 give (true, false) and 11-13 give (false, false).
		boolean flagB = true;
		boolean flagA = false;
		if (this.selectedSlot <= this.slotItems.length) {
			if (this.slotItems[this.selectedSlot] != null && !forcePicker) {
				this.showMenu((byte) 4);
			} else {
				// slots 0-3, 4-6, 7-10 and 11-13 belong to the four skill rows
				if (this.selectedSlot < 4) {
					flagA = true;
				} else if (this.selectedSlot < 4 || this.selectedSlot >= 7) {
					if (this.selectedSlot >= 7 && this.selectedSlot < 11) {
						flagA = true;
						flagB = false;
					} else {
						flagB = false;
					}
				}
				SkillPanel.getInstance().setFilter(flagA, flagB);
			}
		}
	}

	/**
	 * Sets the visible flag on every non-null bag item except type 1 equipment with rank index 2
	 * or more and level 20 or more, which is left as it is. Actions 22 and 28 call it with false
	 * before opening the picker, and dismiss in mode 2 calls it with true.
	 */
	private static void setRobotsEnabled(final boolean enabled) {
		for (int length = PropsManager.getInstance().bagItems.length, i = 0; i < length; ++i) {
			if (PropsManager.getInstance().bagItems[i] != null) {
				if (PropsManager.getInstance().bagItems[i].getType() == 1) {
					final EquipmentProps equipment = (EquipmentProps) PropsManager.getInstance().bagItems[i];
					if (equipment.getRankIndex() < 2 || equipment.getLevel() < 20) {
						equipment.visible = enabled;
					}
				} else {
					PropsManager.getInstance().bagItems[i].visible = enabled;
				}
			}
		}
	}

	/**
	 * Forgets the shared dialog; the next getInstance builds a new one with no cached panels.
	 */
	public static void reset() {
		TouchRobotUI.instance = null;
	}

	/**
	 * Fills the list with one page: the rows from pageSize*pageIndex onward, skipping positions
	 * past the end. For example, with pageSize 5, pageIndex 1 and 7 entries, rows 5 and 6 are
	 * shown and the label reads 2 followed by the page count.
	 */
	private void refreshSlots() {
		if (this.pageList == null || this.pageSize == 0) {
			return;
		}
		this.pageList.clearRows();
		final String[] row = new String[3];
		for (byte b = (byte) (this.pageSize * this.pageIndex), b2 = 0; b2 < this.pageSize; ++b2) {
			final int n = b + b2;
			if (n >= this.slotIds.length) {
				continue;
			}
			row[0] = String.valueOf(this.slotNames[n]) + "Lv" + this.slotLevels[n];
			// A maximum of -1 shows a fixed text instead of the count/maximum pair.
			if (this.slotMaxima[n] == -1) {
				row[1] = Messages.translate("TouchRobotUI.26");
			} else {
				row[1] = String.valueOf(this.slotCounts[n]) + "/" + this.slotMaxima[n];
			}
			row[2] = (this.slotFlags[n] ? Messages.translate("TouchRobotUI.28") : Messages.translate("TouchRobotUI.29"));
			this.pageList.setItems(row, null);
		}
		// pageIndex is zero-based, so one is added for the label.
		this.pageLabel.setText(String.valueOf(this.pageIndex + 1) + "/" + this.pageCount);
	}

	/**
	 * Builds the settings panel on the first call after a mode 0 dismiss and reuses it after that.
	 * The heal and mana combos always start at index 0, while the enable combo starts from the
	 * AutoPlayer's smart-mode state. The toggle buttons show their state by holding iconImage (on)
	 * or no icon (off).
	 */
	private void showMainPanel() {
		if (this.mainPanel == null) {
			(this.mainPanel = new ComponentContainer()).setContainerHandler(new BorderLayout());
			this.mainPanel.setBorder(new Frame(6, 8, 12, 8));
			final IconLabel titleLabel = new IconLabel();
			final String name = GameSession.getInstance().getMainRole().getName3();
			titleLabel.setText(String.valueOf(Messages.translate("TouchRobotUI.36")) + name);
			titleLabel.setComponentId(50018);
			this.mainPanel.addChildAt(titleLabel, -1, "NORTH");
			final IconLabel saveButton = new IconLabel(Messages.translate("TouchRobotUI.37"));
			saveButton.setComponentId(31);
			saveButton.setActionId(TouchRobotUI.ACTION_SAVE);
			final ComponentContainer buttonRow = new ComponentContainer();
			final GridLayout buttonLayout = new GridLayout();
			buttonLayout.setHorizontalGap((byte) 0);
			buttonRow.setContainerHandler(buttonLayout);
			buttonRow.addChildAt(saveButton, -1, null);
			this.mainPanel.addChildAt(buttonRow, -1, "SOUTH");
			final ComponentContainer settingsPanel = new ComponentContainer();
			final GridLayout settingsLayout = new GridLayout(1, 0);
			settingsLayout.setVerticalGap((byte) 4);
			settingsLayout.enableStretch();
			settingsPanel.setContainerHandler(settingsLayout);
			settingsPanel.setBorder(new Frame(6, 5, 2, 5));
			final ComponentContainer healRow = new ComponentContainer();
			healRow.setContainerHandler(new BorderLayout());
			final IconLabel healLabel = new IconLabel(Messages.translate("TouchRobotUI.38"));
			healLabel.setComponentId(50018);
			(this.healCombo = new DropdownBox()).addItem("25%");
			this.healCombo.addItem("50%");
			this.healCombo.addItem("75%");
			this.healCombo.selectIndex(0);
			healRow.addChildAt(healLabel, -1, "WEST");
			healRow.addChildAt(this.healCombo, -1, "CENTER");
			settingsPanel.addChildAt(healRow, -1, null);
			final ComponentContainer manaRow = new ComponentContainer();
			manaRow.setContainerHandler(new BorderLayout());
			final IconLabel manaLabel = new IconLabel(Messages.translate("TouchRobotUI.42"));
			manaLabel.setComponentId(50018);
			(this.manaCombo = new DropdownBox()).addItem("25%");
			this.manaCombo.addItem("50%");
			this.manaCombo.addItem("75%");
			this.manaCombo.selectIndex(0);
			manaRow.addChildAt(manaLabel, -1, "WEST");
			manaRow.addChildAt(this.manaCombo, -1, "CENTER");
			settingsPanel.addChildAt(manaRow, -1, null);
			final ComponentContainer firstToggleRow = new ComponentContainer();
			final FlowLayout toggleLayout = new FlowLayout();
			toggleLayout.setGap(6);
			firstToggleRow.setContainerHandler(toggleLayout);
			final Frame margin = new Frame(6, 0, 0, 0);
			firstToggleRow.setBorder(margin);
			(this.firstToggleButton = new IconLabel()).fillPreferredSize(new ShortPoint(25, 25));
			this.firstToggleButton.setComponentId(4);
			this.firstToggleButton.setBorder((TipRenderer) null);
			this.firstToggleButton.setActionId(TouchRobotUI.ACTION_TOGGLE_FIRST);
			final IconLabel firstToggleLabel = new IconLabel(Messages.translate("TouchRobotUI.46"));
			firstToggleLabel.setComponentId(50018);
			firstToggleRow.addChildAt(this.firstToggleButton, -1, null);
			firstToggleRow.addChildAt(firstToggleLabel, -1, null);
			settingsPanel.addChildAt(firstToggleRow, -1, null);
			final ComponentContainer secondToggleRow = new ComponentContainer();
			secondToggleRow.setContainerHandler(toggleLayout);
			secondToggleRow.setBorder(margin);
			(this.secondToggleButton = new IconLabel()).fillPreferredSize(new ShortPoint(25, 25));
			this.secondToggleButton.setComponentId(4);
			this.secondToggleButton.setBorder((TipRenderer) null);
			this.secondToggleButton.setActionId(TouchRobotUI.ACTION_TOGGLE_SECOND);
			final IconLabel secondToggleLabel = new IconLabel(Messages.translate("TouchRobotUI.47"));
			secondToggleLabel.setComponentId(50018);
			secondToggleRow.addChildAt(this.secondToggleButton, -1, null);
			secondToggleRow.addChildAt(secondToggleLabel, -1, null);
			settingsPanel.addChildAt(secondToggleRow, -1, null);
			final ComponentContainer enableRow = new ComponentContainer();
			enableRow.setContainerHandler(new BorderLayout());
			enableRow.setBorder(margin);
			final IconLabel enableLabel = new IconLabel(Messages.translate("TouchRobotUI.48"));
			enableLabel.setComponentId(50018);
			(this.enableCombo = new DropdownBox()).addItem(Messages.translate("TouchRobotUI.49"));
			this.enableCombo.addItem(Messages.translate("TouchRobotUI.50"));
			// Index 0 stands for smart mode and index 1 for manual mode; choosing index 1 raises
			// action 50002, which opens the skill grid.
			this.enableCombo.selectIndex(GameState.getGameState().getActionHandler().isSmartMode() ? 0 : 1);
			enableRow.addChildAt(enableLabel, -1, "WEST");
			enableRow.addChildAt(this.enableCombo, -1, "CENTER");
			settingsPanel.addChildAt(enableRow, -1, null);
			this.mainPanel.addChildAt(settingsPanel, -1, "CENTER");
			if (this.iconImage == null) {
				this.iconImage = ResourceManager.getInstance().getImage(-403014863);
			}
		}
		// Shown here without the grid, so the back action 103 closes the dialog instead of
		// returning to this panel.
		this.slotsBuilt = false;
		this.contentPanel.removeAllChildren();
		this.contentPanel.addChildAt(this.mainPanel, -1, "CENTER");
	}

	/**
	 * Does nothing when no item is selected. Otherwise it puts the item back into the bag through
	 * placeItem with 1 and resets the preview and status text; action 24 and dismiss in mode 2
	 * call it.
	 */
	private void clearSelection() {
		if (this.selectedRobot != null) {
			PropsManager.getInstance().placeItem((byte) 1, this.selectedRobot);
			this.selectedRobot = null;
			this.previewButton.setIcon(null);
			this.alignPanel(this.previewButton);
			this.statusLabel.setText(Messages.translate("TouchRobotUI.103"));
			this.statusLabel.setTextColor(16777215);
		}
	}

	/**
	 * Shows every bag item of the given type in a grid above a name label and a description panel.
	 * The mode field is left unchanged. Selecting a cell sends 9293, firing a cell sends 9294, and
	 * the first argument is stored in HireManager.pendingId.
	 */
	public final void openRobotList(final long slotReductions, final byte robotType) {
		this.getLeftButton().setEnabled(false);
		this.getRightButton().setEnabled(false);
		this.setTitle(Messages.translate("TouchRobotUI.79"));
		this.robotListBox = new ItemGrid();
		final int length = PropsManager.getInstance().bagItems.length;
		this.robotType = robotType;
		int count = 0;
		// The first pass counts the matches so that the array is exactly as long as the number of
		// matching items.
		for (int i = 0; i < length; ++i) {
			if (PropsManager.getInstance().bagItems[i] != null && PropsManager.getInstance().bagItems[i].getType() == robotType) {
				++count;
			}
		}
		final PropsBase[] robots = new PropsBase[count];
		int filled = 0;
		// filled advances only on a match, so the array keeps bag order with no gaps.
		for (int j = 0; j < length; ++j) {
			int next = filled;
			if (PropsManager.getInstance().bagItems[j] != null && PropsManager.getInstance().bagItems[j].getType() == robotType) {
				next = filled + 1;
				robots[filled] = PropsManager.getInstance().bagItems[j];
			}
			filled = next;
		}
		HireManager.getInstance().pendingId = slotReductions;
		this.robotListBox.setItems(robots);
		this.robotListBox.setCursorCell((byte) 1, (byte) 4);
		this.robotListBox.setSelectActionId(9293);
		this.robotListBox.setFireActionId(9294);
		this.robotListBox.setComponentId(50005);
		this.robotListBox.setListener(this);
		final ComponentContainer listPanel = new ComponentContainer();
		listPanel.setContainerHandler(new BorderLayout());
		listPanel.addChildAt(this.robotListBox, -1, "CENTER");
		final Frame margin = new Frame(2, 1, 1, 1);
		listPanel.setBorder(margin);
		this.contentPanel.removeAllChildren();
		this.contentPanel.addChildAt(listPanel, -1, "NORTH");
		(this.robotNameLabel = new IconLabel()).setText(Messages.translate("TouchRobotUI.80"));
		this.robotNameLabel.setActive(false);
		this.robotNameLabel.setComponentId(50009);
		final ComponentContainer namePanel = new ComponentContainer();
		final GridLayout nameLayout = new GridLayout();
		nameLayout.enableStretch();
		nameLayout.setHorizontalGap((byte) 0);
		nameLayout.enableCentering();
		namePanel.setContainerHandler(nameLayout);
		namePanel.setComponentId(50007);
		namePanel.addChildAt(this.robotNameLabel, -1, null);
		final LineBorder border = new LineBorder(0);
		border.setFilled(false);
		border.setBounds(5, 15, 5, 15);
		namePanel.setBorder(border);
		final ComponentContainer detailPanel = new ComponentContainer();
		detailPanel.setContainerHandler(new BorderLayout());
		detailPanel.setBorder(margin);
		(this.robotPreview = new PagedListPanel()).setBorder(new Frame(8, 6, 6, 6));
		this.robotPreview.getListView().setText(Messages.translate("TouchRobotUI.81"));
		final ComponentContainer previewPanel = new ComponentContainer();
		previewPanel.setContainerHandler(new BorderLayout());
		previewPanel.addChildAt(this.robotPreview, -1, "CENTER");
		previewPanel.setBorder(new Frame(3, 0, 0, 0));
		detailPanel.addChildAt(namePanel, -1, "NORTH");
		detailPanel.addChildAt(previewPanel, -1, "CENTER");
		this.contentPanel.addChildAt(detailPanel, -1, "CENTER");
		this.notifyHandler();
		this.reselect();
	}

	/**
	 * Writes the skill into the slot named by selectedSlot, so callers set selectedSlot first;
	 * null skills are ignored. The icon is cropped from the main role's class icon sheet using the
	 * rect filled by skill.sendPacket. If no sheet is found, the skill is stored without an icon.
	 * slotButtons must already be built.
	 */
	public final void setSlotSkill(final UnitStats skill) {
		if (skill == null || this.selectedSlot > this.slotItems.length) {
			return;
		}
		this.slotItems[this.selectedSlot] = skill;
		final GameImage icons = UnitStats.findDefinition(GameSession.getInstance().getMainRole().getClassId());
		if (icons != null) {
			final Rect2 rect = new Rect2();
			skill.sendPacket(rect);
			this.slotButtons[this.selectedSlot].setIcon(icons, rect.x, rect.y, rect.width, rect.height);
		}
	}

	/**
	 * Part of PropsListener; this dialog does nothing with rank-list loads.
	 */
	@Override
	public final void onRankListLoaded(final PropsBase item) {
	}

	@Override
	public final void onPropUseResult(final PropsBase item, final short resultCode, final int extra) {
	}

	/**
	 * Handles four message ids, reading each field in the order of the server layout. 3304 defines
	 * the list entries, 3303 sets their counts and flags and builds the list view, 3302 reports
	 * one entry's change, and 3306 updates one count after a success.
	 */
	public final void handlePacket(final Message2 packet) {
		final int id = packet.getMsgId();
		if (id == 3303) {
			// Every field is read even when indexOf returns -1, so the read position stays in step
			// with the following entries.
			for (byte count = packet.readByte(), b = 0; b < count; ++b) {
				final int slotId = packet.readInt();
				final byte slotCount = packet.readByte();
				final boolean flag = packet.readBoolean();
				final int index = this.indexOf(slotId);
				if (index != -1) {
					this.slotCounts[index] = slotCount;
					this.slotFlags[index] = flag;
				}
			}
			(this.pageList = new ToolBar((byte) 0)).addHeaderItem(Messages.translate("TouchRobotUI.21"));
			this.pageList.addHeaderItem(Messages.translate("TouchRobotUI.22"));
			this.pageList.addHeaderItem(Messages.translate("TouchRobotUI.23"));
			this.contentPanel.removeAllChildren();
			final ComponentContainer listPanel = new ComponentContainer();
			listPanel.setContainerHandler(new BorderLayout());
			listPanel.addChildAt(this.pageList, -1, "CENTER");
			final IconLabel nextButton = new IconLabel();
			nextButton.setActive(false);
			// Both pager buttons come back to onEngineEvent: 1009 moves to the next page and 1010
			// to the previous one.
			nextButton.setActionId(1009);
			final IconLabel prevButton = new IconLabel();
			prevButton.setActive(false);
			prevButton.setActionId(1010);
			nextButton.setListener(this);
			prevButton.setListener(this);
			if (GongTouchUI.iconSheet == null) {
				GongTouchUI.iconSheet = ResourceManager.getInstance().getImage(-765961268);
			}
			prevButton.setIconBounds(GongTouchUI.iconSheet, 0, 0, 32, 32);
			prevButton.setStateIcon((byte) 3, GongTouchUI.iconSheet, 32, 0, 32, 32);
			nextButton.setIconFrame(GongTouchUI.iconSheet, 2);
			nextButton.setIconBounds(GongTouchUI.iconSheet, 0, 0, 32, 32);
			nextButton.setStateIcon((byte) 3, GongTouchUI.iconSheet, 32, 0, 32, 32);
			final ComponentContainer pagerRow = new ComponentContainer();
			pagerRow.setBorder(new Frame(1, 0, 0, 0));
			final FlowLayout pagerLayout = new FlowLayout();
			pagerLayout.setAlignment(0);
			pagerLayout.setGap(10);
			pagerRow.setContainerHandler(pagerLayout);
			(this.pageLabel = new IconLabel()).setTextColor(1048575);
			this.pageLabel.setActive(false);
			this.pageLabel.setText("1/1");
			pagerRow.addChildAt(prevButton, -1, null);
			pagerRow.addChildAt(this.pageLabel, -1, null);
			pagerRow.addChildAt(nextButton, -1, null);
			listPanel.addChildAt(pagerRow, -1, "SOUTH");
			this.contentPanel.addChildAt(listPanel, -1, "CENTER");
			// On the first build pageSize is still 0, so nothing is drawn until onDismiss measures
			// the visible rows.
			this.refreshSlots();
			this.notifyHandler();
			this.reselect();
		} else if (id == 3302) {
			// The boolean marks success; on failure the rest of the message is a string shown in a
			// dialog.
			if (packet.readBoolean()) {
				final int slotId = packet.readInt();
				final byte slotCount = packet.readByte();
				final int index = this.indexOf(slotId);
				if (index != -1) {
					ItemTooltipHelper.sendChatMessage(String.valueOf(this.slotNames[index]) + Messages.translate("TouchRobotUI.31"));
					this.slotCounts[index] = slotCount;
					this.slotFlags[index] = false;
				}
				// The list is redrawn only while the dialog is showing, because the message can
				// arrive after the dialog has closed.
				if (this.isShowing()) {
					this.refreshSlots();
				}
			} else {
				ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.32"), packet.readString());
			}
		} else if (id == 3304) {
			// All nine arrays are replaced with the new count, so counts and flags from earlier
			// 3303 messages are lost until the next one arrives.
			final byte count = packet.readByte();
			this.slotIds = new int[count];
			this.slotMaxima = new byte[count];
			this.slotCounts = new byte[count];
			this.slotLevels = new byte[count];
			this.slotX = new short[count];
			this.slotY = new short[count];
			this.slotZ = new short[count];
			this.slotNames = new String[count];
			this.slotFlags = new boolean[count];
			for (int k = 0; k < count; ++k) {
				this.slotIds[k] = packet.readInt();
				this.slotNames[k] = packet.readString();
				this.slotMaxima[k] = packet.readByte();
				this.slotLevels[k] = packet.readByte();
				this.slotX[k] = packet.readShort();
				this.slotY[k] = packet.readShort();
				this.slotZ[k] = packet.readShort();
			}
			// After the entries are stored, the main panel request is sent, as setMode 3 does once
			// slotIds is non-null.
			FunctionCenter.getInstance();
			FunctionCenter.sendOpenMainPanel();
		} else if (id == 3306) {
			if (packet.readBoolean()) {
				final int slotId = packet.readInt();
				final byte slotCount = packet.readByte();
				final int index = this.indexOf(slotId);
				if (index != -1) {
					this.slotCounts[index] = slotCount;
				}
				this.refreshSlots();
				ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.33"), Messages.translate("TouchRobotUI.34"));
			} else {
				ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.35"), packet.readString());
			}
		}
	}

	@Override
	public final void onPropText(final String text, final byte code) {
	}

	@Override
	public final void onEquipmentBound(final String msg, final EquipmentProps equipment, final byte status) {
	}

	@Override
	public final void onPropCode(final short code) {
	}

	/**
	 * Stores the result of the request sent by action 10129. If the timer has not reached 100 yet,
	 * the result waits in these fields until execute calls finishProgress.
	 */
	@Override
	public final void onPropNotice(final boolean pendingFlag, final String pendingMessage) {
		this.pendingFlag = pendingFlag;
		this.pendingMessage = pendingMessage;
		this.finishProgress();
	}

	/**
	 * Switches the content to a three-column list; a non-null array is passed to setItems in the
	 * same way refreshSlots passes one row.
	 */
	public final void showMessage(final String[] array) {
		this.setTitle(Messages.translate("TouchRobotUI.84"));
		final ToolBar list = new ToolBar((byte) 0);
		list.addHeaderItem(Messages.translate("TouchRobotUI.85"));
		list.addHeaderItem(Messages.translate("TouchRobotUI.86"));
		list.addHeaderItem(Messages.translate("TouchRobotUI.87"));
		if (array != null) {
			list.setItems(array, null);
		}
		this.contentPanel.removeAllChildren();
		this.contentPanel.addChildAt(list, -1, "CENTER");
		this.notifyHandler();
		this.reselect();
	}

	/**
	 * Reacts only to this dialog's own timer. Each run adds 3 and updates the bar; it returns true
	 * while the count is 100 or less, and false when the count passes 100 (finishProgress is
	 * called) or when the task belongs to someone else.
	 */
	@Override
	public final boolean execute(final StateHolder task) {
		boolean b = false;
		if (task == this.progressTimer) {
			this.progressTicks += 3;
			if (this.progressTicks > 100) {
				this.finishProgress();
			} else {
				if (this.progressBar != null) {
					this.progressBar.setProgress(this.progressTicks, 100);
				}
				b = true;
			}
		}
		return b;
	}

	/**
	 * The superclass handler always runs first. Its result is returned only for the branches that
	 * assign it to b; every other branch reports true.
	 */
	@Override
	public final boolean onEngineEvent(final Object source, final int actionId) {
		boolean b = true;
		final boolean onEngineEvent = super.onEngineEvent(source, actionId);
		// Combo indices are stored as they are (0 to 2 for heal and mana), and a toggle counts as
		// on when its button holds an icon. In manual mode the choice combos default to 0 if the
		// grid was never built, and each filled slot is added to the AutoPlayer row that matches
		// its index range.
		if (actionId == TouchRobotUI.ACTION_SAVE) {
			final AutoPlayer settings = GameState.getGameState().getActionHandler();
			settings.setHealthThreshold((byte) this.healCombo.getSelectedIndex());
			settings.setManaThreshold((byte) this.manaCombo.getSelectedIndex());
			settings.setUseCharm(this.secondToggleButton.getIcon() != null);
			settings.setSafeMode(this.firstToggleButton.getIcon() != null);
			if (this.enableCombo.getSelectedIndex() == 1) {
				settings.setSmartMode(false);
				settings.setBuffHpPercent((byte) ((this.choiceComboB == null) ? 0 : this.choiceComboB.getSelectedIndex()));
				settings.setKillHpPercent((byte) ((this.choiceComboA == null) ? 0 : this.choiceComboA.getSelectedIndex()));
				settings.setMinPresentTargets((byte) ((this.choiceComboC == null) ? 0 : this.choiceComboC.getSelectedIndex()));
				settings.setMinBuffCount((byte) ((this.choiceComboD == null) ? 0 : this.choiceComboD.getSelectedIndex()));
				// The AutoPlayer row lists are cleared when the grid loads them, so adding the
				// current slots here does not repeat entries that were loaded.
				if (this.slotItems != null) {
					for (int length = this.slotItems.length, i = 0; i < length; ++i) {
						if (i < 4) {
							if (this.slotItems[i] != null) {
								settings.addItemOne(this.slotItems[i]);
							}
						} else if (i >= 4 && i < 7) {
							if (this.slotItems[i] != null) {
								settings.addItemTwo(this.slotItems[i]);
							}
						} else if (i >= 7 && i < 11) {
							if (this.slotItems[i] != null) {
								settings.addItemThree(this.slotItems[i]);
							}
						} else if (i >= 11 && this.slotItems[i] != null) {
							settings.addItemFour(this.slotItems[i]);
						}
					}
				}
			} else {
				settings.setSmartMode(true);
			}
			// The values are read before dismiss, because dismiss in mode 0 sets all these widgets
			// to null.
			this.dismiss();
			settings.save();
		} else if (actionId == TouchRobotUI.ACTION_REMOVE) {
			// Empties the slot chosen from the kind 4 menu, in both the data and the button.
			this.slotItems[this.selectedSlot] = null;
			this.slotButtons[this.selectedSlot].setIcon(null);
		} else if (actionId == 103) {
			if (this.mode == 0 && this.slotsBuilt) {
				this.getNextArrow().setComponentId(425);
				this.showMainPanel();
			} else if (this.mode != 2 || this.progressTicks == 0) {
				this.dismiss();
			}
		} else if (actionId == 50002) {
			if (source == this.enableCombo) {
				if (this.enableCombo.getSelectedIndex() == 1) {
					if (this.slotPanel == null) {
						(this.slotPanel = new ComponentContainer()).setContainerHandler(new BorderLayout());
						this.slotPanel.setBorder(new Frame(6, 8, 4, 8));
						// Fourteen buttons in rows of 4, 3, 4 and 3; each row's buttons start at
						// the flat index equal to the sum of the earlier row sizes.
						this.slotButtons = new IconLabel[14];
						final ComponentContainer rowsPanel = new ComponentContainer();
						final GridLayout rowsLayout = new GridLayout(1, 0);
						rowsLayout.setVerticalGap((byte) 5);
						rowsPanel.setContainerHandler(rowsLayout);
						rowsPanel.setBorder(new Frame(2, 5, 2, 5));
						final FlowLayout rowLayout = new FlowLayout();
						rowLayout.setGap(4);
						final ShortPoint size = new ShortPoint(32, 32);
						final LineBorder border = new LineBorder(2587299);
						final ComponentContainer rowOne = new ComponentContainer();
						rowOne.setContainerHandler(rowLayout);
						final IconLabel rowOneLabel = new IconLabel(Messages.translate("TouchRobotUI.51"));
						rowOneLabel.setComponentId(50018);
						rowOne.addChildAt(rowOneLabel, -1, null);
						for (int l = 0; l < 4; ++l) {
							this.slotButtons[l] = new IconLabel();
							this.slotButtons[l].fillPreferredSize(size);
							this.slotButtons[l].setBorder(border);
							this.slotButtons[l].setActionId(TouchRobotUI.ACTION_SLOT_ROW_ONE + l);
							rowOne.addChildAt(this.slotButtons[l], -1, null);
						}
						rowsPanel.addChildAt(rowOne, -1, null);
						final ComponentContainer rowTwo = new ComponentContainer();
						rowTwo.setContainerHandler(rowLayout);
						final IconLabel rowTwoLabel = new IconLabel(Messages.translate("TouchRobotUI.52"));
						rowTwoLabel.setComponentId(50018);
						rowTwo.addChildAt(rowTwoLabel, -1, null);
						for (int n2 = 0; n2 < 3; ++n2) {
							this.slotButtons[n2 + 4] = new IconLabel();
							this.slotButtons[n2 + 4].fillPreferredSize(size);
							this.slotButtons[n2 + 4].setBorder(border);
							this.slotButtons[n2 + 4].setActionId(TouchRobotUI.ACTION_SLOT_ROW_TWO + n2);
							rowTwo.addChildAt(this.slotButtons[n2 + 4], -1, null);
						}
						rowsPanel.addChildAt(rowTwo, -1, null);
						final ComponentContainer rowThree = new ComponentContainer();
						rowThree.setContainerHandler(rowLayout);
						final IconLabel rowThreeLabel = new IconLabel(Messages.translate("TouchRobotUI.53"));
						rowThreeLabel.setComponentId(50018);
						rowThree.addChildAt(rowThreeLabel, -1, null);
						for (int n3 = 0; n3 < 4; ++n3) {
							this.slotButtons[n3 + 7] = new IconLabel();
							this.slotButtons[n3 + 7].fillPreferredSize(size);
							this.slotButtons[n3 + 7].setBorder(border);
							this.slotButtons[n3 + 7].setActionId(TouchRobotUI.ACTION_SLOT_ROW_THREE + n3);
							rowThree.addChildAt(this.slotButtons[n3 + 7], -1, null);
						}
						rowsPanel.addChildAt(rowThree, -1, null);
						final ComponentContainer rowFour = new ComponentContainer();
						rowFour.setContainerHandler(rowLayout);
						final IconLabel rowFourLabel = new IconLabel(Messages.translate("TouchRobotUI.54"));
						rowFourLabel.setComponentId(50018);
						rowFour.addChildAt(rowFourLabel, -1, null);
						for (int n4 = 0; n4 < 3; ++n4) {
							this.slotButtons[n4 + 11] = new IconLabel();
							this.slotButtons[n4 + 11].fillPreferredSize(size);
							this.slotButtons[n4 + 11].setBorder(border);
							this.slotButtons[n4 + 11].setActionId(TouchRobotUI.ACTION_SLOT_ROW_FOUR + n4);
							rowFour.addChildAt(this.slotButtons[n4 + 11], -1, null);
						}
						rowsPanel.addChildAt(rowFour, -1, null);
						final ComponentContainer choiceRowOne = new ComponentContainer();
						choiceRowOne.setContainerHandler(rowLayout);
						final IconLabel choiceLabelA = new IconLabel(Messages.translate("TouchRobotUI.55"));
						choiceLabelA.setComponentId(50018);
						choiceRowOne.addChildAt(choiceLabelA, -1, null);
						(this.choiceComboA = new DropdownBox()).addItem(Messages.translate("TouchRobotUI.56"));
						this.choiceComboA.addItem(Messages.translate("TouchRobotUI.57"));
						this.choiceComboA.addItem(Messages.translate("TouchRobotUI.58"));
						this.choiceComboA.addItem(Messages.translate("TouchRobotUI.59"));
						this.choiceComboA.selectIndex(0);
						choiceRowOne.addChildAt(this.choiceComboA, -1, null);
						final IconLabel choiceLabelB = new IconLabel(Messages.translate("TouchRobotUI.60"));
						choiceLabelB.setComponentId(50018);
						choiceRowOne.addChildAt(choiceLabelB, -1, null);
						(this.choiceComboB = new DropdownBox()).addItem(Messages.translate("TouchRobotUI.61"));
						this.choiceComboB.addItem(Messages.translate("TouchRobotUI.62"));
						this.choiceComboB.addItem(Messages.translate("TouchRobotUI.63"));
						this.choiceComboB.addItem(Messages.translate("TouchRobotUI.64"));
						this.choiceComboB.selectIndex(0);
						choiceRowOne.addChildAt(this.choiceComboB, -1, null);
						rowsPanel.addChildAt(choiceRowOne, -1, null);
						final ComponentContainer choiceRowTwo = new ComponentContainer();
						choiceRowTwo.setContainerHandler(rowLayout);
						final IconLabel choiceLabelC = new IconLabel(Messages.translate("TouchRobotUI.65"));
						choiceLabelC.setComponentId(50018);
						choiceRowTwo.addChildAt(choiceLabelC, -1, null);
						(this.choiceComboC = new DropdownBox()).addItem(Messages.translate("TouchRobotUI.66"));
						this.choiceComboC.addItem(Messages.translate("TouchRobotUI.67"));
						this.choiceComboC.addItem(Messages.translate("TouchRobotUI.68"));
						this.choiceComboC.addItem(Messages.translate("TouchRobotUI.69"));
						this.choiceComboC.selectIndex(0);
						choiceRowTwo.addChildAt(this.choiceComboC, -1, null);
						final IconLabel choiceLabelD = new IconLabel(Messages.translate("TouchRobotUI.70"));
						choiceLabelD.setComponentId(50018);
						choiceRowTwo.addChildAt(choiceLabelD, -1, null);
						(this.choiceComboD = new DropdownBox()).addItem(Messages.translate("TouchRobotUI.71"));
						this.choiceComboD.addItem(Messages.translate("TouchRobotUI.72"));
						this.choiceComboD.addItem(Messages.translate("TouchRobotUI.73"));
						this.choiceComboD.selectIndex(0);
						choiceRowTwo.addChildAt(this.choiceComboD, -1, null);
						rowsPanel.addChildAt(choiceRowTwo, -1, null);
						this.slotPanel.addChildAt(rowsPanel, -1, "CENTER");
						// Created after the buttons because setSlotSkill writes to both arrays.
						this.slotItems = new UnitStats[14];
						if (this.slotButtons != null && this.slotItems != null) {
							final ObjectList rowOneSkills = GameState.getGameState().getActionHandler().getItemsOne();
							if (rowOneSkills != null) {
								// Entry i of each saved row goes to that row's first slot plus i;
								// for example, entry 2 of row three lands in slot 9. selectedSlot
								// is set before each call because setSlotSkill writes to that
								// slot.
								for (int i = rowOneSkills.size() - 1; i >= 0; --i) {
									this.selectedSlot = (byte) (i + 0);
									this.setSlotSkill((UnitStats) rowOneSkills.get(i));
								}
								rowOneSkills.clear();
							}
							final ObjectList rowTwoSkills = GameState.getGameState().getActionHandler().getItemsTwo();
							if (rowTwoSkills != null) {
								for (int i = rowTwoSkills.size() - 1; i >= 0; --i) {
									this.selectedSlot = (byte) (i + 4);
									this.setSlotSkill((UnitStats) rowTwoSkills.get(i));
								}
								rowTwoSkills.clear();
							}
							final ObjectList rowThreeSkills = GameState.getGameState().getActionHandler().getItemsThree();
							if (rowThreeSkills != null) {
								for (int i = rowThreeSkills.size() - 1; i >= 0; --i) {
									this.selectedSlot = (byte) (i + 7);
									this.setSlotSkill((UnitStats) rowThreeSkills.get(i));
								}
								rowThreeSkills.clear();
							}
							final ObjectList rowFourSkills = GameState.getGameState().getActionHandler().getItemsFour();
							if (rowFourSkills != null) {
								for (int i = rowFourSkills.size() - 1; i >= 0; --i) {
									this.selectedSlot = (byte) (i + 11);
									this.setSlotSkill((UnitStats) rowFourSkills.get(i));
								}
								rowFourSkills.clear();
							}
							// Restored so that the first slot is selected when the user starts
							// picking.
							this.selectedSlot = 0;
						}
					}
					this.slotsBuilt = true;
					this.contentPanel.removeAllChildren();
					this.contentPanel.addChildAt(this.slotPanel, -1, "CENTER");
					this.getLeftButton().setEnabled(true);
					this.getLeftButton().setText(Messages.translate("TouchRobotUI.74"));
				}
				this.getNextArrow().setComponentId(426);
			} else {
				if (this.mode == 3 && this.selectorCombo != null) {
					final byte selection = (byte) this.selectorCombo.getSelectedIndex();
					if (selection != this.selectedIndex) {
						GameState.getGameState();
						GameState.sendSelectSlot(selection);
						this.selectedIndex = selection;
					}
				}
				b = onEngineEvent;
			}
		} else if (actionId == 1122334402) {
			if (this.pageList != null) {
				this.selectedIndex = (byte) (this.pageList.getSelected() + this.pageIndex * this.pageSize);
				this.showMenu((byte) 6);
			}
		} else if (actionId == TouchRobotUI.ACTION_TOGGLE_FIRST) {
			if (this.firstToggleButton.getIcon() != null) {
				this.firstToggleButton.setIcon(null);
				return b;
			}
			this.firstToggleButton.setIcon(this.iconImage);
		} else if (actionId == TouchRobotUI.ACTION_TOGGLE_SECOND) {
			if (this.secondToggleButton.getIcon() != null) {
				this.secondToggleButton.setIcon(null);
				return b;
			}
			this.secondToggleButton.setIcon(this.iconImage);
		} else if (actionId == 100000993) {
			this.refreshDetails();
		} else if (actionId == 10125) {
			HireManager.requestRefresh();
		} else if (actionId == 10124) {
			if (HireManager.getInstance().minDefense == 0) {
				ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.111"), Messages.translate("TouchRobotUI.112"));
				return b;
			}
			if (this.dialog == null) {
				this.dialog = new PopupPanel();
				this.dialog.setContainerHandler(new BorderLayout());
				this.dialog.setComponentId(50007);
				this.dialog.setModal(true);
				final ComponentContainer header = new ComponentContainer();
				header.setContainerHandler(new BorderLayout());
				final IconLabel titleLabel = new IconLabel();
				titleLabel.setComponentId(50018);
				titleLabel.setHAlign(4);
				titleLabel.setText(Messages.translate("TouchRobotUI.127"));
				final IconLabel closeButton = new IconLabel();
				closeButton.setActionId(10128);
				closeButton.setListener(this);
				closeButton.setComponentId(50018);
				closeButton.setComponentId(70000);
				header.addChildAt(closeButton, -1, "EAST");
				header.addChildAt(titleLabel, -1, "CENTER");
				header.setBorder(new Frame(0, 0, 4, 0));
				this.dialog.addChildAt(header, -1, "NORTH");
				(this.dialogPanel = new PagedListPanel()).setAllOverlays((TipRenderer) null);
				this.dialogPanel.getListView().setActive(false);
				this.dialogPanel.getListView().setAllOverlays((TipRenderer) null);
				final LineBorder border = new LineBorder(386796);
				border.setTopVisible(false);
				border.setBottomVisible(false);
				border.setBounds(2, 2, 2, 2);
				this.dialogPanel.setBorder(border);
				this.dialog.addChildAt(this.dialogPanel, -1, "CENTER");
				final int width = GameEngine.getInstance().getWidth() - 10;
				final int height = GameEngine.getInstance().getHeight() - 40;
				this.dialog.setSize(width, height);
				final ComponentContainer footer = new ComponentContainer();
				final FlowLayout footerLayout = new FlowLayout();
				footerLayout.setAlignment(0);
				footerLayout.setGap(4);
				footer.setContainerHandler(footerLayout);
				footer.setBorder(new Frame(2, 0, 2, 0));
				this.dialog.addChildAt(footer, -1, "SOUTH");
				final IconLabel confirmButton = new IconLabel(Messages.translate("TouchRobotUI.128"));
				confirmButton.setComponentId(423);
				confirmButton.setListener(this);
				confirmButton.setActionId(10127);
				footer.addChildAt(confirmButton, -1, null);
			}
			if (this.dialogPanel != null) {
				this.dialogPanel.getListView().setText(HireManager.getInstance().getSlotSummary());
			}
			this.dialog.reselect();
		} else if (actionId == 10127) {
			HireManager.getInstance();
			HireManager.requestRefresh();
			this.hideDialog();
		} else if (actionId == 10128) {
			this.hideDialog();
		} else if (actionId == 9293) {
			if (this.robotListBox != null) {
				if (this.robotListBox.getSelectedItem() == null) {
					this.robotNameLabel.setText(Messages.translate("TouchRobotUI.82"));
					this.robotPreview.getListView().setText(Messages.translate("TouchRobotUI.83"));
					return b;
				}
				final PropsBase selected = this.robotListBox.getSelectedItem();
				this.robotNameLabel.setText(selected.getName());
				this.robotPreview.getListView().setText(selected.getDescription());
			}
		} else if (actionId == 9294) {
			if (this.robotListBox.getSelectedItem() != null) {
				this.showMenu((byte) 3);
			}
		} else if (actionId == 10126) {
			if (this.robotListBox.getSelectedItem() != null) {
				if (this.robotType != 22 && this.robotType != 23 && this.robotType != 24) {
					HireManager.getInstance().requestRenew(this.robotListBox.getSelectedItem().getCreateTime());
				} else {
					HireManager.getInstance().requestTransfer(this.robotListBox.getSelectedItem().getCreateTime());
				}
				this.dismiss();
			}
		} else if (actionId == 22) {
			if (this.progressTicks == 0) {
				if (this.selectedRobot == null) {
					setRobotsEnabled(false);
					PropsUI.getInstance().addListener(this);
				} else {
					this.showMenu((byte) 5);
				}
			}
		} else if (actionId == 24) {
			this.clearSelection();
		} else if (actionId == 25) {
			if (this.selectedRobot != null && this.progressTicks == 0) {
				ItemTooltipHelper.openWindow(Messages.translate("TouchRobotUI.113"), Messages.translate("TouchRobotUI.114"),
				    Messages.translate("TouchRobotUI.115"), 10129, Messages.translate("TouchRobotUI.116"), 10012456, this);
			}
		} else if (actionId == 10129) {
			PropsManager.getInstance();
			PropsManager.sendPlayerRequest(this.selectedRobot.getCreateTime());
			if (this.progressTimer == null) {
				(this.progressTimer = new StateHolder()).setOwner(this);
			}
			this.progressTicks = 0;
			this.progressTimer.priority = 40;
			TaskQueue.getGameQueue().submit(this.progressTimer);
			b = onEngineEvent;
		} else if (actionId == 28) {
			setRobotsEnabled(false);
			PropsUI.getInstance().addListener(this);
			b = onEngineEvent;
		} else if (actionId == 26) {
			PropsUI.getInstance().showItemInfo();
		} else if (actionId == 27) {
			if (PropsUI.getInstance().getSelectedItem() != null) {
				final PropsBase picked = PropsUI.getInstance().getSelectedItem();
				if (picked.getType() != 1) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.90"), Messages.translate("TouchRobotUI.91"));
				} else if (picked.getType() != 1) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.92"), Messages.translate("TouchRobotUI.93"));
				} else if (picked.hasFlag((byte) 15)) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.94"), Messages.translate("TouchRobotUI.95"));
				} else if (picked.getReserve() < 20) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.96"),
					    Messages.translate("TouchRobotUI.97"));
				} else if (picked.getRankIndex() < 2) {
					ItemTooltipHelper.openOkDialog(
					    Messages.translate("TouchRobotUI.98"),
					    Messages.translate("TouchRobotUI.99"));
				} else {
					if (this.selectedRobot != null) {
						PropsManager.getInstance().placeItem((byte) 1, this.selectedRobot);
					}
					PropsManager.getInstance().removeItem(picked.getCreateTime());
					this.selectedRobot = picked;
					ItemTooltipHelper.applyEffect(this.previewButton, picked, (byte) -2);
					// The cast relies on the type 1 check earlier in this chain.
					final EquipmentProps equipment = (EquipmentProps) picked;
					String s = equipment.getName();
					// A grade above 0 is appended in parentheses; for example, grade 3 gives the
					// name followed by "(3)".
					if (equipment.getEquipGrade() > 0) {
						s = new StringBuffer(String.valueOf(s)).append("(").append(equipment.getEquipGrade()).append(")").toString();
					}
					this.statusLabel.setText(s);
					this.statusLabel.setTextColor(picked.getRankColor());
					this.detailLabel.getListView().setText(Messages.translate("TouchRobotUI.102"));
				}
				// The picker closes whether or not the item was accepted.
				PropsUI.getInstance().dismiss();
			}
		} else if (actionId == 23) {
			if (this.selectedRobot != null) {
				boolean locked = false;
				// An item carrying flag 1 only opens an information window and is not passed to
				// useOrPlace.
				if (this.selectedRobot.hasFlag((byte) 1)) {
					ItemTooltipHelper.openWindow(Messages.translate("TouchRobotUI.108"), Messages.translate("TouchRobotUI.109"),
					    Messages.translate("TouchRobotUI.110"), 0, null, true);
					locked = true;
				}
				if (!locked) {
					PropsManager.getInstance().useOrPlace(this.selectedRobot);
				}
			}
		} else if (actionId == TouchRobotUI.ACTION_CLEAR) {
			this.updateTabs(true);
		} else if (actionId == TouchRobotUI.ACTION_INFO) {
			if (this.selectedSlot > this.slotItems.length && this.slotItems[this.selectedSlot] != null) {
				return b;
			}
			// Shows the icon name of the selected slot's skill in a dialog.
			ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.75"), this.slotItems[this.selectedSlot].getIconName());
		} else if (actionId >= TouchRobotUI.ACTION_SLOT_ROW_ONE && actionId < TouchRobotUI.ACTION_SLOT_ROW_ONE + 4) {
			this.selectedSlot = (byte) (actionId - TouchRobotUI.ACTION_SLOT_ROW_ONE);
			this.updateTabs(false);
		} else if (actionId >= TouchRobotUI.ACTION_SLOT_ROW_TWO && actionId < TouchRobotUI.ACTION_SLOT_ROW_TWO + 3) {
			this.selectedSlot = (byte) (actionId - TouchRobotUI.ACTION_SLOT_ROW_TWO + 4);
			this.updateTabs(false);
		} else if (actionId >= TouchRobotUI.ACTION_SLOT_ROW_THREE && actionId < TouchRobotUI.ACTION_SLOT_ROW_THREE + 4) {
			this.selectedSlot = (byte) (actionId - TouchRobotUI.ACTION_SLOT_ROW_THREE + 4 + 3);
			this.updateTabs(false);
		} else if (actionId >= TouchRobotUI.ACTION_SLOT_ROW_FOUR && actionId < TouchRobotUI.ACTION_SLOT_ROW_FOUR + 3) {
			this.selectedSlot = (byte) (actionId - TouchRobotUI.ACTION_SLOT_ROW_FOUR + 4 + 3 + 4);
			this.updateTabs(false);
		} else if (actionId == 100) {
			if (this.previewButton != null && this.mode == 2) {
				this.previewButton.fireAction();
			} else if (this.mode == 3) {
				if (this.pageList != null && this.slotIds != null && this.slotIds.length != 0) {
					this.onEngineEvent((Object) null, 1122334402);
				}
			} else if (this.mode == 0) {
				this.getNextArrow().setComponentId(425);
				this.getLeftButton().setEnabled(false);
				this.showMainPanel();
			}
			b = onEngineEvent;
		} else if (actionId == 101) {
			if (this.previewButton != null && this.mode == 2) {
				this.onEngineEvent((Object) null, 25);
			}
		} else if (actionId == 1005) {
			// The 1005 to 1008 actions check selectedIndex against slotIds first, because the
			// index may come from a list that has since been rebuilt.
			if (this.pageList != null && this.slotIds != null && this.selectedIndex < this.slotIds.length) {
				GameState.getGameState();
				GameState.sendSelectIndex(this.slotIds[this.selectedIndex]);
			}
		} else if (actionId == 1006) {
			// Closes the dialog first and then moves to the entry's stored coordinates. Action
			// 1007 moves towards them and leaves the dialog open.
			if (this.pageList != null && this.slotIds != null && this.selectedIndex < this.slotIds.length) {
				this.dismiss();
				FunctionCenter.getInstance().tryMoveToPosition(this.slotX[this.selectedIndex], this.slotY[this.selectedIndex], this.slotZ[this.selectedIndex]);
			}
		} else if (actionId == 1007) {
			if (this.pageList != null && this.slotIds != null && this.selectedIndex < this.slotIds.length) {
				FunctionCenter.getInstance().moveTowardsPosition(this.slotX[this.selectedIndex], this.slotY[this.selectedIndex], this.slotZ[this.selectedIndex]);
			}
		} else if (actionId == 1008) {
			if (this.pageList != null && this.slotIds != null && this.selectedIndex < this.slotIds.length) {
				FunctionCenter.getInstance();
				FunctionCenter.sendPanelOpen(this.slotIds[this.selectedIndex]);
			}
		} else if (actionId == 1009) {
			if (++this.pageIndex < this.pageCount) {
				this.refreshSlots();
			} else {
				--this.pageIndex;
			}
		} else if (actionId == 1010) {
			if (--this.pageIndex >= 0) {
				this.refreshSlots();
			} else {
				++this.pageIndex;
			}
		} else if (actionId == 1011) {
			ItemTooltipHelper.openWindow(Messages.translate("TouchRobotUI.117"), Messages.translate("TouchRobotUI.118"),
			    Messages.translate("TouchRobotUI.119"), 1012, Messages.translate("TouchRobotUI.120"), 1013, this);
		} else if (actionId == 1012) {
			if (this.selectedIndex < this.slotIds.length) {
				if (this.slotMaxima[this.selectedIndex] == 0) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.121"), Messages.translate("TouchRobotUI.122"));
					return b;
				}
				if (this.slotCounts[this.selectedIndex] != this.slotMaxima[this.selectedIndex]) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.123"), Messages.translate("TouchRobotUI.124"));
					return b;
				}
				if (PropsManager.countById((short) 613, PropsManager.getInstance().bagItems) == 0 && !GameState.getGameState().getUnionManager().isVip()) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRobotUI.125"), Messages.translate("TouchRobotUI.126"));
					return b;
				}
				FunctionCenter.getInstance();
				FunctionCenter.sendPanelClose(this.slotIds[this.selectedIndex]);
			}
		} else {
			b = onEngineEvent;
		}
		return b;
	}

	/**
	 * In mode 3 this runs the first time after the list exists. It measures how many rows the list
	 * shows and sets pageCount to the rounded-up quotient; for example, 7 entries with 5 visible
	 * rows give 1 + 1 = 2 pages. Once pageSize is non-zero it does not run again.
	 */
	@Override
	public final void onDismiss() {
		super.onDismiss();
		if (this.mode == 3 && this.pageList != null && this.pageSize == 0) {
			this.pageSize = (byte) this.pageList.getVisibleRowCount();
			if (this.slotIds != null && this.pageSize != 0) {
				this.pageCount = (byte) (this.slotIds.length / this.pageSize);
				final byte pageCount = this.pageCount;
				int extra;
				if (this.slotIds.length % this.pageSize != 0) {
					extra = 1;
				} else {
					extra = 0;
				}
				this.pageCount = (byte) (pageCount + extra);
			}
			this.refreshSlots();
		}
	}

	/**
	 * Stores the mode and disables both soft keys, then builds or reuses that mode's screen. Each
	 * case enables only the soft keys it needs. Modes 0, 1 and 2 end with notifyHandler and
	 * reselect.
	 */
	public final void setMode(final byte mode) {
		this.mode = mode;
		this.getLeftButton().setEnabled(false);
		this.getRightButton().setEnabled(false);
		switch (mode) {
		case 0: {
			this.setTitle(Messages.translate("TouchRobotUI.0"));
			this.showMainPanel();
			break;
		}
		case 1: {
			this.setTitle(Messages.translate("TouchRobotUI.1"));
			(this.robotListPanel = GongTouchUI.createDefaultTab()).removeAllChildren();
			if (HireManager.getInstance().ownerName != null) {
				final ComponentContainer hirePanel = new ComponentContainer();
				hirePanel.setContainerHandler(new BorderLayout());
				this.robotDetailPanelA = new PagedListPanel();
				hirePanel.addChildAt(this.robotDetailPanelA, -1, "CENTER");
				final ComponentContainer buttonRow = new ComponentContainer();
				final GridLayout buttonLayout = new GridLayout();
				buttonLayout.setHorizontalGap((byte) 0);
				buttonLayout.setVerticalGap((byte) 3);
				buttonRow.setContainerHandler(buttonLayout);
				final IconLabel logButton = new IconLabel();
				logButton.setText(Messages.translate("TouchRobotUI.76"));
				logButton.setActionId(10124);
				logButton.setComponentId(20032);
				logButton.setActive(false);
				buttonRow.addChildAt(logButton, -1, null);
				buttonRow.setBorder(new Frame(5, 0, 5, 0));
				hirePanel.addChildAt(buttonRow, -1, "SOUTH");
				(this.robotDetailPanelA = new PagedListPanel()).setComponentId(50005);
				this.robotDetailPanelA.setBorder(new Frame(3, 4, 3, 4));
				hirePanel.addChildAt(this.robotDetailPanelA, -1, "CENTER");
				this.robotListPanel.addTabNamed(Messages.translate("TouchRobotUI.77"), hirePanel);
			}
			(this.robotDetailPanelB = new PagedListPanel()).setComponentId(50005);
			this.robotDetailPanelB.setBorder(new Frame(3, 4, 3, 4));
			this.robotListPanel.addTabNamed(Messages.translate("TouchRobotUI.78"), this.robotDetailPanelB);
			this.robotListPanel.setSelectedIndex(0);
			// Fills the text for the tab at index 0 before the panel is shown.
			this.refreshDetails();
			this.contentPanel.removeAllChildren();
			this.contentPanel.setBorder(new Frame(10, 10, 15, 10));
			this.contentPanel.addChildAt(this.robotListPanel, -1, "CENTER");
			break;
		}
		case 2: {
			this.setTitle(Messages.translate("TouchRobotUI.2"));
			// The panel is built once per mode 2 session and reused until dismiss sets it to null.
			if (this.robotPanel == null) {
				(this.robotPanel = new ComponentContainer()).setContainerHandler(new BorderLayout());
				this.robotPanel.setBorder(new Frame(0, 10, 18, 10));
				final ComponentContainer topPanel = new ComponentContainer();
				topPanel.setContainerHandler(new BorderLayout());
				topPanel.setBorder(new Frame(0, 8, 4, 8));
				final IconLabel banner = new IconLabel();
				banner.setComponentId(50018);
				banner.setIcon(ResourceManager.getInstance().getImage(76529760));
				topPanel.addChildAt(banner, -1, "NORTH");
				final ComponentContainer slotRow = new ComponentContainer();
				final FlowLayout slotLayout = new FlowLayout();
				slotLayout.setGap(9);
				slotLayout.setAlignment(0);
				slotLayout.setAlignment(0);
				slotRow.setContainerHandler(slotLayout);
				(this.previewButton = new IconLabel()).setActionId(22);
				this.alignPanel(this.previewButton);
				this.statusLabel = new IconLabel(Messages.translate("TouchRobotUI.88"));
				this.statusLabel.setComponentId(50018);
				slotRow.addChildAt(this.previewButton, -1, "CENTER");
				slotRow.addChildAt(this.statusLabel, -1, "EAST");
				slotRow.setBorder(new Frame(6, 0, 12, 0));
				topPanel.addChildAt(slotRow, -1, "CENTER");
				(this.progressBar = new InfoPanel()).setMode((byte) 2);
				this.progressBar.setProgress(0, 100);
				this.progressBar.reset();
				final LineBorder border = new LineBorder(16711680);
				border.setFilled(false);
				this.progressBar.setBorder(border);
				topPanel.addChildAt(this.progressBar, -1, "SOUTH");
				topPanel.setBorder(new Frame(6, 20, 16, 20));
				(this.detailLabel = new PagedListPanel()).setComponentId(50016);
				this.detailLabel.getListView().setText(Messages.translate("TouchRobotUI.89"));
				this.detailLabel.getListView().setBorder(new Frame(0, 4, 0, 4));
				this.robotPanel.addChildAt(topPanel, -1, "NORTH");
				this.robotPanel.addChildAt(this.detailLabel, -1, "CENTER");
			}
			this.contentPanel.removeAllChildren();
			this.contentPanel.addChildAt(this.robotPanel, -1, "CENTER");
			// Registered for item callbacks while this screen is open; dismiss in mode 2
			// unregisters it.
			PropsManager.getInstance().addListener(this);
			this.getLeftButton().setEnabled(true);
			this.getLeftButton().setText(Messages.translate("TouchRobotUI.3"));
			this.getRightButton().setEnabled(true);
			this.getRightButton().setText(Messages.translate("TouchRobotUI.4"));
			break;
		}
		case 3: {
			this.setTitle(Messages.translate("TouchRobotUI.5"));
			// Asks FunctionCenter to close or open its main panel depending on whether list data
			// has arrived yet.
			if (this.slotIds == null) {
				FunctionCenter.getInstance();
				FunctionCenter.sendCloseMainPanel();
			} else {
				FunctionCenter.getInstance();
				FunctionCenter.sendOpenMainPanel();
			}
			this.getLeftButton().setEnabled(true);
			this.getLeftButton().setText(Messages.translate("TouchRobotUI.6"));
			// Returns before notifyHandler and reselect; the list is shown later by packet 3303,
			// which calls both.
			return;
		}
		default:
			break;
		}
		this.notifyHandler();
		this.reselect();
	}

	@Override
	public final void onStop() {
	}

	@Override
	public final void onPropTypeChanged(final byte propType) {
	}

	/**
	 * Part of PropsListener; this dialog does nothing with these item events.
	 */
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
	 * With tab 0 selected and a hire owner present, the hire tooltip goes into the first panel; in
	 * every other case the status text goes into the second panel, which is also tab 0 when no
	 * owner exists.
	 */
	public final void refreshDetails() {
		if (this.robotListPanel != null) {
			if (this.robotListPanel.getSelectedIndex() == 0 && HireManager.getInstance().ownerName != null) {
				this.robotDetailPanelA.getListView().setText(HireManager.getInstance().buildTooltip());
			} else {
				this.robotDetailPanelB.getListView().setText(HireManager.getInstance().getStatusText());
			}
		}
	}

	/**
	 * Closes the dialog, then drops the widgets of the current mode so that the next setMode
	 * rebuilds them.
	 */
	@Override
	public final void dismiss() {
		super.dismiss();
		switch (this.mode) {
		// Everything cached for mode 0 is dropped, including the grid and its slot contents, so a
		// reopen reloads the saved skills from the AutoPlayer.
		case 0: {
			this.healCombo = null;
			this.manaCombo = null;
			this.enableCombo = null;
			this.choiceComboA = null;
			this.choiceComboB = null;
			this.choiceComboC = null;
			this.choiceComboD = null;
			this.firstToggleButton = null;
			this.secondToggleButton = null;
			this.iconImage = null;
			this.mainPanel = null;
			this.slotPanel = null;
			this.slotsBuilt = false;
			this.slotItems = null;
			this.slotButtons = null;
			break;
		}
		case 1: {
			this.robotListPanel = null;
			this.robotDetailPanelA = null;
			this.robotDetailPanelB = null;
			this.robotPreview = null;
			this.robotNameLabel = null;
			this.robotListBox = null;
			break;
		}
		case 2: {
			// The selected item goes back to the bag before the widgets are dropped, because
			// clearSelection still uses the preview button and the status label.
			this.clearSelection();
			this.robotPanel = null;
			this.previewButton = null;
			this.progressBar = null;
			this.detailLabel = null;
			PropsUI.getInstance().reset();
			PropsManager.getInstance().removeListener(this);
			this.progressTicks = 0;
			this.pendingFlag = false;
			this.pendingMessage = null;
			// Makes every bag item visible again after the picker filtering done by actions 22 and
			// 28.
			setRobotsEnabled(true);
			break;
		}
		// Only the widgets are dropped; the entry arrays and the measured pageSize are kept for
		// the next mode 3 open.
		case 3: {
			this.pageList = null;
			this.selectorCombo = null;
			this.pageLabel = null;
			this.contentPanel.removeAllChildren();
			break;
		}
		default:
			break;
		}
	}
}
