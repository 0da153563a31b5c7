package unnamed;

/**
 * Small interface pictures shared by the popups and windows.
 */
public final class Images {
    /** The close box pinned to a window's top-right corner in the touch layout (16x16). */
    public static Bitmap closeIcon = Bitmap.load("/ui/close.png");
}
