package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 7, job 15: the game screen's menus, online against the stand-in. The pause button (right
 * soft key) opens the pause menu: its toggles, the ranking list (once the server has ranked the
 * player, after a kill) that joins a ranked room, and the level entry that leaves for the home
 * room. The options menu (showOptions) and the language menu (the language button) work the same
 * way; the server's answer to a language change relabels the screen (refreshLabels).
 */
public class GameScreenMenusTest {
    private static final int SOFT_RIGHT = -7;

    private static StandInServer server;
    private static GameScreen screen;
    private static String[] english;

    /** Logs a new player in from the main menu, past the story, into the game screen. */
    @BeforeClass
    public static void enterTheWorld() throws Exception {
        TestDevice.start();
        server = StandInServer.start();
        Game.layout(TestDevice.screenWidth(), TestDevice.screenHeight());
        Game.touchMode = false;
        Game.noSelection = false;
        Game.localMode = false;
        Game.closePopups();
        Credentials.user.set("menus" + server.port);
        Credentials.pass.set("pw");
        Credentials.save();
        Game.navigate(Config.menuScreen);
        press(Canvas.KEY_NUM5);
        waitFor(new Condition() {
            boolean met() {
                return Game.currentScreen instanceof StoryScreen || Game.currentScreen == Game.gameScreen;
            }
        });
        if (Game.currentScreen instanceof StoryScreen) {
            press(Canvas.KEY_NUM5);
        }
        screen = Game.gameScreen;
        assertSame(screen, Game.currentScreen);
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
        final Npc target = monster;
        for (int hit = 0; hit < 20 && GameScreen.playerUnit.ranking == 0; hit++) {
            PopupMenu targets = new PopupMenu();
            targets.add(new ItemSlot((short) target.id, (byte) 0));
            Network.getInstance().sendSingle(targets, (byte) 0);
            final int health = target.health;
            waitFor(new Condition() {
                boolean met() {
                    return target.health != health || GameScreen.playerUnit.ranking != 0;
                }
            });
        }
        waitFor(new Condition() {
            boolean met() {
                return GameScreen.playerUnit.ranking != 0;
            }
        });
        assertEquals(1, GameScreen.playerUnit.ranking);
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
    public void languageReplyRelabelsTheScreen() {
        screen.exitButton.press();
        assertTrue("the language menu opens", Game.menu.visible);
        choose("es");
        assertEquals("es", GameScreen.playerUnit.language);
        waitFor(new Condition() {
            boolean met() {
                return !english[6].equals(screen.pauseButton.text);
            }
        });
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
        Image image = Image.createImage(Game.screenWidth, Game.screenHeight);
        Game.paintFrame(new Graphics(image.getGraphics()));
        press(SOFT_RIGHT);
        assertTrue("the pause menu opens", Game.menu.visible);
        assertSame(Game.menu, Game.pendingDialog);
    }

    /**
     * Moves the open menu's highlight to the entry whose caption ends with the label (toggles
     * start with their state) and picks it with fire; fails when the menu has no such entry.
     */
    private void choose(String label) {
        PopupMenu items = (PopupMenu) menuField("items");
        int columns = ((Integer) menuField("columns")).intValue();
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

    private static Object menuField(String name) {
        try {
            java.lang.reflect.Field field = MenuWindow.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(Game.menu);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void press(int keyCode) {
        Game.keyDown(keyCode);
        Game.keyUp(keyCode);
        Game.runFrame();
    }

    private void waitForMap(final int mapId) {
        waitFor(new Condition() {
            boolean met() {
                return Game.level != null && Game.level.mapId == mapId;
            }
        });
        assertNotNull(Game.level);
        assertEquals(mapId, Game.level.mapId);
    }

    private abstract static class Condition {
        abstract boolean met();
    }

    /** Runs frames until the condition holds, for up to three seconds (server round trips). */
    private static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + 3000;
        while (!c.met() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            Game.runFrame();
        }
    }
}
