package unnamed;

/**
 * A vertical drag-scroll area over a box of text (popups, tab windows, prompts). Keys move the
 * target ({@code value}) a line at a time and keep it within 0..{@code max}; a drag or flick moves
 * it through ScrollPhysics; {@code tick()} eases the shown {@code offset} toward it.
 */
public final class ScrollBar {
    /** The scrolled box on screen; taps inside it drive the drag. */
    public int x, y, width, height;
    /** The offset the content is heading for. */
    public int value;
    /** The largest offset: how far the content overflows the box (0 when it fits). */
    public int max;
    /** The offset shown this frame; content is drawn shifted up by it. */
    public int offset;

    private final ScrollPhysics physics = new ScrollPhysics();

    /**
     * A box at x, y of width by height whose content overflows it by maxScroll pixels (negative
     * counts as 0).
     */
    public ScrollBar(int x, int y, int width, int height, int maxScroll) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.max = maxScroll < 0 ? 0 : maxScroll;
        // One item as tall as content and box together leaves exactly max to scroll.
        physics.setBounds(1, this.max + height, x, y, width, height);
    }

    /** The drag step, once a frame while the pointer may be on the box: dragging moves the content. */
    public final void update() {
        physics.scrollTarget = value;
        physics.updateDrag();
        value = physics.scrollTarget;
        offset = physics.settledOffset;
    }

    /** The frame step: a flick runs on and the shown offset eases toward the target. */
    public final void tick() {
        physics.scrollTarget = value;
        physics.stepPhysics();
        value = physics.scrollTarget;
        offset = physics.settledOffset;
    }
}
