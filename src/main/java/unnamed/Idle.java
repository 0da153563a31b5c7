package unnamed;

/**
 * The idle relogin watch of the popup layer: armed with a deadline (Clock.now() ms), warned once
 * the reconnect message has been shown.
 */
public final class Idle {
    public static boolean armed;
    public static long deadline;
    public static boolean warned;
}
