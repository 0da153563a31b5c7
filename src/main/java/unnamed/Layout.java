package unnamed;

/**
 * Lays out the on-screen touch controls (Dialog's pad and buttons) from the control options the
 * player picked (Hero.pendingCell: kind = size, layer = side of the pad, variant = how the buttons
 * line up) and the screen size.
 */
public final class Layout {
    /**
     * The control options in use. kind: 0 small, 1 large, -1 hidden; layer: pad on the left (0) or
     * right (1); variant: buttons in a row (0) or a column (1).
     */
    static CellCode current = new CellCode((byte) 0, (byte) 0, (byte) 0);

    /** Takes up newly picked options, if any, and lays the controls out again. */
    public static void refresh() {
        if (Hero.pendingCell != null) {
            current = Hero.pendingCell;
            Hero.pendingCell = null;
        }
        // Hidden controls shrink to nothing in their corner.
        int size = current.kind == 1 ? 40 : current.kind == 0 ? 30 : 0;
        int half = size / 2;
        int step = size + 4;
        boolean padRight = current.layer == 1;
        Dialog.barHeight = Button.HEIGHT + 4;
        Dialog.bottom = Game.screenHeight - Dialog.barHeight - 4;
        Dialog.top = Dialog.bottom - 2 * size;
        Dialog.left = padRight ? Game.screenWidth - 4 - 2 * size : 4;
        Dialog.right = Dialog.left + 2 * size;
        // The buttons start in the corner across from the pad: button 0 in the corner, the others
        // toward the middle (a row) or upward (a column).
        for (int i = 0; i < Dialog.anchors.length; i++) {
            int col = current.variant == 0 ? i : 0;
            int row = current.variant == 0 ? 0 : i;
            Dialog.anchors[i][0] = padRight ? 4 + half + col * step : Game.screenWidth - 4 - half - col * step;
            Dialog.anchors[i][1] = Dialog.bottom - half - row * step;
        }
    }
}
