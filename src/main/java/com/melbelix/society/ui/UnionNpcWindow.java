/*
 * Runs one shared union NPC dialog whose content depends on a mode number chosen by setMode(int):
 * mode 0 is a form that sends a typed union name, mode 1 is a paged NPC table with a detail popup,
 * mode 2 is a rank screen built when onStop fires, and mode 3 is a member table. Each mode
 * registers the window as the union module's listener, and server data returns through the
 * MessageSink callbacks, most of which act only in one mode. Button presses reach onEngineEvent,
 * which picks an action by mode and either enqueues a server message or asks the module for
 * another page. Mode 1 needs setMode(short) to fix the page size before applyGameState pages
 * arrive.
 */
package com.melbelix.society.ui;

import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.net.MessageSink;
import com.melbelix.net.UnionMember;
import com.melbelix.net.UnionModule;
import com.melbelix.client.GameClient;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.messages.Messages;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.ui.Background;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.ToolBar;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.util.ShortPoint;

/**
 * Reached only through getInstance; the private constructor prepares just the six NPC column
 * titles, and every widget is built by setMode(int) each time a mode is entered.
 */
public final class UnionNpcWindow extends DialogPanel implements MessageSink {

	/**
	 * Six column headers for npcSelector, matching the six values applyGameState writes for each
	 * row.
	 */
	private String[] tabTitles;	
	
	private MultiTapTextField infoText;
	private PagedListPanel helpPanel;
	/**
	 * Current mode from 0 to 3; onEngineEvent, onDismiss, onStop, applyRewards and setMode(short)
	 * each branch on it.
	 */
	private int mode;
	
	private static UnionNpcWindow instance;
	private ToolBar memberTable;
	/**
	 * applyGameState divides the page offset by this value, so it must be set before the first
	 * page arrives.
	 */
	private int pageSize;
	/**
	 * Offset of the first NPC row on the shown page, as reported by applyGameState; the previous
	 * and next actions step it by pageSize.
	 */
	private int currentIndex;
	private ToolBar npcSelector;
	private IconLabel infoLabel;
	private PopupPanel npcList;
	private int rowIndex;
	private PagedListPanel detailPanel;
	/**
	 * Ceiling of totalCount divided by pageSize, shown on the pager label.
	 */
	private int pageCount;
	private ComponentContainer pageBar;
	/**
	 * Ceiling of the member count divided by the member table's visible rows, worked out in
	 * applyRewards.
	 */
	private int totalPages;
	/**
	 * Total NPC count passed to setMode(short); it bounds the next-page request.
	 */
	private int totalCount;
	private InfoPanel pageIndicator;
	/**
	 * Parallel arrays indexed by npcSelector row; each applyGameState call replaces all of them
	 * together.
	 */
	long[] npcIds;
	String[] npcNames;
	byte[] npcTypes;
	int[] npcScores;
	String[] npcOwners;
	/**
	 * Parallel member arrays from applyRewards, read by refreshPage.
	 */
	private String[] memberNames;
	private byte[] memberRanks;
	private short[] memberLevels;
	String[] npcTitles;
	byte[] npcLevels;
	short[] npcHp, npcMaxHp;

	@Override
	public final void applyGameState(int pageOffset,
		long[] npcIds, String[] npcNames, 
		byte[] npcTypes, short[] npcHp, short[] npcMaxHp,
		String[] npcTitles, String[] npcOwners, byte[] npcLevels, 
		int[] npcScores) {
		if(npcSelector!=null) {
			this.currentIndex = pageOffset;
			// Page numbers start at 1, so an offset of 10 with a pageSize of 5 gives 10/5 + 1 = 3.
			updatePageLabel(pageOffset/this.pageSize + 1);
			this.npcIds = npcIds;
			this.npcNames = npcNames;
			this.npcTypes = npcTypes;
			this.npcHp = npcHp;
			this.npcMaxHp = npcMaxHp;
			this.npcTitles = npcTitles;
			this.npcOwners = npcOwners;
			this.npcLevels = npcLevels;
			this.npcScores = npcScores;
			npcSelector.invalidateLayout();
			// The loop runs over npcNames.length, so each other array must be at least as long;
			// the six strings match the six tabTitles columns.
			for(int i = 0; i < npcNames.length; i++) {
				npcSelector.setItems(new String[]{
					npcNames[i],
					npcTypes[i]+ Messages.translate("UnionNpcUI.49"),
					npcTitles[i],
					npcLevels[i]+"",
					npcHp[i]+ Messages.translate("UnionNpcUI.51"),
					npcMaxHp[i]+ Messages.translate("UnionNpcUI.52")
				}, null);
			}	
		}
	}
	
