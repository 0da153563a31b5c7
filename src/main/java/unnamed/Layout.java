package unnamed;

/**
 * Lays out the on-screen touch controls (Dialog's pad and buttons) from the control options the
 * player picked (Hero.pendingCell: kind = size, layer = side of the pad, variant = how the buttons
 * line up) and the screen size.
 */
public final class Layout {
    /**
     * The control options in use. kind: 0 small, 1 large, -1 hidden; layer: pad on the left (0) or
     * right (1); variant: buttons side by side (0) or one above the other (1).
     */
    static CellCode current = new CellCode((byte) 0, (byte) 0, (byte) 0);

    /** Takes up newly picked options, if any, and lays the controls out again. */
    public static void refresh() {
        if (Hero.pendingCell != null) {
            current = Hero.pendingCell;
            Hero.pendingCell = null;
        }
        // Hidden controls shrink to nothing where they would be.
        int size = current.kind == 1 ? 40 : current.kind == 0 ? 30 : 0;
        int half = size / 2;
        int step = size + 4;
        boolean padRight = current.layer == 1;
        boolean column = current.variant == 1;
        Dialog.barHeight = Button.HEIGHT + 4;
        // The pad keeps clear of the screen edge, leaving room for the guide's hints beside it.
        Dialog.bottom = Game.screenHeight - Dialog.barHeight - 4;
        Dialog.top = Dialog.bottom - 2 * size;
        Dialog.left = padRight ? Game.screenWidth - 45 - 2 * size : 44;
        Dialog.right = Dialog.left + 2 * size;
        // Attack (0) and skill (1) sit above the pad; chat (2) and menu (3) in the far corner.
        int y = Dialog.top - half - 4;
        Dialog.anchors[0][0] = Dialog.left + half;
        Dialog.anchors[0][1] = y;
        Dialog.anchors[1][0] = column ? Dialog.left + half : Dialog.left + half + step;
        Dialog.anchors[1][1] = column ? y - step : y;
        int cornerX = padRight ? 4 + half : Game.screenWidth - 4 - half;
        int inward = padRight ? step : -step;
        Dialog.anchors[3][0] = cornerX;
        Dialog.anchors[3][1] = Dialog.bottom - half;
        Dialog.anchors[2][0] = column ? cornerX : cornerX + inward;
        Dialog.anchors[2][1] = column ? Dialog.bottom - half - step : Dialog.bottom - half;
    }
}
