package unnamed;

/**
 * Options the player's choices lock.
 */
public final class Settings {
    /**
     * The chosen game runs on the phone alone: the options that need the server (account,
     * server list) are locked.
     */
    public static boolean locked;
}
