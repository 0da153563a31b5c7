package unnamed;

/**
 * Movement switches that scripted scenes (the tutorial) set for the player's unit.
 */
public final class Unit {
    /** While set, the player's keys do not move the hero; a scripted walk (path) may. */
    public static boolean pauseMoves;
    /** Set once the scene has handed free walking back to the player. */
    public static boolean moveIdle;
}
