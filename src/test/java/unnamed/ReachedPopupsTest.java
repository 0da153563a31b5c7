package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.choose;
import static unnamed.Play.field;
import static unnamed.Play.press;
import static unnamed.Play.runUntil;
import static unnamed.Play.text;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Popups, prompts and menus a player reaches on the stand-in. The pause menu opens
 * the options menu, the sound and vibration switches and the party window; the client's
 * download of an effect sheet shows its progress; the bag's companion opens its detail, whose
 * window gives the bag back, and a potion used from the bag leaves it (not while the
 * hero is down); the gold shop's answer is a link, the elder's report a long text, the guard's
 * questions a text and an amount prompt; nothing queued while disconnected goes out before the
 * login.
 */
public class ReachedPopupsTest {
    private String name;

    @Before
    public void logIn() throws Exception {
        Play.clear();
        Play.server();
        name = "p" + System.nanoTime() % 100000;
        Play.logIn(name);
        Game.closePopups();
        GameScreen.dialogState.stage = -1;
    }

    @AfterClass
    public static void leave() {
        Game.closePopups();
        Network.getInstance().disconnect();
    }

    @Test
    public void thePauseMenuOpensTheOptionsMenu() {
        openPause();
        choose(Assets.optionsTitle);
        assertTrue(Game.menu.visible);
        assertEquals(Assets.optionsTitle, field(Game.menu, "title"));
        boolean extra = Hud.extraEnabled;
        choose(Assets.extraText);
        assertEquals(!extra, Hud.extraEnabled);
        Hud.extraEnabled = extra;
    }

    @Test
    public void theSwitchesTurnTheSoundOff() {
        GameScreen.muted = false;
        GameScreen.vibration = true;
        openPause();
        choose(Assets.switchTitle);
        assertEquals("switches box", 13, Game.pendingScreen.state);
        // Sound (the first row): On -> Off; Ok applies it.
        press(Canvas.KEY_NUM6);
        press(Play.SOFT_LEFT);
        assertNull(Game.pendingScreen);
        assertTrue(GameScreen.muted);
        assertTrue(GameScreen.vibration);
        GameScreen.muted = false;
    }

    @Test
    public void thePartyWindowOpensAgainFromThePauseMenu() throws Exception {
        Hero.activeWindow = null;
        Network.getInstance().sendRequest((byte) 0, "");
        assertTrue("a party of one, its window shown", runUntil(() -> Hero.activeWindow != null && Game.pendingScreen != null));
        // Closed, the window opens again from the pause menu.
        Game.closePopups();
        openPause();
        choose(Assets.partyTitle);
        assertEquals("party window", 2, Game.pendingScreen.state);
        Play.paint();
        Network.getInstance().sendCommand((byte) 5, "");
        assertTrue(runUntil(() -> Hero.activeWindow == null));
    }

    @Test
    public void anEffectSheetFromTheServerShowsTheDownload() {
        EffectCache.get(997);
        final Widget box = Game.pendingScreen;
        assertEquals("download box", 12, box.state);
        assertEquals(1, PopupScreen.maxProgress);
        assertTrue("the sheet comes, then the box says so", runUntil(() -> Game.pendingScreen != box));
        assertEquals(1, PopupScreen.progress);
        assertEquals(Assets.progressDoneMessage, text(Game.pendingScreen));
    }

    @Test
    public void theBagOpensTheCompanionsDetail() {
        int last = Item.inventory.size() - 1;
        Tooltip pet = (Tooltip) Item.inventory.get(last);
        assertEquals(20, pet.maxPower);
        // The companion is the bag's last entry.
        Sound bag = useFromTheBag(last);
        assertEquals("detail view", 14, Game.pendingScreen.state);
        assertSame(pet, PopupScreen.entry);
        // Its bars are drawn out of the item's own tops.
        Play.paint();
        // Its Details button (5) shows the details window in its place; Back gives the bag back.
        press(Canvas.KEY_NUM5);
        assertNull(Game.pendingScreen);
        assertTrue(Game.tabWindow != bag && BaseTab.current() == Game.tabWindow);
        press(Play.SOFT_RIGHT);
        assertSame("the bag, as the tab window", bag, Game.tabWindow);
        assertSame(bag, BaseTab.current());
        bag.close();
    }

    @Test
    public void aPotionUsedFromTheBagLeavesItUnlessTheHeroIsDown() {
        int potion = 0;
        while (((Item) Item.inventory.get(potion)).type != 4) {
            potion++;
        }
        Item used = (Item) Item.inventory.get(potion);
        // Felled (the server reports no health left), he uses nothing until he stands up.
        GameScreen.playerUnit.health = 0;
        useFromTheBag(potion).close();
        GameScreen.playerUnit.health = GameScreen.playerUnit.maxHealth;
        assertTrue("kept while he is down", Item.inventory.contains(used));
        useFromTheBag(potion).close();
        assertFalse("used, it is gone", Item.inventory.contains(used));
        assertTrue("the stand-in used it", runUntil(() -> Game.pendingScreen instanceof PopupScreen
                && text(Game.pendingScreen).startsWith("Used " + used.name)));
    }

