package com.melbelix.lottery;

import com.alveza.engine.GameImage;

/**
 * The inner class to pack all necessity information into a slot of wheel.
 */
final class WheelSlot {
	/**
	 * The position of slot.
	 */
	int posX, posY;
	/**
	 * The Width and height of slot.
	 */
	int width, height;
	/**
	 * The attached item Id.
	 */
	short itemId;
	/**
	 * The item icon.
	 */
	GameImage icon;
	/**
	 * The owner wheel instance.
	 */
	final LotteryWheel owner;
	/**
	 * Creates a slot for wheel.
	 * @param owner the owner wheel.
	 */
	WheelSlot(LotteryWheel owner) {
		this.owner = owner;
		// Starting with the default icon means the wheel can be painted before setItemIds has
		// filled the slot.
		this.icon = LotteryWheel.onStop();
	}
}
