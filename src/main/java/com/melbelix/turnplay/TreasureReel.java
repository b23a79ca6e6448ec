/*
 * Animates a vertical strip of six 64-pixel symbols cut from one sprite sheet, and tells
 * registered listeners when it comes to rest. startSpin sets the stopping flag and submits a task
 * wrapping this object to the game queue. Each execute call moves a lead cell and re-stacks the
 * other cells against it, rotating a cell to the far end of the list once it leaves the strip; it
 * returns true while more steps remain. After clearStopping resets the flag, execute keeps
 * scrolling until the lead shows the target symbol, eases it to offset 0 one unit per call,
 * notifies the listeners and returns false. onStop releases the sheet and empties the cells, and
 * onTick rebuilds them.
 */
package com.melbelix.turnplay;

import com.alveza.EngineListener;
import com.alveza.EventEngine;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Rect2;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

public final class TreasureReel extends Component2 implements TaskAction {

	/**
	 * Wait that scheduleStopCheck submits together with its ReelStopTask; the constructor sets it
	 * to 2000.
	 */
	private int delay;

	private ArrayBackedList listeners;

	/**
	 * Offset change per execute call while scrolling freely or seeking; the settling step always
	 * moves by 1 whatever this is. Defaults to 6.
	 */
	private int speed;

	private Rect2[] frames;

	private ArrayBackedList cells;

	/**
	 * Maps cell position i to a frame index; with the constructor's identity order, cell i shows
	 * frames[i].
	 */
	private byte[] order;

	private String[] names;

	private GameImage sheet;

	/**
	 * Compared with the lead cell's frameIndex + 1, so it is one-based: 3 selects frame 2. Since
	 * frame indexes run 0 to 5, any value outside 1 to 6 never matches and the reel never settles.
	 */
	private byte targetIndex;

	private long startTime;

	private long timeout;

	/**
	 * True during the free-scrolling phase: startSpin sets it, and clearStopping resets it so
	 * execute starts seeking targetIndex.
	 */
	private boolean stopping;

	/**
	 * Task from the latest startSpin; onPropsCleared stops it while it is not idle.
	 */
	StateHolder task;

	public static byte DIR_LEFT = 0;

	public static byte DIR_RIGHT = 1;

	/**
	 * Picks the leading end of cells: DIR_LEFT moves cell 0 upward, DIR_RIGHT moves the last cell
	 * downward. Any other value makes execute move nothing and return true.
	 */
	private byte direction;
	
	public static byte STATE_IDLE = (byte)2;
	
	public static byte STATE_SPIN = (byte)3;

	/**
	 * Static, package-level access to the private flag; after it runs, the next execute call seeks
	 * targetIndex instead of scrolling freely.
	 */
	static void clearStopping(TreasureReel reel) {
		reel.stopping = false;
	}

	/**
	 * Sends the same event code to each listener in list order. The size is read once, before the
	 * loop starts.
	 */
	private void notifyListeners(Object src) {
		if (this.listeners == null || this.listeners.isEmpty()) {
			return;
		}
		int size = this.listeners.size();
		for (int i = 0; i < size; i++) {
			((EngineListener) this.listeners.get(i)).onEngineEvent(
					src, 10120);
		}
	}

	/**
	 * The sheet is loaded only when null, so a call after onStop reloads it. Cells are stacked at
	 * offsetY 0, 64, up to 320, and cell i takes frame order[i].
	 */
	private void initCells() {
		if (this.sheet == null) {
			this.sheet = ResourceManager.getInstance().getImage(
					-954420148);
		}
		// Six 64x64 tiles from a 192x128 area: indexes 0 to 2 come from the lower row (x 64, 128,
		// 0) and indexes 3 to 5 from the upper row (x 128, 64, 0).
		this.frames = new Rect2[6];
		this.frames[0] = new Rect2(64, 64, 64, 64);
		this.frames[1] = new Rect2(128, 64, 64, 64);
		this.frames[2] = new Rect2(0, 64, 64, 64);
		this.frames[3] = new Rect2(128, 0, 64, 64);
		this.frames[4] = new Rect2(64, 0, 64, 64);
		this.frames[5] = new Rect2(0, 0, 64, 64);

		// Clearing first keeps the list at exactly six cells when onTick calls this again.
		this.cells.clear();
		this.minimumSize.cellX = (short) this.frames[0].width;
		this.minimumSize.cellY = (short) this.frames[0].height;
		for (int i = 0; i < 6; i++) {
			ReelSymbol symbol = new ReelSymbol(this);
			symbol.offsetX = 0;
			symbol.cellWidth = 64;
			symbol.cellHeight = 64;
			symbol.offsetY = i * symbol.cellHeight;
			symbol.sheet = this.sheet;
			symbol.frameIndex = this.order[i];
			symbol.label = this.names[i];
			symbol.frame = this.frames[this.order[i]];
			this.cells.addLast(symbol);
		}
	}

