/*
 * Manages one byte array from which slice hands out sub-buffers that share the parent's array,
 * each with its own region, write position and read mark. The parent keeps the slices it handed
 * out in freeList, in region order. slice puts each request in the first gap that fits and falls
 * back to a separate buffer when none does. dispose on a slice removes it from that list so its
 * region can be reused. writeByte fills from start, flip records the written end as mark and
 * rewinds, and the read methods decode big-endian values up to mark.
 */
package com.alveza.util;

import com.alveza.messages.Messages;

import java.io.EOFException;
import java.io.UTFDataFormatException;
import java.text.MessageFormat;

/**
 * <code>PooledByteBuffer</code>表示一个字节缓冲对象池,存放一定数量的连续字节
 *
 */
public final class PooledByteBuffer {
    private byte[] data;
    /**
     * start, limit and position are absolute indexes into data: a slice over parent bytes 30 to 49
     * has start 30 and limit 50.
     */
    private int start;
    private int limit;
    private int position;
    /**
     * Absolute end of readable data, set by flip.
     */
    private int mark;
    private ArrayBackedList freeList;
    /**
     * Null for a root buffer, including the standalone buffers slice returns when the pool has no
     * room.
     */
    private PooledByteBuffer parent;

    public PooledByteBuffer(int capacity) {
        this.init(new byte[capacity], 0, capacity);
    }

    /**
     * size is the absolute end index and becomes limit.
     */
    private PooledByteBuffer(final PooledByteBuffer parent, final int start,
                    final int size) {
        this.init(parent.data, start, size);
        this.parent = parent;
    }

    /**
     * 释放缓冲对象
     */
    private synchronized void release(final PooledByteBuffer buffer) {
        // Removing the slice frees its region for later slice calls; this method and slice share
        // the parent's lock.
        this.freeList.remove(buffer);
    }

