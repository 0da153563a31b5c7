package unnamed;

/**
 * A weather or light overlay of the map: rain (kind 0), snow (1) or sparks (any other kind but
 * 4) falling through the view, a flash of light (kind 4) or a burst of sparks from the view's
 * centre (kind 5). It emits for its life, then its particles run out and GameScreen drops it.
 * All shades share one budget of new particles per frame, restored by flush().
 */
public final class Shade {

    private static final int BUDGET = 6;
    private static int budget = BUDGET;

    public byte kind;
    public boolean finished;
    /** int[] {x, y, vx, vy, life} in map pixels. */
    public PopupMenu particles = new PopupMenu();

    private final boolean gravity;
    /** Sideways drift per tick (wind). */
    private final int drift;
    /** Ticks the shade emits. */
    private final int life;
    private int ticks;

    public Shade(byte kind, boolean gravity, int drift, int life) {
        this.kind = kind;
        this.gravity = gravity;
        this.drift = drift;
        this.life = life;
    }

    /**
     * Restores the per-frame budget of new particles.
     */
    public static void flush() {
        budget = BUDGET;
    }

    public final void update() {
        ticks++;
        if (ticks >= life) {
            finished = true;
        }
        ScrollCamera c = BaseScreen.camera;
        if (!finished && kind != 4) {
            int n = kind == 5 ? 3 : 2;
            for (int i = 0; i < n && budget > 0; i++, budget--) {
                int[] p = new int[5];
                if (kind == 5) {
                    p[0] = c.x + Game.screenWidth / 2;
                    p[1] = c.y + Game.screenHeight / 3;
                    p[2] = MathUtil.random(9) - 4;
                    p[3] = -MathUtil.random(6) - 2;
                    p[4] = 20 + MathUtil.random(10);
                } else {
                    p[0] = c.x + MathUtil.random(Game.screenWidth + 40) - 20;
                    p[1] = c.y - 8;
                    p[2] = drift;
                    p[3] = kind == 0 ? 8 : kind == 1 ? 1 : 2;
                    p[4] = Game.screenHeight / Math.max(1, p[3]) + 8;
                }
                particles.add(p);
            }
        }
        for (int i = 0; i < particles.size(); i++) {
            int[] p = (int[]) particles.get(i);
            p[0] += kind == 1 ? p[2] / 2 + (ticks + i) % 3 - 1 : p[2];
            p[1] += p[3];
            if (gravity || kind == 5) {
                p[3]++;
            }
            if (--p[4] <= 0) {
                particles.removeAt(i);
                i--;
            }
        }
    }

    public final void draw(Graphics g) {
        if (kind == 4) {
            // A white flash that fades out over the shade's life.
            if (!finished && ticks % 4 < 2 && ticks < life / 2) {
                ScrollCamera c = BaseScreen.camera;
                g.setColor(0xFFFFFF);
                g.fillRect(c.x, c.y, Game.screenWidth, Game.screenHeight);
            }
            return;
        }
        g.setColor(kind == 0 ? 0x9FB8E0 : kind == 1 ? 0xFFFFFF : 0xFFD040);
        for (int i = 0; i < particles.size(); i++) {
            int[] p = (int[]) particles.get(i);
            if (kind == 0) {
                g.drawLine(p[0], p[1], p[0] - p[2], p[1] - 6);
            } else {
                g.fillRect(p[0], p[1], 2, 2);
            }
        }
    }
}
