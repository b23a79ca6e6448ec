/*
 * Drives several first-time-player tutorial flows through one shared modal dialog, with a separate
 * byte step counter for each flow. Public hooks and startStep put text in the dialog and give its
 * button an action id. A click returns that id to onEngineEvent, which dispatches to an advance
 * method; the advance method closes the dialog, raises the counter and opens the next game screen.
 * The singleton registers with three game-state listener lists on creation, and release
 * unregisters it. buildWindow must run before any method that touches frame, highlightPanel or
 * hintButton.
 */
package com.melbelix.client.debug;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.o.a.listener.PropsUI;
import com.melbelix.o.a.menu.RimWindow;
import com.melbelix.ui.roleinfo.RoleStatUI;
import com.melbelix.client.debug.skill.SkillPanel;
import com.melbelix.o.a.tile.ShortcutUI;
import com.melbelix.ui.widget.PagedListPanel;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionListener;
import com.melbelix.g.mission.MissionStep;
import com.melbelix.pet.Pet;
import com.melbelix.skill.SkillModule;
import com.melbelix.title.DataNode;
import com.melbelix.title.TitleManager;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsListener;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.engine.GameEngine;
import com.alveza.map.MapObject;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.ui.TipRenderer;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.ShortPoint;

public final class RookieGuide implements MissionListener, PropsListener, EngineListener {
	/**
	 * Created lazily by getInstance and cleared by release, so the step counters restart at 0
	 * after a release.
	 */
	private static RookieGuide instance = null;
	/**
	 * Progress of the main flow, advanced partly by action 1422 in onEngineEvent and partly by
	 * advanceMainFlow itself.
	 */
	private byte mainStep = 0;
	/**
	 * Null until buildWindow; every display method reuses this one dialog and only swaps its text.
	 */
	private OptionDialog frame = null;
	private IconLabel hintButton = null;
	private PagedListPanel highlightPanel = null;
	
	/**
	 * One counter per flow; each starts at 0 and is only ever raised, so a flow cannot be replayed
	 * without a new instance.
	 */
	byte introStep = 0;
	byte bagStep = 0;
	byte moveStep = 0;
	byte skillStep = 0;
	byte questStep = 0;
	byte panelStep = 0;
	byte equipStep = 0;
	/**
	 * Set once by onRoleUIClosed and never cleared on this instance.
	 */
	boolean reported = false;

	private RookieGuide() {
	}

	/**
	 * For mainStep 3 this recurses twice (3 to 4, then 4 to 5) and shows nothing. For step 5 it
	 * sets text directly and keeps whatever button listener is current. It ends by restoring
	 * action 1422 so the next click reaches the main-flow branch of onEngineEvent.
	 */
	private void advanceMainFlow() {
		if (mainStep == 0) {
			showTip(Messages.translate("TouchRookieUI.1"), 1422);
		} else if (mainStep == 2) {
			showTip(Messages.translate("TouchRookieUI.2"), 1422);
		} else if (mainStep == 3) {
			mainStep = 4;
			advanceMainFlow();
		} else if (mainStep == 4) {
			mainStep = 5;
		} else if (mainStep == 5) {
			highlightPanel.getListView().setText(Messages.translate("TouchRookieUI.3"));
			frame.reselect();
			frame.popupCentered();
		}

		if (hintButton != null) {
			hintButton.setActionId(1422);
		}
	}

