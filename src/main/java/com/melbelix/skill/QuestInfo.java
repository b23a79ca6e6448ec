package com.melbelix.skill;

/**
 * Plain quest record. Nothing here ties progress to targetCount, completed to progress, or
 * minLevel to maxLevel, so callers keep them consistent. Levels are bytes, so values above 127
 * cannot be held.
 */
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

    /**
     * locked and completed are independent flags, and both are false until set.
     */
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

    public final void setDifficulty(byte in) {
        this.difficulty = in;
    }

    public final void setQuestId(int in) {
        this.questId = in;
    }

    public final void setName(String in) {
        this.name = in;
    }

    public final void setCompleted(boolean in) {
        this.completed = in;
    }

    /**
     * The array is kept by reference, so later edits by the caller also change what getRewardIds
     * returns.
     */
    public final void setRewardIds(int[] in) {
        this.rewardIds = in;
    }

    public final void setMinLevel(byte in) {
        this.minLevel = in;
    }

    public final void setTargetCount(int in) {
        this.targetCount = in;
    }

    public final void setTitle(String in) {
        this.title = in;
    }

    public final void setLocked(boolean in) {
        this.locked = in;
    }

    public final int[] getRewardIds() {
        return this.rewardIds;
    }

    public final void setMaxLevel(byte in) {
        this.maxLevel = in;
    }

    public final void setTimeLimit(int in) {
        this.timeLimit = in;
    }

    public final void setDescription(String in) {
        this.description = in;
    }

    public final void setVisible(boolean in) {
        this.visible = in;
    }

    public final boolean isCompleted() {
        return this.completed;
    }

    public final void setPhase(byte in) {
        this.phase = in;
    }

    public final void setProgress(int in) {
        this.progress = in;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final String getName() {
        return this.name;
    }

    public final void setReward(byte in) {
        this.reward = in;
    }

    public final int getTargetCount() {
        return this.targetCount;
    }

    public final void setOwnerType(byte in) {
        this.ownerType = in;
    }

    public final byte getDifficulty() {
        return this.difficulty;
    }

    public final byte getMinLevel() {
        return this.minLevel;
    }

    public final int getTimeLimit() {
        return this.timeLimit;
    }

    public final byte getMaxLevel() {
        return this.maxLevel;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getDescription() {
        return this.description;
    }

    public final byte getReward() {
        return this.reward;
    }
}