	private void refreshPage() {
		if(memberNames != null) {
			// always starts at the first row
			int start = memberTable.getVisibleRowCount() * 0;
			// getVisibleRowCount is used as rows per page; end is clamped, so 3 names with 5 rows
			// shows rows 0 to 2.
			int end = start + memberTable.getVisibleRowCount();
			if(end > memberNames.length) {
				end = memberNames.length;
			}
			memberTable.invalidateLayout();
			for(int i = start; i < end; i++) {
				memberTable.setItems(new String[]{
					memberNames[i],
					""+memberRanks[i],
					""+memberLevels[i]
				}, null);
			}
			rowIndex = 0;
			// Shows page 1 of the totalPages value worked out in applyRewards.
			pageIndicator.setProgress(1,totalPages);
		}
	}
	
	@Override
	public final void reset() {
		dismiss();
	}

	@Override
	public final void attach(Component2 parentComponent) {
		super.attach(parentComponent);
	}

	@Override
	public final boolean onEngineEvent(final Object event, int actionId) {
		boolean processed = true;
		// Action 103 closes the window in any mode, before the mode switch is reached.
		if(actionId == 103) {
			dismiss();
		} else {
		switch (mode) {
			case 0:
				if (actionId == 100) {
					UnionModule taskManager = GameState.getGameState().getTaskManager();
					String unionName = infoText.getText();
					// Message 2401 carries the text field's content exactly as typed.
					Message2 unionCreate = NetManager2.getInstance().newServerMessage(2401);
					unionCreate.writeString(unionName);
					unionCreate.enqueue();
				} else if (actionId == 101) {
					dismiss();
				}
				break;

			case 1:
				if (actionId==100) {
					// Guards the lookup so npcIds is never indexed while the table is empty.
					if (npcSelector.getRowCount() > 0) {
						UnionModule taskManager = GameState.getGameState().getTaskManager();
						long id = npcIds[npcSelector.getSelected()];
						Message2 m = NetManager2.getInstance().newServerMessage(2406);
						m.writeLong(id);
						m.enqueue();
					}
				} else if (actionId == 101) {
					if (npcSelector.getRowCount() > 0) {
						int selected = npcSelector.getSelected();
						// Builds the detail text as lines of a translated label followed by its
						// value in one highlight color; the owner line is followed by a blank
						// line.
						MarkupBuilder mb = new MarkupBuilder();
						mb.appendObject(Messages.translate("UnionNpcUI.37"));
						mb.appendColor(0x00FFFF00);
						mb.appendObject(npcOwners[selected]);
						mb.appendColorEnd();
						mb.appendChar('\n');
						mb.appendChar('\n');
						mb.appendObject(Messages.translate("UnionNpcUI.38"));
						mb.appendColor(0x00FFFF00);
						mb.appendObject(npcNames[selected]);
						mb.appendColorEnd();				
						mb.appendChar('\n');
						mb.appendObject(Messages.translate("UnionNpcUI.39"));
						mb.appendColor(0x00FFFF00);
						mb.appendByte(npcTypes[selected]);
						mb.appendColorEnd();
						mb.appendChar('\n');

						mb.appendObject(Messages.translate("UnionNpcUI.40"));
						mb.appendColor(0x00FFFF00);
						mb.appendObject(npcTitles[selected]);
						mb.appendColorEnd();
						mb.appendChar('\n');

						mb.appendObject(Messages.translate("UnionNpcUI.41"));
						mb.appendColor(0x00FFFF00);
						mb.appendByte(npcLevels[selected]);
						mb.appendColorEnd();
						mb.appendChar('\u4e2a');
						mb.appendChar('\n');			

						mb.appendObject(Messages.translate("UnionNpcUI.42"));
						mb.appendColor(0x00FFFF00);
						mb.appendObject(npcHp[selected] + "/" + npcMaxHp[selected]);
						mb.appendColorEnd();
						mb.appendChar('\n');		

						mb.appendObject(Messages.translate("UnionNpcUI.44"));
						mb.appendColor(0x00FFFF00);
						mb.appendInt(npcScores[selected]);
						mb.appendColorEnd();
						mb.appendChar('\n');

						String detail = mb.build();
						detailPanel.getListView().setText(detail);
						// The popup takes 70% of the root size in each direction, so a 240 by 320
						// root gives 168 by 224.
						ShortPoint muPoint = ModeManager.getRootContainer().getSize();
						muPoint.cellX = (short)(muPoint.cellX * 70/100);
						muPoint.cellY = (short)(muPoint.cellY * 70/100);
						npcList.fillPreferredSize(muPoint);
						npcList.popupCentered();
						detailPanel.getListView().invalidateLayout();
						// The popup header shows the selected NPC's name after a bracket, followed
						// by a translated suffix.
						infoLabel.setText("[ " + npcNames[npcSelector.getSelected()] + Messages.translate("UnionNpcUI.35"));
					}
				} else if (actionId == 24530) {//上一页
					// Requests the page just before this one, so at an offset of 10 with a
					// pageSize of 5 it asks for rows 5 to 10; at offset 0 nothing is sent.
					if (currentIndex > 0) {
						UnionModule taskManager = GameState.getGameState().getTaskManager();
						taskManager.sendRankChange(currentIndex - pageSize, currentIndex);
					}
				} else if (actionId == 24531) {//下一页
					// With 23 NPCs and a pageSize of 5, max is 18: from offset 15 it requests 20
					// to 25, and from offset 20 nothing is sent.
					int max = this.totalCount - pageSize;
					if (currentIndex < max) {
						UnionModule taskManager = GameState.getGameState().getTaskManager();
						taskManager.sendRankChange(currentIndex + pageSize, currentIndex + pageSize*2);
					}
				} else if(actionId == 25531) {
					// 25531 is the action of the close label built into the detail popup in
					// setMode(int).
					if(npcList != null)
						npcList.dismiss();
				}
				break;
			case 2:
				switch(actionId) {
					case 1024: {
						// The event must be a WrapperPanel whose payload is an Integer; onStop
						// sets both on every rank row it builds with action 1024.
						sendNpcAction(((Integer)((WrapperPanel)event).getPayload()).shortValue());
					} break;
					default:
						break;
				}
				// Mode 2 reports the event as not handled, even after acting on 1024.
				processed = false;
				break;			
			// Mode 3 and any other mode hand the event to DialogPanel.
			default:
				processed = super.onEngineEvent(event, actionId);
		} }
		return processed;
	}

