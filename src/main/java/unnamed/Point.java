package unnamed;

/**
 * A point on the map or screen, with what the things placed at a point need: a box (width,
 * height, align, kind, mode) for hint bubbles, a small life cycle for world particles, a drift
 * step and caption for fog pieces, and plain x, y for waypoints.
 */
public final class Point {
    public int x;
    public int y;
    public int width;
    public int height;
    public int align;
    /** What the point is: the hint bubble's kind, or the particle kind (0 drifts). */
    public int kind;
    public int mode;

    /** Particle: ticks left, ticks lived, pixels per tick, the tick it turns. */
    public int life;
    public int age;
    public int speed;
    public int peak;
    public boolean drifting;
    /** Particle: true once its life is over; the owner drops it. */
    public boolean dead;
    /** The cell drawn (particle sheet cell, or fog transform index). */
    public int frame;

    /** Fog piece: drift per step, caption, where the caption sits and its style. */
    public int dx;
    public int dy;
    public String text;
    public int textX;
    public int textY;
    public int textStyle;

    /** Side of a particle cell in the particle sheet (/img/particle.png, one column of cells). */
    private static final int CELL = 8;
    /** Sideways sway of a drifting particle, one entry per tick. */
    private static final int[] SWAY = { 0, 1, 1, 0, 0, -1, -1, 0 };
    private static Bitmap sheet;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A particle's tick: a drifting one rises by speed until its peak tick, then sinks, swaying
     * sideways; any other steps through its cells in place. It dies when its life runs out.
     */
    public final void update() {
        age++;
        if (drifting) {
            if (age < peak) {
                y -= speed;
            } else {
                y += speed;
            }
            x += SWAY[age % SWAY.length];
        } else if (age % 4 == 0) {
            // A resting particle flickers between its cell and the next.
            frame ^= 1;
        }
        if (--life <= 0) {
            dead = true;
        }
    }

    /** Draws the particle's cell of the particle sheet centred on the point (world pixels). */
    public final void draw(Graphics g) {
        if (dead) {
            return;
        }
        if (sheet == null) {
            sheet = Bitmap.load("/img/particle.png");
            if (sheet == null) {
                return;
            }
        }
        int cells = sheet.getHeight() / CELL;
        if (cells <= 0) {
            return;
        }
        g.drawRegion(sheet, 0, (frame % cells) * CELL, CELL, CELL, 0, x, y, 3);
    }
}
