package unnamed;

/**
 * A unit that fights at another's side or roams a spawn point: a pet, a companion, a summoned
 * creature (type 9). A led summon (leader set) keeps its leader's position in targetX/targetY,
 * refreshed every tick, and follows it; a free one wanders around its home. Whoever commands it
 * hands it targets and a mode; when idle at its leader's side it picks a foe itself.
 */
public abstract class Summon extends Npc {
    /**
     * Where free summons appear: the level's spawn points. Until a level sets its own, the only
     * point is the map's origin.
     */
    public static Point[] spawnPoints = { new Point(0, 0) };

    /** Team of summons, so that Npc.find tells them from monsters (0) and players (1). */
    public static final byte TEAM = 9;
    /** How far from its anchor a summon looks for a foe to attack (pixels). */
    public static final int SIGHT = 96;
    /** Farther than this from its leader, a led summon is put back at the leader's side. */
    public static final int FAR = 480;

    /** The unit this summon follows; null for a free summon. */
    public Npc leader;
    /**
     * 0 for a summon placed at its leader, 3 for one placed at a spawn point. A free summon
     * (above 0) stops at walls; a led one walks on to keep up with its leader.
     */
    public int aggression;
    /** Ticks a wander (walk or rest) lasts at most; resting lasts half as long. */
    public int idleLimit;
    /** Ticks spent in the current behaviour. */
    public int stateTicks;

    /** Summon sheets: the sheet of look n is ItemLoader id SHEET_BASE + n (a 2 x 3 grid). */
    public static final int SHEET_BASE = 100;

    /**
     * A summon of the given look (which creature: its sheet is SHEET_BASE + look) and level.
     * Subclasses place it.
     */
    protected Summon(byte look, byte level) {
        this();
        this.spriteId = SHEET_BASE + (look & 0xFF);
        this.level = level;
    }

    /** A summon with every place and look left at its default. */
    protected Summon() {
        super();
        this.type = TYPE_SUMMON;
        this.team = TEAM;
        this.targets = new PopupMenu();
    }

    /**
     * Switches the summon's behaviour. 0 or 1 idles or walks around the anchor, 3 returns to
     * the leader, 4 ends an attack, 6 reacts to the player close by; each subclass adds its own
     * (attack, flight).
     */
    public abstract void setMode(byte mode);

    /**
     * Hands the summon an attack on the given targets (ItemSlots: unit id, team, amount in
     * pixelX) with the given skill.
     */
    public abstract void attack(PopupMenu targets, int skillId);

    /**
     * Shows the summon in the given state, or hides it: STATE_GONE (4) takes it off the map once
     * its action has played.
     */
    public final void setVisible(byte state) {
        this.state = state;
        this.hidden = state == STATE_GONE;
        if (this.hidden) {
            this.removed = true;
        }
    }

    /**
     * The common tick: hit, head text and dismissal (Npc), then the leader's position. A summon
     * whose leader has left the map leaves with it.
     */
    public void update() {
        super.update();
        if (this.leader != null) {
            if (this.leader.dead || this.leader.removed) {
                this.removed = true;
            } else {
                this.targetX = this.leader.posX;
                this.targetY = this.leader.posY;
                // Left far behind (the leader entered another room): it appears at his side.
                if (Npc.distance(this.posX, this.posY, this.targetX, this.targetY) > FAR) {
                    this.placeAt(this.targetX, this.targetY);
                }
            }
        }
    }

    /** Makes foe the target and attacks it alone with the skill. */
    protected final void attackFoe(Npc foe, int skillId) {
        PopupMenu list = new PopupMenu();
        list.add(new ItemSlot((short) foe.id, foe.team));
        this.target = foe;
        this.attack(list, skillId);
    }

    /** The player close by was seen: the summon turns to him and stands. */
    protected final void facePlayer() {
        Hero player = GameScreen.playerUnit;
        this.faceTowards(player.posX, player.posY);
        this.stand();
    }

    /**
     * The ground at the next step: a wall (1 or -1) stops a summon whose aggression is above 0,
     * which then rests where it stands.
     */
    public final void checkTile(int aggression, int tile) {
        if (aggression > 0 && (tile == 1 || tile == -1)) {
            this.stand();
        }
    }

