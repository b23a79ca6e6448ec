/*
 * Runs a timed multiple-choice quiz over questions held by ActivityNoticeManager, tracked by
 * questionIndex. showQuestion writes the question number and text, fills up to four choice slots,
 * clears the selection and starts a one-second StateHolder on the game TaskQueue. Each tick calls
 * execute, which counts secondsLeft down from timeLimit. Clicking a choice toggles a highlight
 * icon, and the submit tip (101) records the result and moves on. A timeout records the question
 * as 0 and also moves on. Other action ids redisplay the current question, show the score, or
 * confirm and send a sync request; detach rewinds to the first question.
 */
package com.melbelix.ui.quiz;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameSession;
import com.melbelix.notice.impl.ActivityNoticeManager;
import com.melbelix.ui.widget.DialogPanel;
import com.melbelix.ui.widget.PagedListPanel;
import com.alveza.EngineListener;
import com.alveza.engine.GameImage;
import com.alveza.layout.managers.BorderLayout;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.layout.managers.FlowLayout;
import com.alveza.layout.managers.GridLayout;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.Frame;
import com.alveza.o.widget.IconLabel;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * 题库面板
 */
public final class QuestionPanel extends DialogPanel implements TaskAction {

	/**
	 * Only ticks from this exact StateHolder are handled in execute; a replaced timer's task is
	 * ignored there.
	 */
	private StateHolder countdownTimer;
	private int secondsLeft;

	private IconLabel[] choiceButtons = null;
	private IconLabel[] choiceLabels = null;

	private int questionIndex = 0;

	/**
	 * Index of the highlighted choice, 0 to 3, or -1 when nothing is selected.
	 */
	private byte selectedChoice = -1;

	private GameImage highlightColor;

	private IconLabel questionLabel;

	private PagedListPanel progressView;

	//答题时间（秒）
	private final int timeLimit = 30;

	public QuestionPanel() {
		ActivityNoticeManager.getInstance().addListener(this);
		highlightColor = ResourceManager.getInstance().getImage(-403014863);

		getLeftButton().setEnabled(false);
		getRightButton().setEnabled(false);
		// 标题
		setTitle(Messages.translate("QuestionUI.11"));

		// 内容面板
		getContentPanel().setContainerHandler(new BorderLayout());
		getContentPanel().setBorder(new Frame(10, 15, 15, 15));

		// 问题及选项
		ComponentContainer labelView = new ComponentContainer();
		labelView.setComponentId(20060);
		BoxLayout layout = new BoxLayout();
		layout.setFill(true);
		layout.setHorizontalAlignment(0);
		layout.setVerticalAlignment(0);
		labelView.setContainerHandler(layout);
		labelView.setBorder(new Frame(5, 10, 2, 10));

		// 问题
		questionLabel = new IconLabel();
		questionLabel.setActive(false);
		questionLabel.setText(Messages.translate("QuestionUI.12"));
		labelView.addChildAt(questionLabel, -1, null);

		// 答题进度
		progressView = new PagedListPanel();
		labelView
				.addChildAt(progressView, -1, null);

		// 选项区
		ComponentContainer choiceView = new ComponentContainer();
		BorderLayout rl = new BorderLayout();
		rl.setVerticalGap(5);
		GridLayout gl = new GridLayout(1,4);
		choiceView.setContainerHandler(gl);
		choiceView.setBorder(new Frame(30, 15, 10, 15));
		// Always four slots; the icon and the text of slot i share action id 10000 + i, so
		// clicking either selects the same choice.
		choiceButtons = new IconLabel[4];
		choiceLabels = new IconLabel[4];
		for (int i = 0; i < 4; i++) {
			// 选项按钮A、B、C、D
			IconLabel fixedImg = new IconLabel();
			fixedImg.setPinned(true);
			fixedImg.fillPreferredSize(new ShortPoint(highlightColor.getHeight(), highlightColor.getWidth()));

			fixedImg.setActive(false);
			fixedImg.setComponentId(20002);
			choiceButtons[i] = fixedImg;
			choiceButtons[i].setListener(this);
			choiceButtons[i].setActionId(10000 + i);


			// 选项文字
			IconLabel choiceText = new IconLabel();
			choiceText.setAllStateColors(0xffffff);
			choiceText.setActive(false);

			// Placeholder text that showQuestion overwrites with the real choice or with an empty
			// string.
			choiceText.setText(i + "");
			choiceLabels[i] = choiceText;
			choiceLabels[i].setActionId(10000 + i);
			choiceLabels[i].setListener(this);

			ComponentContainer choiceLine = new ComponentContainer();
			FlowLayout lineLayout = new FlowLayout();
			lineLayout.setGap(5);
			choiceLine.setContainerHandler(lineLayout);
			choiceLine.addChildAt(choiceButtons[i], -1, null);
			choiceLine.addChildAt(choiceLabels[i], -1, null);
			choiceView.addChildAt(choiceLine, -1, null);
		}
		labelView.addChildAt(choiceView, -1, null);
		getContentPanel().addChildAt(labelView, -1, "CENTER");


		// 按钮区
		final FlowLayout btnBarLayout = new FlowLayout();
		btnBarLayout.setAlignment(0);
		btnBarLayout.enableStretch();// Fill
		getBodyPanel().setContainerHandler(btnBarLayout);
		getBodyPanel().setBorder(new Frame(2, 5, 10, 5));

		// 操作提示
		String tipText = Messages.translate("QuestionUI.14");

		// 标签
		ComponentContainer container = getBodyPanel();

		IconLabel lab = new IconLabel();
		lab.setText(tipText);
		// Action id 101 makes this tip label the submit control handled in onEngineEvent.
		lab.setActionId(101);
		lab.setComponentId(20032);

		Frame padding = new Frame();
		padding.setBounds(10, 35, 10, 35);
		lab.setBorder(padding);
		lab.setActive(false);
		lab.setFocusable(true);
		container.addChildAt(lab, -1, null);
	}

