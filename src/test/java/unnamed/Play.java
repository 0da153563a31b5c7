package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * What the tests do to the game, as a player and its server would: a clean screen, keys, taps,
 * frames, paints, packets, logins, and one stand-in server shared by the whole test run.
 */
final class Play {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    private static StandInServer server;

    private Play() {
    }

    /** The device laid out for keys, with no popup, menu, tab window or held key left over. */
    static void clear() {
        TestDevice.start();
        Game.layout(TestDevice.screenWidth(), TestDevice.screenHeight());
        Game.touchMode = false;
        Game.touchLayout = false;
        Game.closePopups();
        Game.menu.close();
        if (BaseTab.current() != null) {
            BaseTab.current().close();
        }
        Game.resetInput();
    }

    /** A clean screen, and the player's hero up (a felled one stands up a while later), with no target, path or pick. */
    static void standStill() {
        clear();
        GameScreen.selectedUnit = null;
        final Hero hero = GameScreen.playerUnit;
        hero.target = null;
        hero.clearPath();
        assertTrue(runUntil(() -> hero.state != Npc.STATE_GONE));
    }

    /**
     * The start map (map 0; local unless Game.localMode is off) as a new start of the game finds
     * it: the saved records are read again and nothing else of the last run is left. With the
     * guide off, the hero walks free.
     */
    static void startMap(boolean guide) {
        clear();
        Game.inputLocked = false;
        Config.tutorialLocked = false;
        GameScreen.dialogState = new QuestProgress();
        GameScreen.tutorialShown = !guide;
        if (!guide) {
            GameScreen.dialogState.stage = -1;
        }
        GameScreen.playerUnit.clearPath();
        GameScreen.playerUnit.message = null;
        Unit.pauseMoves = false;
        MathUtil.cleanup();
        Game.level = null;
        Game.navigate(Config.gameScreen);
        assertSame(Game.gameScreen, Game.currentScreen);
    }

    /** Leaves no window, popup or local game behind for the next test. */
    static void leaveMap() {
        clear();
        Game.localMode = false;
        Unit.pauseMoves = false;
    }

    /**
     * Disconnects and points the client at the stand-in server, which is started once for the
     * JVM and stopped as it ends; returns its port.
     */
    static synchronized int server() throws IOException {
        if (server == null) {
            server = StandInServer.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        Network.getInstance().disconnect();
        System.setProperty("server.port", String.valueOf(server.port));
        return server.port;
    }

    /** Stores the login and picks "Play online" (row 0 of the main menu). */
    static void playOnline(String name, String pass) {
        Credentials.user.set(name);
        Credentials.pass.set(pass);
        Credentials.save();
        press(Canvas.KEY_NUM5);
        assertTrue(Game.currentScreen instanceof LoginScreen);
    }

    /** A new player logs in from the main menu and fires through the story into the world. */
    static void enterWorld(String name) {
        Game.navigate(Config.menuScreen);
        playOnline(name, "pw");
        assertTrue("logged in as " + name, runUntil(() -> LoginState.loggedIn
                && (Game.currentScreen instanceof StoryScreen || Game.currentScreen == Game.gameScreen)));
        for (int i = 0; i < 100 && Game.currentScreen != Game.gameScreen; i++) {
            press(Canvas.KEY_NUM5);
        }
        assertSame(Game.gameScreen, Game.currentScreen);
    }

    /**
     * A new player enters the town on a stand-in server of his own (a monster killed there stays
     * away for a while, and would in other classes), with the guide quit.
     */
    static StandInServer ownTown(String name) throws IOException {
        clear();
        Game.localMode = false;
        Network.getInstance().disconnect();
        StandInServer own = StandInServer.start();
        enterWorld(name + own.port);
        // The pause menu's entry that quits the guide gives the hero back to the player.
        Game.gameScreen.onButtonAction(17, 0);
        return own;
    }

    /** Logs a player in over the network alone (guide offer off) and shows the world screen. */
    static void logIn(final String name) {
        GameScreen.tutorialShown = true;
        Hero.character = null;
        Network.getInstance().login(name, "pw", "1", "0", "0", "0", (byte) 0, "test");
        assertTrue("logged in as " + name, runUntil(() -> LoginState.loggedIn
                && name.equals(GameScreen.playerUnit.name) && Hero.character != null));
        Game.navigate(Config.gameScreen);
        assertSame(Game.gameScreen, Game.currentScreen);
    }

    /** The login packet another client sends. */
    static Packet login(String name, String pass) {
        return new Packet(Network.LOGIN).writeString(name).writeString(pass).writeString("1")
                .writeString("0").writeString("0").writeString("0").writeByte(0).writeString("test");
    }

    /** Reads another client's packets until one of the type comes (false after 5 s). */
    static boolean receives(InputStream in, byte type) throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (Packet.read(in).type == type) {
                return true;
            }
        }
        return false;
    }

    /** The packet as the receiver reads it off the connection, applied by the next frame. */
    static void receive(Packet out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.write(bytes);
        Receiver.received.addElement(Packet.read(new ByteArrayInputStream(bytes.toByteArray())));
        Game.runFrame();
    }

    /** Runs frames until the condition holds (true) or 8 s have gone (false). */
    static boolean runUntil(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Game.runFrame();
            if (c.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Game.runFrame();
        }
    }

    /** A key pressed and let go, then one frame. */
    static void press(int keyCode) {
        Game.keyDown(keyCode);
        Game.keyUp(keyCode);
        Game.runFrame();
    }

    /** A key held for the given number of frames, then let go for one. */
    static void hold(int keyCode, int n) {
        Game.keyDown(keyCode);
        frames(Math.max(1, n));
        Game.keyUp(keyCode);
        Game.runFrame();
    }

    static void tap(int x, int y) {
        Game.pointerDown(x, y);
        Game.runFrame();
        Game.pointerUp(x, y);
        Game.runFrame();
    }

    static Image paint() {
        Image image = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.paintFrame(new Graphics(image.getGraphics()));
        return image;
    }

    /** A box's text, its wrapped lines joined again. */
    static String text(Widget box) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < box.lines.length; i++) {
            b.append(i > 0 ? " " : "").append(box.lines[i].trim());
        }
        return b.toString();
    }

    /** A field the program keeps private, looked up in the object's class and its superclasses. */
    static Object field(Object owner, String name) {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Moves the open menu's highlight to the entry whose caption ends with the label (toggles
     * start with their state) and picks it with fire; fails when the menu has no such entry.
     */
    static void choose(String label) {
        PopupMenu items = (PopupMenu) field(Game.menu, "items");
        int columns = ((Integer) field(Game.menu, "columns")).intValue();
        int row = -1;
        for (int i = 0; i < items.size() && row < 0; i++) {
            if (((Button) items.get(i)).text.endsWith(label)) {
                row = i;
            }
        }
        assertTrue("the menu lists " + label, row >= 0);
        for (int i = 0; i < row / columns; i++) {
            press(Canvas.KEY_NUM8);
        }
        for (int i = 0; i < row % columns; i++) {
            press(Canvas.KEY_NUM6);
        }
        press(Canvas.KEY_NUM5);
    }
}
