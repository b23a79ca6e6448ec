/*
 * Holds an equipment item's stats, quality, level and grade, plus current and maximum values per
 * attribute code. The constructor sets type 1 and gives both attribute arrays 31 slots, so codes
 * run 0 to 30. Setters skip codes above 30, and getters return -1 for them.
 */
package com.melbelix.props;

public final class EquipmentProps extends PropsBase {

	public EquipmentProps() {
		setType((byte) 1);
		this.attrValues = new int[31];
		this.attrMaxValues = new int[31];
	}

	private short attackPower;
	private short magicPower;
	private short defense;
	private short hitRate;
	private short critRate;
	private short dodgeRate;
	private short healthBonus;
	private short speed;
	private short socketCount;
	private byte quality;
	private byte level;
	private byte equipGrade;

	public String[] tags = null;
	public int reqLevel = 0;
	public int price = 0;
	public byte rarity = 0;
	public int stackCount = 0;
	public byte attrCount = 0;
	/**
	 * attrIds and statLimits are parallel: statLimits[i] belongs to the code in attrIds[i], and
	 * only the first attrCount entries are searched.
	 */
	public byte[] attrIds = null;
	public int[] statLimits = null;
	public int[] statTypes = null;
	public int[] statValues = null;
	public int slotIndex;
	public byte[] gemIds = null;
	private int[] attrValues = null;
	private int[] attrMaxValues = null;

	/**
	 * Stores the current value and sets base flag 16; a code above 30 skips both.
	 */
	public void setAttrValue(int value, byte index) {
		if (index <= 30) {
			attrValues[index] = value;
			setFlag((byte) 16, true);
		}
	}

	public void setAttrMaxValue(int value, byte index) {
		if (index <= 30) {
			attrMaxValues[index] = value;
		}
	}

	public short getAttackPower() { return attackPower; }
	public short getMagicPower() { return magicPower; }
	public short getDefense() { return defense; }
	public short getHitRate() { return hitRate; }
	public short getDodgeRate() { return dodgeRate; }
	public short getCritRate() { return critRate; }
	public short getHealthBonus() { return healthBonus; }
	public short getSpeed() { return speed; }
	public short getSocketCount() { return socketCount; }
	public byte getQuality() { return quality; }
	public byte getLevel() { return level; }
	public byte getEquipGrade() { return equipGrade; }

	public void setAttackPower(short v) { this.attackPower = v; }
	public void setMagicPower(short v) { this.magicPower = v; }
	public void setDefense(short v) { this.defense = v; }
	public void setHitRate(short v) { this.hitRate = v; }
	public void setDodgeRate(short v) { this.dodgeRate = v; }
	public void setCritRate(short v) { this.critRate = v; }
	public void setHealthBonus(short v) { this.healthBonus = v; }
	public void setSpeed(short v) { this.speed = v; }
	public void setSocketCount(short v) { this.socketCount = v; }
	public void setQuality(byte v) { this.quality = v; }
	public void setLevel(byte v) { this.level = v; }
	/**
	 * Stores into equipGrade, the field getEquipGrade returns.
	 */
	public void setRefineLevel(byte v) { this.equipGrade = v; }

	/**
	 * Returns the limit at the position where the code matches. A code above 30 gives -1 and an
	 * unlisted code gives 0, so callers can tell the two apart.
	 */
	public int findStatLimit(byte code) {
		if (code <= 30) {
			for (int i = 0; i < attrCount; i++) {
				if (attrIds[i] == code)
					return statLimits[i];
			}
			return 0;
		}
		return -1;
	}

	public int getAttrValue(byte code) {
		return code > 30 ? -1 : attrValues[code];
	}

	public int getAttrMaxValue(byte code) {
		return code > 30 ? -1 : attrMaxValues[code];
	}

	/**
	 * Passes known qualities through and maps the rest to -1; 7 has no case, so quality 7 yields
	 * -1 just as 12 does.
	 */
	public byte getQualityCode() {
		switch (quality) {
			case 0: return 0;
			case 1: return 1;
			case 2: return 2;
			case 3: return 3;
			case 4: return 4;
			case 5: return 5;
			case 6: return 6;
			case 8: return 8;
			case 9: return 9;
			case 10: return 10;
			case 11: return 11;
			default: return -1;
		}
	}

	/**
	 * Arrays are assigned by reference, so the target shares statValues, statTypes and gemIds with
	 * this object. Fields not assigned here keep the target's own values.
	 */
	public void copyEquipmentTo(EquipmentProps target) {
		super.copyTo(target);
		target.quality = this.quality;
		target.level = this.level;
		target.attackPower = this.attackPower;
		target.defense = this.defense;
		target.hitRate = this.hitRate;
		target.statValues = this.statValues;
		target.statTypes = this.statTypes;
		target.gemIds = this.gemIds;
		target.magicPower = this.magicPower;
		target.speed = this.speed;
		target.socketCount = this.socketCount;
	}
}