	/**
	 * Closes the dialog first, then runs the action for the current introStep. From step 3, a
	 * single 1423 click goes 3 to 4 to runIntroStep(4), then 4 to 5 to runIntroStep(5), then 5 to
	 * 6, and finally requests a battle for the active pet.
	 */
	private void advanceIntroFlow() {
		frame.dismiss();
		if (introStep == 0) {
			introStep = 1;
			GameClient.getInstance().hideMenu();
		} else if (introStep == 1) {
			introStep = 2;
			// Tries item id 5620 in the bag, then 5621. The use result comes back through
			// onPropUseResult, which moves the flow on from step 2.
			PropsBase c1 = PropsManager.findById((short) 5620, PropsManager.getInstance().bagItems);
			if (c1 != null) {
				PropsManager.getInstance().useOrPlace(c1);
			} else {
				PropsBase c2 = PropsManager.findById((short) 5621, PropsManager.getInstance().bagItems);
				if (c2 != null) {
					PropsManager.getInstance().useOrPlace(c2);
				}
			}
		} else if (introStep == 2) {
			introStep = 3;
			PropsUI.getInstance().dismiss();
			GameClient.getInstance().flush();
		} else if (introStep == 3) {
			introStep = 4;
			runIntroStep(introStep);
		} else if (introStep == 4) {
			introStep = 5;
			runIntroStep(introStep);
		} else if (introStep == 5) {
			introStep = 6;
			Pet pet = GameState.getGameState().getBagManager().getActivePet();
			if (pet != null) {
				GameState.getGameState().getBagManager().sendPetBattle(pet.skin);
			}
		}
	}

	/**
	 * Steps 3 and above show nothing; clicks return as action 1427.
	 */
	private void showQuestHint() {
		if (questStep == 0) {
			showTip(Messages.translate("TouchRookieUI.11"), 1427);
		} else if (questStep == 1) {
			showTip(Messages.translate("TouchRookieUI.12"), 1427);
		} else if (questStep == 2) {
			showTip(Messages.translate("TouchRookieUI.13"), 1427);
		}
	}

	private void showPanelHint() {
		if (panelStep == 0) {
			showTip(Messages.translate("TouchRookieUI.14"), 1428);
		} else if (panelStep == 1) {
			showTip(Messages.translate("TouchRookieUI.15"), 1428);
		} else if (panelStep == 2) {
			showTip(Messages.translate("TouchRookieUI.16"), 1428);
		}
	}

	/**
	 * At step 1 this shows no tip of its own: advanceEquipFlow raises the step to 2 and calls back
	 * here, which shows TouchRookieUI.20.
	 */
	private void showEquipHint() {
		if (equipStep == 0) {
			showTip(Messages.translate("TouchRookieUI.19"), 1429);
		} else if (equipStep == 1) {
			advanceEquipFlow();
		} else if (equipStep == 2) {
			showTip(Messages.translate("TouchRookieUI.20"), 1429);
		}
	}

	/**
	 * Step 0 opens the role stat screen with panel type 5. Step 2 looks up a title by its
	 * translated name and discards it using the title's timestamp as the key; nothing happens if
	 * no title is found.
	 */
	private void advanceEquipFlow() {
		frame.dismiss();
		if (equipStep == 0) {
			equipStep = 1;
			RoleStatUI.getInstance().switchMode((byte) 0);
			RoleStatUI.getInstance().setPanelType((byte) 5);
		} else if (equipStep == 1) {
			equipStep = 2;
			showEquipHint();
		} else if (equipStep == 2) {
			equipStep = 3;
			DataNode a1 = TitleManager.getInstance().findTitleByName(Messages.translate("TouchRookieUI.21"));
			if (a1 != null) {
				TitleManager.getInstance().discardTitle(a1.getTimestamp());
			}
		}
	}

	/**
	 * Only the 0 to 1 move does anything. bagStep 1 is what unlocks the skill and move hints.
	 */
	private void advanceBagFlow() {
		frame.dismiss();
		if (bagStep == 0) {
			bagStep = 1;
			SkillPanel.getInstance().enterMode(0);
		}
	}

	/**
	 * Steps 1 and 2 show no text; each just advances the flow once.
	 */
	private void showMoveHint() {
		if (moveStep == 0) {
			highlightPanel.getListView().setText(Messages.translate("TouchRookieUI.22"));
			frame.reselect();
			frame.popupCentered();
		} else if (moveStep == 1) {
			advanceMoveFlow();
		} else if (moveStep == 2) {
			advanceMoveFlow();
		}

		if (hintButton != null) {
			hintButton.setActionId(1425);
			hintButton.isFocusedVisible();
		}
	}