	private void showQuestion(final int questionIndex) {
		if ((progressView != null) && (choiceButtons != null)
				&& (choiceLabels != null)) {
			// 获得相关内容
			ActivityNoticeManager.getInstance().getNoticeIdAt(
					questionIndex);
			String theQuestion = ActivityNoticeManager.getInstance()
					.getTitleAt(questionIndex);
			progressView.getListView().setText((String)null);
			progressView.getListView().appendText(
					Messages.translate("QuestionUI.15") + (questionIndex + 1));
			progressView.getListView().appendText(
					"\n" + Messages.translate("QuestionUI.17") + theQuestion);
			String[] choices = ActivityNoticeManager.getInstance()
					.getItemsAt(questionIndex);

			// 更换选项数目，隐藏多余的空格
			if ((choices != null) && (choices.length > 0)) {
				// With three choices, slots 0 to 2 are enabled and filled while slot 3 is disabled
				// and blanked.
				for (int j = 0; j < 4; j++) {
					if (j < choices.length) {
						choiceButtons[j].setEnabled(true);
						choiceLabels[j].setEnabled(true);
						choiceLabels[j].setText(choices[j]);
					} else {
						choiceButtons[j].setEnabled(false);
						choiceLabels[j].setEnabled(false);
						choiceLabels[j].setText("");
					}
				}
			}
			//去掉之前选项的选中
			for (int j = 0; j < 4; j++) {
				choiceButtons[j].setIcon(null);
			}
			//清空当前选项
			selectedChoice=-1;
			
			// 定时器
			if(this.questionLabel == null){
				return;
			}
			// 定时提交
			if (this.countdownTimer != null
					&& !this.countdownTimer.isIdle()) {
				this.countdownTimer.stopIfRunning();
			}
			// Both early returns leave no countdown running, so a hidden panel or an index past
			// the last question gets no timer.
			if(!this.isShowing()){
				return;
			}
			if(questionIndex >=  ActivityNoticeManager.getInstance()
					.getNoticeCount()){
				return;
			}
				
			this.secondsLeft = timeLimit;

			this.questionLabel.setText(Messages.translate("QuestionUI.19")
					+ (this.questionIndex + 1)
					+ Messages.translate("QuestionUI.20")
					+ this.secondsLeft
					+ Messages.translate("QuestionUI.21"));

			// Ticks once a second into execute; secondsLeft is set just above so the first tick
			// shows one less than timeLimit.
			this.countdownTimer = new StateHolder(this, 1000);
			TaskQueue.getGameQueue().submit(this.countdownTimer);
		}
	}

	@Override
	public final void attach(Component2 parent) {
		ActivityNoticeManager.getInstance().removeListener(this);
		super.attach(parent);
	}
	
