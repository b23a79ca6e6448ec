package com.alveza.message;

import com.alveza.util.ArrayBackedList;
import com.alveza.util.PooledByteBuffer;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskQueue;

import java.io.IOException;
import java.text.MessageFormat;

public final class Message2 extends StateHolder {
    public static final byte TYPE_INT = 1;
    public static final byte TYPE_SHORT = 2;
    public static final byte TYPE_BYTE = 3;
    public static final byte TYPE_LONG = 4;
    public static final byte TYPE_BOOLEAN = 5;
    public static final byte TYPE_BYTEARRAY = 6;
    public static final byte TYPE_STRING = 7;
    public static final byte[] magic = {84, 69};
    public static short sequence = 0;
    public PooledByteBuffer buffer;
    public int pending;
    public byte[] data;
    private boolean blocked;
    public byte type;
    public int msgId;
    private boolean readMode;
    public byte[] headerExtra;
    public short position;
    public boolean autoRelease;
    private byte[] scratch;
    public ArrayBackedList buffers;
    NetManager2 factory;
    public boolean writable;

    public Message2(byte type, int msgId, NetManager2 manager) {
        this(manager);
        this.type = type;
        this.msgId = msgId;
    }

    public Message2(NetManager2 manager) {
        readMode = false;
        headerExtra = new byte[3];
        position = 0;
        autoRelease = true;
        priority = 0;
        scratch = new byte[8];
        buffers = new ArrayBackedList();
        factory = manager;
        writable = manager.isAutoReconnect();
    }

    private void checkType(byte expected) {
        String typeName;

        if (data != null) {
            String message;
            if (position >= data.length) {
                Object[] os = new Object[3];
                int msgId = this.msgId;
                os[0] = new Integer(msgId);
                short position = this.position;
                os[1] = new Short(position);
                int length = data.length;
                os[2] = new Integer(length);
                message = MessageFormat.format("\u6d88\u606f[{0}]\u6ca1\u6709\u66f4\u591a\u7684\u8bb0\u5f55\u53ef\u8bfb\u53d6\u3002{1}/{2}", os);
                throw new RuntimeException(message);
            } else if (data[position] != expected) {
                Object[] os = new Object[1];
                byte actual = data[position];
                switch (actual) {
                    case 1:
                        typeName = "int";
                        break;
                    case 2:
                        typeName = "short";
                        break;
                    case 3:
                        typeName = "byte";
                        break;
                    case 4:
                        typeName = "long";
                        break;
                    case 5:
                        typeName = "boolean";
                        break;
                    case 6:
                        typeName = "byte[]";
                        break;
                    case 7:
                        typeName = "string";
                        break;
                    default:
                        typeName = new StringBuffer("unkown:").append(actual).toString();
                        break;
                }
                os[0] = typeName;
                message = MessageFormat.format("\u63a5\u4e0b\u6765\u5e94\u8be5\u8bfb\u53d6\u7c7b\u578b\u4e3a\uff1a{0}", os);
                throw new RuntimeException(message);
            }
            position++;
        }
    }

    private void writeRawBytes(byte[] bytes, int length) {
        int count = length + 0;
        for (int index = 0; index < count; index++) {
            writeRaw(bytes[index]);
        }
    }

    private void appendByte(byte value) {
        if (writable) {
            int newLen = position + 1;
            if (data == null) {
                newLen += 5;
                data = new byte[newLen];
            } else if (data.length <= newLen) {
                newLen += 5;
                byte[] grown = new byte[newLen];
                System.arraycopy(data, 0, grown, 0, data.length);
                data = grown;
            }
            data[position++] = value;
        }
    }

    private void readBytes(byte[] bytes, int offset, int length) {
        int end = offset + length;
        for (; offset < end; offset++) {
            bytes[offset] = readRawByte();
        }
    }

    private void writeRaw(int value) {
        if (readMode) {
            throw new IllegalStateException("\u4e0d\u80fd\u5728\u8bfb\u53d6\u6a21\u5f0f\u4e0b\u5199\u5165\u6d88\u606f");
        }
        PooledByteBuffer newBuffer;
        if (buffer == null || buffer.isExhausted()) {
            newBuffer = factory.buffer.slice(100);
            buffers.addLast(newBuffer);
            buffer = newBuffer;
        }
        buffer.writeByte(value);
    }

    private byte readRawByte() {
        while (true) {
            blocked = true;
            if (!readMode) {
                throw new IllegalStateException("\u4e0d\u80fd\u518d\u5199\u5165\u6a21\u5f0f\u4e0b\u8bfb\u53d6\u6d88\u606f");
            }
            int value = buffer.readUnsignedByte();
            if (value != -1) {
                return (byte) value;
            }
            int next = buffers.indexOf(buffer) + 1;
            if (next >= buffers.size()) {
                throw new RuntimeException("\u6d88\u606f\u5df2\u7ecf\u6ca1\u6709\u66f4\u591a\u7684\u6570\u636e\u4f9b\u8bfb\u53d6\u4e86\u3002");
            }
            buffer = (PooledByteBuffer) buffers.get(next);
        }
    }