	/**
	 * A 1425 click at step 0 goes 0 to 1, calls showMoveHint, which calls back here and goes 1 to
	 * 2. That one click ends at step 2 with the dialog closed.
	 */
	private void advanceMoveFlow() {
		frame.dismiss();
		if (moveStep == 0) {
			moveStep = 1;
			showMoveHint();
		} else if (moveStep == 1) {
			moveStep = 2;
		} else if (moveStep == 2) {
			moveStep = 3;
		}
	}

	private void showSkillHint() {
		if (skillStep == 0) {
			highlightPanel.getListView().setText(Messages.translate("TouchRookieUI.23"));
			frame.reselect();
			frame.popupCentered();
		} else if (skillStep == 1) {
			highlightPanel.getListView().setText(Messages.translate("TouchRookieUI.24"));
			frame.reselect();
			frame.popupCentered();
		} else if (skillStep == 2) {
			advanceSkillFlow();
		}

		if (hintButton != null) {
			hintButton.setActionId(1426);
			hintButton.isFocusedVisible();
		}
	}

	/**
	 * Step 1 to 2 opens the role stat screen with panel type 2. onRankTabShown then finishes the
	 * flow by moving it from 2 to 3.
	 */
	private void advanceSkillFlow() {
		frame.dismiss();
		if (skillStep == 0) {
			skillStep = 1;
		} else if (skillStep == 1) {
			skillStep = 2;
			RoleStatUI.getInstance().switchMode((byte) 0);
			RoleStatUI.getInstance().setPanelType((byte) 2);
		} else if (skillStep == 2) {
			skillStep = 3;
		}
	}

	/**
	 * Registration happens only on first creation, so repeated calls never add duplicate
	 * listeners.
	 */
	public static RookieGuide getInstance() {
		if (instance == null) {
			instance = new RookieGuide();
			GameState.getGameState().getFightDisplay().addListener(instance);
			GameState.getGameState().getItemManager().addListener(instance);
			GameState.getGameState().getRoleStatus().addListener(instance);
		}
		return instance;
	}

	/**
	 * Passes this as the listener so that the click comes back through onEngineEvent.
	 */
	private void showTip(String text, int id) {
		showDialog(text, this, id);
	}

	/**
	 * Unregisters from the same three lists that getInstance registered with; the next getInstance
	 * builds a new instance whose counters are all at 0.
	 */
	public static void release() {
		GameState.getGameState().getRoleStatus().removeListener(instance);
		GameState.getGameState().getFightDisplay().removeListener(instance);
		GameState.getGameState().getItemManager().removeListener(instance);
		instance = null;
	}

	/**
	 * Steps 0, 1 and 3 show text and call hintButton without a null check, so buildWindow must
	 * have run. Steps 2, 4 and 5 hand off to advanceIntroFlow. In every case the button is then
	 * set to action 1423.
	 */
	private void runIntroStep(int step) {
		if (step == 0) {
			highlightPanel.getListView().setText(Messages.translate("TouchRookieUI.8"));
			frame.reselect();
			frame.popupCentered();
			hintButton.isFocusedVisible();
		} else if (step == 1) {
			highlightPanel.getListView().setText(Messages.translate("TouchRookieUI.9"));
			frame.reselect();
			frame.popupCentered();
			hintButton.isFocusedVisible();
		} else if (step == 2) {
			advanceIntroFlow();
		} else if (step == 3) {
			highlightPanel.getListView().setText(Messages.translate("TouchRookieUI.10"));
			frame.reselect();
			frame.popupCentered();
			hintButton.isFocusedVisible();
		} else if (step == 4) {
			advanceIntroFlow();
		} else if (step == 5) {
			advanceIntroFlow();
		}

		if (hintButton != null) {
			hintButton.setActionId(1423);
		}
	}

