/*
 * Touch-screen mail dialog that shows pages of inbox and outbox mail, a detail view of one mail
 * with its attachments and charges, and a compose form with two attachment slots filled from the
 * bag. One singleton instance registers with MailManager, and onEngineEvent handles button action
 * ids, menu choices and manager events alike. The field mode picks the view (1 list, 2 detail, 3
 * compose), and each view swaps its container into contentPanel. Paging depends on popupCentered
 * having measured itemsPerPage; nextPage asks MailManager for rows not yet loaded and draws only
 * when enough are loaded. Attached bag items leave the bag when placed in a slot and go back when
 * removed or when the draft is cleared.
 */
package com.melbelix.mail.ui;

import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.g.mail.MailItem;
import com.melbelix.g.mail.MailManager;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.client.GameClient;
import com.melbelix.society.ui.SocietyRelationUI;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.FourButtonPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.ItemGrid;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.TipRenderer;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.ui.Frame;
import com.alveza.ui.ImageView2;
import com.alveza.ui.LineBorder;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrappedLabel;
import com.alveza.util.ShortPoint;

/**
 * Most panels are built lazily on first use and then reused each time their view is swapped back
 * into the content panel.
 */
public final class TouchMailUI extends DialogPanel {
	/**
	 * Sprite sheet for the list rows, loaded on the first bindItem call and cut into 16-pixel-wide
	 * cells by status column and read state.
	 */
	private static GameImage mailIcon;
	/**
	 * Pager arrow image, loaded once by buildListPanel and used by both arrows, the next arrow
	 * with frame 2.
	 */
	public static GameImage icon;
	/**
	 * Set by getInstance; reset clears it, so the next getInstance builds a new dialog.
	 */
	private static TouchMailUI instance;
	/**
	 * Marker for row titles of locked mail whose readState is not 3, loaded on first need.
	 */
	private static GameImage selectedIcon = null;

	/**
	 * Shows current page and page count of the active list; refreshList sets it.
	 */
	private InfoPanel pager;
	/**
	 * Row panels for one page, created by popupCentered with itemsPerPage entries; while null,
	 * getItem returns null.
	 */
	private FourButtonPanel[] itemSlots;

	/**
	 * Popup menu that showMenu refills for every context; its entries send action ids back to
	 * onEngineEvent.
	 */
	private MenuBar actionMenu;
	/**
	 * Quantity prompt for attaching part of a stack; hideNoteDialog drops it, so the next event
	 * 1265 builds it again.
	 */
	private PopupPanel noteDialog;
	private MultiTapTextField noteInput;

	/**
	 * listPanel holds itemPanel (the rows) and the pager row; filterPanel holds the two
	 * compose-type choices.
	 */
	private ComponentContainer listPanel, itemPanel, filterPanel;

	/**
	 * View state: 0 before anything is shown, 1 list with tabs, 2 detail of currentMail, 3 compose
	 * form. goBack, event 100 and the key handler branch on it.
	 */
	private byte mode = 0;
	/**
	 * Selected tab index; 0 reads the inbox and any other value the outbox in getSelectedMail,
	 * nextPage and refreshList.
	 */
	private byte listType = 0;
	/**
	 * Pages count from 1; updatePageCounts keeps page counts at 1 or more and clamps the current
	 * pages to them.
	 */
	private byte inboxPage = 1;
	private byte inboxPageCount = 1;
	private byte outboxPage = 1;
	private byte outboxPageCount = 1;
	/**
	 * Rows per page; stays -1 until popupCentered measures it, and loops bounded by it do nothing
	 * while it is negative.
	 */
	private byte itemsPerPage = -1;
	/**
	 * Row position within the current page, taken from a row's action id minus 1266.
	 */
	private byte selectedIndex = 0;

	/**
	 * Detail view widgets, created once by onRecordUpdated.
	 */
	private ComponentContainer detailPanel = null;
	private IconLabel senderLabel = null;
	private IconLabel titleLabel3 = null;
	private PagedListPanel bodyView = null;
	private IconLabel leftSlot = null;
	private IconLabel rightSlot = null;
	private IconLabel infoLabel = null;

	/**
	 * Compose form widgets, created once by showCompose.
	 */
	private ComponentContainer composePanel = null;
	private MultiTapTextField nameField = null;
	private MultiTapTextField subjectField = null;
	private WrappedLabel bodyField = null;
	private MultiTapTextField amountField = null;
	private IconLabel leftGiftSlot = null;
	private IconLabel rightGiftSlot = null;
	private IconLabel amountLabel = null;

	/**
	 * Mail being composed. Its senderId and senderName hold the recipient, status holds the
	 * compose type, and firstItem and secondItem hold the attached bag items.
	 */
	private MailItem draft = null;
	/**
	 * Which gift slot the bag picker fills: 0 the left slot (firstItem), 1 the right slot
	 * (secondItem); set by events 1250 and 1251.
	 */
	private byte slotIndex = 0;
	/**
	 * Mail shown in the detail view; goBack clears it.
	 */
	private MailItem currentMail = null;

	/**
	 * Modal bag picker: a grid of bag items with an info area below it.
	 */
	private PopupPanel contactDialog = null;
	private ItemGrid contactList = null;

	private PagedListPanel contactInfoView = null;

	/**
	 * Three tabs: tabs 0 and 2 share listPanel and differ only in listType, tab 1 shows
	 * filterPanel.
	 */
	TabbedPanel tabBar = null;
	/**
	 * Slot borders shared by all attachment slots, built on the first styleSlot call: a cursor
	 * image for state 2 and a 3-pixel padding frame.
	 */
	ImageView2 borderInsets = null;
	Frame paddingInsets = null;

	/**
	 * Registering as a MailManager listener is what routes manager events into onEngineEvent. Both
	 * side buttons start disabled; the detail and compose views enable the left one, and goBack
	 * disables it again.
	 */
	protected TouchMailUI() {
		this.setTitle(Messages.translate("TouchMailUI.0"));
		MailManager.getInstance().addListener(this);
		this.getContentPanel().setContainerHandler(new BorderLayout());
		this.getLeftButton().setEnabled(false);
		this.getRightButton().setEnabled(false);
		this.getPrevArrow().setIcon((GameImage) null);
	}

	/**
	 * Returns the row panel for page position n, creating it and adding it to itemPanel on first
	 * use. Its action id 1266 + n lets onEngineEvent recover n from a tap. Returns null when
	 * itemSlots is null.
	 */
	private FourButtonPanel getItem(int n) {
		FourButtonPanel slot2 = null;
		if (this.itemSlots != null && n <= this.itemSlots.length) {
			if (this.itemSlots[n] == null) {
				this.itemSlots[n] = new FourButtonPanel();
				this.itemSlots[n].setComponentId(50017);
				this.itemSlots[n].setActionId(1266 + n);
				this.itemSlots[n].getTitleLabel().setLayoutMode(1);
				this.itemPanel.addChildAt(this.itemSlots[n], -1, null);
			}
			slot2 = this.itemSlots[n];
		}

		return slot2;
	}

