package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.frames;
import static unnamed.Play.hold;
import static unnamed.Play.press;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The guide (QuestProgress, GameScreen.dialogState) as GameScreen runs
 * it on the local start map. Its hints move on as they are dismissed (fire presses the hint's
 * button), the silent steps move on when the player does what they wait for, the checkpoints are
 * saved (record "save_1") and picked up again after a restart, and the pause menu's last entry
 * ends the guide. A guide resumed in the bag waits for it, the bag's picks move it on,
 * and offline the left soft key is the attack control.
 */
public class GuideTest {

    @Before
    public void newPlayer() {
        TestDevice.start();
        MathUtil.delete("save_1");
        Game.localMode = true;
        Play.startMap(true);
    }

    @After
    public void leave() {
        Play.leaveMap();
    }

    @Test
    public void hintsMoveOnAsDismissedAndTheGuideResumesAfterARestart() {
        QuestProgress guide = GameScreen.dialogState;
        assertTrue("a new player's intro walk", guide.isAt(0, -4));
        for (int i = 0; i < 2000 && Game.pendingScreen == null; i++) {
            Game.runFrame();
        }
        assertTrue("after the walks the guide offers itself", guide.isAt(0, -1));

        press(Canvas.KEY_NUM5); // "Show me"
        assertTrue(guide.isAt(0, 0));
        assertNotNull("a hint shows", Game.popup);
        press(Canvas.KEY_NUM5);
        assertTrue("(0, 1) is passed over while input is free", guide.isAt(0, 2));
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        assertTrue(guide.isAt(0, 4));
        Point marker = guide.bubble;
        assertNotNull("a marker on the ground", marker);
        press(Canvas.KEY_NUM5);
        assertTrue(guide.isAt(0, 5));
        assertNull(Game.popup);

        Hero hero = GameScreen.playerUnit;
        hold('6', (marker.x - hero.posX) / 3);
        hold('8', (marker.y - hero.posY) / 3);
        assertTrue("the marker reached, stage 1 begins", guide.isAt(1, 0));
        press(Canvas.KEY_NUM5);
        assertTrue(guide.isAt(1, 1));
        press(Canvas.KEY_NUM5);
        assertTrue(guide.isAt(1, 2));
        assertNull("a silent step shows nothing", Game.popup);
        hold('4', 2);
        assertTrue("walking on moves the silent step on", guide.isAt(1, 3));
        assertNotNull(Game.popup);

        Play.startMap(true);
        guide = GameScreen.dialogState;
        assertTrue("the last checkpoint comes back", guide.isAt(1, 1));
        assertNotNull("with its hint", Game.popup);
        press(Canvas.KEY_NUM5);
        assertTrue(guide.isAt(1, 2));
    }

    @Test
    public void quittingFromThePauseMenuEndsTheGuideAndFreesTheHero() {
        QuestProgress guide = GameScreen.dialogState;
        frames(5);
        assertTrue("the intro walk holds the hero", Unit.pauseMoves);
        press(Play.SOFT_RIGHT); // right soft key: the pause button
        assertTrue("the pause menu", Game.menu.visible);
        assertSame(Game.menu, Game.topLayer());
        press(Canvas.KEY_NUM2); // up from the first entry: the last, "quit the guide"
        press(Canvas.KEY_NUM5);
        assertEquals(-1, guide.stage);
        assertFalse(Game.menu.visible);
        byte[] saved = MathUtil.read("save_1");
        assertEquals("the end is saved", -1, saved[0]);

        Hero hero = GameScreen.playerUnit;
        hero.clearPath();
        int y = hero.posY;
        hold('2', 3);
        assertNotEquals("the hero walks", y, hero.posY);
    }

    @Test
    public void theAttackControlOpensTheWindowTheNextStageShowsIn() {
        Game.localMode = false;
        QuestProgress guide = savedAt(1, 9);
        assertTrue(guide.isAt(1, 9));
        assertNotNull("its pointer", guide.bubble);

        // The attack control above the touch pad (online it is the left soft key too).
        Game.touchMode = true;
        Play.tap(Dialog.anchors[0][0], Dialog.anchors[0][1]);
        assertSame(Game.tabWindow, BaseTab.current());
        assertTrue("stage 2 begins", guide.isAt(2, 0));
        assertNotNull("with its hint over the window", Game.popup);
        press(Canvas.KEY_NUM5);
        assertTrue(guide.isAt(2, 1));
    }

