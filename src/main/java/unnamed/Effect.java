package unnamed;

/**
 * Base of the transient world effects (floating notices, projectiles, skill actions). An effect
 * lives in one of GameScreen's lists or in an ActionQueue; it ages one tick per update and is
 * dropped by its holder once done. An idle effect keeps its slot for reuse (GameScreen.findFree).
 */
public abstract class Effect {

    /** Position in map pixels. */
    public int x;
    public int y;
    /** Action, skill or status type. */
    public int type;
    /** Finished showing; the slot may be taken by a new effect. */
    public boolean idle;
    /** Over; the holder removes it. */
    public boolean done;
    /** The unit this effect belongs to, or -1 for a global effect. */
    public int targetId = -1;
    /** The resolved unit for targetId, or null. */
    public Npc target;
    /** Reload (cooldown) in ticks that the action puts on its caster when it lands. */
    public int reload;

    /** Ticks since the effect started. */
    protected int ticks;
    /** Life in ticks; 0 lets the subclass decide when it is done. */
    protected int duration;

    /**
     * Starts the life over with the given number of ticks.
     */
    public final void setDuration(short ticks) {
        this.ticks = 0;
        this.duration = ticks;
    }

    /**
     * Counts one tick; true when the set duration has run out.
     */
    protected final boolean age() {
        ticks++;
        return duration > 0 && ticks >= duration;
    }

    public abstract void update();

    public abstract void draw(Graphics g);

    /**
     * True when the w x h box centred on (x, y), in map pixels, overlaps the camera's view.
     */
    public static boolean isOnScreen(int x, int y, int w, int h) {
        ScrollCamera c = BaseScreen.camera;
        return x + w / 2 >= c.x && x - w / 2 <= c.x + Game.screenWidth
                && y + h / 2 >= c.y && y - h / 2 <= c.y + Game.screenHeight;
    }
}
