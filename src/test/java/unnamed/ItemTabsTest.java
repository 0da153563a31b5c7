package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.SOFT_LEFT;
import static unnamed.Play.SOFT_RIGHT;
import static unnamed.Play.field;
import static unnamed.Play.logIn;
import static unnamed.Play.paint;
import static unnamed.Play.press;
import static unnamed.Play.runUntil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Played against the stand-in server: the character tab (CommandTab as
 * Game.openCharacter opens it for GameScreen's action 6), another player's card (ShopScreen,
 * opened by the reply to GameScreen's action 30) and the smith's rebuild tab (RebuildScreen,
 * opened by the reply to talking to him). Keys and taps go through Game's frame loop.
 */
public class ItemTabsTest {
    private static int port;

    @BeforeClass
    public static void loadImages() {
        TestDevice.start();
        // The interface pictures, as TemMidlet loads them at the start.
        Draw.loadImages();
    }

    @Before
    public void reset() throws Exception {
        Play.clear();
        port = Play.server();
    }

    @AfterClass
    public static void leave() {
        Network.getInstance().disconnect();
    }

    /**
     * The character tab opens from the world screen, shows both pages of slots, asks the
     * server what the stats would be with a listed item and shows them, and equips the item: the
     * server's reply fills the slot and the stats.
     */
    @Test
    public void characterTabPreviewsAndEquipsAnItem() {
        Item spare = logInWithSpareItem();
        final Hero hero = GameScreen.playerUnit;
        final int statsBefore = sum(hero.stats);
        final int slot = spare.category;
        assertNull("slot " + slot + " starts empty", Item.registry.get("" + slot));

        Game.gameScreen.onButtonAction(6, 0);
        assertTrue(BaseTab.current() instanceof CommandTab);
        final CommandTab tab = (CommandTab) BaseTab.current();
        paint();

        // Fire enters the slots; the middle soft key turns to page two and back.
        press(Canvas.KEY_NUM5);
        assertEquals(1, BaseTab.mode);
        assertEquals(Assets.PREV, tab.hovered.text);
        tapMiddleSoftKey();
        assertEquals("on page two", Assets.NEXT, tab.hovered.text);
        paint();
        tapMiddleSoftKey();
        assertEquals("back on page one", Assets.PREV, tab.hovered.text);

        for (int i = 0; i < slot; i++) {
            press(Canvas.KEY_NUM6);
        }
        press(SOFT_LEFT);
        assertEquals("the list is open: the left soft key equips", 1, tab.focused.id);
        for (int i = listIndex(spare, hero.tier); i > 0; i--) {
            press(Canvas.KEY_NUM6);
        }
        assertTrue("the preview arrives", runUntil(() -> CommandTab.stats != null));
        assertTrue("with the item the stats grow", sum(CommandTab.stats) > statsBefore);
        paint();

        press(SOFT_LEFT);
        assertTrue("the server's reply fills the slot", runUntil(() -> Item.registry.get("" + slot) != null && sum(hero.stats) > statsBefore));
        assertEquals(spare.id, ((Item) Item.registry.get("" + slot)).id);
        assertEquals("the list closed", 0, tab.focused.id);
        assertFalse("the item is worn, no longer carried", carries(spare.id));
        paint();

        // Back leaves the slots for the tab header, and back there closes the tab.
        press(SOFT_RIGHT);
        assertEquals(0, BaseTab.mode);
        assertSame(tab, BaseTab.current());
        press(SOFT_RIGHT);
        assertNull(BaseTab.current());
    }

    /**
     * Another player's card opens for the selected player, browses his slots and fetches
     * their text, and its action menu invites him into a party.
     */
    @Test
    public void playerCardBrowsesAndInvites() throws Exception {
        logIn("viewer" + System.nanoTime() % 100000);
        String otherName = "shown" + System.nanoTime() % 100000;
        Socket other = openCardOf(otherName);
        final InputStream otherIn = new DataInputStream(other.getInputStream());
        ShopScreen card = (ShopScreen) Game.currentScreen;
        assertEquals(otherName, ShopScreen.hero.name);
        final Item helmet = (Item) ShopScreen.itemCache.get("1");
        assertNotNull("his helmet in slot 1", helmet);
        paint();

        press(Canvas.KEY_NUM6);
        assertTrue("the selected item's text arrives", runUntil(() -> helmet.subItems != null));
        assertEquals(helmet.name, helmet.subItems[0]);
        paint();
        press(SOFT_LEFT);
        assertEquals("page two", Assets.TEXT_PAGE_TWO, card.focused.text);
        press(SOFT_LEFT);
        assertEquals("page one", Assets.TEXT_PAGE_ONE, card.focused.text);

        tapMiddleSoftKey();
        assertTrue("Actions opens the menu", Game.menu.visible);
        paint();
        // The menu: message, card, invite, challenge, follow.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertTrue("the invite makes a party of both", runUntil(() -> Hero.activeWindow != null && Hero.activeWindow.entries.size() == 2));
        assertTrue("he is told too", Play.receives(otherIn, Receiver.PARTY));
        other.close();
    }

    /**
     * Talking to the smith once his task is taken opens his forge (the rebuild tab); the
     * chosen item flies to the slot the server picked, the shuffle runs, a pick shows the result,
     * retry starts again and back leaves.
     */
    @Test
    public void rebuildShufflesPicksRetriesAndLeaves() {
        RebuildScreen tab = openForge();
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6);
        final Item chosen = (Item) Item.inventory.get(1);
        assertTrue("the chosen item's text arrives", runUntil(() -> chosen.subItems != null));
        paint();

        press(SOFT_LEFT);
        assertTrue("the item flies to the server's slot", runUntil(() -> RebuildScreen.centerReached));
        paint();
        press(SOFT_LEFT);
        assertTrue("the shuffle runs its rounds, then a slot may be picked", runUntil(() -> paint() != null && BaseTab.current().focused != null && BaseTab.current().focused.id == 3));
        press(Canvas.KEY_NUM6);
        press(SOFT_LEFT);
        assertTrue("the answer shows", runUntil(() -> RebuildScreen.showingAnswer));
        paint();

        assertEquals("again", 4, tab.focused.id);
        press(SOFT_LEFT);
        assertFalse(RebuildScreen.showingAnswer);
        assertTrue("the server's reply puts the item back in the centre", runUntil(() -> !RebuildScreen.centerReached));
        assertTrue("a new round starts", runUntil(() -> RebuildScreen.centerReached));
        press(SOFT_LEFT);
        assertTrue(runUntil(() -> BaseTab.current().focused != null && BaseTab.current().focused.id == 3));
        press(SOFT_LEFT);
        assertEquals("back", -1, tab.altFocus.id);
        press(SOFT_RIGHT);
        assertNull("back leaves the tab", BaseTab.current());
    }

    /** The card's info popup on the outfit he wears (type 1) has a Buy button; a tap buys it. */
    @Test
    public void playerCardBuysTheWornOutfit() throws Exception {
        logIn("buyer" + System.nanoTime() % 100000);
        Socket other = openCardOf("model" + System.nanoTime() % 100000);
        press(SOFT_LEFT);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM4);
        final Item outfit = (Item) ShopScreen.itemCache.get("12");
        assertEquals("his outfit in slot 12", 1, outfit.type);
        Play.frames(BaseTab.idleLimit + 1);
        paint();
        // The Buy button (ShopScreen.popupButton), where the info popup's paint put it.
        Button buy = (Button) field(Game.currentScreen, "popupButton");
        assertEquals(Assets.TEXT_POPUP, buy.text);
        Play.tap(buy.x, buy.y);
        assertTrue("the server sells it", runUntil(() -> Game.pendingScreen != null));
        other.close();
    }

    /** Equipping into a worn slot: as on the server, the old piece joins the end of the bag. */
    @Test
    public void theReplacedItemGoesBackToTheBag() {
        logIn("swap" + System.nanoTime() % 100000);
        final Item worn = (Item) Item.registry.get("0");
        Item carried = (Item) Item.inventory.get(0);
        Network.getInstance().sendEquip((byte) carried.id, (byte) 0);
        final int id = carried.id;
        assertTrue(runUntil(() -> ((Item) Item.registry.get("0")).id == id));
        assertFalse(carries(id));
        assertEquals(worn.id, ((Item) Item.inventory.get(Item.inventory.size() - 1)).id);
    }

    /** A right pick on the rebuild renames the listed item to what the server made of it. */
    @Test
    public void aRebuiltItemTakesItsNewNameInTheList() throws Exception {
        Item.inventory.clear();
        Item listed = Item.create(3, 2);
        listed.id = 77;
        listed.name = "Armour +1";
        Item.inventory.add(listed);
        new RebuildScreen("forge", Item.inventory).show();
        Play.receive(new Packet(Receiver.REBUILD).writeByte(2).writeByte(3).writeShort(77).writeByte(3).writeByte(2).writeByte(1)
                .writeString("Armour +2").writeByte(1).writeString("Defence +8").writeInt(100));
        assertTrue(RebuildScreen.showingAnswer);
        assertEquals("Armour +2", listed.name);
        assertEquals("Defence +8", listed.description[0]);
        assertNull("its server lines are asked again", listed.subItems);
    }

    /** On a lower row of a scrolled forge list, the item's popup stands just above its cell. */
    @Test
    public void aScrolledForgeListShowsThePopupAboveTheCell() {
        logIn("rows" + System.nanoTime() % 100000);
        Item.inventory.clear();
        for (int i = 0; i < 48; i++) {
            Item.inventory.add(Item.create(5, 2));
        }
        final RebuildScreen tab = new RebuildScreen("forge", Item.inventory);
        tab.show();
        press(Canvas.KEY_NUM5);
        for (int i = 0; i < 3; i++) {
            press(Canvas.KEY_NUM8);
        }
        final int cell = BaseTab.slotSize;
        final ScrollCamera view = (ScrollCamera) field(new Game(), "tabCamera");
        assertTrue("the list scrolls a row above the selection's", runUntil(() -> view.y == 2 * cell));
        // Right and back: the same cell, its popup (an item that asks for no text) built afresh.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM4);
        assertTrue(runUntil(() -> BaseTab.idleTicks > BaseTab.idleLimit));
        assertEquals("one line, just above the cell", tab.originY + 3 * cell - 7 - Game.lineHeight, tab.popupTop);
    }

    /**
     * Touch mode: a tap on a worn item shows its text in the tab's side area and the
     * page button, whose tap turns to page two (slots 12 to 23).
     */
    @Test
    public void touchCharacterTabShowsTheTextAndTurnsThePage() {
        logIn("touch" + System.nanoTime() % 100000);
        Game.touchMode = true;
        Game.gameScreen.onButtonAction(6, 0);
        CommandTab tab = (CommandTab) BaseTab.current();
        int gridX = (Integer) field(tab, "gridX");
        int gridY = (Integer) field(tab, "gridY");
        assertNotNull("slot 0 holds his weapon", Item.registry.get("0"));
        Play.tap(gridX + BaseTab.slotSize / 2, gridY + BaseTab.slotSize / 2);
        Play.frames(BaseTab.idleLimit + 1);
        paint();
        assertEquals("the text shows in the side area", tab.sideY, tab.popupTop);
        assertTrue("above the slots", tab.sideY + tab.sideHeight <= gridY);
        Button page = (Button) ((PopupMenu) field(tab, "childWidgets")).get(0);
        assertEquals(Assets.PREV, page.text);
        assertWhole(page);
        Play.tap(page.x, page.y);
        assertEquals("page two", 12, ((Byte) field(tab, "pageOffset")).intValue());
        Play.frames(BaseTab.idleLimit + 1);
        assertTrue("the text follows the page", tab.title.startsWith(((Item) Item.registry.get("12")).name));
    }

    /** Touch mode, page two: a special item's Equip shows that item's detail, not page one's. */
    @Test
    public void touchCharacterTabEquipsThePageTwoSpecial() {
        logIn("special" + System.nanoTime() % 100000);
        Item special = Item.create(9, 14);
        special.name = "Page two ring";
        special.description = new String[] {"Worn on page two."};
        Item.registry.put("13", special);
        Game.touchMode = true;
        Game.gameScreen.onButtonAction(6, 0);
        CommandTab tab = (CommandTab) BaseTab.current();
        int gridX = (Integer) field(tab, "gridX");
        int gridY = (Integer) field(tab, "gridY");
        Play.tap(gridX + BaseTab.slotSize / 2, gridY + BaseTab.slotSize / 2);
        Play.frames(BaseTab.idleLimit + 1);
        paint();
        Button page = (Button) ((PopupMenu) field(tab, "childWidgets")).get(0);
        Play.tap(page.x, page.y);
        Play.tap(gridX + BaseTab.slotSize * 3 / 2, gridY + BaseTab.slotSize / 2);
        Play.frames(BaseTab.idleLimit + 1);
        paint();
        Button equip = (Button) ((PopupMenu) field(tab, "childWidgets")).get(1);
        Play.tap(equip.x, equip.y);
        assertTrue("its detail shows", Game.pendingScreen instanceof PopupScreen);
        assertEquals(special.name, field(Game.pendingScreen, "title"));
    }

    /**
     * Touch mode: the forge shows the item's text in its side area, its buttons stand
     * whole on screen, clear of the list and of the slots, which stand whole in the panel, and
     * taps on them start, shuffle and take.
     */
    @Test
    public void touchRebuildButtonsSlotsAndResultShowWhole() {
        Game.touchMode = true;
        final RebuildScreen tab = openForge();
        Play.tap(tab.sideX + BaseTab.slotSize / 2, tab.originY + BaseTab.slotSize / 2);
        Play.frames(BaseTab.idleLimit + 1);
        paint();
        assertEquals("the text shows in the side area", tab.sideY, tab.popupTop);
        Button start = (Button) field(tab, "buttonTwo");
        assertWhole(start);
        Play.tap(start.x, start.y);
        assertTrue("the item flies to the server's slot", runUntil(() -> RebuildScreen.centerReached));
        Play.tap(start.x, start.y);
        assertTrue("the shuffle runs", runUntil(() -> (Boolean) field(tab, "canSelect")));
        Vector2[] slots = (Vector2[]) field(tab, "slotPositions");
        int frame = Bitmap.width(Draw.slotFrame.image);
        for (int i = 0; i < slots.length; i++) {
            assertTrue("slot " + i + " inside the panel", slots[i].x - frame / 2 >= tab.contentX + 2
                    && slots[i].x + frame / 2 <= tab.contentX + BaseTab.width - 2);
        }
        Play.tap((int) slots[0].x, (int) slots[0].y);
        assertTrue("the answer shows", runUntil(() -> RebuildScreen.showingAnswer));
        Button take = (Button) field(tab, "buttonThree");
        Button again = (Button) field(tab, "buttonFour");
        assertWhole(take);
        assertWhole(again);
        for (int i = 0; i < slots.length; i++) {
            assertTrue("clear of slot " + i, take.y + take.height / 2 < slots[i].y - frame / 2
                    && again.y + again.height / 2 < slots[i].y - frame / 2);
        }
        // Take: the server's answer opens the forge again on the list, the slots gone.
        Play.tap(take.x, take.y);
        assertTrue("the forge lists the bag again", runUntil(() -> BaseTab.current() != tab));
        assertTrue(BaseTab.current() instanceof RebuildScreen);
        assertEquals(0, ((Byte) field(BaseTab.current(), "phase")).intValue());
    }

    /** After a page switch the card's info popup is about the new page's item. */
    @Test
    public void playerCardPopupFollowsThePage() throws Exception {
        logIn("pager" + System.nanoTime() % 100000);
        Socket other = openCardOf("paged" + System.nanoTime() % 100000);
        press(Canvas.KEY_NUM6);
        Play.frames(BaseTab.idleLimit + 1);
        assertSame(ShopScreen.itemCache.get("1"), field(Game.currentScreen, "selectedItem"));
        press(SOFT_LEFT);
        assertEquals("page two", Assets.TEXT_PAGE_TWO, Game.currentScreen.focused.text);
        assertSame(ShopScreen.itemCache.get("13"), field(Game.currentScreen, "selectedItem"));
        assertEquals("its popup starts over", 0, BaseTab.idleTicks);
        press(SOFT_LEFT);
        assertSame("back on page one", ShopScreen.itemCache.get("1"), field(Game.currentScreen, "selectedItem"));
        other.close();
    }

    // ---- helpers ----

    /**
     * Logs a new player in and takes the smith's task: the smith (NPC 2) asks for his form, then
     * offers his task; once it is taken, talking to him opens his forge.
     */
    private static RebuildScreen openForge() {
        logIn("smithy" + System.nanoTime() % 100000);
        Network.getInstance().sendAnswers((short) 202, new String[] {"smithy", ""});
        Network.getInstance().sendInteract((byte) 2);
        assertTrue(runUntil(() -> Game.pendingScreen != null && field(Game.pendingScreen, "request") != null));
        ListenerTask task = (ListenerTask) field(Game.pendingScreen, "request");
        Game.closePopups();
        Network.getInstance().sendSlot((short) task.requestId, (byte) 0, (byte) 2);
        assertTrue(runUntil(() -> Game.pendingScreen != null && field(Game.pendingScreen, "request") == null));
        Game.closePopups();
        Network.getInstance().sendInteract((byte) 2);
        assertTrue("the forge opens", runUntil(() -> BaseTab.current() instanceof RebuildScreen));
        paint();
        return (RebuildScreen) BaseTab.current();
    }

    /** The button lies whole on the screen. */
    private static void assertWhole(Button b) {
        assertTrue(b.x - b.width / 2 >= 0 && b.x + b.width / 2 <= Game.screenWidth
                && b.y - b.height / 2 >= 0 && b.y + b.height / 2 <= Game.screenHeight);
    }


    /**
     * Logs in new players until one carries an item of his tier for an empty slot (1..4); returns
     * that item.
     */
    private static Item logInWithSpareItem() {
        for (int attempt = 0; attempt < 12; attempt++) {
            logIn("tabs" + attempt + "x" + System.nanoTime() % 100000);
            for (int i = 0; i < Item.inventory.size(); i++) {
                Item item = (Item) Item.inventory.get(i);
                if (item.type == 3 && item.level == GameScreen.playerUnit.tier && item.category >= 1
                        && item.category <= 4 && Item.registry.get("" + item.category) == null) {
                    return item;
                }
            }
        }
        throw new AssertionError("no player carried a spare item");
    }

    /** Another player logs in on a socket of his own; his card opens once he shows on the map. */
    private static Socket openCardOf(final String name) throws Exception {
        Socket other = new Socket("127.0.0.1", port);
        Play.login(name, "pw").write(other.getOutputStream());
        assertTrue("the other player shows on the map", runUntil(() -> findPlayer(name) != null));
        GameScreen.selectedUnit = findPlayer(name);
        Game.gameScreen.onButtonAction(30, 0);
        assertTrue("his card opens", runUntil(() -> Game.currentScreen instanceof ShopScreen));
        return other;
    }

    /** Where the item sits in the character tab's list: the catalogue's items of its slot kind. */
    private static int listIndex(Item item, int tier) {
        int index = 0;
        for (int i = 0; i < Item.allItems.size(); i++) {
            Item entry = (Item) Item.allItems.get(i);
            if (entry == item) {
                return index;
            }
            if (entry.type == 3 && entry.category == item.category && (entry.level == tier || entry.level > 3)) {
                index++;
            }
        }
        throw new AssertionError("not in the catalogue");
    }

    private static boolean carries(int id) {
        for (int i = 0; i < Item.inventory.size(); i++) {
            if (((Item) Item.inventory.get(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    private static Npc findPlayer(String name) {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc unit = (Npc) GameScreen.units.get(i);
            if (unit != null && name.equals(unit.name) && unit != GameScreen.playerUnit) {
                return unit;
            }
        }
        return null;
    }

    private static int sum(Stat[] stats) {
        int total = 0;
        for (int i = 0; stats != null && i < stats.length; i++) {
            total += stats[i].value;
        }
        return total;
    }

    /** A tap on the middle soft key, where Draw.paintSoftKey puts it. */
    private static void tapMiddleSoftKey() {
        paint();
        Play.tap(Game.centerX, Game.screenHeight - Button.HEIGHT / 2 - 1);
    }
}
