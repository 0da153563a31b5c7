package unnamed;

/**
 * A unit that acts on its own on the map (monsters, bodies that bob in place): it roams around
 * its spawn point inside a leash, takes targets, attacks, dies and leaves a body for a while.
 * Subclasses decide what to do each tick; Actor gives them the steps.
 */
public class Actor extends Npc {
    /** Table of item filters the player has set; saved with the other tables. */
    public static Cache itemFilter = new Cache();

    /**
     * The actor's species (a Monster's behaviour type: its frame set, dying 12, attacking 13,
     * never drawn 18) and the index of its attack model. It is not the unit type: Npc.type
     * stays TYPE_MONSTER, so a species 1 does not read as a player, nor 9 as a summon.
     */
    public int type;
    /** How far from its spawn the actor may roam, and how far it follows before going home. */
    public int leashRadius;
    public int homeLeash;
    /** 1 when the actor walks; 0 keeps it on its spot. */
    public int roams = 1;
    /** Pixels of a step beyond the speed bonus. */
    public int moveThreshold = 3;
    /** Ticks between attacks. */
    public int cooldown = 60;
    /** Ticks between wander goals, and the count towards the next one. */
    public int wanderDelay = 60;
    private int wanderTicks;
    /** Within this distance of its target the actor stops and fights. */
    public int approachRange = 50;
    /** Drawing offsets of the body: above the ground, bob, hover, shadow. */
    public int extraHeight;
    public int heightOffset;
    public int bobOffset;
    public int hoverOffset;
    public int shadowOffset;
    /** 1 once a one-time effect of the actor has been shown. */
    public int messageShown;
    /** Ticks the actor keeps attacking in place. */
    public int pauseTicks;
    /** 5 keeps the actor from chasing (stunned by the server). */
    public int stateCode;
    public int prevFacing;
    /** ms after the last attack before a handed target is taken at once. */
    public int retryDelay = 1000;
    /** Spawn group the actor belongs to. */
    public short spawnTag;
    /** Game time (ms) of the last ping to the server. */
    public long lastPingTime;
    /** Extra pixels per step (setStats). */
    public int speed;
    /** Draw order among the NPC's parts and the step of its route. */
    public int zOrder;
    public int pathIndex;
    /** Drawn body offset for bodies placed off their spot. */
    public int offsetX;
    public int offsetY;
    /** Tick of the bob animation and of a flash. */
    public int bobTick;
    public int flashTicks;
    /** Seconds a dead body stays before it goes (below 0: it stays); time of death (ms). */
    public int lifetimeSec = 3;
    public long deathTime;

    /** The target marker shows under the actor. */
    public boolean showTarget;
    /** The sheet has loaded and been drawn. */
    public boolean drawn;
    public boolean paused;
    public boolean isFrozen;
    public boolean isRooted;
    /** A chase is possible: the target exists. */
    public boolean reachable = true;
    /** Busy with an action; patrol waits. */
    public boolean isBusy;
    /** The player is near; reaching the goal then alerts. */
    public boolean playerNearby;
    public boolean attackedPlayer;
    /** Local actor: no pings to the server. */
    public boolean offline;
    /** The last step was blocked by the ground. */
    public boolean isStuck;

    public Actor() {
        super();
        super.type = TYPE_MONSTER;
        this.team = 0;
        this.targetId = -1;
        this.offline = Game.localMode;
    }

    /**
     * Per tick for every actor: the actor's attack model (by its type) is stamped on handed
     * targets that have none; a Monster also works out its step towards its goal.
     */
    public void update() {
        super.update();
        if (this.actorModel == null) {
            this.actorModel = new ModelIndex((byte) this.type);
        }
        for (int i = 0; this.targets != null && i < this.targets.size(); i++) {
            ItemSlot slot = (ItemSlot) this.targets.get(i);
            if (slot != null && slot.owner == null) {
                slot.owner = this.actorModel;
            }
        }
        if (this instanceof Monster) {
            ((Monster) this).patrol();
        }
    }

    /** Alive and taking part: active, not dead, not dying. */
    public final boolean isActive() {
        return this.active != 0 && this.state != STATE_GONE && !this.dying;
    }

    /** Extra pixels per step: the stat speed, halved while slowed. */
    public final int getSpeed() {
        return this.slowed ? this.speed / 2 : this.speed;
    }

    /** Stats from the NPC data: speed bonus, level and tier. */
    public final void setStats(int speed, int level, int tier) {
        this.speed = speed;
        this.level = level;
        this.tier = (short) tier;
    }