	/**
	 * Switches to the detail view (mode 2) for rec. The panel tree is built on the first call and
	 * reused later; with a null rec the widgets keep whatever they showed before. The next arrow
	 * gets id 426 as in showCompose, and goBack sets 425 again.
	 */
	private void onRecordUpdated(MailItem rec) {
		this.mode = 2;
		// Layout: subject and sender labels on top, the scrollable body in the middle, and below
		// the body a box with the two attachment slots and a charges line.
		if (this.detailPanel == null) {
			this.detailPanel = new ComponentContainer();
			this.detailPanel.setContainerHandler(new BorderLayout());
			ComponentContainer headerPanel = new ComponentContainer();
			BoxLayout headerBox = new BoxLayout();
			headerPanel.setContainerHandler(headerBox);
			this.senderLabel = new IconLabel(
					Messages.translate("TouchMailUI.64"));
			this.senderLabel.setActive(false);
			this.senderLabel.setAllStateColors(0xFFFFFF);
			this.titleLabel3 = new IconLabel(
					Messages.translate("TouchMailUI.65"));
			this.titleLabel3.setActive(false);
			this.titleLabel3.setAllStateColors(0xFFFFFF);
			headerPanel.setComponentId(50007);
			headerPanel.addChildAt(this.senderLabel, -1, null);
			headerPanel.addChildAt(this.titleLabel3, -1, null);
			headerPanel.setBorder(new Frame(12, 12, 6, 12));
			this.detailPanel.addChildAt(headerPanel, -1, "NORTH");
			this.bodyView = new PagedListPanel();
			this.detailPanel.addChildAt(this.bodyView, -1, "CENTER");
			this.bodyView.setComponentId(50005);
			this.bodyView.getScrollPane().setComponentId(10012);
			LineBorder lb = new LineBorder(0x248EC9);
			this.bodyView.getScrollPane().setBorder(lb);
			Frame innerPadding = new Frame(4, 6, 2, 6);
			this.bodyView.getScrollPane().setBorder(innerPadding);
			this.bodyView.setBorder(new Frame(4, 4, 3, 4));
			// Placeholder body text until a mail is bound.
			this.bodyView.getListView().setText(
					Messages.translate("TouchMailUI.66"));
			ComponentContainer residentItemWidget = new ComponentContainer();
			residentItemWidget.setContainerHandler(headerBox);
			IconLabel tmpLabel = new IconLabel(
					Messages.translate("TouchMailUI.67"));
			tmpLabel.setActive(false);
			this.infoLabel = new IconLabel(
					Messages.translate("TouchMailUI.68"));
			this.infoLabel.setActive(false);
			residentItemWidget.setComponentId(50018);
			residentItemWidget.setBorder(lb);
			residentItemWidget.setBorder(innerPadding);
			// Both slots start as blank 38x38 cells; their action ids 1261 and 1262 open the
			// attachment menus in onEngineEvent.
			this.leftSlot = new IconLabel();
			this.rightSlot = new IconLabel();
			this.leftSlot.setIconBounds(ItemTooltipHelper.altDigitImages[0], 0,
					0, 38, 38);
			this.rightSlot.setIconBounds(ItemTooltipHelper.altDigitImages[0], 0,
					0, 38, 38);
			this.leftSlot.setActionId(1261);
			this.rightSlot.setActionId(1262);
			this.styleSlot(this.leftSlot);
			this.styleSlot(this.rightSlot);
			ComponentContainer itemsBox = new ComponentContainer();
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setGap(8);
			itemsBox.setContainerHandler(flowLayout);
			itemsBox.addChildAt(tmpLabel, -1, null);
			itemsBox.addChildAt(this.leftSlot, -1, null);
			itemsBox.addChildAt(this.rightSlot, -1, null);
			residentItemWidget.addChildAt(itemsBox, -1, null);
			residentItemWidget.addChildAt(this.infoLabel, -1, null);
			ComponentContainer southPanel = new ComponentContainer();
			southPanel.setContainerHandler(new BorderLayout());
			southPanel.addChildAt(residentItemWidget, -1, "CENTER");
			southPanel.setBorder(new Frame(2, 0, 0, 0));
			this.bodyView.addChildAt(southPanel, -1, "SOUTH");
			this.detailPanel.setBorder(new Frame(1, 1, 1, 1));
		}

		if (rec != null) {
			// senderLabel shows the subject and titleLabel3 the sender name, each after a
			// translated prefix.
			this.senderLabel.setText(String.valueOf(String
					.valueOf(new StringBuffer(String.valueOf(String
							.valueOf(Messages
									.translate("TouchMailUI.69"))))
							.append(rec.subject))));
			this.titleLabel3.setText(String.valueOf(String
					.valueOf(new StringBuffer(String.valueOf(String
							.valueOf(Messages
									.translate("TouchMailUI.70"))))
							.append(rec.senderName))));
			this.bodyView.getListView().setText(rec.body);
			// Status 1 mail shows only its fee; any other status lists each nonzero charge.
			// Example: fee 50 and deposit 10 with discount and surcharge 0 give message 73 then
			// "50", then message 76 then "10". When all four are 0 the line falls back to message
			// 78.
			if (rec.status == 1) {
				this.infoLabel.setText(String.valueOf(String.valueOf(String
						.valueOf(new StringBuffer(String.valueOf(String
								.valueOf(Messages
										.translate("TouchMailUI.71"))))
								.append(rec.fee)))));
			} else {
				String itemsString = "";
				if (rec.fee != 0) {
					itemsString = String
							.valueOf(String
									.valueOf(new StringBuffer(String.valueOf(String
											.valueOf("")))
											.append(Messages
													.translate("TouchMailUI.73"))
											.append(rec.fee)));
				}
				if (rec.discount != 0) {
					itemsString = String
							.valueOf(String
									.valueOf(new StringBuffer(String.valueOf(String
											.valueOf(itemsString)))
											.append(Messages
													.translate("TouchMailUI.74"))
											.append(rec.discount)));
				}
				if (rec.surcharge != 0) {
					itemsString = String
							.valueOf(String
									.valueOf(new StringBuffer(String.valueOf(String
											.valueOf(itemsString)))
											.append(Messages
													.translate("TouchMailUI.75"))
											.append(rec.surcharge)));
				}
				if (rec.deposit != 0) {
					itemsString = String
							.valueOf(String
									.valueOf(new StringBuffer(String.valueOf(String
											.valueOf(itemsString)))
											.append(Messages
													.translate("TouchMailUI.76"))
											.append(rec.deposit)));
				}
				if (itemsString.equals("")) {
					itemsString = Messages
							.translate("TouchMailUI.78");
				}
				this.infoLabel.setText(itemsString);
			}
			// An empty slot is reset to the blank image, so a mail without attachments does not
			// keep icons from the mail shown before it.
			if (rec.firstItem != null) {
				this.leftSlot.setIcon(ItemTooltipHelper
						.getItemImage2(rec.firstItem));
			} else {
				this.styleSlot(this.leftSlot);
			}
			if (rec.secondItem != null) {
				this.rightSlot.setIcon(ItemTooltipHelper
						.getItemImage2(rec.secondItem));
			} else {
				this.styleSlot(this.rightSlot);
			}
			// Kept for the detail-view actions: events 1244, 1252, 1253, 1377, 1378 and the mode-2
			// menu on event 100.
			this.currentMail = rec;
		}

		this.setTitle(Messages.translate("TouchMailUI.79"));
		// Replaces whatever view is current with the detail panel.
		this.contentPanel.removeAllChildren();
		this.contentPanel.addChildAt(this.detailPanel, -1, "CENTER");
		this.getLeftButton().setEnabled(true);
		this.getLeftButton().setText(
				String.valueOf(Messages
						.translate("TouchMailUI.80")));
		this.getNextArrow().setComponentId(426);
		this.reselect();
	}

	/**
	 * Fills one list row from rec: subject line with an optional lock icon, sender line, a state
	 * icon cut from the mail sheet, and a time-left label. The title is yellow (0xFFF400) for
	 * status 1 and white otherwise, and the icon column follows the same split.
	 */
	private static void bindItem(FourButtonPanel panel, MailItem rec) {
		int iconHeight = 13;
		int timeColor = 0;
		int labelColor = 0xFF0000;
		int iconColumn = 0;
		if (rec.status == 1) {
			iconColumn = 0;
		} else {
			iconColumn = 1;
		}

		String titleText = String
				.valueOf(String.valueOf(new StringBuffer(
						String.valueOf(String
								.valueOf(Messages
										.translate("TouchMailUI.14"))))
						.append(rec.subject)));
		// The lock icon appears only for locked mail whose readState is not 3; otherwise any icon
		// left from an earlier binding of this reused row is removed.
		if (rec.locked && rec.readState != 3) {
			if (selectedIcon == null) {
				selectedIcon = ResourceManager.getInstance().getImage(
						965178997);
			}
			panel.getTitleLabel().setIcon(selectedIcon);
		} else {
			panel.getTitleLabel().setIcon((GameImage) null);
		}
		panel.getTitleLabel().setText(titleText);
		panel.getNameLabel()
				.setText(
						String.valueOf(String
								.valueOf(new StringBuffer(String.valueOf(String
										.valueOf(Messages
												.translate("TouchMailUI.15"))))
										.append(rec.senderName))));
		panel.getNameLabel().setAllStateColors(0xFFFFFF);
		if (mailIcon == null) {
			mailIcon = ResourceManager.getInstance().getImage(-1319801269);
		}
		// Source cell in the sheet: x = column * 16; y 0 and height 13 when readState is 0, else y
		// 13 and height 16. Example: a status 1 mail with readState 1 uses the 16x16 cell at (0,
		// 13).
		panel.getIconLabel().setIconBounds(mailIcon,
				iconColumn * 16,
				rec.readState == 0 ? 0 : 13, 16,
				rec.readState != 0 ? 16 : iconHeight);
		panel.getTitleLabel().setAllStateColors(iconColumn == 0 ? 0xFFF400 : 0xFFFFFF);

		String timeStr = Messages
				.translate("TouchMailUI.16");
		// Seconds left until rec.timestamp by the session's game clock; zero or less shows message
		// 17 instead.
		int seconds = (int) ((rec.timestamp - GameSession.getInstance()
				.getGameTimeMillis()) / 1000);
		if (seconds <= 0) {
			timeStr = Messages
					.translate("TouchMailUI.17");
		} else {
			// Days, hours and minutes are appended in turn. A day or more colors the label green;
			// otherwise hours below 5, or any minutes, color it red. Example: 95400 s is 1 day, 2
			// hours, 30 minutes, green; 11400 s is 3 hours 10 minutes, red.
			int part = seconds / 86400;
			if (part != 0) {
				timeColor = 0x00FF00;
				timeStr = String.valueOf(String.valueOf(new StringBuffer(
						String.valueOf(String.valueOf(timeStr))).append(part)
						.append(Messages
								.translate("TouchMailUI.18"))));
				// Only the remainder is kept, so the hour and minute parts count what is left
				// after whole days.
				seconds %= 86400;
			}
			part = seconds / 3600;
			if (part != 0) {
				if (timeColor == 0 && part < 5) {
					timeColor = 0xFF0000;
				}
				timeStr = String.valueOf(String.valueOf(new StringBuffer(
						String.valueOf(String.valueOf(timeStr))).append(part)
						.append(Messages
								.translate("TouchMailUI.19"))));
				seconds %= 3600;
			}
			part = seconds / 60;
			if (part != 0) {
				timeColor = timeColor == 0 ? 0xFF0000 : timeColor;
				timeStr = String.valueOf(String.valueOf(new StringBuffer(
						String.valueOf(String.valueOf(timeStr))).append(part)
						.append(Messages
								.translate("TouchMailUI.20"))));
			}
			// When no part set a color (under a minute left, or whole hours of 5 or more with no
			// minutes and no day), the text becomes message 21 and the label keeps the default
			// red. Example: exactly 21600 s (6 hours) takes this path.
			if (timeColor == 0) {
				timeStr = Messages.translate("TouchMailUI.21");
			} else {
				labelColor = timeColor;
			}
		}

		// labelColor is red unless a day, hour or minute part set timeColor above.
		panel.getTimeLabel().setAllStateColors(labelColor);
		panel.getTimeLabel().setText(timeStr);
	}

	/**
	 * Resets an attachment slot to the blank 38x38 image and gives it the shared padding border
	 * plus the state-2 cursor border. A null slot is ignored, so this can run before the compose
	 * or detail panels exist.
	 */
	private void styleSlot(IconLabel slot) {
		if (slot != null) {
			ItemGrid.initCursor();
			slot.setIconBounds(ItemTooltipHelper.altDigitImages[0], 0, 0, 38,
					38);
			// Built on the first call and shared by all four slots after that.
			if (this.borderInsets == null) {
				this.borderInsets = new ImageView2();
				this.borderInsets.setOffset(22, 45);
				if (ItemGrid.cursorAnim == null) {
					ItemGrid.initCursor();
				}
				this.borderInsets.setImage(ItemGrid.cursorAnim);
				this.borderInsets.setBounds(3, 3, 3, 3);
				this.paddingInsets = new Frame();
				this.paddingInsets.setBounds(3, 3, 3, 3);
			}
			slot.setBorder(this.paddingInsets);
			slot.setStateBorder(this.borderInsets, (byte) 2);
		}
	}

	/**
	 * Back action. In list mode it closes the bag picker if it is showing, or else sets listType
	 * to 0 and dismisses the dialog. From detail or compose it returns to the list; leaving
	 * compose first hands attachments back to the bag through clearDraft and then drops the draft.
	 */
	private void goBack() {
		if (this.mode == 1) {
			if (this.contactDialog == null || !this.contactDialog.isShowing()) {
				this.listType = 0;
				this.dismiss();
			} else {
				this.hideContactPicker();
			}
		} else {
			// currentMail is cleared before the list returns, so detail-only actions see null
			// until a mail is opened again.
			this.currentMail = null;
			if (this.mode == 3) {
				this.clearDraft();
				this.draft = null;
			}

			this.mode = 1;
			this.setTitle(Messages
					.translate("TouchMailUI.63"));
			this.contentPanel.removeAllChildren();
			this.contentPanel.addChildAt(this.tabBar, -1, "CENTER");
			// refreshTab restarts the selected list at page 1.
			this.refreshTab();
			this.getNextArrow().setComponentId(425);
			this.getLeftButton().setEnabled(false);
			this.reselect();
		}
	}

