/*
 * Runs a three-reel draw dialog in which the player picks one of three stakes and starts a spin
 * paid from the main role's balance. Focusing an answer button sets selectedIndex, which fixes the
 * stake at (selectedIndex+1)*1000. The start button raises action 1000, which checks the balance,
 * spins the reels and passes the stake to TitleManager. The result string under action 54102 is
 * split into three digits that become the reels' stop targets. Each reel then reports under action
 * 10120; after three reports the TitleManager totals are shown and the buttons can take focus
 * again. The panel is registered with TitleManager from detach until attach.
 */
package com.melbelix.turnplay;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.title.TitleManager;
import com.melbelix.ui.widget.DialogPanel;
import com.alveza.layout.listeners.VisibilityListener;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.messages.Messages;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskQueue;

/**
 * Acts as the dialog and as the listener for its start button and its three reels, so their
 * actions and reel reports arrive in onEngineEvent, told apart by action number.
 */
public final class TurnPlayUI extends DialogPanel implements VisibilityListener {

	private static TurnPlayUI instance;
	
	public static void onTick() {
		instance = null;
	}
	
	/**
	 * Shows the balance; it is created in the constructor and filled by showScore and by the
	 * deduction when a round starts.
	 */
	private IconLabel timeLabel = null;
	
	/**
	 * Index i stands for a stake of (i+1)*1000, so the three buttons mean 1000, 2000 and 3000.
	 */
	IconLabel[] answerButtons = new IconLabel[3];
	/**
	 * -1 means no stake chosen yet; only show changes it, when an answer button gains focus.
	 */
	int selectedIndex = -1;
	private IconLabel hintLabel;
	IconLabel startButton;
	/**
	 * True from a successful start until the result digits parse, so start presses in that window
	 * are ignored.
	 */
	boolean running = false;
	
	/**
	 * Does nothing when there is no main role, leaving the previous text.
	 */
	void showScore() {
		PlayerUnit role = GameSession.getInstance().getMainRole();
		if (role != null) {
			timeLabel.setText(role.getSpeed5() + "");
		}
	}
	
	
	/**
	 * Undoes detach (the panel is hidden): drops the TitleManager listener and stops every reel.
	 */
	public final void attach(Component2 lastFocus) {
		TitleManager.getInstance().removeListener(this);
		if (this.leftReel != null) {
			leftReel.onStop();
		}
		if (this.centerReel != null) {
			centerReel.onStop();
		}
		if (this.rightReel != null) {
			rightReel.onStop();
		}
		super.attach(lastFocus);
	}

	TreasureReel leftReel = new TreasureReel();
	TreasureReel centerReel = new TreasureReel();
	TreasureReel rightReel = new TreasureReel();

