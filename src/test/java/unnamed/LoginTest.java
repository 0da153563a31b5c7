package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.login;
import static unnamed.Play.paint;
import static unnamed.Play.playOnline;
import static unnamed.Play.press;
import static unnamed.Play.runUntil;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Logging in through the stand-in server. The main menu's "Play online" row logs
 * in with the stored login (ServerInit, LoginScreen.logIn): Network.connect runs LoadTask,
 * whose receiver queues the server's packets for the game loop. A good login
 * puts the hero on its map among the map's units; a refused one, or a server that cannot be
 * reached, leaves the login form up with the reason.
 */
public class LoginTest {
    private static int port;

    @Before
    public void openMenu() throws Exception {
        Play.clear();
        port = Play.server();
        // No guide: its offer would come up over the world.
        GameScreen.tutorialShown = true;
        Game.navigate(Config.menuScreen);
    }

    @AfterClass
    public static void leave() {
        Network.getInstance().disconnect();
    }

    @Test
    public void loginPutsTheHeroOnItsMapAmongTheUnits() {
        String name = "knight" + System.nanoTime() % 100000;
        playOnline(name, "secret");
        assertTrue(runUntil(() -> LoginState.loggedIn));
        // A new player reads the story first; fire turns its pages until the map shows.
        for (int i = 0; i < 100 && Game.currentScreen != Game.gameScreen; i++) {
            press(Canvas.KEY_NUM5);
        }
        assertSame(Game.gameScreen, Game.currentScreen);
        Hero hero = GameScreen.playerUnit;
        assertEquals(name, hero.name);
        assertEquals(0, Game.level.mapId);
        assertSame("the hero is one of the map's units", hero, GameScreen.findUnit((short) hero.id, (byte) 1));
        assertEquals(1, hero.tier);
        assertNotNull("worn weapon in slot 0", Item.registry.get("0"));
        assertEquals("five pieces, a potion and a companion", 7, Item.inventory.size());
        assertSame(Item.inventory.get(0), Item.get(((Item) Item.inventory.get(0)).id));

        // A room button of the score menu takes the hero to map 1, where the monsters live.
        Game.gameScreen.onButtonAction(9, 1);
        assertTrue(runUntil(() -> Game.level.mapId == 1 && countMonsters() > 0));
        assertEquals("on the tile the server put it", 3, hero.posX / Config.tileSize);
        assertSame(hero, GameScreen.findUnit((short) hero.id, (byte) 1));
    }

    @Test
    public void aWrongPasswordIsRefusedOnTheLoginForm() throws Exception {
        String name = "guard" + System.nanoTime() % 100000;
        // The account is made by another client first.
        Socket other = new Socket("127.0.0.1", port);
        login(name, "right").write(other.getOutputStream());
        assertEquals(Receiver.LOGIN_RESULT, Packet.read(new DataInputStream(other.getInputStream())).type);

        playOnline(name, "wrong");
        assertTrue(runUntil(() -> !LoginState.busy && Game.currentScreen instanceof LoginScreen
                && ((LoginScreen) Game.currentScreen).status.startsWith("Wrong password")));
        assertFalse(LoginState.loggedIn);
        paint();
        other.close();
    }

    @Test
    public void aServerThatCannotBeReachedIsReportedOnTheForm() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("server.port", String.valueOf(closed.getLocalPort()));
        closed.close();
        String lost = "lost" + System.nanoTime() % 100000;
        playOnline(lost, "x");
        assertTrue(runUntil(() -> ((LoginScreen) Game.currentScreen).status == Assets.connectFailedText));
        assertFalse(Network.getInstance().running);
        assertFalse(LoginState.busy);

        // With the server back, the next login goes out alone: the failed attempt's login is not
        // sent after it, so its name stays free on the server.
        Play.server();
        Game.navigate(Config.menuScreen);
        playOnline("found" + System.nanoTime() % 100000, "y");
        assertTrue(runUntil(() -> LoginState.loggedIn));
        Socket other = new Socket("127.0.0.1", port);
        login(lost, "z").write(other.getOutputStream());
        Packet result = Packet.read(new DataInputStream(other.getInputStream()));
        assertEquals("a new account", 1, result.readByte());
        other.close();
    }

    private static int countMonsters() {
        int n = 0;
        for (int i = 0; i < GameScreen.units.size(); i++) {
            if (GameScreen.units.get(i) instanceof Monster) {
                n++;
            }
        }
        return n;
    }
}
