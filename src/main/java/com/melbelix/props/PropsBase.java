/*
 * Shared item properties for inventory objects: static rank-to-colour and rank-to-name lookups,
 * localized type and flag text, and expiry handling. Two separate bit sets exist: the byte flags,
 * read by hasFlag and getFlagText, and the int flagBits, written by setFlag and read by isFlagSet,
 * where bit 15 marks an elapsed expiry. Expiry depends on expireMode and expireAt together,
 * compared against GameSession game time, and subclasses call copyTo to move base fields before
 * their own.
 */
package com.melbelix.props;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.core.GameConstants;
import com.melbelix.core.GameSession;
import com.alveza.messages.Messages;

public class PropsBase implements GameConstants {

	public boolean visible = true;
	private short slot = -1;

	protected byte type;
	protected byte rank;
	private String name;
	private short ownerId;
	private int count;
	private int maxCount;
	private byte grade;
	private byte requiredLevel;
	private byte bindType;
	private byte category;
	private byte reserve;
	/**
	 * Byte bit set read by hasFlag and getFlagText; setFlags stores 0 as 0xFF, so it is non-zero
	 * after any setFlags call.
	 */
	private byte flags;
	private byte sortOrder;
	private byte subType = -1;
	private short durability = -1;
	private long createTime;
	/**
	 * Zero or less means no expiry; with expireMode 0 the value is treated as a remaining
	 * duration, otherwise as an absolute game time.
	 */
	private long expireAt = 0;
	/**
	 * Int bit set driven by setFlag; copyTo copies it and then clears bits 0, 1, 10 to 13, 15 and
	 * 16 on the target.
	 */
	private int flagBits;
	private byte expireMode;
	private String description;

	/**
	 * Ranks 0 to 6 map to RGB colours and any other rank to 0x333333.
	 */
	public static int getColorOf(byte rank) {
		switch (rank) {
			case 0: return 0x6B6B6B;
			case 1: return 0xFFFFFF;
			case 2: return 0x4EF007;
			case 3: return 0x0099FF;
			case 4: return 0xAB18F0;
			case 5: return 0xFFC600;
			case 6: return 0xFF0000;
			default: return 0x333333;
		}
	}

	public static String getRankNameOf(byte rank) {
		// The PropsBase.45 text is the fallback for ranks outside 0 to 6.
		String s = Messages.translate("PropsBase.45");
		switch (rank) {
			case 0: s = Messages.translate("PropsBase.46"); break;
			case 1: s = Messages.translate("PropsBase.47"); break;
			case 2: s = Messages.translate("PropsBase.48"); break;
			case 3: s = Messages.translate("PropsBase.49"); break;
			case 4: s = Messages.translate("PropsBase.50"); break;
			case 5: s = Messages.translate("PropsBase.51"); break;
			case 6: s = Messages.translate("PropsBase.52"); break;
		}
		return s;
	}

	// ==================== 过期处理 ====================

	public String getExpireText() {
		// No expiry time yields null rather than an empty string.
		if (expireAt <= 0) return null;
		// Mode 0 formats expireAt itself as the remaining time without consulting the clock.
		if (expireMode == 0) {
			return new StringBuffer().append(Messages.translate("PropsBase.53")).append(ItemTooltipHelper.formatRemainingTime(expireAt)).toString();
		}
		// Example: expireAt 10000 and game time 4000 give 6000 ms to format; game time 12000 gives
		// -2000, which sets bit 15 and returns the expired text.
		long remaining = expireAt - GameSession.getInstance().getGameTimeMillis();
		if (remaining <= 0) {
			setFlag((byte) 15, true);
			return Messages.translate("PropsBase.54");
		}
		return new StringBuffer().append(Messages.translate("PropsBase.55")).append(ItemTooltipHelper.formatRemainingTime(remaining)).toString();
	}

	/**
	 * Recomputes bit 15 of flagBits: cleared when the item has no timed expiry (mode 0 or expireAt
	 * not positive), set once an absolute expiry has passed, and left unchanged while time
	 * remains.
	 */
	public void setRequired() {
		if (expireMode == 0 || expireAt <= 0) {
			setFlag((byte) 15, false);
			return;
		}
		long remaining = expireAt - GameSession.getInstance().getGameTimeMillis();
		if (remaining <= 0) setFlag((byte) 15, true);
	}

