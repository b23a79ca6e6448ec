/*
 * Collects Android key and touch callbacks, tracks the held key, multi-key sequences and long
 * presses, and hands each event to registered key and pointer listeners. With immediate set,
 * listeners are called on the caller's thread. Otherwise each event is packed into a pooled
 * InputTask and submitted to the engine queue, and the task later calls back through the static
 * dispatch helpers. The constructor also submits a timer task to that queue, and each time it
 * runs, execute may fire one repeat event for a key or touch held past its delay.
 */
package com.alveza.android.input;

import com.alveza.input.InputDispatcher;
import com.alveza.input.KeyListener;
import com.alveza.input.KeyState;
import com.alveza.input.PointerListener;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ObjectList;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class InputController extends InputDispatcher implements TaskAction {
	/**
	 * Priority given to the timer task built in the field below.
	 */
	private int priority = 0;
	/**
	 * When true, listeners are called at once instead of through queued InputTasks.
	 */
	private boolean immediate = false;
	/**
	 * When false, each new press clears pressedMask first, so the mask holds only the latest key.
	 */
	private boolean keepMask = false;
	
	/*
	 * Task related variables
	 */
	private StateHolder timerTask = new StateHolder(this, priority);
	
	/*
	 * Key Related Variables
	 */
	private ObjectList listeners = new ArrayBackedList();
	/**
	 * sequenceIndex[i] is the position in sequences[i].keys of the next key expected.
	 */
	private int[] sequenceIndex;
	/**
	 * Time of the press that matched each sequence's first key, used to report how long the whole
	 * sequence took.
	 */
	private long[] sequenceTimes;
	private ObjectList sequences = new ArrayBackedList();
	/**
	 * Last pressed engine key, reported by the repeat in execute.
	 */
	private byte currentKey;
	/**
	 * Time of the press, moved forward when its repeat fires.
	 */
	private long pressTime;
	/**
	 * True from a press until any release; while true, further presses are ignored.
	 */
	private boolean keyDown;
	/**
	 * Limits key repeat to one per press.
	 */
	private boolean repeatFired;
	/**
	 * One bit per engine key, set as 1L << key.
	 */
	private long pressedMask;
	private int repeatDelay = 1500;
	
	/*
	 * Touch Related Variables
	 */	
	private ObjectList touches = new ArrayBackedList();
	/**
	 * Press point; touchMoved compares against this, not against the last move.
	 */
	private int touchX;
	private int touchY;
	private long touchTime;
	/**
	 * True from a press until the first forwarded move or the release; only while it holds can
	 * long-press repeat fire.
	 */
	private boolean touchDown;
	private boolean touchRepeatFired;
	private int touchRepeatDelay = 1500;
	/**
	 * Set by the first move that differs from the press point; after that every move is forwarded
	 * until release.
	 */
	private boolean touching;
	
	private boolean started;
	
	public InputController() {
		// Puts the timer task on the engine queue so execute runs there; each new controller adds
		// its own.
		TaskQueue.getEngineQueue().submit(this.timerTask);
		this.started = true;
	}

	// Key Events
	
	/**
	 * Translates an Android key code, and executes listeners related.
	 * @param keyCode android key code
	 */
	public void keyPressed(int keyCode) {
		// Only one key is tracked at a time: a second press before a release is dropped.
		if (!this.keyDown) {
			final byte key = mapKeyCode(keyCode); // Cast real id
			if (!this.keepMask)
				this.pressedMask = 0;
			// Engine ids stay within 0..46, so the shifted bit always fits in the 64-bit long; key
			// 3 sets 0x8.
			final long bit = 1L << key; // Create mask bit (ex 0x2) for longs
			this.pressedMask |= bit; // Add to mask
			this.keyDown = true;
			this.repeatFired = false; // Repeat hasn't fired
			this.currentKey = key;
			this.pressTime = System.currentTimeMillis();
			
			final long virtualKey = key; // key compared against the sequence entries
			final int count = this.sequences.size();
			// A matching key advances a sequence and a mismatch resets it to 0, without retrying
			// the mismatched key as a first key. With keys {16,16,19}, presses 16,16,19 move the
			// index 0, 1, 2, and the third press reports elapsed = third press time minus first
			// press time.
			for (int i=0;i<count;i++) {
				int current = this.sequenceIndex[i];
				final KeyState sequence = (KeyState)this.sequences.get(i);
				int next = 0;
				if (sequence.keys[current] == virtualKey) {
					if (current==0)
						this.sequenceTimes[i] = this.pressTime;
					if (current==sequence.keys.length-1) {
						// Elapsed milliseconds are narrowed to int.
						final int elapsed = (int)(this.pressTime - this.sequenceTimes[i]);
						if (this.immediate) {
							dispatchSequence(sequence, elapsed);
						}
						else {
							final InputTask task = InputTask.obtain(this);
							InputTask.setOpcode(task,RUN_SEQUENCE);
							InputTask.setSequence(task, sequence);
							InputTask.setSequenceTime(task, elapsed);
							TaskQueue.getEngineQueue().submit(task);
						}
					}
					// After the last key the index wraps to 0, so the same sequence can match
					// again.
					next = current+1;
					if (next==sequence.keys.length)
						next = 0;
				}
				this.sequenceIndex[i] = next;
			}
			
			
			// In immediate mode a completed sequence reaches listeners before the key-down itself.
			if (this.immediate) {
				notifyKeyDown(key);
			}
			// Push key event to queue
			else {
				final InputTask task = InputTask.obtain(this);
				InputTask.setKeyCode(task, key);
				InputTask.setOpcode(task,KEY_DOWN);
				TaskQueue.getEngineQueue().submit(task);
			}
		}
	}
	
	/**
	 * Static bridge so InputTask can reach the private instance method.
	 */
	static void dispatchSequence(InputController controller, KeyState sequence, int time) {
		controller.dispatchSequence(sequence, time);
	}
	
	/**
	 * Every listener gets the sequence and its duration; none can stop the others.
	 */
	private void dispatchSequence(KeyState sequence, int time) {
		final int count = this.listeners.size();
		for (int i=0;i<count;i++) {
			KeyListener listener = (KeyListener)this.listeners.get(i);
			listener.processKeys(sequence, time);
		}
	}
	
	/**
	 * Stops at the first listener whose isReleased returns true, so earlier-registered listeners
	 * can consume a key before later ones see it.
	 */
	private void notifyKeyDown(byte key) {
		final int count = this.listeners.size();
		for (int i=0;i<count;i++) {
			KeyListener listener = (KeyListener)this.listeners.get(i);
			if (listener.isReleased(key))
				break;
		}
	}
	
	/**
	 * Notifies listeners of a keypress event
	 * this is from the engine thread
	 * @param keyCode the pressed key
	 */
	static void dispatchKeyDown(InputController controller, byte keyCode) {
		controller.notifyKeyDown(keyCode);
	}

	// Maps Android key codes to engine key ids; unknown codes map to 0
	private static byte mapKeyCode(int keyCode)
	{
		// Results stay within 0..46. Codes 7..16 give 1..10, 17 and 18 give 12 and 11, and 29..54
		// give 21..46 (the code minus 8).
		byte code = 0;
		switch(keyCode)
		{
		case 1:
			code = 13;
			break;
		case 2:
			code = 14;
			break;
		case 7:
			code = 1;
			break;
		case 8:
			code = 2;
			break;
		case 9:
			code = 3;
			break;
		case 10:
			code = 4;
			break;
		case 11:
			code = 5;
			break;
		case 12:
			code = 6;
			break;
		case 13:
			code = 7;
			break;
		case 14:
			code = 8;
			break;
		case 15:
			code = 9;
			break;
		case 16:
			code = 10;
			break;
		case 17:
			code = 12;
			break;
		case 18:
			code = 11;
			break;
		case 19:
			code = 16;
			break;
		case 20:
			code = 19;
			break;
		case 21:
			code = 17;
			break;
		case 22:
			code = 18;
			break;
		case 29:
			code = 21;
			break;
		case 30:
			code = 22;
			break;
		case 31:
			code = 23;
			break;
		case 32:
			code = 24;
			break;
		case 33:
			code = 25;
			break;
		case 34:
			code = 26;
			break;
		case 35:
			code = 27;
			break;
		case 36:
			code = 28;
			break;
		case 37:
			code = 29;
			break;
		case 38:
			code = 30;
			break;
		case 39:
			code = 31;
			break;
		case 40:
			code = 32;
			break;
		case 41:
			code = 33;
			break;
		case 42:
			code = 34;
			break;
		case 43:
			code = 35;
			break;
		case 44:
			code = 36;
			break;
		case 45:
			code = 37;
			break;
		case 46:
			code = 38;
			break;
		case 47:
			code = 39;
			break;
		case 48:
			code = 40;
			break;
		case 49:
			code = 41;
			break;
		case 50:
			code = 42;
			break;
		case 51:
			code = 43;
			break;
		case 52:
			code = 44;
			break;
		case 53:
			code = 45;
			break;
		case 54:
			code = 46;
			break;
		case 66:
			code = 15;
			break;
		}
		return code;
	}

	/**
	 * Notifies listeners of a keyrelease event
	 * @param keyCode the released key
	 */
	public void keyReleased(int keyCode) {
		// Any release clears keyDown, even of another key, which re-enables keyPressed and stops
		// key repeat.
		this.keyDown = false;
		final byte key = mapKeyCode(keyCode);
		// Clears only this key's bit; with keepMask false the mask holds at most one bit anyway.
		final long mask = 1L << key;
		// Remove mask
		this.pressedMask &= ~mask;
		if (this.immediate) {
			notifyKeyUp(key);
			return;
		}
		// Push key event to queue
		final InputTask task = InputTask.obtain(this);
		InputTask.setOpcode(task,KEY_UP);
		InputTask.setKeyCode(task, key);
		TaskQueue.getEngineQueue().submit(task);
	}
	
	/**
	 * Stops at the first listener whose isHeld returns true.
	 */
	private void notifyKeyUp(byte key) {
		final int count = this.listeners.size();
		for (int i=0;i<count;i++) {
			KeyListener listener = (KeyListener)this.listeners.get(i);
			if (listener.isHeld(key))
				break;
		}
	}
	
	/**
	 * Notifies listeners of the keyUp event
	 * this is from the engine thread
	 * @param keyCode the released key
	 */
	static void dispatchKeyUp(InputController controller, byte keyCode) {
		controller.notifyKeyUp(keyCode);
	}
	
	
	/**
	 * Every listener's isPressed is called and its result ignored, so a repeat cannot be consumed.
	 * Protected so that InputTask in this package can call it directly.
	 */
	protected final void notifyKeyRepeat(byte key) {
		final int count = this.listeners.size();
		for (int i=0;i<count;i++) {
			KeyListener listener = (KeyListener)this.listeners.get(i);
			listener.isPressed(key);
		}		
	}

	// Touch Events
	
	public void touchPressed(int mappedX, int mappedY) {
		// Records the point and time that touchMoved and execute compare against.
		this.touchDown = true;
		this.touchRepeatFired = false;
		this.touchTime = System.currentTimeMillis();
		this.touchX = mappedX;
		this.touchY = mappedY;
		
		if (this.immediate) {
			downTouch(mappedX, mappedY);
			return;
		}
		final InputTask task = InputTask.obtain(this);
		InputTask.setOpcode(task, POINTER_DOWN);
		InputTask.setTouchX(task, mappedX);
		InputTask.setTouchY(task, mappedY);
		TaskQueue.getEngineQueue().submit(task);
	}
	
	public void touchReleased(int mappedX, int mappedY) {
		// A release ends both the drag state and any pending long-press repeat.
		this.touching = false;
		this.touchDown = false;
		if (this.immediate) {
			upTouch(mappedX, mappedY);
			return;
		}
		final InputTask task = InputTask.obtain(this);
		InputTask.setOpcode(task, POINTER_UP);
		InputTask.setTouchX(task, mappedX);
		InputTask.setTouchY(task, mappedY);
		TaskQueue.getEngineQueue().submit(task);
	}
	
	/**
	 * Before dragging starts, a move exactly on the press point is dropped. Once a move differs,
	 * touching stays true until release and every later move is forwarded, even back onto the
	 * press point.
	 */
	public void touchMoved(int mappedX, int mappedY) {
		// filter out same touch events
		if (this.touching) {
		}
		else if (mappedX==this.touchX && mappedY==this.touchY)
			return;
		else {
			this.touching = true;
		}
		// A forwarded move cancels the long-press repeat for this touch.
		this.touchDown = false;
		
		if (this.immediate) {
			moveTouch(mappedX, mappedY);
			return;
		}
		final InputTask task = InputTask.obtain(this);
		InputTask.setOpcode(task, POINTER_MOVE);
		InputTask.setTouchX(task, mappedX);
		InputTask.setTouchY(task, mappedY);
		TaskQueue.getEngineQueue().submit(task);
	}	

	/**
	 * Stops at the first pointer listener whose onPress returns true; upTouch and downTouch follow
	 * the same rule with onHover and onMove.
	 */
	private void moveTouch(int x, int y) {
		final int count = this.touches.size();
		for (int i=0;i<count;i++) {
			final PointerListener listener = (PointerListener)this.touches.get(i);
			if (listener.onPress(x,y))
				break;
		}				
	}
	
	static void dispatchTouchMove(InputController controller, int x, int y) {
		controller.moveTouch(x, y);
	}
	
	private void upTouch(int x, int y) {
		final int count = this.touches.size();
		for (int i=0;i<count;i++) {
			final PointerListener listener = (PointerListener)this.touches.get(i);
			if (listener.onHover(x,y))
				break;
		}				
	}
	
	static void dispatchTouchUp(InputController controller, int x, int y) {
		controller.upTouch(x, y);
	}

	private void downTouch(int x, int y) {
		final int count = this.touches.size();
		for (int i=0;i<count;i++) {
			final PointerListener listener = (PointerListener)this.touches.get(i);
			if (listener.onMove(x, y))
				break;
		}		
	}
	
	static void dispatchTouchDown(InputController controller, int x, int y) {
		controller.downTouch(x, y);
	}
		
	/**
	 * Every pointer listener gets onRelease at the press point, and results are not checked.
	 */
	protected final void repeatTouch(int x, int y) {
		final int count = this.touches.size();
		for (int i=0;i<count;i++) {
			final PointerListener listener = (PointerListener)this.touches.get(i);
			listener.onRelease(x, y);
		}
	}

	@Override
	public final void setKeyListener(KeyListener listener) {
		this.listeners.addLast(listener);
	}
	
	@Override
	public final void setPointerListener(PointerListener listener) {
		this.touches.addLast(listener);
	}

	/**
	 * Task Handler for engine thread.
	 */
	@Override
	public final boolean execute(StateHolder task) {
		// Fires at most one repeat per press, since repeatFired stays true until the next
		// keyPressed. With a press at t=1000, a run at 2400 gives delta 1400 and does nothing. A
		// run at 2500 gives 1500, fires once and moves pressTime to 2500.
		if (this.keyDown) {
			final long current = System.currentTimeMillis();
			final long delta = current - this.pressTime;
			if (delta>=this.repeatDelay) {
				if (!this.repeatFired) {
					this.repeatFired = true;
					this.pressTime = current;
					if (this.immediate) {
						notifyKeyRepeat(this.currentKey);
					}
					else {
						final byte keyCode = this.currentKey;
						final InputTask ev = InputTask.obtain(this);
						InputTask.setKeyCode(ev, keyCode);
						InputTask.setOpcode(ev, KEY_REPEAT);
						TaskQueue.getEngineQueue().submit(ev);
					}
				}
			}
		}
		// Same rule for touch, using the point from touchPressed; a move or release clears
		// touchDown and cancels it.
		if (this.touchDown) {
			final long current = System.currentTimeMillis();
			final long delta = current - this.touchTime;
			if (delta>=this.touchRepeatDelay) {
				if (!this.touchRepeatFired) {
					this.touchRepeatFired = true;
					this.touchTime = current;
					if (this.immediate) {
						repeatTouch(this.touchX, this.touchY);
					}
					else {
						final int keyCode = this.touchX;
						final int keyCode2 = this.touchY;
						final InputTask ev = InputTask.obtain(this);
						InputTask.setTouchX(ev, keyCode);
						InputTask.setTouchY(ev, keyCode2);
						InputTask.setOpcode(ev, POINTER_REPEAT);
						TaskQueue.getEngineQueue().submit(ev);
					}
				}
			}
		}
		// Returns true, unlike InputTask.execute, which returns false after recycling itself.
		return true;
	}
	
	/**
	 * These opcodes must match the literal case labels 0..7 in InputTask.execute, which switches
	 * on the numbers directly.
	 */
	private static final byte KEY_DOWN = 0;
	private static final byte KEY_UP = 1;
	private static final byte KEY_REPEAT = 2;

	private static final byte POINTER_DOWN = 3;
	private static final byte POINTER_UP = 4;
	private static final byte POINTER_MOVE = 5;
	private static final byte POINTER_REPEAT = 6;
	
	private static final byte RUN_SEQUENCE = 7;
}