    /**
     * Reads the NPC data: bytes 0-1 max health, 2 leash radius (x 2 px), 3 approach range,
     * 4 rows per sheet, 5 frame height, 6 height offset (signed), 7 cooldown (x 10 ticks);
     * bytes 12-14 are the stats (setStats). A byte of 0 keeps the default.
     */
    public final void loadData(byte[] data) {
        if (data == null || data.length < 8) {
            return;
        }
        int hp = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (hp > 0) {
            this.maxHealth = hp;
            this.health = hp;
        }
        if (data[2] != 0) {
            this.leashRadius = (data[2] & 0xFF) * 2;
            this.homeLeash = this.leashRadius;
        }
        if (data[3] != 0) {
            this.approachRange = data[3] & 0xFF;
        }
        if (data[4] != 0) {
            this.rowsPerSheet = data[4] & 0xFF;
        }
        this.frameHeight = data[5] != 0 ? data[5] & 0xFF : 40;
        this.heightOffset = data[6];
        if (data[7] != 0) {
            this.cooldown = (data[7] & 0xFF) * 10;
        }
    }

    /** The round shadow under the feet at (x, y), raised by shadowOffset. */
    public final void drawShadow(Graphics g, int x, int y) {
        super.drawShadow(g, x, y - this.shadowOffset);
    }

    /** The health bar over the head while the actor is hurt. */
    public final void drawHealthBar(Graphics g) {
        if (this.maxHealth > 0 && this.health < this.maxHealth) {
            this.drawHealthBar(g, this.posX, this.posY - this.headHeight() - this.heightOffset - this.bobOffset - 6, 0);
        }
    }

    /** The marker strip under the feet at (x, y) while the player has this actor selected. */
    public final void drawSelection(Graphics g, int x, int y) {
        if (GameScreen.selectedUnit == this && markerImage != null) {
            g.drawRegion(markerImage, 0, 17 * (this.moveState != 0 ? 2 : 0) + 17 * (Game.frameCount / 2 % 2),
                    28, 17, 0, x + 1, y + this.hoverOffset - 4, 3);
        }
    }

    /** The actor's level over its head at (x, y) with the anchor (2 centred). */
    public final void drawLevel(Graphics g, int x, int y, int anchor) {
        if (this.level > 0) {
            FontLib.small.drawString(g, "Lv " + this.level, x, y, anchor);
        }
    }

    /** The actor's name under its feet at (x, y); red when it has struck the player. */
    public final void drawName(Graphics g, int x, int y) {
        if (this.name != null) {
            (this.attackedPlayer ? FontLib.warnFont : FontLib.font).drawString(g, this.name, x, y + 2, 2);
        }
    }

    /** A red "!" over the head while the actor is alerted to the player. */
    public final void drawAlert(Graphics g) {
        if (this.attackedPlayer && this.playerNearby) {
            FontLib.warnFont.drawString(g, "!", this.posX, this.posY - this.headHeight() - this.heightOffset - 22, 2);
        }
    }

    /**
     * Starts on a new target: the last step, the attack pause and being stuck are forgotten.
     */
    public final void resetTarget() {
        this.moveX = 0;
        this.moveY = 0;
        this.pauseTicks = 0;
        this.isStuck = false;
        this.reachable = true;
    }

    /**
     * Sets the goal to where the target (targetId) stands and, for a Monster, takes up the step
     * towards it (its patrol), which the update's move then applies.
     */
    public final void moveToTarget() {
        Npc t = this.findTarget();
        if (t == null) {
            this.reachable = false;
            return;
        }
        this.goalX = t.posX;
        this.goalY = t.posY;
        this.moveState = 1;
        if (this instanceof Monster) {
            ((Monster) this).patrol();
        }
    }

    /** The unit of targetId: in the team the handed target list says, else any team. */
    private Npc findTarget() {
        if (this.targets != null && this.targets.size() > 0) {
            ItemSlot slot = (ItemSlot) this.targets.get(0);
            if (slot.itemId == this.targetId) {
                return Npc.find(this.targetId, slot.slot);
            }
        }
        return GameScreen.findById((short) this.targetId);
    }

    /** Gives up the chase: the target is dropped and the actor heads back to its spawn. */
    public final void stopPursuit() {
        if (this.targets != null && this.targets.size() > 0) {
            this.targets.removeAt(0);
        }
        this.targetId = -1;
        this.hasTarget = false;
        this.reachable = false;
        this.pauseTicks = 0;
        this.goalX = this.spawnX;
        this.goalY = this.spawnY;
        this.moveState = 0;
    }

    /**
     * Attacks the target in place, at most once per cooldown ticks: the action row plays,
     * facing the target. Each call uses up one pause tick.
     */
    public final void attackTarget() {
        if (this.pauseTicks > 0) {
            this.pauseTicks--;
        }
        if (Game.currentTime - this.lastAttack < (long) this.cooldown * Game.FRAME_MS) {
            return;
        }
        Npc t = this.findTarget();
        if (t != null) {
            this.direction = t.posX < this.posX ? 2 : 3;
        }
        this.moveX = 0;
        this.moveY = 0;
        this.moveState = 2;
        this.frame = 0;
        this.lastAttack = Game.currentTime;
        this.offline = Game.localMode;
        if (!this.offline && t != null && t == GameScreen.playerUnit) {
            Network.getInstance().strike((short) this.id);
        }
    }

