package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.choose;
import static unnamed.Play.field;
import static unnamed.Play.press;
import static unnamed.Play.runUntil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game screen's menus, online against the stand-in. The pause button (right
 * soft key) opens the pause menu: its toggles, the ranking list (once the server has ranked the
 * player, after a kill) that joins a ranked room, and the level entry that leaves for the home
 * room, and the language button whose menu asks the server for another language; the server's
 * answer relabels the screen (refreshLabels). The options menu (showOptions) works the same way.
 */
public class GameScreenMenusTest {
    /** A server of its own: its ranking counts every player it knows, and a killed monster stays away. */
    private static StandInServer server;
    private static GameScreen screen;
    private static String[] english;

    /** Logs a new player in from the main menu, past the story, into the game screen. */
    @BeforeClass
    public static void enterTheWorld() throws Exception {
        Play.clear();
        Game.noSelection = false;
        Game.localMode = false;
        Network.getInstance().disconnect();
        server = StandInServer.start();
        Play.enterWorld("menus" + server.port);
        screen = Game.gameScreen;
        english = new String[] {Assets.upgradeText, Assets.defaultLabel, Assets.sellText, Assets.rallyText,
            Assets.stopText, Assets.buildText, Assets.pauseText, Assets.helpText, Assets.skillText,
            Assets.attackText, Assets.cancelText, Assets.moveText, Assets.scoreText, Assets.levelText,
            Assets.chatText, Assets.goldText, Assets.lifeText, Assets.bonusText, Assets.shieldText,
            Assets.speedText, Assets.towerText, Assets.powerText, Assets.exitText};
    }

    /** No popup or guide hint over the screen; the player is unranked. */
    @Before
    public void clearTheScreen() {
        Game.closePopups();
        GameScreen.dialogState.stage = -1;
        GameScreen.playerUnit.ranking = 0;
        assertSame(screen, Game.currentScreen);
    }

    @AfterClass
    public static void leave() {
        Game.closePopups();
        Assets.setLabels(english);
        screen.refreshLabels();
        Network.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void pauseMenuTogglesAutoSkill() {
        int before = Hero.autoSkill;
        openPause();
        choose(Assets.lifeText);
        assertFalse(Game.menu.visible);
        assertEquals(before >= 0 ? -1 : 0, Hero.autoSkill);
        assertEquals(Hero.autoSkill == 0, Hero.autoSkillOn);
        Game.closePopups();
        openPause();
        choose(Assets.lifeText);
        assertEquals(before, Hero.autoSkill);
    }

    @Test
    public void aKillRanksThePlayerAndTheRankingListJoinsARankedRoom() {
        // The server ranks a player with experience: a town monster is hit until it falls.
        Npc monster = null;
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc u = (Npc) GameScreen.units.get(i);
            if (u != null && u.team == 0 && !u.dead && !u.dying) {
                monster = u;
            }
        }
        assertNotNull("the town has monsters", monster);
        GameScreen.playerUnit.level = 0;
        final Npc target = monster;
        for (int hit = 0; hit < 20 && GameScreen.playerUnit.ranking == 0; hit++) {
            PopupMenu targets = new PopupMenu();
            targets.add(new ItemSlot((short) target.id, (byte) 0));
            Network.getInstance().sendSingle(targets, (byte) 0);
            final int health = target.health;
            runUntil(() -> target.health != health || GameScreen.playerUnit.ranking != 0);
        }
        runUntil(() -> GameScreen.playerUnit.ranking != 0);
        assertEquals(1, GameScreen.playerUnit.ranking);
        assertEquals("the HUD's level is the server's", 1, GameScreen.playerUnit.level);
        // The blows' first effect sheets may have opened the download box over the map.
        Game.closePopups();
        openPause();
        choose(Assets.scoreText);
        assertTrue("the ranking list opens", Game.menu.visible);
        choose(Assets.rankNames[2]);
        waitForMap(2);
    }

    @Test
    public void levelLeavesForTheHomeRoom() {
        Network.getInstance().joinRoom((byte) 1);
        waitForMap(1);
        openPause();
        // Unranked: no question asked.
        choose(Assets.levelText);
        assertSame(null, Game.pendingDialog);
        waitForMap(0);
    }

