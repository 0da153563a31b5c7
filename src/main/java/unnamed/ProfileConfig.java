package unnamed;

/**
 * Whether choosing a main-menu row first opens the player profile screen.
 */
public final class ProfileConfig {
    /** Set by the MIDlet property "Game-Profile" = "true" (read at start). */
    public static boolean enabled;
}
