package unnamed;

/**
 * A mark on the radar and the map popup: an NPC or point of interest. MiniMap draws icon
 * frame kind + 4 at the marker's tile.
 */
public final class Marker {
    /** Icon kind of the mark (the NPC id for a map NPC). */
    public int kind;
    /** Position in map pixels. */
    public int x;
    public int y;

    public Marker(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }
}
