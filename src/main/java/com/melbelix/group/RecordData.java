package com.melbelix.group;

/**
 * Plain holder of one record's fields. No setter validates or derives anything.
 */
public final class RecordData {

    /**
     * type, level, quality, status and mode are signed bytes. Values above 127 wrap to negatives,
     * e.g. 200 is stored as -56.
     */
    private byte type;

    /**
     * 唯一标识
     */
    private long id;

    private String name;

    private byte level;

    private byte quality;

    private int index;

    private byte status;

    private byte mode;

    /**
     * columns, rows, size and count are stored independently. Nothing here keeps size equal to
     * columns × rows or checks count against either.
     */
    private int columns;

    private int rows;

    private int size;

    private int count;

    private int step;

    /**
     * @return the type
     */
    public final byte getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public final void setType(byte type) {
        this.type = type;
    }

    /**
     * @param index
     */
    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * @param id the id to set
     */
    public final void setId(long id) {
        this.id = id;
    }

    /**
     * @param name the name to set
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * @return the columns
     */
    public final int getColumns() {
        return columns;
    }

    /**
     * @param mode the mode to set
     */
    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * @param columns the columns to set
     */
    public final void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * @return the count
     */
    public final int getCount() {
        return count;
    }

    /**
     * @param status the status to set
     */
    public final void setStatus(byte status) {
        this.status = status;
    }

    /**
     * @param count the count to set
     */
    public final void setCount(int count) {
        this.count = count;
    }

    /**
     * @return the id
     */
    public final long getId() {
        return id;
    }

    /**
     * @param level the level to set
     */
    public final void setLevel(byte level) {
        this.level = level;
    }

    /**
     * @param step the step to set
     */
    public final void setStep(int step) {
        this.step = step;
    }

    /**
     * @return the mode
     */
    public final byte getMode() {
        return mode;
    }

    /**
     * @param quality the quality to set
     */
    public final void setQuality(byte quality) {
        this.quality = quality;
    }

    /**
     * @param rows the rows to set
     */
    public final void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * @return the status
     */
    public final byte getStatus() {
        return status;
    }

    /**
     * @param size the size to set
     */
    public final void setSize(int size) {
        this.size = size;
    }

    /**
     * @return the level
     */
    public final byte getLevel() {
        return level;
    }

    /**
     * @return the rows
     */
    public final int getRows() {
        return rows;
    }

    /**
     * @return the size
     */
    public final int getSize() {
        return size;
    }

    /**
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * @return the quality
     */
    public final byte getQuality() {
        return quality;
    }
}
