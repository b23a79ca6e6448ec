/*
 * Drives one shared dialog that works in three screens: mode 0 is a seven-tab character window
 * whose first tab lets the player spread free stat points, and modes 2 and 5 are item transfer
 * screens with a store grid above a bag grid. Buttons, grids and menus all report numeric action
 * ids to onEngineEvent. It handles the ids it owns, passes item, money and password work to
 * handleAction, and forwards what is left to the panel of the selected tab. As a PropsManager
 * listener it refreshes the count labels and grids when the item stores change. Pending stat
 * changes live in allocated and remainingPoints until they are sent as a bitmask message or a
 * reset reloads them from the role. switchMode must run before setPanelType, because it builds the
 * tab frame, and widgets cached on first use stay until dismiss clears those of modes 2 and 5.
 */
package com.melbelix.ui.roleinfo;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsListener;
import com.melbelix.props.PropsManager;
import com.melbelix.client.debug.RookieGuide;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.o.a.menu.ActivityPanel;
import com.melbelix.title.achieve.TitleAchieve;
import com.melbelix.meridian.ui.MeridianPanel;
import com.melbelix.client.debug.skill.SkillPanel;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.TipRenderer;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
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
import com.alveza.util.ShortPoint;

/**
 * Acts as a PropsListener so item store changes reach it, and as a VisibilityListener so that
 * focusing a stat label highlights that stat's row through show.
 */