	/**
	 * Defaults come first because initCells reads order, names and cells.
	 */
	public TreasureReel() {
		super(0);
		this.order = new byte[] { 0, 1, 2, 3, 4, 5 };
		this.names = new String[] { "\u94dc\u5e01", "\u9977\u94f6", "\u7389\u4f69", "\u9ec4\u91d1", "\u5b9d\u82b1", "\u5b9d\u77f3" };
		this.direction = TreasureReel.DIR_RIGHT;
		this.speed = 6;
		this.delay = 2000;
		this.cells = new ArrayBackedList();
		this.listeners = new ArrayBackedList();

		initCells();
	}

	/**
	 * toIndex goes to the StateHolder and does not change targetIndex, which only setTargetIndex
	 * sets.
	 */
	public final void startSpin(int toIndex) {
		stopping = true;
		task = new StateHolder(this, toIndex);
		TaskQueue.getGameQueue().submit(task);

		startTime  = EventEngine.currentTime();
		timeout = 3000;
	}

	public final void addListener(EngineListener el) {
		if (this.listeners != null)
			this.listeners.addLast(el);
	}

	/**
	 * Drawing order matters: a 64x64 ellipse fill, then every cell's frame at its offset, then a
	 * fill over the full component size, painted on top of the cells.
	 */
	@Override
	public final void paintChild(Component2 container, GraphicsContext g) {
		g.fillEllipse(0, 0, 64, 64);
		int count = this.cells.size();
		for (int i = 0; i < count; i++) {
			ReelSymbol symbol = (ReelSymbol) this.cells.get(i);
			g.drawImageTransformed(symbol.sheet, symbol.frame.x, symbol.frame.y,
					symbol.frame.width, symbol.frame.height, 0, symbol.offsetX, symbol.offsetY,
					0);
		}
		g.fillEllipse(0, 0, this.width, this.height);
	}

