package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.paint;
import static unnamed.Play.press;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The main menu. MenuCanvas shows one row per Clock.entries row; keys 2 and 8 move the
 * highlight, fire (or a tap on a row) picks the row, and the pick runs MenuCanvas.onButtonAction,
 * which records the row and opens what it leads to (here the Profile row, which opens
 * ProfileScreen over the menu).
 */
public class MenuCanvasTest {
    /** The highlight bar's colour (MenuCanvas paints it with -3689060). */
    private static final int HIGHLIGHT = 0xC7B59C;
    private static final int PROFILE_ROW = MenuController.PROFILE;

    private MenuCanvas menu;

    @Before
    public void openMenu() {
        Play.clear();
        Game.noSelection = false;
        Game.navigate(Config.menuScreen);
        menu = (MenuCanvas) Game.currentScreen;
        assertSame(menu, Game.mainScreen);
    }

    @Test
    public void keysMoveTheHighlightAndFireOpensTheRow() {
        Image frame = paint();
        assertTrue("row 0 highlighted at start", isHighlighted(frame, 0));
        assertFalse(isHighlighted(frame, 1));

        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM2);
        frame = paint();
        assertTrue("two downs and an up highlight row 1", isHighlighted(frame, 1));
        assertFalse(isHighlighted(frame, 0));

        // Up from the first row wraps to the last one.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        assertTrue(isHighlighted(paint(), Clock.entries.length - 1));

        for (int i = Clock.entries.length - 1; i > PROFILE_ROW; i--) {
            press(Canvas.KEY_NUM2);
        }
        press(Canvas.KEY_NUM5);
        assertEquals(PROFILE_ROW, Game.selectedMenu);
        assertFalse("an online row leaves local mode off", Game.localMode);
        assertTrue("the Profile row opens the profile", Game.currentScreen instanceof ProfileScreen);
        assertSame(menu, ((ProfileScreen) Game.currentScreen).parent);

        // Back (right soft key) returns to the menu.
        press(Play.SOFT_RIGHT);
        assertSame(menu, Game.currentScreen);
    }

    @Test
    public void tapOnARowPicksIt() {
        Play.tap(Game.screenWidth / 2, rowMiddle(PROFILE_ROW));
        assertEquals(PROFILE_ROW, Game.selectedMenu);
        assertTrue(Game.currentScreen instanceof ProfileScreen);
    }

    @Test
    public void aPopupAboveTheMenuTakesTheKeys() {
        Game.pendingScreen = new Widget();
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        Game.pendingScreen = null;
        assertTrue("the menu below the popup kept its highlight", isHighlighted(paint(), 0));
        assertSame(menu, Game.currentScreen);

        press(Canvas.KEY_NUM8);
        assertTrue("with the popup gone the keys reach the menu again", isHighlighted(paint(), 1));
    }

    /** The menu's layout, as MenuCanvas works it out. */
    private int listWidth() {
        return Math.min(Game.screenWidth - 20, 180);
    }

    private int listTop() {
        int listHeight = Math.min(Clock.entries.length * Game.rowHeight, Game.viewHeight / 5 << 2);
        return Game.centerY - listHeight / 2 + Game.rowHeight / 2;
    }

    private int rowMiddle(int row) {
        return listTop() + row * Game.rowHeight + Game.rowHeight / 2;
    }

    /** The bar shows beside the row's label, 7 px in from the list's left edge. */
    private boolean isHighlighted(Image frame, int row) {
        int x = Game.centerX - listWidth() / 2 + 7;
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, x, rowMiddle(row), 1, 1);
        return (pixel[0] & 0xFFFFFF) == HIGHLIGHT;
    }
}
