package com.melbelix.lottery;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.resource.ResourceManager;
import com.alveza.ui.Component2;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.ShortPoint;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import java.util.Random;

/**
 * Spinning lottery wheel made of twelve item slots laid out on a square.
 */
public final class LotteryWheel extends Component2 implements TaskAction {
	/**
	 * The default icon of a slot without item image.
	 */
	private static GameImage emptyIcon = ResourceManager.getInstance().getImage(1933812963);
	/**
	 * Every slot without its own item image shares this one default icon.
	 */
	static GameImage onStop() {
		return emptyIcon;
	}
	/**
	 * The message sent to listeners when spinning is stopped.
	 */
	private String message;
	/**
	 * The columns(rows).<br>
	 * Now it's 4. So there are 12 wheel slots.
	 */
	private byte columns = 4;
	/**
	 * The horizontal (vertical) gap between neighbouring slots.
	 */
	private byte slotWidth = 22, slotHeight = 22;
	/**
	 * The slots wheel.
	 */
	private WheelSlot[] slots;
	/**
	 * The selected slot index.
	 */
	private byte selectedIndex;
	/**
	 * The delay (in millisecond) between each steps. This represents spinning
	 * speed.
	 */
	private int stepDelay = 50;
	/**
	 * The minimum time (in millisecond) of spinning.
	 */
	private int spinDuration = 2000;
	/**
	 * Timestamp of the last step.
	 */
	private long lastStepTime;
	/**
	 * Timestamp of starting spinning.
	 */
	private long startTime;
	/**
	 * Shows if the wheel has to stop spinning.
	 */
	private boolean stopping;
	/**
	 * Minimum size is four slot sizes plus three gaps per side. With 38-pixel slots and 22-pixel
	 * gaps that is 4 * 38 + 3 * 22 = 152 + 66 = 218.
	 */
	public LotteryWheel() {
		super(0);
		minimumSize.cellX = (short) (slotWidth * 3 + 152);
		minimumSize.cellY = (short) (slotHeight * 3 + 152);
		originX = 38;
		originY = 38;
		// Must run after originX and originY are set, because the layout copies them into each
		// slot's width and height.
		onPropsCleared();
	}
	/**
	 * While this is -1 no slot index can match it, so after spinDuration the wheel keeps stepping
	 * at the slow speed until a target arrives.
	 */
	private byte targetIndex = -1;
	private ArrayBackedList listeners = new ArrayBackedList();
	/**
	 * Every registered listener must be an EngineListener, or the cast throws.
	 */
	private void notifyListeners(Object data, int eventId) {
		if (listeners != null && !listeners.isEmpty()) {
			for (int index = 0, count = listeners.size(); index < count; index++) {
				((EngineListener)listeners.get(index)).onEngineEvent(data, eventId);
			}
		}
	}
	public final void addListener(EngineListener listener) {
		listeners.addLast(listener);
	}
	/**
	 * The width of each slot.
	 */
	private int originX;
	/**
	 * The height of each slot.
	 */
	private int originY;
	/**
	 * Lays out the twelve slots clockwise around a square, starting at the top-left corner. With a
	 * 60-pixel pitch (38 + 22), slots 0..3 run along the top at x 0, 60, 120, 180. Slots 4..6 run
	 * down the right side, 7..9 run leftwards along the bottom, and 10..11 run up the left side.
	 * Slots are created only when missing, so calling this again moves existing slots without
	 * losing their icons or item ids.
	 */
	private void onPropsCleared() {
		if (slots == null) slots = new WheelSlot[12];
		// Each pass handles one side of the square and places three slots. The fourth corner
		// belongs to the next side, so idx = 3 * side + col covers 0..11.
		for (int row = 0; row < 4; row++) {
			// For each side of the square...
			for (int col = 0; col < columns - 1; col++) {
				// For each slot on that side...
				int idx = (columns - 1) * row + col;
				if (slots[idx] == null) slots[idx] = new WheelSlot(this);
				slots[idx].width = originX;
				slots[idx].height = originY;
				if (row == 0) {
					// Top row
					slots[idx].posX = (slots[idx].width + slotWidth) * col;
					slots[idx].posY = 0;
				} else if (row == 1) {
					// Right column
					slots[idx].posX = (columns - 1) * (slots[0].width + slotWidth);
					slots[idx].posY = (slots[0].height + slotHeight) * col;
				} else if (row == 2) {
					// Bottom row
					slots[idx].posY = (columns - 1) * (slots[0].height + slotHeight);
					// The bottom and left sides are placed relative to the previous slot, so the
					// loop order matters. The first slot of the bottom row lands directly below
					// slot 5, at x 180.
					slots[idx].posX = slots[idx - 1].posX - (col != 0 ? slots[0].width + slotWidth : 0);
				} else if (row == 3) {
					// Left column
					slots[idx].posX = slots[idx - 1].posX - (col != 0 ? 0 : (slots[0].width + slotWidth));
					slots[idx].posY = slots[idx - 1].posY - (col != 0 ? slots[0].width + slotWidth : 0);
				}
			}
		}
	}
	/**
	 * Icons are drawn first so that the selection frame is painted on top of them.
	 */
	@Override public final void paintChild(Component2 parent, GraphicsContext graphics) {
		for (int index = 0; index < 12; index++) {
			graphics.drawImage(slots[index].icon, slots[index].posX, slots[index].posY, 0);
		}

		final int x = slots[selectedIndex].posX, y = slots[selectedIndex].posY;
		final int w = slots[selectedIndex].width, h = slots[selectedIndex].height;
		// selection border
		graphics.setColor(0xff0000);
		// Two outlines 3 and 2 pixels outside the selected slot give a thicker red frame.
		graphics.drawRegion(x - 3, y - 3, w + 6, h + 6, 3, 3);
		graphics.drawRegion(x - 2, y - 2, w + 4, h + 4, 2, 2);
	}
	@Override public final void fillPreferredSize(ShortPoint size) {
		super.fillPreferredSize(size);
	}
	/**
	 * Sets item Ids of all slots.<br>
	 * An id of -1 shows the default icon for that slot.
	 * 
	 * @param itemIds items Ids from server.
	 */
	public final void setItemIds(short[] itemIds) {
		if (slots != null) {
			for (int index = 0; index < slots.length; index++) {
				if (Logger.instance.isDebugEnabled()) Logger.instance.debug(new StringBuffer("item id = ").append(itemIds[index]).toString()).newLine();
				slots[index].itemId = itemIds[index];
				if (itemIds[index] != -1) {
					PropsBase item = PropsManager.getInstance().getItem(itemIds[index]);
					if (item != null) {
						GameImage image = ItemTooltipHelper.getIcon(item.getSlot(), item.getRank());
						if (image != null) slots[index].icon = image;
						else slots[index].icon = onStop();
					} else {
						slots[index].icon = onStop();
					}
				} else {
					slots[index].icon = onStop();
				}
			}
		}
	}
	Random random = new Random();
	/**
	 * Spins the wheel slot by slot.
	 * 
	 * @see com.alveza.util.TaskAction#execute(com.alveza.util.StateHolder)
	 */
	@Override
	public final boolean execute(StateHolder state) {
		// Checked before stepping, so a stop request ends the task and notifies listeners without
		// moving the selection again.
		if (stopping) {
			notifyListeners(message, 0x405);
			return false;
		}
		final long now = System.currentTimeMillis();
		// The selection advances only once stepDelay has passed, so the delay controls the spin
		// speed. The index wraps from 11 back to 0.
		if (now - lastStepTime >= stepDelay) {
			selectedIndex++;
			if (selectedIndex >= 12) selectedIndex = 0;
			lastStepTime = now;

			// Before spinDuration has passed the wheel never stops, even if it is already on the
			// target.
			if (System.currentTimeMillis() - startTime >= spinDuration) {
				// On landing, listeners get the slot's item id as a decimal string. The target and
				// speed are then reset so the next spin starts fast with no target.
				if (selectedIndex == targetIndex) {
					notifyListeners(new StringBuffer().append(slots[selectedIndex].itemId).toString(), 0x404);
					targetIndex = -1;
					stepDelay = 50;
					return false;
				}
				// Slows down as the target approaches. With target 9, selected 3 gives diff 6 and
				// a 200 ms step, while selected 6 gives diff 3 and a 250 ms step. A negative diff,
				// for example when the target is behind the selection or unset, also uses 250 ms.
				int diff = targetIndex - selectedIndex;
				if (diff < 4) {
					stepDelay = 250;
				} else {
					stepDelay = 200;
				}
			}
		}
		// Returns true while the wheel is still spinning, false once it has landed or was stopped.
		return true;
	}
	/**
	 * Starts all necessary jobs to make slots rotating.
	 */
	public final void onTick() {
		// Clears any earlier stop request so the new task is not ended on its first run.
		stopping = false;
		StateHolder task = new StateHolder(this, 0x00);
		TaskQueue.getGameQueue().submit(task);
		// The first step comes one stepDelay after the start, and spinDuration is measured from
		// this same moment.
		startTime = lastStepTime = System.currentTimeMillis();
		notifyListeners("", 0x403);
	}
	/**
	 * Sets target slot index to show what is won.
	 * @param index the index of the slot to stop at
	 */
	public final void setTargetIndex(byte index) {
		// Values outside 0..11 are ignored and the previous target stays in place.
		if (index >= 0 && index < 12) targetIndex = index;
	}
}
