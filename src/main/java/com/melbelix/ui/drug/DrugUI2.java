/*
 * Runs a singleton dialog over the trade manager's starter groups, with one tab per group. Each
 * tab lists the starters the current hire rank allows, with their maxServings count, above a count
 * field and use and max buttons. A use request first opens a confirmation window, then calls
 * orderStarter, then starts a StateHolder timer on the IO queue that moves the progress bar.
 * onSlotSwap stores the result and the timer reports it when the bar reaches 100, while
 * onRoomMessage stops the timer. The confirming and pending flags, the pendingId/pendingCount pair
 * and the pendingSlot/pendingSlotCount pair carry state between these callbacks.
 */
package com.melbelix.ui.drug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.core.guard.GameState;
import com.melbelix.props.PropsBase;
import com.melbelix.room.DishModule;
import com.melbelix.room.RoomInfo;
import com.melbelix.room.RoomListener;
import com.melbelix.slot.HireManager;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.InfoPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.messages.Messages;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.o.widget.WrapperPanel;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.ModeManager;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class DrugUI2 extends DialogPanel
		implements RoomListener, VisibilityListener, TaskAction {
	/**
	 * Shared instance created lazily by getInstance and dropped by clearInstance, which also
	 * unregisters it from the trade manager.
	 */
	public static DrugUI2 instance;
	private TabbedPanel drugList;
	/**
	 * Tab index last passed to loadRow for an existing group; stays -1 until the first successful
	 * load.
	 */
	private int selectedIndex = -1;
	private PagedListPanel infoPanel;
	private ComponentContainer controlPanel;
	private InfoPanel progressBar;
	private short selectedId;
	/**
	 * True while a confirmation window is open; the next startUse call is treated as the confirmed
	 * order.
	 */
	private boolean confirming;
	private short pendingId;
	private short pendingCount;
	/**
	 * True from a successful orderStarter until the timer reports a result, a room message arrives
	 * or the dialog is dismissed; while set, event 103 does not dismiss and startUse places no new
	 * order.
	 */
	private boolean pending;
	/**
	 * Result slot from onSlotSwap, with -1 meaning no result yet; the timer checks it each time
	 * progress reaches 100.
	 */
	private short pendingSlot = -1;
	private short pendingSlotCount = -1;
	private StateHolder timer;
	/**
	 * Progress ticks from 0 to 100, raised by one per execute call on the current timer.
	 */
	private int progress;
	private ScrollPane listWidget;
	private ComponentContainer listPanel;
	private ComponentContainer listContainer;
	private IconLabel useButton;
	private IconLabel maxButton;
	private MultiTapTextField countField;
	/**
	 * Last row passed to show(Component2); focus returns to it after the use and max buttons.
	 */
	Component2 selectedItem = null;

	/**
	 * Registers with the trade manager so room messages and slot swaps reach this dialog.
	 */
	public DrugUI2() {
		GameState.getGameState().getTradeManager().addListener(this);
	}

	/**
	 * Rebuilds listContainer from group index: each starter id that resolves and whose status does
	 * not exceed the hire rank becomes one clickable row. An index past the group count leaves the
	 * container empty.
	 */
	private void loadRow(int index) {
		if (listContainer != null)
			listContainer.removeAllChildren();
		DishModule dish = GameState.getGameState().getTradeManager();
		if (dish != null) {
			short[][] groups = dish.getStarterGroups();
			if (groups != null && index < groups.length) {
				int len = groups[index].length;
				for (int i = 0; i < len; i++) {
					RoomInfo info = dish.findStarter(groups[index][i]);
					if (info != null) {
						if (info.getStatus() > HireManager.getInstance().rank) {
							continue;
						}

						WrapperPanel row = new WrapperPanel();
						row.setActive(true);
						IconLabel nameLabel = new IconLabel();
						nameLabel.setHAlign(1);
						nameLabel.setActive(false);
						// The starter id rides on the row as a Short; events 0x1392 and
						// show(Component2) read it back as selectedId.
						row.setPayload(new Short(info.getId()));
						row.setListener(this);
						row.setVisibilityListener(this);
						// 5010 is 0x1392, so clicking a row reaches the 0x1392 branch of
						// onEngineEvent.
						row.setActionId(5010);
						row.setComponentId(70002);
						IconLabel priceLabel = new IconLabel();
						priceLabel.setActive(false);
						byte status = info.getStatus();
						byte max = HireManager.getInstance().rank;
						// grey when the rank is too low, red when the count is zero
						int color = 0x00FF00;
						short price = DishModule.maxServings(info);
						if (max < status) {
							color = 0xACACAC;

						} else if (price <= 0) {
							color = 0xFF0000;
						}
						nameLabel.setAllStateColors(color);
						priceLabel.setAllStateColors(color);
						nameLabel.setText(info.getName());
						// For maxServings 4 the label reads " × 4".
						priceLabel.setText(new StringBuffer(" \u00d7 ")
								.append(price).toString());
						ComponentContainer row2 = new ComponentContainer();
						row2.setContainerHandler(new GridLayout(2, 0));
						row2.addChildAt(nameLabel, -1, null);
						row2.addChildAt(priceLabel, -1, null);
						row2.fillPreferredSize(new ShortPoint((short) 0, (short) 38));
						row.setChild(row2);
						listContainer.addChildAt(row, -1, null);
					}
				}
				// Set only when the group exists, so a failed load keeps the previous index.
				selectedIndex = index;

				listContainer.isFocusedVisible();
			}
		}
	}

	/**
	 * Two-step order. The first call, with confirming clear, opens a confirmation window whose
	 * buttons send 0xffe6 or 0xffe7 and stores dishId and count. The 0xffe6 handler passes them
	 * back, and that second call places the order.
	 */
	private void startUse(short dishId, short count) {
		DishModule dish = GameState.getGameState().getTradeManager();
		if (dish == null) {
			ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.17"),
					Messages.translate("DrugUI.18"));
			return;
		}
		if (!confirming) {
			confirming = true;
			RoomInfo info = dish.findStarter(dishId);
			// Clears confirming again so a missing starter does not leave the next call treated as
			// confirmation.
			if (info == null) {
				confirming = false;
				ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.19"),
						Messages.translate("DrugUI.20"));
				return;
			}
			ItemTooltipHelper
					.openWindow(
							Messages.translate("DrugUI.21"),
							new StringBuffer(String.valueOf(Messages.translate("DrugUI.22")))
									.append(info.getName())
									.append(Messages.translate("DrugUI.23"))
									.toString(), Messages
									.translate("DrugUI.24"), 0xFFE6,
							Messages.translate("DrugUI.25"), 0xFFE7, this);
			pendingId = dishId;
			pendingCount = count;
		} else {
			confirming = false;
			pendingId = 0;
			pendingCount = 0;
			// Only one order runs at a time; a confirmation while pending clears the pending pair
			// but places nothing.
			if (!pending) {
				// Reset before ordering so onSlotSwap can fill in this order's result.
				pendingSlot = (short) -1;
				pendingSlotCount = (short) -1;
				// A rejected order starts no timer and leaves pending false.
				if (!dish.orderStarter(dishId, count))
					return;
				// Any earlier timer is stopped so only the new one drives progress.
				if (timer != null && !timer.isIdle())
					timer.stopIfRunning();
				progress = 0;
				timer = new StateHolder(this, 0);
				TaskQueue.getIoQueue().submit(timer);
				pending = true;
			}
		}
	}

	public static DrugUI2 getInstance() {
		if (instance == null)
			instance = new DrugUI2();
		return instance;
	}

	public static void clearInstance() {
		GameState state = GameState.getGameState();
		if (instance != null && state != null && state.getTradeManager() != null) {
			state.getTradeManager().removeListener(instance);
		}
		instance = null;
	}

	/**
	 * Recomputes the count text and colours of every loaded row from the current maxServings,
	 * after a result has come in.
	 */
	private void refreshCosts() {
		if (listContainer != null) {
			DishModule dish = GameState.getGameState().getTradeManager();
			if (dish != null) {
				Component2[] rows = listContainer.getChildren();
				for (int i = 0; i < rows.length; i++) {
					// Every child of listContainer must be a row built by loadRow, carrying a
					// Short payload and a two-label inner container.
					WrapperPanel row = (WrapperPanel) rows[i];
					short price = DishModule.maxServings(dish
							.findStarter(((Short) row.getPayload())
									.shortValue()));
					IconLabel nameLabel2 = (IconLabel) ((ComponentContainer) row
							.getChild()).getChildren()[1];
					IconLabel priceLabel2 = (IconLabel) ((ComponentContainer) row
							.getChild()).getChildren()[0];
					nameLabel2.setText(new StringBuffer(" \u00d7 ").append(price)
							.toString());
					short id = ((Short) row.getPayload()).shortValue();
					RoomInfo combo = GameState.getGameState().getTradeManager()
							.findStarter(id);
					if (combo != null) {
						byte status = combo.getStatus();
						byte max = HireManager.getInstance().rank;
						int color = 0x00FF00;
						short price2 = DishModule.maxServings(combo);
						if (max < status) {
							color = 0xACACAC;

						} else if (price2 <= 0) {
							color = 0xFF0000;
						}
						priceLabel2.setAllStateColors(color);
						nameLabel2.setAllStateColors(color);
					}
				}
			}
		}
	}

	@Override
	public final void onRoomMessage(String message) {
		// A room message ends any running order: the timer stops, the bar goes back to 0 and the
		// pending state is cleared.
		if (timer != null) {
			if (!timer.isIdle())
				timer.stopIfRunning();
			if (progressBar != null)
				progressBar.setProgress(0, 100);
		}
		pending = false;
		pendingSlot = -1;
		pendingSlotCount = -1;
		// The DrugUI.26 message only ends the order; any other text is shown in a dialog.
		if (message.equals(Messages.translate("DrugUI.26")))
			return;

		ItemTooltipHelper.openOkDialog(Messages.translate("DrugUI.27"),
				message);
	}

	@Override
	public final void onSlotSwap(short slot, short count) {
		// Stored only; the dialog appears when the timer's progress next reaches 100.
		pendingSlot = slot;
		pendingSlotCount = count;
	}

	/**
	 * Each tick of this dialog's own timer advances progress by one. If no result has come in by
	 * 100, progress wraps to 0 and the bar starts over. Example: a result stored at progress 40 is
	 * shown 60 ticks later.
	 */
	@Override
	public final boolean execute(StateHolder task) {
		if (task == timer) {
			progress++;
			if (progressBar != null)
				progressBar.setProgress(progress, 100);
			if (progress >= 100) {
				progress = 0;
				if (progressBar != null)
					progressBar.setProgress(progress, 100);
				if (pendingSlot != -1) {
					DishModule dish = GameState.getGameState()
							.getTradeManager();
					if (dish != null) {
						RoomInfo info = dish.findStarter(pendingSlot);
						if (info != null) {
							ItemTooltipHelper.openOkDialog(Messages
									.translate("DrugUI.28"), new StringBuffer(
									String.valueOf(Messages.translate("DrugUI.29"))).append(
									info.getName()).append(" \u00d7 ").append(
									pendingSlotCount).append(" ] .").toString());

							countField.setText("");
						}
					}
					pending = false;

					refreshCosts();
					// The only false return for this timer; it comes after the result dialog, the
					// field reset and the cost refresh.
					return false;
				}
			}
			return true;
		}
		// Tasks other than the current timer get false.
		return false;
	}

	@Override
	public final boolean onEngineEvent(Object src, int eventId) {
		// Event 103 closes the dialog except while an order is pending.
		if (eventId == 103) {

			if (!pending)
				dismiss();
		} else if (eventId == 100000993) {
			if (drugList != null) {
				loadRow(drugList.getSelectedIndex());
			}
		} else if (eventId == 0x1392) {
			if (src instanceof WrapperPanel) {
				selectedId = ((Short) ((WrapperPanel) src).getPayload())
						.shortValue();
			}
		} else if (eventId == 0x13ec) {
			// The use button: the count text must parse as a short, be above zero and not exceed
			// maxServings of the selected starter before startUse runs.
			ModeManager.setFocusedComponent(selectedItem);
			if (countField != null) {
				String str = countField.getText();
				try {
					short count = Short.parseShort(str);
					if (count <= 0) {
						ItemTooltipHelper.openOkDialog(Messages
								.translate("DrugUI.7"), Messages
								.translate("DrugUI.8"));
						return true;

					}
					DishModule dish = GameState.getGameState()
							.getTradeManager();
					if (dish == null) {
						ItemTooltipHelper.openOkDialog(Messages
								.translate("DrugUI.9"), Messages
								.translate("DrugUI.10"));
						return true;
					}
					RoomInfo info = dish.findStarter(selectedId);
					if (info == null)
						return true;
					short max = DishModule.maxServings(info);
					// With maxServings 5 and an entry of 8, a dialog names the limit and the field
					// is reset to "5".
					if (count > max) {
						ItemTooltipHelper
								.openOkDialog(
										Messages.translate("DrugUI.11"),
										new StringBuffer(
												String.valueOf(Messages
														.translate("DrugUI.12")))
												.append(max)
												.append(
														Messages
																.translate("DrugUI.13"))
												.toString());
						countField.setText(new StringBuffer().append(max)
								.toString());
						return true;
					}

					startUse(selectedId, count);
				} catch (NumberFormatException fe) {
					ItemTooltipHelper.openOkDialog(Messages
							.translate("DrugUI.15"), Messages
							.translate("DrugUI.16"));
					ModeManager.setFocusedComponent(selectedItem);
				}
			}
		} else if (eventId == 0x13ed) {
			// The max button orders the selected starter's full maxServings without reading the
			// count field.
			ModeManager.setFocusedComponent(selectedItem);
			DishModule dish = GameState.getGameState().getTradeManager();

			if (dish != null) {
				RoomInfo info = dish.findStarter(selectedId);
				if (info != null) {
					short price = DishModule.maxServings(info);
					startUse(selectedId, price);
				}
			}
		} else if (eventId == 0xffe6) {

			// Confirmation accepted: confirming is still set, so startUse takes its ordering
			// branch.
			startUse(pendingId, pendingCount);
		} else if (eventId == 0xffe7) {
			// Cancelled: the next startUse opens a new confirmation.
			confirming = false;
		} else {
			return super.onEngineEvent(src, eventId);
		}
		return true;
	}

	@Override
	public final void show(Component2 row) {
		if (row instanceof WrapperPanel) {
			selectedId = ((Short) ((WrapperPanel) row).getPayload())
					.shortValue();
			selectedItem = row;
			DishModule dish = GameState.getGameState().getTradeManager();
			if (infoPanel != null && dish != null
					&& dish.findStarter(selectedId) != null) {
				String desc = dish.describeStarter(selectedId);
				infoPanel.getListView().setDescription(desc);
			}
		}
	}

	@Override
	public final void hide(Component2 row) {
	}

	/**
	 * Builds each widget once on the first call and reuses it afterwards. Every call rebuilds the
	 * content panel, shows the dialog centred and reloads the selected tab. Does nothing when the
	 * trade manager or its groups are null.
	 */
	public final void show() {
		DishModule dish = GameState.getGameState().getTradeManager();

		if (dish != null) {
			short[][] groups = dish.getStarterGroups();
			if (groups != null) {
				getLeftButton().setEnabled(false);
				getRightButton().setEnabled(false);
				if (infoPanel == null)
					infoPanel = new PagedListPanel();
				if (listContainer == null) {
					listContainer = new ComponentContainer();
					BoxLayout row = new BoxLayout();
					row.setFill(true);
					row.setGap(3);
					listContainer.setContainerHandler(row);
				}
				if (listWidget == null) {
					listWidget = new ScrollPane();
					listWidget.setComponentId(10007);
					listWidget.setContent(listContainer);
				}
				if (listPanel == null) {
					listPanel = new ComponentContainer();
					GridLayout row = new GridLayout(2, 0);
					listPanel.setContainerHandler(row);
					listPanel.setComponentId(20060);
					listPanel.setBorder(new Frame(2, 4, 4, 4));
					listPanel.addChildAt(listWidget, -1, null);
					listPanel.addChildAt(infoPanel, -1, null);
				}
				// Every tab shares the same listPanel, so switching tabs only changes what loadRow
				// puts in listContainer. Each tab is titled after the type of its group's first
				// starter.
				if (drugList == null) {
					drugList = GongTouchUI.createDefaultTab();
					for (int i = 0; i < groups.length; i++) {
						// Each group needs at least one id, and that first id must resolve to a
						// starter.
						RoomInfo info = dish.findStarter(groups[i][0]);
						PropsBase props = new PropsBase();
						props.setType(info.getTypeCode());
						String typeTitle = props.getTypeName();
						// Size code 1 adds the DrugUI.1 text in front of the type name.
						if (info.getSizeCode() == 1) {
							drugList
									.addTabNamed(
											new StringBuffer()
													.append(
															Messages
																	.translate("DrugUI.1"))
													.append(typeTitle)
													.toString(), listPanel);
						} else {
							drugList.addTabNamed(typeTitle, listPanel);
						}
					}
				}
				if (useButton == null) {
					useButton = new IconLabel();
					useButton.setAutoRepeat(false);
					useButton.setActive(false);
					useButton.setText(Messages.translate("DrugUI.2"));
					useButton.setListener(this);
					// The button action ids match the 0x13ec and 0x13ed branches of onEngineEvent.
					useButton.setActionId(0x13ec);
					useButton.setComponentId(423);
				}
				if (maxButton == null) {
					maxButton = new IconLabel();
					maxButton.setAutoRepeat(false);
					maxButton.setActive(false);
					maxButton.setText(Messages.translate("DrugUI.3"));
					maxButton.setListener(this);
					maxButton.setActionId(0x13ed);
					maxButton.setComponentId(423);
				}
				if (countField == null) {
					countField = MultiTapTextField.create();
				}
				if (progressBar == null) {
					progressBar = new InfoPanel();
					progressBar.setMode((byte) 2);
					progressBar.setProgress(0, 100);
					progressBar.onTick();
				}
				if (controlPanel == null) {
					controlPanel = new ComponentContainer();
					controlPanel.setContainerHandler(new GridLayout());
					IconLabel countLabel = new IconLabel();
					countLabel.setActive(false);
					countLabel.setText(Messages.translate("DrugUI.4"));
					ComponentContainer row = new ComponentContainer();
					row.setContainerHandler(new BorderLayout());
					row.addChildAt(countLabel, -1, "WEST");
					row.addChildAt(countField, -1, "CENTER");
					controlPanel.addChildAt(row, -1, null);
					controlPanel.addChildAt(useButton, -1, null);
					controlPanel.addChildAt(progressBar, -1, null);
					controlPanel.addChildAt(maxButton, -1, null);
				}
				// Cleared first so repeated calls do not stack the tab panel and controls again.
				getContentPanel().removeAllChildren();
				getContentPanel().setContainerHandler(new BorderLayout());
				getContentPanel().setBorder(new Frame(0, 5, 13, 5));
				getContentPanel().addChildAt(drugList, -1, "CENTER");
				getContentPanel().addChildAt(controlPanel, -1,
						"SOUTH");
				reselect();
				popupCentered();
				loadRow(drugList.getSelectedIndex());

				if (listContainer != null)
					listContainer.isFocusedVisible();
			}
		}
	}

	@Override
	public final void dismiss() {
		super.dismiss();
		if (timer != null && !timer.isIdle())
			timer.stopIfRunning();
		pending = false;
		pendingSlot = -1;
		pendingSlotCount = -1;
	}

}
