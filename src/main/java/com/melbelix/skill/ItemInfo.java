package com.melbelix.skill;

/**
 * Plain item record with no checks in its setters. price is a short, limited to -32768..32767,
 * while buyPrice is an int. setDropTable keeps the caller's array, so edits made through either
 * reference are shared.
 */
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

    public final void setQuality(byte in) {
        this.quality = in;
    }

    public final void setBuyPrice(int in) {
        this.buyPrice = in;
    }

    public final void setDescription(String in) {
        this.description = in;
    }

    public final void setIconId(short in) {
        this.iconId = in;
    }

    public final void setDropTable(short[] table) {
        this.dropTable = table;
    }

    public final short[] getDropTable() {
        return this.dropTable;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setItemName(String in) {
        this.itemName = in;
    }

    public final void setSortIndex(int in) {
        this.sortIndex = in;
    }

    public final void setPrice(short in) {
        this.price = in;
    }

    public final short getIconId() {
        return this.iconId;
    }

    public final void setStackLimit(short in) {
        this.stackLimit = in;
    }

    public final short getPrice() {
        return this.price;
    }

    public final byte getQuality() {
        return this.quality;
    }

    public final int getBuyPrice() {
        return this.buyPrice;
    }

    public final String getItemName() {
        return this.itemName;
    }

    public final int getSortIndex() {
        return this.sortIndex;
    }

    public final short getStackLimit() {
        return this.stackLimit;
    }
}
