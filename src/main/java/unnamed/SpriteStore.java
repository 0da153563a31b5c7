package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The loaded sprite sheets, keyed by sheet id (ItemLoader fills it).
 */
public final class SpriteStore {
    /** Sheets not asked for during this many ms may be dropped. */
    private static final long IDLE_MS = 30000L;
    private static final Hashtable sheets = new Hashtable();

    /** The sheet with this id, or null when it is not loaded. */
    public static SpriteRef get(int id) {
        return (SpriteRef) sheets.get(new Integer(id));
    }

    public static void put(SpriteRef ref) {
        sheets.put(new Integer(ref.id), ref);
    }

    /**
     * Drops the sheets that no unit in units (nor the player) shows and that have not been asked
     * for lately; they load again when needed.
     */
    public static void retainOnly(PopupMenu units) {
        long now = Game.currentTime;
        Enumeration keys = sheets.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            SpriteRef ref = (SpriteRef) sheets.get(key);
            if (now - ref.lastUsed < IDLE_MS) {
                continue;
            }
            boolean used = GameScreen.playerUnit != null && GameScreen.playerUnit.spriteId == ref.id;
            for (int i = 0; i < units.size() && !used; i++) {
                Npc unit = (Npc) units.get(i);
                used = unit != null && !unit.dead && (unit.spriteId == ref.id || unit.iconId == ref.id);
            }
            if (!used) {
                sheets.remove(key);
            }
        }
    }
}