    @Test
    public void offlineTheLeftSoftKeyIsTheAttackControl() {
        QuestProgress guide = savedAt(1, 9);
        press(Play.SOFT_LEFT);
        assertSame(Game.tabWindow, BaseTab.current());
        assertTrue("stage 2 begins", guide.isAt(2, 0));
    }

    @Test
    public void resumedAtABagStepTheHintWaitsForTheBag() {
        // A touch screen places the hint beside the open window, which a restart has closed.
        Game.touchMode = true;
        MathUtil.store((byte) 1, new byte[] {2, 9});
        GameScreen.tutorialShown = false;
        Game.onScreenEntered();
        QuestProgress guide = GameScreen.dialogState;
        assertTrue(guide.isAt(2, 9));
        assertNull("nothing shows on the map", guide.bubble);

        press(Play.SOFT_LEFT); // the attack control opens the bag
        assertNotNull(BaseTab.current());
        assertTrue(guide.isAt(2, 9));
        assertNotNull("the hint shows in the bag", guide.bubble);
    }

    @Test
    public void inTheBagUsingThePotionAndWearingGearMoveTheGuideOn() throws Exception {
        Game.localMode = false;
        Play.server();
        Play.logIn("guide" + System.nanoTime() % 100000);
        MathUtil.store((byte) 1, new byte[] {2, 4});
        GameScreen.tutorialShown = false;
        Game.onScreenEntered();
        QuestProgress guide = GameScreen.dialogState;
        press(Play.SOFT_LEFT);
        Sound bag = (Sound) BaseTab.current();
        assertTrue(guide.isAt(2, 4));

        final Object first = Item.inventory.get(0);
        tapEntry(bag, 0);
        tapEntry(bag, 0);
        assertTrue("worn", Play.runUntil(() -> Item.inventory.get(0) != first));
        assertTrue("a piece worn is not the use (2, 4) asks for", guide.isAt(2, 4));
        int potion = 0;
        while (((Item) Item.inventory.get(potion)).type != 4) {
            potion++;
        }
        tapEntry(bag, potion);
        tapEntry(bag, potion);
        assertTrue("the potion used", guide.isAt(2, 5));
        for (int i = 0; i < 10 && !guide.isAt(2, 9); i++) {
            press(Canvas.KEY_NUM5);
        }
        assertTrue(guide.isAt(2, 9));
        tapEntry(bag, 0);
        tapEntry(bag, 0);
        assertTrue("the gear worn, (4, 9) follows", Play.runUntil(() -> guide.isAt(4, 9)));
        Network.getInstance().disconnect();
    }

    /** A tap on an entry of the bag's grid: the first highlights it, a second uses it. */
    private static void tapEntry(Sound bag, int i) {
        int columns = (Integer) Play.field(bag, "columns");
        int top = (Integer) Play.field(bag, "gridTop");
        Play.tap(bag.originX + 8 + i % columns * 24 + 12, top + i / columns * 24 + 12);
    }

    @Test
    public void closingTheWindowEndsAStepThatWaitsForIt() {
        // Saved at (2, 11): with input free the guide goes on at (4, 9), "close this window",
        // once the window is open again.
        QuestProgress guide = savedAt(2, 11);
        GameScreen.showLocalMenu();
        assertNotNull(BaseTab.current());
        assertTrue(guide.isAt(4, 9));
        assertNotNull("its pointer", guide.bubble);
        // The bubble dims the window behind it; the window still shows.
        int[] pixel = new int[1];
        Play.paint().getRGB(pixel, 0, 1, BaseTab.current().originX + 4, Game.centerY, 1, 1);
        assertNotEquals(0xFF000000, pixel[0]);

        press(Play.SOFT_RIGHT); // the window's back key
        assertNull(BaseTab.current());
        assertTrue("stage 5 begins", guide.isAt(5, 0));
        assertNull(guide.bubble);
        frames(20);
        assertTrue(guide.isAt(5, 1));
        assertNotNull(Game.popup);
    }

    /** The guide a restart finds with that checkpoint saved. */
    private static QuestProgress savedAt(int stage, int step) {
        MathUtil.store((byte) 1, new byte[] {(byte) stage, (byte) step});
        Play.startMap(true);
        return GameScreen.dialogState;
    }
}
