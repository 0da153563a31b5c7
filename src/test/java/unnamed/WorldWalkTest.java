package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.frames;
import static unnamed.Play.hold;
import static unnamed.Play.press;
import static unnamed.Play.tap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Walking the local start map (map 0) as GameScreen's frames run it.
 * Keys 2/4/6/8 and taps move the hero (a tap walks GameScreen.findPath's way round the walls),
 * the camera (BaseScreen.camera) follows him, and a tap on the radar opens the full map
 * (MiniMap), which any key or tap closes again.
 */
public class WorldWalkTest {
    private Hero hero;

    @Before
    public void enterStartMap() {
        // No guide: its intro would hold the hero.
        Game.localMode = true;
        Play.startMap(false);
        Game.touchMode = true;
        hero = GameScreen.playerUnit;
        Hero.tapX = -1;
    }

    @After
    public void leave() {
        Play.leaveMap();
    }

    @Test
    public void keysAndTapsWalkTheHeroAndTheCameraFollows() {
        int tile = Config.tileSize;
        int startX = hero.posX;
        int startY = hero.posY;
        assertEquals("the hero starts on the map's start tile (5, 4)", 5 * tile + tile / 2, startX);

        hold('6', 10);
        assertEquals("3 px a frame to the right", startX + 30, hero.posX);
        hold('8', 5);
        // The touch pad's right arrow, held, walks him on; letting go there does not walk him to
        // the map point under the pad.
        int padY = (Dialog.top + Dialog.bottom) / 2;
        Game.pointerDown(Dialog.right - 4, padY);
        frames(10);
        Game.pointerUp(Dialog.right - 4, padY);
        frames(40);
        assertEquals(startX + 60, hero.posX);
        assertEquals(startY + 15, hero.posY);
        assertEquals("the camera has come to rest on the hero", camX(hero.posX), BaseScreen.camera.x);

        // The wall in column 16 runs over rows 2..7: a tap beyond it, at tile (17, 4), walks the
        // hero round it, never on a wall, to that tile's middle.
        place(15, 4);
        frames(60);
        int goalX = 17 * tile + tile / 2;
        int goalY = 4 * tile + tile / 2;
        tap(goalX - BaseScreen.camera.x, goalY - BaseScreen.camera.y);
        assertTrue("the tap gave the hero a path", hero.path != null);
        for (int i = 0; i < 200 && hero.path != null; i++) {
            frames(1);
            int code = Game.level.tileAt(hero.posX, hero.posY);
            assertTrue("the hero stands on a wall at " + hero.posX + "," + hero.posY, code != 1 && code != -1);
        }
        assertEquals(goalX, hero.posX);
        assertEquals(goalY, hero.posY);
        // A tap on the wall beside him does not take him into it.
        tap(16 * tile + tile / 2 - BaseScreen.camera.x, goalY - BaseScreen.camera.y);
        frames(10);
        assertEquals(goalX, hero.posX);
        frames(60);
        assertEquals("the camera followed", camX(goalX), BaseScreen.camera.x);
    }

    @Test
    public void aTapOnTheRadarOpensTheFullMapAndAKeyClosesIt() {
        int w = Game.radar.columns * Level.cellSize;
        int h = Game.radar.rows * Level.cellSize;
        // Local mode draws the radar in the top right corner.
        tap(Game.screenWidth - w / 2, h / 2);
        assertTrue(Game.currentScreen instanceof MiniMap);
        assertSame(Game.gameScreen, Game.currentScreen.parent);
        frames(10);
        assertTrue("open, it stays", Game.currentScreen instanceof MiniMap);

        press('5');
        frames(10);
        assertSame("closed, the game screen is back", Game.gameScreen, Game.currentScreen);
        int x = hero.posX;
        hold('4', 3);
        assertNotEquals("and the hero walks again", x, hero.posX);
    }

    @Test
    public void aQuickTapClosesTheFullMapAndDoesNotWalk() {
        int w = Game.radar.columns * Level.cellSize;
        tap(Game.screenWidth - w / 2, Game.radar.rows * Level.cellSize / 2);
        frames(10);
        assertTrue(Game.currentScreen instanceof MiniMap);
        int x = hero.posX;
        int y = hero.posY;
        // Down and up between two frames: the finger is never down as a frame runs.
        Game.pointerDown(Game.centerX / 2, Game.centerY);
        Game.pointerUp(Game.centerX / 2, Game.centerY);
        frames(10);
        assertSame("closed", Game.gameScreen, Game.currentScreen);
        frames(10);
        assertEquals("the hero stays", x, hero.posX);
        assertEquals(y, hero.posY);
    }

    /** The camera's x at rest on a hero at x: centred on him, within the map. */
    private int camX(int x) {
        return Math.max(0, Math.min(BaseScreen.camera.maxX, x - Game.centerX));
    }

    private void place(int tx, int ty) {
        hero.posX = tx * Config.tileSize + Config.tileSize / 2;
        hero.posY = ty * Config.tileSize + Config.tileSize / 2;
    }
}
