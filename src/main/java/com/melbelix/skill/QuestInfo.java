/*
 * Plain holder for one quest entry: each setter stores its argument unchanged in one field and
 * each getter returns one field, with no validation or derived values. Many setter names match
 * neither the field nor the getter they feed, so follow the field when changing a pair.
 */
package com.melbelix.skill;

public final class QuestInfo {
    private String title;

    private int questId;

    private byte maxLevel;

    private byte difficulty;

    private byte ownerType;

    private boolean completed;

    private String name;

    private int timeLimit;

    private int[] rewardIds;

    private String description;

    private boolean locked;

    private int progress;

    private boolean visible;

    private byte phase;

    private int targetCount;

    private byte minLevel;

    private byte reward;

    public final int getQuestId() {
        return this.questId;
    }

    public final void setGrade(byte in) {
        this.difficulty = in;
    }

    /**
     * Stores questId, read back by getQuestId.
     */
    public final void setId(int in) {
        this.questId = in;
    }

    public final void setName(String in) {
        this.name = in;
    }

    /**
     * Stores completed, which isUpgradable returns.
     */
    public final void setUpgradeAvailable(boolean in) {
        this.completed = in;
    }

    /**
     * The array is kept by reference, so later edits by the caller also change what getPrerequisites
     * returns.
     */
    public final void setPrerequisites(int[] in) {
        this.rewardIds = in;
    }

    public final void setRequiredLevel(byte in) {
        this.minLevel = in;
    }

    /**
     * Stores targetCount, returned by getUpgradeValue.
     */
    public final void setUpgradeValue(int in) {
        this.targetCount = in;
    }

    /**
     * Stores title, which getEffectText returns.
     */
    public final void setUpgradeNote(String in) {
        this.title = in;
    }

    /**
     * Stores locked, so passing true here makes isLocked return true.
     */
    public final void setTradable(boolean in) {
        this.locked = in;
    }

    public final int[] getPrerequisites() {
        return this.rewardIds;
    }

    /**
     * Stores maxLevel, returned by getRequiredUnionLevel.
     */
    public final void setRequiredUnionLevel(byte in) {
        this.maxLevel = in;
    }

    /**
     * Stores timeLimit, returned by getPrice.
     */
    public final void setPrice(int in) {
        this.timeLimit = in;
    }

    public final void setDescription(String in) {
        this.description = in;
    }

    /**
     * Stores visible, returned by hasPrerequisites. It is set independently of the array given to
     * setPrerequisites, so the two can differ, for example true alongside a null array.
     */
    public final void setHasPrerequisites(boolean in) {
        this.visible = in;
    }

    public final boolean isUpgradable() {
        return this.completed;
    }

    public final void setUpgradeStage(byte in) {
        this.phase = in;
    }

    /**
     * Stores progress, returned by getCost.
     */
    public final void setCost(int in) {
        this.progress = in;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Stores reward, returned by getReward.
     */
    public final void setListType(byte in) {
        this.reward = in;
    }

    public final int getUpgradeValue() {
        return this.targetCount;
    }

    /**
     * Stores ownerType, returned by getCategory.
     */
    public final void setCategory(byte in) {
        this.ownerType = in;
    }

    public final byte getGrade() {
        return this.difficulty;
    }

    public final byte getRequiredLevel() {
        return this.minLevel;
    }

    public final int getPrice() {
        return this.timeLimit;
    }

    public final byte getRequiredUnionLevel() {
        return this.maxLevel;
    }

    public final String getEffectText() {
        return this.title;
    }

    public final String getDescription() {
        return this.description;
    }

    public final byte getCategory() {
        return this.ownerType;
    }

    public final boolean hasPrerequisites() {
        return this.visible;
    }

    public final int getCost() {
        return this.progress;
    }

    public final byte getReward() {
        return this.reward;
    }
}
