/*
 * Checks that HeaderInputStream passes unmarked streams through unchanged and strips the 5-byte
 * marker and a growing pattern of dropped bytes from marked ones.
 */
package com.alveza.resource;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** Every resource stream (images, maps, animations) is read through HeaderInputStream. */
public class HeaderInputStreamTest {

    /**
     * Reads one byte at a time until -1, so only the single-byte read() is exercised.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void plainStreamsPassThroughUnchangedEvenWhenShorterThanTheMarker() throws IOException {
        byte[] data = { 1, 2, 3, 4, 5, 6, 7 };
        assertArrayEquals(data, readAll(new HeaderInputStream(new ByteArrayInputStream(data))));
        // These two bytes match the start of the marker, but the stream ends there and is still
        // returned whole.
        byte[] shortData = { 94, 46 };
        assertArrayEquals(shortData, readAll(new HeaderInputStream(new ByteArrayInputStream(shortData))));
    }

    @Test
    public void markedStreamsLoseTheMarkerAndOneByteAfterGrowingIntervals() throws IOException {
        byte[] data = new byte[5 + 20];
        // The marker followed by 20 payload bytes whose values equal their positions. The kept
        // runs between dropped bytes grow by one (2, 3, 4, 5), so 15 of the 20 bytes remain.
        System.arraycopy(new byte[] { 94, 46, 94, 58, 123 }, 0, data, 0, 5);
        for (int i = 0; i < 20; i++) {
            data[5 + i] = (byte) i;
        }
        // Bytes 0, 3, 7, 12 and 18 after the marker are dropped.
        byte[] expected = { 1, 2, 4, 5, 6, 8, 9, 10, 11, 13, 14, 15, 16, 17, 19 };
        assertArrayEquals(expected, readAll(new HeaderInputStream(new ByteArrayInputStream(data))));
    }
}
