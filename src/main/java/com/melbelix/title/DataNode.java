/*
 * Holds one node's data in fields set and read through accessors, with a children array of further
 * DataNode objects so nodes can form a tree. The class computes nothing from its fields. It does
 * not derive size, count or checksum from the payload or children, and it does not check kind
 * against the three KIND constants.
 */
package com.melbelix.title;

public final class DataNode {
    private int depth;

    public static byte KIND_PRIMARY = 2;

    /**
     * Package-private, like children, so classes in com.melbelix.title can read and write it without
     * the accessors.
     */
    short width;

    private long size;

    private short sequence;

    private int count;

    private boolean compressed;

    private String text;

    public static byte KIND_SECONDARY = 1;

    private byte[] payload;

    private boolean ready;

    private byte priority;

    private int checksum;

    /**
     * Package-private and held by reference, so setChildren and getChildren share the caller's
     * array and editing it changes this node's children.
     */
    DataNode[] children;

    private boolean visible;

    private String label;

    private int[] indices;

    private long timestamp;

    private boolean dirty;

    public static byte KIND_TERTIARY = 3;

    private byte kind;

    /**
     * Accepts any byte; nothing here limits it to KIND_PRIMARY, KIND_SECONDARY or KIND_TERTIARY.
     */
    public final void setKind(byte in) {
        this.kind = in;
    }

    public final void setDepth(int in) {
        this.depth = in;
    }

    public final void setTimestamp(long in) {
        this.timestamp = in;
    }

    public final void setLabel(String in) {
        this.label = in;
    }

    /**
     * Writes the same field that classes in this package may also set directly, so getWidth
     * reflects whichever path wrote last.
     */
    public final void setWidth(short in) {
        this.width = in;
    }

    public final void setVisible(boolean in) {
        this.visible = in;
    }

    /**
     * Keeps the caller's array by reference; getPayload returns that same array.
     */
    public final void setPayload(byte[] in) {
        this.payload = in;
    }

    /**
     * Keeps the caller's array by reference; getIndices returns that same array.
     */
    public final void setIndices(int[] in) {
        this.indices = in;
    }

    public final void setChildren(DataNode[] in) {
        this.children = in;
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * One-way: nothing in this class sets ready back to false, so once marked a node stays ready.
     */
    public final void markReady() {
        this.ready = true;
    }

    public final void setPriority(byte in) {
        this.priority = in;
    }

    public final void setCount(int in) {
        this.count = in;
    }

    public final void setSize(long in) {
        this.size = in;
    }

    public final void setText(String in) {
        this.text = in;
    }

    public final void setSequence(short in) {
        this.sequence = in;
    }

    public final void setDirty(boolean in) {
        this.dirty = in;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setChecksum(int in) {
        this.checksum = in;
    }

    public final void setCompressed(boolean in) {
        this.compressed = in;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final String getText() {
        return this.text;
    }

    public final long getSize() {
        return this.size;
    }

    public final byte getKind() {
        return this.kind;
    }

    public final byte[] getPayload() {
        return this.payload;
    }

    public final int[] getIndices() {
        return this.indices;
    }

    public final DataNode[] getChildren() {
        return this.children;
    }

    public final short getWidth() {
        return this.width;
    }

    public final int getDepth() {
        return this.depth;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getChecksum() {
        return this.checksum;
    }

    public final boolean isCompressed() {
        return this.compressed;
    }

    public final short getSequence() {
        return this.sequence;
    }
}