	@Override
	public final void setItemSlots(short itemId, UnionMember[] members) {
	}

	@Override
    public final void setSlots(int slot, UnionMember[] members) {
    }

	@Override
    public final void setFlagBits(long flag, byte bits) {
    }

	/**
	 * Rebuilds the dialog for the given mode and registers it with the union module; modes 0 and 1
	 * show it at once, while mode 2 waits for onStop and mode 3 waits for applyRewards.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		// Both buttons are enabled again here because modes 2 and 3 disable them.
		getLeftButton().setEnabled(true);
		getRightButton().setEnabled(true);
		switch (mode) {
			case 0: {
				UnionModule taskManager = GameState.getGameState().getTaskManager();
				// A player who is already a union member gets a notice dialog instead of the
				// creation form, and nothing is built or shown.
				if (taskManager.isMember()) {
					ItemTooltipHelper.openOkDialog(Messages.translate("UnionNpcUI.6"), Messages.translate("UnionNpcUI.7"));
					return;
				}
				taskManager.setListener(this);
				setTitle(Messages.translate("UnionNpcUI.19"));
				getLeftButton().setText(Messages.translate("UnionNpcUI.20"));
				getRightButton().setText(Messages.translate("UnionNpcUI.21"));

				IconLabel  minLabel= new IconLabel();
				minLabel.setEnabled(false);
				minLabel.setText(Messages.translate("UnionNpcUI.22"));
				
				infoText = MultiTapTextField.create();
				infoText.setCursorString("|");
				infoText.setModeColor(0x00FF00FF);
				infoText.fillPreferredSize(new ShortPoint(200, 24));
				infoText.setDescription(Messages.translate("UnionNpcUI.24"));

				ComponentContainer tip = new ComponentContainer();
				BoxLayout lb = new BoxLayout();
				lb.setGap(1);
				tip.setContainerHandler(lb);
				tip.addChildAt(minLabel, -1, null);
				tip.addChildAt(infoText, -1, null);
				
				ComponentContainer main = new ComponentContainer();
				FlowLayout flowLayout = new FlowLayout();
				flowLayout.setAlignment(0);
				main.setContainerHandler(flowLayout);
				main.addChildAt(tip, -1, null);
				
				// The content panel is cleared and rebuilt on every entry, so no widget from an
				// earlier mode is left behind.
				getContentPanel().removeAllChildren();
				getContentPanel().setContainerHandler(new BorderLayout());
				getContentPanel().setBorder(new Frame(13, 10, 10, 10));
				getContentPanel().addChildAt(main, -1, "NORTH");
				
				PagedListPanel p = new PagedListPanel();
				p.setSliderEnabled(true);
				p.getListView().setText(" ");
				p.getListView().setWordWrap(true);
				p.setBorder((TipRenderer)null);
				helpPanel = p;
				helpPanel.getListView().setText(Messages.translate("UnionNpcUI.25")
						+ Messages.translate("UnionNpcUI.26")
						+ Messages.translate("UnionNpcUI.27")
						+ Messages.translate("UnionNpcUI.28"));
				ComponentContainer helpContainer = new ComponentContainer();
				helpContainer.setContainerHandler(flowLayout);
				helpContainer.addChildAt(helpPanel, -1, null);
				getContentPanel().addChildAt(helpContainer, -1, null);
				reselect();
				popupCentered();					
			} break;
	
			case 1: {
				UnionModule taskManager = GameState.getGameState().getTaskManager();
				taskManager.setListener(this);	
				// The detail popup is modal and is filled in and shown by action 101; its close
				// label sends 25531 back to this window.
				npcList = new PopupPanel();
				npcList.setModal(true);
				npcList.setContainerHandler(new BorderLayout());
				npcList.setComponentId(50007);
				IconLabel okLabel = new IconLabel();
				okLabel.setListener((EngineListener) this);
				okLabel.setActionId(25531);
				okLabel.setEnabled(false);
				okLabel.setComponentId(70000);
				okLabel.setVAlign(3);
				infoLabel = new IconLabel();
				infoLabel.setEnabled(false);
				infoLabel.setText("");
				ComponentContainer cc = new ComponentContainer();
				cc.setContainerHandler(new BorderLayout());
				cc.addChildAt(infoLabel, -1, "CENTER");
				cc.addChildAt(okLabel, -1, "EAST");
				npcList.addChildAt(cc, -1, "NORTH");
				detailPanel = new PagedListPanel();
				detailPanel.getListView().setWordWrap(true);
				detailPanel.setBorder((TipRenderer)null);
				npcList.addChildAt(detailPanel, -1, "CENTER");
				
				setTitle(Messages.translate("UnionNpcUI.30"));
				getLeftButton().setText(Messages.translate("UnionNpcUI.31"));
				getRightButton().setText(Messages.translate("UnionNpcUI.32"));
				// The selector's columns come from the six tabTitles.
				npcSelector = GongTouchUI.createToolBar(tabTitles);
				getContentPanel().removeAllChildren();
				getContentPanel().setContainerHandler(new BorderLayout());
				getContentPanel().setBorder(new Frame(13, 10, 2, 10));
				getContentPanel().addChildAt(npcSelector, -1, "CENTER");
				// The pager sends actions 24530 and 24531 back to this window's onEngineEvent.
				pageBar = SocietyRelationUI.createPager(24530, 24531, this);
				getContentPanel().addChildAt(pageBar, -1, "SOUTH");
				reselect();	
				popupCentered();
			} break;
			
			case 2: {
				UnionModule taskManager = GameState.getGameState().getTaskManager();
				taskManager.setListener(this);	
				// Content for this mode is built later, in onStop, when the refreshed rank
				// data arrives.
				taskManager.sendRefresh();
				// Both buttons stay disabled while the rank data is being fetched.
				getLeftButton().setEnabled(false);
				getRightButton().setEnabled(false);
				reselect();
			} break;
			case 3: {
				UnionModule taskManager = GameState.getGameState().getTaskManager();
				taskManager.setListener(this);	
				getContentPanel().removeAllChildren();
				getContentPanel().setContainerHandler(new BorderLayout());				
				// Three columns for name, rank and level, weighted 50, 25 and 25.
				memberTable = new ToolBar((byte) 0);
				memberTable.addHeaderItem(Messages.translate("UnionNpcUI.8"));
				memberTable.addHeaderItem(Messages.translate("UnionNpcUI.9"));
				memberTable.addHeaderItem(Messages.translate("UnionNpcUI.10"));
				memberTable.setWeights(new int[]{50,25,25});
				pageIndicator = new InfoPanel();
				pageIndicator.setMode((byte) 1);
				pageIndicator.setProgress(1,1);
				rowIndex = 0;
				getContentPanel().addChildAt(memberTable, -1, null);
				reselect();	
			} break;
		}
	}
	
	/**
	 * Switches the shared window to mode 3 before sending, so applyRewards, which fills the table
	 * only in mode 3, will take the member data that comes back.
	 */
	public static void sendNpcAction(short taskId) {		
		UnionNpcWindow.getInstance().setMode(3);
		UnionModule taskManager = GameState.getGameState().getTaskManager();
		// Message 2422 holds the main role's uid followed by the chosen id.
		Message2 r = NetManager2.getInstance().newServerMessage(2422);
		r.writeLong(GameSession.getInstance().getMainRole().getUid());
		r.writeShort(taskId);
		r.enqueue();
	}

