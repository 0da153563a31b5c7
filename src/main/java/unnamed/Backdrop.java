package unnamed;

/**
 * The animated background of the menus: a dark night gradient with sparks drifting upward.
 */
public final class Backdrop {
    private static final int SPARKS = 24;
    private static final int[] sparkX = new int[SPARKS];
    private static final int[] sparkY = new int[SPARKS];
    private static final int[] sparkSpeed = new int[SPARKS];
    private static boolean seeded;

    /** Moves the sparks one frame up; a spark leaving the top comes back at the bottom. */
    public static void update() {
        if (!seeded) {
            seed();
        }
        for (int i = 0; i < SPARKS; i++) {
            sparkY[i] -= sparkSpeed[i];
            if (sparkY[i] < 0) {
                sparkY[i] = Game.screenHeight;
                sparkX[i] = MathUtil.random(Game.screenWidth);
            }
        }
    }

    /** Paints the gradient over the whole screen and the sparks on it. */
    public static void draw(Graphics g) {
        if (!seeded) {
            seed();
        }
        int bands = 16;
        int bandHeight = Game.screenHeight / bands + 1;
        for (int i = 0; i < bands; i++) {
            // From deep blue at the top to dark violet at the bottom.
            g.setColor(0x10 + i * 2, 0x10 + i, 0x38 - i);
            g.fillRect(0, i * bandHeight, Game.screenWidth, bandHeight);
        }
        g.setColor(0xFFE8A0);
        for (int i = 0; i < SPARKS; i++) {
            int size = sparkSpeed[i] > 2 ? 2 : 1;
            g.fillRect(sparkX[i], sparkY[i], size, size);
        }
    }

    private static void seed() {
        for (int i = 0; i < SPARKS; i++) {
            sparkX[i] = MathUtil.random(Game.screenWidth);
            sparkY[i] = MathUtil.random(Game.screenHeight);
            sparkSpeed[i] = MathUtil.randomRange(1, 3);
        }
        seeded = true;
    }
}
