/*
 * Builds a four-tab meridian view inside a caller-supplied container and sends activation requests
 * to the server. Each tab's grid is created the first time that tab is shown. Command 100 finds
 * the selected meridian from the current tab and that tab's grid selection. It checks the level
 * cap, the role's level, money and any linked prerequisites locally, then queues a server message.
 * Engine events then refresh the matching grid or show an error. One shared instance lives in a
 * static field and registers itself with the meridian manager when it is built.
 */
package com.melbelix.meridian.ui;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.client.debug.GongTouchUI;
import com.melbelix.ui.roleinfo.RoleStatUI;
import com.melbelix.ui.widget.LabeledIconList;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.meridian.Meridian;
import com.melbelix.meridian.MeridianManager;
import com.alveza.EngineListener;
import com.alveza.messages.Messages;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.ScrollPane;
import com.alveza.o.widget.TabbedPanel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;

/**
 * Builds the meridian UI and forwards activation requests to the server.
 */
public final class MeridianPanel implements EngineListener, VisibilityListener {

	/**
	 * Shared panel: getInstance creates it on first use, and release clears it so the next
	 * getInstance builds a new one that registers again.
	 */
	private static MeridianPanel instance;
	
	/**
	 * Built once in setupView. All four tabs point at the same scroll pane, and only
	 * tabContainer's content changes between tabs.
	 */
	private TabbedPanel tabBar;
	private ComponentContainer tabContainer;
	/**
	 * Each tab panel stays null until its tab is first selected in setupView and is reused
	 * afterwards.
	 */
	private ComponentContainer firstTabPanel;
	private ComponentContainer secondTabPanel;
	private ComponentContainer thirdTabPanel;
	private ComponentContainer fourthTabPanel;
	
	/**
	 * Each grid is created together with its tab panel, so getSelectedPointId treats a null grid
	 * as "no selection".
	 */
	private LabeledIconList firstGrid;
	private LabeledIconList secondGrid;
	private LabeledIconList thirdGrid;
	private LabeledIconList fourthGrid;
	
	/**
	 * Obtained from the client connection on first use and reused for every later loading popup.
	 */
	private OptionDialog dialog;
	private IconLabel infoLabel;
	private ScrollPane iconImage;
	/**
	 * Read once at construction and may be null; then every grid stays empty and
	 * getSelectedPointId always returns -1.
	 */
	private MeridianManager meridianData;

	/**
	 * Registering as a listener on the manager is what routes engine events to onEngineEvent.
	 */
	public MeridianPanel() {
		this.meridianData = GameState.getGameState().getBuffManager();
		
		if (meridianData != null)
			meridianData.addListener(this);
	}

	public static MeridianPanel getInstance() {
		if (instance == null)
			instance = new MeridianPanel();
		return instance;
	}

	/**
	 * Unregisters the current shared instance from the given store before dropping the static
	 * reference; a null store only clears the reference.
	 */
	public static void release(MeridianManager store) {
		if (store != null)
			store.removeListener(instance);
		
		instance = null;
	}

	/**
	 * Modal mode is set only when the dialog is first fetched, while the title is reset and the
	 * dialog re-centred on every call.
	 */
	private void showLoadingDialog() {
		if (dialog == null) {
			dialog = GameClient.getInstance().getConnection();
			dialog.setModal(true);
		}
		
		dialog.setTitle(Messages.translate("JinMaiUI.7"));
		dialog.reselect();
		dialog.popupCentered();
	}