	/**
	 * Action numbers not listed here do nothing and still return true.
	 */
	public final boolean onEngineEvent(Object parameter, int action) {
		switch (action) {
		// Closes the dialog.
		case 103:
			this.dismiss();
			break;
		case 1000:
			//进入游戏
			int myScore = GameSession.getInstance().getMainRole().getSpeed5();
			// The required stake for index 2 is 3000. With no choice (-1) it is 0, so this check
			// passes for any nonnegative balance, and the -1 check below reports the missing
			// choice.
			if (myScore < (selectedIndex+1) * 1000) {
				ItemTooltipHelper.openOkDialog(Messages.translate("TurnPlayUI.10"), Messages.translate("TurnPlayUI.11"));
				break;
			}
			// This test runs after the balance check, so a press during a spin with too low a
			// balance still opens the warning.
			if (running) {
				break;
			}
			if (selectedIndex == -1) {
				ItemTooltipHelper.openOkDialog(Messages.translate("TurnPlayUI.12"), Messages.translate("TurnPlayUI.13"));
				break;
			}
			this.leftReel.startSpin(5);
			this.centerReel.startSpin(10);
			this.rightReel.startSpin(0);
			
			this.leftReel.setSpeed(15);
			this.centerReel.setSpeed(10);
			this.rightReel.setSpeed(5);
			
			// Passes the stake amount, e.g. 2000 for index 1.
			TitleManager.getInstance().requestStart((selectedIndex+1)*1000);
			// While the buttons cannot take focus, show is not triggered and the stake cannot
			// change; focus is given back once all three reel reports are in.
			startButton.setFocusable(false);
			for (int i=0; i < answerButtons.length; i++) {
				answerButtons[i].setFocusable(false);
			}
			this.running = true;
			//扣金币
			if (timeLabel != null) {
				// Shows the balance less the stake at once, e.g. 2500 - 2000 = 500; showScore
				// later replaces it with the role's own value.
				timeLabel.setText((myScore - (selectedIndex+1)*1000)+"");
			}
			break;
		case 10120://每个转盘上报一次, 三个都到齐后显示结果
			// A parameter that is none of the three reels adds nothing, while a reel that reports
			// twice counts twice.
			if (parameter == leftReel) {
				hitCount++;
			} else if (parameter == centerReel) {
				hitCount++;
			} else if (parameter == this.rightReel) {
				hitCount++;
			}

			if (hitCount >= 3) {
				// Reset before the summary is built so the next round counts from zero.
				hitCount = 0;
				TitleManager tm = TitleManager.getInstance();
				MarkupBuilder mb = new MarkupBuilder();
				boolean appended = false;
				// Each nonzero total adds one labelled line, and zero totals are left out.
				if (tm.getHitCount() != 0) {
					mb.appendObject(Messages.translate("TurnPlayUI.15") + tm.getHitCount());
					mb.appendObject("\n");
					appended = true;
				}
				if (tm.getRewardGold() != 0) {
					mb.appendObject(Messages.translate("TurnPlayUI.17") + tm.getRewardGold());
					mb.appendObject("\n");
					appended = true;
				}
				if (tm.getRewardGoldLeft() != 0) {
					mb.appendObject(Messages.translate("TurnPlayUI.19") + tm.getRewardGoldLeft());
					mb.appendObject("\n");
					appended = true;
				}

				// The records flag alone marks the summary as non-empty, even if the arrays below
				// are null and no record line is written.
				if (tm.hasRecordsFlag()) {
					mb.appendObject(Messages.translate("TurnPlayUI.21"));
					mb.appendObject("\n");
					String[] recordNames = tm.getRecordNames();
					byte[] recordCounts = tm.getRecordValues();
					byte[] recordTypes = tm.getRecordTypes();
					
					if (recordNames != null && recordCounts != null && recordTypes != null) {
						// The loop runs over the names, so the count and type arrays must be at
						// least as long as recordNames.
						for (int j = 0; j < recordNames.length; j++) {
							mb.appendObject(recordNames[j] + " × " + recordCounts[j]);
							// A record of type 2 gets an extra translated line under it.
							if (recordTypes[j] == 2) {
								mb.appendObject("\n");
								mb.appendObject(Messages.translate("TurnPlayUI.25"));
							}
							mb.appendObject("\n");
						}
					}
					
					appended = true;
				}

				// Falls back to a single translated line when no total or record was added.
				if (!appended) {
					mb.appendObject(Messages.translate("TurnPlayUI.27"));
				}
				ItemTooltipHelper.openOkDialog(Messages.translate("TurnPlayUI.28"), mb.build());
				
				//恢复开始按钮
				startButton.setFocusable(true);
				for (int i=0; i < answerButtons.length; i++) {
					answerButtons[i].setFocusable(true);
				}
				// Reloads the balance from the main role once the summary dialog is open.
				this.showScore();
			}
			break;
		case 54102://开奖结果
			// Parameter must be a String; a null one fails in parseInt with NumberFormatException
			// and lands in the handler below.
			String v = (String) parameter;
			try {
				int rv = Integer.parseInt(v);
				// Splits the number into decimal digits, e.g. "357" gives 3, 5 and 7; for 1234 the
				// hundreds value is 12.
				int hundreds = rv / 100;
				int tens = (rv % 100) / 10;
				int ones = rv % 10;
				
				leftReel.setTargetIndex((byte) hundreds);
				centerReel.setTargetIndex((byte) tens);
				rightReel.setTargetIndex((byte) ones);
				
				// All three targets are set before any stop check is scheduled.
				leftReel.scheduleStopCheck();
				centerReel.scheduleStopCheck();
				rightReel.scheduleStopCheck();

			} catch (NumberFormatException e) {
				// On a parse error the method leaves before clearing running, so running stays
				// true.
				e.printStackTrace();
				ItemTooltipHelper.openOkDialog(Messages.translate("TurnPlayUI.29"), Messages.translate("TurnPlayUI.30"));
				break;
			}
			
			running = false;
			break;
		case 54103:
			// A parameter that is not a String, null included, is replaced by a translated
			// default.
			message = "";
			if (!(parameter instanceof String)) {
				message = Messages.translate("TurnPlayUI.32");
			} else {
				message = (String) parameter;
			}
			//三秒后重置本轮并弹出对话框
			TaskQueue.getGameQueue().submit(new StateHolder(new RoundResetTask(this), 3000));
			break;
		}
		return true;
	}

	/**
	 * Text kept for the delayed reset; set by action 54103.
	 */
	String message;
	/**
	 * Reel reports counted in the current round; it is cleared when it reaches 3.
	 */
	int hitCount = 0;

