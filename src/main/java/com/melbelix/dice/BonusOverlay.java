/*
 * Draws a dice-style bonus panel and animates a random roll of its level. paintChild draws one of
 * two kinds of picture: a table image with marks placed like die pips for the current level, or
 * one of four single images chosen by state. startRolling, when state is 0, submits this object to
 * the game queue as a task that runs execute. Each execute call rerolls level until stopRolling
 * has been called and duration milliseconds have passed, then copies level into displayedLevel.
 * The waiting, active and startTime fields are shared between these calls and the task.
 */
package com.melbelix.dice;

import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.ui.Component2;
import com.alveza.util.StreamUtil;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;
import com.alveza.resource.ResourceManager;
import com.alveza.util.ArrayBackedList;

public final class BonusOverlay extends Component2 implements TaskAction {
	/**
	 * Images are fetched once, when the class is initialised, from the shared resource manager by
	 * numeric id.
	 */
	static GameImage readyImage = ResourceManager.getInstance().getImage(
			1053377754);
	static GameImage goodImage = ResourceManager.getInstance().getImage(
			1740477378);
	static GameImage tableImage = ResourceManager.getInstance().getImage(
			1933812963);
	static GameImage waitImage = ResourceManager.getInstance().getImage(
			831547578);
	static GameImage failImage = ResourceManager.getInstance().getImage(
			365788315);
	static GameImage bigMarkImage = ResourceManager.getInstance().getImage(
			-1050435302);
	static GameImage cornerMarkImage = ResourceManager.getInstance().getImage(
			-1398061493);
	static GameImage centerMarkImage = ResourceManager.getInstance().getImage(
			-313897588);
	/**
	 * Selects what paintChild draws: 0 is the table with marks, 1 to 4 a single image, and any
	 * other value draws nothing.
	 */
	private byte state = 0;
	private boolean waiting = false;
	/**
	 * True from startRolling until execute settles the roll, so a repeated startRolling does not
	 * queue a second task.
	 */
	private boolean active = false;
	private int level;
	private int counter = 0;
	private int displayedLevel;
	private long startTime;
	private long duration;

	public BonusOverlay() {
		super(0);
		state = 0;
		// The minimum size matches the table image, cast to short.
		minimumSize.cellX = (short) tableImage.getWidth();
		minimumSize.cellY = (short) tableImage.getHeight();
	}

	public final void setLevel(int variantID) {
		this.level = variantID;
	}

