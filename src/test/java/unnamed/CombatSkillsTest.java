package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.field;
import static unnamed.Play.frames;
import static unnamed.Play.press;
import static unnamed.Play.runUntil;
import static unnamed.Play.tap;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Online against the stand-in: a foe picked out of reach (key 0 or a tap) gets the skill button
 * over it, whose press makes it the target, which the hero walks up to, hits with a skill (SKILL:
 * the stand-in takes its energy) and kills; the auto skill uses skills while the energy is at its
 * percent and a stock item of the quick slots below its heal percent; a task offer closed with
 * Later is listed under the NPC's Tasks.
 */
public class CombatSkillsTest {
    private static StandInServer server;
    private static Hero hero;

    @BeforeClass
    public static void enterTheTown() throws Exception {
        server = Play.ownTown("skills");
        hero = GameScreen.playerUnit;
        assertTrue(runUntil(() -> UnitsTest.monster(0) != null && UnitsTest.npc("Elder") != null && Hero.energy == 100));
    }

    @AfterClass
    public static void leave() {
        Network.getInstance().disconnect();
        server.stop();
    }

    @Before
    public void standStill() {
        Play.standStill();
        GameScreen.attackCooldown = 0;
        Hero.autoSkill = -1;
        // The auto skill's settings may have hidden the units (their toggle) in another test.
        Player.setVisible((byte) 0, true);
        // UnitMover skips a cast that follows the last one within its delay: the fight of the
        // test before must not hold back this test's first.
        // Longer than any cast delay (at most 600 + 50 * 20 ms).
        final long start = Game.currentTime;
        runUntil(() -> Game.currentTime - start > 1700);
    }

    @After
    public void settingsBack() {
        Hero.autoSkill = -1;
        PopupScreen.percents[0] = 50;
        PopupScreen.percents[1] = 50;
    }

    @Test
    public void anEffectsCueWaitsOutItsCooldown() {
        // Stun (28), flash (0), smoke (19) and heal (22): two frames in a row play one cue at most.
        int[] ids = {28, 0, 19, 22};
        for (int i = 0; i < ids.length; i++) {
            SpecialEffect effect = new SpecialEffect(ids[i] + ";" + ids[i] + ";0;0;0;0;0;0");
            effect.advanceFrame();
            Sound.cue = 0;
            effect.advanceFrame();
            assertEquals("effect " + ids[i], 0, Sound.cue);
        }
    }

    @Test
    public void aFoePickedOutOfReachWithKeysIsApproachedHitWithASkillAndKilled() {
        // A foe at full health: one hurt in another test may die before the skill lands.
        Monster unhurt = UnitsTest.monster(0);
        for (int i = 1; unhurt.health < unhurt.maxHealth && UnitsTest.monster(i) != null; i++) {
            unhurt = UnitsTest.monster(i);
        }
        final Monster m = unhurt;
        hero.health = hero.maxHealth;
        // Full energy does not grow back, so the skill's cost shows.
        assertTrue(runUntil(() -> Hero.energy == 100));
        outOfReach(m);
        for (int i = 0; i < 20 && GameScreen.selectedUnit != m; i++) {
            press(Canvas.KEY_NUM0);
        }
        assertSame(m, GameScreen.selectedUnit);
        assertTrue("the skill button shows over it", GameScreen.attackCooldown > 0);
        assertEquals(m.id, Game.gameScreen.skillButton.targetId);

        final int health = m.health;
        final int energy = Hero.energy;
        press(Canvas.KEY_NUM5);
        assertSame(m, hero.target);
        assertTrue("SKILL reached the stand-in, which took its energy", runUntil(() -> Hero.energy < energy));
        assertTrue("hit", runUntil(() -> m.health < health));
        assertTrue("it dies", runUntil(() -> m.dead));
    }

    @Test
    public void aTapOnAFoeOutOfReachThenOnItsSkillButtonMakesItTheTarget() {
        Game.touchMode = true;
        try {
            Monster m = UnitsTest.monster(1);
            outOfReach(m);
            tap(m.posX - BaseScreen.camera.x, m.posY - 4 - BaseScreen.camera.y);
            // The monster under the tap (others may stand there too).
            Npc picked = GameScreen.selectedUnit;
            assertTrue(picked instanceof Monster);
            assertTrue(GameScreen.attackCooldown > 0);
            Button skill = Game.gameScreen.skillButton;
            assertEquals(picked.id, skill.targetId);
            assertEquals(picked.posY - BaseScreen.camera.y - picked.elevation - 30, skill.y);
            tap(skill.x, skill.y);
            assertSame(picked, hero.target);
        } finally {
            Game.touchMode = false;
        }
    }

