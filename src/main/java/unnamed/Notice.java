package unnamed;

/**
 * A text shown over the map: a floating notice (damage, healing, remarks) or a unit's label that
 * the unit keeps at its head. When its life is over it turns idle: GameScreen's notice list then
 * reuses the slot (findFree), and a unit drops its label.
 */
public final class Notice extends Effect {

    /** Text colours by colour index: 0 gain (green), 1 plain (white), 2 loss (red), 3 gold. */
    private static final int[] COLORS = { 0x33FF33, 0xFFFFFF, 0xFF3333, 0xFFCC00 };
    /** Ticks a still notice (a label) shows. */
    private static final int LABEL_LIFE = 60;
    /** Ticks a rising notice shows. */
    private static final int FLOAT_LIFE = 20;

    public String text;
    private final int color;
    /** Pixels the text rises over its life, and how far it has risen. */
    private final int rise;
    private int lift;

    /**
     * A notice that stays where it is put (its holder may move it).
     */
    public Notice(String text, int x, int y, int color) {
        this(text, x, y, 0, color);
        setDuration((short) LABEL_LIFE);
    }

    /**
     * A notice that rises the given number of pixels over its life.
     */
    public Notice(String text, int x, int y, int rise, int color) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.rise = rise;
        this.color = color >= 0 && color < COLORS.length ? COLORS[color] : COLORS[1];
        setDuration((short) FLOAT_LIFE);
    }

    public final void update() {
        if (age()) {
            idle = true;
            return;
        }
        lift = rise * ticks / duration;
    }

    public final void draw(Graphics g) {
        if (text == null) {
            return;
        }
        g.setColor(0);
        g.drawString(text, x + 1, y - lift + 1, 17);
        g.setColor(color);
        g.drawString(text, x, y - lift, 17);
    }

    /** Moves the notice to (x, y): a unit keeps its label and health bar at its head. */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Its life is over: the holder drops it. */
    public final boolean isExpired() {
        return idle || done;
    }
}
