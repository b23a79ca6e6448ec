/*
 * One-shot queue task that carries a single input event from InputController to the engine thread
 * and is recycled through a static pool. The controller fills it through the static setters, and
 * execute dispatches by opcode.
 */
package com.alveza.android.input;

import com.alveza.input.KeyState;
import com.alveza.util.StateHolder;

import java.util.Stack;

final class InputTask extends StateHolder {
	public static Stack pool = new Stack();
	private byte opcode;
	private KeyState sequence;
	private int sequenceTime;
	private byte keyCode;
	private int touchX;
	private int touchY;
	private InputController owner;
	
	private InputTask() {
		
	}
	
	/**
	 * Reuses a pooled task when one is available. Fields from its last use are not cleared, so
	 * callers must set every field their opcode reads.
	 */
	static InputTask obtain(InputController owner) {
		InputTask task;
		if (InputTask.pool.isEmpty())
			task = new InputTask();
		else
			task = (InputTask)InputTask.pool.pop();
		task.owner = owner;
		return task;
	}
	
	static void setKeyCode(InputTask task,byte keyCode) {
		task.keyCode = keyCode;
	}

	static void setSequence(InputTask task, KeyState sequence) {
		task.sequence = sequence;
	}
	
	static void setSequenceTime(InputTask task, int time) {
		task.sequenceTime = time;
	}	
	
	static void setOpcode(InputTask task, byte opcode) {
		task.opcode = opcode;
	}
	
	/**
	 * Calls the owner's handler for the opcode, then returns itself to the pool. An unknown opcode
	 * dispatches nothing but is still pooled.
	 */
	@Override
	public final boolean execute(StateHolder task) {
		switch(this.opcode) {
		case 0:
			InputController.dispatchKeyDown(this.owner, this.keyCode);
			break;
		case 1:
			InputController.dispatchKeyUp(this.owner, this.keyCode);
			break;
		case 2:
			this.owner.notifyKeyRepeat(this.keyCode);
			break;
		case 3:
			InputController.dispatchTouchDown(this.owner, this.touchX, this.touchY);
			break;
		case 4:
			InputController.dispatchTouchUp(this.owner, this.touchX, this.touchY);
			break;
		case 5:
			InputController.dispatchTouchMove(this.owner, this.touchX, this.touchY);
			break;
		case 6:
			this.owner.repeatTouch(this.touchX, this.touchY);
			break;
		case 7:
			InputController.dispatchSequence(this.owner, this.sequence, this.sequenceTime);
			break;			
		}
		// After this push, obtain may hand the task out again, so it must not be used afterwards.
		InputTask.pool.push(this);
		return false;
	}

	static void setTouchX(InputTask task, int x) {
		task.touchX = x;
	}

	static void setTouchY(InputTask task, int y) {
		task.touchY = y;
	}

}