public final class RoleStatUI extends DialogPanel implements
		PropsListener, VisibilityListener {

	/**
	 * True when the bag grid (rightList) was the last grid to report a selection, false for
	 * leftList; it decides which context menu a fire or 101 event opens.
	 */
	private boolean secondListActive = false;
	/**
	 * Current screen: 0 for the tabbed character window, 2 and 5 for the two item transfer
	 * screens. Only switchMode sets it, for codes other than 25 and 50, and dismiss reads it to
	 * know what to tear down.
	 */
	private byte mode = 0;
	private ComponentContainer rankPanel = null;
	private ComponentContainer itemPanel = null;
	private ComponentContainer statusPanel = null;
	private ComponentContainer detailPanel = null;
	private ComponentContainer shopPanel = null;
	private PagedListPanel statGauge = null;
	private ComponentContainer settingsPanel = null;
	private ComponentContainer guildPanel = null;
	private ComponentContainer armyPanel = null;
	/**
	 * Bit set of tab contents already built, filled by setFlag; bit 0 makes later visits to tab 0
	 * reset points instead of rebuilding.
	 */
	private byte panelFlags = 0;
	/**
	 * Index of the selected tab, equal to the TabbedPanel index; onEngineEvent uses it to choose
	 * which tab panel gets unclaimed events.
	 */
	private byte panelType = 0;
	private MenuBar menuBar = null;
	private WageDisplayHandler selection = null;
	private IconLabel firstOption = null;
	private IconLabel secondOption = null;
	private IconLabel closeButton = null;
	private PagedListPanel infoPanel = null;
	private IconLabel goldLabel = null;
	private IconLabel[] statLabels = null;
	private IconLabel[] arrowButtons = null;
	/**
	 * Points added to each of the four stats since the last reset, in the order strength, agility,
	 * intellect, vitality that refreshStatLabel uses. Entries are clamped at zero, and the array
	 * is only created when tab 0 is first built.
	 */
	private short[] allocated = null;
	/**
	 * Free points not yet placed; resetStatPoints reloads it from the role, so the starting value
	 * only matters before that first reset.
	 */
	private short remainingPoints = 99;
	/**
	 * Counts manual increments made through the arrows since the last reset.
	 */
	private short spentPoints = 99;
	PagedListPanel listPanel = null;
	private ComponentContainer mainPanel = null;
	private ComponentContainer optionsPanel = null;
	private ComponentContainer confirmPanel = null;
	private MultiTapTextField inputField = null;
	private MultiTapTextField inputField2 = null;
	private MultiTapTextField inputField3 = null;
	private OptionDialog dialog = null;
	/**
	 * Which store the transfer screen shows: 2 for warehouseItems with storageMoney, 5 for
	 * equipItems with currentCarry. It is also the destination code when items move from the bag
	 * into that store.
	 */
	private byte subMode = 0;
	/**
	 * Which input the shared OptionDialog is collecting. showInputDialog sets it and handleAction
	 * reads it when OK sends 3402: 0 password, 1 and 2 money amounts, 3 and 4 item amounts.
	 */
	private byte inputMode = 0;
	private ItemGrid leftList = null;
	private ItemGrid rightList = null;
	private IconLabel leftValueLabel = null;
	private IconLabel leftCountLabel = null;
	private IconLabel rightLevelLabel = null;
	private IconLabel rightCountLabel = null;
	private IconLabel nameLabel = null;
	/**
	 * Item the last menu or move action worked on, taken from whichever grid was used; the
	 * inspect, trade and amount handlers read it later, after a popup or dialog has been answered.
	 */
	private PropsBase selectedItem = null;

	/**
	 * Removes the previous-arrow icon and gives contentPanel a BorderLayout, because every screen
	 * below adds its root under CENTER.
	 */
	public RoleStatUI() {
		getPrevArrow().setIcon(null);
		contentPanel.setContainerHandler(new BorderLayout());
	}

	/**
	 * Builds an inactive text button that reports actionId back to this dialog; buildTabs uses it
	 * for the two transfer buttons and the close button.
	 */
	private IconLabel createButton(String label, int actionId) {
		IconLabel btn = new IconLabel();
		btn.setText(label);
		btn.setListener(this);
		btn.setActionId(actionId);
		btn.setBorder(new Frame(3, 17, 3, 17));
		btn.setComponentId(423);
		btn.setActive(false);
		return btn;
	}

	/**
	 * Redraws one stat label as its translated prefix plus the role's current value, adding "+n"
	 * when n points are pending, then redraws the remaining-points label. For example, strength 12
	 * with allocated[0] = 3 shows the prefix, 12, then +3. It needs statLabels, allocated and
	 * goldLabel, which exist only after tab 0 has been built.
	 */
	private void refreshStatLabel(int idx) {
		PlayerUnit role = GameSession.getInstance().getMainRole();
		String baseText = "";
		switch (idx) {
		case 0:
			baseText = Messages.translate("TouchRoleUI.52")
					+ role.getStrength();
			break;
		case 1:
			baseText = Messages.translate("TouchRoleUI.53")
					+ role.getAgility();
			break;
		case 2:
			baseText = Messages.translate("TouchRoleUI.54")
					+ role.getIntellect();
			break;
		case 3:
			baseText = Messages.translate("TouchRoleUI.55")
					+ role.getVitality();
			break;
		default:
			break;
		}
		// Callers pass 0 to 3 only, since idx indexes the four-entry allocated and statLabels
		// arrays.
		if (allocated[idx] > 0) {
			statLabels[idx].setText(baseText + "+" + allocated[idx]);
		} else {
			statLabels[idx].setText(baseText);
		}
		goldLabel.setText(Messages.translate("TouchRoleUI.57")
				+ remainingPoints);
	}

	/**
	 * Enables the dialog's left button from the first argument and the right button from the
	 * second.
	 */
	private void setPanelsEnabled(boolean rightVis, boolean iconVis) {
		getLeftButton().setEnabled(rightVis);
		getRightButton().setEnabled(iconVis);
	}

	/**
	 * Rewrites the four count labels of the transfer screen from PropsManager. The left pair shows
	 * the store's money and used/total slots, the right pair the role's money and the bag's
	 * used/total. Used is length minus empty slots, so 20 slots with 5 empty reads 15/20. It does
	 * nothing until buildListView has created the labels, and nothing while the store's array is
	 * null.
	 */
	private void updateInfoLabels() {
		if (leftCountLabel == null || leftValueLabel == null
				|| rightCountLabel == null || rightLevelLabel == null) {
			return;
		}
		// subMode 2 reads warehouseItems and storageMoney.
		if (subMode == 2) {
			PropsBase[] bagItems = PropsManager.getInstance().warehouseItems;
			if (bagItems != null) {
				leftValueLabel.setText(new StringBuffer()
						.append(PropsManager.getInstance().storageMoney).toString());
				leftCountLabel.setText(new StringBuffer()
						.append(bagItems.length - PropsManager.countEmptySlots(bagItems))
						.append("/").append(bagItems.length).toString());
				rightLevelLabel.setText(new StringBuffer()
						.append(GameSession.getInstance().getMainRole().getMoney()).toString());
				rightCountLabel.setText(new StringBuffer()
						.append(PropsManager.getInstance().bagItems.length
								- PropsManager.countEmptySlots(PropsManager.getInstance().bagItems))
						.append("/")
						.append(PropsManager.getInstance().bagItems.length).toString());
			}
		} else if (subMode == 5) {
			// subMode 5 reads equipItems and currentCarry instead; the bag side is the same in
			// both branches.
			PropsBase[] warehouse = PropsManager.getInstance().equipItems;
			if (warehouse != null) {
				leftValueLabel.setText(new StringBuffer()
						.append(PropsManager.getInstance().currentCarry).toString());
				leftCountLabel.setText(new StringBuffer()
						.append(warehouse.length - PropsManager.countEmptySlots(warehouse))
						.append("/").append(warehouse.length).toString());
				rightLevelLabel.setText(new StringBuffer()
						.append(GameSession.getInstance().getMainRole().getMoney()).toString());
				rightCountLabel.setText(new StringBuffer()
						.append(PropsManager.getInstance().bagItems.length
								- PropsManager.countEmptySlots(PropsManager.getInstance().bagItems))
						.append("/")
						.append(PropsManager.getInstance().bagItems.length).toString());
			}
		}
	}

	/**
	 * Shows the two-choice panel of mode 2, whose buttons carry action ids 3400 (open the store
	 * through showInputDialog mode 0) and 3401 (build the password panel). The panel is built once
	 * and reused, and contentPanel is cleared first so only this panel is shown.
	 */
	private void showOptionPanel() {
		if (optionsPanel == null) {
			optionsPanel = new ComponentContainer();
			BoxLayout box = new BoxLayout();
			box.setGap(0);
			box.setHorizontalAlignment(0);
			box.setGap(3);
			optionsPanel.setContainerHandler(box);
			IconLabel btnA = new IconLabel(Messages.translate("TouchRoleUI.117"));
			btnA.setComponentId(31);
			btnA.setActionId(3400);
			IconLabel btnB = new IconLabel(Messages.translate("TouchRoleUI.118"));
			btnB.setComponentId(31);
			btnB.setActionId(3401);
			optionsPanel.addChildAt(btnA, -1, null);
			optionsPanel.addChildAt(btnB, -1, null);
		}
		contentPanel.removeAllChildren();
		contentPanel.addChildAt(optionsPanel, -1, "CENTER");
	}

	/**
	 * Sends the pending allocation: a mask byte followed by one short for each stat with a
	 * non-zero amount, in stat order. For allocated = {3, 0, 2, 0} the mask is 1|4 = 5 and the
	 * body is 5, 3, 2. requestType 0 (button 2000) uses message 1512, and any other value
	 * (messageDialog's 3418) uses 1544. Nothing is sent when there is no main role or nothing is
	 * pending, and allocated itself is not cleared here.
	 */
	private void sendStatPoints(int requestType) {
		int i = 0;
		if (GameSession.getInstance().getMainRole() != null) {
			short[] points = new short[4];
			// bit n of the mask marks that a value for stat n follows
			byte mask;
			if (allocated[0] != 0) {
				points[0] = allocated[0];
				mask = 1;
			} else {
				mask = 0;
			}
			if (allocated[1] != 0) {
				mask |= 2;
				points[1] = allocated[1];
			}
			if (allocated[2] != 0) {
				mask |= 4;
				points[2] = allocated[2];
			}
			if (allocated[3] != 0) {
				mask |= 8;
				points[3] = allocated[3];
			}
			if (mask != 0) {
				Message2 msg = NetManager2.getInstance().newServerMessage(
						requestType == 0 ? 1512 : 1544);
				msg.writeByte(mask);
				// Only non-zero entries are written, matching the bits just set, so the number of
				// shorts equals the number of set bits.
				for (; i < 4; i++) {
					if (points[i] != 0) {
						msg.writeShort(points[i]);
					}
				}
				msg.enqueue();
				return;
			}
		}
	}

	/**
	 * Shows the selected grid item in nameLabel: its name, "Lv" and the getReserve value, then
	 * "(+grade)" for equipment (type 1) whose grade is above zero, then one of two translated
	 * labels chosen by flag 7, all tinted with the item's rank colour. A null item restores the
	 * placeholder text. Example: equipment with reserve 20 and grade 2 reads the name, " Lv20 (+2)
	 * ", then the label.
	 */
	private void onRankDataLoaded(PropsBase item) {
		if (nameLabel != null) {
			if (item == null) {
				nameLabel.setText(Messages.translate("TouchRoleUI.107"));
				nameLabel.setTextColor(16777215);
			} else {
				String nameText;
				if (item.getType() == 1) {
					EquipmentProps ep = (EquipmentProps) item;
					if (ep.getEquipGrade() > 0) {
						nameText = item.getName() + " Lv" + item.getReserve()
								+ " (+" + ep.getEquipGrade() + ")  ";
					} else {
						nameText = item.getName() + "   Lv" + item.getReserve() + " ";
					}
				} else {
					nameText = item.getName() + "   Lv"
							+ item.getReserve() + " ";
				}
				String classLabel = item.hasFlag((byte) 7) ? Messages.translate("TouchRoleUI.115")
						: Messages.translate("TouchRoleUI.116");
				nameLabel.setText(nameText + classLabel);
				nameLabel.setTextColor(item.getRankColor());
			}
		}
	}

	/**
	 * Returns the shared dialog, creating it on first use and registering it with PropsManager at
	 * that moment so prop callbacks reach it; destroyInstance undoes both steps.
	 */
	public static RoleStatUI getInstance() {
		if (instance == null) {
			instance = new RoleStatUI();
			PropsManager.getInstance().addListener(instance);
		}
		return instance;
	}

	/**
	 * Rebuilds the bottom bar for the grid just selected. idx 0 (bag selected) gives 3408, which
	 * moves the bag item into the store, and 3410, which asks for an amount limited by the role's
	 * money. idx 1 (store selected) gives 3409, which moves the store item out, and 3411, which
	 * asks for an amount limited by the store's money. A close button sending 101 sits on the east
	 * side.
	 */
	private void buildTabs(int idx) {
		getBodyPanel().removeAllChildren();
		if (idx == 0) {
			firstOption = createButton(Messages.translate("TouchRoleUI.88"), 3408);
			secondOption = createButton(Messages.translate("TouchRoleUI.89"), 3410);
		}
		if (idx == 1) {
			firstOption = createButton(Messages.translate("TouchRoleUI.90"), 3409);
			secondOption = createButton(Messages.translate("TouchRoleUI.91"), 3411);
		}
		closeButton = createButton(Messages.translate("TouchRoleUI.92"), 101);
		ComponentContainer btnGroup = new ComponentContainer();
		btnGroup.setContainerHandler(new FlowLayout());
		btnGroup.addChildAt(firstOption, -1, null);
		btnGroup.addChildAt(secondOption, -1, null);
		getBodyPanel().setContainerHandler(new BorderLayout());
		getBodyPanel().addChildAt(btnGroup, -1, "WEST");
		getBodyPanel().addChildAt(closeButton, -1, "EAST");
		getBodyPanel().setEnabled(true);
	}

	/**
	 * Sets bit flagIdx of panelFlags, so setFlag(1) ORs in 2; bits 0 to 6 fit the byte field.
	 */
	private void setFlag(byte flagIdx) {
		panelFlags |= 1 << flagIdx;
	}

	/**
	 * Opens the modal action menu for the grid context in menuType: 6 and 12 for a stack or a
	 * single item in the store grid, 7 for an empty store slot, 8 and 13 for a stack or a single
	 * item in the bag, and 9 for an empty bag slot. The MenuBar is created once and refilled on
	 * each call. It stays open after a choice because setCloseOnAction is false, and each entry's
	 * id comes back through onEngineEvent.
	 */
	private void showPopupMenu(byte menuType) {
		if (menuBar == null) {
			menuBar = new MenuBar((byte) 0);
			menuBar.setCloseOnAction(false);
			menuBar.setListener(this);
			menuBar.setModal(true);
			menuBar.getSearchItem().setEnabled(true);
			menuBar.fillPreferredSize((ShortPoint) null);
			menuBar.getSearchItem().setText(Messages.translate("TouchRoleUI.64"));
			menuBar.setModal(true);
		}
		menuBar.removeAllItems();
		switch (menuType) {
		// Store-side item: 3409 moves the whole stack out, 3417 (stacks only) asks for an amount,
		// 3413 inspects and 3411 asks for a money amount. The 3420 trade entry appears only for a
		// single equipment item.
		case 6:
		case 12:
			menuBar.addItem(Messages.translate("TouchRoleUI.65"), null, 3409);
			if (menuType != 12) {
				menuBar.addItem(Messages.translate("TouchRoleUI.66"), null, 3417);
			}
			menuBar.addItem(Messages.translate("TouchRoleUI.67"), null, 3413);
			menuBar.addItem(Messages.translate("TouchRoleUI.68"), null, 3411);
			if (menuType == 12 && selectedItem != null && selectedItem instanceof EquipmentProps) {
				menuBar.addItem(Messages.translate("TouchRoleUI.69"), null, 3420);
			}
			// Mode 2 offers sorting warehouseItems (3423). Mode 5 instead needs task permission
			// 4096 to offer 3412 and the equipItems sort 3424.
			if (mode != 5) {
				menuBar.addItem(Messages.translate("TouchRoleUI.70"), null, 3423);
			}
			if (mode == 5 && GameState.getGameState().getTaskManager().hasPermission(4096)) {
				menuBar.addItem(Messages.translate("TouchRoleUI.71"), null, 3412);
				menuBar.addItem(Messages.translate("TouchRoleUI.72"), null, 3424);
			}
			break;

		case 7:
			menuBar.addItem(Messages.translate("TouchRoleUI.73"), null, 3411);
			if (mode == 5 && GameState.getGameState().getTaskManager().hasPermission(4096)) {
				menuBar.addItem(Messages.translate("TouchRoleUI.74"), null, 3412);
				menuBar.addItem(Messages.translate("TouchRoleUI.75"), null, 3424);
			}
			if (mode != 5) {
				menuBar.addItem(Messages.translate("TouchRoleUI.76"), null, 3423);
			}
			break;

		// Bag-side item: 3408 moves the whole stack into the store, 3416 (stacks only) asks for an
		// amount, 3413 inspects, 3410 asks for a money amount, 3421 appears for equipment, and
		// 3422 sorts the bag.
		case 8:
		case 13:
			menuBar.addItem(Messages.translate("TouchRoleUI.77"), null, 3408);
			if (menuType != 13) {
				menuBar.addItem(Messages.translate("TouchRoleUI.78"), null, 3416);
			}
			menuBar.addItem(Messages.translate("TouchRoleUI.79"), null, 3413);
			menuBar.addItem(Messages.translate("TouchRoleUI.80"), null, 3410);
			if (selectedItem != null && selectedItem instanceof EquipmentProps) {
				menuBar.addItem(Messages.translate("TouchRoleUI.81"), null, 3421);
			}
			menuBar.addItem(Messages.translate("TouchRoleUI.82"), null, 3422);
			break;

		// Empty bag slot: only the money transfer and the bag sort remain.
		case 9:
			menuBar.addItem(Messages.translate("TouchRoleUI.83"), null, 3410);
			menuBar.addItem(Messages.translate("TouchRoleUI.84"), null, 3422);
			break;
		}
		menuBar.reselect();
		menuBar.popupCentered();
	}

	/**
	 * Handles the item, money and password actions of the transfer screens. It returns true for
	 * every id it recognises, even when validation fails and only a dialog is shown, and returns
	 * false so that onEngineEvent can pass the id on to the tab panels. Each invalid input ends in
	 * ItemTooltipHelper.openOkDialog without a PropsManager call.
	 */
	private boolean handleAction(int eventId) {
		byte invMode = 0;
		boolean consumed = true;
		// In mode 5, taking money or items out of the store (3411 and 3409) needs task permission
		// 256; without it an explanation dialog replaces the action.
		if (eventId == 3411) {
			if (mode == 5 && !GameState.getGameState().getTaskManager()
					.hasPermission(256)) {
				ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.146"), Messages.translate("TouchRoleUI.147"));
			} else {
				showInputDialog((byte) 1);
			}
		} else if (eventId == 3410) {
			showInputDialog((byte) 2);
		} else if (eventId == 3412) {
			PropsManager.getInstance().confirmExpand();
		} else if (eventId == 3409) {
			// The selection is read fresh from leftList, and a move of the full count is sent with
			// destination code 1; the reverse direction, 3408, passes subMode instead.
			selectedItem = leftList.getSelectedItem();
			if (selectedItem != null) {
				if (mode == 5 && !GameState.getGameState().getTaskManager()
						.hasPermission(256)) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.148"), Messages.translate("TouchRoleUI.149"));
				} else {
					PropsManager.getInstance();
					PropsManager.moveItem(selectedItem,
							(byte) 1, selectedItem.getCount());
				}
			}
		} else if (eventId == 3408) {
			// Moving from the bag to the store uses the current subMode, 2 or 5, as the
			// destination; any other subMode sends nothing.
			selectedItem = rightList.getSelectedItem();
			if (selectedItem != null) {
				if (subMode == 2) {
					PropsManager.getInstance();
					PropsManager.moveItem(selectedItem,
							(byte) 2, selectedItem.getCount());
				} else if (subMode == 5) {
					PropsManager.getInstance();
					PropsManager.moveItem(selectedItem,
							(byte) 5, selectedItem.getCount());
				}
			}
		} else if (eventId == 3413) {
			// Inspection is keyed by the item's creation time and sub type, so it works for
			// whichever grid selectedItem came from.
			if (selectedItem != null) {
				PropsManager
						.getInstance()
						.inspectItem(selectedItem.getCreateTime(),
								selectedItem.getSubType());
			}
		} else if (eventId == 3402) {
			// OK button of the shared dialog; the branch taken depends on inputMode as last set by
			// showInputDialog.
			String dealInput;
			// The password must be non-empty, exactly six characters and parse as an int before
			// PropsManager.unlock is called. The text is read from the dialog's own body field.
			if (inputMode == 0) {
				if (dialog.getBody().getChild(0) instanceof MultiTapTextField) {
					MultiTapTextField field = (MultiTapTextField) dialog
							.getBody().getChild(0);
					if (field != null) {
						dealInput = field.getText();
						if (dealInput.equals("")) {
							ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.151"), Messages.translate("TouchRoleUI.152"));
						} else if (dealInput.length() != 6) {
							ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.153"), Messages.translate("TouchRoleUI.154"));
						} else {
							try {
								Integer.parseInt(dealInput);
							} catch (Exception e) {
								ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.155"), Messages.translate("TouchRoleUI.156"));
								return consumed;
							}
							PropsManager.getInstance().unlock(dealInput);
						}
					}
				}
			} else if (inputMode == 1) {
				// Money out of the store: the amount must parse, be at least 1, and be at most the
				// store's balance, which is storageMoney in mode 2 and currentCarry otherwise.
				// Example: with a balance of 500, an input of 600 is refused, while 200 calls
				// moveMoney(200, 0, 1) in mode 2. The last argument 1 marks this direction;
				// inputMode 2 passes 0.
				if (inputField != null) {
					dealInput = inputField.getText();
					int amount;
					try {
						amount = Integer
								.parseInt(dealInput);
					} catch (Exception e) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.157"), Messages.translate("TouchRoleUI.158"));
						return consumed;
					}
					if (amount <= 0) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.159"), Messages.translate("TouchRoleUI.160"));
					} else if (amount > (mode == 2 ? PropsManager
							.getInstance().storageMoney
							: PropsManager.getInstance().currentCarry)) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.161"), Messages.translate("TouchRoleUI.162"));
					} else {
						PropsManager.getInstance();
						PropsManager.moveMoney(amount,
								(byte) (mode != 2 ? 1 : invMode),
								(byte) 1);
					}
				}
			} else if (inputMode == 2) {
				// Money in from the role: the amount is limited by the role's getMoney value and
				// is sent with last argument 0, and with second argument 0 in mode 2 and 1
				// otherwise.
				if (inputField != null) {
					dealInput = inputField.getText();
					int amount;
					try {
						amount = Integer
								.parseInt(dealInput);
					} catch (Exception e) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.163"), Messages.translate("TouchRoleUI.164"));
						return consumed;
					}
					if (amount <= 0) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.165"), Messages.translate("TouchRoleUI.166"));
					} else if (amount > GameSession
							.getInstance().getMainRole().getMoney()) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.167"), Messages.translate("TouchRoleUI.168"));
					} else if (amount <= 0) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.169"), Messages.translate("TouchRoleUI.170"));
					} else {
						PropsManager.getInstance();
						PropsManager.moveMoney(amount,
								(byte) (mode == 2 ? 0
										: 1),
								(byte) 0);
					}
				}
			} else if (inputMode == 3) {
				// Partial move out of the store: the amount must lie between 1 and the stack
				// count, so a stack of 10 accepts 1 to 10. The destination code is 1, as in 3409.
				if (selectedItem != null && inputField != null) {
					dealInput = inputField.getText();
					int amount;
					try {
						amount = Integer
								.parseInt(dealInput);
					} catch (Exception e) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.171"), Messages.translate("TouchRoleUI.172"));
						return consumed;
					}
					if (amount <= 0) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.173"), Messages.translate("TouchRoleUI.174"));
					} else if (amount > selectedItem.getCount()) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.175"), Messages.translate("TouchRoleUI.176"));
					} else {
						PropsManager.getInstance();
						PropsManager.moveItem(
								selectedItem, (byte) 1,
								amount);
					}
				}
			} else if (inputMode == 4) {
				// Partial move from the bag into the store, with subMode as the destination, as in
				// 3408.
				if (selectedItem != null && inputField != null) {
					dealInput = inputField.getText();
					int amount;
					try {
						amount = Integer
								.parseInt(dealInput);
					} catch (Exception e) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.177"), Messages.translate("TouchRoleUI.178"));
						return consumed;
					}
					if (amount <= 0) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.179"), Messages.translate("TouchRoleUI.180"));
					} else if (amount > selectedItem.getCount()) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.181"), Messages.translate("TouchRoleUI.182"));
					} else {
						PropsManager.getInstance();
						PropsManager.moveItem(
								selectedItem, subMode,
								amount);
					}
				}
			}
		} else if (eventId == 3414) {
			// Submit from the panel that 3401 builds: three fields when bagLocked is set, two
			// otherwise.
			if (PropsManager.getInstance().bagLocked) {
				String pw1 = inputField.getText();
				String pw2 = inputField2.getText();
				String pw3 = inputField3.getText();
				// With three fields, the first must be non-empty. If the second and third are not
				// both six characters, the only accepted case is both empty, which sends the first
				// with an empty second value; if both are six characters they must be equal. In
				// each accepted case the first value, and a non-empty second value, must parse as
				// ints before setPassword runs.
				if (pw1.length() == 0) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.183"), Messages.translate("TouchRoleUI.184"));
				} else if (pw2.length() != 6 || pw3.length() != 6) {
					if (!pw2.equals("")) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.186"), Messages.translate("TouchRoleUI.187"));
					} else if (!pw2.equals(pw3)) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.188"), Messages.translate("TouchRoleUI.189"));
					} else {
						try {
							Integer.parseInt(pw1);
							if (!pw2.equals("")) {
								Integer.parseInt(pw2);
							}
						} catch (Exception e) {
							ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.191"), Messages.translate("TouchRoleUI.192"));
							return consumed;
						}
						PropsManager.getInstance().setPassword(pw1, pw2);
					}
				} else if (!pw2.equals(pw3)) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.188"), Messages.translate("TouchRoleUI.189"));
				} else {
					try {
						Integer.parseInt(pw1);
						if (!pw2.equals("")) {
							Integer.parseInt(pw2);
						}
					} catch (Exception e) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.191"), Messages.translate("TouchRoleUI.192"));
						return consumed;
					}
					PropsManager.getInstance().setPassword(pw1, pw2);
				}
			} else {
				// With two fields, both must be six characters, parse as ints and match; the
				// password is then set with null as the second argument.
				String pw1 = inputField.getText();
				String pw2 = inputField2.getText();
				if (pw1.length() != 6 || pw2.length() != 6) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.193"), Messages.translate("TouchRoleUI.194"));
				} else {
					try {
						Integer.parseInt(pw1);
						Integer.parseInt(pw2);
					} catch (Exception e) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.195"), Messages.translate("TouchRoleUI.196"));
						return consumed;
					}
					if (!pw1.equals(pw2)) {
						ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.197"), Messages.translate("TouchRoleUI.198"));
					} else {
						PropsManager.getInstance().setPassword(pw1, null);
					}
				}
			}
		} else if (eventId == 3417) {
			// 3417 and 3416 open the amount dialog for a store-side or a bag-side partial move.
			showInputDialog((byte) 3);
		} else if (eventId == 3416) {
			showInputDialog((byte) 4);
		} else {
			// Unrecognised ids fall through here so that onEngineEvent can offer them to the
			// current tab's panel.
			consumed = false;
		}
		return consumed;
	}

	/**
	 * Shows the transfer screen for subModeId (2 or 5). The widget tree is built only while
	 * mainPanel is null, so the store array given to leftList is fixed at that first build; later
	 * calls only update subMode, refresh the labels and re-add mainPanel. In mode 2 or 5, dismiss
	 * nulls mainPanel, so the next open rebuilds it and re-reads the arrays.
	 */
	private void buildListView(byte subModeId) {
		subMode = subModeId;
		if (mainPanel == null) {
			mainPanel = new ComponentContainer();
			mainPanel.setContainerHandler(new BorderLayout());
			mainPanel.setBorder(new Frame(4, 8, 10, 8));
			// icons is static, so the three images are fetched once and survive destroyInstance.
			if (icons == null) {
				icons = new GameImage[3];
				icons[0] = ResourceManager.getInstance()
						.getImage(-1987722974);
				icons[1] = ResourceManager.getInstance()
						.getImage(733684733);
				icons[2] = ResourceManager.getInstance()
						.getImage(-1489868696);
			}
			ComponentContainer topArea = new ComponentContainer();
			topArea.setContainerHandler(new BorderLayout());
			// Top grid of store items: selecting reports 3404 and firing reports 3406, which
			// onEngineEvent turns into the store-side menu.
			leftList = new ItemGrid();
			leftList.setCursorCell((byte) 0, (byte) 2);
			if (subModeId == 2) {
				leftList.setItems(PropsManager.getInstance().warehouseItems);
			} else {
				leftList.setItems(PropsManager.getInstance().equipItems);
			}
			leftList.setSelectActionId(3404);
			leftList.setFireActionId(3406);
			GridLayout leftGridLayout = new GridLayout();
			// A stretching grid row under the store grid, holding the money label and the
			// used/total label.
			ComponentContainer leftInfoRow = new ComponentContainer();
			leftGridLayout.enableStretch();
			leftGridLayout.setHorizontalGap((byte) 3);
			leftInfoRow.setContainerHandler(leftGridLayout);
			FlowLayout leftFlowLayout = new FlowLayout();
			leftFlowLayout.setAlignment(0);
			leftFlowLayout.setGap(0);
			ComponentContainer leftLabelGroup1 = new ComponentContainer();
			leftLabelGroup1.setContainerHandler(leftFlowLayout);
			leftLabelGroup1.setComponentId(200050);
			IconLabel goldIcon = new IconLabel();
			goldIcon.setPinned(false);
			goldIcon.setIcon(icons[2], 0, 0, 16, 16);
			leftValueLabel = new IconLabel();
			leftValueLabel.setPinned(false);
			leftValueLabel.setTextColor(16777215);
			leftLabelGroup1.addChildAt(goldIcon, -1, null);
			leftLabelGroup1.addChildAt(leftValueLabel, -1, null);
			leftInfoRow.addChildAt(leftLabelGroup1, -1, null);
			ComponentContainer leftLabelGroup2 = new ComponentContainer();
			leftLabelGroup2.setContainerHandler(leftFlowLayout);
			leftLabelGroup2.setComponentId(200050);
			IconLabel leftTitle = new IconLabel();
			leftTitle.setPinned(false);
			leftTitle.setTextColor(16777215);
			leftTitle.setText(Messages.translate("TouchRoleUI.85"));
			leftCountLabel = new IconLabel();
			leftCountLabel.setPinned(false);
			leftCountLabel.setTextColor(16777215);
			leftLabelGroup2.addChildAt(leftTitle, -1, null);
			leftLabelGroup2.addChildAt(leftCountLabel, -1,
					null);
			leftInfoRow.addChildAt(leftLabelGroup2, -1, null);
			leftInfoRow.setBorder(new Frame(4, 0, 2, 0));
			topArea.addChildAt(leftInfoRow, -1, "SOUTH");
			topArea.addChildAt(leftList, -1, "CENTER");
			mainPanel.addChildAt(topArea, -1, "NORTH");
			ComponentContainer middleContainer = new ComponentContainer();
			middleContainer.setContainerHandler(new BorderLayout());
			middleContainer.setBorder(new Frame(2, 0, 0, 0));
			mainPanel.addChildAt(middleContainer, -1, "CENTER");
			// nameLabel sits between the two grids and shows the last selected item through
			// onRankDataLoaded.
			nameLabel = new IconLabel(Messages.translate("TouchRoleUI.86"));
			nameLabel.setComponentId(200050);
			nameLabel.setFocusable(false);
			nameLabel.setTextColor(16777215);
			Frame nameFrame = new Frame();
			nameFrame.setBounds(3, 0, 3, 0);
			nameLabel.setBorder(nameFrame);
			middleContainer.addChildAt(nameLabel, -1, "NORTH");
			ComponentContainer bottomArea = new ComponentContainer();
			bottomArea.setContainerHandler(new BorderLayout());
			// Bottom grid of bag items, reporting 3405 on select and 3407 on fire.
			rightList = new ItemGrid();
			rightList.setCursorCell((byte) 0, (byte) 4);
			rightList.setItems(PropsManager.getInstance().bagItems);
			rightList.setSelectActionId(3405);
			rightList.setFireActionId(3407);
			bottomArea.addChildAt(rightList, -1, "CENTER");
			GridLayout rightGridLayout = new GridLayout();
			ComponentContainer rightInfoRow = new ComponentContainer();
			rightGridLayout.enableStretch();
			rightGridLayout.setHorizontalGap((byte) 3);
			rightInfoRow.setContainerHandler(rightGridLayout);
			FlowLayout rightFlowLayout = new FlowLayout();
			rightFlowLayout.setAlignment(0);
			rightFlowLayout.setGap(0);
			ComponentContainer rightLabelGroup1 = new ComponentContainer();
			rightLabelGroup1.setContainerHandler(rightFlowLayout);
			rightLabelGroup1.setComponentId(200050);
			IconLabel levelIcon = new IconLabel();
			levelIcon.setPinned(false);
			levelIcon.setIcon(icons[2], 0, 0, 16, 16);
			rightLevelLabel = new IconLabel();
			rightLevelLabel.setPinned(false);
			rightLevelLabel.setTextColor(16777215);
			rightLabelGroup1.addChildAt(levelIcon, -1, null);
			rightLabelGroup1.addChildAt(rightLevelLabel, -1,
					null);
			rightInfoRow.addChildAt(rightLabelGroup1, -1, null);
			ComponentContainer rightLabelGroup2 = new ComponentContainer();
			rightLabelGroup2.setContainerHandler(rightFlowLayout);
			rightLabelGroup2.setComponentId(200050);
			IconLabel rightTitle = new IconLabel();
			rightTitle.setPinned(false);
			rightTitle.setText(Messages.translate("TouchRoleUI.87"));
			rightTitle.setTextColor(16777215);
			rightCountLabel = new IconLabel();
			rightCountLabel.setPinned(false);
			rightCountLabel.setTextColor(16777215);
			rightLabelGroup2.addChildAt(rightTitle, -1, null);
			rightLabelGroup2.addChildAt(rightCountLabel, -1,
					null);
			rightInfoRow.addChildAt(rightLabelGroup2, -1, null);
			rightInfoRow.setBorder(new Frame(0, 2, 2, 2));
			bottomArea.addChildAt(rightInfoRow, -1, "SOUTH");
			bottomArea.setComponentId(50005);
			middleContainer.addChildAt(bottomArea, -1, "CENTER");
		}
		// The labels are refreshed on every call, not only at build time, so a reopened screen
		// shows current counts.
		updateInfoLabels();
		contentPanel.removeAllChildren();
		contentPanel.addChildAt(mainPanel, -1, "CENTER");
	}

	/**
	 * Opens the shared single-field OptionDialog for modeId, though mode 0 may skip it. Mode 0
	 * calls prepareStorage, then goes straight to the subMode 2 list (requesting the store items
	 * if they are not ready) when no lock is set or initDone is true; only a locked store that is
	 * not yet initialised gets the password prompt. Modes 1 to 4 set a title and plain-text entry.
	 */
	private void showInputDialog(byte modeId) {
		inputMode = modeId;
		if (modeId == 0) {
			PropsManager.getInstance().prepareStorage();
			if (!PropsManager.getInstance().bagLocked) {
				if (!PropsManager.getInstance().warehouseReady) {
					PropsManager.getInstance().requestItemsByType((byte) 2);
				}
				buildListView((byte) 2);
				return;
			}
			if (PropsManager.getInstance().initDone) {
				if (!PropsManager.getInstance().warehouseReady) {
					PropsManager.getInstance().requestItemsByType((byte) 2);
				}
				buildListView((byte) 2);
				return;
			}
		}
		// The dialog is built once: its body holds one text field, its buttons send 3402 (OK) and
		// 3403, and its width is two thirds of the screen, so a width of 240 gives 160. dismiss in
		// modes 2 and 5 drops it so it is rebuilt.
		if (dialog == null) {
			dialog = new OptionDialog();
			dialog.setComponentId(50007);
			FlowLayout dlgFlow = new FlowLayout();
			dlgFlow.setGap(0);
			dialog.getTitleBar().setContainerHandler(dlgFlow);
			dialog.getTitleBar().setBorder(new Frame(4, 0, 10, 0));
			inputField = MultiTapTextField.create();
			inputField.setForegroundColors(16777215);
			inputField.setPasswordMode(modeId == 0);
			inputField.setDescription(Messages.translate("TouchRoleUI.134"));
			ShortPoint pos = new ShortPoint(0,
					Component2.defaultStyle.getHeight() + 8);
			inputField.fillPreferredSize(pos);
			dialog.getBody().removeAllChildren();
			dialog.getBody().setBorder((TipRenderer) null);
			dialog.getBody().setBorder(new Frame(0, 15, 0, 15));
			dialog.getBody().addChildAt(inputField, -1, "CENTER");
			IconLabel okBtn = dialog.addOptionFull(Messages.translate("TouchRoleUI.135"), 3402, true,
					this);
			okBtn.isFocusedVisible();
			okBtn.setComponentId(31);
			IconLabel cancelBtn = dialog.addOptionFull(Messages.translate("TouchRoleUI.136"), 3403, true,
					this);
			cancelBtn.setComponentId(31);
			FlowLayout btnFlow = new FlowLayout();
			btnFlow.setGap(80);
			btnFlow.setGap(0);
			dialog.getButtonBar().setContainerHandler(btnFlow);
			dialog.getButtonBar().setBorder(new Frame(15, 0, 2, 0));
			dialog.reselect();
			dialog.fillPreferredSize(new ShortPoint(GameEngine
					.getInstance().getWidth() / 3 * 2, dialog.getHeight()));
		}
		// The 3401 password panel replaces inputField with its own field, so it is pointed back at
		// the dialog's body field here before any mode reads it.
		if (dialog.getBody().getChild(0) instanceof MultiTapTextField) {
			inputField = (MultiTapTextField) dialog.getBody().getChild(0);
		}
		if (modeId == 0) {
			dialog.setTitle(Messages.translate("TouchRoleUI.137"));
			if (dialog.getBody().getChild(0) instanceof MultiTapTextField) {
				MultiTapTextField field = (MultiTapTextField) dialog
						.getBody().getChild(0);
				if (field != null) {
					field.setText("");
					field.setPasswordMode(true);
				}
			}
		} else if (modeId == 1) {
			dialog.setTitle(Messages.translate("TouchRoleUI.139"));
			inputField.setPasswordMode(false);
		} else if (modeId == 2) {
			dialog.setTitle(Messages.translate("TouchRoleUI.140"));
			inputField.setPasswordMode(false);
		} else if (modeId == 3) {
			dialog.setTitle(Messages.translate("TouchRoleUI.141"));
			inputField.setPasswordMode(false);
		} else if (modeId == 4) {
			dialog.setTitle(Messages.translate("TouchRoleUI.142"));
			inputField.setPasswordMode(false);
		}
		dialog.getTitleLabel().setTextColor(16777215);
		dialog.setModal(true);
		dialog.reselect();
		dialog.popupCentered();
		// The field is cleared on each open so that an earlier amount or password does not carry
		// over.
		inputField.setText("");
		inputField.isFocusedVisible();
	}

	/**
	 * Unregisters the shared instance from PropsManager and forgets it; the next getInstance
	 * builds a fresh dialog, while the static icons and cachedTexture stay loaded.
	 */
	public static void destroyInstance() {
		if (instance != null) {
			PropsManager.getInstance().removeListener(instance);
			instance = null;
		}
	}

	/**
	 * Replaces the gauge text with the role's status text; statGauge exists only after
	 * switchMode(0) has built the tabs, and before that this does nothing.
	 */
	private void refreshGauge() {
		if (statGauge != null) {
			PlayerUnit role = GameSession.getInstance().getMainRole();
			statGauge.getListView().setText(role.buildStatusText());
		}
	}

	/**
	 * Builds the stats sheet for tab 0. Name, HP over getPower, MP over max, level over level cap,
	 * and title are one entry each. These are followed by label-value pairs for attack, defence,
	 * accuracy, evasion, critical, crit rate, speed, block rate and resist rate, with the three
	 * rates formatted by formatPercent.
	 */
	private static String buildStatsText() {
		MarkupBuilder builder = new MarkupBuilder();
		PlayerUnit role = GameSession.getInstance().getMainRole();
		builder.appendObject((Messages.translate("TouchRoleUI.34") + role
				.getName3()));
		builder.appendObject((Messages.translate("TouchRoleUI.35")
				+ role.getHp() + "/" + role.getPower()));
		builder.appendObject((Messages.translate("TouchRoleUI.37")
				+ role.getMp() + "/" + role.getMaxMp()));
		builder.appendObject((Messages.translate("TouchRoleUI.39")
				+ role.getLevel() + "/" + role.getLevelCap()));
		builder.appendObject((Messages.translate("TouchRoleUI.41")
				+ role.titleText));
		builder.appendObject(Messages.translate("TouchRoleUI.42"));
		builder.appendObject(role.getAttack());
		builder.appendObject(Messages.translate("TouchRoleUI.43"));
		builder.appendObject(role.getDefense());
		builder.appendObject(Messages.translate("TouchRoleUI.44"));
		builder.appendObject(role.getAccuracy());
		builder.appendObject(Messages.translate("TouchRoleUI.45"));
		builder.appendObject(role.getEvasion());
		builder.appendObject(Messages.translate("TouchRoleUI.46"));
		builder.appendObject(role.getCritical());
		builder.appendObject(Messages.translate("TouchRoleUI.47"));
		builder.appendObject(ItemTooltipHelper.formatPercent(role
				.getCritRate()));
		builder.appendObject(Messages.translate("TouchRoleUI.48"));
		builder.appendObject(role.getSpeed());
		builder.appendObject(Messages.translate("TouchRoleUI.49"));
		builder.appendObject(ItemTooltipHelper.formatPercent(role.getBlockRate()));
		builder.appendObject(Messages.translate("TouchRoleUI.50"));
		builder.appendObject(ItemTooltipHelper.formatPercent(role
				.getResistRate()));
		return builder.build();
	}

	/**
	 * Spends the free points automatically, based on the kind of the item in equipment slot 9.
	 * Each kind from 0 to 11 has a per-round split across the four stats that adds up to the round
	 * cost: 4 points, or 5 when promoted is non-zero. Rounds repeat while a full round's cost
	 * remains and add to any manual allocation. Example: kind 0, not promoted, with 10 free points
	 * runs two rounds, adding 6 strength and 2 agility and leaving 2. With no item in slot 9 it
	 * only shows a dialog.
	 */
	private void autoAllocatePoints() {
		PlayerUnit role = GameSession.getInstance().getMainRole();
		if (role.equipment[9] != null) {
			int deltas[] = null;
			byte weaponType = (byte) role.equipment[9].getKind();
			boolean isHighWeapon;
			if (role.promoted != 0) {
				isHighWeapon = true;
			} else {
				isHighWeapon = false;
			}
			deltas = new int[4];
			switch (weaponType) {
			case 0:
				if (isHighWeapon) {
					deltas[0] = 4;
					deltas[1] = 1;
					deltas[2] = 0;
					deltas[3] = 0;
				} else {
					deltas[0] = 3;
					deltas[1] = 1;
					deltas[2] = 0;
					deltas[3] = 0;
				}
				break;
			case 1:
				if (isHighWeapon) {
					deltas[0] = 2;
					deltas[1] = 1;
					deltas[2] = 0;
					deltas[3] = 2;
				} else {
					deltas[0] = 1;
					deltas[1] = 1;
					deltas[2] = 0;
					deltas[3] = 2;
				}
				break;
			case 2:
				if (isHighWeapon) {
					deltas[0] = 0;
					deltas[1] = 2;
					deltas[2] = 0;
					deltas[3] = 3;
				} else {
					deltas[0] = 0;
					deltas[1] = 2;
					deltas[2] = 0;
					deltas[3] = 2;
				}
				break;
			case 3:
				if (isHighWeapon) {
					deltas[0] = 0;
					deltas[1] = 2;
					deltas[2] = 0;
					deltas[3] = 3;
				} else {
					deltas[0] = 0;
					deltas[1] = 2;
					deltas[2] = 0;
					deltas[3] = 2;
				}
				break;
			case 4:
				if (isHighWeapon) {
					deltas[0] = 3;
					deltas[1] = 2;
					deltas[2] = 0;
					deltas[3] = 0;
				} else {
					deltas[0] = 2;
					deltas[1] = 2;
					deltas[2] = 0;
					deltas[3] = 0;
				}
				break;
			case 5:
				if (isHighWeapon) {
					deltas[0] = 2;
					deltas[1] = 3;
					deltas[2] = 0;
					deltas[3] = 0;
				} else {
					deltas[0] = 2;
					deltas[1] = 2;
					deltas[2] = 0;
					deltas[3] = 0;
				}
				break;
			case 6:
				if (isHighWeapon) {
					deltas[0] = 3;
					deltas[1] = 0;
					deltas[2] = 2;
					deltas[3] = 0;
				} else {
					deltas[0] = 2;
					deltas[1] = 0;
					deltas[2] = 2;
					deltas[3] = 0;
				}
				break;
			case 7:
				if (isHighWeapon) {
					deltas[0] = 0;
					deltas[1] = 1;
					deltas[2] = 3;
					deltas[3] = 1;
				} else {
					deltas[0] = 0;
					deltas[1] = 1;
					deltas[2] = 2;
					deltas[3] = 1;
				}
				break;
			case 8:
				if (isHighWeapon) {
					deltas[0] = 0;
					deltas[1] = 0;
					deltas[2] = 3;
					deltas[3] = 2;
				} else {
					deltas[0] = 0;
					deltas[1] = 0;
					deltas[2] = 2;
					deltas[3] = 2;
				}
				break;
			case 9:
				if (isHighWeapon) {
					deltas[0] = 2;
					deltas[1] = 0;
					deltas[2] = 3;
					deltas[3] = 0;
				} else {
					deltas[0] = 2;
					deltas[1] = 0;
					deltas[2] = 2;
					deltas[3] = 0;
				}
				break;
			case 10:
				if (isHighWeapon) {
					deltas[0] = 3;
					deltas[1] = 1;
					deltas[2] = 1;
					deltas[3] = 0;
				} else {
					deltas[0] = 2;
					deltas[1] = 1;
					deltas[2] = 1;
					deltas[3] = 0;
				}
				break;
			case 11:
				if (isHighWeapon) {
					deltas[0] = 1;
					deltas[1] = 3;
					deltas[2] = 0;
					deltas[3] = 1;
				} else {
					deltas[0] = 1;
					deltas[1] = 2;
					deltas[2] = 0;
					deltas[3] = 1;
				}
				break;
			}
			// For kinds 0 to 11 the round cost equals the sum of the chosen split, so the total of
			// remainingPoints and allocated stays the same through the loop.
			int costPerStar = isHighWeapon ? 5 : 4;
			while (remainingPoints >= costPerStar) {
				allocated[0] += deltas[0];
				allocated[1] += deltas[1];
				allocated[2] += deltas[2];
				allocated[3] += deltas[3];
				remainingPoints -= costPerStar;
			}
			// All four labels are redrawn because every stat may have changed, and each call also
			// updates the remaining-points label.
			refreshStatLabel(0);
			refreshStatLabel(1);
			refreshStatLabel(2);
			refreshStatLabel(3);
		} else {
			ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.62"), Messages.translate("TouchRoleUI.63"));
		}
	}

	@Override
	public final void onRankListLoaded(PropsBase item) {
	}

	@Override
	public final void onPropUseResult(PropsBase item, short resultCode,
			int extra) {
	}

	/**
	 * On attach the dialog unregisters from GameClient, returns the tab frame to index 0 and
	 * clears the bottom bar before the base attach runs; detach registers it again.
	 */
	@Override
	public final void attach(Component2 parent) {
		GameClient.getInstance().unregister(this);
		if (frame != null) {
			frame.setSelectedIndex(0);
		}
		getBodyPanel().removeAllChildren();
		super.attach(parent);
	}

	@Override
	public final void onPropText(String text, byte code) {
	}

	@Override
	public final void onEquipmentBound(String msg,
			EquipmentProps equip, byte status) {
	}

	@Override
	public final void onPropCode(short code) {
	}

	@Override
	public final void onPropNotice(boolean flag, String text) {
	}

	/**
	 * Central event router. The base class sees every event first. The ids below are claimed by
	 * returning true directly, and handleAction and then the current tab's panel get the rest; the
	 * base result is kept only for ids that reach the end. Claimed ids are 100000993 (tab change),
	 * 1100 to 1107 (stat arrows), 103 (close), 3400 and 3401 (option panel), 3404 to 3407 (grids),
	 * 1999 to 2003 (tab 0 and save confirmation), and 3418 to 3424.
	 */
	@Override
	public final boolean onEngineEvent(Object targetObj, int eventId) {
		boolean handled = false;
		handled = super.onEngineEvent(targetObj, eventId);
		if (eventId == 100000993) {
			// Keeps panelType and the tab content in step with the tab the user picked.
			setPanelType((byte) frame.getSelectedIndex());
		} else if (eventId >= 1100 && eventId < 1108) {
			// The eight arrow ids encode stat and direction: raw = id - 1100, stat = raw / 2, an
			// even raw removes a point and an odd raw adds one. For 1105, raw 5 gives stat 2 and
			// an add. The chosen stat's arrows and label are highlighted and the others are reset.
			int rawIdx = eventId - 1100;
			byte idx = (byte) (rawIdx % 2);
			int statIdx = rawIdx >> 1;
			for (int i = 0; i < 4; i++) {
				if (i == statIdx) {
					arrowButtons[i * 2].setState((byte) 2);
					arrowButtons[i * 2 + 1].setState((byte) 2);
					statLabels[i].setTextColor(65280);
				} else {
					arrowButtons[i * 2].setState((byte) 0);
					arrowButtons[i * 2 + 1].setState((byte) 0);
					statLabels[i].setTextColor(16777215);
				}
			}
			byte curStat = (byte) statIdx;
			// Removing: the decrement is undone when it would go below zero, and a point returns
			// to remainingPoints only when one was actually removed.
			if (idx == 0) {
				allocated[curStat]--;
				if (allocated[curStat] < 0) {
					allocated[curStat] = 0;
				} else {
					remainingPoints++;
				}
			} else {
				// Adding: remainingPoints is tried first; at zero it is put back to zero and
				// nothing is allocated. In this handler the sum of remaining and allocated points
				// therefore never changes.
				remainingPoints--;
				if (remainingPoints < 0) {
					remainingPoints = 0;
				} else {
					allocated[curStat]++;
					spentPoints++;
				}
			}
			refreshStatLabel(statIdx);
		} else if (eventId == 103) {
			// Close request. In mode 0, a remainingPoints that differs from the role's free points
			// means unsaved changes, so a choice window offers 2000, which sends the points, and
			// 2001, which dismisses; for example, 10 free points with 3 placed leaves 7 and asks.
			// In mode 2 with the password panel showing, it steps back to the option panel;
			// otherwise it closes.
			boolean showCloseDialog = false;
			if (GameSession.getInstance().getMainRole() != null
					&& GameSession.getInstance().getMainRole().getFreePoints() != remainingPoints) {
				showCloseDialog = true;
			}
			if (showCloseDialog && mode == 0) {
				ItemTooltipHelper.openWindow(Messages.translate("TouchRoleUI.58"), Messages.translate("TouchRoleUI.59"),
						Messages.translate("TouchRoleUI.60"), 2000, Messages.translate("TouchRoleUI.61"), 2001, this);
				return true;
			} else if (mode == 2 && confirmPanel != null
					&& confirmPanel.isShowing()) {
				showOptionPanel();
				return true;
			} else {
				dismiss();
				return true;
			}
		} else if (eventId == 3400) {
			// Opens the store, possibly through the password prompt; see showInputDialog mode 0.
			showInputDialog((byte) 0);
			return true;
		} else if (eventId == 3401) {
			// Rebuilds the password panel on every press, with new text fields that replace
			// inputField and inputField2, and also inputField3 when locked. Its layout depends on
			// bagLocked at this moment, and its submit button sends 3414, which handleAction
			// handles.
			if (confirmPanel == null) {
				confirmPanel = new ComponentContainer();
				confirmPanel.setBorder(new Frame(1, 10, 15, 10));
				confirmPanel.setContainerHandler(new BorderLayout());
			}
			if (!PropsManager.getInstance().bagLocked) {
				IconLabel label1 = new IconLabel(Messages.translate("TouchRoleUI.119"));
				label1.setComponentId(50018);
				label1.setHAlign(1);
				inputField = MultiTapTextField.create();
				inputField.setDescription(Messages.translate("TouchRoleUI.120"));
				inputField.setPasswordMode(true);
				inputField.setBorderColor(16777215);
				inputField.setForegroundColors(16777215);
				ShortPoint sp1 = new ShortPoint(0,
						Component2.defaultStyle.getHeight() + 8);
				inputField.fillPreferredSize(sp1);
				IconLabel label2 = new IconLabel(Messages.translate("TouchRoleUI.121"));
				label2.setComponentId(50018);
				label2.setHAlign(1);
				inputField2 = MultiTapTextField.create();
				inputField2.setDescription(Messages.translate("TouchRoleUI.122"));
				inputField2.setPasswordMode(true);
				inputField2.setBorderColor(16777215);
				inputField2.setForegroundColors(16777215);
				inputField2.fillPreferredSize(sp1);
				ComponentContainer boxContainer = new ComponentContainer();
				BoxLayout boxLayout = new BoxLayout();
				boxLayout.setFill(true);
				boxLayout.setGap(4);
				boxContainer.setContainerHandler(boxLayout);
				boxContainer.addChildAt(label1, -1,
						null);
				boxContainer.addChildAt(inputField, -1,
						null);
				boxContainer.addChildAt(label2, -1,
						null);
				boxContainer.addChildAt(inputField2, -1,
						null);
				boxContainer.setBorder(new Frame(20, 20, 10, 20));
				confirmPanel.removeAllChildren();
				confirmPanel.addChildAt(boxContainer, -1, "NORTH");
				PagedListPanel hintPanel = new PagedListPanel();
				hintPanel.getListView().setText(Messages.translate("TouchRoleUI.123") + Messages.translate("TouchRoleUI.124"));
				hintPanel.setBorder((TipRenderer) null);
				hintPanel.setFocusable(false);
				hintPanel.getListView().setFocusable(false);
				confirmPanel.addChildAt(hintPanel, -1, "CENTER");
			} else {
				IconLabel label1 = new IconLabel(Messages.translate("TouchRoleUI.125"));
				label1.setComponentId(50018);
				label1.setHAlign(1);
				ShortPoint sp1 = new ShortPoint(0,
						Component2.defaultStyle.getHeight() + 8);
				inputField = MultiTapTextField.create();
				inputField.setDescription(Messages.translate("TouchRoleUI.126"));
				inputField.setPasswordMode(true);
				inputField.setBorderColor(16777215);
				inputField.setForegroundColors(16777215);
				inputField.fillPreferredSize(sp1);
				IconLabel label2 = new IconLabel(Messages.translate("TouchRoleUI.127"));
				label2.setComponentId(50018);
				label2.setHAlign(1);
				inputField2 = MultiTapTextField.create();
				inputField2.setDescription(Messages.translate("TouchRoleUI.128"));
				inputField2.setPasswordMode(true);
				inputField2.setBorderColor(16777215);
				inputField2.setForegroundColors(16777215);
				inputField2.fillPreferredSize(sp1);
				IconLabel label3 = new IconLabel(Messages.translate("TouchRoleUI.129"));
				label3.setComponentId(50018);
				label3.setHAlign(1);
				inputField3 = MultiTapTextField.create();
				inputField3.setDescription(Messages.translate("TouchRoleUI.130"));
				inputField3.setPasswordMode(true);
				inputField3.setBorderColor(16777215);
				inputField3.setForegroundColors(16777215);
				inputField3.fillPreferredSize(sp1);
				ComponentContainer boxContainer = new ComponentContainer();
				BoxLayout boxLayout = new BoxLayout();
				boxLayout.setFill(true);
				boxLayout.setGap(4);
				boxContainer.setContainerHandler(boxLayout);
				boxContainer.addChildAt(label1, -1,
						null);
				boxContainer.addChildAt(inputField, -1,
						null);
				boxContainer.addChildAt(label2, -1,
						null);
				boxContainer.addChildAt(inputField2, -1,
						null);
				boxContainer.addChildAt(label3, -1,
						null);
				boxContainer.addChildAt(inputField3, -1,
						null);
				boxContainer.setBorder(new Frame(20, 20, 10, 20));
				confirmPanel.removeAllChildren();
				confirmPanel.addChildAt(boxContainer, -1, "NORTH");
				PagedListPanel hintPanel = new PagedListPanel();
				hintPanel.getListView().setText(Messages.translate("TouchRoleUI.131") + Messages.translate("TouchRoleUI.132"));
				hintPanel.setBorder((TipRenderer) null);
				hintPanel.setFocusable(false);
				hintPanel.getListView().setFocusable(false);
				confirmPanel.addChildAt(hintPanel, -1, "CENTER");
			}
			ComponentContainer btnRow = new ComponentContainer();
			BoxLayout rowLayout = new BoxLayout();
			rowLayout.setHorizontalAlignment(0);
			btnRow.setContainerHandler(rowLayout);
			IconLabel submitBtn = new IconLabel(Messages.translate("TouchRoleUI.133"));
			submitBtn.setActionId(3414);
			submitBtn.setComponentId(31);
			btnRow.addChildAt(submitBtn, -1, null);
			confirmPanel.addChildAt(btnRow, -1, "SOUTH");
			contentPanel.removeAllChildren();
			contentPanel.addChildAt(confirmPanel, -1, "CENTER");
			return true;
		} else if (eventId == 3404) {
			// Store grid selected: remember the side, show the item's name and switch the bottom
			// bar to the store-side buttons.
			secondListActive = false;
			onRankDataLoaded(leftList.getSelectedItem());
			buildTabs(1);
			return true;
		} else if (eventId == 3405) {
			// Bag grid selected: the same steps, with the bag-side buttons.
			secondListActive = true;
			onRankDataLoaded(rightList.getSelectedItem());
			buildTabs(0);
			return true;
		} else if (secondListActive == false
				&& (eventId == 101 || eventId == 3406)
				&& (mode == 2 || mode == 5)) {
			// Store-side fire, or the bar's 101 button, in a transfer mode: a stack (count above
			// 1) gets menu 6, a single item gets 12, and an empty slot gets 7.
			if (leftList.getSelectedItem() != null) {
				selectedItem = leftList.getSelectedItem();
				if (leftList.getSelectedItem().getCount() > 1) {
					showPopupMenu((byte) 6);
				} else {
					showPopupMenu((byte) 12);
				}
			} else {
				showPopupMenu((byte) 7);
			}
			return true;
		} else if (secondListActive && (eventId == 101 || eventId == 3407)
				&& (mode == 2 || mode == 5)) {
			// Bag-side equivalent, using menus 8, 13 and 9.
			if (rightList.getSelectedItem() != null) {
				selectedItem = rightList.getSelectedItem();
				if (rightList.getSelectedItem().getCount() > 1) {
					showPopupMenu((byte) 8);
				} else {
					showPopupMenu((byte) 13);
				}
			} else {
				showPopupMenu((byte) 9);
			}
			return true;
		} else if (eventId == 2000) {
			// Save from the close confirmation or the tab 0 button: sends the pending points with
			// message 1512.
			sendStatPoints(0);
			return true;
		} else if (eventId == 1999) {
			// Reset button: discards the pending points and reloads the values from the role.
			resetStatPoints();
			return true;
		} else if (eventId == 2001) {
			dismiss();
			return true;
		} else if (eventId == 3418) {
			// Left button of messageDialog: sends the pending points with message 1544 instead.
			sendStatPoints(1);
			return true;
		} else if (eventId == 3419) {
			// Right button of messageDialog only closes it.
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
			}
			return true;
		} else if (eventId == 3420) {
			// Trade request for store-side equipment: the last argument is 2 in mode 2 and 4
			// otherwise, while the bag-side 3421 passes 1.
			if (selectedItem != null
					&& selectedItem instanceof EquipmentProps) {
				PropsManager.getInstance().requestTrade(
						(EquipmentProps) selectedItem,
						GameSession.getInstance().getMainRole().getUid(),
						(byte) (mode == 2 ? 2 : 4));
			}
			return true;
		} else if (eventId == 3421) {
			if (selectedItem != null
					&& selectedItem instanceof EquipmentProps) {
				PropsManager.getInstance().requestTrade(
						(EquipmentProps) selectedItem,
						GameSession.getInstance().getMainRole().getUid(), (byte) 1);
			}
			return true;
		} else if (eventId == 3422) {
			// Sort requests: 3422 sorts type 1 and refreshes bagItems, 3423 sorts type 2 with
			// warehouseItems, and 3424 sorts type 5 with equipItems. Failures are only printed,
			// and the event still counts as handled.
			try {
				PropsManager.getInstance().sortItems((byte) 1);
				PropsManager.getInstance().refreshItems(
						PropsManager.getInstance().bagItems);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (eventId == 3423) {
			try {
				PropsManager.getInstance().sortItems((byte) 2);
				PropsManager.getInstance().refreshItems(PropsManager.getInstance().warehouseItems);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else if (eventId == 2003) {
			// Role detail button: hands the main role to GameSession.selectRole.
			GameSession.getInstance().selectRole(GameSession.getInstance().getMainRole());
			return true;
		} else if (eventId == 2002) {
			autoAllocatePoints();
			return true;
		} else if (eventId == 3424) {
			try {
				PropsManager.getInstance().sortItems((byte) 5);
				PropsManager.getInstance().refreshItems(PropsManager.getInstance().equipItems);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		// Unclaimed ids go to handleAction, then to the panel that owns the current tab: 2 skills,
		// 3 meridian, 5 title command, 6 activity. Tab 4 always forwards to onTabEvent, but that
		// call never marks the event handled.
		if (handleAction(eventId)) {
			handled = true;
		} else if (panelType == 2
				&& SkillPanel.getInstance().onKey(eventId)) {
			handled = true;
		} else if (panelType == 3
				&& MeridianPanel.getInstance().onButtonClick(eventId)) {
			handled = true;
		} else if (panelType == 5
				&& TitleAchieve.getInstance().onCommand(eventId)) {
			handled = true;
		} else {
			if (panelType == 4) {
				TitleAchieve.getInstance().onTabEvent(targetObj,
						eventId);
			}
			if (panelType == 6
					&& ActivityPanel.getInstance().handleInput(targetObj,
							eventId)) {
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * RookieGuide is told only after the base dismissal work has run.
	 */
	@Override
	public final void onDismiss() {
		super.onDismiss();
		RookieGuide.getInstance().onDialogDismissed();
	}

	@Override
	public final void detach(Component2 parent) {
		GameClient.getInstance().register(this);
		super.detach(parent);
	}

	/**
	 * Shows text in a nearly full-screen modal popup (screen width minus 10, height minus 40) with
	 * a fixed translated suffix appended. Its buttons send 3418, which sends points with message
	 * 1544, and 3419, which closes it. The popup is built once and reused, and null text does
	 * nothing, including no guide notification.
	 */
	public final void showMessage(String text) {
		if (text != null) {
			if (messageDialog == null) {
				messageDialog = new PopupPanel();
				messageDialog.setComponentId(50007);
				messageDialog.setContainerHandler(new BorderLayout());
				int popW = GameEngine.getInstance().getWidth() - 10;
				int popH = GameEngine.getInstance().getHeight() - 40;
				messageDialog.setSize(popW, popH);
				messageDialog.setModal(true);
				messageText = new PagedListPanel();
				messageDialog.addChildAt(messageText, -1, "CENTER");
				messageText.setComponentId(50008);
				messageText.setBorder(new Frame(8, 8, 4, 8));
				dialogLeftButton = new IconLabel(Messages.translate("TouchRoleUI.199"));
				IconLabel dialogRightButton = new IconLabel(Messages.translate("TouchRoleUI.200"));
				dialogLeftButton.setComponentId(31);
				dialogRightButton.setComponentId(31);
				dialogLeftButton.setListener(this);
				dialogRightButton.setListener(this);
				dialogLeftButton.setActionId(3418);
				dialogRightButton.setActionId(3419);
				ComponentContainer btnBox = new ComponentContainer();
				btnBox.setContainerHandler(new BorderLayout());
				btnBox.addChildAt(dialogLeftButton, -1, "WEST");
				btnBox.addChildAt(dialogRightButton, -1, "EAST");
				btnBox.setBorder(new Frame(2, 2, 2, 2));
				messageDialog.addChildAt(btnBox, -1, "SOUTH");
			}
			String msg = text + Messages.translate("TouchRoleUI.201");
			messageText.getListView().setText(msg);
			messageDialog.popupCentered();
			dialogLeftButton.isFocusedVisible();
			RookieGuide.getInstance().onMessageShown();
		}
	}

	/**
	 * Called for components that registered this dialog as their VisibilityListener, which in this
	 * file are the four stat labels with action ids 5000 to 5003. The id offset picks the row to
	 * highlight, the same way the arrow handler does. An IconLabel whose offset is outside 0 to 3
	 * resets every row, and other components are ignored.
	 */
	@Override
	public final void show(Component2 comp) {
		if (comp instanceof IconLabel) {
			IconLabel icon = (IconLabel) comp;
			int idx = icon.getActionId() - 5000;
			for (int i = 0; i < 4; i++) {
				if (i == idx) {
					arrowButtons[i * 2].setState((byte) 2);
					arrowButtons[i * 2 + 1].setState((byte) 2);
					statLabels[i].setTextColor(65280);
				} else {
					arrowButtons[i * 2].setState((byte) 0);
					arrowButtons[i * 2 + 1].setState((byte) 0);
					statLabels[i].setTextColor(16777215);
				}
			}
		}
	}

	/**
	 * Entry point that picks the screen. Code 25 resets the pending points and tells RookieGuide,
	 * and 50 refreshes the gauge; neither changes mode or shows the dialog. Any other code becomes
	 * the mode, sets up that screen, then reselects and pops the dialog up centred, unless mode 5
	 * returns early.
	 */
	public final void switchMode(byte modeCode) {
		if (modeCode == 25) {
			resetStatPoints();
			RookieGuide.getInstance().onPointsReset();
		} else if (modeCode == 50) {
			refreshGauge();
		} else {
			mode = modeCode;
			switch (mode) {
			case 0:
				// The seven-tab frame and its panels are built once; tab order 0 to 6 matches the
				// panelType values in setPanelType and in the delegation in onEngineEvent.
				if (frame == null) {
					frame = GongTouchUI.createDefaultTab();
					rankPanel = new ComponentContainer();
					itemPanel = new ComponentContainer();
					statusPanel = new ComponentContainer();
					detailPanel = new ComponentContainer();
					shopPanel = new ComponentContainer();
					statGauge = new PagedListPanel();
					statGauge.setPaddingMin(200, 0);
					settingsPanel = new ComponentContainer();
					guildPanel = new ComponentContainer();
					armyPanel = new ComponentContainer();
					rankPanel.setComponentId(462);
					itemPanel.setComponentId(462);
					statusPanel.setComponentId(462);
					detailPanel.setComponentId(462);
					shopPanel.setComponentId(462);
					statGauge.setComponentId(462);
					settingsPanel.setComponentId(462);
					guildPanel.setComponentId(462);
					armyPanel.setComponentId(462);
					frame.addTabNamed(Messages.translate("TouchRoleUI.6"), rankPanel);
					frame.addTabNamed(Messages.translate("TouchRoleUI.7"), itemPanel);
					frame.addTabNamed(Messages.translate("TouchRoleUI.8"), statusPanel);
					frame.addTabNamed(Messages.translate("TouchRoleUI.9"), shopPanel);
					frame.addTabNamed(Messages.translate("TouchRoleUI.10"), settingsPanel);
					frame.addTabNamed(Messages.translate("TouchRoleUI.11"), guildPanel);
					frame.addTabNamed(Messages.translate("TouchRoleUI.12"), armyPanel);
					getContentPanel().setContainerHandler(new BorderLayout());
					getContentPanel().setBorder(new Frame(0, 4, 6, 4));
				}
				setTitle(Messages.translate("TouchRoleUI.13"));
				// The frame is added on every mode 0 open, and setPanelType(0) selects the stat
				// tab, which resets pending points whether or not it was built before.
				getContentPanel().addChildAt(frame, -1, "CENTER");
				setPanelType((byte) 0);
				break;

			case 2:
				// Storage mode starts at the two-choice panel with both bar buttons disabled.
				setTitle(Messages.translate("TouchRoleUI.0"));
				showOptionPanel();
				getLeftButton().setEnabled(false);
				getRightButton().setEnabled(false);
				break;

			case 5:
				// Mode 5 requires isJoined; otherwise a dialog explains why and nothing else is
				// shown.
				if (!GameState.getGameState().getTaskManager()
						.isJoined()) {
					ItemTooltipHelper.openOkDialog(Messages.translate("TouchRoleUI.1"), Messages.translate("TouchRoleUI.2"));
					return;
				}
				setTitle(Messages.translate("TouchRoleUI.3"));
				// Without equipItems, the list is requested and the method returns without showing
				// the dialog; onPropsShown is the callback that builds the subMode 5 list and pops
				// it up.
				if (PropsManager.getInstance().equipItems != null) {
					getLeftButton().setEnabled(false);
					getRightButton().setEnabled(true);
					getRightButton().setText(Messages.translate("TouchRoleUI.4"));
				} else {
					PropsManager.getInstance();
					PropsManager.requestWarehouse();
					return;
				}
				break;
			}
			reselect();
			popupCentered();
		}
	}

	@Override
	public final void hide(Component2 comp) {
	}

	/**
	 * Shows the subMode 2 transfer screen.
	 */
	@Override
	public final void onStop() {
		buildListView((byte) 2);
	}

	/**
	 * A type 2 change updates the labels and re-binds leftList to whatever array warehouseItems
	 * now holds.
	 */
	@Override
	public final void onPropTypeChanged(byte type) {
		if (type == 2) {
			updateInfoLabels();
			if (leftList != null) {
				leftList.setItems(PropsManager.getInstance().warehouseItems);
			}
		}
	}

	/**
	 * In mode 2, clearing the props replays the close event 103. That returns to the option panel
	 * if the password panel is showing and dismisses otherwise.
	 */
	@Override
	public final void onPropsCleared() {
		if (mode == 2) {
			onEngineEvent((Object) null, 103);
		}
	}

	/**
	 * Switches the tab content and the bottom bar for panelId, then selects that tab in the frame,
	 * so frame must already exist (switchMode(0) builds it). Tabs 0 and 1 build their content
	 * once, guarded by panelFlags and listPanel, while tabs 2 to 6 hand their panel to another
	 * singleton on every visit.
	 */
	public final void setPanelType(byte panelId) {
		panelType = panelId;
		switch (panelType) {
		case 0:
			setPanelsEnabled(false, false);
			getBodyPanel().setEnabled(true);
			getLeftButton().setEnabled(false);
			getRightButton().setEnabled(false);
			// Tab 0 bar: 2000 save, 1999 reset and 2002 auto-assign on the east, 2003 role detail
			// on the west; it is rebuilt on each visit.
			IconLabel savePoints = new IconLabel(Messages.translate("TouchRoleUI.23"));
			savePoints.setComponentId(423);
			savePoints.setActionId(2000);
			savePoints.setActive(false);
			IconLabel reloadStats = new IconLabel(Messages.translate("TouchRoleUI.24"));
			reloadStats.setComponentId(423);
			reloadStats.setActionId(1999);
			reloadStats.setActive(false);
			IconLabel autoAssign = new IconLabel(Messages.translate("TouchRoleUI.25"));
			autoAssign.setComponentId(423);
			autoAssign.setActionId(2002);
			autoAssign.setActive(false);
			IconLabel roleDetail = new IconLabel(Messages.translate("TouchRoleUI.26"));
			roleDetail.setComponentId(423);
			roleDetail.setActionId(2003);
			roleDetail.setActive(false);
			ComponentContainer fullRow = new ComponentContainer();
			FlowLayout fLayout = new FlowLayout();
			fLayout.setGap(4);
			fLayout.setGap(0);
			fullRow.setContainerHandler(new BorderLayout());
			ComponentContainer btnGroup1 = new ComponentContainer();
			btnGroup1.setContainerHandler(fLayout);
			btnGroup1.addChildAt(savePoints, -1, null);
			btnGroup1.addChildAt(reloadStats, -1, null);
			btnGroup1.addChildAt(autoAssign, -1, null);
			fullRow.addChildAt(btnGroup1, -1, "EAST");
			ComponentContainer btnGroup2 = new ComponentContainer();
			btnGroup2.setContainerHandler(fLayout);
			btnGroup2.addChildAt(roleDetail, -1, null);
			fullRow.addChildAt(btnGroup2, -1, "WEST");
			getBodyPanel().removeAllChildren();
			getBodyPanel().setContainerHandler(new BorderLayout());
			getBodyPanel().addChildAt(fullRow, -1, null);
			// bit 0 of panelFlags is set once this tab's content has been built
			boolean isInitialized = false;
			if ((panelFlags >>> 0 & 1) == 1) {
				isInitialized = true;
			}
			// On return visits the reset throws pending allocations away, so switching tabs
			// discards unsaved points.
			if (isInitialized) {
				resetStatPoints();
			} else {
				// First visit: the stats sheet fills the centre, and the east column holds four
				// rows of decrement arrow, stat label and increment arrow, then the
				// remaining-points label.
				rankPanel.setContainerHandler(new BorderLayout());
				infoPanel = new PagedListPanel();
				infoPanel.setBorder((TipRenderer) null);
				infoPanel.getListView().setFocusable(false);
				rankPanel.addChildAt(infoPanel, -1, "CENTER");
				goldLabel = new IconLabel(Messages.translate("TouchRoleUI.27"));
				goldLabel.setFocusable(false);
				goldLabel.setTextColor(16776960);
				ComponentContainer statPanel = new ComponentContainer();
				statPanel.setContainerHandler(new BorderLayout());
				statPanel.setBorder(new Frame(8, 8, 8, 8));
				rankPanel.addChildAt(statPanel, -1, "EAST");
				ComponentContainer rightBox = new ComponentContainer();
				rightBox.setComponentId(463);
				BoxLayout rightLayout = new BoxLayout();
				rightLayout.setFill(true);
				rightLayout.setGap(0);
				rightBox.setContainerHandler(rightLayout);
				statPanel.addChildAt(rightBox, -1, "CENTER");
				statLabels = new IconLabel[4];
				arrowButtons = new IconLabel[8];
				// Stat labels get ten widths of '1' as both their minimum and maximum padding,
				// which fixes their width.
				int btnWidth = ComponentContainer.defaultStyle.charWidth('1') * 10;
				FlowLayout standardFlow = new FlowLayout();
				standardFlow.setAlignment(0);
				standardFlow.setGap(15);
				// Even i is the decrement arrow and odd i the increment arrow of stat i/2,
				// matching the 1100 + i decoding in onEngineEvent. Each arrow uses three 28 by 28
				// cells of one shared texture: a base cell plus one cell each for states 3 and 2.
				for (int i = 0; i < 8; i++) {
					arrowButtons[i] = new IconLabel();
					if (i % 2 == 0) {
						IconLabel btn = arrowButtons[i];
						if (cachedTexture == null) {
							cachedTexture = ResourceManager
									.getInstance()
									.getImage(1292672993);
						}
						if (btn != null) {
							btn.setIconBounds(cachedTexture, 140, 0, 28, 28);
							btn.setStateIcon((byte) 3, cachedTexture,
									84, 0, 28, 28);
							btn.setStateIcon((byte) 2, cachedTexture,
									28, 0, 28, 28);
						}
					} else {
						IconLabel btn = arrowButtons[i];
						if (cachedTexture == null) {
							cachedTexture = ResourceManager
									.getInstance()
									.getImage(1292672993);
						}
						if (btn != null) {
							btn.setIconBounds(cachedTexture, 112, 0, 28, 28);
							btn.setStateIcon((byte) 3, cachedTexture,
									56, 0, 28, 28);
							btn.setStateIcon((byte) 2, cachedTexture, 0,
									0, 28, 28);
						}
						// Each stat label is created along with the odd arrow but is added to the
						// row after the even arrow; this works because the second loop runs after
						// all labels exist.
						statLabels[i >> 1] = new IconLabel(
								Messages.translate("TouchRoleUI.28"));
						statLabels[i >> 1].setFont(ItemTooltipHelper.smallFont);
						statLabels[i >> 1].setComponentId(50018);
						statLabels[i >> 1].setFocusable(true);
						statLabels[i >> 1].setVisibilityListener(this);
						statLabels[i >> 1].setActionId((i >> 1) + 5000);
						statLabels[i >> 1].setPaddingMin(btnWidth, -1);
						statLabels[i >> 1].setPaddingMax(btnWidth, -1);
					}
					arrowButtons[i].setActionId(i + 1100);
					arrowButtons[i].setActive(false);
				}
				ComponentContainer statRow = null;
				// A row opens on each even i and is added to rightBox on each odd i, giving arrow,
				// label, arrow for each stat.
				for (int i = 0; i < 8; i++) {
					if (i % 2 == 0) {
						statRow = new ComponentContainer();
						statRow.setContainerHandler(standardFlow);
						statRow.setBorder(new Frame(5, 5, 5, 5));
					}
					statRow.addChildAt(arrowButtons[i], -1, null);
					if (i % 2 == 0) {
						statRow.addChildAt(statLabels[i >> 1], -1,
								null);
					}
					if (i % 2 == 1) {
						rightBox.addChildAt(statRow, -1, null);
					}
				}
				rightBox.addChildAt(goldLabel, -1, null);
				// Stat 0 starts highlighted, the same state show or the arrow handler would leave
				// for it.
				arrowButtons[0].setState((byte) 2);
				arrowButtons[1].setState((byte) 2);
				statLabels[0].setTextColor(65280);
				// allocated must exist before resetStatPoints runs, since that call zeroes it.
				allocated = new short[4];
				resetStatPoints();
				setFlag((byte) 0);
			}
			break;

		case 1:
			setPanelsEnabled(false, false);
			getBodyPanel().setEnabled(false);
			// Tab 1 builds its text panel once, with statGauge on the east, and on each visit
			// sends a keep-alive and refreshes both texts.
			if (listPanel == null) {
				listPanel = new PagedListPanel();
				listPanel.setBorder((TipRenderer) null);
				listPanel.getListView().setFocusable(false);
				itemPanel.setContainerHandler(new BorderLayout());
				itemPanel.addChildAt(listPanel, -1,
						"CENTER");
				itemPanel.addChildAt(statGauge, -1,
						"EAST");
			}
			setFlag((byte) 1);
			GameState.getGameState();
			GameState.sendKeepAlive();
			refreshGauge();
			listPanel.getListView().setText(
					Hero.readState(GameSession.getInstance()
							.getMainRole()));
			break;

		case 2:
			getBodyPanel().setEnabled(true);
			setPanelsEnabled(false, true);
			getLeftButton().setText(Messages.translate("TouchRoleUI.14"));
			getRightButton().setText(Messages.translate("TouchRoleUI.15"));
			if (infoLabel == null) {
				infoLabel = new IconLabel();
				infoLabel.setFocusable(false);
			}
			getBodyPanel().removeAllChildren();
			getBodyPanel().setContainerHandler(new GridLayout());
			getBodyPanel().addChildAt(infoLabel, -1, null);
			infoLabel.setEnabled(true);
			// The bar text is the level plus, when getBonusLevel is above zero, a second
			// translated label and that value; a bonus of 0 adds nothing.
			int greenLevel = GameSession.getInstance().getMainRole().getBonusLevel();
			infoLabel.setText(Messages.translate("TouchRoleUI.16")
					+ GameSession.getInstance().getMainRole().getLevel()
					+ (greenLevel <= 0 ? ""
							: (Messages.translate("TouchRoleUI.18") + greenLevel)));
			// The skill panel fills statusPanel, and its events arrive through onEngineEvent while
			// panelType is 2.
			SkillPanel.getInstance().attachTo(statusPanel);
			RookieGuide.getInstance().onRankTabShown();
			break;

		case 3:
			setPanelsEnabled(true, true);
			getBodyPanel().setEnabled(true);
			MeridianPanel.getInstance().setupView(shopPanel);
			break;

		case 4:
			setPanelsEnabled(false, false);
			getBodyPanel().setEnabled(false);
			TitleAchieve.getInstance().buildTabPanel(settingsPanel);
			break;

		case 5:
			setPanelsEnabled(true, true);
			getBodyPanel().setEnabled(false);
			getLeftButton().setText(Messages.translate("TouchRoleUI.19"));
			getRightButton().setText(Messages.translate("TouchRoleUI.20"));
			TitleAchieve.getInstance().buildPanel(guildPanel);
			break;

		case 6:
			setPanelsEnabled(true, true);
			getBodyPanel().setEnabled(false);
			getRightButton().setText(Messages.translate("TouchRoleUI.21"));
			getLeftButton().setText(Messages.translate("TouchRoleUI.22"));
			ActivityPanel.getInstance().setupContent(armyPanel);
			break;
		}
		frame.setSelectedIndex((int) panelType);
	}

	@Override
	public final void onPropsRefresh() {
		updateInfoLabels();
	}

	@Override
	public final void onPropsShown() {
		buildListView((byte) 5);
		getLeftButton().setEnabled(false);
		getRightButton().setEnabled(false);
		reselect();
		popupCentered();
	}

	@Override
	public final void onPropsReset() {
	}

	@Override
	public final void onPropsHidden() {
	}

	@Override
	public final void onPropsSaved() {
		updateInfoLabels();
	}

	/**
	 * Discards pending points. It reloads remainingPoints from the role's free points, zeroes
	 * spentPoints and allocated, redraws the four stat labels and the remaining label with their
	 * own translation keys, refreshes the stats sheet and closes messageDialog. Before tab 0 is
	 * built statLabels is null, and the sheet update below also does nothing while infoPanel is
	 * null.
	 */
	public final void resetStatPoints() {
		if (statLabels != null) {
			PlayerUnit role = GameSession.getInstance().getMainRole();
			remainingPoints = (short) role.getFreePoints();
			spentPoints = 0;
			statLabels[0].setText(Messages.translate("TouchRoleUI.29")
					+ role.getStrength());
			statLabels[1].setText(Messages.translate("TouchRoleUI.30")
					+ role.getAgility());
			statLabels[2].setText(Messages.translate("TouchRoleUI.31")
					+ role.getIntellect());
			statLabels[3].setText(Messages.translate("TouchRoleUI.32")
					+ role.getVitality());
			goldLabel.setText(Messages.translate("TouchRoleUI.33")
					+ remainingPoints);
			for (int i = 0; i < 4; i++) {
				allocated[i] = 0;
			}
			infoPanel.getListView().setText(buildStatsText());
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
			}
		}
		if (infoPanel != null) {
			infoPanel.getListView().setText(buildStatsText());
		}
	}

	/**
	 * Closing in mode 2 or 5 forgets every transfer widget and the dialog, so the next open
	 * rebuilds them and re-reads the store arrays; it also calls closeWarehouse in mode 5 or
	 * closeStorage in mode 2. In every mode the content is cleared before RookieGuide is told.
	 */
	@Override
	public final void dismiss() {
		super.dismiss();
		switch (mode) {
		case 2:
		case 5:
			contentPanel.removeAllChildren();
			mainPanel = null;
			optionsPanel = null;
			confirmPanel = null;
			inputField = null;
			inputField2 = null;
			inputField3 = null;
			dialog = null;
			leftList = null;
			rightList = null;
			leftValueLabel = null;
			leftCountLabel = null;
			rightLevelLabel = null;
			rightCountLabel = null;
			nameLabel = null;
			selectedItem = null;
			if (mode == 5) {
				PropsManager.getInstance().closeWarehouse();
			} else if (mode == 2) {
				PropsManager.getInstance().closeStorage();
			}
			contentPanel.removeAllChildren();
			break;

		default:
			break;
		}
		getContentPanel().removeAllChildren();
		RookieGuide.getInstance().onRoleUIClosed();
	}

	/**
	 * Shared by all instances and loaded on first use by buildListView.
	 */
	public static GameImage[] icons = null;
	/**
	 * Singleton slot managed by getInstance and destroyInstance.
	 */
	static RoleStatUI instance = null;
	/**
	 * Tabbed frame of mode 0; null until switchMode(0) builds it, and setPanelType needs it.
	 */
	TabbedPanel frame = null;
	private IconLabel infoLabel;
	/**
	 * Popup created by showMessage; resetStatPoints and event 3419 close it.
	 */
	private PopupPanel messageDialog;
	private PagedListPanel messageText;
	private IconLabel dialogLeftButton;
	/**
	 * Texture for the eight arrow buttons, loaded once on the first build of tab 0 and kept across
	 * instances.
	 */
	private static GameImage cachedTexture;
}
