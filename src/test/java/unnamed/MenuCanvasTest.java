package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Issue 2: the main menu. MenuCanvas shows one row per Clock.entries row; keys 2 and 8 move the
 * highlight, fire (or a tap on a row) picks the row, and the pick runs MenuCanvas.onButtonAction,
 * which records the row and opens what it leads to (here the Profile row, which opens
 * ProfileScreen over the menu).
 */
public class MenuCanvasTest {
    /** The highlight bar's colour (MenuCanvas paints it with -3689060). */
    private static final int HIGHLIGHT = 0xC7B59C;
    private static final int PROFILE_ROW = MenuController.PROFILE;

    private int width;
    private int height;
    private MenuCanvas menu;

    @Before
    public void openMenu() {
        TestDevice.start();
        width = TestDevice.screenWidth();
        height = TestDevice.screenHeight();
        Game.layout(width, height);
        Game.touchMode = false;
        Game.noSelection = false;
        Game.closePopups();
        Game.resetInput();
        Game.navigate(Config.menuScreen);
        assertTrue(Game.currentScreen instanceof MenuCanvas);
        menu = (MenuCanvas) Game.currentScreen;
        assertSame(menu, Game.mainScreen);
    }

    @Test
    public void highlightStartsOnFirstRowAndMovesWithKeys() {
        Image frame = paint();
        assertTrue("row 0 highlighted at start", isHighlighted(frame, 0));
        assertFalse(isHighlighted(frame, 1));

        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        frame = paint();
        assertFalse(isHighlighted(frame, 0));
        assertTrue("two downs highlight row 2", isHighlighted(frame, 2));

        press(Canvas.KEY_NUM2);
        frame = paint();
        assertTrue("up goes back to row 1", isHighlighted(frame, 1));
        assertFalse(isHighlighted(frame, 2));

        // Up from the first row wraps to the last one.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        frame = paint();
        assertTrue(isHighlighted(frame, Clock.entries.length - 1));
    }

    @Test
    public void fireOnARowRunsOnButtonAction() {
        for (int i = 0; i < PROFILE_ROW; i++) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
        assertEquals(PROFILE_ROW, Game.selectedMenu);
        assertFalse("an online row leaves local mode off", Game.localMode);
        assertTrue("the Profile row opens the profile", Game.currentScreen instanceof ProfileScreen);
        assertSame(menu, ((ProfileScreen) Game.currentScreen).parent);

        // Back (right soft key) returns to the menu.
        press(-7);
        assertSame(menu, Game.currentScreen);
    }

    @Test
    public void tapOnARowPicksIt() {
        int y = rowMiddle(PROFILE_ROW);
        Game.pointerDown(width / 2, y);
        Game.runFrame();
        Game.pointerUp(width / 2, y);
        Game.runFrame();
        assertEquals(PROFILE_ROW, Game.selectedMenu);
        assertTrue(Game.currentScreen instanceof ProfileScreen);
    }

    @Test
    public void aPopupAboveTheMenuTakesTheKeys() {
        Game.pendingScreen = new Widget();
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        Game.pendingScreen = null;
        Image frame = paint();
        assertTrue("the menu below the popup kept its highlight", isHighlighted(frame, 0));
        assertSame(menu, Game.currentScreen);

        press(Canvas.KEY_NUM8);
        assertTrue("with the popup gone the keys reach the menu again", isHighlighted(paint(), 1));
    }

    /** A key pressed and let go, then one frame. */
    private void press(int keyCode) {
        Game.keyDown(keyCode);
        Game.keyUp(keyCode);
        Game.runFrame();
    }

    private Image paint() {
        Image image = Image.createImage(width, height);
        Game.paintFrame(new Graphics(image.getGraphics()));
        return image;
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