	@Override
	public final void applyRewards(short reward, String[] memberName,
			byte[] memberRank, short[] memberLevel) {
		// Outside mode 3 the member data is ignored, although the window is still shown below.
		if(this.mode == 3) {
			getLeftButton().setEnabled(false);
			getRightButton().setEnabled(false);
			UnionModule taskManager = GameState.getGameState().getTaskManager();
			short[] rewards = taskManager.getRankIds();
			String[] rewardNames = taskManager.getRankNames();
			String name = "";
			// Finds the name whose id matches reward; if none matches, the title is just the
			// translated suffix.
			for(int i = 0; i < rewardNames.length; i++) {
				if(rewards[i]==reward) {
					name = rewardNames[i];
					break;
				}
			}
			setTitle(name+Messages.translate("UnionNpcUI.46"));
			memberNames = memberName;
			memberRanks = memberRank;
			memberLevels = memberLevel;
			// Ceiling division: 12 names with 5 visible rows gives 12/5 = 2, plus 1 for the
			// remainder of 2, so 3 pages.
			totalPages = (memberNames.length / memberTable.getVisibleRowCount());
			totalPages += (memberNames.length % memberTable.getVisibleRowCount() == 0 ? 0 : 1); 
			refreshPage();
		}
		popupCentered();
	}		

