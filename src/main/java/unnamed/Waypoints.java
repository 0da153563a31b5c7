package unnamed;

/**
 * Where units are on the way. As a class it holds the trail a led summon walks: the points its
 * leader passed, oldest first. As an object it is one member of the player's party: name, level,
 * the two bar values shown under the name, the map and area the member is in, and the member's
 * position in world pixels.
 */
public final class Waypoints {
    /** The trail: Points, oldest first. */
    private static final PopupMenu trail = new PopupMenu();

    public String name;
    public int level;
    /** Bar values drawn under the name: current of max. */
    public int current;
    public int max;
    /** The member's map: index into MapInfo.mapNames, and the map id the minimap compares. */
    public int mapIndex;
    /** The area within the map, counted from 0. */
    public int index;
    /** Position on the member's map, in world pixels. */
    public int x;
    public int y;

    /** Appends a point the leader passed. */
    public static void add(Point point) {
        trail.add(point);
    }

    /** Forgets the whole trail. */
    public static void clear() {
        trail.clear();
    }

    /** The trail point at i (0 is the next one to walk to), or null past the end. */
    public static Point get(int i) {
        return (Point) trail.get(i);
    }

    /** Drops the trail point at i once it has been reached, so the next one moves up. */
    public static void remove(int i) {
        if (trail.get(i) != null) {
            trail.removeAt(i);
        }
    }
}
