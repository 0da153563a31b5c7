package unnamed;

import com.silverknight.TemMidlet;

/**
 * Switches of this build, read from the MIDlet's properties (or system properties) at start:
 * "Game-Reduced-Hud", "Game-Tutorial-Locked", "Game-Short-Story" ("true" switches on).
 */
public final class Config2 {
    /** The reduced HUD: no quest panel over the map. */
    public static boolean enabled;
    /** The tutorial keeps the player's controls locked while a hint is shown. */
    public static boolean locked;
    /** The intro story shows its short version. */
    public static boolean shortStory;

    /** Reads the switches. */
    public static void load() {
        enabled = isSet("Game-Reduced-Hud");
        locked = isSet("Game-Tutorial-Locked");
        shortStory = isSet("Game-Short-Story");
    }

    private static boolean isSet(String name) {
        String value = System.getProperty(name);
        if (value == null && TemMidlet.instance != null) {
            value = TemMidlet.instance.getAppProperty(name);
        }
        return "true".equals(value);
    }
}
