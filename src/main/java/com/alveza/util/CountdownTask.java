/*
 * Counts down a millisecond budget on an IconLabel, showing the base text followed by the whole
 * seconds left in parentheses. start() takes a pooled StateHolder from TaskQueue and submits it to
 * the engine queue, which calls execute() repeatedly. Each call subtracts the holder's priority as
 * elapsed time, and the call that reaches zero fires the label's action and returns false.
 * attach(Object) registers this as an attach listener on a component so that finish() can restore
 * the plain text and stop the holder.
 */
package com.alveza.util;

import com.alveza.layout.listeners.AttachListener;
import com.alveza.ui.Component2;
import com.alveza.o.widget.IconLabel;

public final class CountdownTask implements AttachListener, TaskAction {

	public CountdownTask(IconLabel label, String text, int time) {
		this.label = label;
		this.remainingMs = time;
		this.baseText = text;
		updateLabel();
	}
	/** 基础文字 */
	private String baseText;
	private StateHolder task;
	IconLabel label;
	int remainingMs;
	private Object source;
	private byte state;
	private void updateLabel(){
		// Integer division truncates, so 2500 ms shows "(2)" and 999 ms shows "(0)".
		this.label.setText(new StringBuffer(String.valueOf(this.baseText)).append("(").append(remainingMs / 1000).append(")").toString());
	}
	/**
	 * 开始倒计时
	 */
	public final void start() {
		updateLabel();
		// The first step waits at most one second, or less when under a second remains: 400 ms
		// gives a 400 ms step.
		int minDelta = 1000 > remainingMs ? remainingMs : 1000;
		this.task = TaskQueue.obtainTask(this, minDelta);
		TaskQueue.getEngineQueue().submit(task);
	}

	@Override
	public final void attach(Component2 component) {
		if (state == 0) {
			if (component == source) {
				finish();
			}
		}
	}

	@Override
	public final void attachWithBounds(Component2 c, int x, int y, int width,
			int height) {

	}

	public final void attach(Object component) {
		this.state = 0;
		this.source = component;
		((Component2) component).addAttachListener(this);
	}
	
	@Override
	public final boolean execute(StateHolder dataObj) {
		// The holder's priority is the step that was just waited, so it is subtracted as elapsed
		// time.
		this.remainingMs -= dataObj.priority;
		boolean flag = true;
		if (this.remainingMs <= 0) {
			flag = false;
			this.label.fireAction();
		} else {
			// Shortens the last step so it ends exactly at zero: from 2500 with 1000 ms steps the
			// remaining time goes 1500, then 500 with the step cut to 500, then 0, which fires the
			// action.
			if (dataObj.priority > this.remainingMs) {
				dataObj.priority = this.remainingMs;
			}
			updateLabel();
		}
		return flag;
	}

	public final void finish() {
		// Drops the seconds suffix and asks the holder to stop if it is running.
		this.label.setText(this.baseText);
		if (this.task != null) {
			this.task.stopIfRunning();
		}
	}
	
	@Override
	public final void detach(Component2 component) {
		if (state == 1) {
			if (component == source) {
				finish();
			}
		}
	}

	@Override
	public final void detachWithBounds(Component2 c, int x, int y, int width,
			int height) {

	}

}
