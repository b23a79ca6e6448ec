/*
 * Runs sprites on a small map under Robolectric to check MapDriver's path finding and passability
 * tests, area enter and exit notices, and listener registration on sprites. Before each test a
 * fresh 160x160 driver gets a 5x5 plain map and area 9 on cell (4,4). The cells at x = 2, y = 0 to
 * 3 carry attribute 1, which blocks kind-1 sprites. A Recorder appends map listener events to the
 * shared events list, and the area test checks that list in order. Cells are 32 pixels wide, so a
 * sprite placed at cell * 32 + 16 stands at the centre of its cell.
 */
package com.alveza.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alveza.CompositeListener;
import com.alveza.android.asset.AssetLoader;
import com.alveza.android.graphics.AndroidFont;
import com.alveza.android.graphics.AndroidImage;

import com.melbelix.map2.FollowLink;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapWalkTest {
    private final List<String> events = new ArrayList<String>();
    private MapDriver driver;
    private MapData map;

    @Before
    public void loadMap() {
        // Static engine state for fonts, images, assets and map classes is set up before the
        // driver is created.
        AndroidFont.initClassRef();
        AndroidImage.initialize();
        AssetLoader.install();
        MapManagerImpl.registerClasses();
        driver = MapDriver.create(160, 160);
        driver.addMapListener(new Recorder());
        // 5 x 5 cells, a wall at x = 2 from y = 0 to 3, an area on cell (4,4)
        MapStream s = MapStream.plainMap(5, 5, new int[][] {{2, 0}, {2, 1}, {2, 2}, {2, 3}});
        s.bits(1, 16).area("gate", 9, 4, 4, 1, 1, 10045, "in", 10046, "out").bits(0, 16);
        // Unlike MapDataTest, the map is loaded with the driver. By the time a test runs, events
        // already holds "added 9" and "map 10000", as the area test's expected list shows.
        map = MapData.load(s.stream(), driver);
        driver.setMap(map);
    }

    /**
     * Places a kind-1 sprite at the centre of cell (cellX, cellY) and fails the test if the driver
     * refuses it.
     */
    private MapSprite walker(int cellX, int cellY) {
        MapSprite sprite = new MapSprite();
        sprite.setKind((short) 1);
        sprite.setFps(64);
        sprite.setPosition(cellX * 32 + 16, cellY * 32 + 16);
        assertTrue(driver.addEntity(sprite));
        return sprite;
    }

    @Test
    public void pathGoesAroundTheWallOnFreeCells() {
        MapSprite sprite = walker(0, 0);
        // moveTo returns true only when it found a path to cell (4,0), and it leaves that path as
        // a linked chain in sprite.animation.steps.
        assertTrue(sprite.moveTo(4, 0));

        int x = 0;
        int y = 0;
        int cells = 0;
        // Each step's length divided by 32 gives the number of cells it crosses in its direction.
        // Every crossed cell is checked against the wall attribute, and the cells are counted to
        // compare with the shortest route.
        for (MoveStep step = sprite.animation.steps; step != null; step = step.next) {
            for (int n = 0; n < step.length / 32; n++) {
                x += step.direction == MoveStep.DIRECTION_RIGHT ? 1 : step.direction == MoveStep.DIRECTION_LEFT ? -1 : 0;
                y += step.direction == MoveStep.DIRECTION_DOWN ? 1 : step.direction == MoveStep.DIRECTION_UP ? -1 : 0;
                assertFalse("stepped on " + x + "," + y, map.hasAttribute((short) 1, x, y));
                cells++;
            }
        }
        assertEquals(4, x);
        assertEquals(0, y);
        // the shortest way: down to row 4, across, and back up
        assertEquals(12, cells);
    }

    @Test
    public void blockedOrUnreachableTargetsAreRefused() {
        MapSprite sprite = walker(0, 0);
        // Cell (2,1) is a wall cell, and x = 5 lies outside the map, which is 5 cells wide (x = 0
        // to 4).
        assertFalse(sprite.moveTo(2, 1));
        assertFalse(sprite.moveTo(5, 0));
        // the walk test MoveManager asks for every step
        assertTrue(driver.isPassable(sprite, 32 + 31, 5));
        // These are pixel coordinates: 32 + 31 = 63 is the last pixel of column 1, 2 * 32 + 1 = 65
        // lies inside the wall column, and -40 lies off the map.
        assertFalse(driver.isPassable(sprite, 2 * 32 + 1, 5));
        assertFalse(driver.isPassable(sprite, -40, 5));
        // A kind-2 sprite may enter the same wall pixel, so whether a cell blocks depends on the
        // sprite's kind.
        sprite.setKind((short) 2);
        assertTrue(driver.isPassable(sprite, 2 * 32 + 1, 5));
    }

    @Test
    public void areaHearsEnterAndExit() {
        final MapArea gate = map.findArea(9);
        gate.addListener(new AreaListener() {
            public void onEnter(MapArea region, MapObject entity) {
                events.add("enter " + region.getIndex());
            }

            public void onExit(MapArea region, MapObject entity) {
                events.add("exit " + region.getIndex());
            }
        });
        MapSprite sprite = walker(3, 4);
        // The expected list below shows that a sprite marked destroyed still triggers area events.
        sprite.markDestroyed();
        sprite.setPosition(4 * 32 + 16, 4 * 32 + 16);
        // (148,138) is still inside cell (4,4), so this move adds no second enter.
        sprite.setPosition(4 * 32 + 20, 4 * 32 + 10);
        sprite.setPosition(3 * 32 + 16, 4 * 32 + 16);
        // After the area is disabled, entering its cell again records nothing.
        gate.setEnabled(false);
        sprite.setPosition(4 * 32 + 16, 4 * 32 + 16);

        assertEquals("[added 9, map 10000, enter 9, exit 9]", events.toString());
    }

    @Test
    public void objectKeepsEveryAddedListener() {
        MapObjectListener a = FollowLink.create(null, null);
        MapObjectListener b = FollowLink.create(null, null);
        // combine must keep both listeners for contains to find the second one.
        assertTrue(CompositeListener.contains(CompositeListener.combine(a, b), b));
        MapSprite sprite = walker(0, 0);
        sprite.addListener(a);
        sprite.addListener(b);
        // A second addListener must join the first rather than replace it.
        assertTrue(CompositeListener.contains(sprite.listener, a) && CompositeListener.contains(sprite.listener, b));
    }

    /**
     * Records only area added and removed events and tile changes; scroll and sprite events are
     * ignored.
     */
    private final class Recorder implements MapListener2 {
        public void onScroll(int x, int y) {
        }

        public void onAreaAdded(MapArea area) {
            events.add("added " + area.getIndex());
        }

        public void onTileChanged(MapDriver map, MapData data) {
            events.add("map " + data.getMapId());
        }

        public void onAreaRemoved(MapArea area) {
            events.add("removed " + area.getIndex());
        }

        public void onSpriteAdded(MapObject object) {
        }

        public void onSpriteRemoved(MapObject object) {
        }
    }
}