    private void init(final byte[] buffer, final int start, final int limit) {
        this.data = buffer;
        this.start = start;
        this.limit = limit;
        this.freeList = new ArrayBackedList(1);
        this.position = start;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final void setMark(final int marked) {
        this.mark = marked;
    }

    public final void appendFrom(final PooledByteBuffer seg) {
        // Copies seg's bytes from seg.start up to seg.position to this.start and advances position
        // by that count. The count is checked against this whole region, so 10 written bytes into
        // a region of 8 throws.
        if ((seg.position - seg.start) > (this.limit - this.start)) {
            throw new IllegalStateException(MessageFormat
                            .format(Messages
                                            .translate("UEByteArrayBuffer.0"), //$NON-NLS-1$
                                            new Integer(
                                                            seg.position
                                                                            - seg.start)));
        }
        this.position += seg.position - seg.start;
        System.arraycopy(seg.data, seg.start, this.data, this.start,
                        seg.position - seg.start);
    }

    public final void copyTo(final byte[] dest, final int offset) {
        // With dest length 16, offset 10 and 8 bytes available, 6 bytes are copied; position does
        // not move.
        int len = this.available();
        len = (dest.length - offset) < len ? dest.length - offset : len;
        System.arraycopy(this.data, this.start, dest, offset, len);
    }

    public final void readBytes(final byte[] dest, final int destStart,
                    final int length) {
        System.arraycopy(this.data, this.position, dest, destStart, length);
        this.position += length;
    }

    public final int getMark() {
        return this.mark;
    }

    public final void writeByte(final int v) {
        // With limit 50, a byte still fits at position 49, and the next write throws.
        if ((this.position + 1) > this.limit) {
            throw new RuntimeException(MessageFormat.format(Messages
                            .translate("UEByteArrayBuffer.1"), //$NON-NLS-1$
                            new Integer(this.limit - this.start)));
        }
        this.data[this.position++] = (byte) v;
    }

    public final void setPosition(final int position) {
        this.position = position;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final int getStart() {
        return this.start;
    }

    public final synchronized PooledByteBuffer slice(final int byteCount) {
        PooledByteBuffer buffer;

        // A request larger than this whole region gets its own array and is never recorded in
        // freeList.
        if (byteCount > (this.limit - this.start)) {
            if (Logger.instance.isDebugEnabled()) {
                Logger.instance.debug("新建临时缓存大小:").debug(byteCount).newLine();
            }
            buffer = new PooledByteBuffer(byteCount);
        } else {
            if (!this.freeList.isEmpty()) {
                final int size = this.freeList.size();
                // First fit: pos is the end of the previous slice, so buffer.start - pos is the
                // gap before each slice. For a region 0..100 holding [0,30) and [50,70), a request
                // of 20 fits the gap 30..50, and [30,50) is inserted at index 1 to keep the order.
                int pos = this.start;

                for (int i = 0; i < size; ++i) {
                    buffer = (PooledByteBuffer) this.freeList.get(i);
                    if ((buffer.start - pos) >= byteCount) {
                        buffer = new PooledByteBuffer(this, pos, pos + byteCount);
                        this.freeList.insert(i, buffer);
                        return buffer;
                    }
                    pos = buffer.limit;
                }

                // Only the tail after the last slice is left: in that example a request of 25 gets
                // [70,95), and 40 gets a standalone buffer.
                buffer = (PooledByteBuffer) this.freeList.get(size - 1);
                if ((this.limit - buffer.limit) < byteCount) {
                    if (Logger.instance.isDebugEnabled()) {
                        Logger.instance.debug("新建临时缓存大小:").debug(byteCount).newLine();
                    }
                    return new PooledByteBuffer(byteCount);
                }

                buffer = new PooledByteBuffer(this, buffer.limit, buffer.limit
                                + byteCount);
                this.freeList.addLast(buffer);
            } else {
                buffer = new PooledByteBuffer(this, this.start, this.start
                                + byteCount);
                this.freeList.addLast(buffer);
            }
        }

        return buffer;
    }

    public final void flip() {
        this.mark = this.position;
        this.position = this.start;
    }

    public final int readUnsignedByte() {
        // At mark it returns -1 without advancing; the multi-byte readers OR the bytes and test
        // the sign to detect this.
        return this.position < this.mark ? (this.data[this.position++] & 0xFF)
                        : -1;
    }

    /**
     * Reads a two-byte big-endian length and then that many bytes in the modified UTF-8 form of
     * DataOutput.writeUTF.
     */
    public final String readUTF() throws EOFException, UTFDataFormatException {
        int c1 = this.readUnsignedByte();
        final int c2 = this.readUnsignedByte();

        if ((c1 | c2) < 0) {
            throw new EOFException();
        }

        final int utfLen = (c1 << 8) + (c2 << 0);

        final byte[] bytearr = new byte[utfLen];
        final char[] chararr = new char[utfLen];

        for (int i = 0; i < chararr.length; ++i) {
            // A byte past mark comes back as -1 and is stored as 0xFF, whose top nibble 15 makes
            // the decoder throw UTFDataFormatException.
            bytearr[i] = (byte) this.readUnsignedByte();
        }

        int count = 0;
        int char2;
        int char3;
        int chararr_count = 0;

        while (count < utfLen) {
            c1 = bytearr[count] & 0xff;
            if (c1 > 127) {
                break;
            }
            ++count;
            chararr[chararr_count++] = (char) c1;
        }

        while (count < utfLen) {
            c1 = bytearr[count] & 0xff;
            switch (c1 >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx */
                    ++count;
                    chararr[chararr_count++] = (char) c1;
                    break;
                case 12:
                case 13:
                    /* 110x xxxx 10xx xxxx */
                    count += 2;
                    if (count > utfLen) {
                        throw new UTFDataFormatException("malformed input: partial character at end"); //$NON-NLS-1$
                    }
                    char2 = bytearr[count - 1];
                    if ((char2 & 0xC0) != 0x80) {
                        throw new UTFDataFormatException(
                                        "malformed input around byte " + count); //$NON-NLS-1$
                    }
                    // For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                    chararr[chararr_count++] = (char) (((c1 & 0x1F) << 6) | (char2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    count += 3;
                    if (count > utfLen) {
                        throw new UTFDataFormatException("malformed input: partial character at end"); //$NON-NLS-1$
                    }
                    char2 = bytearr[count - 2];
                    char3 = bytearr[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
                        throw new UTFDataFormatException(
                                        "malformed input around byte " + (count - 1)); //$NON-NLS-1$
                    }
                    chararr[chararr_count++] = (char) (((c1 & 0x0F) << 12)
                                    | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
                    break;
                default:
                    /* 10xx xxxx, 1111 xxxx */
                    throw new UTFDataFormatException(
                                    "malformed input around byte " + count); //$NON-NLS-1$
            }
        }

        return new String(chararr, 0, chararr_count);

    }

    public final short readShort() throws EOFException {
        final int c1 = this.readUnsignedByte();
        final int c2 = this.readUnsignedByte();

        if ((c1 | c2) < 0) {
            throw new EOFException();
        }

        // 0x01 0x02 gives 258, and 0xFF 0xFE wraps to -2.
        return (short) ((c1 << 8) + (c2 << 0));
    }

    public final int readInt() throws EOFException {

        final int c1 = this.readUnsignedByte();
        final int c2 = this.readUnsignedByte();
        final int c3 = this.readUnsignedByte();
        final int c4 = this.readUnsignedByte();

        if ((c1 | c2 | c3 | c4) < 0) {
            throw new EOFException();
        }

        return (c1 << 24) + (c2 << 16) + (c3 << 8) + (c4 << 0);

    }

    public final boolean isExhausted() {
        // Compares position with limit, not mark, so it reports a full region rather than the end
        // of the data.
        return this.position >= this.limit;
    }

    public final void dispose() {
        if (this.parent == null) {
            // A root copies the list first, because each slice's dispose calls release, which
            // removes it from freeList while the loop runs.
            final Object[] objects = this.freeList.toArray();

            for (int i = 0; i < objects.length; ++i) {
                ((PooledByteBuffer) objects[i]).dispose();
            }

            this.data = null;
        } else {
            this.parent.release(this);
            this.parent = null;
        }
    }

    public final int available() {
        // The number of bytes written before flip.
        return this.mark - this.start;
    }
}