	/**
	 * Empties the compose form and hands attachments back to the bag, then resets the draft's fee,
	 * message id, items, body and subject. The recipient fields (senderId, senderName) are kept.
	 * Does nothing when no draft exists.
	 */
	private void clearDraft() {
		if (this.draft != null) {
			this.nameField.setText("");
			this.subjectField.setText("");
			this.bodyField.setText("");
			if (this.draft.firstItem != null) {
				// Flag 16 marks a part split off a bag stack. Its count (getCount, the held
				// amount, as the bag keeps it) is added back to the bag item with the same create
				// time. If that item is gone but the other slot holds the other part of the same
				// stack, the count is merged there instead. Whole items go back into the bag with
				// placeItem.
				if (this.draft.firstItem.isFlagSet((byte) 16)) {
					PropsBase old = PropsManager.getInstance()
							.getItemByUid(this.draft.firstItem.getCreateTime(),
									(byte) 1);
					if (old != null) {
						old.setCount((byte) (old.getCount() + this.draft.firstItem
								.getCount()));
					} else if (this.draft.secondItem != null
							&& this.draft.firstItem.getCreateTime() == this.draft.secondItem
									.getCreateTime()) {
						int v = this.draft.secondItem.getCount() + this.draft.firstItem.getCount();
						this.draft.secondItem.setCount((byte) v);
					}
				} else {
					PropsManager.getInstance().placeItem((byte) 1,
							this.draft.firstItem);
				}
			}

			if (this.draft.secondItem != null) {
				if (this.draft.secondItem.isFlagSet((byte) 16)) {
					PropsBase old = PropsManager.getInstance()
							.getItemByUid(this.draft.secondItem.getCreateTime(),
									(byte) 1);
					if (old != null) {
						old.setCount((byte) (old.getCount() + this.draft.secondItem
								.getCount()));
					}
				} else {
					PropsManager.getInstance().placeItem((byte) 1,
							this.draft.secondItem);
				}
			}

			// Both gift slots return to the blank image so the next compose starts empty.
			this.styleSlot(this.leftGiftSlot);
			this.styleSlot(this.rightGiftSlot);
			this.amountField.setText("");
			this.draft.fee = 0;
			this.draft.messageId = 0L;
			this.draft.firstItem = null;
			this.draft.secondItem = null;
			this.draft.body = null;
			this.draft.subject = "";
		}
	}

	/**
	 * Maps the selected row to a mail in the loaded inbox or outbox: index = (page - 1) *
	 * itemsPerPage + selectedIndex. Example: page 3, 5 per page, row 2 gives index 12. Returns
	 * null when the index lies outside the loaded list, e.g. while that page's rows are still
	 * requested.
	 */
	private MailItem getSelectedMail() {
		MailItem entry = null;
		int listIdx = 0;
		if (this.listType == 0) {
			listIdx = (this.inboxPage - 1) * this.itemsPerPage
					+ this.selectedIndex;
			if (listIdx < MailManager.getInstance().inbox.size()
					&& listIdx >= 0) {
				entry = (MailItem) MailManager.getInstance().inbox
						.get(listIdx);
			}
		} else {
			listIdx = (this.outboxPage - 1) * this.itemsPerPage
					+ this.selectedIndex;
			if (listIdx < MailManager.getInstance().outbox.size()
					&& listIdx >= 0) {
				entry = (MailItem) MailManager.getInstance().outbox
						.get(listIdx);
			}
		}

		return entry;
	}

	/**
	 * Opens the modal bag picker, built on the first call at 200/240 of the screen width and
	 * 220/320 of its height; a 480x640 screen gives 400x440. The grid and the close icon (action
	 * 1762) report to this dialog.
	 */
	private void showContactPicker() {
		if (this.contactDialog == null) {
			this.contactDialog = new PopupPanel();
			ShortPoint dialogSize = new ShortPoint(
					GameEngine.getInstance().getWidth() * 200 / 240,
					GameEngine.getInstance().getHeight() * 220 / 320);
			this.contactDialog.fillPreferredSize(dialogSize);
			this.contactDialog.setComponentId(50007);
			this.contactDialog.setContainerHandler(new BorderLayout());
			this.contactList = new ItemGrid();
			this.contactList.setListener((EngineListener) this);

			IconLabel tmpLabel = new IconLabel();
			GameImage g2 = ResourceManager.getInstance().getImage(-1519210969);
			tmpLabel.setIconBounds(g2, 0, 0, 35, 35);
			tmpLabel.setStateIcon((byte) 3, g2, 35, 0, 35, 35);
			tmpLabel.setComponentId(50018);
			tmpLabel.setHAlign(2);
			tmpLabel.setActionId(1762);
			tmpLabel.setListener((EngineListener) this);
			this.contactDialog.addChildAt(tmpLabel, -1, "NORTH");
			this.contactDialog.addChildAt(this.contactList, -1, "CENTER");
			this.contactInfoView = new PagedListPanel();
			this.contactInfoView.setComponentId(4);
			this.contactInfoView.setBorder((TipRenderer) null);
			// The info area spans the dialog width and a third of its height; event 8192 writes
			// the selected item's name and description into it.
			this.contactInfoView.fillPreferredSize(new ShortPoint(
					dialogSize.cellX, dialogSize.cellY / 3));
			this.contactInfoView.setActive(false);
			this.contactInfoView.getListView().setActive(false);
			this.contactInfoView.getListView().setBorder(
					new Frame(4, 4, 4, 4));
			this.contactInfoView.getListView().setText(
					Messages.translate("TouchMailUI.132"));
			this.contactDialog.addChildAt(this.contactInfoView, -1, "SOUTH");
		}

		// Refilled on each opening, so the grid shows the bag as it is now, after attached items
		// were removed from it.
		this.contactList.setItems(PropsManager.getInstance().bagItems);
		this.contactDialog.setModal(true);
		this.contactDialog.reselect();
		this.contactDialog.popupCentered();
		this.contactList.isFocusedVisible();
	}

	/**
	 * Does nothing if the picker was never built.
	 */
	private void hideContactPicker() {
		if (this.contactDialog != null) {
			this.contactDialog.dismiss();
		}
	}

	/**
	 * Closes the quantity prompt and drops it along with its input, so the next event 1265 builds
	 * a fresh one. Requires noteDialog to be non-null.
	 */
	private void hideNoteDialog() {
		if (this.noteDialog.isShowing()) {
			this.noteDialog.dismiss();
			if (this.noteInput != null) {
				this.noteInput.setText("");
			}
			this.noteDialog = null;
			this.noteInput = null;
		}
	}

