package unnamed;

/**
 * Base of every unit on the map: its home point and roaming leash, its collision radius and its
 * animation table. Being a Draw, a unit can own buttons (an NPC's talk menu reports to it).
 */
public class Entity extends Draw {
    /** Home point the unit roams around and returns to (pixels). */
    public int homeX;
    public int homeY;
    /** How far from home the unit may roam (pixels). */
    public int roamRadius;
    /** Collision radius (pixels). */
    public int radius;
    /**
     * Cell indexes of the unit's sheet, [moveState][direction 0..2][frame]; direction 3 reuses
     * list 2 drawn mirrored.
     */
    public byte[][][] frameTable;

    public Entity() {
        super();
        this.roamRadius = 48;
        this.radius = 10;
        this.frameTable = Npc.defaultAnimations;
    }
}
