/*
 * Wraps a resource stream and checks its first five bytes against a fixed marker. If they match,
 * the marker is consumed and each read() returns source bytes while dropping one byte at ever
 * wider gaps. Otherwise the bytes already read are replayed first and the rest of the stream
 * passes through unchanged. Only the single-byte read() is overridden, so InputStream's bulk reads
 * go through the same logic.
 */
package com.alveza.resource;

import java.io.IOException;
import java.io.InputStream;

/**
 * 资源输入流，有头部标记时按递增间隔跳过字节读取
 */
final class HeaderInputStream extends InputStream {

    private static byte[] header = new byte[]{94, 46, 94, 58, 123};
    /**
     * 是否先返回预读的字节（无头部标记时）
     */
    private boolean usePrefix;
    /**
     * 读取计数
     */
    int position = 0;
    /**
     * Gap counter for the marker case; it grows by one each time a byte is dropped.
     */
    int skipInterval = 1;
    /**
     * 原始输入流
     */
    InputStream source;
    /**
     * 预读的字节
     */
    private byte[] prefix;

    public HeaderInputStream(InputStream stream) {
        byte[] bytes;
        this.source = stream;
        this.position = 0;
        this.skipInterval = 1;
        int total = 0;
        int current;
        try {
            bytes = new byte[HeaderInputStream.header.length];
            do {
                // read may return fewer bytes than asked for, so this loops until the marker
                // length is filled or the stream ends.
                current = stream.read(bytes, total, bytes.length - total);
                if (current == -1) {
                    break;
                }
                total += current;
            } while (total < bytes.length);
            // 读到完整的头部标记
            if (current != -1 && HeaderInputStream.arraysEqual(bytes, HeaderInputStream.header)) {
                this.usePrefix = false;
                bytes = null;
            } else {
                this.usePrefix = true;
                // The stream is shorter than the marker, so only the bytes actually read are kept,
                // for example 3 of 5.
                if (current == -1) {
                    byte[] buffer = new byte[total];
                    System.arraycopy(bytes, 0, buffer, 0, total);
                    bytes = buffer;
                }
            }
            this.position = 0;
            this.prefix = bytes;
        } catch (IOException e) {
            // On failure the constructor returns with usePrefix false and no prefix.
            e.printStackTrace();
            return;
        }
    }

    private static boolean arraysEqual(byte[] b1, byte[] b2) {
        if (b1.length == b2.length) {
            for (int i = 0; i < b2.length; i++) {
                if (b1[i] != b2[i]) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public final int available() throws IOException {
        // Reports the source's count, which leaves out replayed prefix bytes and includes bytes
        // that will be dropped.
        return source.available();
    }

    @Override
    public final void close() throws IOException {
        source.close();
    }

    @Override
    public final int read() throws IOException {
        int value;
        if (usePrefix) { // 没有头部标记，先返回预读的字节
            if (position < prefix.length) {
                // Masked to 0..255 so that a byte value of -1 is not mistaken for end of stream.
                value = prefix[this.position++] & 0xFF;
            } else {
                value = source.read();
            }
        } else { // 有头部标记，按递增间隔跳过字节
            this.position++;
            // 读取一个数据
            value = source.read();
            if (value == -1) { // -1表示读取完毕
                value = -1;
            } else if (this.position % this.skipInterval == 0) {
                value = source.read(); // 跳过当前字节
                this.skipInterval++;
                this.position = 0;
            }
        }
        return value;
    }

    @Override
    public final String toString() {
        return "";
    }
}