    @Test
    public void theAutoSkillUsesSkillsAtItsEnergyPercentAndAPickedStockItemBelowItsHealPercent() {
        // Energy at 80%: from full energy two skills go (10% each), then plain attacks only.
        assertTrue(runUntil(() -> Hero.energy == 100));
        PopupScreen.percents[1] = 80;
        Game.gameScreen.onButtonAction(16, 0);
        assertEquals(0, Hero.autoSkill);
        final Monster m = UnitsTest.species(0);
        hero.posX = m.posX - 30;
        hero.posY = m.posY;
        hero.target = m;
        assertTrue(runUntil(() -> Hero.energy == 80));
        assertEquals("on this foe", 1, Hero.autoSkill);
        frames(40);
        assertTrue(Hero.energy >= 80);
        hero.target = null;

        // The quick slots (pause menu, with the auto skill on) list the potion the player carries.
        Game.closePopups();
        Game.gameScreen.onButtonReleased(14, 0);
        PopupMenu pause = (PopupMenu) field(Game.menu, "items");
        Button slotsEntry = null;
        for (int i = 0; i < pause.size(); i++) {
            if (pause.get(i) == Game.gameScreen.slotsButton) {
                slotsEntry = Game.gameScreen.slotsButton;
            }
        }
        assertNotNull(slotsEntry);
        Game.menu.close();
        slotsEntry.press();
        PopupScreen slots = (PopupScreen) Game.pendingScreen;
        assertEquals(8, slots.state);
        assertEquals(1, PopupScreen.optionCount);
        assertEquals(1, Hero.stock[0]);
        assertEquals(0, Hero.stockPicked);
        Play.paint();
        press(Play.SOFT_LEFT);
        assertEquals("picked", 1, Hero.stockPicked);
        Game.closePopups();

        // Heal below 90%: the potion goes, and the stand-in's heal shows.
        PopupScreen.percents[0] = 90;
        hero.health = hero.maxHealth / 2;
        final int low = hero.health;
        assertTrue(runUntil(() -> hero.health > low));
        assertEquals(0, Hero.stock[0]);
        assertEquals(0, Hero.fillStock());
    }

    @Test
    public void anOfferClosedWithLaterIsListedUnderTheNpcsTasksAndAnsweredThere() {
        NpcSpawn elder = UnitsTest.npc("Elder");
        frames(10);
        Game.closePopups();
        hero.posX = elder.posX - 20;
        hero.posY = elder.posY;
        GameScreen.selectedUnit = elder;
        press(Canvas.KEY_NUM5);
        press(Canvas.KEY_NUM5);
        assertTrue(runUntil(() -> Game.pendingScreen instanceof PopupScreen && field(Game.pendingScreen, "request") != null));
        ListenerTask task = (ListenerTask) field(Game.pendingScreen, "request");
        // Later.
        ((Button) ((PopupMenu) field(Game.pendingScreen, "buttons")).get(0)).press();
        Game.closePopups();

        press(Canvas.KEY_NUM5);
        PopupMenu menu = (PopupMenu) field(Game.menu, "items");
        assertEquals(2, menu.size());
        assertEquals(Assets.menuTitle, ((Button) menu.get(1)).text);
        ((Button) menu.get(1)).press();
        menu = (PopupMenu) field(Game.menu, "items");
        assertEquals(task.message, ((Button) menu.get(0)).text);
        ((Button) menu.get(0)).press();
        PopupScreen offer = (PopupScreen) Game.pendingScreen;
        assertSame(task, field(offer, "request"));
        ((Button) field(offer, "actionButton")).press();
        ((Button) ((PopupMenu) field(Game.pendingDialog, "buttons")).get(0)).press();
        assertTrue(runUntil(() -> Game.pendingScreen instanceof PopupScreen && ((PopupScreen) Game.pendingScreen).lines[0].startsWith("Task accepted")));
        assertFalse("answered, it leaves the list", ListenerTask.typeA.contains(task));
    }

    /**
     * The hero stands a little out of m's reach, down and left of it, and the camera on him (on
     * both axes), with m on screen.
     */
    private static void outOfReach(final Monster m) {
        final int d = (ActionBase.getSkill(0).reach + m.radius + 40) * 3 / 4;
        ScrollCamera camera = BaseScreen.camera;
        // m may wander meanwhile: the hero keeps to it until a frame has brought the camera to
        // him where he stands.
        assertTrue(runUntil(() -> {
            boolean kept = hero.posX == m.posX - d && hero.posY == m.posY + d;
            hero.posX = m.posX - d;
            hero.posY = m.posY + d;
            return kept && camera.x == Math.max(0, Math.min(camera.maxX, hero.posX - Game.centerX))
                    && camera.y == Math.max(0, Math.min(camera.maxY, hero.posY - Game.centerY)) && Npc.isVisible(m);
        }));
        // A notice of the fight before would take the keys.
        Game.closePopups();
        assertFalse(hero.isInRange(m));
        assertTrue(Npc.isVisible(m));
    }
}