	// While the flag is set the cells scroll at full speed; once cleared
	// the reel keeps scrolling until the target symbol is reached and then
	// eases it into place and notifies the listeners.
	@Override
	public final boolean execute(StateHolder taskControl) {
		int count = this.cells.size();
		boolean isRunning;
		// An empty list, as after onStop, ends the task at once.
		if (this.cells.isEmpty()) {
			isRunning = false;
			return isRunning;
		}

		ReelSymbol lead;
		int offset;

		if (stopping) {
			if (this.direction == DIR_LEFT) {
				lead = (ReelSymbol) this.cells.get(0);
				lead.offsetY -= this.speed;
				for (int i = 1; i < count; i++) {
					ReelSymbol current = (ReelSymbol) this.cells.get(i);
					ReelSymbol neighbour = (ReelSymbol) this.cells.get(i - 1);
					offset = neighbour.offsetY;
					current.offsetY = (offset + neighbour.cellHeight);
				}
				// Wrap check, e.g. offsetY -66 with height 64 gives -2 < 0: the cell moves to the
				// end and is re-stacked on the next call.
				if (lead.offsetY + lead.cellHeight < 0) {
					ReelSymbol cell = (ReelSymbol) this.cells
							.removeAt(0);
					this.cells.addLast(cell);
				}
			} else if (this.direction == DIR_RIGHT) {
				// Starting from initCells, where the last cell sits at 320, this rotates one cell
				// per call; with speed 6 the sixth call leaves the lead at 30, at or below 64, and
				// no longer wraps.
				lead = (ReelSymbol) this.cells.get(count - 1);
				lead.offsetY += this.speed;
				for (int i = count - 2; i >= 0; i--) {
					ReelSymbol current = (ReelSymbol) this.cells.get(i);
					ReelSymbol neighbour = (ReelSymbol) this.cells.get(i + 1);
					current.offsetY = (neighbour.offsetY - neighbour.cellHeight);
				}
				if (lead.offsetY > lead.cellHeight) {
					ReelSymbol cell = (ReelSymbol) this.cells
							.removeAt(count - 1);
					this.cells.insert(0, cell);
				}
			}
		} else {
			if (this.direction == DIR_LEFT) {
				lead = (ReelSymbol) this.cells.get(0);
				// The lead keeps its full speed until its frame matches; from then on, only the
				// branches below move it.
				if (lead.frameIndex + 1 != this.targetIndex) {
					lead.offsetY -= this.speed;
					for (int i = 1; i < count; i++) {
						ReelSymbol current = (ReelSymbol) this.cells.get(i);
						ReelSymbol neighbour = (ReelSymbol) this.cells.get(i - 1);
						offset = neighbour.offsetY;
						current.offsetY = (offset + neighbour.cellHeight);
					}
					if (lead.offsetY + lead.cellHeight < 0) {
						ReelSymbol cell = (ReelSymbol) this.cells
								.removeAt(0);
						this.cells.addLast(cell);
					}
				} else if (lead.offsetY < 0) {
					lead.offsetY += 1;
					for (int i = 1; i < count; i++) {
						ReelSymbol current = (ReelSymbol) this.cells.get(i);
						ReelSymbol neighbour = (ReelSymbol) this.cells.get(i - 1);
						offset = neighbour.offsetY;
						current.offsetY = (offset + neighbour.cellHeight);
					}
				} else {
					lead.offsetY = 0;
					notifyListeners(this);
					isRunning = false;
					return isRunning;
				}
			} else if (this.direction == DIR_RIGHT) {
				lead = (ReelSymbol) this.cells.get(count - 1);
				if (lead.frameIndex + 1 != this.targetIndex) {
					lead.offsetY += this.speed;
					for (int i = count - 2; i >= 0; i--) {
						ReelSymbol current = (ReelSymbol) this.cells.get(i);
						ReelSymbol neighbour = (ReelSymbol) this.cells.get(i + 1);
						current.offsetY = (neighbour.offsetY - neighbour.cellHeight);
					}
					if (lead.offsetY > lead.cellHeight) {
						ReelSymbol cell = (ReelSymbol) this.cells
								.removeAt(count - 1);
						this.cells.insert(0, cell);
					}
				} else if (lead.offsetY != 0) {
					lead.offsetY -= 1;
					for (int i = count - 2; i >= 0; i--) {
						ReelSymbol current = (ReelSymbol) this.cells.get(i);
						ReelSymbol neighbour = (ReelSymbol) this.cells.get(i + 1);
						current.offsetY = (neighbour.offsetY - neighbour.cellHeight);
					}
					// Reporting on the same call that reaches 0 means the final else runs only
					// when the target is found already at 0.
					if (lead.offsetY <= 0) {
						lead.offsetY = 0;
						notifyListeners(this);
						return false;
					}
				} else {
					lead.offsetY = 0;
					notifyListeners(this);
					return false;
				}
			}
		}
		return true;
	}

	public final void setTargetIndex(byte targetIndex) {
		this.targetIndex = targetIndex;
	}

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	public final void onTick() {
		initCells();
	}

	/**
	 * The resource manager is flushed only when a sheet was held. Afterwards every cell has lost
	 * its sheet and the list is empty, so execute returns false.
	 */
	public final void onStop() {
		if (sheet != null) {
			ResourceManager.getInstance().flush();
			sheet = null;
		}

		if (this.cells != null) {
				int size = cells.size();
				for (int i = 0; i < size; i++) {
					ReelSymbol symbol = (ReelSymbol) this.cells.get(i);
					symbol.sheet = null;
				}
				cells.clear();
		}
	}

	/**
	 * With no spin started, task is null and nothing happens.
	 */
	public final void onPropsCleared() {
		if (task != null && !task.isIdle()) {
			task.stopIfRunning();
		}
	}

	/**
	 * The task is held only in a local variable, not in the task field, so onPropsCleared cannot
	 * stop it.
	 */
	public final void scheduleStopCheck() {
		StateHolder task = new StateHolder(new ReelStopTask(this), delay);

		TaskQueue.getGameQueue().submit(task);
	}
}