	/**
	 * Pairs with attach: registers the listener when shown, then refreshes each reel.
	 */
	public final void detach(Component2 parent) {
		// The listener is added before super.detach, and the reels are refreshed after it.
		TitleManager.getInstance().addListener(this);
		super.detach(parent);
		if (this.leftReel != null) {
			this.leftReel.onTick();
		}
		if (this.centerReel != null) {
			this.centerReel.onTick();
		}
		if (this.rightReel != null) {
			this.rightReel.onTick();
		}
	}

	public final void show(Component2 focusedChild) {
		for (int i=0; i < 3; i++) {
			// focusedChild must be null or an IconLabel, since the cast runs before the
			// comparison; focus on any other component leaves selectedIndex unchanged.
			if (answerButtons[i] == (IconLabel) focusedChild) {
				this.selectedIndex = i;
				this.hintLabel.setText((this.selectedIndex+1)*1000+"");
			}
		}
	}

	/**
	 * Losing focus keeps the last selection, so the stake stays chosen.
	 */
	public final void hide(Component2 focusedChild) {
	}

	/**
	 * Lays out the reels and answer buttons in the centre, the score row and start button at the
	 * south, and a balance bar in the body panel.
	 */
	public TurnPlayUI() {
		this.leftReel.addListener(this);
		this.centerReel.addListener(this);
		this.rightReel.addListener(this);

		// Both side buttons are disabled here and nothing in this class enables them again.
		this.getLeftButton().setEnabled(false);
		this.getRightButton().setEnabled(false);

		this.setTitle(Messages.translate("TurnPlayUI.0"));
		this.getContentPanel().setBorder(new Frame(10, 10, 20, 10));
		this.getContentPanel().setContainerHandler(new BorderLayout());
		
		BoxLayout boxLayout = new BoxLayout();
		boxLayout.setHorizontalAlignment(0);
		
		ComponentContainer numberPanel = new ComponentContainer();
		numberPanel.setContainerHandler(boxLayout);
		
		

		{//转盘所在容器
			BoxLayout _boxLayout = new BoxLayout();
			_boxLayout.setHorizontalAlignment(0);
			_boxLayout.setVerticalAlignment(0);
			_boxLayout.setFill(true);
			_boxLayout.setGap(10);
			
			ComponentContainer reels = new ComponentContainer();
			reels.setContainerHandler(_boxLayout);
			reels.setComponentId(20091);
	
			{//宝盘
				ComponentContainer reelsPanel = new ComponentContainer();
				BorderLayout boxLayout0 = new BorderLayout();
				boxLayout0.setHorizontalGap(10);
				reelsPanel.setContainerHandler(boxLayout0);
				
				// 三个宝盘共用同一个布局
				BoxLayout boxLayout1 = new BoxLayout();
				boxLayout1.setHorizontalAlignment(0);
				boxLayout1.setVerticalAlignment(0);
				
				{
					ComponentContainer reelGroup0 = new ComponentContainer();
					reelGroup0.setContainerHandler(boxLayout1);
					reelGroup0.setComponentId(20092);
					// Each reel's group gets the same 123 by 91 preferred size.
					reelGroup0.fillPreferredSize(new ShortPoint(123, 91));
					reelGroup0.addChildAt(leftReel, -1, null);
					reelsPanel.addChildAt(reelGroup0, -1, "WEST");
				}
				
				{
					ComponentContainer reelGroup0 = new ComponentContainer();
					reelGroup0.setContainerHandler(boxLayout1);
					reelGroup0.setComponentId(20092);
					reelGroup0.fillPreferredSize(new ShortPoint(123, 91));
					reelGroup0.addChildAt(centerReel, -1, null);
					reelsPanel.addChildAt(reelGroup0, -1, "CENTER");
				}
				
				{
					ComponentContainer reelGroup0 = new ComponentContainer();
					reelGroup0.setContainerHandler(boxLayout1);
					reelGroup0.setComponentId(20092);
					reelGroup0.fillPreferredSize(new ShortPoint(123, 91));
					reelGroup0.addChildAt(rightReel, -1, null);
					reelsPanel.addChildAt(reelGroup0, -1, "EAST");
				}
				
				reels.addChildAt(reelsPanel, -1, null);
			}
			
			{
				
				//答案选择按钮面板
				ComponentContainer answersPanel = new ComponentContainer();
				FlowLayout flowLayout0 = new FlowLayout();
				flowLayout0.setAlignment(0);
				flowLayout0.setGap(55);
				flowLayout0.enableStretch();
				answersPanel.setContainerHandler(flowLayout0);
				
				IconLabel answerButton = new IconLabel();
				answerButton.setText(Messages.translate("TurnPlayUI.3"));
				answerButton.setComponentId(20090);
				answerButton.isFocusedVisible();
				answerButton.setVisibilityListener(this);
				answersPanel.addChildAt(answerButton, -1, null);
				answerButtons[0] = answerButton;
				
				//初始化时处理于不可用状态
				answerButtons[0].setEnabled(false);
				
				answerButton = new IconLabel();
				answerButton.setText(Messages.translate("TurnPlayUI.4"));
				answerButton.setComponentId(20090);
				answerButton.isFocusedVisible();
				answerButton.setVisibilityListener(this);
				answersPanel.addChildAt(answerButton, -1, null);
				answerButtons[1] = answerButton;
				
				//初始化时处理于不可用状态
				answerButtons[1].setEnabled(false);

				// Unlike the first two, this button is not disabled; reselect calls
				// isFocusedVisible on it.
				answerButton = new IconLabel();
				answerButton.setText(Messages.translate("TurnPlayUI.5"));
				answerButton.setComponentId(20090);
				answerButton.isFocusedVisible();
				answerButton.setVisibilityListener(this);
				answersPanel.addChildAt(answerButton, -1, null);
				answerButtons[2] = answerButton;
				
				reels.addChildAt(answersPanel, -1, null);
			}
			

			numberPanel.addChildAt(reels, -1, null);
		}

		//以下是底部边
		{
			ComponentContainer them = new ComponentContainer();
			BoxLayout boxLayout0 = new BoxLayout();
			boxLayout0.setFill(true);
			boxLayout0.setHorizontalAlignment(0);
			them.setContainerHandler(boxLayout0);
			
			{//得分条目
				ComponentContainer scorePanel = new ComponentContainer();
				FlowLayout flowLayout0 = new FlowLayout();
				flowLayout0.enableStretch();
				flowLayout0.setAlignment(0);
				scorePanel.setContainerHandler(flowLayout0);
				
				IconLabel scoreLabel = new IconLabel();
				scoreLabel.setText(Messages.translate("TurnPlayUI.6"));
				scoreLabel.setAllStateColors(16777215);
				scoreLabel.setFocusable(false);
				scorePanel.addChildAt(scoreLabel, -1, null);
				
				hintLabel = new IconLabel();
				// Starts as blanks; show replaces it with the chosen stake.
				hintLabel.setText("                     ");
				hintLabel.setAllStateColors(15594529);
				hintLabel.setFocusable(false);
				scorePanel.addChildAt(hintLabel, -1, "CENTER");
				
				them.addChildAt(scorePanel, -1, null);
			}
			
			{//开始游戏按钮
				startButton = new IconLabel();
				startButton.setText(Messages.translate("TurnPlayUI.8"));
				startButton.setActive(false);
				startButton.setComponentId(423);
				startButton.setAllStateColors(16777215);
				startButton.setListener(this);
				// With setListener(this), a press arrives in onEngineEvent as action 1000, the
				// start case.
				startButton.setActionId(1000);
				
				ComponentContainer startContainer = new ComponentContainer();
				FlowLayout flowLayout0 = new FlowLayout();
				flowLayout0.setAlignment(0);
				startContainer.setContainerHandler(flowLayout0);
				startContainer.addChildAt(startButton, -1, null);
				
				them.addChildAt(startContainer, -1, null);
			}
			
			this.getContentPanel().addChildAt(them, -1, "SOUTH");
		}

		//以下中间一格, 宝盘
		this.getContentPanel().addChildAt(numberPanel, -1, "CENTER");
		
		// Always true here, because the field starts as null; showScore and action 1000 need this
		// label to exist.
		if (timeLabel == null) {
			timeLabel = new IconLabel();
			timeLabel.setText("");
			timeLabel.setActive(false);
			timeLabel.setAllStateColors(16777215);
		}
		ComponentContainer bar = new ComponentContainer();
		bar.setContainerHandler(new FlowLayout());
		bar.setComponentId(10007);
		bar.setBorder(new Frame(5, 15, 5, 15));
		bar.fillPreferredSize(new ShortPoint(130, 25));
		{

			IconLabel configlabel = new IconLabel();
			configlabel.setAllStateColors(16777215);
			configlabel.setFocusable(false);
			configlabel.setText(Messages.translate("TurnPlayUI.2"));
			bar.addChildAt(configlabel, -1, null);
			
			bar.addChildAt(timeLabel, -1, null);
		}
		
		FlowLayout flowLayout0 = new FlowLayout();
		flowLayout0.setAlignment(0);
		flowLayout0.enableStretch();
		this.getBodyPanel().setContainerHandler(flowLayout0);
		this.getBodyPanel().addChildAt(bar, -1, null);
	}

	/**
	 * Refreshes the balance before super.reselect runs.
	 */
	public final void reselect() {
		this.showScore();
		if (answerButtons != null && answerButtons[2] != null) {
			this.answerButtons[2].isFocusedVisible();
		}
		super.reselect();
	}
	
}
