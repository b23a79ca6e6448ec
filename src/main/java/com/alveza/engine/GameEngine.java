/*
 * Holds the process-wide engine instance, the current Screen and the surface size, and runs one
 * frame per tick through the subclass's onFrame. volatile flags keep another thread's setScreen
 * from replacing the screen mid-frame. recycle keeps a lazily created pool without duplicates,
 * guarded by its own lock.
 */
package com.alveza.engine;

import com.alveza.util.ArrayBackedList;

public abstract class GameEngine {
	protected Screen screen;
	private volatile boolean updating;
	private volatile Thread updatingThread;
	protected int width;
	protected int height;
	private static GameEngine instance;
	private volatile boolean switching = false;
	private ArrayBackedList pool;
	private final Object poolLock = new Object();

	protected static void setInstance(GameEngine gameEngine) {
		instance = gameEngine;
	}

	public static GameEngine getInstance() {
		return instance;
	}

	protected GameEngine() {
	}

	protected abstract void onFrame(int width, int height);

	public final void setScreen(Screen screen) {
		switching = true;
		try {
			if (this.screen == screen) {
				return;
			}
			// The ticking thread itself skips the wait, which avoids a deadlock when setScreen is
			// called from inside onFrame.
			while (updating && updatingThread != Thread.currentThread()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			if (this.screen != null) {
				Screen oldScreen = this.screen;
			}
			this.screen = screen;
		} finally {
			switching = false;
		}
	}
	
	public final void recycle(Poolable poolable) {
		if (poolable == null) return;
		synchronized (poolLock) {
			if (pool == null) {
				pool = new ArrayBackedList(2);
			}
			if (!pool.contains(poolable)) {
				pool.addLast(poolable);
			}
		}
	}
	
	public final boolean isCurrentScreen(Screen screen) {
		return this.screen == screen;
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}

	public final void tick() {
		int width = this.width;
		int height = this.height;
		updatingThread = Thread.currentThread();
		// updating is set before switching is read, and setScreen sets the two in the opposite
		// order. Either this tick sees the switch and skips, or setScreen sees the tick and waits.
		updating = true;
		try {
			if (switching)
				return;
			onFrame(width, height);
		} finally {
			updating = false;
		}
	}
}