	/**
	 * Types 1 to 36 each map to their own PropsBase key; any other value returns the PropsBase.37
	 * text followed by the number, so type 40 gives that text plus "40".
	 */
	public String getTypeName() {
		switch (type) {
			case 1: return Messages.translate("PropsBase.1");
			case 2: return Messages.translate("PropsBase.2");
			case 3: return Messages.translate("PropsBase.3");
			case 4: return Messages.translate("PropsBase.4");
			case 5: return Messages.translate("PropsBase.5");
			case 6: return Messages.translate("PropsBase.6");
			case 7: return Messages.translate("PropsBase.7");
			case 8: return Messages.translate("PropsBase.8");
			case 9: return Messages.translate("PropsBase.9");
			case 10: return Messages.translate("PropsBase.10");
			case 11: return Messages.translate("PropsBase.11");
			case 12: return Messages.translate("PropsBase.12");
			case 13: return Messages.translate("PropsBase.13");
			case 14: return Messages.translate("PropsBase.14");
			case 15: return Messages.translate("PropsBase.15");
			case 16: return Messages.translate("PropsBase.16");
			case 17: return Messages.translate("PropsBase.17");
			case 18: return Messages.translate("PropsBase.18");
			case 19: return Messages.translate("PropsBase.19");
			case 20: return Messages.translate("PropsBase.20");
			case 21: return Messages.translate("PropsBase.21");
			case 22: return Messages.translate("PropsBase.22");
			case 23: return Messages.translate("PropsBase.23");
			case 24: return Messages.translate("PropsBase.24");
			case 25: return Messages.translate("PropsBase.25");
			case 26: return Messages.translate("PropsBase.26");
			case 27: return Messages.translate("PropsBase.27");
			case 28: return Messages.translate("PropsBase.28");
			case 29: return Messages.translate("PropsBase.29");
			case 30: return Messages.translate("PropsBase.30");
			case 31: return Messages.translate("PropsBase.31");
			case 32: return Messages.translate("PropsBase.32");
			case 33: return Messages.translate("PropsBase.33");
			case 34: return Messages.translate("PropsBase.34");
			case 35: return Messages.translate("PropsBase.35");
			case 36: return Messages.translate("PropsBase.36");
			default: return Messages.translate("PropsBase.37") + type;
		}
	}

	public String getFlagText() {
		// Bit 0 of flags short-circuits to a single text; because setFlags turns 0 into 0xFF, an
		// item whose flags were set to 0 gets only this text.
		if ((flags & 1) != 0) return Messages.translate("PropsBase.38");
		String s = "";
		// Otherwise the texts for bits 2, 6, 1, 4, 3 and 5 are appended in that order, and no
		// matching bit gives an empty string.
		if (hasFlag((byte) 2)) s += Messages.translate("PropsBase.39");
		if (hasFlag((byte) 6)) s += Messages.translate("PropsBase.40");
		if (hasFlag((byte) 1)) s += Messages.translate("PropsBase.41");
		if (hasFlag((byte) 4)) s += Messages.translate("PropsBase.42");
		if (hasFlag((byte) 3)) s += Messages.translate("PropsBase.43");
		if (hasFlag((byte) 5)) s += Messages.translate("PropsBase.44");
		return s;
	}

	// ==================== 标志位 ====================

	public void setFlag(byte bit, boolean value) {
		if (value) {
			// bit is a shift count on an int, so only 0 to 31 address distinct bits; setFlag(15,
			// true) ORs in 0x8000.
			this.flagBits |= (1 << bit);
		} else {
			this.flagBits &= ~(1 << bit);
		}
	}

	public boolean isFlagSet(byte bit) {
		return (this.flagBits >>> bit & 1) != 0;
	}

	public boolean hasFlag(byte bit) {
		// Reads the byte flags, not flagBits, so it sees nothing written by setFlag.
		return ((this.flags >> bit) & 1) != 0;
	}

	// ==================== Getters ====================