	/**
	 * Does nothing after the first call. Sizes are whole-number fractions of the screen: on a
	 * 960x640 screen the maximum is 800x533 and the preferred size is 800x512.
	 */
	private void buildWindow() {
		if (frame == null) {
			frame = new OptionDialog();
			frame.setAllOverlays((TipRenderer) null);
			frame.setBorder((TipRenderer) null);
			frame.setContainerHandler(new BorderLayout());
			frame.setScrollable(false);
			highlightPanel = new PagedListPanel();
			
			IconLabel icon = new IconLabel();
			icon.setHAlign(1);
			icon.setFocusable(false);
			icon.setIcon(ResourceManager.getInstance().getImage(691185899));
			// Layout: the icon goes north, and the panel with the text (center) and the button
			// (south) goes center.
			frame.addChildWithConstraint(icon, "NORTH");
			
			frame.setPaddingMax(GameEngine.getInstance().getWidth() * 5 / 6, GameEngine.getInstance().getHeight() * 5 / 6);
			frame.fillPreferredSize(new ShortPoint(GameEngine.getInstance().getWidth() * 5 / 6, GameEngine.getInstance().getHeight() * 4 / 5));
			highlightPanel.setBorder((TipRenderer) null);
			highlightPanel.setAllOverlays((TipRenderer) null);
			highlightPanel.setFocusable(false);
			highlightPanel.getListView().setFocusable(false);
			ComponentContainer panel = new ComponentContainer();
			panel.setComponentId(50007);
			panel.setContainerHandler(new BorderLayout());
			panel.addChildWithConstraint(highlightPanel, "CENTER");
			hintButton = new IconLabel(Messages.translate("TouchRookieUI.0"));
			hintButton.setComponentId(31);
			hintButton.setActionId(1422);
			hintButton.setListener(this);
			ComponentContainer buttonContainer = new ComponentContainer();
			BoxLayout layout = new BoxLayout();
			layout.setFill(false);
			buttonContainer.setContainerHandler(layout);
			buttonContainer.addChild(hintButton);
			buttonContainer.setBorder(new Frame(0, 0, 2, 0));
			panel.addChildWithConstraint(buttonContainer, "SOUTH");
			frame.setModal(true);
			frame.addChildWithConstraint(panel, "CENTER");
		}
	}

	/**
	 * The only method that changes the button's listener. Displays that set only the text keep the
	 * listener from the most recent call here.
	 */
	public final PopupPanel showDialog(String text, EngineListener listener, int id) {
		buildWindow();
		highlightPanel.getListView().setText(text);
		hintButton.setListener(listener);
		hintButton.setActionId(id);
		frame.reselect();
		frame.popupCentered();
		hintButton.isFocusedVisible();
		return frame;
	}

	/**
	 * Maps outside step numbers to flows: 0 main, 1 quest, 2 panel, 3 equip, 4 intro, 5 bag. Each
	 * first makes sure the dialog exists.
	 */
	public final void startStep(int step) {
		if (step == 0) {
			buildWindow();
			advanceMainFlow();
		} else if (step == 4) {
			buildWindow();
			runIntroStep(0);
		} else if (step == 5) {
			buildWindow();
			if (bagStep == 0) {
				advanceBagFlow();
			} else {
				if (hintButton != null) {
					hintButton.setActionId(1424);
					hintButton.isFocusedVisible();
				}
			}
		} else if (step == 1) {
			buildWindow();
			showQuestHint();
		} else if (step == 2) {
			buildWindow();
			showPanelHint();
		} else if (step == 3) {
			buildWindow();
			showEquipHint();
		}
	}

	@Override
	public final void onRecordUpdated(Mission mission) {
		// At mainStep 4, advanceMainFlow only moves the flow to 5; nothing is shown.
		if (mainStep == 4) {
			advanceMainFlow();
		}
	}

	@Override
	public final void onStepUpdate(Mission mission, MissionStep step) {
	}

	@Override
	public final void onMissionMessage(Mission mission, String msg) {
	}

	@Override
	public final void onRankListLoaded(PropsBase props) {
	}

	@Override
	public final void onPropUseResult(PropsBase props, short value, int y) {
		// Only items of type 11 count, and only while the intro waits at step 2, which
		// runIntroStep turns into the move to step 3.
		if (props != null && props.getType() == 11) {
			if (introStep == 2) {
				runIntroStep(introStep);
			}
		}
	}

	@Override
	public final void onPropText(String msg, byte code) {
	}

	@Override
	public final void onEquipmentBound(String msg, EquipmentProps equipment, byte reason) {
		if (mainStep == 8) {
			advanceMainFlow();
		}
	}

