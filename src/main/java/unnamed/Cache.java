package unnamed;

import java.util.Hashtable;

/**
 * A keyed store (Hashtable behind it) for loaded images, effect data and saved tables.
 */
public final class Cache {

    /** The player's saved table as the server last sent it; null until then. */
    public static Cache saved;
    /** The busy indicator shown while a request waits for the server. */
    public static BusyIndicator spinner = new BusyIndicator();

    public Hashtable map = new Hashtable();

    public final Object get(String key) {
        return map.get(key);
    }

    public final void put(String key, Object value) {
        map.put(key, value);
    }

    public final void remove(Object key) {
        map.remove(key);
    }
}
