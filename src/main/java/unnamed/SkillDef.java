package unnamed;

/**
 * One skill of the player's skill bar (slot 0 is the plain attack): how close the player walks
 * before using it, how long the next send waits after it, whether auto skill fires it, its
 * levels, and when it was last used (it is ready again delay milliseconds later).
 */
public final class SkillDef {
    /** Reach: the distance in pixels the player closes to before the skill plays. */
    public int reach;
    /** Milliseconds the next send to the server waits after this skill was sent. */
    public short delay;
    /** 0 for a damage skill that auto skill fires together with the attack, 1 for any other. */
    public int kind;
    /** One entry per skill level; level 0 is the unlearnt skill. */
    public Level[] levels;

    /**
     * One level of a skill. A level with power hits its own target list (the targets the skill
     * reaches around the main target); a level without power hits only the attack's targets.
     */
    public static final class Level {
        public int power;

        public Level(int power) {
            this.power = power;
        }
    }

    /**
     * Levels 1..levelCount get power powerPerLevel * level; level 0 has none.
     */
    public SkillDef(int reach, int delay, int kind, int levelCount, int powerPerLevel) {
        this.reach = reach;
        this.delay = (short) delay;
        this.kind = kind;
        this.levels = new Level[levelCount + 1];
        for (int i = 0; i <= levelCount; i++) {
            this.levels[i] = new Level(powerPerLevel * i);
        }
    }

    /** Game time (ms) the skill was last used from the skill bar; 0 when it is ready. */
    public long lastUsed;
}
