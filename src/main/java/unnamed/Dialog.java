package unnamed;

/**
 * Where the on-screen touch controls sit, which the tutorial's hints point at (Layout.refresh()
 * works it out from the control options and the screen size), and the pictures the tutorial and
 * the windows share.
 */
public final class Dialog {
    /**
     * Centres {x, y} of the four action buttons: 0 attack (the match search), 1 skill, 2 chat,
     * 3 menu.
     */
    public static int[][] anchors = new int[4][2];
    /** The direction pad's box. */
    public static int left, top, right, bottom;
    /** Height of the soft-key bar along the bottom edge; the controls sit above it. */
    public static int barHeight;
    /** The bobbing marker the tutorial puts on a map point: a vertical strip of 16x16 frames. */
    public static AnimatedIcon markerIcon = new AnimatedIcon(Bitmap.load("/ui/hint_marker.png"), 16, 16);
    /** The face of a tab button, its label drawn over it. */
    public static Bitmap ICON_TAB = Bitmap.load("/ui/tab.png");

    static {
        Layout.refresh();
    }
}
