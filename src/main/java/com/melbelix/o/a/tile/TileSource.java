/*
 * Turns a tile's kind and value into an icon image. createImage switches on kind: kind 1 composes
 * a 38x38 image from an owned skill, or from the draft skill for id -1, together with the main
 * role's definition image. Kind 2 loads an item icon with its count. value must be an Integer for
 * kinds 0 and 1 and a Short for kind 2.
 */
package com.melbelix.o.a.tile;

import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.ItemTooltipHelper;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.melbelix.skill.UnitStats;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.util.Rect2;

final class TileSource {
	public byte kind;
	public Object value;
	public short cachedIndex = -1;
	/**
	 * Slot last found through getItem; reused, with amount 0, when the item is found nowhere.
	 */
	public short cachedId = -1;

	public final GameImage createImage() {
		GameImage result = null;
		switch (kind) {
		case kindNone:
			// the value must be an Integer; nothing is drawn for this kind
			((Integer) value).intValue();
			break;
		case kindPage:
			int pageId = ((Integer) value).intValue();
			UnitStats stats = GameState.getGameState().getRoleStatus().findOwnedSkill(pageId);
			if (pageId != -1 && stats == null) {
				return null;
			}
			if (pageId == -1) {
				stats = GameState.getGameState().getRoleStatus().getDraftSkill();
			}
			if (stats == null) {
				return null;
			} else {
				GameImage image = UnitStats.findDefinition(GameSession.getInstance().getMainRole().getClassId());
				result = GameImage.createEmpty(38, 38);
				GraphicsContext gc = result.getGraphics();
				gc.setColor(343908);
				gc.drawLine(0, 0, result.getHeight(), result.getWidth());
				gc.drawImage(ItemTooltipHelper.altDigitImages[0], 0, 0, 0);
				Rect2 bounds = new Rect2();
				stats.sendPacket(bounds);
				// bounds is read after sendPacket and used as the region taken from the definition
				// image, drawn on top at (3, 3).
				gc.drawImageTransformed(image, bounds.x, bounds.y, bounds.width, bounds.height, 0, 3, 3, 0);
			}
			break;
		case kindImage:
			short itemId = ((Short) value).shortValue();
			PropsBase item = PropsManager.getInstance().findItemById(itemId, PropsManager.getInstance().bagItems);
			// If the item is not in bagItems, getItem is tried. If that also fails, cachedId keeps
			// its last slot (initially -1) and the icon is loaded with amount 0.
			if (item == null) {
				PropsManager pm = PropsManager.getInstance();
				item = pm.getItem(itemId);
				if (item != null) {
					cachedId = item.getSlot();
				}
				result = ItemTooltipHelper.loadIcon(cachedId, 0);
			} else {
				result = ItemTooltipHelper.loadIcon(item.getSlot(), item.getCount());
			}
		}
		// Kinds 0 and 3 to 9 leave result null.
		return result;
	}

	/**
	 * Always returns null; for kind 1 it only calls sendPacket on a fresh Rect2 for an owned
	 * skill, and does not map -1 to the draft skill.
	 */
	public final Rect2 render() {
		switch (kind) {
		case kindPage:
			int pageId = ((Integer) value).intValue();
			UnitStats stats = GameState.getGameState().getRoleStatus().findOwnedSkill(pageId);
			if (stats != null) {
				stats.sendPacket(new Rect2());
			}
		}
		return null;
	}

	/**
	 * Final fields with constant initializers are compile-time constants, which lets them serve as
	 * case labels.
	 */
	private final byte kindNone = 0;
	private final byte kindPage = 1;
	private final byte kindImage = 2;
	private final byte kindThree = 3;
	private final byte kindFour = 4;
	private final byte kindFive = 5;
	private final byte kindSix = 6;
	private final byte kindSeven = 7;
	private final byte kindEight = 8;
	private final byte kindNine = 9;
}