	public int getKind() { return category & 0xFF; }
	public byte getType() { return this.type; }
	public int getCount() { return this.count; }
	public int getMaxCount() { return this.maxCount; }
	public short getOwnerId() { return this.ownerId; }
	public String getName() { return this.name; }
	public byte getGrade() { return this.grade; }
	public short getRequiredLevel() { return this.requiredLevel; }
	/**
	 * Masking with 0xFF reads the byte as 0 to 255, so a stored -1 returns 255; getKind treats
	 * category the same way.
	 */
	public int getSortOrder() { return sortOrder & 0xFF; }
	public byte getBindType() { return this.bindType; }
	public long getCreateTime() { return this.createTime; }
	public byte getSubType() { return this.subType; }
	/**
	 * Position is stored in the durability field, which starts at -1.
	 */
	public short getPosition() { return this.durability; }
	public short getSlot() { return this.slot; }
	public byte getRank() { return this.rank; }
	public String getDescription() { return this.description; }
	public byte getRankIndex() { return this.rank; }
	public int getRankColor() { return getColorOf(rank); }
	public String getRankName() { return getRankNameOf(rank); }
	public byte getFlags() { return this.flags; }
	public byte getReserve() { return this.reserve; }
	public long getExpireAt() { return this.expireAt; }

	// ==================== Setters ====================

	public void setCount(int v) { this.count = v; }
	public void setMaxCount(int v) { this.maxCount = v; }
	public void setOwnerId(short v) { this.ownerId = v; }
	public void setName(String v) { this.name = v; }
	public void setType(byte v) { this.type = v; }
	public void setCategory(byte v) { this.category = v; }
	public void setGrade(byte v) { this.grade = v; }
	public void setRequiredLevel(byte v) { this.requiredLevel = v; }
	public void setBindMode(byte v) { this.bindType = v; }
	public void setCreateTime(long v) { this.createTime = v; }
	public void setExpireMode(byte v) { this.expireMode = v; }
	public void setSubType(byte v) { this.subType = v; }
	public void setPosition(short v) { this.durability = v; }
	public void setSlot(short v) { this.slot = v; }
	public void setRank(byte rank) { this.rank = rank; }
	public void setRankIndex(byte v) { this.rank = v; }
	public void setDescription(String v) { this.description = v; }
	public void setFlags(byte v) {
		this.flags = (v == 0) ? (byte) 0xFF : v;
	}
	public void setReserve(byte v) { this.reserve = v; }
	public void setExpireAt(long v) {
		// Non-positive values are ignored and the previous expireAt remains. The immediate expiry
		// check runs only when expireMode is already 1, so setExpireMode must come first for a
		// past time to be flagged here; getExpireText and setRequired treat any non-zero mode as
		// absolute.
		if (v > 0) {
			this.expireAt = v;
			if (expireMode == 1) {
				long remaining = v - GameSession.getInstance().getGameTimeMillis();
				if (remaining <= 0) setFlag((byte) 15, true);
			}
		}
	}
	public void setSortOrder(byte v) { this.sortOrder = v; }

	// ==================== 复制 ====================

	public void copyTo(PropsBase target) {
		// Copies identity, count, binding, grade, slot, rank and both flag sets to target, leaving
		// createTime, expireAt, expireMode, subType, durability, sortOrder and visible as they
		// were on target.
		target.name = this.name;
		target.ownerId = this.ownerId;
		target.type = this.type;
		target.count = this.count;
		target.bindType = this.bindType;
		target.maxCount = this.maxCount;
		target.category = this.category;
		target.reserve = this.reserve;
		target.flags = this.flags;
		target.description = this.description;
		target.grade = this.grade;
		target.requiredLevel = this.requiredLevel;
		target.slot = this.slot;
		target.rank = this.rank;
		target.flagBits = this.flagBits;
		// The copied flagBits then lose bits 13, 1, 0, 12, 11, 10, 15 and 16, so the target starts
		// without the expiry marker and without the bit raised by EquipmentProps.setAttrValue.
		target.setFlag((byte) 13, false);
		target.setFlag((byte) 1, false);
		target.setFlag((byte) 0, false);
		target.setFlag((byte) 12, false);
		target.setFlag((byte) 11, false);
		target.setFlag((byte) 10, false);
		target.setFlag((byte) 15, false);
		target.setFlag((byte) 16, false);
	}
}
