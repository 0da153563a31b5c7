package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The intro story. Game.startPlay (which the login reply calls) gives a new player
 * (no guide progress saved) the story: its pages rise up the screen, and key 5 or the skip
 * button, or the last page running out, starts the game screen.
 */
public class StoryScreenTest {
    @Before
    public void startPlayAsNewPlayer() {
        Play.clear();
        Game.navigate(Config.menuScreen);
        MathUtil.delete("save_1");
        Game.startPlay();
        assertTrue("a new player gets the story", Game.currentScreen instanceof StoryScreen);
    }

    @Test
    public void pagesRiseAndKeyFiveStartsTheGame() {
        StoryScreen story = (StoryScreen) Game.currentScreen;
        int top = topOfText();
        Play.frames(10);
        assertTrue("the page rose", topOfText() < top);
        assertSame(story, Game.currentScreen);

        Play.press(Canvas.KEY_NUM5);
        assertSame(Game.gameScreen, Game.currentScreen);
        assertNotNull("the world is entered", Game.level);
    }

    @Test
    public void theSkipButtonEndsTheStory() {
        Button skip = Game.currentScreen.activeButton;
        Play.tap(skip.x, skip.y);
        assertSame(Game.gameScreen, Game.currentScreen);
    }

    @Test
    public void thePagesRunOutIntoTheGame() {
        int frames = 0;
        while (Game.currentScreen instanceof StoryScreen && frames < 5000) {
            Game.runFrame();
            frames++;
        }
        assertSame(Game.gameScreen, Game.currentScreen);
        assertTrue("every page scrolled by first", frames > 3 * 180);
    }

    /** The highest screen row with a lit pixel in the story's band, or height when none. */
    private int topOfText() {
        Image image = Play.paint();
        int width = Game.screenWidth;
        int[] row = new int[width];
        for (int y = Game.centerY - 90; y < Game.centerY + 90; y++) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if ((row[x] & 0xFFFFFF) != 0) {
                    return y;
                }
            }
        }
        return Game.screenHeight;
    }
}
