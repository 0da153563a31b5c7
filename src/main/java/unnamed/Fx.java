package unnamed;

/**
 * The area mark of a skill being aimed or cast: a pulsing ring on the ground at (x, y) with the
 * given radius, shown while active. Leaving a room clears it.
 */
public final class Fx {

    public static boolean active;
    public static int x;
    public static int y;
    public static int radius;
    public static int color = 0xFFE060;

    public static void draw(Graphics g) {
        if (!active || radius <= 0) {
            return;
        }
        // The ring breathes by 2 pixels over 8 frames.
        int r = radius + (Game.frameCount % 8 < 4 ? Game.frameCount % 4 : 4 - Game.frameCount % 4) / 2;
        g.setColor(color);
        g.g.drawArc(x - r, y - r / 2, r * 2, r, 0, 360);
        g.g.drawArc(x - r + 1, y - r / 2 + 1, r * 2 - 2, r - 2, 0, 360);
    }
}
