/*
 * Delayed end-of-round step that TurnPlayUI queues three seconds after its closing message
 * arrives: it clears the reels, refreshes the score label, restores focus to the start and stake
 * buttons, marks the round not running and shows the stored message.
 */
package com.melbelix.turnplay;

import com.melbelix.ItemTooltipHelper;
import com.alveza.messages.Messages;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

/**
 * 任务: 重置该轮游戏, 以及弹出信息
 */
final class RoundResetTask implements TaskAction {

	/**
	 * Panel whose package-private fields this task reads and resets.
	 */
	final TurnPlayUI owner;
	
	RoundResetTask(TurnPlayUI owner) {
		this.owner = owner;
	}
	
	public final boolean execute(StateHolder stateHolder) {
		setLockReelState();
		
		owner.showScore();
		owner.startButton.setFocusable(true);
		for (int i=0; i < owner.answerButtons.length; i++) {
			owner.answerButtons[i].setFocusable(true);
		}
		owner.running = false;
		
		ItemTooltipHelper.openOkDialog(Messages.translate("TurnPlayUI.33"), owner.message);
		return false;
	}

	private void setLockReelState() {
		owner.leftReel.onPropsCleared();
		owner.centerReel.onPropsCleared();
		owner.rightReel.onPropsCleared();
	}
}
