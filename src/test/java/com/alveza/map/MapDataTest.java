/*
 * Builds a map bit stream by hand with MapStream, then checks that MapData.load reads each section
 * back: the header with name, id and sizes, the tile set names, the tile id table with per-cell
 * indexes and flags, the walk masks, the areas and the entities. The stream must be written in
 * exactly the order and widths that load consumes, so a shifted field shows up as wrong values in
 * every later section.
 */
package com.alveza.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapDataTest {

    @Test
    public void readsEverySectionOfTheBitStream() {
        MapStream s = new MapStream();
        // Header: name, map id 116 in 32 bits, width 3 and height 2 in 16 bits, cell width 24 and
        // height 16 in 8 bits, then a count of 1 and the single tile set name.
        s.str("town").bits(116, 32).bits(3, 16).bits(2, 16).bits(24, 8).bits(16, 8).bits(1, 8).str("tgs1");
        // two tile entries (ids 5 and 9): cell indexes take 2 bits, -1 is an empty cell
        s.bits(2, 16).bits(8, 8).bits(5, 8).bits(9, 8).bits(1, 8);
        // Cells are listed column by column, x outer and y inner, so cells[1][0] is cell (1,0);
        // the tileIds[0][x][y] assertions below depend on this order.
        int[][] cells = {{0, 1}, {-1, 0}, {1, -1}};
        for (int[] column : cells) {
            for (int index : column) {
                s.bits(index, 2);
                if (index != -1) {
                    // A 2-bit flag value follows only non-empty cells: index 1 gets 3 and index 0
                    // gets 0, and tileFlags[0][2][0] checks the 3 written for cell (2,0).
                    s.bits(index == 1 ? 3 : 0, 2);
                }
            }
        }
        // A zero count here matches the empty overlayIds asserted below.
        s.bits(0, 8);
        // walk masks of 2 bits, only cell (1,1) set
        s.bits(2, 8);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 2; y++) {
                // Mask 2 at (1,1) gives getTileFlags()[1][1] == 2, and hasAttribute is true for 2
                // and false for 1 there.
                s.bits(x == 1 && y == 1 ? 2 : 0, 2);
            }
        }
        s.bits(0, 32).bits(1, 16).area("gate", 7, 1, 0, 2, 2, 10045, "a.lua", 10046, "b");
        // Two entities: a negative y checks signed coordinates, and a non-ASCII name checks string
        // decoding.
        s.bits(2, 16).entity(42, "npc", 48, -16).entity(43, "中文", 0, 0);

        MapData map = MapData.load(s.stream(), null);

        assertEquals("town", map.getName());
        assertEquals(116, map.getMapId());
        assertEquals(3, map.getWidth());
        assertEquals(2, map.getHeight());
        assertEquals(24, map.getCellWidth());
        assertEquals(16, map.getCellHeight());
        assertArrayEquals(new String[] {"tgs1"}, map.tileSetNames);
        assertArrayEquals(new short[] {5, 9}, map.idTable);
        assertEquals(1, map.tileIds[0][0][1]);
        assertEquals(-1, map.tileIds[0][1][0]);
        assertEquals(3, map.tileFlags[0][2][0]);
        assertEquals(0, map.overlayIds.length);
        assertEquals(2, map.getTileFlags()[1][1]);
        assertTrue(map.hasAttribute((short) 2, 1, 1));
        assertFalse(map.hasAttribute((short) 1, 1, 1));

        MapArea gate = map.findArea(7);
        // findArea returns the same instance that getRegions holds, not a copy.
        assertSame(gate, map.getRegions().get(0));
        assertEquals(1, gate.getX());
        assertEquals(2, gate.getHeight());
        assertTrue(gate.isEnabled());
        assertArrayEquals(new short[] {10045}, gate.enterIds);
        assertArrayEquals(new String[] {"a.lua"}, gate.enterNames);
        assertArrayEquals(new short[] {10046}, gate.exitIds);
        assertArrayEquals(new String[] {"b"}, gate.exitNames);

        assertEquals(2, map.getEntities().size());
        MapObject npc = map.findObject(42);
        assertEquals("npc", npc.getName());
        assertEquals(48, npc.getX());
        assertEquals(-16, npc.getY());
        assertEquals("中文", map.findObject(43).getName());
        // An id that was never loaded gives null.
        assertNull(map.findObject(44));
    }
}