	@Override
	public final void setLevel(short p) {
	}

	@Override
	public final void setStatus(int count) {
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onDismiss() {
		// Only mode 1 does extra work on dismissal; every mode then reaches super.onDismiss.
		switch (mode) {
			case 1: {
				// Rows per page are read from the selector here; setMode(short) and the paging
				// requests divide and step by this value.
				this.pageSize = npcSelector.getVisibleRowCount();
				UnionModule taskManager = GameState.getGameState().getTaskManager();
				Message2 r = NetManager2.getInstance().newServerMessage(2407);
				// Message 2407 is sent with no payload.
				r.enqueue();
			} break;
		}
		super.onDismiss();
	}

	@Override
	public final void detach(Component2 parentComponent) {
		UnionModule taskManager = GameState.getGameState().getTaskManager();
		// Registers the window with the union module again, and clears the body panel only when
		// the window itself is detached.
		taskManager.addListener(this);
		if (parentComponent == this)			
			getBodyPanel().removeAllChildren();
		super.detach(parentComponent);
	}

	@Override
	public final void setMode(short datasize) {
		if (this.mode == 1) {
			this.pageSize = npcSelector.getVisibleRowCount();
			this.totalCount = datasize;
			// Ceiling of datasize over pageSize: 23 NPCs with 5 rows gives 4, plus 1 for the
			// remainder, so 5 pages.
			pageCount = datasize / pageSize;
			pageCount = pageCount + (datasize % pageSize == 0 ? 0 : 1);
			updatePageLabel(1);
			UnionModule taskManager = GameState.getGameState().getTaskManager();
			// Asks for the first page, rows 0 to pageSize; applyGameState gets the result.
			taskManager.sendRankChange(0, pageSize);
		}
	}

	@Override
	public final void updateTimer(byte time, int exp, int res) {
	}

	@Override
	public final void showMessage(String msg) {
	}

	private void updatePageLabel(int page) {
		if (pageBar != null) {
			// Expects the pager's first child to be a container whose first child is the label.
			IconLabel label = (IconLabel) ((ComponentContainer) pageBar.getChild(0)).getChild(0);
			// A pageCount of zero or less is shown as 1, so an empty list reads "1  /  1".
			label.setText(page + "  /  " + (pageCount <= 0 ? 1 : pageCount));
		}
	}

	@Override
	public final void onTick() {
	}

	@Override
	public final void onStop() {
		int i = 0;
		// Builds the rank screen that setMode(int) mode 2 left for later; other modes ignore this
		// call.
		if (mode == 2) {
			setTitle(Messages.translate("UnionNpcUI.11"));
			UnionModule taskManager = GameState.getGameState().getTaskManager();
			String[] rankNames = taskManager.getRankNames();
			short[] rankIds = taskManager.getRankIds();
			String[] rankHolders = taskManager.getRankHolders();
			long remaining = taskManager.getRemainingTime();
			// days, hours and minutes of the remaining time
			int[] timeParts = ItemTooltipHelper.splitTime(remaining);
			// With time left, shows a countdown and the current holder of each rank; otherwise
			// shows a button for each rank to choose from.
			if (remaining > 0L && timeParts != null) {
				getContentPanel().setContainerHandler(new BorderLayout());
				ComponentContainer panel = new ComponentContainer();
				getContentPanel().removeAllChildren();
				getContentPanel().addChildAt(panel, -1, null);
				panel.setAllOverlays(new Background(337727));
				GridLayout grid = new GridLayout(1, 0);
				grid.setHorizontalGap((byte) 5);
				grid.setVerticalGap((byte) 5);
				panel.setContainerHandler(grid);
				PagedListPanel listPanel = new PagedListPanel();
				MarkupBuilder mb = new MarkupBuilder();
				mb.appendObject(Messages.translate("UnionNpcUI.14"));
				mb.appendColor(0x00FF0000);
				// A part that is zero is left out, so 0 days, 3 hours and 5 minutes shows only the
				// hour and minute parts.
				if (timeParts[0] > 0) {
					mb.appendInt(timeParts[0]);
					mb.appendChar('\u5929');
				}
				if (timeParts[1] > 0) {
					mb.appendInt(timeParts[1]);
					mb.appendChar('\u65f6');
				}
				if (timeParts[2] > 0) {
					mb.appendInt(timeParts[2]);
					mb.appendChar('\u5206');
				}
				mb.appendColorEnd();
				mb.appendChar('\n');
				mb.appendObject(Messages.translate("UnionNpcUI.15"));
				// The loop runs over rankHolders.length but also reads rankNames, so rankNames
				// must be at least as long.
				for (; i < rankHolders.length; i++) {
					mb.appendColor(0x0000FF00);
					mb.appendObject(rankNames[i]);
					mb.appendColorEnd();
					String holder = rankHolders[i];
					// A null holder is shown as a translated placeholder in white, in place of a
					// green bracketed name.
					if (holder != null) {
						mb.appendColor(0x0000FF00);
						mb.appendObject("<" + holder + ">");
						mb.appendColorEnd();
					} else {
						mb.appendColor(0x00FFFFFF);
						mb.appendObject(Messages.translate("UnionNpcUI.18"));
						mb.appendColorEnd();
					}
					mb.appendChar('\n');
				}
				listPanel.getListView().setText(mb.build());
				panel.addChildAt(listPanel, -1, null);
			} else {
				getContentPanel().removeAllChildren();
				getContentPanel().setContainerHandler(new BorderLayout());
				PagedListPanel header = new PagedListPanel();
				ComponentContainer choices = new ComponentContainer();
				getContentPanel().addChildAt(header, -1, "NORTH");
				getContentPanel().addChildAt(choices, -1, "CENTER");
				MarkupBuilder mb = new MarkupBuilder();
				mb.appendObject(Messages.translate("UnionNpcUI.12"));
				mb.appendObject(Messages.translate("UnionNpcUI.13"));
				header.getListView().setText(mb.build());
				BoxLayout box = new BoxLayout();
				box.setGap(0);
				box.setGap(0);
				choices.setContainerHandler(box);
				// Each rank becomes a clickable row that sends action 1024 to onEngineEvent.
				for (; i < rankNames.length; i++) {
					String name = rankNames[i];
					IconLabel label = new IconLabel();
					label.setText(name);
					label.setComponentId(423);
					WrapperPanel wrapper = new WrapperPanel(label);
					wrapper.setActionId(1024);
					// The rank id travels as the payload, which onEngineEvent reads back and
					// passes to sendNpcAction.
					wrapper.setPayload(new Integer(rankIds[i]));
					choices.addChildAt(wrapper, -1, null);
				}
			}
			popupCentered();
		}
	}

	@Override
	public final void reselect() {
		super.reselect();
	}
	

	@Override
	public final void onDisconnect() {
	}

	@Override
	public final void setDeadline(long time) {
	}

	private UnionNpcWindow() {
		this.tabTitles = new String[]{
				Messages.translate("UnionNpcUI.0"),
				Messages.translate("UnionNpcUI.1"),
				Messages.translate("UnionNpcUI.2"),
				Messages.translate("UnionNpcUI.3"),
				Messages.translate("UnionNpcUI.4"),
				Messages.translate("UnionNpcUI.5")};
		// pageSize stays 0 until mode 1 reads it from the selector.
		this.pageSize = 0;
	}
	
	/**
	 * Creates the window on first use and returns the same one after that.
	 */
	public static UnionNpcWindow getInstance() {
		if (instance == null) {
			instance = new UnionNpcWindow();
		}
		return instance;
	}
	
}