    /** Moves the summon by its step (moveX, moveY), remembering where it stood. */
    protected final void applyStep() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX += this.moveX;
        this.posY += this.moveY;
        this.moving = this.moveX != 0 || this.moveY != 0;
    }

    /**
     * Sets the step towards (goalX, goalY): at most stepRate pixels on each axis, none within
     * a step of the goal. The summon turns to the main axis of the way and walks.
     */
    public final void moveTowardTarget() {
        int dx = this.goalX - this.posX;
        int dy = this.goalY - this.posY;
        int step = this.stepRate > 0 ? this.stepRate : 1;
        this.moveX = dx > step ? step : dx < -step ? -step : dx;
        this.moveY = dy > step ? step : dy < -step ? -step : dy;
        if (this.moveX == 0 && this.moveY == 0) {
            this.moveState = 0;
            return;
        }
        this.faceTowards(this.goalX, this.goalY);
        this.moveState = 1;
    }

    /**
     * The foe to attack next: the leader's own target while it is a live foe within SIGHT of
     * the leader, else the nearest live foe within SIGHT of the anchor (the leader, or home
     * for a free summon). A foe is a live foe as the hero fights them (Npc.isLiveFoe: a map
     * NPC is none). Null when none.
     */
    public final Npc findNearestFoe() {
        int ax = this.leader != null ? this.leader.posX : this.homeX;
        int ay = this.leader != null ? this.leader.posY : this.homeY;
        Npc aim = this.leader != null ? this.leader.target : null;
        if (isFoe(aim, ax, ay) && Npc.find(aim.id, aim.team) == aim) {
            return aim;
        }
        Npc best = null;
        int bestDistance = 0;
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc unit = (Npc) GameScreen.units.get(i);
            if (!isFoe(unit, ax, ay)) {
                continue;
            }
            int d = Npc.distance(this.posX, this.posY, unit.posX, unit.posY);
            if (best == null || d < bestDistance) {
                best = unit;
                bestDistance = d;
            }
        }
        return best;
    }

    private static boolean isFoe(Npc unit, int ax, int ay) {
        return isLiveFoe(unit) && Npc.distance(ax, ay, unit.posX, unit.posY) <= SIGHT;
    }

    /**
     * Reports the summon's blow on its targets to the server, as its leader's plain attack (the
     * server answers with the amounts, which lower the targets' health). Only the player's own
     * summon reports, and only online.
     */
    protected final void reportHit() {
        if (this.leader != GameScreen.playerUnit || this.targets == null || this.targets.size() == 0) {
            return;
        }
        Network network = Network.getInstance();
        if (!network.connected) {
            return;
        }
        ItemSlot first = (ItemSlot) this.targets.get(0);
        Npc foe = first != null ? Npc.find(first.itemId, first.slot) : null;
        if (foe == null) {
            return;
        }
        if (foe.team == 1) {
            network.sendItems(this.targets, (byte) 0);
        } else {
            network.sendSingle(this.targets, (byte) 0);
        }
    }

    /**
     * Under the body: the player's own summon stands on a small ring, so it is told from the
     * others.
     */
    public void paintBackLayer(Graphics g, int x, int y) {
        if (this.leader == null || this.leader != GameScreen.playerUnit) {
            return;
        }
        g.setColor(0x40C0FF);
        g.fillArc(x - 9, y - 4, 18, 8, 0, 360);
        g.setColor(0x103040);
        g.fillArc(x - 7, y - 3, 14, 6, 0, 360);
    }

    /**
     * Behind the body: a pulsing glow while the summon is doomed or slowed (its statuses also
     * show as marks over its head).
     */
    public void paintBackEffects(Graphics g) {
        if (!this.doomed && !this.slowed) {
            return;
        }
        int r = 8 + Game.frameCount % 6;
        g.setColor(this.doomed ? 0x600000 : 0x204080);
        g.fillArc(this.posX - r, this.posY - r / 2, r * 2, r, 0, 360);
    }

    /**
     * In front of the body: the blink of a fresh hit (the health bar Npc keeps after a hit) and
     * the status marks over the head.
     */
    public void paintFrontEffects(Graphics g) {
        if (this.healthBar != null && Game.frameCount % 4 < 2) {
            int top = this.posY - this.headHeight() - this.elevation;
            g.setColor(0xFFFFFF);
            g.fillRect(this.posX - 2, top + this.headHeight() / 2 - 2, 4, 4);
        }
        super.draw(g);
    }

    /** Over the head: the summon's health while it is hurt. */
    public void paintFrontLayer(Graphics g, int x, int y) {
        if (this.maxHealth > 0 && this.health < this.maxHealth) {
            this.drawHealthBar(g, x, y - this.headHeight() - this.elevation - 6, 0);
        }
    }
}
