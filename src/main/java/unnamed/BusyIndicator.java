package unnamed;

/**
 * The busy indicator shown while the game waits for the server. While it shows, the world screen
 * hides its HUD and quest panels.
 */
public final class BusyIndicator {

    /** True while the busy indicator shows. */
    public static boolean active;

    public final void setVisible(boolean visible) {
        active = visible;
    }
}