    private short readRawShort() {
        readBytes(scratch, 0, 2);
        return (short) (((scratch[0] & 0xff) << 8) + ((scratch[1] & 0xff) << 0));
    }

    public final int writeString(String s) {
        appendByte(TYPE_STRING);
        int length = s.length();
        int index = 0;
        int encodedLength = 0;
        while (index < length) {
            char charAt = s.charAt(index);
            index++;
            encodedLength = charAt > '\u0000' && charAt <= '\u007f' ? encodedLength + 1 : charAt > '\u07ff' ? encodedLength + 3 : encodedLength + 2;
        }
        if (encodedLength > 65535) {
            throw new RuntimeException(new StringBuffer("encoded string too long: ").append(encodedLength).append(" bytes").toString());
        }
        byte[] bytes = new byte[encodedLength + 2];
        int idx;
        bytes[0] = (byte) (encodedLength >>> 8 & 0xff);
        bytes[1] = (byte) (encodedLength >>> 0 & 0xff);
        int index2 = 0;
        idx = 2;
        while (index2 < length) {
            char charAt = s.charAt(index2);
            if (charAt <= '\u0000' || charAt > '\u007f') {
                break;
            }
            bytes[idx] = (byte) charAt;
            index2++;
            idx++;
        }
        int idx1;
        while (index2 < length) {
            char charAt = s.charAt(index2);
            if (charAt > '\u0000' && charAt <= '\u007f') {
                idx1 = idx + 1;
                bytes[idx] = (byte) charAt;
            } else if (charAt > '\u07ff') {
                int idx2 = idx + 1;
                bytes[idx] = (byte) (charAt >> 12 & 0xf | 0xe0);
                int idx3 = idx2 + 1;
                bytes[idx2] = (byte) (charAt >> 6 & 0x3f | 0x80);
                idx1 = idx3 + 1;
                bytes[idx3] = (byte) (charAt >> 0 & 0x3f | 0x80);
            } else {
                int idx2 = idx + 1;
                bytes[idx] = (byte) (charAt >> 6 & 0x1f | 0xc0);
                idx1 = idx2 + 1;
                bytes[idx2] = (byte) (charAt >> 0 & 0x3f | 0x80);
            }
            index2++;
            idx = idx1;
        }
        writeRawBytes(bytes, encodedLength + 2);
        return encodedLength + 2;
    }

    public final Message2 copy() {
        Message2 copy = new Message2(factory);
        copy.msgId = msgId;
        if (data != null) {
            copy.data = new byte[data.length];
            System.arraycopy(data, 0, copy.data, 0, data.length);
            copy.position = position;
        } else {
            copy.data = null;
            copy.position = 0;
        }
        copy.writeBlob(toBytes());
        return copy;
    }

    public final void setMsgId(int msgId) {
        if (msgId < 1001) {
            throw new IllegalArgumentException(MessageFormat.format("\u6d88\u606fID\u9519\u8bef\uff0cid\u5fc5\u987b\u5927\u4e8e\u7b49\u4e8e{0}", new Integer[]{new Integer(1001)}));
        } else this.msgId = msgId;
    }

    public final void writeLong(long value) {
        appendByte(TYPE_LONG);
        scratch[0] = (byte) (value >>> 56);
        scratch[1] = (byte) (value >>> 48);
        scratch[2] = (byte) (value >>> 40);
        scratch[3] = (byte) (value >>> 32);
        scratch[4] = (byte) (value >>> 24);
        scratch[5] = (byte) (value >>> 16);
        scratch[6] = (byte) (value >>> 8);
        scratch[7] = (byte) (value >>> 0);
        writeRawBytes(scratch, 8);
    }

    public final void setBuffer(PooledByteBuffer buf) {
        if (buf == null) {
            throw new RuntimeException("buffer = null");
        } else {
            release();
            switchToRead();
            buffers.addLast(buf);
            buffer = buf;
        }
    }

    public final void writeBoolean(boolean value) {
        appendByte(TYPE_BOOLEAN);
        writeRaw(value ? 1 : 0);
    }

    public final void writeBlob(byte[] bytes) {
        PooledByteBuffer blob = factory.receivePacket(bytes.length);
        System.arraycopy(bytes, 0, blob.getData(), blob.getStart(), bytes.length);
        blob.setMark(blob.getStart() + bytes.length);
        setBuffer(blob);
    }

    public final void writeByteArray(byte[] bytes, int offset, int length) {
        checkType((byte) 6);
        readBytes(bytes, offset, length);
    }

    @Override
    public final boolean execute(StateHolder state) {
        factory.sendMessage(this);
        if (autoRelease) {
            release();
        }
        return false;
    }

    public final void switchToRead() {
        blocked = false;
        if (!readMode) {
            readMode = true;
            if (buffers.isEmpty()) {
                buffer = null;
            } else {
                buffer = (PooledByteBuffer) buffers.get(0);
            }

            int count = buffers.size();

            for (int index = 0; index < count; index++) {
                ((PooledByteBuffer) buffers.get(index)).flip();
            }

            position = 0;
        }
    }

