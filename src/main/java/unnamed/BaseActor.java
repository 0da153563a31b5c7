package unnamed;

/**
 * A summon drawn from a sheet of 2 frame columns, that walks (mode 1) or flies (mode 2) around
 * its home, returns to its leader (3), looks for its next foe when an attack is over (4), turns
 * to the player close by (6) and attacks its targets (9). The subclass supplies the behaviour of
 * each mode through updateState (modes 1 and 2) and attackTargets (mode 9).
 */
public abstract class BaseActor extends Summon {
    public static final byte WALK = 1;
    public static final byte FLY = 2;
    public static final byte RETURN = 3;
    public static final byte TARGET_DONE = 4;
    public static final byte PLAYER_SEEN = 6;
    public static final byte ATTACK = 9;

    /** Ticks a summon stays turned to the player it saw. */
    private static final int STARE_TICKS = 20;
    /** Ticks a summon stands after an attack before it takes on the next foe. */
    private static final int ATTACK_PAUSE = 15;
    /** Effect sheet of a summon's blow, shown on the target. */
    private static final int STRIKE_EFFECT = 21;

    /** The behaviour run each tick (see the class comment). */
    public byte mode;
    /** The mode the summon goes back to when nothing else is asked: WALK or FLY. */
    public byte restMode = WALK;
    /** Updates a flyer has waited to land. */
    public int waitTicks;
    /** Height of a flyer above its shadow (pixels); at 0 or below it has landed. */
    public int altitude;
    /** 1 while the summon acts (its attack), 0 otherwise. */
    public int actionState;
    /** The side (2 left, 3 right) the summon last faced; it shows that side while acting. */
    public int restDirection = 2;
    /** Steps taken. */
    public int stepCount;
    /** The entry of targets being attacked. */
    public int itemIndex;
    /** Where the body is drawn against the feet: sideways, and down while it is marked. */
    public int xOffset;
    public int groundOffset;
    /** The player has selected the summon: it shows the target marker. */
    public boolean engaged;
    public boolean showLabel;
    /** 1 while the summon runs back to its leader. */
    public int runState;
    /** Reach of the summon's blow (pixels). */
    public int chaseRange = 30;
    /** Frames between two blows, and the frame of the last one is lastAttack. */
    public int idleCooldown;
    /** Id of the unit the last blow went to. */
    public int lastTargetId;
    /**
     * The skill slot of the attack: 2 runs a combo over every target, 5 a combo of four blows;
     * others keep striking the first target.
     */
    public int activeSlot;
    public boolean comboActive;

    /** A summon of the given look and level; the subclass places it (spawnId is not kept). */
    protected BaseActor(byte look, byte level, byte spawnId) {
        super(look, level);
        this.rowsPerSheet = 3;
    }

    /**
     * One tick: the common work (Summon), then the mode's behaviour, the step it chose, and the
     * animation.
     */
    public void update() {
        super.update();
        if (this.removed) {
            return;
        }
        this.stateTicks++;
        this.engaged = GameScreen.selectedUnit == this;
        this.showLabel = this.engaged;
        this.actionState = this.mode == ATTACK ? 1 : 0;
        switch (this.mode) {
        case WALK:
        case FLY:
            this.updateState();
            // A led summon at rest looks around for a foe every 30 frames.
            if (this.leader != null && Game.frameCount % 30 == 0) {
                this.attackNearest();
            }
            break;
        case RETURN:
            this.runState = 1;
            this.goalX = this.targetX;
            this.goalY = this.targetY;
            this.moveTowardTarget();
            if (this.leader == null || Npc.distance(this.posX, this.posY, this.targetX, this.targetY) < 40) {
                this.runState = 0;
                this.setMode(this.restMode);
            }
            break;
        case TARGET_DONE:
            // The summon stands a moment after an attack, then takes on the next foe.
            this.attacking = false;
            this.comboActive = false;
            this.stand();
            if (this.stateTicks > ATTACK_PAUSE && !this.attackNearest()) {
                this.setMode(this.restMode);
            }
            break;
        case PLAYER_SEEN:
            if (this.stateTicks > STARE_TICKS) {
                this.setMode(this.restMode);
            }
            break;
        case ATTACK:
            // The attack chooses its step afresh every tick: none once in reach.
            this.moveX = 0;
            this.moveY = 0;
            this.attackTargets();
            if (this.mode == ATTACK && !this.attacking) {
                this.setMode(TARGET_DONE);
            }
            break;
        default:
            this.setMode(this.restMode);
            break;
        }
        if (this.moveX != 0 || this.moveY != 0) {
            // A free summon on the ground stops at walls; a led one keeps up with its leader.
            if (this.altitude <= 0 && Game.level != null) {
                this.checkTile(this.aggression, Game.level.tileAt(this.posX + this.moveX, this.posY + this.moveY));
            }
            this.applyStep();
            this.stepCount++;
        }
        if (this.direction == 2 || this.direction == 3) {
            this.restDirection = this.direction;
        }
        this.updateAnimation();
    }