	@Override
	public final void paintChild(Component2 child,
			GraphicsContext graphics) {
		// Single images are drawn at the origin; table marks are offset 3 pixels from the left and
		// right edges and 2 pixels from the top and bottom.
		switch (state) {
		case 0:
			graphics.drawImage(tableImage, 0, 0, 0);
			int width1 = tableImage.getWidth();
			int height1 = tableImage.getHeight();

			// Marks laid out like the pips of a die face
			switch (level) {

			// The center mark is centred on the component's own size rather than the table's, and
			// the second translate undoes the first so later drawing is not shifted. A level of 0,
			// or one outside -1 to 6, matches no case and only the table shows.
			case -1:
				graphics
						.translate(getWidth() / 2 - centerMarkImage.getWidth() / 2,
								getHeight() / 2 - centerMarkImage.getHeight() / 2);
				graphics.drawImage(centerMarkImage, 0, 0,
						0);
				graphics
						.translate(-getWidth() / 2 + centerMarkImage.getWidth() / 2,
								-getHeight() / 2 + centerMarkImage.getHeight() / 2);
				break;
			case 1:
				graphics.drawImage(bigMarkImage, width1 / 2
						- bigMarkImage.getWidth() / 2, (height1 / 2)
						- bigMarkImage.getHeight() / 2, 0);
				break;
			case 2:
				// With a table 40 high and a mark 8 high, the marks sit at y 2 and y 30, both
				// centred horizontally.
				graphics.drawImage(cornerMarkImage, width1 / 2
						- cornerMarkImage.getWidth() / 2, 2,
						0);
				graphics.drawImage(cornerMarkImage, width1 / 2
						- cornerMarkImage.getWidth() / 2, (height1 - 2)
						- cornerMarkImage.getHeight(), 0);
				break;
			case 3:
				graphics
						.drawImage(cornerMarkImage, 3, 2,
								0);
				graphics.drawImage(cornerMarkImage, width1 / 2
						- cornerMarkImage.getWidth() / 2, (height1 / 2)
						- cornerMarkImage.getHeight() / 2, 0);
				graphics.drawImage(cornerMarkImage, (width1 - 3)
						- cornerMarkImage.getWidth(), (height1 - 2)
						- cornerMarkImage.getHeight(), 0);
				break;
			case 4:
				graphics
						.drawImage(cornerMarkImage, 3, 2,
								0);
				graphics.drawImage(cornerMarkImage, 3, (height1 - 2)
						- cornerMarkImage.getHeight(), 0);
				graphics.drawImage(cornerMarkImage, (width1 - 3)
						- cornerMarkImage.getWidth(), 2, 0);
				graphics.drawImage(cornerMarkImage, (width1 - 3)
						- cornerMarkImage.getWidth(), (height1 - 2)
						- cornerMarkImage.getHeight(), 0);
				break;
			case 5:
				graphics
						.drawImage(cornerMarkImage, 3, 2,
								0);
				graphics.drawImage(cornerMarkImage, 3, (height1 - 2)
						- cornerMarkImage.getHeight(), 0);
				graphics.drawImage(cornerMarkImage, (width1 - 3)
						- cornerMarkImage.getWidth(), 2, 0);
				graphics.drawImage(cornerMarkImage, (width1 - 3)
						- cornerMarkImage.getWidth(), (height1 - 2)
						- cornerMarkImage.getHeight(), 0);
				graphics.drawImage(cornerMarkImage, width1 / 2
						- cornerMarkImage.getWidth() / 2, (height1 / 2)
						- cornerMarkImage.getHeight() / 2, 0);
				break;
			case 6:
				graphics
						.drawImage(cornerMarkImage, 3, 2,
								0);
				graphics.drawImage(cornerMarkImage, 3, (height1 / 2)
						- cornerMarkImage.getHeight() / 2, 0);
				graphics.drawImage(cornerMarkImage, 3, (height1 - 2)
						- cornerMarkImage.getHeight(), 0);
				graphics.drawImage(cornerMarkImage, (width1 - 3)
						- cornerMarkImage.getWidth(), 2, 0);
				graphics
						.drawImage(cornerMarkImage, (width1 - 3)
								- cornerMarkImage.getWidth(), (height1 / 2)
								- cornerMarkImage.getHeight() / 2,
								0);
				graphics.drawImage(cornerMarkImage, (width1 - 3)
						- cornerMarkImage.getWidth(), (height1 - 2)
						- cornerMarkImage.getHeight(), 0);
				break;
			}

			break;
		case 1:
			graphics.drawImage(waitImage, 0, 0, 0);
			break;
		case 2:
			graphics.drawImage(readyImage, 0, 0, 0);
			break;

		case 3:
			graphics.drawImage(goodImage, 0, 0, 0);
			break;
		case 4:
			graphics.drawImage(failImage, 0, 0, 0);
			break;
		}
	}

	// Keeps rolling a random level while waiting or until the duration has
	// passed; then fixes the displayed level.
	@Override
	public final boolean execute(StateHolder task) {
		boolean res = false;
		// While waiting, the roll never ends; after stopRolling it runs on until duration milliseconds
		// have passed since startTime.
		if (waiting || System.currentTimeMillis() - startTime < duration) {
			// Adds 0 to 5 to level, and any sum above 6 is replaced by 1 to 5. From 4, a draw of 4
			// gives 8 and is rerolled; from 2, a draw of 3 gives 5 and stays. A draw of 0 leaves
			// level unchanged for that step.
			level += (int) (StreamUtil.random.nextDouble() * 6);
			if (level > 6)
				level = 1 + (int) (StreamUtil.random.nextDouble() * 5);
			res = true;
		} else {
			active = false;
			// displayedLevel changes only here, once the roll settles, and res stays false on this
			// step.
			displayedLevel = level;
			System.out.println(displayedLevel);
		}
		return res;
	}

	public final void startRolling() {
		if (state == 0) {
			waiting = true;
			// A task is scheduled only when no roll is already active.
			if (!active) {
				StateHolder task = new StateHolder(this, 0);
				TaskQueue.getGameQueue().submit(task);
			}
			active = true;
			// Every call while state is 0 restarts the timer, even when the task is already
			// active.
			startTime = System.currentTimeMillis();
		}
	}

	public final void stopRolling() {
		// Restarting the timer here makes the roll continue for duration milliseconds after the
		// stop request.
		waiting = false;
		startTime = System.currentTimeMillis();
	}

	private ArrayBackedList pendingTasks = new ArrayBackedList();

	private ArrayBackedList activeTasks = new ArrayBackedList();
}
