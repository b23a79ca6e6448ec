/*
 * Drives a four-tab union screen: tab 0 shows union details and the notice, tab 1 a paged member
 * table with an action menu, tab 2 a form of per-item counts plus a score bar, and tab 3 a paged
 * reserve list. init must run before attach, since init sets the union module and builds the tabs
 * that attach and every handler use. Tapping the header label (action 500) acts on the selected
 * tab, and menu, pager and dialog taps come back through onEngineEvent, which sends server
 * messages. The server's replies arrive through the MessageSink callbacks, which refill the tables
 * and page labels.
 */
package com.melbelix.ui.touch.army;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.relation.RelationModule;
import com.melbelix.net.MessageSink;
import com.melbelix.net.UnionMember;
import com.melbelix.net.UnionModule;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.client.GameClient;
import com.melbelix.mail.ui.TouchMailUI;
import com.melbelix.society.ui.SocietyRelationUI;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.engine.GameImage;
import com.alveza.messages.Messages;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.ToolBar;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ShortPoint;

/**
 * Is both the listener for its own widgets and the union module's sink. Row i of armyTable and
 * reserveList is looked up as armies[i] and reserves[i], so those arrays and the table rows must
 * stay in the same order.
 */
final public class ArmyPanel
implements MessageSink, EngineListener {

	/**
	 * Switcher holding the four tab panels; its selected index picks the branch in showTab and in
	 * the header and action-100 handlers.
	 */
	private TabbedPanel		tabs					= null;
	/**
	 * One BorderLayout container per tab, created together with the tabs in init, so index i here
	 * is tab i.
	 */
	private ComponentContainer[] tabPanels			= null;
	/**
	 * Titles for the four tabs, used in index order by init.
	 */
	private String[]		tabTitles				= {
			            Messages.translate("ArmyUI.0"),
			            Messages.translate("ArmyUI.1"),
			            Messages.translate("ArmyUI.2"),
			            Messages.translate("ArmyUI.3") };
	/**
	 * The union module, set in init; every permission check, count and name shown comes from it.
	 */
	private UnionModule			info					= null;
	/**
	 * Parent that init fills once; a non-null value is what stops init from building the tabs
	 * again.
	 */
	private ComponentContainer	content					= null;
	private TabbedPanel			owner					= null;
	/**
	 * Lazily built by getHeader, so use that method rather than the field.
	 */
	private IconLabel			header					= null;
	private final int			maxItems				= 500;
	/**
	 * Six column headings for the member table, one per string that setSlots puts in each row.
	 */
	private String[]			tabLabels				= {
	                    Messages.translate("ArmyUI.60"),
	                    Messages.translate("ArmyUI.61"),
	                    Messages.translate("ArmyUI.62"),
	                    Messages.translate("ArmyUI.63"),
	                    Messages.translate("ArmyUI.64"),
	                    Messages.translate("ArmyUI.65") };
	/**
	 * Holds the grade and score bar on top, then the roster list that refreshCounts swaps in at
	 * child index 2.
	 */
	private ComponentContainer	formPanel				= null;
	/**
	 * One text field per slot id in the roster; an entry stays null when the player has no such
	 * item, and submitPlan skips those.
	 */
	private MultiTapTextField[]	rows					= null;
	private ToolBar				armyTable;
	private ToolBar			reserveList;
	/**
	 * Total reserve count reported by setLevel; the reserve pager uses it to stop paging forward.
	 */
	private int					totalArmies						= 0;
	/**
	 * Number of reserve pages, at least 1, shown after the slash in the reserve pager label.
	 */
	private int					pageTotal						= 0;
	/**
	 * Zero-based reserve page now shown; only the reserve pager buttons change it.
	 */
	private int					reservePageIndex				= 0;
	private ComponentContainer	pagerButtons;
	private ComponentContainer	reservePager;
	private int					pageCount;
	/**
	 * Rows per reserve page, copied from the reserve list's visible row count by updatePageState.
	 */
	private int					pageSize;
	/**
	 * Rows per member page, read once from the member table when tab 1 first builds it.
	 */
	private int					itemsPerPage;
	/**
	 * Zero-based member page now shown; changed only by the member pager buttons.
	 */
	private int					pageIndex;
	private MultiTapTextField	inputField;
	private PopupPanel			dialog;
	private InfoPanel			slider;
	private IconLabel			ownerButton;
	private IconLabel			closeButton;
	private PagedListPanel		infoPanel;
	private PagedListPanel		hintPanel;
	/**
	 * Members of the current page as last sent by setSlots, in table row order.
	 */
	private UnionMember[]		armies;
	/**
	 * Reserve entries in list row order; dropReserve shrinks it as rows are removed so the indices
	 * keep matching.
	 */
	private UnionMember[]		reserves;
	/**
	 * Popup menu of member or reserve actions; its item ids come back to onEngineEvent.
	 */
	private MenuBar				menu							= null;
	private IconLabel			renameMenuItem;
	private IconLabel			disbandMenuItem;
	private IconLabel			lockMenuItem;
	private IconLabel			downgradeMenuItem;
	private IconLabel			upgradeMenuItem;
	private IconLabel			transferMenuItem;
	private IconLabel			recallMenuItem;
	private IconLabel			sendMenuItem;
	private IconLabel			detailMenuItem;
	private PagedListPanel		rosterPanel;

	/**
	 * Asks the server for reserve rows [start, end) of a page. With pageSize 10 and which 2 it
	 * writes 20 and 30 as shorts.
	 */
	private void requestRange(final int which) {
		GameState.getGameState().getTaskManager();
		final int start = pageSize * which;
		final int end = pageSize * (which + 1);
		final Message2 net = NetManager2.getInstance().
				newServerMessage(2410);
		net.writeShort(start);
		net.writeShort(end);
		net.enqueue();
	}

	/**
	 * Puts a fixed heading in front of the given text and shows it in the hint panel, which tab 0
	 * creates, so it needs that tab to have been shown first.
	 */
	private void showMessage2(String note) {
		final MarkupBuilder b = new MarkupBuilder();
		b.appendObject(Messages.translate("ArmyUI.80"));
		b.appendObject(note);
		note = b.build();
		hintPanel.getListView().setText(note);
	}

	/**
	 * Adds up the held amounts (getCount) of the bag items whose owner id equals typeId. Empty
	 * slots are skipped, and no match returns 0.
	 */
	private static int countUnitsOfType(final short typeId) {
		final PropsManager im = GameState.getGameState().
				getItemManager();
		int count = 0;
		int i = 0;
		while (i < im.bagItems.length) {
			if ((im.bagItems != null) && (im.bagItems[i] != null)) {
				final PropsBase item =
						im.bagItems[i];
				if (item.getOwnerId() == typeId) {
					count += item.getCount();
				}
			}
			i++;
		}
		return count;
	}

	/**
	 * Returns a copy of reserves with one entry removed. With length 4 and index 1, entry 0 is
	 * copied, then entries 2 and 3 move to slots 1 and 2.
	 */
	private void dropReserve(final int index) {
		final UnionMember[] next = new UnionMember[this.reserves.length - 1];
		System.arraycopy(this.reserves, 0, next, 0, index);
		System.arraycopy(this.reserves, index + 1, next, index, next.length - index);
		this.reserves = next;
	}

	/**
	 * Sets the header text for the tab and fills its panel. Tabs 0 and 2 rebuild their content on
	 * each call, while tabs 1 and 3 build their table and pager once and then ask the server for
	 * fresh rows.
	 */
	private void showTab(final int tab) {
		final int i = tab;
		switch(i) {
		case 0:
			this.getHeader().setText(Messages.translate("ArmyUI.56"));
			// Fills tab 0 with the union details in the top grid cell and the notice below; the
			// two panels are built once and refilled with text each time.
			if(this.tabPanels[0] != null) {
				if(this.infoPanel == null) {
					this.infoPanel = new PagedListPanel();
					this.infoPanel.setActive(false);
					this.infoPanel.getListView().setActive(false);
				}
				this.updateInfo();
				if(this.hintPanel == null) {
					this.hintPanel = new PagedListPanel();
					this.hintPanel.setActive(false);
					this.hintPanel.getListView().setActive(false);
				}
				// The notice comes from the union module, so it shows whatever the module last
				// held.
				this.showMessage2(this.info.notice);
				final ComponentContainer c = new ComponentContainer();
				final GridLayout gl =
						new GridLayout(2, 1);
				gl.setHorizontalGap((byte) 5);
				c.setContainerHandler(gl);
				c.addChild(this.infoPanel);
				c.addChild(this.hintPanel);
				this.tabPanels[0].removeAllChildren();
				this.tabPanels[0].addChildWithConstraint(c,
						"CENTER");
			}
			break;
		case 1:
			this.getHeader().setText(Messages.translate("ArmyUI.57"));
			if(this.tabPanels[1] != null) {
				// The pager's back and forward ids, 9896101 and 9896102, come back to
				// onEngineEvent to step pageIndex.
				if(this.pagerButtons == null) {
					this.pagerButtons = SocietyRelationUI.createPager(9896101,
							9896102, this);
					this.tabPanels[1].addChildWithConstraint(this.pagerButtons,
							"SOUTH");
				}
				if(this.armyTable == null) {
					this.armyTable = GongTouchUI.createToolBar(this.tabLabels);
					this.tabPanels[1].addChildWithConstraint(this.armyTable,
							"CENTER");
					// itemsPerPage is fixed here from the table's visible rows; showPage and
					// computePages both divide or multiply by it.
					this.itemsPerPage = this.armyTable.getVisibleRowCount();
				}
				// Requests the member list; the reply arrives in setStatus and setSlots, which
				// fill the table.
				NetManager2.getInstance().
				newServerMessage(2404).enqueue();
			}
			break;
		case 2: {
			this.getHeader().setText(Messages.translate("ArmyUI.58"));
			final FlowLayout fl =
					new FlowLayout();
			fl.enableStretch();
			fl.setAlignment(0);
			final ComponentContainer pTopContainers =
					new ComponentContainer();
			pTopContainers.setContainerHandler(fl);
			// formPanel and tab 2's content are rebuilt on each visit, while the roster, bar and
			// the two labels are reused once made.
			if(this.tabPanels[2] != null) {
				if(this.rosterPanel == null) {
					this.rosterPanel = new PagedListPanel();
					this.rosterPanel.getListView().setText(Messages.translate("ArmyUI.82"));
				}
				if(this.slider ==
						null) {
					// Bar mode 2 starting at 0 of 100; refreshCounts later sets the real score and
					// capacity.
					this.slider = new InfoPanel();
					this.slider.setMode(
							(byte) 2);
					this.slider.setProgress(0,
							100);
					this.slider.setShowIcon(false);
					this.slider.onTick();
				}
				if(this.ownerButton == null) {
					this.ownerButton =
							new IconLabel();
					this.ownerButton.setActive(false);
				}
				if(this.closeButton == null) {
					this.closeButton =
							new IconLabel();
					this.closeButton.setActive(false);
				}
				final ComponentContainer topBar = new ComponentContainer();
				final BoxLayout boxCont =
						new BoxLayout();
				boxCont.setGap(2);
				topBar.setContainerHandler(boxCont);
				topBar.addChild(this.ownerButton);
				topBar.addChild(this.closeButton);
				topBar.setBorder(new com.alveza.ui.Frame(0, 0, 5, 0));
				final ComponentContainer buttonsContainer = new ComponentContainer();
				buttonsContainer.setContainerHandler(new BorderLayout());
				buttonsContainer.addChild(this.slider);
				buttonsContainer.setBorder(new com.alveza.ui.Frame(0, 60, 0, 60));
				// Action id 18 for this label is not handled in onEngineEvent.
				final IconLabel l = new IconLabel();
				l.setActive(true);
				l.setText(Messages.translate("ArmyUI.83"));
				l.setListener(this);
				l.setComponentId(18);
				this.formPanel = new ComponentContainer();
				this.formPanel.setContainerHandler(new BorderLayout());
				this.formPanel.setBorder(new com.alveza.ui.Frame(0, 0, 10, 0));
				this.formPanel.addChildWithConstraint(topBar,
						"NORTH");
				this.formPanel.addChildWithConstraint(buttonsContainer,
						"CENTER");
				// Clears the old form first so repeated visits do not stack copies of it.
				this.tabPanels[2].removeAllChildren();
				this.tabPanels[2].addChildWithConstraint(this.formPanel,
						"NORTH");;
						this.tabPanels[2].addChildWithConstraint(this.rosterPanel,
								"CENTER");
						// Writes the grade, score and capacity and adds the roster list as the
						// form's third child.
						this.refreshCounts();
			}
			break;
		}
		case 3:
			this.getHeader().setText(Messages.translate("ArmyUI.59"));
			// Tab 3's list and pager are built once, then the union's reserve list is requested;
			// the reply reaches setLevel and setItemSlots.
			if(this.tabPanels[3] != null) {
				if(this.reserveList == null) {
					this.reserveList = GongTouchUI.createToolBar(
							new String[] {
									Messages.translate("ArmyUI.106"),
									Messages.translate("ArmyUI.107"),
									Messages.translate("ArmyUI.108"),
									Messages.translate("ArmyUI.109"),
									Messages.translate("ArmyUI.110") });
				}
				this.tabPanels[3].addChildWithConstraint(this.reserveList,
						"CENTER");
				if(this.reservePager == null) {
					// Back and forward ids 9896119 and 9896120 step reservePageIndex in
					// onEngineEvent.
					this.reservePager = SocietyRelationUI.createPager(9896119,
							9896120, this);
				}
				this.tabPanels[3].addChildWithConstraint(this.reservePager,
						"SOUTH");
				GameState.getGameState().getTaskManager();
				final Message2 net = NetManager2.getInstance().
						newServerMessage(2409);
				net.enqueue();
			}
			break;
		}
	}

	/**
	 * Requests member rows [low, high) for a page. With itemsPerPage 8 and page 2 that is 16 to
	 * 24.
	 */
	private void showPage(final int which) {
		final int low = this.itemsPerPage * which;
		final int high = this.itemsPerPage + low;
		GameState.getGameState().getTaskManager();
		UnionModule.sendSlotRequest(low,
				high);
	}

	/**
	 * Builds and shows the action menu: tab value 1 gives the member actions, tab value 2 the
	 * reserve actions. Any other value shows an empty menu.
	 */
	private void showMenu(final int tab) {
		final int i = tab;
		// the menu is rebuilt on every call
		if((this.menu == null) || (this.menu != null)) {
			this.menu = new MenuBar((byte) 0);
			this.menu.setListener(this);
			this.menu.setRightAligned(true);
			this.menu.getSearchItem().setText(Messages.translate("ArmyUI.118"));
			this.menu.getSearchItem().setEnabled(
					true);
			this.menu.setEnabled(true);
		}
		// Clears the items so each call lists only those for the given tab.
		this.menu.removeAllItems();
		switch(i) {
		case 1:
			this.menu.addItem(Messages.translate("ArmyUI.119"),
					null, 9896113);
			this.detailMenuItem = this.menu.addItem(
					Messages.translate("ArmyUI.120"), null,
					9896106);
			this.sendMenuItem = this.menu.addItem(
					Messages.translate("ArmyUI.121"), null,
					9896107);
			this.recallMenuItem = this.menu.addItem(
					Messages.translate("ArmyUI.122"), null,
					9896108);
			this.transferMenuItem = this.menu.addItem(
					Messages.translate("ArmyUI.123"), null,
					9896110);
			this.upgradeMenuItem = this.menu.addItem(
					Messages.translate("ArmyUI.124"), null,
					9896103);
			this.downgradeMenuItem = this.menu.addItem(
					Messages.translate("ArmyUI.125"), null,
					9896104);
			this.lockMenuItem = this.menu.addItem(
					Messages.translate("ArmyUI.126"), null,
					9896109);
			this.disbandMenuItem = this.menu.addItem(
					Messages.translate("ArmyUI.127"), null,
					9896105);
			this.renameMenuItem = this.menu.addItem(
					Messages.translate("ArmyUI.128"), null,
					9896111);
			// In the case-1 branch, enable means the selected member's status is 0; the send item
			// is enabled only for other statuses.
			boolean enable = true;
			UnionMember member = null;
			// The selected table row indexes armies, so this reads the entry shown in that row.
			if((this.armies != null) && (this.armyTable.getRowCount() > 0)) {
				member = this.armies[this.armyTable.getSelected()];
			}
			if(member != null) {
				// A member is matched to the player by comparing its lastLogin with the main
				// role's uid. For the player's own row only rename stays enabled.
				if(member.lastLogin == GameSession.getInstance()
						.getMainRole().getUid()) {
					this.detailMenuItem.setEnabled(false);
					this.sendMenuItem.setEnabled(false);
					this.recallMenuItem.setEnabled(false);
					this.transferMenuItem.setEnabled(false);
					this.upgradeMenuItem.setEnabled(false);
					this.downgradeMenuItem.setEnabled(false);
					this.lockMenuItem.setEnabled(false);
					this.disbandMenuItem.setEnabled(false);
					this.renameMenuItem.setEnabled(true);
				} else {
					enable = member.status == 0;
					this.sendMenuItem.setEnabled(!enable);
					final UnionModule u =
							GameState.getGameState().getTaskManager();
					// For other members, disband, downgrade, upgrade and lock each follow one
					// permission bit (128, 2, 1, 8). Rename is enabled only when bit 128 is
					// absent, and detail, recall and transfer keep their default state.
					this.disbandMenuItem.setEnabled(u
							.hasPermission(128));
					this.renameMenuItem.setEnabled(!u
							.hasPermission(128));
					this.downgradeMenuItem.setEnabled(u
							.hasPermission(2));
					this.upgradeMenuItem.setEnabled(u
							.hasPermission(1));
					this.lockMenuItem.setEnabled(u
							.hasPermission(8));
				}
			}
			break;
		// Reserve actions: 9896113 shows details, 20015 and 20016 are the two reserve replies
		// handled in onEngineEvent.
		case 2:
			this.menu.addItem(Messages.translate("ArmyUI.129"),
					null, 9896113);
			this.menu.addItem(Messages.translate("ArmyUI.130"),
					null, 20015);
			this.menu.addItem(Messages.translate("ArmyUI.131"),
					null, 20016);
			break;
		}
		this.menu.reselect();
		this.menu.popupCentered();
	}

	/**
	 * Creates the header on first use with action id 500, so every tap on it reaches onEngineEvent
	 * case 500.
	 */
	private IconLabel getHeader() {
		if(this.header == null) {
			this.header = new IconLabel();
			this.header.setActionId(500);
			this.header.setListener(this);
			this.header.setActive(false);
			this.header.setComponentId(423);
		}
		return this.header;
	}

	/**
	 * Writes the union's name, grade, leader, member count, member limit and level into the info
	 * panel, one per line; the info panel must already exist.
	 */
	private void updateInfo() {
		final MarkupBuilder b = new MarkupBuilder();
		b.appendObject(Messages.translate("ArmyUI.66"));
		b.appendObject(Messages.translate("ArmyUI.67") + this.info.unionName + "\n");
		b.appendObject(Messages.translate("ArmyUI.69") + this.info.grade +
				Messages.translate("ArmyUI.70"));
		b.appendObject(Messages.translate("ArmyUI.26") + this.info.leaderName + "\n");
		b.appendObject("\n");
		b.appendObject(Messages.translate("ArmyUI.74") + this.info.memberCount);
		b.appendObject("\n");
		b.appendObject(Messages.translate("ArmyUI.76") + this.info.memberLimit);
		b.appendObject("\n");
		b.appendObject(Messages.translate("ArmyUI.78") + this.info.level);
		b.appendObject("\n");
		final String unionInfo = b.build();
		this.infoPanel.getListView().setText(unionInfo);
	}

	// number of member pages, at least one
	private void computePages() {
		// With 23 members and 10 per page, 23 / 10 is 2 and the remainder 3 makes it 3; 5 members
		// give 0, raised to 1; 20 give exactly 2.
		final int sz = this.itemsPerPage;
		final int total = this.info.memberCount;
		int count = this.info.memberCount / sz;
		if(count == 0) {
			count = 1;
		} else if((this.info.memberCount % sz) != 0) {
			++count;
		}
		this.pageCount = count;
	}

	/**
	 * Makes one row per slot id whose item is in the bag, each a name label and a number field
	 * preset to the held amount. It also writes a summary line per row to the roster panel.
	 * Returns null when the union has no slot ids.
	 */
	private ComponentContainer buildRosterList() {
		final ComponentContainer pCenterContainers =
				new ComponentContainer();
		pCenterContainers.setBorder(new com.alveza.ui.Frame(5, 5, 5, 5));
		pCenterContainers.setContainerHandler(new GridLayout(3, 1));
		final short[] slotIds = GameState.getGameState().getTaskManager().memberIds;
		final short[] counts = GameState.getGameState().getTaskManager().memberRoles;
		final short[] nums =
				GameState.getGameState().getTaskManager().memberFlags;
		if(slotIds != null) {
			// rows is sized to every slot id, so row j always belongs to memberIds[j], even when
			// some entries stay null.
			this.rows = new MultiTapTextField[slotIds.length];
			final BoxLayout prefix = new BoxLayout();
			prefix.setHorizontalAlignment(0);
			prefix.setVerticalAlignment(0);
			final PropsManager im = GameState.getGameState().
					getItemManager();
			int count = 0;
			this.getHeader().setFocusable(true);
			this.rosterPanel.getListView().setText(Messages.translate("ArmyUI.84"));
			int j = 0;
			while(j < slotIds.length) {
				final ComponentContainer innerPCont = new ComponentContainer();
				innerPCont.setContainerHandler(new FlowLayout());
				// Only items the player holds get a field; the others are left out of both the
				// form and the text.
				if(PropsManager.findItemById(slotIds[j],
						im.bagItems) != null) {
					final IconLabel prefixLabel = new IconLabel(im
							.getItemName(slotIds[j]) + ":");
					prefixLabel.setActive(false);
					this.rows[j] =
							MultiTapTextField.create();
					this.rows[j].setText(countUnitsOfType(slotIds[j]) + "");
					this.rows[j].setComponentId(20031);
					this.rows[j].fillPreferredSize(new ShortPoint(90, 26));
					this.rows[j].setForegroundColors(0xFFFFFF);
					this.rows[j].setCursorString("|");
					this.rows[j].setDescription(Messages.translate("ArmyUI.89"));;
					innerPCont.addChild(prefixLabel);
					innerPCont.addChild(this.rows[j]);
					pCenterContainers.addChild(innerPCont);
					// The summary line shows the item name, then memberFlags[j] and memberRoles[j]
					// behind their labels.
					this.rosterPanel.getListView().appendText("\n" + im.getItemName(slotIds[j]) +
							Messages.translate("ArmyUI.92") +
							Messages.translate("ArmyUI.93") + nums[j] +
							Messages.translate("ArmyUI.94") + counts[j]);
					++count;
				}
				++j;
			}
			// When no slot matched, the header is made unfocusable and a notice line is added to
			// the roster text.
			if(count == 0) {
				this.getHeader().setFocusable(false);
				this.rosterPanel.getListView().appendText("\n" +
						Messages.translate("ArmyUI.96"));
			}
			return pCenterContainers;
		}
		return null;
	}

	/**
	 * Reads each number field as a short and sends the non-empty plan as message 2427. A negative
	 * or non-numeric value, including one past the short range, shows a dialog and sends nothing.
	 * A plan whose counts are all zero sends nothing and shows a dialog instead.
	 */
	private void submitPlan() {
		final ArrayBackedList slots =
				new ArrayBackedList();
		final ArrayBackedList itemCounts =
				new ArrayBackedList();
		int j = 0;
		while(j < this.rows.length) {
			if(this.rows[j] != null) {
				short slot = 0;
				short count2 = 0;
				try {
					if(this.rows[j] != null) {
						count2 = Short.parseShort(this.rows[j].getText().trim());
						if(count2 < 0) {
							ItemTooltipHelper.openOkDialog(
									Messages.translate("ArmyUI.97"),
									Messages.translate("ArmyUI.98"));
							return;
						}
						// The slot id is read again from the union module at the same index j as
						// the field.
						slot = GameState
								.getGameState().getTaskManager().memberIds[j];
						slots.addLast(new short[] { slot });
						itemCounts.addLast(new short[] { count2 });
					}
				}
				catch(final NumberFormatException e) {
					ItemTooltipHelper
					.openOkDialog(Messages.translate("ArmyUI.99"),
							Messages.translate("ArmyUI.100"));
					return;
				}
			}
			++j;
		}
		// Each pair is slot id then count. Fields "3" and "0" for ids 7 and 9 give {7,3} and
		// {9,0}, and the single non-zero count allows sending.
		final short[][] pairs =
				new short[slots.size()][2];
		boolean sendingOrders = false;
		int i = 0;
		while(i < slots.size()) {
			final short[] slotEntry = (short[]) slots.get(i);
			final short[] countEntry = (short[]) itemCounts.get(i);
			pairs[i][0] = slotEntry[0];
			pairs[i][1] = countEntry[0];
			sendingOrders = ((countEntry[0] != 0) ? true : sendingOrders);
			++i;
		}
		if(sendingOrders) {
			GameState.getGameState().getTaskManager();
			final Message2 net = NetManager2.getInstance().
					newServerMessage(2427);
			// Wire layout: a count byte, then two shorts per pair, then an int 0.
			final byte size = (byte) pairs.length;
			net.writeByte(size);
			int k = 0;
			while(k < size) {
				if(pairs[k] != null) {
					net.writeShort(pairs[k][0]);
					net.writeShort(pairs[k][1]);
				}
				++k;
			}
			net.writeInt(0);
			net.enqueue();
			return;
		}
		ItemTooltipHelper.openOkDialog(Messages.translate("ArmyUI.101"),
				Messages.translate("ArmyUI.102"));
	}

	/**
	 * Copies grade, score and capacity into the two labels and the bar, each only if already
	 * built. It then swaps the roster list at child index 2 for a freshly built one, so the form
	 * never holds two lists.
	 */
	private void refreshCounts() {
		if(this.ownerButton != null) {
			this.ownerButton.setText(Messages.translate("ArmyUI.103") +
					this.info.grade);
		}
		if(this.closeButton != null) {
			this.closeButton.setText(Messages.translate("ArmyUI.104") +
					this.info.score + " / " + this.info.capacity);
		}
		if(this.slider != null) {
			this.slider.setProgress(this.info.score, this.info.capacity);
		}
		if(this.formPanel != null) {
			if(this.formPanel.getChildCount() > 2) {
				this.formPanel.removeChildAt(2);
			}
			this.formPanel.addChildWithConstraint(this.buildRosterList(),
					"SOUTH");;
		}
	}

	// number of reserve pages, at least one
	private void updatePageState() {
		// With 23 reserves and 10 visible rows this gives 3 pages; pageSize also becomes 10 for
		// requestRange.
		final int sz = this.reserveList.getVisibleRowCount();
		int c = this.totalArmies / sz;
		if(c == 0) {
			c = 1;
		} else if((this.totalArmies % sz) != 0) {
			++c;
		}
		this.pageTotal = c;
		this.pageSize = sz;
	}

	@Override
	public final void reset() {
	}

	/**
	 * Any timer update redraws the tab 2 counts; the type and values passed in are not read.
	 */
	@Override
	public final void updateTimer(final byte type, final int current, final int max) {
		this.refreshCounts();
	}

	/**
	 * The status value is not read; it recomputes the member page count and requests the current
	 * page again.
	 */
	@Override
	public final void setStatus(final int status) {
		this.computePages();
		this.showPage(this.pageIndex);;
	}

	@Override
	public final void applyGameState(final int health, final long[] mems,
			final String[] uname, final byte[] flags,
			final short[] esticks, final short[] levels,
			final String[] text1,
			final String[] text2, final byte[] type, final int[] ids) {
	}

	/**
	 * Stores the member page and writes one six-column row per member, in array order. Status 0
	 * rows get one style; the rest get another with no hover tip. The status column shows
	 * describeStatus for status 1 and otherwise the time since joining. It then updates the page
	 * label.
	 */
	@Override
	public final void setSlots(final int count, final UnionMember[] mems) {
		this.armies = mems;
		if((this.armyTable != null) && (mems != null)) {
			this.armyTable.invalidateLayout();
			int j = 0;
			while(j < mems.length) {
				this.armyTable.setItems(new String[] { mems[j].memberName,
						UnionMember.describeRank(
								mems[j].officerType,
								RelationModule.mapTypeIndex(mems[j].rankCode)),
								Hero.raceName((int) mems[j].rankCode),
								mems[j].vipLevel +
								Messages.translate("ArmyUI.112") +
								mems[j].titleCode +
								Messages.translate("ArmyUI.113"),
								(mems[j].status == 1 ? mems[j].describeStatus() :
									new StringBuffer().append(
											mems[j].describeTimeSinceJoin()).toString()),
											String.valueOf(mems[j].contribution) },
											new GameImage[] { ItemTooltipHelper
											.createLevelImage(mems[j].serverId) }
						);
				if(mems[j].status == 0) {
					this.armyTable.getPanel(j).setComponentId(
							2306);
				} else {
					this.armyTable.getPanel(j).setComponentId(
							70001);
					this.armyTable.getPanel(j)
					.setHoverOverlay((TipRenderer) null,
							(byte) 0);
				}
				++j;
			}
			// Page label shows pageIndex + 1 over the page count, e.g. "3  /  5" on index 2; index
			// 0 shows 1.
			this.computePages();
			final IconLabel upperLabel = (IconLabel) ((ComponentContainer)
					this.pagerButtons.getChild(0)).getChild(0);
			int max = (this.pageIndex <= 0) ? 1 : (this.pageIndex + 1);
			upperLabel.setText(max + "  /  " + this.pageCount);
		}
		if(this.armyTable != null) {
			this.armyTable.getChild(0).isFocusedVisible();
			this.armyTable.isFocusedVisible();
		}
	}

	/**
	 * Removes the member whose lastLogin equals id from the table and requests the current page
	 * again. Nothing happens when no member matches.
	 */
	@Override
	public final void setDeadline(final long id) {
		if((this.armies != null) && (this.armyTable != null)) {
			int j = 0;
			while(j < this.armies.length) {
				if(id == this.armies[j].lastLogin) {
					break;
				}
				++j;
			}
			final int idx = (j == this.armies.length) ? -1 : j;
			if(idx != -1) {
				this.armyTable.removeItem(j);
				// Same range as showPage: with pageIndex 1 and 10 per page, rows 10 to 20.
				final int count2 = this.pageIndex * this.itemsPerPage;
				GameState.getGameState().getTaskManager();
				UnionModule.sendSlotRequest(count2,
						count2 + this.itemsPerPage);
			}
		}
	}

	/**
	 * Stores the new officer type on the member whose lastLogin equals id and rewrites that row's
	 * rank label. An unknown id changes nothing.
	 */
	@Override
	public final void setFlagBits(final long id, final byte var) {
		if((this.armies != null) && (this.armyTable != null)) {
			int j = 0;
			while(j < this.armies.length) {
				if(id == this.armies[j].lastLogin) {
					this.armies[j].officerType = var;
					break;
				}
				++j;
			}
			final int idx = (j == this.armies.length) ? -1 : j;
			if(idx != -1) {
				this.armyTable.setItemLabel(idx,
						UnionMember.describeRank(
								this.armies[idx].officerType,
								RelationModule.mapTypeIndex(this.armies[idx].rankCode)));
			}
		}
	}

	/**
	 * Takes the total reserve count, recomputes the reserve pages and requests the current reserve
	 * page.
	 */
	@Override
	public final void setLevel(final short value) {
		this.totalArmies = value;
		this.updatePageState();
		this.requestRange(this.reservePageIndex);
	}

	@Override
	public final void showMessage(final String mes) {
		this.showMessage2(mes);
	}

	/**
	 * Stores the reserve page and writes one five-column row per entry, matching the five headings
	 * built in showTab. Status 0 rows get one style and the rest another. It then sets the pager
	 * label.
	 */
	@Override
	public final void setItemSlots(final short index, final UnionMember[] items) {
		this.reserves = items;
		this.reserveList.invalidateLayout();
		int i = 0;
		while(i < items.length) {
			this.reserveList.setItems(new String[] { items[i].memberName,
					Hero.raceName((int) items[i].rankCode),
					items[i].vipLevel +
					Messages.translate("ArmyUI.116"), items[i].titleCode +
					Messages.translate("ArmyUI.117"), items[i].describeStatus() },
					new GameImage[] { ItemTooltipHelper
					.createLevelImage(items[i].serverId) }
			);
			if(items[i].status == 0) {
				this.reserveList.getPanel(i).setComponentId(2306);
			} else {
				this.reserveList.getPanel(i).setComponentId(70001);
			}
			++i;
		}
		this.updatePageState();
		final IconLabel upperLabel = (IconLabel) ((ComponentContainer)
				this.reservePager.getChild(0)).getChild(0);
		// Label is reservePageIndex + 1 over pageTotal; pageTotal is shown as 1 when it is not
		// positive.
		final int idx = ((this.reservePageIndex <= 0) ? 1 : (this.reservePageIndex + 1));
		upperLabel.setText(String.valueOf(idx) + "  /  " + ((this.pageTotal > 0) ?
				this.pageTotal : 1));
	}

	@Override
	public final void applyRewards(final short durability, final String[] price, final byte[] currencyIds,
			final short[] amounts) {
	}

	/**
	 * Handles every action id from the header, menus, pagers, dialogs and confirm windows. All
	 * branches return true, and most do nothing unless the union module says the player is a
	 * member or the relevant table has rows.
	 */
	@Override
	public final boolean onEngineEvent(final Object target, final int actionId) {
		final int i = actionId;
		switch(i) {
		// Header tap: tab 0 opens the notice editor, tab 1 the member menu, tab 2 sends the plan
		// and tab 3 the reserve menu.
		case 500:
			if(this.info.isMember()) {
				switch(this.tabs.getSelectedIndex()) {
				case 0: {
					// Editing needs permission bit 64; without it a dialog is shown and no editor
					// opens.
					if(!this.info
							.hasPermission(64)) {
						ItemTooltipHelper
						.openOkDialog(Messages.translate("ArmyUI.40"),
								Messages.translate("ArmyUI.41"));
						break;
					}
					// Modal editor: the text field sits under a label, with confirm (9896121) and
					// cancel (9896122) buttons below.
					this.dialog = new PopupPanel();
					this.dialog.setModal(true);
					this.dialog.setContainerHandler(new BorderLayout());
					this.dialog.setComponentId(
							50007);
					this.dialog.fillPreferredSize(new ShortPoint(200,
							100));
					final IconLabel
					upperLabel =
					new IconLabel();
					upperLabel.setFocusable(false);
					upperLabel.setAllStateColors(0xFFFFFF);
					upperLabel.setText(Messages
							.translate("ArmyUI.44"));
					this.inputField =
							MultiTapTextField.create();
					this.inputField.setCursorString("|");
					this.inputField.setModeColor(0xFF0000);
					this.inputField.fillPreferredSize(new ShortPoint(122, 26));
					this.inputField.setComponentId(
							20031);
					this.inputField.setForegroundColors(0xFFFFFF);
					this.inputField.setDescription(
							Messages.translate("ArmyUI.47"));
					final IconLabel leftButton =
							new IconLabel();
					leftButton.setActive(false);
					leftButton.setText(Messages.translate("ArmyUI.48"));
					leftButton.setComponentId(423);
					leftButton.setListener(this);
					leftButton.setActionId(9896121);
					final IconLabel rightButton =
							new IconLabel();
					rightButton.setActive(false);
					rightButton.setText(Messages.translate("ArmyUI.49"));
					rightButton.setComponentId(423);
					rightButton.setListener(this);
					rightButton.setActionId(9896122);
					final ComponentContainer pCont = new ComponentContainer();
					pCont.setContainerHandler(new BorderLayout());
					pCont.addChildWithConstraint(upperLabel, "NORTH");
					pCont.addChildWithConstraint(this.inputField, "SOUTH");
					pCont.markDirty();
					final ComponentContainer pCont2 = new ComponentContainer();
					pCont2.setContainerHandler(new BorderLayout());
					pCont2.addChildWithConstraint(leftButton, "WEST");
					pCont2.addChildWithConstraint(rightButton, "EAST");
					this.dialog.addChildWithConstraint(pCont, "NORTH");
					this.dialog.addChildWithConstraint(pCont2, "SOUTH");
					this.dialog.reselect();
					this.dialog.popupCentered();
					break;
				}
				case 1:
					this.showMenu(1);
					break;
				case 2:
					this.submitPlan();
					break;
				case 3:
					if(!this.info
							.hasPermission(4)) {
						ItemTooltipHelper
						.openOkDialog(
								Messages.translate("ArmyUI.42"),
								Messages.translate("ArmyUI.43"));
						break;
					}
					// The reserve menu opens only when the list has rows, since its actions index
					// reserves by the selected row.
					if(this.reserveList.getRowCount() > 0) {
						this.showMenu(2);
					}
					break;
				}
			}
			break;
		// Action 100 on tab 1 opens mail to the selected member unless it is the player. On tab 3,
		// with permission bit 4, it sends the selected reserve's lastLogin through
		// sendTimestampFlag and drops that row.
		case 100:
			if(this.info.isMember()) {
				switch(this.tabs.getSelectedIndex()) {
				case 1:
					if(this.armyTable.getRowCount() > 0) {
						final UnionMember thimble =
								this.armies[this.armyTable.getSelected()];
						if(thimble != null) {
							if(thimble.lastLogin == GameSession
									.getInstance().getMainRole()
									.getUid()) {
								ItemTooltipHelper
								.openOkDialog(
										Messages.translate("ArmyUI.50"),
										Messages.translate("ArmyUI.51"));
							} else {
								TouchMailUI.getInstance().open(
										thimble.lastLogin, thimble.memberName);
							}
						}
					}
					break;
				case 3:
					if(!this.info
							.hasPermission(4)) {
						ItemTooltipHelper
						.openOkDialog(Messages.translate("ArmyUI.52"),
								Messages.translate("ArmyUI.53"));
						break;
					}
					if(this.reserveList.getRowCount() > 0) {
						final UnionMember member =
								this.reserves[this.reserveList.getSelected()];
						if(member != null) {
							GameState.getGameState().getTaskManager();
							UnionModule.sendTimestampFlag(
									member.lastLogin);
						}
						// The selected index is read before removeItem, so the array and the list
						// both drop the same entry.
						this.dropReserve(this.reserveList.getSelected());
						this.reserveList.removeItem(this.reserveList.getSelected());
					}
					break;
				}
			}
			break;
		// Next member page: stops when the first row of the next page would be past memberCount.
		// With 10 per page and 20 members, page 1 stops at 21 > 20; with 21 members it moves on.
		case 9896102:
			if(((this.itemsPerPage * (this.pageIndex + 1)) + 1) >
			this.info.memberCount) {
				break;
			}
			++this.pageIndex;
			this.showPage(this.pageIndex);
			break;
		// Previous member page; page 0 is the lower limit.
		case 9896101:
			if(this.pageIndex == 0) {
				break;
			}
			--this.pageIndex;
			this.showPage(this.pageIndex);
			break;
		// Shows the selected member, or the selected reserve on other tabs. A status 0 entry gets
		// a dialog with name, rank and time since joining; any other status selects the role by
		// name.
		case 9896113: {
			final UnionMember thimble;
			if(this.tabs.getSelectedIndex() == 1) {
				if((this.armyTable != null) &&
						(this.armyTable.getRowCount() <= 0)) {
					break;
				}
				thimble = this.armies[this.armyTable.getSelected()];
			} else {
				if((this.reserveList != null) &&
						(this.reserveList.getRowCount() <= 0)) {
					break;
				}
				thimble = this.reserves[this.reserveList.getSelected()];
			}
			if(thimble.status == 0) {
				final String mes = Messages.translate("ArmyUI.35") +
						thimble.memberName +
						" (" +
						UnionMember.describeRank(thimble.officerType,
								RelationModule.mapTypeIndex(thimble.rankCode)) + ")" +
								Messages.translate("ArmyUI.38") +
								thimble.describeTimeSinceJoin();
				ItemTooltipHelper
				.openOkDialog(Messages.translate("ArmyUI.39"),
						mes);
			} else {
				GameSession.getInstance()
				.selectRoleByName(thimble.memberName);
			}
			break;
		}
		// Adds the selected member by lastLogin to the team manager with an empty second argument.
		case 9896107:
			if(this.armyTable.getRowCount() > 0) {
				final UnionMember member =
						this.armies[this.armyTable.getSelected()];
				if(member != null) {
					GameState.getGameState().getTeamManager()
					.addMember(member.lastLogin, "");
				}
			}
			break;
		// Sends a relation add request for the selected member; the player's own row is refused
		// with a dialog.
		case 9896110:
			if(this.armyTable.getRowCount() > 0) {
				final UnionMember member =
						this.armies[this.armyTable.getSelected()];
				if(member != null) {
					if(member.lastLogin == GameSession
							.getInstance().getMainRole()
							.getUid()) {
						ItemTooltipHelper
						.openOkDialog(
								Messages.translate("ArmyUI.27"),
								Messages.translate("ArmyUI.28"));
						break;
					}
					GameState.getGameState().getRelationModule().
					requestAddById(
							member.lastLogin);
				}
			}
			break;
		// Starts a whisper to the selected member's name.
		case 9896106:
			if(this.armyTable.getRowCount() > 0) {
				final UnionMember member =
						this.armies[this.armyTable.getSelected()];
				if(member != null) {
					GameClient.getInstance().startWhisper(
							member.memberName);
				}
			}
			break;
		// Opens mail to the selected member; the player's own row shows a dialog instead.
		case 9896108:
			if(this.armyTable.getRowCount() > 0) {
				final UnionMember member =
						this.armies[this.armyTable.getSelected()];
				if(member != null) {
					if(member.lastLogin == GameSession
							.getInstance().getMainRole()
							.getUid()) {
						ItemTooltipHelper
						.openOkDialog(
								Messages.translate("ArmyUI.33"),
								Messages.translate("ArmyUI.34"));
					} else {
						TouchMailUI.getInstance().open(
								member.lastLogin, member.memberName);
					}
				}
			}
			break;
		// Asks for confirmation; the window's action id 9896112 sends the request below.
		case 9896111:
			ItemTooltipHelper
			.openWindow(Messages.translate("ArmyUI.29"),
					Messages.translate("ArmyUI.30"),
					Messages.translate("ArmyUI.31"),
					9896112,
					Messages.translate("ArmyUI.32"),
					100, this);
			break;
		// Sends message 2420 with no payload.
		case 9896112:
			GameState.getGameState().getTaskManager();
			NetManager2.getInstance()
			.newServerMessage(2420)
			.enqueue();
			break;
		// Needs permission bit 1 and another member; sends 2402 with the id and officerType - 1,
		// so type 3 is sent as 2.
		case 9896103:
			if(this.armyTable.getRowCount() > 0) {
				if(!this.info.hasPermission(1)) {
					ItemTooltipHelper
					.openOkDialog(Messages.translate("ArmyUI.6"),
							Messages.translate("ArmyUI.7"));
					break;
				}
				final UnionMember member =
						this.armies[this.armyTable.getSelected()];
				if(member != null) {
					if(member.lastLogin == GameSession
							.getInstance().getMainRole()
							.getUid()) {
						ItemTooltipHelper
						.openOkDialog(
								Messages.translate("ArmyUI.8"),
								Messages.translate("ArmyUI.9"));
						break;
					}
					GameState.getGameState().getTaskManager();
					final long id = member.lastLogin;
					final byte officerType = member.officerType;
					final Message2 net = NetManager2.getInstance().
							newServerMessage(2402);
					net.writeLong(id);
					net.writeByte(officerType - 1);
					net.enqueue();
				}
			}
			break;
		// Needs permission bit 2; the same message 2402 but with officerType + 1, so type 3 is
		// sent as 4.
		case 9896104:
			if(this.armyTable.getRowCount() > 0) {
				if(!this.info.hasPermission(2)) {
					ItemTooltipHelper
					.openOkDialog(Messages.translate("ArmyUI.10"),
							Messages.translate("ArmyUI.11"));
					break;
				}
				final UnionMember member =
						this.armies[this.armyTable.getSelected()];
				if(member != null) {
					if(member.lastLogin == GameSession
							.getInstance().getMainRole()
							.getUid()) {
						ItemTooltipHelper
						.openOkDialog(
								Messages.translate("ArmyUI.12"),
								Messages.translate("ArmyUI.13"));
						break;
					}
					GameState.getGameState().getTaskManager();
					final long id = member.lastLogin;
					final byte officerType = member.officerType;
					final Message2 net = NetManager2.getInstance().
							newServerMessage(2402);
					net.writeLong(id);
					net.writeByte(officerType + 1);
					net.enqueue();
				}
			}
			break;
		// Needs permission bit 128 and another member, then asks for confirmation; confirming
		// fires 20023.
		case 9896105:
			if(this.armyTable.getRowCount() > 0) {
				if(!this.info.hasPermission(128)) {
					ItemTooltipHelper
					.openOkDialog(Messages.translate("ArmyUI.14"),
							Messages.translate("ArmyUI.15"));
					break;
				}
				final UnionMember member =
						this.armies[this.armyTable.getSelected()];
				if(member != null) {
					if(member.lastLogin == GameSession
							.getInstance().getMainRole()
							.getUid()) {
						ItemTooltipHelper
						.openOkDialog(
								Messages.translate("ArmyUI.16"),
								Messages.translate("ArmyUI.17"));
						break;
					}
					ItemTooltipHelper
					.openWindow(Messages.translate("ArmyUI.18"),
							Messages.translate("ArmyUI.19"),
							Messages.translate("ArmyUI.20"),
							20023,
							Messages.translate("ArmyUI.21"),
							1, this);
				}
			}
			break;
		// Needs permission bit 8 and another member; sends 2403 with the member's id.
		case 9896109:
			if(this.armyTable.getRowCount() > 0) {
				if(!this.info.hasPermission(8)) {
					ItemTooltipHelper
					.openOkDialog(Messages.translate("ArmyUI.22"),
							Messages.translate("ArmyUI.23"));
					break;
				}
				final UnionMember member =
						this.armies[this.armyTable.getSelected()];
				if(member != null) {
					if(member.lastLogin == GameSession
							.getInstance().getMainRole()
							.getUid()) {
						ItemTooltipHelper
						.openOkDialog(
								Messages.translate("ArmyUI.24"),
								Messages.translate("ArmyUI.25"));
						break;
					}
					GameState.getGameState().getTaskManager();
					final long id = member.lastLogin;
					final Message2 net = NetManager2.getInstance().
							newServerMessage(2403);
					net.writeLong(id);
					net.enqueue();
				}
			}
			break;
		// Confirmed disband: sends 2412 with the lastLogin of the row still selected.
		case 20023: {
			GameState.getGameState().getTaskManager();
			final long id = this.armies[this.armyTable.getSelected()].lastLogin;
			final Message2 net = NetManager2.getInstance().
					newServerMessage(2412);
			net.writeLong(id);
			net.enqueue();
			break;
		}
		// Reserve menu reply: same as action 100 on tab 3, but with no permission check.
		case 20015: {
			final UnionMember member =
					this.reserves[this.reserveList.getSelected()];
			if(member != null) {
				GameState.getGameState().getTaskManager();
				UnionModule.sendTimestampFlag(
						member.lastLogin);
				this.dropReserve(this.reserveList.getSelected());
				this.reserveList.removeItem(this.reserveList.getSelected());
			}
			break;
		}
		// Other reserve reply: sends 2415 with the id and false, then drops the row the same way.
		case 20016: {
			final UnionMember member =
					this.reserves[this.reserveList.getSelected()];
			if(member != null) {
				GameState.getGameState().getTaskManager();
				final long id = member.lastLogin;
				final Message2 net = NetManager2.getInstance().
						newServerMessage(2415);
				net.writeLong(id);
				net.writeBoolean(false);
				net.enqueue();
				this.dropReserve(this.reserveList.getSelected());
				this.reserveList.removeItem(this.reserveList.getSelected());
			}
			break;
		}
		// Previous reserve page; page 0 is the lower limit.
		case 9896119:
			if(this.reservePageIndex == 0) {
				break;
			}
			--this.reservePageIndex;
			this.requestRange(this.reservePageIndex);
			break;
		// Next reserve page, with the same first-row rule as the member pager but using pageSize
		// and totalArmies.
		case 9896120:
			if(((this.pageSize * (this.reservePageIndex + 1)) + 1) >
			this.totalArmies) {
				break;
			}
			++this.reservePageIndex;
			this.requestRange(this.reservePageIndex);
			break;
		// Confirm in the notice editor: sends the field text as 2417, then closes the dialog.
		case 9896121:
			if(this.inputField != null) {
				final String title = this.inputField.getText();
				GameState.getGameState().getTaskManager();
				final Message2 net = NetManager2.getInstance().
						newServerMessage(2417);
				net.writeString(title);
				net.enqueue();
				if(this.dialog != null) {
					this.dialog.dismiss();
				}
			}
			break;
		case 9896122:
			if(this.dialog != null) {
				this.dialog.dismiss();
			}
			break;
		// Sends the field text through the union module's sendNotice and closes the dialog.
		case 9896123:
			if(this.inputField != null) {
				final String title = this.inputField.getText();
				GameState.getGameState().getTaskManager()
				.sendNotice(title);
				if(this.dialog != null) {
					this.dialog.dismiss();
				}
			}
			break;
		// Re-enables the header and rebuilds the selected tab.
		case 100000993:
			this.getHeader().setFocusable(true);
			this.getHeader().setEnabled(true);
			this.showTab(this.tabs.getSelectedIndex());
			break;
		}
		return true;
	}

	@Override
	public final void setMode(final short value) {
	}

	/**
	 * Switches the owner back to its first tab and clears the content this panel filled. content
	 * stays set, so a later init does not rebuild it.
	 */
	@Override
	public final void onTick() {
		this.owner.setSelectedIndex(0);
		this.content.removeAllChildren();
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onStop() {
	}

	/**
	 * Registers this panel with the union module for callbacks, then selects and shows tab 0; it
	 * needs init to have built the tabs.
	 */
	public final void attach() {
		this.info.setListener(this);
		this.tabs.setSelectedIndex(0);
		this.showTab(this.tabs.getSelectedIndex());
	}

	/**
	 * Leaves the panel listening: reopening the window on the union tab calls no attach to
	 * register it again.
	 */
	public final void detach() {
	}

	/**
	 * Redraws the union details; the info panel exists only after tab 0 has been shown.
	 */
	@Override
	public final void onDisconnect() {
		this.updateInfo();
	}

	/**
	 * Shows a dialog and builds nothing when the player is not in a union. Otherwise it stores the
	 * owner on every call, but builds the tabs and the header bar only on the first call that
	 * finds content empty.
	 */
	public final void init(final TabbedPanel owner, final ComponentContainer content) {
		if(!GameState.getGameState().getTaskManager().isJoined()) {
			ItemTooltipHelper.openOkDialog(Messages.translate("ArmyUI.4"),
					Messages.translate("ArmyUI.5"));
		} else {
			this.owner = owner;
			if(this.content == null) {
				this.content = content;
				this.info = GameState.getGameState().getTaskManager();
				if(this.tabs == null) {
					this.tabs =
							GongTouchUI.createSwitcher(
									(byte) 1);
				}
				if(this.tabPanels == null) {
					this.tabPanels = new ComponentContainer[4];
					int i = 0;
					while(i < this.tabPanels.length) {
						this.tabPanels[i] = new ComponentContainer();
						this.tabPanels[i].setComponentId(10007);
						this.tabPanels[i].setContainerHandler(new BorderLayout());
						this.tabs.addTabNamed(this.tabTitles[i],
								this.tabPanels[i]);
						++i;
					}
				}
				this.content.addChildWithConstraint(this.tabs,
						"CENTER");
				// The header sits on the right of the bottom bar; its taps drive the per-tab
				// actions in onEngineEvent.
				final ComponentContainer pSouthContainer = new ComponentContainer();
				pSouthContainer.setContainerHandler(new BorderLayout());
				pSouthContainer.addChildWithConstraint(this.getHeader(),
						"EAST");
				this.content.addChildWithConstraint(pSouthContainer,
						"SOUTH");
			}
		}
	}
}