    public final void writeByte(int value) {
        appendByte(TYPE_BYTE);
        writeRaw(value);
    }

    public final void writeShort(int value) {
        appendByte(TYPE_SHORT);
        writeRaw(value >>> 8 & 0xff);
        writeRaw(value >>> 0 & 0xff);
    }

    public final boolean isBlocked() {
        return blocked;
    }

    public final void writeInt(int value) {
        appendByte(TYPE_INT);
        writeRaw(value >>> 24 & 0xff);
        writeRaw(value >>> 16 & 0xff);
        writeRaw(value >>> 8 & 0xff);
        writeRaw(value >>> 0 & 0xff);
    }

    public final int getMsgId() {
        return msgId;
    }

    public final byte readByte() {
        checkType(TYPE_BYTE);
        return readRawByte();
    }

    public final boolean readBoolean() {
        checkType(TYPE_BOOLEAN);
        return readRawByte() != 0;
    }

    public final short readShort() {
        checkType(TYPE_SHORT);
        return readRawShort();
    }

    public final int readInt() {
        checkType(TYPE_INT);
        readBytes(scratch, 0, 4);
        return ((scratch[0] & 0xff) << 24) + ((scratch[1] & 0xff) << 16) + ((scratch[2] & 0xff) << 8) + ((scratch[3] & 0xff) << 0);
    }

    public final long readLong() {
        checkType(TYPE_LONG);
        readBytes(scratch, 0, 8);
        return ((long) scratch[0] << 56) + ((long) (scratch[1] & 0xff) << 48) + ((long) (scratch[2] & 0xff) << 40) + ((long) (scratch[3] & 0xff) << 32) + ((long) (scratch[4] & 0xff) << 24) + ((long) ((scratch[5] & 0xff) << 16)) + ((long) ((scratch[6] & 0xff) << 8)) + ((long) ((scratch[7] & 0xff) << 0));
    }

    public final String readString() {
        checkType(TYPE_STRING);
        int length = readRawShort();
        if (length < 0) length += 65536;
        final byte[] bytes = new byte[length];
        final char[] cs = new char[length];
        readBytes(bytes, 0, bytes.length);
        int byteIndex = 0, charCount = 0, c, byte2, byte3;
        while (byteIndex < length) {
            c = bytes[byteIndex] & 0xff;
            if (c > 127) break;
            byteIndex++;
            cs[charCount++] = (char) c;
        }

        while (byteIndex < length) {
            c = bytes[byteIndex] & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx */
                    byteIndex++;
                    cs[charCount++] = (char) c;
                    break;
                case 12:
                case 13:
                    /* 110x xxxx 10xx xxxx */
                    byteIndex += 2;
                    if (byteIndex > length) {
                        throw new RuntimeException("malformed input: partial character at end");
                    }
                    byte2 = bytes[byteIndex - 1];
                    if ((byte2 & 0xC0) != 0x80) {
                        throw new RuntimeException(new StringBuffer("malformed input around byte ").append(byteIndex).toString());
                    }
                    cs[charCount++] = (char) (((c & 0x1F) << 6) | (byte2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    byteIndex += 3;
                    if (byteIndex > length) {
                        throw new RuntimeException("malformed input: partial character at end");
                    }
                    byte2 = bytes[byteIndex - 2];
                    byte3 = bytes[byteIndex - 1];
                    if (((byte2 & 0xC0) != 0x80) || ((byte3 & 0xC0) != 0x80)) {
                        throw new RuntimeException(new StringBuffer("malformed input around byte ").append((byteIndex - 1)).toString());
                    }
                    cs[charCount++] = (char) (((c & 0x0F) << 12) | ((byte2 & 0x3F) << 6) | ((byte3 & 0x3F) << 0));
                    break;
                default:
                    /* 10xx xxxx, 1111 xxxx */
                    throw new RuntimeException(new StringBuffer("malformed input around byte ").append(byteIndex).toString());
            }
        }
        // The number of chars produced may be less than length
        return new String(cs, 0, charCount);
    }

    public final void detach() {
        execute((StateHolder) null);
    }

    public final void enqueue() {
        TaskQueue.getIoQueue().submit(this);
    }

    public final byte[] toBytes() {
        int index = 0;
        int count = buffers.size();
        int total = 0;
        for (int i = 0; i < count; i++) {
            total += ((PooledByteBuffer) buffers.get(i)).available();
        }
        byte[] buffer = new byte[total];
        int offset = 0;
        for (; index < count; index++) {
            PooledByteBuffer part = (PooledByteBuffer) buffers.get(index);
            int len = part.available();
            part.copyTo(buffer, offset);
            offset += len;
        }
        return buffer;
    }

    public final void release() {
        int count = buffers.size();
        for (int index = 0; index < count; index++) {
            ((PooledByteBuffer) buffers.get(index)).dispose();
        }
        buffers.clear();
        buffer = null;
    }

    @Override
    public final String toString() {
        return new StringBuffer(String.valueOf(super.toString())).append("[msgid=").append(msgId).append("]").toString();
    }
}