	@Override
	public final void onPropCode(short code) {
	}

	@Override
	public final void onPropNotice(boolean success, String msg) {
	}

	@Override
	public final boolean onEngineEvent(Object source, int code) {
		// Returns whether the code was handled. The two skill events leave it false, so other
		// listeners still see them.
		boolean consumed = false;
		if (code == 1420) {
			// Changes only the text; the button keeps its current listener and action id.
			highlightPanel.getListView().setText(Messages.translate("TouchRookieUI.25"));
			frame.reselect();
			frame.popupCentered();
			hintButton.isFocusedVisible();
			consumed = true;
		} else if (code == 1422) {
		      // leaving step 0 closes the dialog a second time
		      do
		      {
		        this.frame.dismiss();
		        if (this.mainStep != 0)
		          break;
		        this.mainStep = 1;
		      }
		      while (this.mainStep == 1);
		      // A click at mainStep 0 leaves the loop with mainStep 1, so this branch runs at once
		      // and the click ends at step 2 with TouchRookieUI.2 showing.
		      if (this.mainStep == 1) {
		        RimWindow.getInstance().refresh();
		        this.mainStep = 2;
		        advanceMainFlow();
		      } else if (this.mainStep == 2) {
		        this.mainStep = 3;
		        // Opens a separate window whose actions 1527 and 1418 also come back to this
		        // listener; 1527 is handled below.
		        ItemTooltipHelper.openWindow(Messages.translate("TouchRookieUI.4"), Messages.translate("TouchRookieUI.5"), Messages.translate("TouchRookieUI.6"), 
		          1527, Messages.translate("TouchRookieUI.7"), 1418, this);
		      } else if (this.mainStep == 3) {
		        this.mainStep = 4;
		      } else if (this.mainStep == 5) {
		        this.mainStep = 6;
		      } else if (this.mainStep == 6) {
		        GameClient.getInstance().hideMenu();
		        this.mainStep = 7;
		      }
		      // Returns directly, so action 1422 is always reported as handled.
		      return true;
		} else if (code == 1423) {
			advanceIntroFlow();
			consumed = true;
		} else if (code == 1424) {
			advanceBagFlow();
			consumed = true;
		} else if (code == 1419) {
			GameState.getGameState().getFunctionCenter().tryMoveToPosition((short) 10000, (short) 13, (short) 41);
			consumed = true;
		} else if (code == 1426) {
			advanceSkillFlow();
			consumed = true;
		} else if (code == 1425) {
			advanceMoveFlow();
			consumed = true;
		} else if (code == SkillModule.EVENT_SKILL_UPDATED) {
			if (bagStep == 1) {
				showSkillHint();
			}
		} else if (code == SkillModule.EVENT_SKILL_CHANGED) {
			if (bagStep == 1) {
				showMoveHint();
			}
		} else if (code == 1527) {
			RimWindow.getInstance().dismiss();
			// If the looked-up object is a role, it becomes the main role's target; otherwise the
			// player is sent to a fixed position instead.
			MapObject obj = GameState.getGameState().finishTransition().findObject(10000L);
			if (obj != null && obj instanceof GameRole) {
				GameSession.getInstance().getMainRole().selectTarget((GameRole) obj);
			} else {
				GameState.getGameState().getFunctionCenter().tryMoveToPosition((short) 10000, (short) 6, (short) 17);
			}
			consumed = true;
		} else if (code == 1427) {
			frame.dismiss();
			if (questStep == 0) {
				questStep = 1;
				ShortcutUI.getInstance().buildLayout();
			} else if (questStep == 1) {
				questStep = 2;
				showQuestHint();
			} else if (questStep == 2) {
				questStep = 3;
				// findById can return null when the item is missing from the bag, and that null is
				// passed on unchanged.
				ShortcutUI.getInstance().onRankDataLoaded(PropsManager.findById((short) 234, PropsManager.getInstance().bagItems));
			}
			consumed = true;
		} else if (code == 1428) {
			// Only step 0 opens a screen; steps 1 to 3 only count. Their tips come from
			// onDialogDismissed (step 1), onMessageShown (step 2) and onPointsReset (step 3), and
			// the click at step 3 ends the flow at 4.
			frame.dismiss();
			if (panelStep == 0) {
				panelStep = 1;
				RoleStatUI.getInstance().switchMode((byte) 0);
				RoleStatUI.getInstance().setPanelType((byte) 0);
			} else if (panelStep == 1) {
				panelStep = 2;
			} else if (panelStep == 2) {
				panelStep = 3;
			} else if (panelStep == 3) {
				panelStep = 4;
			}
			consumed = true;
		} else if (code == 1429) {
			advanceEquipFlow();
			consumed = true;
		}
		return consumed;
	}

