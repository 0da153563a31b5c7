package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.field;
import static unnamed.Play.frames;
import static unnamed.Play.hold;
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
 * The units of the map, online against the stand-in. The
 * server's unit-add and NPC packets put monsters and NPCs on the town map; GameScreen's frames
 * run them. Monsters wander, chase a hero who comes near and hurt him; talking to an NPC opens
 * its menu, and its task offer answers the server. The hero fights a monster through UnitMover
 * until the server reports it dead; the companion (GameScreen action 18) follows the hero and
 * fights his foes.
 */
public class UnitsTest {
    /** A server of its own: a monster killed here stays away for a while, and would in other classes. */
    private static StandInServer server;
    private static Hero hero;

    @BeforeClass
    public static void enterTheTown() throws Exception {
        server = Play.ownTown("units");
        hero = GameScreen.playerUnit;
        assertTrue("the town's monsters and NPCs come from the server", runUntil(() -> monster(0) != null && npc("Elder") != null));
    }

    @AfterClass
    public static void leave() {
        Network.getInstance().disconnect();
        server.stop();
    }

    @Before
    public void standStill() {
        Play.standStill();
        if (Hero.companion != null) {
            Hero.companion.removed = true;
            Game.runFrame();
        }
    }

    @Test
    public void monstersWanderThenChaseAndAttackAHeroWhoComesNear() {
        final Monster m = monster(0);
        assertFalse("a monster's species does not make it a player", species(1).isHuman());
        assertEquals(Npc.TYPE_MONSTER, ((Npc) m).type);
        hero.posX = m.spawnX - 300;
        hero.posY = m.spawnY;
        final int x = m.posX;
        final int y = m.posY;
        assertTrue("it wanders", runUntil(() -> m.posX != x || m.posY != y));
        assertTrue("within its leash", Npc.distance(m.posX, m.posY, m.spawnX, m.spawnY) <= m.leashRadius + m.homeLeash);

        hero.posX = m.posX + 2 * m.approachRange - 10;
        hero.posY = m.posY;
        final int start = Npc.distance(m.posX, m.posY, hero.posX, hero.posY);
        assertTrue("it chases the hero into reach and attacks", runUntil(() -> m.lastAttack > 0));
        assertTrue(Npc.distance(m.posX, m.posY, hero.posX, hero.posY) < start);
        assertTrue(Npc.distance(m.posX, m.posY, hero.posX, hero.posY) <= m.approachRange);
        assertEquals("facing the hero", 3, m.direction);
        assertEquals(hero.id, m.targetId);
        hero.health = hero.maxHealth;
        assertTrue("its blow, as the server reports it, hurts him", runUntil(() -> hero.health < hero.maxHealth));

        // The hero runs off: the monster lets him go and heads home.
        hero.posX = m.posX + 10 * m.approachRange;
        frames(3);
        assertEquals(-1, m.targetId);
        assertEquals(m.spawnX, m.goalX);
    }

    @Test
    public void talkingToAnNpcOpensItsMenuAndTakingItsTaskAnswersTheServer() {
        NpcSpawn elder = npc("Elder");
        hero.posX = elder.posX - 20;
        hero.posY = elder.posY;
        GameScreen.selectedUnit = elder;
        frames(5);
        assertEquals("an NPC is no foe: selected in reach, it is not fought", null, hero.target);
        press(Canvas.KEY_NUM5);
        assertTrue("the NPC's menu", Game.menu.visible);
        assertEquals("Elder", field(Game.menu, "title"));
        assertEquals("Talk", ((Button) ((PopupMenu) field(Game.menu, "items")).get(0)).text);

        // Talk (its first row): the server offers the Elder's task.
        press(Canvas.KEY_NUM5);
        assertTrue(runUntil(() -> Game.pendingScreen instanceof PopupScreen && field(Game.pendingScreen, "request") != null));
        PopupScreen offer = (PopupScreen) Game.pendingScreen;
        ListenerTask task = (ListenerTask) field(offer, "request");
        assertEquals("Elder", task.name);
        assertEquals("Bring me 3 slime drops.", task.message);

        // Answer, then confirm: the server takes the task up.
        ((Button) field(offer, "actionButton")).press();
        ((Button) ((PopupMenu) field(Game.pendingDialog, "buttons")).get(0)).press();
        assertTrue(runUntil(() -> Game.pendingScreen instanceof PopupScreen && ((PopupScreen) Game.pendingScreen).lines[0].startsWith("Task accepted")));
    }