	@Override
	public final boolean execute(StateHolder task) {
		// Returns false to report that the countdown is over or the panel is hidden, and true on
		// every other tick.
		if (task == this.countdownTimer) {
			if (!this.isShowing()) {
				this.countdownTimer.stopIfRunning();
				return false;
			}
			// Starting at 30, the label runs from 29 down to 0, and the tick after 0 drops to -1
			// and times the question out.
			this.secondsLeft--;
			if (this.secondsLeft < 0) {
				int count = ActivityNoticeManager.getInstance()
						.getNoticeCount();{
					if ((count > 0) && (this.questionIndex < count)) {
						long roleId = GameSession.getInstance().getMainRole().getUid();
						
						int id = ActivityNoticeManager.getInstance().getNoticeIdAt(this.questionIndex);
						// A timed-out question is recorded with 0, the same value submit uses for
						// a wrong answer.
						ActivityNoticeManager.getInstance().recordEvent(roleId, id, (byte)0);
						
						this.questionIndex++;
						showQuestion(this.questionIndex);
					}
				}
				// Returns false even when no next question exists; a new timer comes only from
				// showQuestion.
				return false;
			} else {
				this.questionLabel
						.setText(Messages.translate("QuestionUI.22")
								+ (this.questionIndex + 1)
								+ Messages.translate("QuestionUI.23")
								+ this.secondsLeft
								+ Messages.translate("QuestionUI.24"));
			}
		}
		return true;
	}
	
	@Override
	public final boolean onEngineEvent(Object source, int idTag) {

		// Ids 10000 to 10003 are the four choice slots from the constructor.
		if (10000 <= idTag && idTag < 10000+4) {
			
			
			//赋值
			selectedChoice = (byte) (idTag - 10000);
			
			byte selecterid = selectedChoice;
			
			// A slot without an icon becomes the only highlighted one; clicking the highlighted
			// slot again clears it and resets selectedChoice to -1.
			if (choiceButtons[selecterid].getIcon() == null) {
				//取消之前选项的选中样式
				for (int j = 0; j < 4; j++) {
					choiceButtons[j].setIcon(null);
				}
				//选中本次选项
				choiceButtons[selecterid]
						.setIcon(highlightColor);
				//保存本此选项
				selectedChoice = selecterid;
			} else {
				choiceButtons[selecterid].setIcon(null);
				selectedChoice = -1;
			}
		} else {
			switch (idTag) {
			case 101:
				// Submission needs some slot to carry the highlight icon; otherwise a dialog is
				// shown and nothing is recorded.
				boolean flag=false;
				if(choiceButtons != null){
					for(int i=0;i<choiceButtons.length;i++){
						if(choiceButtons[i] != null){
							if(choiceButtons[i].getIcon() != null){
								flag = true;
								break;
							}
						}
					}
				}
				if(!flag){
					ItemTooltipHelper.openOkDialog(
							Messages.translate("QuestionUI.4"),
							Messages.translate("QuestionUI.5"));
					break;
				}
				
				long roleId = GameSession.getInstance().getMainRole().getUid();
				int id = ActivityNoticeManager.getInstance().getNoticeIdAt(this.questionIndex);
				
				// Correct when the value stored for this question equals the chosen slot, e.g.
				// choosing the third slot matches a stored 2; recorded as 1 or 0.
				boolean ration = (ActivityNoticeManager.getInstance().getLevelAt(questionIndex) == (int)selectedChoice);
				ActivityNoticeManager.getInstance().recordEvent(roleId, id, (byte)(ration?1:0));
				
				this.questionIndex++;
				// Once the index reaches the question count, showQuestion still clears the slots
				// but returns before starting a countdown.
				if(this.questionIndex <= ActivityNoticeManager.getInstance()
						.getNoticeCount()){
					showQuestion(this.questionIndex);
				}
				
				break;
			case 6010110:
				showQuestion(this.questionIndex);
				break;
			case 6010111:
				// The score text treats this value as the correct count, and the rest of the
				// questions as wrong, e.g. 10 questions with 7 correct shows 3 wrong.
				byte correctCount = ActivityNoticeManager.getInstance().getMaxLevel();
				byte percent = ActivityNoticeManager.getInstance().getPercent();

				String score = Messages.translate("QuestionUI.7")+ correctCount + Messages.translate("QuestionUI.8") + (ActivityNoticeManager.getInstance().getNoticeCount() - correctCount) + Messages
						.translate("QuestionUI.9") + 
						percent + "%";
				ItemTooltipHelper.openOkDialog(Messages.translate("QuestionUI.6"),
						score);

				dismiss();
				break;
			case 103:

				// 23012 passed here is the action id handled by the case below.
				ItemTooltipHelper.openWindow(Messages.translate("QuestionUI.0"),
						Messages.translate("QuestionUI.1"),
						Messages.translate("QuestionUI.2"),
						23012,
						Messages.translate("QuestionUI.3"), 0, this,
						1,
						30000);
				break;
			case 23012:
				// The sync request is sent before the panel closes.
				ActivityNoticeManager.getInstance().sendSyncRequest();
				dismiss();
				break;
			
			}
		}
		return true;
	}

	@Override
	public final void detach(Component2 parent) {
		// Rewinding to the first question and calling showQuestion stops any running countdown
		// before the panel detaches.
		questionIndex=0;
		showQuestion(questionIndex);
		super.detach(parent);
	}
}
