package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * GameScreen.findPath works in the level's one search grid, which every search must clear first.
 */
public class FindPathTest {
    @Before
    public void device() {
        TestDevice.start();
    }

    /**
     * The clearing loop runs to the grid's end: were the map's last cell to keep the label an
     * earlier search gave it, a later search would read that stale label as part of its own count
     * and return a broken path (or run off the end of its array).
     */
    @Test
    public void aSearchOverTheSameGroundAgainFindsTheSamePath() {
        // 4 x 3, all ground; the search runs from (0, 0) to the last cell (3, 2).
        Game.level = new Level(9, 4, 3, new byte[12]);
        GameScreen screen = GameScreen.getInstance();
        short[] first = screen.findPath(0, 0, 3, 2, 40);
        assertEquals("5 moves, 6 cells", 6, first.length);
        assertEquals("it starts at (3, 2)", (3 << 8) + 2, first[0]);
        assertEquals("and ends at (0, 0)", 0, first[5]);
        assertArrayEquals(first, screen.findPath(0, 0, 3, 2, 40));
    }
}