    /** A live unit of the player's side stands within approach range: the actor holds. */
    public final boolean hasNearbyEnemy() {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc u = (Npc) GameScreen.units.get(i);
            if (u != null && u.team == 1 && u.state != STATE_GONE && !u.dying && !u.dead
                    && distance(this.posX, this.posY, u.posX, u.posY) <= this.approachRange) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every wanderDelay ticks picks a new goal at random within the leash around the spawn
     * (one that is not a wall); in between it keeps walking to the last one.
     */
    public final void wander() {
        if (++this.wanderTicks < this.wanderDelay) {
            return;
        }
        this.wanderTicks = 0;
        int r = this.leashRadius > 0 ? this.leashRadius : 0;
        int x = this.spawnX + MathUtil.randomRange(-r, r);
        int y = this.spawnY + MathUtil.randomRange(-r, r);
        if (Game.level == null || (Game.level.tileAt(x, y) != 1 && Game.level.tileAt(x, y) != -1)) {
            this.goalX = x;
            this.goalY = y;
        }
    }

    /**
     * Looks around: whether the player is near (twice the approach range), and whether a
     * handed target makes a chase possible again. A player who comes near becomes the target
     * (the actor's targets hold him), and one who gets away drops out of them. A target standing
     * within approach range stops the actor on its spot, turned to it, to attack (pauseTicks).
     */
    public final void checkAggro() {
        Hero p = GameScreen.playerUnit;
        this.playerNearby = p != null && p.state != STATE_GONE && !p.dead && p.team != this.team
                && distance(this.posX, this.posY, p.posX, p.posY) <= this.approachRange * 2;
        if (!this.playerNearby) {
            this.attackedPlayer = false;
        }
        boolean targetsPlayer = p != null && this.targets != null && this.targets.size() > 0
                && ((ItemSlot) this.targets.get(0)).itemId == p.id && ((ItemSlot) this.targets.get(0)).slot == p.team;
        if (this.playerNearby && !this.hasTarget && (this.targets == null || this.targets.size() == 0)) {
            if (this.targets == null) {
                this.targets = new PopupMenu();
            }
            this.targets.add(new ItemSlot((short) p.id, p.team, this.actorModel));
        } else if (targetsPlayer && !this.playerNearby && !this.hasTarget) {
            this.stopPursuit();
        }
        if (!this.reachable && (this.hasTarget || this.targets != null && this.targets.size() > 0)) {
            this.reachable = true;
            this.isStuck = false;
        }
        Npc t = this.targetId >= 0 ? this.findTarget() : null;
        if (t != null && t.state != STATE_GONE && !t.dead
                && distance(this.posX, this.posY, t.posX, t.posY) <= this.approachRange) {
            this.moveX = 0;
            this.moveY = 0;
            this.goalX = this.posX;
            this.goalY = this.posY;
            this.direction = t.posX < this.posX ? 2 : 3;
            if (this.pauseTicks <= 0) {
                this.pauseTicks = 1;
            }
        }
    }

    /**
     * Advances the frame of the current row; a finished list starts over, and a finished action
     * row (2 or 3) returns to standing. A dead actor shows its hold row.
     */
    public void updateAnimation() {
        if (this.health <= 0 && this.maxHealth > 0 && this.state != STATE_GONE) {
            this.state = STATE_GONE;
            this.moveState = 4;
            this.onDeath();
            this.deathTime = Game.currentTime;
        }
        super.updateAnimation();
        if (this.state == STATE_GONE && this.lifetimeSec >= 0
                && (Game.currentTime - this.deathTime) / 1000L > this.lifetimeSec - 1) {
            this.stopAction();
        }
    }

    /**
     * Takes the step (moveX, moveY) unless the actor keeps its spot (roams 0), the ground at the
     * next position (terrain) is a wall, or the step leaves the leash; a blocked actor stands.
     */
    public final void moveAlong(int roams, int terrain) {
        if (this.moveX == 0 && this.moveY == 0) {
            return;
        }
        int nx = this.posX + this.moveX;
        int ny = this.posY + this.moveY;
        boolean blocked = roams == 0 || terrain == 1 || terrain == -1 || this.isRooted || this.isFrozen
                || (this.leashRadius > 0 && distance(nx, ny, this.spawnX, this.spawnY) > this.leashRadius + this.homeLeash);
        if (blocked) {
            this.isStuck = roams != 0;
            this.stand();
            if (roams != 0) {
                this.goalX = this.posX;
                this.goalY = this.posY;
            }
            return;
        }
        this.isStuck = false;
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.posX = nx;
        this.posY = ny;
    }

    /** The actor has died: it stops where it is, lets go of its targets and is deselected. */
    public void onDeath() {
        this.moveX = 0;
        this.moveY = 0;
        this.hasTarget = false;
        this.targetId = -1;
        if (this.targets != null) {
            this.targets.clear();
        }
        if (GameScreen.selectedUnit == this) {
            GameScreen.selectedUnit = null;
        }
    }

    /** Ends the body: the unit is dying, so the game screen drops it. */
    public final void stopAction() {
        this.moveX = 0;
        this.moveY = 0;
        this.dying = true;
    }
}