    /**
     * Stores the mode and starts it. Walking or flying around again re-centres the leash on the
     * leader; the player seen (6) turns the summon to the player and stops it.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        this.stateTicks = 0;
        if ((mode == WALK || mode == FLY) && this.leader != null) {
            this.homeX = this.targetX;
            this.homeY = this.targetY;
        }
        if (mode == PLAYER_SEEN) {
            this.facePlayer();
        }
    }

    /**
     * Attacks the targets: slot is the skill slot (2 and 5 are combos). The first blow comes as
     * soon as the summon is in reach.
     */
    public final void attack(PopupMenu targets, int slot) {
        this.targets = targets;
        this.activeSlot = slot;
        this.itemIndex = 0;
        this.idleCooldown = 0;
        this.comboActive = true;
        this.attacking = true;
        this.setMode(ATTACK);
    }

    /**
     * Aims at the nearest foe around the anchor with a plain blow (slot 0). False when none is
     * in sight.
     */
    protected final boolean attackNearest() {
        Npc foe = this.findNearestFoe();
        if (foe == null) {
            return false;
        }
        this.attackFoe(foe, 0);
        return true;
    }

    /**
     * Modes 1 and 2 (walk, fly). By default the summon stands, and walks back into reach once
     * its leader (or home) is more than roamRadius away.
     */
    protected void updateState() {
        int ax = this.leader != null ? this.targetX : this.homeX;
        int ay = this.leader != null ? this.targetY : this.homeY;
        if (Npc.distance(this.posX, this.posY, ax, ay) > this.roamRadius) {
            this.goalX = ax;
            this.goalY = ay;
            this.moveTowardTarget();
        } else {
            this.stand();
        }
    }

    /**
     * Mode 9: by default the summon walks up to its current target and strikes it once in
     * reach, then the attack is over.
     */
    protected void attackTargets() {
        Npc foe = this.currentTarget();
        if (foe == null) {
            this.attacking = false;
            return;
        }
        if (Npc.distance(this.posX, this.posY, foe.posX, foe.posY) > this.chaseRange) {
            this.goalX = foe.posX;
            this.goalY = foe.posY;
            this.moveTowardTarget();
            return;
        }
        this.beginAttack();
        this.playAttack();
        this.attacking = false;
    }

    /** The live unit of the current targets entry, or null. */
    private Npc currentTarget() {
        if (this.targets == null || this.itemIndex > this.targets.size() - 1) {
            return null;
        }
        ItemSlot slot = (ItemSlot) this.targets.get(this.itemIndex);
        if (slot == null) {
            return null;
        }
        Npc foe = Npc.find(slot.itemId, slot.slot);
        return foe == null || foe.health <= 0 ? null : foe;
    }

    /**
     * Sets the step for direction: stepRate along it, nothing across (0 down, 1 up, 2 left,
     * 3 right), and walks.
     */
    public final void startMove(int step) {
        this.moveX = 0;
        this.moveY = 0;
        switch (this.direction) {
        case 0:
            this.moveY = step;
            break;
        case 1:
            this.moveY = -step;
            break;
        case 2:
            this.moveX = -step;
            break;
        default:
            this.moveX = step;
            break;
        }
        this.moveState = 1;
    }

    /** The blow on the current target: its effect on the target, reported to the server. */
    public final void strike() {
        Npc foe = this.currentTarget();
        if (foe == null) {
            return;
        }
        this.faceTowards(foe.posX, foe.posY);
        this.lastAttack = Game.frameCount;
        GameScreen.spawnProjectile(STRIKE_EFFECT, foe.posX, foe.posY - foe.headHeight() / 2);
        this.reportHit();
    }

    /** The attack starts: the summon stops, turns to its target and plays its action row. */
    public final void beginAttack() {
        this.moveX = 0;
        this.moveY = 0;
        this.moveState = 2;
        this.frame = 0;
        this.attacking = true;
        Npc foe = this.currentTarget();
        if (foe != null) {
            this.faceTowards(foe.posX, foe.posY);
        }
    }

    /**
     * The blow of the attack started: it lands on the current target, and a combo moves on to
     * the next entry.
     */
    public final void playAttack() {
        this.strike();
        if (this.comboActive && this.itemIndex < this.targets.size() - 1) {
            this.itemIndex++;
        }
    }
}
