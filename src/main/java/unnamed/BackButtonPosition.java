package unnamed;

/**
 * Where the touch layout puts its back button, the on-screen stand-in for the keypad's right soft
 * key that closes a window (the tutorial points at it).
 */
public final class BackButtonPosition {
    /** The back button's left edge. */
    public static int x = Game.screenWidth - Button.WIDTH - 2;
    /** The back button's top. */
    public static int y = Game.screenHeight - Button.HEIGHT - 2;
}