	private void hideLoadingDialog() {
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Pairs tab index 0 to 3 with the grid and manager list in the same position and returns the
	 * code of the list entry at the grid's selected index. Any missing piece gives -1, as does a
	 * tab index outside 0 to 3. Example: tab 1 with grid selection 2 and a seven-entry list
	 * returns the code of entry 2 of the second list.
	 */
	private short getSelectedPointId() {
		if (meridianData == null)
			return -1;
		
		if (tabBar == null)
			return -1;
		
		int selectedTab = tabBar.getSelectedIndex();
		int selectedIndex = 0;
		ArrayBackedList meridianList = null;
		
		switch (selectedTab) {
			case 0:
				if (firstGrid == null)
					return -1;
				
				selectedIndex = firstGrid.getSelectedIndex();
				meridianList = meridianData.getTypeOneList();
				break;
			case 1:
				if (secondGrid == null)
					return -1;

				selectedIndex = secondGrid.getSelectedIndex();
				meridianList = meridianData.getTypeTwoList();
				break;
			case 2:
				if (thirdGrid == null)
					return -1;

				selectedIndex = thirdGrid.getSelectedIndex();
				meridianList = meridianData.getTypeThreeList();
				break;
			case 3:
				if (fourthGrid == null)
					return -1;

				selectedIndex = fourthGrid.getSelectedIndex();
				meridianList = meridianData.getTypeFourList();
				break;
		}
		
		if (meridianList == null)
			return -1;
		
		// Catches a grid with no selection (negative index) and a grid index past the end of the
		// list.
		if (selectedIndex >= meridianList.size() || selectedIndex < 0)
			return -1;
		
		Meridian selectedMeridian = (Meridian) meridianList.get(selectedIndex);
		if (selectedMeridian == null)
			return -1;
		
		return selectedMeridian.getCode();
	}

	/**
	 * Can be called repeatedly. Each call rebuilds the container and the role-stat body, but tab
	 * panels and grids that already exist are kept.
	 */
	public final void setupView(ComponentContainer container) {
		if (container == null)
			return;

		// The shared role-stat buttons are relabelled every time this view is set up.
		RoleStatUI.getInstance().getLeftButton().setText(Messages.translate("JinMaiUI.0"));
		RoleStatUI.getInstance().getRightButton().setText(Messages.translate("JinMaiUI.1"));
		container.setContainerHandler(new BorderLayout());
		container.setBorder(new Frame(5, 5, 10, 8));

		if (tabBar == null) {
			tabBar = GongTouchUI.createSwitcher((byte) 1);

			tabContainer = new ComponentContainer();
			tabContainer.setContainerHandler(new BorderLayout());
			
			iconImage = new ScrollPane();
			iconImage.setContent(tabContainer);
			iconImage.setComponentId(10007);
			tabBar.addTabNamed(Messages.translate("JinMaiUI.2"), iconImage);
			tabBar.addTabNamed(Messages.translate("JinMaiUI.3"), iconImage);
			tabBar.addTabNamed(Messages.translate("JinMaiUI.4"), iconImage);
			tabBar.addTabNamed(Messages.translate("JinMaiUI.5"), iconImage);
		}

		// Clearing first keeps repeated calls from adding the tab bar twice.
		container.removeAllChildren();
		container.addChild(tabBar);

		int selectedTab = tabBar.getSelectedIndex();
		// Emptied so that only the selected tab's panel sits inside the shared scroll pane.
		tabContainer.removeAllChildren();

		ComponentContainer targetTab = null;
		
		switch (selectedTab) {
			case 0:
				// The grid is filled from the manager's list only on this first build. Later
				// changes reach it through setLabelCount in onEngineEvent.
				if (firstTabPanel == null) {
					showLoadingDialog();
					firstTabPanel = new ComponentContainer();
					firstTabPanel.setContainerHandler(new BorderLayout());
					
					firstGrid = new LabeledIconList(0);
					firstGrid.setListener((EngineListener) this);
					firstGrid.setVisibilityListener(this);
					
					// Fixed pixel positions for at most seven points. The bound check below skips
					// list entries from index 7 on.
					int[] positionX = {164, 116, 86, 185, 219, 265, 290};
					int[] positionY = {29, 62, 97, 102, 131, 158, 200};

					ArrayBackedList meridianList = meridianData != null ? meridianData.getTypeOneList() : null;
					
					if (meridianData != null && meridianList != null) {
						int elementCount = meridianList.size();
						
						for (int i = 0; i < elementCount; i++) {
							Meridian meridianEntry = (Meridian) meridianList.get(i);
							
							if (meridianEntry != null && i < positionX.length && i < positionY.length) {
								// The last two decimal digits of the code become the item's count,
								// e.g. code 305 shows 5. onButtonClick compares the same digits as
								// a level.
								firstGrid.addItem(meridianEntry.getName(), positionX[i], positionY[i], meridianEntry.getCode() % 100);
							}
						}
					}

					firstTabPanel.addChild(firstGrid);
					hideLoadingDialog();
				}
				
				targetTab = firstTabPanel;
				break;
			case 1:
				// Same build as tab 0, using the second list and its own coordinates.
				if (secondTabPanel == null) {
					showLoadingDialog();
					secondTabPanel = new ComponentContainer();
					secondTabPanel.setContainerHandler(new BorderLayout());

					secondGrid = new LabeledIconList(1);
					secondGrid.setListener((EngineListener) this);
					secondGrid.setVisibilityListener(this);
					
					int[] positionX = {127, 176, 131, 159, 147, 179, 208};
					int[] positionY = {35, 58, 99, 127, 171, 200, 169};

					ArrayBackedList meridianList = meridianData != null ? meridianData.getTypeTwoList() : null;
					
					if (meridianData != null && meridianList != null) {
						int elementCount = meridianList.size();
						
						for (int i = 0; i < elementCount; i++) {
							Meridian meridianEntry = (Meridian) meridianList.get(i);
							
							if (meridianEntry != null && i < positionX.length && i < positionY.length) {
								secondGrid.addItem(meridianEntry.getName(), positionX[i], positionY[i], meridianEntry.getCode() % 100);
							}
						}
					}

					secondTabPanel.addChild(secondGrid);
					hideLoadingDialog();
				}

				targetTab = secondTabPanel;
				break;
			case 2:
				// Same build as tab 0, using the third list and its own coordinates.
				if (thirdTabPanel == null) {
					showLoadingDialog();
					thirdTabPanel = new ComponentContainer();
					thirdTabPanel.setContainerHandler(new BorderLayout());

					thirdGrid = new LabeledIconList(2);
					thirdGrid.setListener((EngineListener) this);
					thirdGrid.setVisibilityListener(this);
					
					int[] positionX = {174, 176, 132, 219, 156, 198, 153};
					int[] positionY = {22, 66, 98, 117, 148, 178, 210};

					ArrayBackedList meridianList = meridianData != null ? meridianData.getTypeThreeList() : null;
					
					if (meridianData != null && meridianList != null) {
						int elementCount = meridianList.size();
						
						for (int i = 0; i < elementCount; i++) {
							Meridian meridianEntry = (Meridian) meridianList.get(i);
							
							if (meridianEntry != null && i < positionX.length && i < positionY.length) {
								thirdGrid.addItem(meridianEntry.getName(), positionX[i], positionY[i], meridianEntry.getCode() % 100);
							}
						}
					}

					thirdTabPanel.addChild(thirdGrid);
					hideLoadingDialog();
				}
				
				targetTab = thirdTabPanel;
				break;
			case 3:
				// Same build as tab 0, using the fourth list and its own coordinates.
				if (fourthTabPanel == null) {
					showLoadingDialog();
					fourthTabPanel = new ComponentContainer();
					fourthTabPanel.setContainerHandler(new BorderLayout());

					fourthGrid = new LabeledIconList(3);
					fourthGrid.setListener((EngineListener) this);
					fourthGrid.setVisibilityListener(this);
					
					int[] positionX = {135, 147, 110, 186, 148, 157, 146};
					int[] positionY = {24, 66, 104, 104, 137, 176, 212};

					ArrayBackedList meridianList = meridianData != null ? meridianData.getTypeFourList() : null;
					
					if (meridianData != null && meridianList != null) {
						int elementCount = meridianList.size();
						
						for (int i = 0; i < elementCount; i++) {
							Meridian meridianEntry = (Meridian) meridianList.get(i);
							
							if (meridianEntry != null && i < positionX.length && i < positionY.length) {
								fourthGrid.addItem(meridianEntry.getName(), positionX[i], positionY[i], meridianEntry.getCode() % 100);
							}
						}
					}

					fourthTabPanel.addChild(fourthGrid);
					hideLoadingDialog();
				}
				
				targetTab = fourthTabPanel;
				break;
		}

		// targetTab is null only when the tab bar reports an index outside 0 to 3.
		if (targetTab != null) {
			tabContainer.addChild(targetTab);
			targetTab.isFocusedVisible();
		}

		// The body panel gets a fresh label on each call. infoLabel always points at the newest
		// one, so event handlers update what is on screen.
		RoleStatUI.getInstance().getBodyPanel().removeAllChildren();
		RoleStatUI.getInstance().getBodyPanel().setContainerHandler(new BorderLayout());
		infoLabel = new IconLabel();
		infoLabel.setFocusable(false);
		infoLabel.setText(new StringBuffer(String.valueOf(Messages.translate("JinMaiUI.6"))).append(GameSession.getInstance().getMainRole().getMoney()).toString());
		RoleStatUI.getInstance().getBodyPanel().addChild(infoLabel);
	}

	/**
	 * Returns true for commands 100 and 101, including when they stop early, and false for any
	 * other id.
	 */
	public final boolean onButtonClick(int commandId) {
		boolean consumed = false;
		
		// Apply the currently selected meridian after validating prerequisites.
		if (commandId == 100) {
			consumed = true;
			// The manager is fetched again from the game state here instead of using the field set
			// at construction.
			ArrayBackedList meridianList = GameState.getGameState().getBuffManager().getMeridians();

			if (meridianList == null || meridianList.isEmpty())
				return consumed;

			int selectedPointId = getSelectedPointId();
			
			if (selectedPointId == -1)
				return consumed;

			Meridian selectedMeridian = GameState.getGameState().getBuffManager().findMeridian((short)selectedPointId);

			// Validate meridian exists.
			if (selectedMeridian == null) {
				if (Logger.instance.isDebugEnabled())
					Logger.instance.debug(new StringBuffer(String.valueOf(Messages.translate("JinMaiUI.8"))).append(selectedPointId).append(Messages.translate("JinMaiUI.9")).toString()).newLine();
				return consumed;
			}

			// Ensure the meridian is not already at its maximum level.
			if (selectedMeridian.getCode() % 100 >= GameState.getGameState().getBuffManager().requiredLevel) {
				ItemTooltipHelper.openOkDialog(Messages.translate("JinMaiUI.10"), Messages.translate("JinMaiUI.11"));
				return consumed;
			}

			// Check if player meets level requirement.
			if (GameSession.getInstance().getMainRole().getLevel() < selectedMeridian.getValue()) {
				ItemTooltipHelper.openOkDialog(Messages.translate("JinMaiUI.12"), Messages.translate("JinMaiUI.13"));
				return consumed;
			}

			// Check if player can afford the cost.
			int requiredMoney = selectedMeridian.getAmount();
			if (GameSession.getInstance().getMainRole().getMoney() < requiredMoney) {
				ItemTooltipHelper.openOkDialog(Messages.translate("JinMaiUI.14"), Messages.translate("JinMaiUI.15"));
				return consumed;
			}

			// Check linked meridian prerequisites.
			short[] linkedMeridians = selectedMeridian.getLinkedIds();
			if (linkedMeridians != null) {
				for (int linkedIndex = 0; linkedIndex < linkedMeridians.length; linkedIndex++) {
					Meridian linkedMeridian = GameState.getGameState().getBuffManager().findMeridian(linkedMeridians[linkedIndex]);
					
					// Verify linked meridian exists.
					if (linkedMeridian == null) {
						if (Logger.instance.isDebugEnabled())
							Logger.instance.debug(Messages.translate("JinMaiUI.16")).newLine();
						return consumed;
					}

					// Check if linked meridian is at required level.
					if (linkedMeridian.getCode() % 100 < linkedMeridians[linkedIndex] % 100) {
						ItemTooltipHelper.openOkDialog(Messages.translate("JinMaiUI.17"), new StringBuffer(String.valueOf(Messages.translate("JinMaiUI.18"))).append(linkedMeridian.getName()).append(Messages.translate("JinMaiUI.19")).append(linkedMeridians[linkedIndex] % 100).append(Messages.translate("JinMaiUI.20")).toString());
						return consumed;
					}
				}
			}

			// Send activation request to server.
			GameState.getGameState().getBuffManager();
			// The request carries the selected code plus one as a short, e.g. code 204 is sent as
			// 205. Nothing local changes here; grids and the money label are updated only in
			// onEngineEvent.
			Message2 buffMsg = NetManager2.getInstance().newServerMessage(1752);
			buffMsg.writeShort((short)(selectedPointId + 1));
			buffMsg.enqueue();
		} else if (commandId == 101) {
			consumed = true;
			// Show detailed information dialog for the selected meridian.
			int selectedPointId = getSelectedPointId();
			
			if (selectedPointId == -1)
				return consumed;

			// Shows a dialog titled with the meridian's name plus a translated suffix, with the
			// body text from describe().
			Meridian selectedMeridian = GameState.getGameState().getBuffManager().findMeridian((short)selectedPointId);
			
			if (selectedMeridian != null)
				ItemTooltipHelper.openOkDialog(new StringBuffer(String.valueOf(selectedMeridian.getName())).append(Messages.translate("JinMaiUI.21")).toString(), selectedMeridian.describe());
		}
		
		return consumed;
	}

	@Override
	public final boolean onEngineEvent(Object payload, int eventType) {
		boolean consumed = true;

		if (eventType == 9999999) {
			if (payload instanceof LabeledIconList) {
				LabeledIconList clickedComponent = (LabeledIconList) payload;
				
				if (clickedComponent != firstGrid && clickedComponent != secondGrid) {
					LabeledIconList selectedGrid = thirdGrid;
				}
			}
		} else if (eventType == 1111100) {
			// Activation succeeded; refresh the display.
			ItemTooltipHelper.openWindow(Messages.translate("JinMaiUI.22"), Messages.translate("JinMaiUI.23"), Messages.translate("JinMaiUI.24"), 0, null, true);
			if (infoLabel != null)
				infoLabel.setText(new StringBuffer(String.valueOf(Messages.translate("JinMaiUI.25"))).append(GameSession.getInstance().getMainRole().getMoney()).toString());
			
			// On success the payload must be a Meridian. It must also be known to the manager by
			// type and code, or nothing on the grid changes.
			Meridian consumedMeridian = (Meridian) payload;
			
			// Look the meridian up in the manager before updating the grid.
			if (consumedMeridian != null) {
				int itemIndex = GameState.getGameState().getBuffManager().indexOfItem(consumedMeridian.getType(), consumedMeridian.getCode());
				if (itemIndex == -1) {
					if (Logger.instance.isDebugEnabled())
						Logger.instance.debug(Messages.translate("JinMaiUI.26")).newLine();
					return consumed;
				}

				// Meridian types run from 1 to 4 while tab indices run from 0 to 3, so type 1 maps
				// to the grid of tab 0.
				byte meridianClass = consumedMeridian.getType();
				LabeledIconList targetGrid = null;
				
				// Determine which grid needs updating based on meridian class.
				if (meridianClass == 1) {
					targetGrid = firstGrid;
				} else if (meridianClass == 2) {
					targetGrid = secondGrid;
				} else if (meridianClass == 3) {
					targetGrid = thirdGrid;
				} else if (meridianClass == 4) {
					targetGrid = fourthGrid;
				}

				// Update the grid entry to show new level.
				if (targetGrid != null)
					targetGrid.setLabelCount(consumedMeridian.getName(), consumedMeridian.getCode() % 100);
			}
		} else if (eventType == 1111101) {
			// Activation failed; show the error message.
			if (infoLabel != null)
				infoLabel.setText(new StringBuffer(String.valueOf(Messages.translate("JinMaiUI.27"))).append(GameSession.getInstance().getMainRole().getMoney()).toString());
			
			// For the failure code the payload is expected to be the message text shown in the
			// dialog.
			String errorMessage = (String) payload;
			ItemTooltipHelper.openOkDialog(Messages.translate("JinMaiUI.28"), errorMessage);
		} else
			consumed = false;
		
		return consumed;
	}

	/**
	 * The grids register this panel as their visibility listener, but showing a component triggers
	 * no action.
	 */
	@Override
	public final void show(Component2 component) {
	}

	/**
	 * Hiding a component likewise triggers no action.
	 */
	@Override
	public final void hide(Component2 component) {
	}
}