	@Override
	public final void onRecordAdded(Mission mission) {
	}

	@Override
	public final void onMissionDialog(Mission mission, String dialog) {
	}

	@Override
	public final void onTick() {
	}

	@Override
	public final void onMissionReset(Mission mission) {
	}

	@Override
	public final void onMissionNotify(Mission mission, String msg) {
	}

	@Override
	public final void onAllMissionsDone() {
	}

	@Override
	public final void onMissionCancel(Mission mission) {
	}

	@Override
	public final void onStop() {
	}

	@Override
	public final void onPropTypeChanged(byte type) {
	}

	@Override
	public final void onMissionFail(Mission mission) {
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

	public final void refreshQuestHint() {
		// Re-shows TouchRookieUI.12 only while the quest flow waits at step 1.
		if (questStep == 1) {
			showQuestHint();
		}
	}

	public final void onDialogDismissed() {
		// The two checks are independent. If both match, the second tip replaces the first in the
		// same dialog.
		if (panelStep == 1) {
			showPanelHint();
		}
		if (equipStep == 1) {
			showEquipHint();
		}
	}

	/**
	 * Marks the guide reported once per instance, and only after the panel flow has begun.
	 */
	public final void onRoleUIClosed() {
		if (panelStep != 0 && !reported) {
			reported = true;
		}
	}

	public final void onPointsReset() {
		// Clicking this tip moves the panel flow from 3 to 4.
		if (panelStep == 3) {
			showTip(Messages.translate("TouchRookieUI.17"), 1428);
		}
	}

	public final void onMessageShown() {
		// Clicking this tip moves the panel flow from 2 to 3.
		if (panelStep == 2) {
			showTip(Messages.translate("TouchRookieUI.18"), 1428);
		}
	}

	public final void triggerMoveHint() {
		// Fires only once the bag flow has started and the move flow has not.
		if (bagStep == 1 && moveStep == 0) {
			showMoveHint();
		}
	}

	public final void triggerSkillHint() {
		// Same gate as triggerMoveHint, applied to the skill flow.
		if (bagStep == 1 && skillStep == 0) {
			showSkillHint();
		}
	}

	public final void onRankTabShown() {
		// At skill step 2, showSkillHint moves the flow straight to 3 without showing text.
		if (skillStep == 2) {
			showSkillHint();
		}
	}

	public final void checkMoveState() {
		byte move = moveStep;
	}

	public final void resumeMainFlow() {
		// Re-shows TouchRookieUI.2 while the main flow waits at step 2.
		if (mainStep == 2) {
			advanceMainFlow();
		}
	}

	public final void resumeMainFlowAlt() {
		// At step 3 this silently advances to 5; at step 5 it shows TouchRookieUI.3.
		if (mainStep == 3 || mainStep == 5) {
			advanceMainFlow();
		}
	}

	public final void resumeQuests() {
		if (mainStep == 7) {
			advanceMainFlow();
		} else {
			// Re-shows TouchRookieUI.9 while the intro waits at step 1.
			if (introStep == 1) {
				runIntroStep(introStep);
			}
		}
	}

	public final void resetGuide() {
		// Only switches the role stat screen back to mode 0; no counter changes.
		if (mainStep == 9) {
			RoleStatUI.getInstance().switchMode((byte) 0);
		}
	}

	public final void resumeBagIntro() {
		// Shows TouchRookieUI.10; the next 1423 click then runs intro steps 4 to 6 in one go.
		if (introStep == 3) {
			runIntroStep(introStep);
		}
	}
}
