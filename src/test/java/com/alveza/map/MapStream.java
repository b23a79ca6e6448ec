package com.alveza.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes map data the way MapData reads it: each number is a sign bit and then its magnitude,
 * least significant bit first, filling bytes from bit 0; strings start on a byte boundary with a
 * two-byte big-endian length.
 */
final class MapStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int current;
    private int used;

    MapStream bits(int value, int count) {
        bit(value < 0);
        int magnitude = Math.abs(value);
        for (int i = 0; i < count; i++) {
            bit(((magnitude >>> i) & 1) != 0);
        }
        return this;
    }

    MapStream str(String text) {
        flush();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length & 0xff);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    ByteArrayInputStream stream() {
        flush();
        return new ByteArrayInputStream(out.toByteArray());
    }

    private void bit(boolean set) {
        if (set) {
            current |= 1 << used;
        }
        if (++used == 8) {
            flush();
        }
    }

    private void flush() {
        if (used > 0) {
            out.write(current);
            current = 0;
            used = 0;
        }
    }

    /**
     * A width x height map of 32-pixel cells without tile sets, layers or tile info; cells in
     * blocked get walk mask 1; one area and the given entities follow.
     */
    static MapStream plainMap(int width, int height, int[][] blocked) {
        MapStream s = new MapStream();
        s.str("test").bits(10000, 32).bits(width, 16).bits(height, 16).bits(32, 8).bits(32, 8).bits(0, 8);
        // layers: no tile entries, 8-bit ids, no layers in either set
        s.bits(0, 16).bits(8, 8).bits(0, 8).bits(0, 8);
        s.bits(1, 8);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int mask = 0;
                for (int[] cell : blocked) {
                    if (cell[0] == x && cell[1] == y) {
                        mask = 1;
                    }
                }
                s.bits(mask, 1);
            }
        }
        return s.bits(0, 32);
    }

    /**
     * One area: kind, name, index, enabled, cell bounds, one enter and one leave function.
     */
    MapStream area(String name, int index, int x, int y, int w, int h, int enterId, String enterArg,
            int exitId, String exitArg) {
        bits(0, 8).str(name).bits(index, 32).bits(1, 1).bits(x, 16).bits(y, 16).bits(w, 16).bits(h, 16);
        bits(1, 8).bits(enterId, 16).str(enterArg);
        return bits(1, 8).bits(exitId, 16).str(exitArg);
    }

    /**
     * One entity of a type that loads no image: id, name, flags, z order, layer, pixel position.
     */
    MapStream entity(int id, String name, int x, int y) {
        bits(0, 8).bits(id, 32).str(name).bits(1, 1).bits(0, 1).bits(0, 1).bits(0, 1);
        return bits(0, 8).bits(1, 8).bits(x, 32).bits(y, 32).bits(2, 8);
    }
}
