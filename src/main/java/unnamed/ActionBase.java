package unnamed;

/**
 * The action tables a unit's attacks read: which action each skill slot plays for each unit kind,
 * and per action id its animation length, hit tick, reach and the effect type it shows. Also the
 * player's skill definitions.
 */
public class ActionBase {
    /** Number of action ids; ids run 0..ACTION_COUNT-1. */
    public static final int ACTION_COUNT = 70;
    /** Skill slots per kind: slot 0 is the plain attack, 1..20 the skill bar. */
    public static final int SLOT_COUNT = 21;

    /**
     * [kind][slot] → action id. Rows 0..5 are the unit kinds, row 6 the summons (type 9), which
     * play their action through their own behaviour and only need the effect type.
     */
    public static final int[][] slotsByKind = {
        { 18, 5, 20, 21, 22, 23, 24, 27, 34, 36, 37, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49 },
        { 19, 6, 14, 20, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51, 52, 54, 55, 56, 57 },
        { 18, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 5, 6, 14 },
        { 19, 22, 23, 24, 27, 34, 36, 37, 39, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51, 52 },
        { 18, 20, 21, 5, 6, 14, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 36, 37, 39 },
        { 19, 24, 27, 34, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62 },
        { 0, 1, 2, 3, 4, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 25, 26, 28, 29, 30, 31 },
    };

    /** Melee actions: short swing, hit early, reach of a body length. */
    private static final int[] MELEE = { 5, 18, 19, 20, 21, 22, 23, 24, 27 };

    /** Length of the action's animation in milliseconds. */
    public static final int[] castTimes = new int[ACTION_COUNT];
    /** The tick of the action's animation on which the hit lands. */
    public static final int[] hitTicks = new int[ACTION_COUNT];
    /** Reach in pixels: how close a unit other than the player walks before acting. */
    public static final int[] reaches = new int[ACTION_COUNT];
    /**
     * The effect type (a Tables type, as GameScreen.applyEffect takes it) the action shows on its
     * targets when it hits.
     */
    public static final int[] effectTypes = new int[ACTION_COUNT];
    /** [attackIndex][slot] → the fx code a skill use shows, 0, 1, 3 or 4. */
    public static final int[][] effectCodes = new int[5][SLOT_COUNT];

    /** The player's skills, [kind][slot], built on first use. */
    private static SkillDef[][] skills;

    static {
        for (int id = 0; id < ACTION_COUNT; id++) {
            if (isMelee(id)) {
                castTimes[id] = 400;
                hitTicks[id] = 3;
                reaches[id] = 30;
                effectTypes[id] = 11;
            } else {
                castTimes[id] = 600;
                hitTicks[id] = 5;
                reaches[id] = 110;
                effectTypes[id] = 20;
            }
        }
        final int[] fx = { 0, 1, 3, 4 };
        for (int a = 0; a < effectCodes.length; a++) {
            for (int s = 0; s < SLOT_COUNT; s++) {
                effectCodes[a][s] = fx[(a + s) % fx.length];
            }
        }
    }

    private static boolean isMelee(int id) {
        for (int i = 0; i < MELEE.length; i++) {
            if (MELEE[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The player's skill in the given slot, for the player's kind. Slot 0 is the plain attack
     * (melee reach, no area); odd slots are damage skills auto skill fires, even slots other
     * skills. Every third slot's levels have power, so they hit the targets around the main one.
     */
    public static SkillDef getSkill(int slot) {
        if (skills == null) {
            skills = new SkillDef[slotsByKind.length][SLOT_COUNT];
            for (int k = 0; k < slotsByKind.length; k++) {
                for (int s = 0; s < SLOT_COUNT; s++) {
                    int action = slotsByKind[k][s];
                    // The player stops a little outside the action's reach of the target's middle.
                    int reach = reaches[action] + 10;
                    if (s == 0) {
                        skills[k][s] = new SkillDef(reach, castTimes[action], 0, 10, 0);
                    } else {
                        skills[k][s] = new SkillDef(reach, castTimes[action] + 50 * s, (s & 1) == 1 ? 0 : 1, 10, s % 3 == 0 ? 5 : 0);
                    }
                }
            }
        }
        return skills[GameScreen.playerUnit.kind][slot];
    }

    /**
     * The side the attacker's action plays to: the direction from the attacker to the target,
     * 0 down, 1 up, 2 left, 3 right (the unit direction codes). The larger axis wins.
     */
    public static int resolveAnim(Npc attacker, Npc target) {
        int dx = target.posX - attacker.posX;
        int dy = target.posY - attacker.posY;
        if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 1 : 0;
    }
}