    @Test
    public void theHeroWalksUpToAMonsterAndHitsItUntilTheServerReportsItDead() {
        // A species-2 monster: its unit type still says monster, so the attack goes out as one.
        final Monster m = species(2);
        // At full health for the fight (the fights before may have left him too weak for it):
        // blow after blow (what a monster that reaches him sends) fells him, away from the
        // monsters, and a while later he stands up healed.
        NpcSpawn elder = npc("Elder");
        hero.posX = elder.posX;
        hero.posY = elder.posY + 40;
        assertTrue("he falls", runUntil(() -> {
            Network.getInstance().strike((short) m.id);
            return hero.state == Npc.STATE_GONE;
        }));
        assertEquals(0, hero.health);
        // The Elder has the hero's id (each team counts its own): the blows show over the hero.
        assertEquals(elder.id, hero.id);
        assertTrue("a blow shows over him", runUntil(() -> amountOver(hero)));
        assertTrue("he stands up healed", runUntil(() -> hero.state == 0 && hero.health == hero.maxHealth));
        hero.posX = m.posX - 150;
        hero.posY = m.posY;
        final int start = Npc.distance(m.posX, m.posY, hero.posX, hero.posY);
        final int health = m.health;
        GameScreen.selectedUnit = m;
        // The attack button: a foe out of reach becomes the hero's target.
        Game.gameScreen.onButtonAction(0, 0);
        assertSame(m, hero.target);
        assertTrue("hit", runUntil(() -> m.health < health));
        assertTrue("the hero walked up", Npc.distance(m.posX, m.posY, hero.posX, hero.posY) < start);
        assertTrue("the monster strikes back", runUntil(() -> hero.health < hero.maxHealth));
        assertTrue("it dies", runUntil(() -> m.dead));
        assertFalse(isUnit(m));
    }

    @Test
    public void theCompanionFollowsTheHeroAndFightsAFoeNearHim() {
        final Monster m = monster(2);
        hero.posX = m.posX - 200;
        hero.posY = m.posY;
        Game.gameScreen.onButtonAction(18, 0);
        final ChaserMob pet = (ChaserMob) Hero.companion;
        assertNotNull(pet);
        assertTrue(isUnit(pet));

        // The hero walks off to the left for a while; the companion comes after him.
        final int petX = pet.posX;
        final int heroX = hero.posX;
        hold(Canvas.KEY_NUM4, 40);
        assertTrue(hero.posX < heroX - 100);
        assertTrue("it follows", runUntil(() -> pet.posX < petX - 60 && Npc.distance(pet.posX, pet.posY, hero.posX, hero.posY) < 50));

        // A monster near the hero, who neither targets nor selects it: only the companion's
        // blows can hurt it.
        hero.posX = m.posX - 60;
        hero.posY = m.posY;
        final int health = m.health;
        assertTrue("it fights a foe near the hero", runUntil(() -> m.health < health));
        assertEquals(null, hero.target);
    }

    @Test
    public void playersOnAMapSeeEachOtherWalk() throws Exception {
        final String name = "walker" + System.nanoTime() % 100000;
        Socket other = new Socket("127.0.0.1", server.port);
        other.setSoTimeout(5000);
        try {
            Play.login(name, "pw").write(other.getOutputStream());
            assertTrue(runUntil(() -> unit(name) != null));
            final Npc walker = unit(name);
            final int x = walker.posX;
            new Packet(Network.MOVE).writeShort(x + 12).writeShort(walker.posY).write(other.getOutputStream());
            assertTrue("he walks", runUntil(() -> walker.posX > x && walker.posX < x + 12));
            assertTrue(runUntil(() -> walker.posX == x + 12));

            hero.posX = x;
            hero.posY = walker.posY;
            hold(Canvas.KEY_NUM6, 5);
            assertTrue(hero.posX > x);
            DataInputStream in = new DataInputStream(other.getInputStream());
            boolean seen = false;
            for (long end = System.currentTimeMillis() + 5000; !seen && System.currentTimeMillis() < end;) {
                Packet p = Packet.read(in);
                seen = p.type == Receiver.UNIT_MOVE && p.readShort() == hero.id && p.readByte() == 1 && p.readShort() == hero.posX;
            }
            assertTrue("the other player sees the hero walk there", seen);
        } finally {
            other.close();
        }
    }

