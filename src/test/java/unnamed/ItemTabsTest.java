package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 7, jobs 9 to 11, played against the stand-in server: the character tab (CommandTab as
 * Game.openCharacter opens it for GameScreen's action 6), another player's card (ShopScreen,
 * opened by the reply to GameScreen's action 30) and the smith's rebuild tab (RebuildScreen,
 * opened by the reply to talking to him). Keys and taps go through Game's frame loop.
 */
public class ItemTabsTest {
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        TestDevice.start();
        // The interface pictures, as TemMidlet loads them at the start.
        Draw.loadImages();
        // No guide: its offer would come up over the tabs.
        GameScreen.tutorialShown = true;
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        Network.getInstance().disconnect();
        server.stop();
    }

    @Before
    public void reset() {
        Network.getInstance().disconnect();
        System.setProperty("server.port", String.valueOf(server.port));
        Game.layout(TestDevice.screenWidth(), TestDevice.screenHeight());
        Game.touchMode = false;
        Game.closePopups();
        Game.menu.close();
        if (BaseTab.current() != null) {
            BaseTab.current().close();
        }
        Game.resetInput();
    }

    /**
     * Job 9: the character tab opens from the world screen, shows both pages of slots, asks the
     * server what the stats would be with a listed item and shows them, and equips the item: the
     * server's reply fills the slot and the stats.
     */
    @Test
    public void characterTabPreviewsAndEquipsAnItem() {
        Item spare = logInWithSpareItem();
        final Hero hero = GameScreen.playerUnit;
        final int statsBefore = sum(hero.menuItems);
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
        tapSoftKey(2);
        assertEquals("on page two", Assets.NEXT, tab.hovered.text);
        paint();
        tapSoftKey(2);
        assertEquals("back on page one", Assets.PREV, tab.hovered.text);

        for (int i = 0; i < slot; i++) {
            press(Canvas.KEY_NUM6);
        }
        press(SOFT_LEFT);
        assertEquals("the list is open: the left soft key equips", 1, tab.focused.id);
        for (int i = listIndex(spare, hero.tier); i > 0; i--) {
            press(Canvas.KEY_NUM6);
        }
        assertTrue("the preview arrives", runUntil(new Condition() {
            boolean met() {
                return CommandTab.stats != null;
            }
        }));
        assertTrue("with the item the stats grow", sum(CommandTab.stats) > statsBefore);
        paint();

        press(SOFT_LEFT);
        assertTrue("the server's reply fills the slot", runUntil(new Condition() {
            boolean met() {
                Item worn = (Item) Item.registry.get("" + slot);
                return worn != null && sum(hero.menuItems) > statsBefore;
            }
        }));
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
     * Job 10: another player's card opens for the selected player, browses his slots and fetches
     * their text, and its action menu invites him into a party.
     */
    @Test
    public void playerCardBrowsesAndInvites() throws Exception {
        logIn("viewer" + System.nanoTime() % 100000);
        String otherName = "shown" + System.nanoTime() % 100000;
        Socket other = new Socket("127.0.0.1", server.port);
        new Packet(Network.LOGIN).writeString(otherName).writeString("pw").writeString("1").writeString("0")
                .writeString("0").writeString("0").writeByte(0).writeString("test").write(other.getOutputStream());
        final InputStream otherIn = new DataInputStream(other.getInputStream());
        final String name = otherName;
        assertTrue("the other player shows on the map", runUntil(new Condition() {
            boolean met() {
                return findPlayer(name) != null;
            }
        }));
        GameScreen.selectedUnit = findPlayer(otherName);
        Game.gameScreen.onButtonAction(30, 0);
        assertTrue("his card opens", runUntil(new Condition() {
            boolean met() {
                return Game.currentScreen instanceof ShopScreen;
            }
        }));
        ShopScreen card = (ShopScreen) Game.currentScreen;
        assertEquals(otherName, ShopScreen.hero.name);
        final Item helmet = (Item) ShopScreen.itemCache.get("1");
        assertNotNull("his helmet in slot 1", helmet);
        paint();

        press(Canvas.KEY_NUM6);
        assertTrue("the selected item's text arrives", runUntil(new Condition() {
            boolean met() {
                return helmet.subItems != null;
            }
        }));
        assertEquals(helmet.name, helmet.subItems[0]);
        paint();
        press(SOFT_LEFT);
        assertEquals("page two", Assets.TEXT_PAGE_TWO, card.focused.text);
        press(SOFT_LEFT);
        assertEquals("page one", Assets.TEXT_PAGE_ONE, card.focused.text);

        tapSoftKey(2);
        assertTrue("Actions opens the menu", Game.menu.visible);
        paint();
        // The menu: message, card, invite, challenge, follow.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM5);
        assertTrue("the invite makes a party of both", runUntil(new Condition() {
            boolean met() {
                return Hero.activeWindow != null && Hero.activeWindow.entries.size() == 2;
            }
        }));
        assertTrue("he is told too", receives(otherIn, Receiver.PARTY));
        other.close();
    }

    /**
     * Job 11: talking to the smith once his task is taken opens his forge (the rebuild tab); the
     * chosen item flies to the slot the server picked, the shuffle runs, a pick shows the result,
     * retry starts again and back leaves.
     */
    @Test
    public void rebuildShufflesPicksRetriesAndLeaves() {
        logIn("smithy" + System.nanoTime() % 100000);
        // The smith (NPC 2) asks for his form, then offers his task; once it is taken, talking
        // to him opens his forge.
        Network.getInstance().sendAnswers((short) 202, new String[] {"smithy", ""});
        Network.getInstance().sendInteract((byte) 2);
        assertTrue(runUntil(new Condition() {
            boolean met() {
                return Game.pendingScreen != null && field(Game.pendingScreen, "request") != null;
            }
        }));
        ListenerTask task = (ListenerTask) field(Game.pendingScreen, "request");
        Game.closePopups();
        Network.getInstance().sendSlot((short) task.requestId, (byte) 0, (byte) 2);
        assertTrue(runUntil(new Condition() {
            boolean met() {
                return Game.pendingScreen != null && field(Game.pendingScreen, "request") == null;
            }
        }));
        Game.closePopups();
        Network.getInstance().sendInteract((byte) 2);
        assertTrue("the forge opens", runUntil(new Condition() {
            boolean met() {
                return BaseTab.current() instanceof RebuildScreen;
            }
        }));
        RebuildScreen tab = (RebuildScreen) BaseTab.current();
        paint();
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM6);
        final Item chosen = (Item) Item.inventory.get(1);
        assertTrue("the chosen item's text arrives", runUntil(new Condition() {
            boolean met() {
                return chosen.subItems != null;
            }
        }));
        paint();

        press(SOFT_LEFT);
        assertTrue("the item flies to the server's slot", runUntil(new Condition() {
            boolean met() {
                return RebuildScreen.centerReached;
            }
        }));
        paint();
        press(SOFT_LEFT);
        assertTrue("the shuffle runs its rounds, then a slot may be picked", runUntil(new Condition() {
            boolean met() {
                paint();
                return BaseTab.current().focused != null && BaseTab.current().focused.id == 3;
            }
        }));
        press(Canvas.KEY_NUM6);
        press(SOFT_LEFT);
        assertTrue("the answer shows", runUntil(new Condition() {
            boolean met() {
                return RebuildScreen.showingAnswer;
            }
        }));
        paint();

        assertEquals("again", 4, tab.focused.id);
        press(SOFT_LEFT);
        assertFalse(RebuildScreen.showingAnswer);
        assertTrue("the server's reply puts the item back in the centre", runUntil(new Condition() {
            boolean met() {
                return !RebuildScreen.centerReached;
            }
        }));
        assertTrue("a new round starts", runUntil(new Condition() {
            boolean met() {
                return RebuildScreen.centerReached;
            }
        }));
        press(SOFT_LEFT);
        assertTrue(runUntil(new Condition() {
            boolean met() {
                return BaseTab.current().focused != null && BaseTab.current().focused.id == 3;
            }
        }));
        press(SOFT_LEFT);
        assertEquals("back", -1, tab.altFocus.id);
        press(SOFT_RIGHT);
        assertNull("back leaves the tab", BaseTab.current());
    }

    /** The card's info popup on the outfit he wears (type 1) has a Buy button; a tap buys it. */
    @Test
    public void playerCardBuysTheWornOutfit() throws Exception {
        logIn("buyer" + System.nanoTime() % 100000);
        final String name = "model" + System.nanoTime() % 100000;
        Socket other = new Socket("127.0.0.1", server.port);
        new Packet(Network.LOGIN).writeString(name).writeString("pw").writeString("1").writeString("0")
                .writeString("0").writeString("0").writeByte(0).writeString("test").write(other.getOutputStream());
        assertTrue(runUntil(new Condition() {
            boolean met() {
                return findPlayer(name) != null;
            }
        }));
        GameScreen.selectedUnit = findPlayer(name);
        Game.gameScreen.onButtonAction(30, 0);
        assertTrue(runUntil(new Condition() {
            boolean met() {
                return Game.currentScreen instanceof ShopScreen;
            }
        }));
        press(SOFT_LEFT);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM4);
        final Item outfit = (Item) ShopScreen.itemCache.get("12");
        assertEquals("his outfit in slot 12", 1, outfit.type);
        for (int i = 0; i <= BaseTab.idleLimit; i++) {
            Game.runFrame();
        }
        paint();
        Button buy = buyButton();
        Game.pointerDown(buy.x, buy.y);
        Game.runFrame();
        Game.pointerUp(buy.x, buy.y);
        Game.runFrame();
        assertTrue("the server sells it", runUntil(new Condition() {
            boolean met() {
                return Game.pendingScreen != null;
            }
        }));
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
        assertTrue(runUntil(new Condition() {
            boolean met() {
                return ((Item) Item.registry.get("0")).id == id;
            }
        }));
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
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        new Packet(Receiver.REBUILD).writeByte(2).writeByte(3).writeShort(77).writeByte(3).writeByte(2).writeByte(1)
                .writeString("Armour +2").writeByte(1).writeString("Defence +8").writeInt(100).write(bytes);
        Receiver.handle(Packet.read(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(RebuildScreen.showingAnswer);
        assertEquals("Armour +2", listed.name);
        assertEquals("Defence +8", listed.description[0]);
        assertNull("its server lines are asked again", listed.subItems);
    }

    // ---- helpers ----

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

    private static void logIn(final String name) {
        Hero.character = null;
        Network.getInstance().login(name, "pw", "1", "0", "0", "0", (byte) 0, "test");
        assertTrue("logged in as " + name, runUntil(new Condition() {
            boolean met() {
                return LoginState.loggedIn && name.equals(GameScreen.playerUnit.name) && Hero.character != null;
            }
        }));
        Game.navigate(Config.gameScreen);
        assertSame(Game.gameScreen, Game.currentScreen);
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

    /** The card's Buy button (ShopScreen.popupButton), where the info popup's paint put it. */
    private static Button buyButton() {
        Button b = (Button) field(Game.currentScreen, "popupButton");
        assertEquals(Assets.TEXT_POPUP, b.text);
        return b;
    }

    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /** Reads the other client's packets until one of the type comes (false after 5 s). */
    private static boolean receives(InputStream in, byte type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (Packet.read(in).type == type) {
                return true;
            }
        }
        return false;
    }

    abstract static class Condition {
        abstract boolean met();
    }

    /** Runs frames until the condition holds (true) or 5 s have gone (false). */
    private static boolean runUntil(Condition c) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Game.runFrame();
            if (c.met()) {
                return true;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
            }
        }
        return false;
    }

    private static void press(int keyCode) {
        Game.keyDown(keyCode);
        Game.keyUp(keyCode);
        Game.runFrame();
    }

    /** A tap on a soft key (0 left, 1 right, 2 middle), where Draw.paintSoftKey puts it. */
    private static void tapSoftKey(int side) {
        paint();
        int y = Game.screenHeight - Button.HEIGHT / 2 - 1;
        int x = side == 0 ? Button.WIDTH / 2 + 1 : side == 1 ? Game.screenWidth - Button.WIDTH / 2 - 1 : Game.centerX;
        Game.pointerDown(x, y);
        Game.runFrame();
        Game.pointerUp(x, y);
        Game.runFrame();
    }

    private static Image paint() {
        Image image = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.paintFrame(new Graphics(image.getGraphics()));
        return image;
    }
}
