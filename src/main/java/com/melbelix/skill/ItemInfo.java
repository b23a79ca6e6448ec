/*
 * Plain holder for one item's fields: setters store their argument unchanged and getters return
 * it, with no checks. Several names differ from the field they touch, so pair them by field.
 * setMaxLevel and getMaxLevel share iconId, setRequiredMeridians feeds getDropTable,
 * setRequiredEnergy uses sortIndex, setId feeds getPrice, setRequiredLevel feeds getStackLimit,
 * and setGrade feeds getQuality.
 */
package com.melbelix.skill;

public final class ItemInfo {
    private int buyPrice;

    private byte quality;

    private int sortIndex;

    private String itemName;

    private short[] dropTable;

    private short iconId;

    private String description;

    private short price;

    private short stackLimit;

    public final void setGrade(byte in) {
        this.quality = in;
    }

    public final void setCost(int in) {
        this.buyPrice = in;
    }

    public final void setDescription(String in) {
        this.description = in;
    }

    public final void setMaxLevel(short in) {
        this.iconId = in;
    }

    /**
     * Keeps the caller's array by reference; getDropTable returns that same array.
     */
    public final void setRequiredMeridians(short[] table) {
        this.dropTable = table;
    }

    public final short[] getDropTable() {
        return this.dropTable;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setName(String in) {
        this.itemName = in;
    }

    public final void setRequiredEnergy(int in) {
        this.sortIndex = in;
    }

    public final void setId(short in) {
        this.price = in;
    }

    public final short getMaxLevel() {
        return this.iconId;
    }

    public final void setRequiredLevel(short in) {
        this.stackLimit = in;
    }

    public final short getPrice() {
        return this.price;
    }

    public final byte getQuality() {
        return this.quality;
    }

    public final int getCost() {
        return this.buyPrice;
    }

    public final String getItemName() {
        return this.itemName;
    }

    public final int getRequiredEnergy() {
        return this.sortIndex;
    }

    public final short getStackLimit() {
        return this.stackLimit;
    }
}