    @Test
    public void rankedPlayersConfirmLeaving() {
        Network.getInstance().joinRoom((byte) 3);
        waitForMap(3);
        GameScreen.playerUnit.ranking = 3;
        openPause();
        choose(Assets.levelText);
        assertTrue("a question comes first", Game.pendingDialog instanceof PopupScreen);
        assertEquals(3, Game.level.mapId);
        // Fire presses the question's first button, the one that leaves.
        press(Canvas.KEY_NUM5);
        waitForMap(0);
    }

    @Test
    public void theArenasAttackControlSeeksAMatchWhoseActionsShowUntilItIsLeft() throws Exception {
        // The ranking list's last entry joins the arena, where the attack control seeks a match.
        GameScreen.playerUnit.ranking = 1;
        openPause();
        choose(Assets.scoreText);
        choose(Assets.rankNames[4]);
        waitForMap(4);
        // Another player seeks a match first; the two are matched, each told the other's name.
        String rival = "rival" + server.port;
        Socket other = new Socket("127.0.0.1", server.port);
        other.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(other.getInputStream());
        Play.login(rival, "pw").write(other.getOutputStream());
        new Packet(Network.MATCH).writeByte(59).write(other.getOutputStream());
        assertEquals("the rival waits", 1, next(in, Receiver.MATCH).readByte());
        press(Play.SOFT_LEFT);
        assertSame("the match search opens", Game.matchSearch, Game.currentScreen);
        Packet matched = next(in, Receiver.MATCH);
        assertEquals(2, matched.readByte());
        assertEquals(GameScreen.playerUnit.name, matched.readString());
        assertTrue("the match's actions show", runUntil(() -> Game.menu.visible));
        assertEquals(rival, Session.current.opponentName);
        // An action reaches the rival, and the stand-in's answer shows.
        choose(Assets.helpText);
        assertTrue(next(in, Receiver.NOTICE).readString().startsWith(GameScreen.playerUnit.name + " gave you 10 gold"));
        assertTrue(runUntil(() -> Game.pendingScreen != null));
        assertTrue(Play.text(Game.pendingScreen).startsWith("You gave " + rival));
        press(Canvas.KEY_NUM5);
        assertTrue("the actions come back", runUntil(() -> Game.menu.visible));
        // Leaving ends the match for both and takes the player back to town, where the attack
        // control opens the bag.
        choose(Assets.cancelText);
        waitForMap(0);
        assertNull(Session.current);
        assertEquals(0, next(in, Receiver.MATCH).readByte());
        press(Play.SOFT_LEFT);
        assertNotNull("the bag opens", BaseTab.current());
        assertSame(Game.tabWindow, BaseTab.current());
        BaseTab.current().close();
        other.close();
    }

    @Test
    public void languageReplyRelabelsTheScreen() {
        openPause();
        choose(Assets.exitText);
        assertTrue("the language menu opens", Game.menu.visible);
        choose("es");
        assertEquals("es", GameScreen.playerUnit.language);
        runUntil(() -> !english[6].equals(screen.pauseButton.text));
        assertEquals(Assets.pauseText, screen.pauseButton.text);
        assertEquals("Atacar", screen.attackButton.text);
    }

    @Test
    public void optionsToggleMapDetailsAndOpenPowerSaving() {
        boolean extra = Hud.extraEnabled;
        screen.showOptions();
        assertTrue(Game.menu.visible);
        choose(Assets.extraText);
        assertEquals(!extra, Hud.extraEnabled);
        screen.showOptions();
        choose(Assets.powerText);
        assertTrue("power saving opens its own menu", Game.menu.visible);
        boolean low = Game.lowDetail;
        choose(Assets.lowDetailText);
        assertEquals(!low, Game.lowDetail);
        Game.closePopups();
        Hud.extraEnabled = extra;
        Game.lowDetail = low;
    }

    /** The pause button is the right soft key once the HUD has been drawn. */
    private void openPause() {
        Play.paint();
        press(Play.SOFT_RIGHT);
        assertTrue("the pause menu opens", Game.menu.visible);
        assertSame(Game.menu, Game.pendingDialog);
    }

    /** Reads another client's packets until one of the type comes. */
    private static Packet next(DataInputStream in, byte type) throws IOException {
        Packet p;
        do {
            p = Packet.read(in);
        } while (p.type != type);
        return p;
    }

    private void waitForMap(final int mapId) {
        runUntil(() -> Game.level != null && Game.level.mapId == mapId);
        assertNotNull(Game.level);
        assertEquals(mapId, Game.level.mapId);
    }
}
