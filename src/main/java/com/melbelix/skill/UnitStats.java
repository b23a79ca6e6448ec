/*
 * Holds one skill definition in private fields set and read through accessors, plus two calls out
 * to the client. findDefinition turns a library id into an image through GameClient and
 * ResourceManager. sendPacket sends the stored skillId with a rectangle through GameClient. The
 * long flags field, set by setEffectMask, is read whole by getFlags, against a mask by hasFlag and
 * by bit index by hasBit. Many accessor names differ from their field, so pairs are matched by
 * field below.
 */
package com.melbelix.skill;

import com.melbelix.client.GameClient;
import com.alveza.engine.GameImage;
import com.alveza.resource.ResourceManager;
import com.alveza.util.Rect2;

public final class UnitStats {
    private int range;

    private short damage;

    private byte rarity;

    private byte priority;

    private int cooldown;

    private byte cost;

    private short speed;

    private int maxHp;

    private byte elementType;

    private boolean enabled;

    private byte category;

    private String subtitle;

    private int duration;

    private String iconPath;

    private byte weight;

    private byte sortOrder;

    private byte mode;

    private int defense;

    private int attack;

    private byte tier;

    private long flags;

    private String title;

    private String displayName;

    private short skillId;

    private String notes;

    private short health;

    private byte debuffType;

    private byte slot;

    private short[] upgradeCosts;

    private byte buffType;

    private String iconName;

    public byte version;

    private byte rank;

    /**
     * Uses the count GameClient reports for libraryId as the key passed to
     * ResourceManager.getImage.
     */
    public static GameImage findDefinition(byte libraryId) {
        ResourceManager resourceManager = ResourceManager.getInstance();
        return resourceManager.getImage(GameClient.getInstance().getCount(libraryId));
    }

    public final int getRange() {
        return this.range;
    }

    public final long getFlags() {
        return this.flags;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final byte getElementType() {
        return this.elementType;
    }

    /**
     * Returns category, which setMaxLevel writes.
     */
    public final byte getMaxLevel() {
        return this.category;
    }

    public final byte getRank() {
        return this.rank;
    }

    public final void setRank(byte in) {
        this.rank = in;
    }

    public final void setDefense(int in) {
        this.defense = in;
    }

    public final void setEffectMask(long in) {
        this.flags = in;
    }

    /**
     * Sends skillId as set by setSkillId; it is 0 until that setter runs.
     */
    public final void sendPacket(Rect2 rect) {
        GameClient client = GameClient.getInstance();
        client.sendRaw(rect, this.skillId);
    }

    public final void setIconName(String in) {
        this.iconName = in;
    }

    /**
     * Stores speed, which getCastTime returns.
     */
    public final void setSpeed(short in) {
        this.speed = in;
    }

    public final void setEnabled(boolean in) {
        this.enabled = in;
    }

    /**
     * Keeps the caller's array by reference; getRequiredMeridians returns that same array.
     */
    public final void setRequiredMeridians(short[] in) {
        this.upgradeCosts = in;
    }

    public final void setCost(byte in) {
        this.cost = in;
    }

    public final void setCooldown(int in) {
        this.cooldown = in;
    }

    public final void setDisplayName(String in) {
        this.displayName = in;
    }

    public final void setSkillId(short in) {
        this.skillId = in;
    }

    public final short[] getRequiredMeridians() {
        return this.upgradeCosts;
    }

    public final byte getCost() {
        return this.cost;
    }

    /**
     * Stores rarity, returned by getRequiredGrade.
     */
    public final void setRequiredGrade(byte in) {
        this.rarity = in;
    }

    /**
     * Stores attack, returned by getPower.
     */
    public final void setPower(int in) {
        this.attack = in;
    }

    /**
     * Stores notes, returned by getNotes.
     */
    public final void setFirstEnhanceDescription(String in) {
        this.notes = in;
    }

    public final void setHealth(short in) {
        this.health = in;
    }

    public final String getIconName() {
        return this.iconName;
    }

    public final void setRequiredRank(byte in) {
        this.weight = in;
    }

    public final void setMaxHp(int in) {
        this.maxHp = in;
    }

    /**
     * Stores title, returned by getTitle.
     */
    public final void setFirstEnhanceName(String in) {
        this.title = in;
    }

    public final void setDamage(short in) {
        this.damage = in;
    }

    public final int getDefense() {
        return this.defense;
    }

    public final void setPriority(byte in) {
        this.priority = in;
    }

    /**
     * Stores duration, returned by getDuration.
     */
    public final void setRequiredEnergy(int in) {
        this.duration = in;
    }

    /**
     * Stores iconPath, returned by getIconPath.
     */
    public final void setSecondEnhanceDescription(String in) {
        this.iconPath = in;
    }

    public final short getCastTime() {
        return this.speed;
    }

    /**
     * Stores tier, returned by getTier.
     */
    public final void setLevelLimit(byte in) {
        this.tier = in;
    }

    public final void setRange(int in) {
        this.range = in;
    }

    /**
     * Stores subtitle, returned by getSubtitle.
     */
    public final void setSecondEnhanceName(String in) {
        this.subtitle = in;
    }

    /**
     * Returns skillId, the same value sendPacket sends.
     */
    public final short getIconId() {
        return this.skillId;
    }

    public final void setSlot(byte in) {
        this.slot = in;
    }

    /**
     * The int mask is sign-extended to long before the AND. A nonnegative mask therefore tests
     * only the low 32 bits, while a negative one also tests the upper 32. For example, 0x4 checks
     * bit 2 and -1 checks all 64 bits; the result is true if any tested bit is set.
     */
    public final boolean hasFlag(int in) {
        return (this.flags & in) != 0L;
    }

    public final byte getRequiredGrade() {
        return this.rarity;
    }

    /**
     * Stores buffType, returned by getBuffType.
     */
    public final void setFirstEnhanceState(byte in) {
        this.buffType = in;
    }

    public final byte getPriority() {
        return this.priority;
    }

    /**
     * Stores debuffType, returned by getDebuffType.
     */
    public final void setSecondEnhanceState(byte in) {
        this.debuffType = in;
    }

    public final int getCooldown() {
        return this.cooldown;
    }

    public final void setSortOrder(byte in) {
        this.sortOrder = in;
    }

    public final short getHealth() {
        return this.health;
    }

    /**
     * Stores mode, returned by getMode.
     */
    public final void setSecondEnhanceUnlocked(byte in) {
        this.mode = in;
    }

    public final int getPower() {
        return this.attack;
    }

    // Tests the flag bit at the given bit index.
    public final boolean hasBit(byte in) {
        // Java uses only the low six bits of a long shift count, so index 64 tests bit 0 and a
        // negative byte such as -1 tests bit 63.
        return (this.flags & 1L << in) != 0L;
    }

    public final int getMaxHp() {
        return this.maxHp;
    }

    public final short getDamage() {
        return this.damage;
    }

    public final void setElementType(byte in) {
        this.elementType = in;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final void setMaxLevel(byte in) {
        this.category = in;
    }

    public final byte getTier() {
        return this.tier;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final byte getSlot() {
        return this.slot;
    }

    public final byte getBuffType() {
        return this.buffType;
    }

    public final byte getDebuffType() {
        return this.debuffType;
    }

    public final String getNotes() {
        return this.notes;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getIconPath() {
        return this.iconPath;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final byte getSortOrder() {
        return this.sortOrder;
    }

    public final byte getMode() {
        return this.mode;
    }
}