	/**
	 * Fills the shared menu for one context type and pops it up centered; each entry's action id
	 * comes back to onEngineEvent. Types 15 and 16 add a trade entry (1377, 1378) to types 0 and
	 * 2, and type 17 adds a part-quantity entry (1265) to the entries of type 12.
	 */
	private void showMenu(int type) {
		if (this.actionMenu == null) {
			this.actionMenu = new MenuBar((byte) 0);
			this.actionMenu.setModal(true);
			this.actionMenu.setTopLevel(false);
			this.actionMenu.setListener((EngineListener) this);
			this.actionMenu.setEnabled(false);
			this.actionMenu.getItemList().setEnabled(true);
			this.actionMenu.setRightAligned(true);
		}

		// One menu object serves every type, so the previous entries are removed first.
		this.actionMenu.removeAllItems();
		// Types as onEngineEvent uses them: 0/15 and 2/16 the left and right attachment in the
		// detail view, 1/11 a list row, 3/5 the compose form (5 when the name field has focus), 4
		// the reply choices, 6/7 empty gift slots, 13/14 filled gift slots, 8/9/10 the detail view
		// by mail status, 12/17 a picked bag item.
		switch (type) {
		case 0:
		case 15: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.24"),
							null, 1245);
			if (type == 15) {
				this.actionMenu
						.addItem(
								Messages.translate("TouchMailUI.25"),
								null, 1377);
			}

			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.26"),
							null, 1252);
			break;
		}
		case 1:
		case 11: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.27"),
							null, 1242);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.28"),
							null, 1254);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.29"),
							null, 270);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.30"),
							null, 1243);
			break;
		}
		case 2:
		case 16: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.31"),
							null, 1253);
			if (type == 16) {
				this.actionMenu
						.addItem(
								Messages.translate("TouchMailUI.32"),
								null, 1378);
			}

			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.33"),
							null, 1252);
			break;
		}
		case 3: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.34"),
							null, 1246);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.35"),
							null, 1249);
			break;
		}
		case 4: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.36"),
							null, 1372);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.37"),
							null, 1373);
			break;
		}
		case 5: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.38"),
							null, 1246);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.39"),
							null, 1247);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.40"),
							null, 1249);
			break;
		}
		case 6: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.41"),
							null, 1250);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.42"),
							null, 1249);
			break;
		}
		case 7: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.43"),
							null, 1251);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.44"),
							null, 1249);
			break;
		}
		case 8: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.45"),
							null, 1252);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.46"),
							null, 1248);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.47"),
							null, 1244);
			break;
		}
		case 9: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.48"),
							null, 1255);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.49"),
							null, 1248);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.50"),
							null, 1244);
			break;
		}
		case 10: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.51"),
							null, 1252);
			break;
		}
		case 12: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.52"),
							null, 1256);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.53"),
							null, 269);
			break;
		}
		case 13: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.54"),
							null, 1257);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.55"),
							null, 267);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.56"),
							null, 1249);
			break;
		}
		case 14: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.57"),
							null, 1258);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.58"),
							null, 268);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.59"),
							null, 1249);
			break;
		}
		case 17: {
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.60"),
							null, 1256);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.61"),
							null, 1265);
			this.actionMenu
					.addItem(
							Messages.translate("TouchMailUI.62"),
							null, 269);
		}
		}

		this.actionMenu.reselect();
		this.actionMenu.popupCentered();
	}

	/**
	 * Lazy singleton; the constructor registers with MailManager, so each new instance created
	 * after reset registers again.
	 */
	public static TouchMailUI getInstance() {
		if (instance == null) {
			instance = new TouchMailUI();
		}

		return instance;
	}

	/**
	 * Shows the compose form (mode 3) for compose type 0 or 1. The panel is built once and reused;
	 * only the title, amount label and amount hint change with the type. The draft is created when
	 * missing, its status set to the type, and the name field filled from its recipient name.
	 */
	private void showCompose(int type) {
		this.mode = 3;
		if (this.composePanel == null) {
			this.composePanel = new ComponentContainer();
			this.composePanel.setContainerHandler(new BorderLayout());
			this.composePanel.setBorder(new Frame(12, 6, 3, 6));

			ComponentContainer mainPanel = new ComponentContainer();
			mainPanel.setBorder(new Frame(0, 5, 0, 0));
			BoxLayout mainLayout = new BoxLayout();
			mainLayout.setGap(4);
			mainLayout.setFill(true);
			mainPanel.setContainerHandler(mainLayout);
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setGap(2);
			int width = ComponentContainer.defaultStyle.charWidth('\u6211') * 5;
			int rowHeight = ComponentContainer.defaultStyle.getHeight() + 8;
			ShortPoint col1Size = new ShortPoint(width, rowHeight);
			int editWidth = GameEngine.getInstance().getWidth() - width * 2 - 74;
			ShortPoint sizeEdit = new ShortPoint(editWidth, rowHeight);
			IconLabel lbl = new IconLabel(
					Messages.translate("TouchMailUI.81"));
			lbl.setActive(false);
			lbl.setHAlign(1);
			lbl.setAllStateColors(0xFFFFFF);
			lbl.fillPreferredSize(col1Size);
			this.nameField = MultiTapTextField.create();
			this.nameField.setDescription(Messages
					.translate("TouchMailUI.82"));
			this.nameField.setComponentId(465);
			this.nameField.fillPreferredSize(sizeEdit);

			IconLabel lblTmp = new IconLabel(
					Messages.translate("TouchMailUI.83"));
			lblTmp.setComponentId(423);
			lblTmp.setActive(false);
			// Its action 1247 makes onEngineEvent open SocietyRelationUI's friend list.
			lblTmp.setActionId(1247);
			lblTmp.setListener((EngineListener) this);
			ComponentContainer nicknameStrip = new ComponentContainer();
			nicknameStrip.setContainerHandler(flowLayout);
			nicknameStrip.addChildAt(lbl, -1, null);
			nicknameStrip.addChildAt(this.nameField, -1, null);
			nicknameStrip.addChildAt(lblTmp, -1, null);
			nicknameStrip.setStyleFlags(524288L);
			nicknameStrip.setLayoutFlags(65536L);
			mainPanel.addChildAt(nicknameStrip, -1, null);
			IconLabel subjectLabel = new IconLabel(
					Messages.translate("TouchMailUI.84"));
			subjectLabel.setActive(false);
			subjectLabel.setHAlign(1);
			subjectLabel.setAllStateColors(0xFFFFFF);
			subjectLabel.fillPreferredSize(col1Size);
			this.subjectField = MultiTapTextField.create();
			this.subjectField.setComponentId(465);
			this.subjectField.setDescription(Messages
					.translate("TouchMailUI.85"));
			this.subjectField.fillPreferredSize(sizeEdit);
			ComponentContainer subjWithMain1 = new ComponentContainer();
			subjWithMain1.setContainerHandler(flowLayout);
			subjWithMain1.addChildAt(subjectLabel, -1, null);
			subjWithMain1.addChildAt(this.subjectField, -1, null);
			subjWithMain1.setStyleFlags(524288L);
			subjWithMain1.setLayoutFlags(65536L);
			mainPanel.addChildAt(subjWithMain1, -1, null);
			this.composePanel.addChildAt(mainPanel, -1, "NORTH");
			ComponentContainer bodyPanel = new ComponentContainer();
			bodyPanel.setContainerHandler(new BorderLayout());
			bodyPanel.setBorder(new Frame(5, 0, 5, 0));
			this.bodyField = new WrappedLabel();
			this.bodyField.setComponentId(465);
			this.bodyField.setDescription(Messages
					.translate("TouchMailUI.86"));
			bodyPanel.addChildAt(this.bodyField, -1, "CENTER");
			this.composePanel.addChildAt(bodyPanel, -1, "CENTER");
			ComponentContainer footerPanel = new ComponentContainer();
			footerPanel.setContainerHandler(mainLayout);
			ComponentContainer attachPanel = new ComponentContainer();
			attachPanel.setContainerHandler(flowLayout);
			IconLabel attachLabel = new IconLabel(
					Messages.translate("TouchMailUI.87"));
			attachLabel.setComponentId(50018);
			this.leftGiftSlot = new IconLabel();
			this.rightGiftSlot = new IconLabel();
			// Actions 1263 and 1264 open menu 6 or 13 for the left slot and 7 or 14 for the right,
			// depending on whether the slot already holds an item.
			this.leftGiftSlot.setActionId(1263);
			this.rightGiftSlot.setActionId(1264);
			this.styleSlot(this.leftGiftSlot);
			this.styleSlot(this.rightGiftSlot);
			attachPanel.addChildAt(attachLabel, -1, null);
			attachPanel.addChildAt(this.leftGiftSlot, -1, null);
			attachPanel.addChildAt(this.rightGiftSlot, -1, null);
			attachPanel.setBorder(new Frame(0, 6, 0, 0));
			footerPanel.addChildAt(attachPanel, -1, null);
			ComponentContainer amountPanel = new ComponentContainer();
			amountPanel.setContainerHandler(flowLayout);
			this.amountLabel = new IconLabel(
					Messages.translate("TouchMailUI.88"));
			this.amountLabel.setComponentId(50018);
			this.amountField = MultiTapTextField.create();
			this.amountField.setDescription(Messages
					.translate("TouchMailUI.89"));
			this.amountField.setComponentId(465);
			this.amountField.fillPreferredSize(new ShortPoint(80, rowHeight));
			amountPanel.addChildAt(this.amountLabel, -1, null);
			amountPanel.addChildAt(this.amountField, -1, null);
			amountPanel.setBorder(new Frame(0, 6, 6, 0));
			amountPanel.setStyleFlags(524288L);
			amountPanel.setLayoutFlags(65536L);
			footerPanel.addChildAt(amountPanel, -1, null);
			this.composePanel.setBorder(new Frame(10, 10, 10, 10));
			this.composePanel.addChildAt(footerPanel, -1, "SOUTH");
		}

		switch (type) {
		case 0: {
			this.setTitle(Messages
					.translate("TouchMailUI.90"));
			this.amountLabel.setText(Messages
					.translate("TouchMailUI.91"));
			this.amountField.setDescription(Messages
					.translate("TouchMailUI.92"));
			break;
		}
		case 1: {
			this.setTitle(Messages
					.translate("TouchMailUI.93"));
			this.amountLabel.setText(Messages
					.translate("TouchMailUI.94"));
			this.amountField.setDescription(Messages
					.translate("TouchMailUI.95"));
		}
		}

		// startCompose or open may already have set up the draft with a recipient; only a missing
		// draft is created here.
		if (this.draft == null) {
			this.draft = new MailItem();
		}

		this.getLeftButton().setEnabled(true);
		this.getLeftButton().setText(
				String.valueOf(Messages
						.translate("TouchMailUI.96")));
		this.getNextArrow().setComponentId(426);
		// The compose type is stored in status; event 1246 reads it to apply the type-1 rules.
		this.draft.status = (byte) type;
		this.nameField.setText(this.draft.senderName);
		this.contentPanel.removeAllChildren();
		this.contentPanel.addChildAt(this.composePanel, -1, null);
		this.reselect();
	}

	/**
	 * Reply from the detail view: seeds a new draft with the shown mail's sender as recipient,
	 * then opens compose of the given type. An existing draft is kept unchanged, and nothing
	 * happens when no mail is shown.
	 */
	private void startCompose(byte recipientType) {
		if (this.currentMail != null) {
			if (this.draft == null) {
				this.draft = new MailItem();
				this.draft.senderId = this.currentMail.senderId;
				this.draft.senderName = this.currentMail.senderName;
			}
			this.showCompose((int) recipientType);
		}
	}

	/**
	 * Only clears the singleton reference; the old dialog is not dismissed here.
	 */
	public static void reset() {
		instance = null;
	}

	/**
	 * Builds the tab bar once, creating listPanel first if needed, and selects tab 0.
	 */
	private void buildTabs() {
		if (this.tabBar == null) {
			if (this.listPanel == null) {
				this.buildListPanel();
			}

			this.tabBar = GongTouchUI.createDefaultTab();
			this.tabBar.setBorder(new Frame(3, 4, 8, 4));
			this.listPanel.setComponentId(462);
			this.listPanel.setBorder(new Frame(3, 12, 3, 12));
			this.tabBar.addTabNamed(Messages
					.translate("TouchMailUI.1"),
					this.listPanel);
			this.buildFilterPanel();
			this.filterPanel.setComponentId(462);
			this.tabBar.addTabNamed(Messages
					.translate("TouchMailUI.2"),
					this.filterPanel);
			this.tabBar.addTabNamed(Messages
					.translate("TouchMailUI.3"),
					this.listPanel);
			this.tabBar.setSelectedIndex(0);
			this.tabBar.invalidateLayout();
		}
	}

	/**
	 * Builds the list view once: itemPanel receives the row panels from getItem, and the pager row
	 * below holds the prev (1240) and next (1241) arrows around the page indicator.
	 */
	private void buildListPanel() {
		if (this.listPanel == null) {
			this.listPanel = new ComponentContainer();
			this.listPanel.setContainerHandler(new BorderLayout());
			this.itemPanel = new ComponentContainer();
			BoxLayout boxLayout = new BoxLayout();
			boxLayout.setGap(2);
			boxLayout.setFill(true);
			boxLayout.setHorizontalAlignment(0);
			this.itemPanel.setContainerHandler(boxLayout);
			this.itemPanel.setComponentId(463);
			this.itemPanel.setBorder(new Frame(2, 3, 2, 3));
			this.listPanel.addChildAt(this.itemPanel, -1, "CENTER");
			ComponentContainer pagePanel = new ComponentContainer();
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(0);
			flowLayout.setGap(1);
			pagePanel.setContainerHandler(flowLayout);
			if (icon == null) {
				icon = ResourceManager.getInstance().getImage(-765961268);
			}
			IconLabel prevButton = new IconLabel();
			prevButton.setIconBounds(icon, 0, 0, 32, 32);
			prevButton.setStateIcon((byte) 3, icon, 32, 0, 32, 32);
			prevButton.setActive(false);
			prevButton.setActionId(1240);
			IconLabel nextButton = new IconLabel();
			// The next arrow uses frame 2 of the image the prev arrow uses.
			nextButton.setIconFrame(icon, 2);
			nextButton.setIconBounds(icon, 0, 0, 32, 32);
			nextButton.setStateIcon((byte) 3, icon, 32, 0, 32, 32);
			nextButton.setActive(false);
			nextButton.setActionId(1241);
			this.pager = new InfoPanel();
			this.pager.setMode((byte) 1);
			this.pager.hideBorder();
			this.pager.setStyle((byte) 0);
			this.pager.setProgress(1, 1);
			pagePanel.addChildAt(prevButton, -1, null);
			pagePanel.addChildAt(this.pager, -1, null);
			pagePanel.addChildAt(nextButton, -1, null);
			pagePanel.setBorder(new Frame(1, 0, 1, 0));
			this.listPanel.addChildAt(pagePanel, -1, "SOUTH");
		}
	}

	/**
	 * Recomputes page counts from the manager totals as a ceiling division with a floor of 1, then
	 * clamps the current pages. Example: 23 mails at 5 per page: 23 % 5 = 3, so 23 / 5 + 1 = 5
	 * pages; 0 mails gives 1 page. Skipped while itemsPerPage is unmeasured.
	 */
	private void updatePageCounts() {
		if (this.itemsPerPage > 0) {
			// The remainder is stored first only to decide whether a partial last page adds one to
			// the count.
			this.inboxPageCount = (byte) (MailManager.getInstance()
					.totalInbox % this.itemsPerPage);
			this.inboxPageCount = (byte) (MailManager.getInstance()
					.totalInbox
					/ this.itemsPerPage + (this.inboxPageCount > 0 ? 1 : 0));
			if (this.inboxPageCount == 0) {
				this.inboxPageCount = 1;
			}

			this.outboxPageCount = (byte) (MailManager.getInstance()
					.totalOutbox % this.itemsPerPage);
			this.outboxPageCount = (byte) (MailManager.getInstance()
					.totalOutbox
					/ this.itemsPerPage + (this.outboxPageCount > 0 ? 1 : 0));
			if (this.outboxPageCount == 0) {
				this.outboxPageCount = 1;
			}

			// Keeps the current page in range after mail goes away, e.g. page 5 of 5 becomes page
			// 4 when the total drops to 20.
			if (this.inboxPage > this.inboxPageCount) {
				this.inboxPage = this.inboxPageCount;
			}

			if (this.outboxPage > this.outboxPageCount) {
				this.outboxPage = this.outboxPageCount;
			}
		}
	}

	/**
	 * Two compose choices, built once: action 1259 opens type 0 and 1260 type 1, both through
	 * showCompose.
	 */
	private void buildFilterPanel() {
		if (this.filterPanel == null) {
			this.filterPanel = new ComponentContainer();
			BoxLayout boxLayout = new BoxLayout();
			boxLayout.setGap(3);
			boxLayout.setHorizontalAlignment(0);
			boxLayout.setVerticalAlignment(0);
			Frame insets = new Frame();
			insets.setBounds(5, 20, 5, 20);
			IconLabel label0 = new IconLabel(
					Messages.translate("TouchMailUI.22"));
			label0.setComponentId(423);
			label0.setStateTextColor(0xFFFF00, (byte) 2);
			label0.setActionId(1259);
			label0.setBorder(insets);
			IconLabel label1 = new IconLabel(
					Messages.translate("TouchMailUI.23"));
			label1.setComponentId(423);
			label1.setStateTextColor(0xFFFF00, (byte) 2);
			label1.setActionId(1260);
			label1.setBorder(insets);
			this.filterPanel.addChildAt(label0, -1, null);
			this.filterPanel.addChildAt(label1, -1, null);
			this.filterPanel.setContainerHandler(boxLayout);
		}
	}

	/**
	 * Syncs listType with the selected tab. List tabs restart at page 1: both pages are set to 0
	 * so that nextPage's increment lands on 1 (page counts are at least 1), and nextPage then
	 * draws or requests that page. Tab 1 only makes sure the choice panel exists.
	 */
	private void refreshTab() {
		if (this.tabBar != null) {
			this.listType = (byte) this.tabBar.getSelectedIndex();
			if (this.listType == 0 || this.listType == 2) {
				this.outboxPage = (byte) (this.inboxPage = 0);
				this.nextPage();
				return;
			}

			this.buildFilterPanel();
		}
	}

	/**
	 * Steps back one page, not below 1, and redraws from the loaded list without requesting rows.
	 */
	private void prevPage() {
		if (this.listType == 0) {
			if (this.inboxPage > 1) {
				this.inboxPage = (byte) (this.inboxPage - 1);
			}
		} else if (this.outboxPage > 1) {
			this.outboxPage = (byte) (this.outboxPage - 1);
		}

		this.refreshList();
	}

	/**
	 * Steps forward one page, not past the count, and draws it if its rows are loaded. Otherwise
	 * it asks MailManager for the missing rows and returns without drawing; the 84521001 branch of
	 * onEngineEvent steps the page back and calls this again. Example: page 2, 5 per page, 23
	 * total, 5 loaded: cnt 10 > 5, so requestPage(5, 5, 0).
	 */
	private void nextPage() {
		int cnt = 0;
		int loaded = 0;
		if (this.listType == 0) {
			if (this.inboxPage < this.inboxPageCount) {
				this.inboxPage = (byte) (this.inboxPage + 1);
			}

			// Rows needed to show this page, capped at the total so the last page never asks for
			// rows beyond it. Example: page 5 at 5 per page wants 25, capped to 23.
			cnt = this.inboxPage * this.itemsPerPage;
			if (cnt > MailManager.getInstance().totalInbox) {
				cnt = MailManager.getInstance().totalInbox;
			}

			loaded = MailManager.getInstance().inbox.size();
			if (cnt > loaded) {
				cnt = cnt - loaded;
				MailManager.getInstance().requestPage(loaded, cnt, (byte) 0);
				return;
			}
		} else {
			if (this.outboxPage < this.outboxPageCount) {
				this.outboxPage = (byte) (this.outboxPage + 1);
			}

			cnt = this.outboxPage * this.itemsPerPage;
			if (cnt > MailManager.getInstance().totalOutbox) {
				cnt = MailManager.getInstance().totalOutbox;
			}

			loaded = MailManager.getInstance().outbox.size();
			if (cnt > loaded) {
				cnt = cnt - loaded;
				MailManager.getInstance().requestPage(loaded, cnt, (byte) 2);
				return;
			}
		}

		this.refreshList();
	}

	/**
	 * Draws the current page of the active list into the row panels. Rows past the loaded list are
	 * disabled rather than removed, so the number of row panels stays itemsPerPage.
	 */
	private void refreshList() {
		int idx = 0;
		MailItem rec = null;
		FourButtonPanel panel = null;
		// 2 selects the outbox, the same type nextPage passes to requestPage for it.
		int cnt = this.listType == 0 ? 0 : 2;
		if (cnt == 2) {
			idx = MailManager.getInstance().outbox.size();
			for (int i = 0; i < this.itemsPerPage; ++i) {
				panel = this.getItem(i);
				int no = (this.outboxPage - 1) * this.itemsPerPage + i;
				if (no < idx && no >= 0) {
					panel.setEnabled(true);
					rec = (MailItem) MailManager.getInstance().outbox
							.get(no);
					if (panel != null && rec != null) {
						bindItem(panel, rec);
					}
				} else {
					panel.setEnabled(false);
				}
			}

			this.pager.setProgress(this.outboxPage, this.outboxPageCount);
		} else {
			idx = MailManager.getInstance().inbox.size();
			for (int i = 0; i < this.itemsPerPage; ++i) {
				panel = this.getItem(i);
				int no = (this.inboxPage - 1) * this.itemsPerPage + i;
				if (no < idx && no >= 0) {
					rec = (MailItem) MailManager.getInstance().inbox
							.get(no);
					if (panel != null && rec != null) {
						panel.setEnabled(true);
						bindItem(panel, rec);
					}
				} else if (panel != null) {
					panel.setEnabled(false);
				}
			}

			this.pager.setProgress(this.inboxPage, this.inboxPageCount);
		}

		panel = this.getItem(0);
		if (panel != null) {
			panel.isFocusedVisible();
		}
	}

	/**
	 * Entry point with a known recipient: stores peerId and the name in the draft. While composing
	 * it only updates the name field; otherwise it opens the dialog on tab 1, where a compose type
	 * is picked.
	 */
	public final void open(long peerId, String sender) {
		if (this.draft == null) {
			this.draft = new MailItem();
		}

		this.draft.senderId = peerId;
		this.draft.senderName = sender;
		if (this.mode == 3 && this.nameField != null) {
			this.nameField.setText(this.draft.senderName);
		} else {
			this.buildListPanel();
			this.buildTabs();
			this.mode = 1;
			this.listType = 1;
			this.contentPanel.removeAllChildren();
			if (this.tabBar != null) {
				this.contentPanel.addChildAt(this.tabBar, -1, "CENTER");
			}

			// Tab 1 is selected directly; listType was set to 1 above to match it.
			this.tabBar.setSelectedIndex(1);
			this.reselect();
			this.popupCentered();
		}
	}

	/**
	 * Central handler keyed by eventId for button actions, menu choices, dialog buttons and
	 * MailManager events. The base class runs first and its result is returned unless a branch
	 * returns true itself. Branches in the final else that do not return fall through to the
	 * manager-event checks at the end, where they match nothing.
	 */
	@Override
	public final boolean onEngineEvent(Object source, int eventId) {
		boolean handled = super.onEngineEvent(source, eventId);
		// Re-syncs listType and the shown list with the selected tab.
		if (eventId == 100000993) {
			this.refreshTab();
			handled = true;
		} else if (eventId == 1247) {
			// Opens SocietyRelationUI's friend list, e.g. from the label beside the compose name
			// field.
			SocietyRelationUI.getInstance().showFriendList();
			handled = true;
		} else if (eventId == 1244) {
			// Opening attachments from the detail view: status 2 mail, and mail with no items and
			// no fee, are refused with a message.
			if (this.currentMail == null) {
				handled = true;
			} else if (this.currentMail.status == 2) {
				ItemTooltipHelper
						.openOkDialog(
								Messages.translate("TouchMailUI.148"),
								Messages.translate("TouchMailUI.149"));
				handled = true;
			} else if (this.currentMail.firstItem == null
					&& this.currentMail.secondItem == null
					&& this.currentMail.fee == 0) {
				ItemTooltipHelper
						.openOkDialog(
								Messages.translate("TouchMailUI.150"),
								Messages.translate("TouchMailUI.151"));
				handled = true;
			} else {
				// The mail is held in a local because goBack clears currentMail before openMail
				// runs.
				MailItem sender = this.currentMail;
				this.goBack();
				MailManager.getInstance().openMail(sender);
				handled = true;
			}
		} else if (eventId == 1240) {
			this.prevPage();
			handled = true;
		} else {
			// Accept action of the postage window shown by event 1246; the draft is sent only once
			// the compose form exists.
			if (eventId == 1374) {
				if (this.leftGiftSlot != null) {
					MailManager.getInstance().sendMail(this.draft);
				}
			} else if (eventId == 1241) {
				this.nextPage();
				return true;
			} else if (eventId == 1259) {
				this.showCompose(0);
				return true;
			} else if (eventId == 1260) {
				this.showCompose(1);
				return true;
			} else if (eventId == 1261) {
				// Left attachment in the detail view: equipment gets menu 15 with the trade entry,
				// any other item menu 0; an empty slot opens no menu.
				if (this.currentMail != null && this.currentMail.firstItem != null) {
					if (this.currentMail.firstItem instanceof EquipmentProps) {
						this.showMenu(15);
					} else {
						this.showMenu(0);
					}
				}
				return true;
			} else if (eventId == 1262) {
				// Right attachment, the same way with menus 16 and 2.
				if (this.currentMail != null && this.currentMail.secondItem != null) {
					if (this.currentMail.secondItem instanceof EquipmentProps) {
						this.showMenu(16);
					} else {
						this.showMenu(2);
					}
				}
				return true;
			} else if (eventId == 100) {
				// Event 100 opens the context menu of the current view: compose menu 5 or 3, a
				// list row's menu chosen by mail status, or the detail menu chosen by status.
				if (this.mode == 3) {
					if (ModeManager.getFocusedComponent() == this.nameField) {
						this.showMenu(5);
					} else {
						this.showMenu(3);
					}
				} else if (this.mode == 1) {
					if (this.listType == 0 || this.listType == 2) {
						Component2 focused = ModeManager.getFocusedComponent();
						if (focused instanceof FourButtonPanel) {
							// The focused row's action id minus 1266 gives its page position, as a
							// direct tap on the row would.
							this.selectedIndex = (byte) (((FourButtonPanel) focused)
									.getActionId() - 1266);
							MailItem mail = this.getSelectedMail();
							if (mail != null) {
								if (mail.status == 1) {
									this.showMenu(11);
								} else if (mail.status == 0) {
									this.showMenu(1);
								} else if (mail.status == 2) {
									this.showMenu(1);
								}
							}
						}
					}
				} else if (this.mode == 2 && this.currentMail != null) {
					if (this.currentMail.status == 1) {
						this.showMenu(9);
					} else if (this.currentMail.status == 0) {
						this.showMenu(8);
					} else if (this.currentMail.status == 2) {
						this.showMenu(10);
					}
				}
				return true;
			} else if (eventId == 103) {
				// Back while composing asks for confirmation, whose accept action 1376 calls
				// goBack; in other views it goes back at once.
				if (this.mode == 3) {
					ItemTooltipHelper
							.openWindow(
									Messages.translate("TouchMailUI.152"),
									Messages.translate("TouchMailUI.153"),
									Messages.translate("TouchMailUI.154"),
									1376,
									Messages.translate("TouchMailUI.155"),
									10011, this);
				} else {
					this.goBack();
				}

				return true;
			} else if (eventId == 1376) {
				this.goBack();
			} else if (eventId == 1249) {
				// Returns attachments to the bag and empties the form while staying in compose
				// mode.
				this.clearDraft();
				return true;
			} else if (eventId == 1263) {
				// Tapping a gift slot: an empty slot offers picking (menus 6 and 7), a filled one
				// removal and use (menus 13 and 14).
				if (this.draft == null) {
					return true;
				}

				if (this.draft.firstItem == null) {
					this.showMenu(6);
				} else {
					this.showMenu(13);
				}
				return true;
			} else if (eventId == 1264) {
				if (this.draft == null) {
					return true;
				}

				if (this.draft.secondItem == null) {
					this.showMenu(7);
				} else {
					this.showMenu(14);
				}
				return true;
			} else if (eventId == 1250) {
				// slotIndex records the target slot; it is read only when an item is confirmed
				// through event 1256 or 1760, after this line has run.
				this.showContactPicker();
				this.slotIndex = 0;
				return true;
			} else if (eventId == 1251) {
				this.showContactPicker();
				this.slotIndex = 1;
				return true;
			} else if (eventId >= 1266 && eventId < this.itemsPerPage + 1266) {
				// A tap on row n (action 1266 + n) selects it and opens its menu; a row beyond the
				// loaded list selects nothing.
				this.selectedIndex = (byte) (eventId - 1266);
				MailItem mail = this.getSelectedMail();
				if (mail == null) {
					return true;
				}

				if (mail.status == 1) {
					this.showMenu(11);
				} else if (mail.status == 0) {
					this.showMenu(1);
				} else if (mail.status == 2) {
					this.showMenu(1);
				}
				return true;
			} else if (eventId == 1242) {
				// A mail whose body is already loaded opens in the detail view at once; otherwise
				// MailManager.collectAttachment is called with its message id, and the 84521004
				// branch below opens the detail view for the selected mail.
				MailItem mail = this.getSelectedMail();
				if (mail != null) {
					if (mail.body != null) {
						this.onRecordUpdated(mail);
					} else {
						MailManager.getInstance().collectAttachment(
								mail.messageId);
					}
				}
				return true;
			} else if (eventId == 1245) {
				// Uses getSelectedMail, which in the detail view still points at the row the mail
				// was opened from.
				MailItem mail = this.getSelectedMail();
				if (mail != null && mail.firstItem != null) {
					PropsManager.getInstance().sendItemCommand(mail.firstItem,
							0, 0L);
				}
				return true;
			} else if (eventId == 1252) {
				// Confirms payment for the mail shown in the detail view through MailManager.
				MailItem mail = this.currentMail;
				if (mail != null) {
					MailManager.getInstance().confirmPayment(mail);
				}
				return true;
			} else if (eventId == 1253) {
				MailItem mail = this.currentMail;
				if (mail != null && mail.secondItem != null) {
					PropsManager.getInstance().sendItemCommand(mail.secondItem,
							0, 0L);
				}
				return true;
			} else if (eventId == 1246) {
				// Send: checks the form in order (amount, gold, recipient name, type-1 rules,
				// subject and body width), shows the first failing rule in a message and stops
				// there. On success it copies the form into the draft and opens a window with the
				// postage cost. An empty amount field counts as 0.
				if (this.draft != null) {
					int amount = 0;
					// Any parse failure, such as letters or a number beyond int range, shows
					// message 105 instead of sending.
					try {
						if (!this.amountField.getText().equals("")) {
							amount = Integer.parseInt(this.amountField.getText());
							if (amount < 0) {
								ItemTooltipHelper
										.openOkDialog(
												Messages.translate("TouchMailUI.103"),
												Messages.translate("TouchMailUI.104"));
								return true;
							}
						}
					} catch (Exception e) {
						ItemTooltipHelper
								.openOkDialog(
										Messages.translate("TouchMailUI.105"),
										Messages.translate("TouchMailUI.106"));
						return true;
					}
					// Except for type 1 drafts, the amount may not exceed the main role's gold
					// (MailManager.sendMail checks the same).
					if (this.draft.status != 1
							&& amount > GameSession.getInstance()
									.getMainRole().getGold()) {
						ItemTooltipHelper
								.openOkDialog(
										Messages.translate("TouchMailUI.107"),
										Messages.translate("TouchMailUI.108"));
					} else {
						String name = this.nameField.getText();
						// The recipient must be non-empty, differ from the main role's own name
						// and fit in 12 units as measured by getDisplayWidth.
						if (name.equals("")) {
							ItemTooltipHelper
									.openOkDialog(
											Messages.translate("TouchMailUI.110"),
											Messages.translate("TouchMailUI.111"));
						} else if (name.equals(GameSession.getInstance()
								.getMainRole().getName3())) {
							ItemTooltipHelper
									.openOkDialog(
											Messages.translate("TouchMailUI.112"),
											Messages.translate("TouchMailUI.113"));
						} else if (ItemTooltipHelper.getDisplayWidth(name) > 12) {
							ItemTooltipHelper
									.openOkDialog(
											Messages.translate("TouchMailUI.114"),
											Messages.translate("TouchMailUI.115"));
						} else {
							// Type 1 drafts also need at least one attachment and an amount above
							// 0.
							if (this.draft.status == 1) {
								if (this.draft.firstItem == null
										&& this.draft.secondItem == null) {
									ItemTooltipHelper
											.openOkDialog(
													Messages.translate("TouchMailUI.116"),
													Messages.translate("TouchMailUI.117"));
									return true;
								}

								if (amount <= 0) {
									ItemTooltipHelper
											.openOkDialog(
													Messages.translate("TouchMailUI.118"),
													Messages.translate("TouchMailUI.119"));
									return true;
								}
							}
							// The subject is limited to 16 display units and the body to 200.
							if (ItemTooltipHelper.getDisplayWidth(this.subjectField
									.getText()) > 16) {
								ItemTooltipHelper
										.openOkDialog(
												Messages.translate("TouchMailUI.120"),
												Messages.translate("TouchMailUI.121"));
							} else if (ItemTooltipHelper.getDisplayWidth(this.bodyField
									.getText()) > 200) {
								ItemTooltipHelper
										.openOkDialog(
												Messages.translate("TouchMailUI.122"),
												Messages.translate("TouchMailUI.123"));
							} else {
								// A changed recipient name clears the stored id, so an id never
								// stays paired with a different name.
								if (this.draft.senderName != null
										&& !this.draft.senderName.equals(name)) {
									this.draft.senderId = 0L;
								}

								this.draft.senderName = name;
								this.draft.subject = this.subjectField.getText();
								this.draft.body = this.bodyField.getText();
								this.draft.fee = amount;
								// Postage is 100 with no items, 200 when the left slot is filled,
								// plus 100 for the right slot. Examples: both slots give 300, only
								// the right slot 200.
								int cost = 100;
								if (this.draft.firstItem != null) {
									cost = 200;
								}

								if (this.draft.secondItem != null) {
									cost += 100;
								}

								// Gold and bound silver are summed as long, so the sum cannot
								// overflow int. Short of the cost, a message names the cost;
								// otherwise a window names it and its accept action 1374 sends the
								// draft.
								if ((long) GameSession.getInstance()
										.getMainRole().getGold() + GameSession
										.getInstance().getMainRole().getBoundSilver() < cost) {
									ItemTooltipHelper
											.openOkDialog(
													Messages.translate("TouchMailUI.124"),
													String.valueOf(String
															.valueOf(new StringBuffer(
																	String.valueOf(String
																			.valueOf(Messages
																					.translate("TouchMailUI.125"))))
																	.append(cost)
																	.append(Messages
																			.translate("TouchMailUI.126")))));
								} else {
									ItemTooltipHelper
											.openWindow(
													Messages.translate("TouchMailUI.127"),
													String.valueOf(String
															.valueOf(new StringBuffer(
																	String.valueOf(String
																			.valueOf(Messages
																					.translate("TouchMailUI.128"))))
																	.append(cost)
																	.append(Messages
																			.translate("TouchMailUI.129")))),
													Messages.translate("TouchMailUI.130"),
													1374,
													Messages.translate("TouchMailUI.131"),
													23123, this);
								}
							}
						}
					}
				}
				return true;
			} else if (eventId == 1254) {
				// Deleting asks for confirmation (action 1375); locked mail whose readState is not
				// 3 is refused first.
				MailItem mail = this.getSelectedMail();
				if (mail != null) {
					if (mail.locked && mail.readState != 3) {
						ItemTooltipHelper
								.openOkDialog(
										Messages.translate("TouchMailUI.156"),
										Messages.translate("TouchMailUI.157"));
						return true;
					}
					ItemTooltipHelper
							.openWindow(
									Messages.translate("TouchMailUI.158"),
									Messages.translate("TouchMailUI.159"),
									Messages.translate("TouchMailUI.160"),
									1375,
									Messages.translate("TouchMailUI.161"),
									15421, this);
				}
				return true;
			} else if (eventId == 1375) {
				// The confirmed delete removes the selected mail by message id through
				// MailManager.
				MailItem mail = this.getSelectedMail();
				if (mail != null) {
					MailManager.getInstance().deleteMail(
							mail.messageId);
				}
			} else if (eventId == 1243) {
				// Action 1243 on a list mail: status 2 is refused, locked mail with readState
				// other than 3 goes to MailManager.openMail, and any other mail gets message 164.
				MailItem mail = this.getSelectedMail();
				if (mail == null) {
					return true;
				}

				if (mail.status == 2) {
					ItemTooltipHelper
							.openOkDialog(
									Messages.translate("TouchMailUI.162"),
									Messages.translate("TouchMailUI.163"));
				} else if (mail.readState != 3 && mail.locked) {
					MailManager.getInstance().openMail(mail);
				} else {
					ItemTooltipHelper
							.openOkDialog(
									Messages.translate("TouchMailUI.164"),
									Messages.translate("TouchMailUI.165"));
				}
				return true;
			} else if (eventId == 1255) {
				// Confirms payment for the selected mail only when it carries at least one item.
				MailItem mail = this.getSelectedMail();
				if (mail != null) {
					if (mail.firstItem == null && mail.secondItem == null) {
						ItemTooltipHelper
								.openOkDialog(
										Messages.translate("TouchMailUI.166"),
										Messages.translate("TouchMailUI.167"));
					} else {
						MailManager.getInstance().confirmPayment(
								mail);
					}
				}
				return true;
			} else if (eventId == 8193) {
				// Bag item chosen in the picker: items with flag 7 or flag 15 are refused with a
				// message. A count of 1 gets menu 12; a larger stack gets menu 17, which adds the
				// part-quantity choice.
				if (this.contactList != null) {
					PropsBase item = this.contactList.getSelectedItem();
					if (item != null && item.isFlagSet((byte) 7)) {
						ItemTooltipHelper
								.openOkDialog(
										Messages.translate("TouchMailUI.168"),
										Messages.translate("TouchMailUI.169"));
						return true;
					}

					if (item != null && item.isFlagSet((byte) 15)) {
						ItemTooltipHelper
								.openOkDialog(
										Messages.translate("TouchMailUI.170"),
										Messages.translate("TouchMailUI.171"));
						return true;
					}

					if (item != null) {
						if (item.getCount() == 1) {
							this.showMenu(12);
						} else {
							this.showMenu(17);
						}
					}
				}
				return true;
			} else if (eventId == 1265) {
				// Quantity prompt for the picked stack, built when none exists and then shown
				// centered. Its OK button sends 1760 and Cancel sends 1761.
				if (this.contactList.getSelectedItem() != null) {
					if (this.noteDialog == null && this.noteDialog == null) {
						this.noteDialog = new PopupPanel();
						this.noteDialog
								.setContainerHandler(new BorderLayout());
						this.noteDialog.setModal(true);
						this.noteDialog.setComponentId(50007);
						IconLabel okButton = new IconLabel();
						okButton.setText(Messages
								.translate("TouchMailUI.134"));
						okButton.setComponentId(31);
						okButton.setActionId(1760);
						okButton.setListener((EngineListener) this);
						IconLabel cancelButton = new IconLabel();
						cancelButton.setText(Messages
								.translate("TouchMailUI.135"));
						cancelButton.setListener((EngineListener) this);
						cancelButton.setActionId(1761);
						cancelButton.setComponentId(31);
						ComponentContainer buttonPanel = new ComponentContainer();
						buttonPanel.setBorder(new Frame(10, 10, 5, 10));
						FlowLayout buttonLayout = new FlowLayout();
						buttonLayout.setGap(15);
						buttonPanel.setContainerHandler(buttonLayout);
						buttonPanel.addChildAt(okButton, -1, null);
						buttonPanel.addChildAt(cancelButton, -1, null);
						this.noteInput = MultiTapTextField.create();
						this.noteInput.setBorderColor(0xFFFFFF);
						Frame inputInsets = new Frame();
						inputInsets.setBounds(12, 4, 12, 4);
						this.noteInput.setBorder(inputInsets);
						this.noteInput.fillPreferredSize(new ShortPoint(
								0, Component2.defaultStyle.getHeight() + 10));
						IconLabel titleLabel = new IconLabel(
								Messages.translate("TouchMailUI.136"));
						titleLabel.setComponentId(50018);
						Frame titleInsets = new Frame();
						titleInsets.setBounds(10, 0, 10, 0);
						titleLabel.setTextAlign((byte) 2);
						titleLabel.setBorder(titleInsets);
						this.noteDialog.addChildAt(titleLabel, -1, "NORTH");
						this.noteDialog.addChildAt(this.noteInput, -1, "CENTER");
						this.noteDialog.addChildAt(buttonPanel, -1, "SOUTH");
					}
					this.noteDialog.reselect();
					this.noteDialog.popupCentered();
					this.noteInput.isFocusedVisible();
				}
				return true;
			} else if (eventId == 8192) {
				// Shows the selected item's name and description under the grid, or message 173
				// when nothing is selected.
				if (this.contactList != null) {
					PropsBase item = this.contactList.getSelectedItem();
					if (item != null) {
						String tip = item.getName();
						String txt = String.valueOf(String
								.valueOf(new StringBuffer(String.valueOf(String
										.valueOf(tip))).append("\n").append(
										item.getDescription())));
						this.contactInfoView.getListView()
								.setText(txt);
					} else {
						this.contactInfoView.getListView().setText(
								Messages
										.translate("TouchMailUI.173"));
					}
				}
				return true;
			} else if (eventId == 1256) {
				// Attaches the whole picked item to the slot chosen by slotIndex, removes it from
				// the bag list by create time and closes the picker.
				if (this.contactList != null) {
					PropsBase item = this.contactList.getSelectedItem();
					if (item != null) {
						if (this.draft == null) {
							return true;
						}

						if (this.slotIndex == 0) {
							this.draft.firstItem = item;
							this.leftGiftSlot.setIcon(ItemTooltipHelper
									.getItemImage2(item));
						} else {
							this.draft.secondItem = item;
							this.rightGiftSlot.setIcon(ItemTooltipHelper
									.getItemImage2(item));
						}

						PropsManager.getInstance();
						// The create time serves as the item's id here, as it does in the
						// getItemByUid lookups elsewhere in this class.
						PropsManager.removeByUid(item.getCreateTime(),
								PropsManager.getInstance().bagItems);
						this.hideContactPicker();
					}
				}
			} else if (eventId == 269) {
				// Use-or-place on the item selected in the picker.
				PropsManager.getInstance().useOrPlace(
						this.contactList.getSelectedItem());
				return true;
			} else if (eventId == 1257) {
				PropsBase old;
				// Removes the left attachment and hands it back: a part whose bag stack still
				// exists is merged into it by count, and a whole item is placed back with
				// placeItem.
				if (this.draft != null && this.draft.firstItem != null) {
					if (this.draft.firstItem.isFlagSet((byte) 16)) {
						old = PropsManager.getInstance().getItemByUid(
								this.draft.firstItem.getCreateTime(),
								(byte) 1);
						if (old != null) {
							old.setCount((byte) (old.getCount() + this.draft.firstItem
									.getCount()));
						} else if (this.draft.secondItem != null
								&& this.draft.secondItem.getCreateTime() == this.draft.firstItem
										.getCreateTime()) {
							// The stack is gone but the right slot holds more of it: the right
							// slot's object goes to the bag carrying this part's count, and this
							// part's object moves into the right slot with the right slot's count.
							// Example: left part 3, right 5 of one stack: the bag gets an item of
							// 3 and the right slot keeps 5.
							int old2 = this.draft.secondItem.getCount();
							this.draft.secondItem.setCount((byte) this.draft.firstItem
									.getCount());
							PropsManager.getInstance().placeItem(
									(byte) 1, this.draft.secondItem);
							this.draft.secondItem = this.draft.firstItem;
							this.draft.secondItem.setCount((byte) old2);
						}
					} else {
						PropsManager.getInstance().placeItem((byte) 1,
								this.draft.firstItem);
					}

					// The slot and its image are reset whichever branch ran above.
					this.draft.firstItem = null;
					this.styleSlot(this.leftGiftSlot);
				}

				return true;
			} else if (eventId == 1258) {
				PropsBase old;
				// Mirror of event 1257 for the right slot, with the roles of the two slots swapped
				// in the same way.
				if (this.draft != null && this.draft.secondItem != null) {
					if (this.draft.secondItem.isFlagSet((byte) 16)) {
						old = PropsManager.getInstance().getItemByUid(
								this.draft.secondItem.getCreateTime(),
								(byte) 1);
						if (old != null) {
							old.setCount((byte) (old.getCount() + this.draft.secondItem
									.getCount()));
						} else if (this.draft.firstItem != null
								&& this.draft.firstItem.getCreateTime() == this.draft.secondItem
										.getCreateTime()) {
							int old2 = this.draft.firstItem.getCount();
							this.draft.firstItem.setCount((byte) this.draft.secondItem
									.getCount());
							PropsManager.getInstance().placeItem(
									(byte) 1, this.draft.firstItem);
							this.draft.firstItem = this.draft.secondItem;
							this.draft.firstItem.setCount((byte) old2);
						}
					} else {
						PropsManager.getInstance().placeItem((byte) 1,
								this.draft.secondItem);
					}

					this.draft.secondItem = null;
					this.styleSlot(this.rightGiftSlot);
				}

				return true;
			} else if (eventId == 267 || eventId == 268) {
				// Use-or-place on the left (267) or right (268) attached item; the draft still
				// holds it afterwards.
				if (this.draft == null) {
					return true;
				}

				PropsBase item = eventId == 267 ? this.draft.firstItem
						: this.draft.secondItem;
				PropsManager.getInstance().useOrPlace(item);
				return true;
			} else if (eventId == 8194 || eventId == 14232) {
				// Close events from the picker hide it.
				this.hideContactPicker();
				return true;
			} else if (eventId == 1761) {
				this.hideNoteDialog();
			} else if (eventId == 1760) {
				// Quantity OK: the text must parse to a positive count no larger than the stack. A
				// parse failure shows a message and breaks out of the labeled block. The full
				// count re-dispatches as event 1256; a smaller count makes a flag-16 part item.
				if (this.noteInput != null && this.draft != null) {
					if (this.noteInput.getText().equals("")) {
						ItemTooltipHelper
								.openOkDialog(
										Messages.translate("TouchMailUI.138"),
										Messages.translate("TouchMailUI.139"));
					} else {
						amountInput: {
							int count;
							try {
								count = Integer.parseInt(this.noteInput.getText());
							} catch (Exception e) {
								ItemTooltipHelper
										.openOkDialog(
												Messages.translate("TouchMailUI.140"),
												Messages.translate("TouchMailUI.141"));
								break amountInput;
							}

							if (count <= 0) {
								ItemTooltipHelper
										.openOkDialog(
												Messages.translate("TouchMailUI.142"),
												Messages.translate("TouchMailUI.143"));
							} else {
								PropsBase item = this.contactList.getSelectedItem();
								if (item == null) {
									ItemTooltipHelper
											.openOkDialog(
													Messages.translate("TouchMailUI.144"),
													Messages.translate("TouchMailUI.145"));
								} else if (item.getCount() < count) {
									ItemTooltipHelper
											.openOkDialog(
													Messages.translate("TouchMailUI.146"),
													Messages.translate("TouchMailUI.147"));
								} else if (count == item.getCount()) {
									// The prompt is hidden first; the 1256 path then attaches the
									// whole item, removes it from the bag and closes the picker.
									this.hideNoteDialog();
									this.onEngineEvent((Object) null, 1256);
								} else {
									// Both popups close before the part is made. The part copies
									// create time, slot, rank and owner, so clearDraft and events
									// 1257/1258 can find its stack again, and the stack stays in
									// the bag with the rest. Example: a stack of 10 with 4 entered
									// puts 4 in the slot and leaves 6 in the bag.
									this.hideNoteDialog();
									this.hideContactPicker();
									// attach only part of the stack as a separate item
									PropsBase sub = new PropsBase();
									sub.setCreateTime(item.getCreateTime());
									sub.setSlot(item.getSlot());
									sub.setRank(item.getRank());
									sub.setOwnerId(item.getOwnerId());
									sub.setCount((byte) count);
									sub.setFlag((byte) 16, true);
									if (this.slotIndex == 0) {
										this.draft.firstItem = sub;
										this.leftGiftSlot
												.setIcon(ItemTooltipHelper
														.getItemImage2(sub));
									} else {
										this.draft.secondItem = sub;
										this.rightGiftSlot
												.setIcon(ItemTooltipHelper
														.getItemImage2(sub));
									}

									item.setCount((byte) (item.getCount() - count));
								}
							}
						}
					}
				}
			} else if (eventId == 1762) {
				// Close icon of the picker (action 1762).
				this.hideContactPicker();
			} else if (eventId == 1248) {
				// Reply choices; their entries call startCompose with type 0 or 1.
				this.showMenu(4);
				return true;
			} else if (eventId == 1372) {
				this.startCompose((byte) 0);
				return true;
			} else if (eventId == 1373) {
				this.startCompose((byte) 1);
				return true;
			} else if (eventId == 1377) {
				// Trade request for the left attachment; the cast holds because only menu 15
				// carries action 1377, and it is shown only for EquipmentProps.
				if (this.currentMail != null
						&& this.currentMail.firstItem != null) {
					PropsManager
							.getInstance()
							.requestTrade(
									(EquipmentProps) this.currentMail.firstItem,
									GameSession.getInstance()
											.getMainRole().getUid(),
									(byte) 7);
					return true;
				}

				return true;
			} else if (eventId == 1378) {
				if (this.currentMail != null
						&& this.currentMail.secondItem != null) {
					PropsManager
							.getInstance()
							.requestTrade(
									(EquipmentProps) this.currentMail.secondItem,
									GameSession.getInstance()
											.getMainRole().getUid(),
									(byte) 7);
					return true;
				}

				return true;
			} else if (eventId == 270) {
				// Clears everything through MailManager.confirmClearAll.
				MailManager.getInstance().confirmClearAll();
				return true;
			}

			// Manager events follow. For 84521000 the draft's items and fee are nulled before
			// goBack, so its clearDraft finds no items and puts nothing back into the bag.
			if (eventId == 84521000) {
				if (this.draft != null) {
					this.draft.firstItem = null;
					this.draft.secondItem = null;
					this.draft.fee = 0;
				}

				this.goBack();
			} else {
				// Set false by branches that change no counts; when it stays true, the inbox and
				// outbox tab labels are rewritten with unread counts.
				boolean refreshLabels = true;
				if (eventId == 84521001) {
					this.updatePageCounts();
					if (this.listType == 0) {
						// Steps the page back so that nextPage re-enters the same page and
						// re-checks whether its rows are loaded. Example: page 2 becomes 1,
						// nextPage raises it to 2 again and draws it once 10 rows are loaded.
						this.inboxPage = (byte) (this.inboxPage - 1);
					} else {
						this.outboxPage = (byte) (this.outboxPage - 1);
					}

					this.nextPage();
				} else if (eventId == 84521002) {
					// Recounts pages and redraws the current page without requesting rows.
					this.updatePageCounts();
					this.refreshList();
				} else if (eventId == 84521004) {
					// Rebinds the selected row and opens its mail in the detail view; when the row
					// or its mail is missing, nothing is drawn and the tab labels are left alone.
					MailItem mail = this.getSelectedMail();
					FourButtonPanel panel = this.getItem((int) this.selectedIndex);
					if (mail == null || panel == null) {
						refreshLabels = false;
					} else {
						bindItem(panel, mail);
						this.onRecordUpdated(mail);
					}
				} else if (eventId == 84521005) {
					// Both detail slots go blank and the charges line is rewritten: status 1 shows
					// the fee after message 174, other statuses show message 175.
					this.styleSlot(this.leftSlot);
					this.styleSlot(this.rightSlot);
					if (this.currentMail != null) {
						if (this.currentMail.status == 1) {
							this.infoLabel
									.setText(String
											.valueOf(String
													.valueOf(new StringBuffer(
															String.valueOf(String
																	.valueOf(Messages
																			.translate("TouchMailUI.174"))))
															.append(this.currentMail.fee))));

						} else {
							this.infoLabel
									.setText(Messages
											.translate("TouchMailUI.175"));
						}
					}
					refreshLabels = false;
				} else if (eventId == 84521003) {
					this.updatePageCounts();
					// Redraws only when the list is on screen; otherwise only the counts are
					// updated.
					if (this.isShowing() && this.mode == 1) {
						this.refreshTab();
					}
				} else {
					refreshLabels = false;
				}

				if (refreshLabels && this.tabBar != null) {
					Component2 inboxTab = this.tabBar.getTab(0);
					if (inboxTab instanceof IconLabel) {
						IconLabel label0 = (IconLabel) inboxTab;
						// Example: 3 unread inbox mails give message 4 followed by "(3)"; with 0
						// the plain label is used. A tab that is not an IconLabel is left
						// unchanged.
						String label = Messages.translate("TouchMailUI.4");
						int count = MailManager.getInstance().getUnreadInboxCount();
						if (count != 0) {
							label = String
									.valueOf(String
											.valueOf(new StringBuffer(
													String.valueOf(String
															.valueOf(label)))
													.append("(").append(count)
													.append(")")));
						}

						label0.setText(label);
					}

					// Tab 2 shows the outbox unread count the same way.
					Component2 outboxTab = this.tabBar.getTab(2);
					if (outboxTab instanceof IconLabel) {
						IconLabel bl = (IconLabel) outboxTab;
						String outboxLabel = Messages.translate("TouchMailUI.7");
						int count = MailManager.getInstance().getUnreadOutboxCount();
						if (count != 0) {
							outboxLabel = String
									.valueOf(String
											.valueOf(new StringBuffer(
													String.valueOf(String
															.valueOf(outboxLabel)))
													.append("(").append(count)
													.append(")")));
						}

						bl.setText(outboxLabel);
					}
				}
			}
		}

		return handled;
	}

	/**
	 * Shows the dialog centered, then restarts the list at page 1.
	 */
	@Override
	public final void popupCentered() {
		if (this.itemPanel != null && this.itemSlots == null) {
			// A sample row with placeholder text is measured to find one row's height. The page
			// size is the list area's height, as laid out before the popup's opening animation
			// shrinks it, divided by it, never below 1. Example: 200 pixels
			// high with 38-pixel rows gives 5 rows. This runs only once, because itemSlots is then
			// non-null, and only after buildListPanel has created itemPanel. Until then
			// itemsPerPage stays -1.
			FourButtonPanel slot = new FourButtonPanel();
			// Text in both labels gives the sample row its full height before it is measured.
			slot.getNameLabel().setText("dddd");
			slot.getTitleLabel().setText("gggg");
			short dimY = slot.getPreferredSize().cellY;
			this.itemsPerPage = (byte) (this.itemPanel.getHeight() / dimY);
			if (this.itemsPerPage <= 0) {
				this.itemsPerPage = 1;
			}

			// The measured sample becomes row 0 with the id, action and layout getItem gives new
			// rows, so getItem reuses it instead of creating another.
			this.itemSlots = new FourButtonPanel[this.itemsPerPage];
			this.itemSlots[0] = slot;
			slot.setActionId(1266);
			slot.setComponentId(50017);
			slot.getTitleLabel().setLayoutMode(1);
			this.itemPanel.addChildAt(slot, -1, null);
			slot.setEnabled(false);
			// Every row starts disabled with placeholder text until refreshList binds mail to it.
			for (int i = 0; i < this.itemsPerPage; ++i) {
				slot = this.getItem(i);
				slot.getNameLabel().setText("dddd");
				slot.getTitleLabel().setText(
						Messages
								.translate("TouchMailUI.13"));
				slot.setEnabled(false);
			}
		}

		// refreshTab runs after the base popup, so the list is drawn with the itemsPerPage just
		// measured.
		super.popupCentered();
		this.refreshTab();
	}

	/**
	 * Keys 17 and 18 page back and forward while the list is shown; the method returns true
	 * whatever the key.
	 */
	@Override
	public final boolean isReleased(byte keyCode) {
		super.isReleased(keyCode);
		if (this.mode == 1) {
			if (keyCode == 17) {
				this.prevPage();
			} else if (keyCode == 18) {
				this.nextPage();
			}
		}

		return true;
	}

	/**
	 * Lets the base class see held keys and always reports them handled.
	 */
	@Override
	public final boolean isHeld(byte keyCode) {
		super.isHeld(keyCode);
		return true;
	}

	/**
	 * Reopens in list mode on the inbox tab, dropping the draft reference directly rather than
	 * through clearDraft.
	 */
	public final void showAgain() {
		this.mode = 1;
		this.draft = null;
		this.contentPanel.removeAllChildren();
		this.buildListPanel();
		this.buildTabs();
		// tabBar exists here because buildTabs has just run; popupCentered then draws page 1 of
		// the inbox.
		this.tabBar.setSelectedIndex(0);
		this.contentPanel.addChildAt(this.tabBar, -1, "CENTER");
		this.reselect();
		this.popupCentered();
	}

	/**
	 * Closing drops the draft, empties the content panel so the next opening adds its view again,
	 * and asks MailManager to refresh its unread flag.
	 */
	@Override
	public final void dismiss() {
		this.draft = null;
		super.dismiss();
		this.contentPanel.removeAllChildren();
		MailManager.getInstance().refreshUnreadFlag();
	}
}
