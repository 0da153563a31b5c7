package unnamed;

/**
 * A summon that walks on the ground around an anchor (its leader, or its spawn point) and is
 * drawn from an Animation of the sprites cache. behaviour is the behaviour asked for, which the
 * subclass runs each tick: 0 idle, 1 follow the leader's trail, 2 attack the targets, 3 run to
 * the leader, 4 look for the next foe. mode keeps the behaviour run last.
 */
public abstract class Mob extends Summon {
    /** The behaviours by number. */
    public static final int IDLE = 0;
    public static final int FOLLOW = 1;
    public static final int ATTACK = 2;
    public static final int RETURN = 3;
    public static final int NEXT_FOE = 4;

    /**
     * The mobs' looks: the decimal spriteKey → PopupMenu whose element 0 is the mob's
     * Animation. A mob whose key is missing draws nothing.
     */
    public static Cache sprites = new Cache();

    /** The centre of the mob's leash: the leader's position, or the spawn point. */
    public int anchorX;
    public int anchorY;
    /** Id of the unit last attacked, -1 for none. */
    public int lastTargetId;
    /** The behaviour asked for (see the class comment); mode is the one run last. */
    public int behaviour;
    public int mode;
    /** Ticks the mob waits after an attack before it looks for the next foe. */
    public int attackPause;
    /** Game time (ms) of the mob's last step. */
    public long lastMoveTime;
    /** The skill of the attack handed to the mob: 11 a homing missile, 12 a burst on the spot. */
    public int skillId;
    /** Key of the mob's look in sprites. */
    public int spriteKey;
    /** Where the target marker sits against the feet. */
    public int spriteOffsetX;
    public int spriteOffsetY;
    /** The mob is the player's selection: the target marker replaces its shadow. */
    public boolean highlighted;

    /** A mob of the given look and level; the subclass places it (spawnId is not kept). */
    protected Mob(byte look, byte level, byte spawnId) {
        super(look, level);
        this.spriteKey = this.spriteId;
        this.lastTargetId = -1;
    }

    /** A mob with every field at its default. */
    protected Mob() {
        super();
    }

    /**
     * Moves the mob by the step its behaviour chose last tick. A led mob resting at its
     * leader's side looks around for a foe every 30 frames. The subclass then checks the ground
     * and runs the behaviour.
     */
    public void update() {
        super.update();
        if (this.removed) {
            return;
        }
        loadLook(this.spriteKey);
        this.highlighted = GameScreen.selectedUnit == this;
        if (this.moveX != 0 || this.moveY != 0) {
            this.applyStep();
            this.lastMoveTime = Game.currentTime;
            // Following, returning and attacking choose their step afresh every tick; idle
            // walks on in the direction it picked.
            if (this.behaviour == FOLLOW || this.behaviour == RETURN || this.behaviour == ATTACK) {
                this.moveX = 0;
                this.moveY = 0;
            }
        }
        if (this.leader != null && this.behaviour == IDLE && Game.frameCount % 30 == 0) {
            this.attackNearest();
        }
    }

    /**
     * Asks for a behaviour (see the class comment); the next tick runs it. A finished attack
     * (4 after 2, the target still held) is reported to the server. 6, the player seen close
     * by, turns the mob to face the player and leaves it idle.
     */
    public final void setMode(byte mode) {
        if (mode == NEXT_FOE && this.behaviour == ATTACK && this.hasTarget) {
            this.reportHit();
            if (this.targets != null && this.targets.size() > 0) {
                this.lastTargetId = ((ItemSlot) this.targets.get(0)).itemId;
            }
        }
        if (mode == 6) {
            this.facePlayer();
            mode = IDLE;
        }
        if (mode != this.behaviour) {
            this.stateTicks = 0;
        }
        this.behaviour = mode;
    }

    /** Attacks the targets with the skill: the mob walks up to the first and strikes. */
    public final void attack(PopupMenu targets, int skillId) {
        this.targets = targets;
        this.skillId = skillId;
        this.hasTarget = true;
        this.setMode((byte) ATTACK);
    }

    /**
     * Behaviour 4 (and a resting led mob's look around): the mob takes on the next foe
     * (findNearestFoe) with a homing missile, skill 11. After an attack it first stands for
     * attackPause ticks; with no foe in sight it idles.
     */
    public final void attackNearest() {
        if (this.behaviour == NEXT_FOE) {
            this.stand();
            if (this.stateTicks < this.attackPause) {
                return;
            }
        }
        Npc foe = this.findNearestFoe();
        if (foe == null) {
            if (this.behaviour != IDLE) {
                this.setMode((byte) IDLE);
            }
            return;
        }
        this.attackFoe(foe, 11);
    }

    /** Ticks each cell of a look shows. */
    private static final int CELL_TICKS = 3;

    /**
     * Puts the look of sheet key into sprites once its sheet has loaded: the summon sheet is a
     * grid of 2 columns (facing down, facing up) by 3 rows (standing, stepping, striking); the
     * mob stands on row 0, walks on rows 0 and 1 and attacks on row 2.
     */
    public static void loadLook(int key) {
        String name = String.valueOf(key);
        if (sprites.get(name) != null) {
            return;
        }
        SpriteRef ref = ItemLoader.load((short) key);
        if (ref.image == null || ref.image.image == null) {
            return;
        }
        int w = ref.image.getWidth() / Animation.FACINGS;
        int h = ref.image.getHeight() / 3;
        // pose 0 stand, 1 unused, 2 move, 3 attack: the rows of the cells shown, in turn
        int[][] rows = { { 0 }, {}, { 0, 1 }, { 2 } };
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeShort(0);
            for (int pose = 0; pose < Animation.POSES; pose++) {
                for (int facing = 0; facing < Animation.FACINGS; facing++) {
                    out.writeShort(rows[pose].length * CELL_TICKS);
                    for (int i = 0; i < rows[pose].length; i++) {
                        for (int t = 0; t < CELL_TICKS; t++) {
                            out.writeShort(facing * w);
                            out.writeShort(rows[pose][i] * h);
                            out.writeShort(w);
                            out.writeShort(h);
                        }
                    }
                }
            }
            PopupMenu look = new PopupMenu();
            look.add(new Animation(bytes.toByteArray()));
            sprites.put(name, look);
        } catch (java.io.IOException e) {
            // The bytes were written just above; they always read back.
        }
    }
}
