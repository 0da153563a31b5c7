package unnamed;

/**
 * Map-wide display data: the map names the server sends (indexed by a party member's map index)
 * and the animated mark of the spawn point on the map popup.
 */
public final class MapInfo {
    /** Effect id of the spawn-mark animation strip. */
    private static final int SPAWN_MARK = 42;

    public static String[] mapNames;
    public static AnimatedIcon spawnMark = new AnimatedIcon(SPAWN_MARK);
}
