package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.field;
import static unnamed.Play.logIn;
import static unnamed.Play.press;
import static unnamed.Play.runUntil;

import java.io.DataInputStream;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PopupScreen's question and reward boxes, opened by the receiver for what the stand-in server
 * sends: another player's challenge asks (showChoice), a task done reveals its reward
 * (showReveal).
 */
public class PopupOpenersTest {
    /** A server of its own: the slimes killed here stay away for a while. */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The device starts and the images load before any test logs in and paints.
        TestDevice.start();
        Draw.loadImages();
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        Network.getInstance().disconnect();
        server.stop();
    }

    @Before
    public void reset() {
        Play.clear();
        Network.getInstance().disconnect();
        // Play.clear leaves the port alone, so this line sends logIn to this class's server and
        // not to the shared one.
        System.setProperty("server.port", String.valueOf(server.port));
        Session.update(Session.IDLE, "");
    }

    @Test
    public void anotherPlayersChallengeAsksAndAcceptMatchesBoth() throws Exception {
        String name = "asked" + System.nanoTime() % 100000;
        logIn(name);
        Game.closePopups();
        final String rival = "rival" + System.nanoTime() % 100000;
        Socket other = new Socket("127.0.0.1", server.port);
        Play.login(rival, "pw").write(other.getOutputStream());
        // The challenge names the logged-in player as its target, and its other fields are sent as
        // zeros.
        new Packet(Network.CHALLENGE).writeByte(0).writeString(name).writeByte(0).writeShort(0).writeInt(0)
                .write(other.getOutputStream());
        assertTrue("the challenge asks", runUntil(() -> Game.pendingScreen != null && Game.pendingScreen.state == 1));
        assertTrue(Play.text(Game.pendingScreen).startsWith(rival + " challenges you"));

        // Fire picks Accept, which closes the question and sends the answer to the server.
        press(Canvas.KEY_NUM5);
        assertNull("Accept closes the question", Game.pendingScreen);
        assertTrue("accepted, the match is on", runUntil(() -> Session.current != null && rival.equals(Session.current.opponentName)));
        // Play.receives skips the rival's other packets until a MATCH arrives, or gives up after 5
        // s.
        assertTrue("the challenger is matched too", Play.receives(new DataInputStream(other.getInputStream()), Receiver.MATCH));
        other.close();
    }

    @Test
    public void aTaskDoneRevealsItsReward() throws Exception {
        logIn("hunter" + System.nanoTime() % 100000);
        Game.closePopups();
        // The elder's task: three slimes. Taken up, then three slimes killed, one blow each (the
        // stand-in adds the skill slot, here 127, to the attack).
        Network.getInstance().sendInteract((byte) 1);
        assertTrue("the elder offers his task", runUntil(() -> Game.pendingScreen != null && Game.pendingScreen.state == 1));
        // The offered task is read from the box's private field, and its requestId is sent back
        // with sendSlot to take the task up.
        ListenerTask task = (ListenerTask) field(Game.pendingScreen, "request");
        Network.getInstance().sendSlot((short) task.requestId, (byte) 0, (byte) 2);
        Game.closePopups();
        // A fallen slime stays away a while: one slime each in the town, the meadow and the forest.
        for (byte room = 0; room < 3; room++) {
            final Level left = Game.level;
            Network.getInstance().joinRoom(room);
            // Waiting for a new Level object keeps the last room's slime from passing the check.
            assertTrue("a slime is about", runUntil(() -> Game.level != left && slime() != null));
            final Npc slime = slime();
            PopupMenu targets = new PopupMenu();
            targets.add(new ItemSlot((short) slime.id, (byte) 0));
            Network.getInstance().sendSingle(targets, (byte) 127);
            assertTrue("the slime dies", runUntil(() -> slime.health == 0 || slime.dead));
        }
        // The count taken before the reward puts the won item at index carried.
        final int carried = Item.inventory.size();
        Network.getInstance().sendInteract((byte) 1);
        assertTrue("the reward is revealed", runUntil(() -> Game.pendingScreen != null && Game.pendingScreen.state == 11));
        assertEquals("the item won is carried", carried + 1, Item.inventory.size());
        Player[] won = (Player[]) field(Game.pendingScreen, "players");
        assertEquals(((Item) Item.inventory.get(carried)).name, won[0].icon);
        // The reward starts hidden, and over the frames that follow its active flag becomes 1 and
        // the box drops to the single Close button.
        assertEquals("hidden at first", 0, won[0].active);
        assertTrue("then shown, and Close comes up", runUntil(() -> ((PopupMenu) field(Game.pendingScreen, "buttons")).size() == 1));
        assertEquals(1, won[0].active);
        press(Canvas.KEY_NUM5);
        assertNull("Close closes it", Game.pendingScreen);
    }

    /**
     * Returns the first living team-0 Slime among the map's units, or null if none is about.
     */
    private static Npc slime() {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc unit = (Npc) GameScreen.units.get(i);
            if (unit != null && unit.team == 0 && "Slime".equals(unit.name) && !unit.dead && unit.health > 0) {
                return unit;
            }
        }
        return null;
    }
}