    @Test
    public void theCompanionLeavesAnNpcTheHeroTalkedToAlone() {
        NpcSpawn guard = npc("Guard");
        hero.posX = guard.posX - 20;
        hero.posY = guard.posY;
        // A talk leaves the NPC the hero's target.
        guard.select();
        Game.gameScreen.onButtonAction(18, 0);
        assertNotSame(guard, ((ChaserMob) Hero.companion).findNearestFoe());
    }

    @Test
    public void enteringAnAreaAgainListsEachNpcOnce() {
        final NpcSpawn before = npc("Elder");
        // An area of the map picked on the radar: the server sends the room and its units anew.
        Game.gameScreen.onButtonAction(13, 0);
        assertTrue(runUntil(() -> npc("Elder") != null && npc("Elder") != before));
        frames(2);
        int elders = 0;
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc u = (Npc) GameScreen.units.get(i);
            if (u instanceof NpcSpawn && "Elder".equals(u.name) && !u.dead) {
                elders++;
            }
        }
        assertEquals(1, elders);
        assertEquals(Npc.TYPE_MERCHANT, npc("Guard").type);
    }

    @Test
    public void theCompanionWindsUpItsBlowOnceItHasClosedIn() {
        final Monster m = monster(1);
        hero.posX = m.posX - 300;
        hero.posY = m.posY;
        Game.gameScreen.onButtonAction(18, 0);
        final ChaserMob pet = (ChaserMob) Hero.companion;
        PopupMenu foe = new PopupMenu();
        foe.add(new ItemSlot((short) m.id, m.team));
        // It walks up for many ticks, then stands in its attack pose before the blow.
        pet.attack(foe, 11);
        assertTrue(runUntil(() -> Boolean.TRUE.equals(field(pet, "aggressive"))));
        // Called off before the blow, which the server would take up during the next tests.
        pet.setMode((byte) Mob.IDLE);
    }

    @Test
    public void aFreeSummonStartsOnOneOfTheSpawnPoints() {
        Point[] before = Summon.spawnPoints;
        Summon.spawnPoints = new Point[] {new Point(100, 200), new Point(300, 400)};
        try {
            for (int i = 0; i < 20; i++) {
                Summon[] made = {new ChaserMob((short) 0, 0, (byte) 0, (byte) 1, (byte) 0),
                        new EnemySprite((short) 0, 0, (byte) 0, (byte) 0, (byte) 0), new ActorSprite((short) 0, 0, (byte) 0, (byte) 1, (byte) 0)};
                for (int k = 0; k < made.length; k++) {
                    assertEquals(made[k].posX + 100, made[k].posY);
                }
            }
        } finally {
            Summon.spawnPoints = before;
        }
    }

    /** Whether a blow's amount ("-N") shows over the unit's head. */
    static boolean amountOver(Npc unit) {
        PopupMenu shown = (PopupMenu) field(Game.gameScreen, "pendingEffects");
        for (int i = 0; i < shown.size(); i++) {
            Object e = shown.get(i);
            if (e instanceof Notice && ((Notice) e).text.startsWith("-") && ((Notice) e).x == unit.posX
                    && ((Notice) e).y == unit.posY - unit.headHeight() - unit.elevation) {
                return true;
            }
        }
        return false;
    }

    static Monster monster(int index) {
        int n = 0;
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Object u = GameScreen.units.get(i);
            if (u instanceof Monster && !((Monster) u).dead && n++ == index) {
                return (Monster) u;
            }
        }
        return null;
    }

    static Monster species(int type) {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Object u = GameScreen.units.get(i);
            if (u instanceof Monster && !((Monster) u).dead && ((Monster) u).type == type) {
                return (Monster) u;
            }
        }
        return null;
    }

    static boolean isUnit(Npc unit) {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            if (GameScreen.units.get(i) == unit) {
                return true;
            }
        }
        return false;
    }

    /** The live unit of that name (another player), or null. */
    static Npc unit(String name) {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc u = (Npc) GameScreen.units.get(i);
            if (u != null && name.equals(u.name) && !u.dead) {
                return u;
            }
        }
        return null;
    }

    static NpcSpawn npc(String name) {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Object u = GameScreen.units.get(i);
            if (u instanceof NpcSpawn && name.equals(((NpcSpawn) u).name) && !((NpcSpawn) u).dead) {
                return (NpcSpawn) u;
            }
        }
        return null;
    }
}
