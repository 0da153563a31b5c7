package unnamed;

/**
 * The short line the HUD shows for a few seconds after a setting of the world screen changes
 * (auto mode, companion, extra panel).
 */
public final class Tips {

    /** Milliseconds a tip shows. */
    private static final long SHOW_MS = 3000L;

    /** The tip shown, or null. */
    public static String text;

    /**
     * Tells the state of auto mode and the companion.
     */
    public static void refresh() {
        text = (Hero.autoMode ? Assets.onPrefix : Assets.offPrefix) + Assets.speedText + "  "
                + (Hero.companion != null ? Assets.onPrefix : Assets.offPrefix) + Assets.shieldText;
        Timer.set("tip", SHOW_MS);
    }

    /**
     * Tells the state of the extra panel.
     */
    public static void update() {
        text = (Hud.extraEnabled ? Assets.onPrefix : Assets.offPrefix) + Assets.extraText;
        Timer.set("tip", SHOW_MS);
    }

    /**
     * The tip while it shows, else null.
     */
    public static String current() {
        return Timer.left("tip") > 0L ? text : null;
    }
}
