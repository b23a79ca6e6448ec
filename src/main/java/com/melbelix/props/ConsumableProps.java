/*
 * Consumable item properties on top of PropsBase: a stackable flag plus effect type, effect value
 * and duration, all starting at 0.
 */
package com.melbelix.props;

public final class ConsumableProps extends PropsBase {

	public boolean stackable = false;

	private byte effectType = 0;
	private byte effectValue = 0;
	private short duration = 0;

	public byte getEffectType() { return effectType; }
	public byte getEffectValue() { return effectValue; }
	public short getDuration() { return duration; }

	public void setEffectType(byte v) { this.effectType = v; }
	public void setEffectValue(byte v) { this.effectValue = v; }
	public void setDuration(short v) { this.duration = v; }

	@Override
	public void setRank(byte rank) {
		super.setRank(rank);
		this.rank = rank;
	}

	/**
	 * Only PropsBase.copyTo runs here, so stackable, effect type, effect value and duration on the
	 * target keep their own values.
	 */
	public void copyConsumableTo(ConsumableProps target) {
		super.copyTo(target);
	}
}