    @Test
    public void theGoldShopLinksToTheWebPage() {
        GameScreen.getInstance().onButtonAction(15, 0);
        assertTrue(runUntil(() -> Game.pendingScreen != null && field(Game.pendingScreen, "link") != null
                && ((String) field(Game.pendingScreen, "link")).endsWith("/gold?player=" + name)));
        assertTrue(text(Game.pendingScreen).startsWith("Gold is sold on the game's web page."));
    }

    @Test
    public void theElderOnHisTaskTellsWhereTheMonstersAre() {
        takeTask(1);
        Network.getInstance().sendInteract((byte) 1);
        assertTrue(runUntil(() -> Game.pendingScreen != null && Game.pendingScreen.state == 6));
        assertTrue(text(Game.pendingScreen).startsWith("Elder: You are still on my task: 0 of 3 Slimes slain."));
        ScrollBar scroll = (ScrollBar) field(Game.pendingScreen, "scrollArea");
        assertTrue("a long text, which scrolls", scroll.max > 0);
    }

    @Test
    public void theGuardAsksInTextThenSellsPotionsByTheAmount() {
        Network.getInstance().sendInteract((byte) 3);
        assertTrue(runUntil(() -> Game.pendingDialog instanceof PromptDialog));
        PromptDialog ask = (PromptDialog) Game.pendingDialog;
        ask.editor.setText("Trade");
        press(Play.SOFT_LEFT);
        expectNotice("Guard: \"Trade\", you say. Pass, " + name + ".");

        takeTask(3);
        Network.getInstance().sendInteract((byte) 3);
        assertTrue(runUntil(() -> Game.pendingDialog instanceof PromptDialog));
        PromptDialog amount = (PromptDialog) Game.pendingDialog;
        assertTrue("the price line", text(amount).endsWith(Assets.priceLabel + " 20 gold"));
        amount.editor.setText("2");
        Game.runFrame();
        assertTrue(text(amount).endsWith(Assets.priceLabel + " 40 gold"));
        final int carried = Item.inventory.size();
        press(Play.SOFT_LEFT);
        assertTrue("the potions bought are revealed", runUntil(() -> Game.pendingScreen != null && Game.pendingScreen.state == 11));
        assertEquals(carried + 2, Item.inventory.size());
    }

    @Test
    public void nothingQueuedWhileDisconnectedGoesBeforeTheLogin() {
        Network network = Network.getInstance();
        network.disconnect();
        network.send((short) 1);
        network.send((short) 2);
        network.login(name, "pw", "1", "0", "0", "0", (byte) 0, "test");
        assertEquals(Network.LOGIN, ((Packet) network.sender.queue.elementAt(0)).type);
        assertTrue(runUntil(() -> LoginState.loggedIn && network.sender.queue.isEmpty()));
        assertFalse("no \"Log in first.\"", Game.pendingScreen != null && "Log in first.".equals(text(Game.pendingScreen)));
    }

    /** The attack control opens the bag; 5 on its entry at the index uses it. Returns the bag. */
    private static Sound useFromTheBag(int index) {
        GameScreen.getInstance().onButtonAction(1, 0);
        Sound bag = Game.tabWindow;
        int columns = ((Integer) field(bag, "columns")).intValue();
        for (int i = 0; i < index / columns; i++) {
            press(Canvas.KEY_NUM8);
        }
        for (int i = 0; i < index % columns; i++) {
            press(Canvas.KEY_NUM6);
        }
        press(Canvas.KEY_NUM5);
        return bag;
    }

    /** Asks the NPC for its task and accepts it. */
    private static void takeTask(int npc) {
        Network.getInstance().sendInteract((byte) npc);
        assertTrue(runUntil(() -> Game.pendingScreen != null && Game.pendingScreen.state == 1));
        ListenerTask task = (ListenerTask) field(Game.pendingScreen, "request");
        Network.getInstance().sendSlot((short) task.requestId, (byte) 0, (byte) 2);
        assertTrue(runUntil(() -> Game.pendingScreen != null && text(Game.pendingScreen).startsWith("Task accepted")));
        Game.closePopups();
    }

    private static void expectNotice(final String text) {
        assertTrue("notice " + text, runUntil(() -> Game.pendingScreen instanceof PopupScreen && text.equals(text(Game.pendingScreen))));
    }

    /** The pause button is the right soft key once the HUD has been drawn. */
    private static void openPause() {
        Play.paint();
        press(Play.SOFT_RIGHT);
        assertTrue("the pause menu opens", Game.menu.visible);
    }
}
