package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named countdowns on the game clock (Game.currentTime, ms).
 */
public final class Timer {

    private static Hashtable deadlines = new Hashtable();

    /**
     * Starts (or restarts) the countdown name with ms milliseconds.
     */
    public static void set(String name, long ms) {
        deadlines.put(name, new Long(Game.currentTime + ms));
    }

    /**
     * Milliseconds left on the countdown, 0 when it ran out or was never set.
     */
    public static long left(String name) {
        Long deadline = (Long) deadlines.get(name);
        if (deadline == null) {
            return 0L;
        }
        long left = deadline.longValue() - Game.currentTime;
        return left > 0L ? left : 0L;
    }

    /**
     * Drops the countdowns that ran out.
     */
    public static void cleanup() {
        for (Enumeration e = deadlines.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (((Long) deadlines.get(name)).longValue() <= Game.currentTime) {
                deadlines.remove(name);
            }
        }
    }
}
