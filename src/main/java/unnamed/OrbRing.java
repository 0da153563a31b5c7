/*
 * Draws an animated level badge: a filled circle with trails of five one-pixel dots running around
 * a square over it. The level picks the color row and the number of trails, and each dot's place
 * comes from Game.frameCount through triangleWaveX and triangleWaveY.
 */
package unnamed;

public final class OrbRing {
    private int spacing;
    private int[][] colors;
    private int[] sizes;

    public OrbRing() {
        this.spacing = 1;
        this.colors = new int[][]{new int[]{-1, -1, -1052689, -1052689, -4079167, -4079167, -6250336}, new int[]{-14097665, -14097665, -14104585, -14104585, -14114080, -14114080, -14249063}, new int[]{-1280, -1280, -1251840, -1251840, -3949821, -3949821, -5594621}, new int[]{-423937, -423937, -1473281, -1473281, -3768833, -3768833, -5934642}, new int[]{-20158, -20158, -26313, -26313, -34787, -34787, -3179218}};
        this.sizes = new int[] { 1, 1, 1, 1, 1 };
    }

    public final void drawBadge(final int centerX, final int centerY, final int level, final int size, final Graphics g, final int depth) {
        // Levels of zero or less draw nothing; size must be positive, since the wave helpers take
        // a remainder by 4*size and a size of 0 throws ArithmeticException.
        if (level <= 0) {
            return;
        }
        // The palette cycles every five levels: level 7 uses row (7-1)%5 = 1. Entry 6 of a row
        // fills the circle and entries 0 to 4 color the dots.
        int colorIndex = (level - 1) % 5;
        g.setColor(this.colors[colorIndex][6]);
        // depth moves the circle and every dot up and left by the same amount.
        g.fillOval(centerX - size / 2 - depth, centerY - size / 2 - depth, size, size);
        for (int i = 0; i < this.sizes.length; ++i) {
            final int orbX = centerX - size / 2 + triangleWaveX(Game.frameCount - i * this.spacing, size);
            final int orbY = centerY - size / 2 + triangleWaveY(Game.frameCount - i * this.spacing, size);
            g.setColor(this.colors[colorIndex][i]);
            g.fillRect(orbX - this.sizes[i] / 2 - depth, orbY - this.sizes[i] / 2 - depth, this.sizes[i], this.sizes[i]);
        }
        // Levels 6 to 10 add a second trail lagging by 2*size, half of the 4*size lap, so it runs
        // on the opposite side.
        if (level >= 6 && level < 11) {
            for (int i = 0; i < this.sizes.length; ++i) {
                final int orbX = centerX - size / 2 + triangleWaveX(Game.frameCount - 2 * size - i * this.spacing, size);
                final int orbY = centerY - size / 2 + triangleWaveY(Game.frameCount - 2 * size - i * this.spacing, size);
                g.setColor(this.colors[colorIndex][i]);
                g.fillRect(orbX - this.sizes[i] / 2 - depth, orbY - this.sizes[i] / 2 - depth, this.sizes[i], this.sizes[i]);
            }
        }
        // From level 11 two trails lag by 13*size/10 and 26*size/10, about a third and two thirds
        // of a lap, so with the first there are three.
        if (level >= 11) {
            for (int i = 0; i < this.sizes.length; ++i) {
                final int orbX = centerX - size / 2 + triangleWaveX(Game.frameCount - size * 13 / 10 - i * this.spacing, size);
                final int orbY = centerY - size / 2 + triangleWaveY(Game.frameCount - size * 13 / 10 - i * this.spacing, size);
                g.setColor(this.colors[colorIndex][i]);
                g.fillRect(orbX - this.sizes[i] / 2 - depth, orbY - this.sizes[i] / 2 - depth, this.sizes[i], this.sizes[i]);
            }
            for (int i = 0; i < this.sizes.length; ++i) {
                final int orbX = centerX - size / 2 + triangleWaveX(Game.frameCount - 13 * size / 5 - i * this.spacing, size);
                final int orbY = centerY - size / 2 + triangleWaveY(Game.frameCount - 13 * size / 5 - i * this.spacing, size);
                g.setColor(this.colors[colorIndex][i]);
                g.fillRect(orbX - this.sizes[i] / 2 - depth, orbY - this.sizes[i] / 2 - depth, this.sizes[i], this.sizes[i]);
            }
        }
    }

    /**
     * Paired with triangleWaveX, this traces a square of side radius once every 4*radius units.
     * Java's % keeps the sign, so a negative value is moved up by a lap first.
     */
    private static int triangleWaveY(int value, final int radius) {
        value %= radius << 2;
        if (value < 0) {
            value += radius << 2;
        }
        if (value >= 0 && value < radius) {
            return 0;
        }
        if (radius <= value && value < radius << 1) {
            return value % radius;
        }
        if (radius << 1 <= value && value < radius * 3) {
            return radius;
        }
        return radius - value % radius;
    }

    /**
     * Gives x on the same square: rising 0 to radius along the top, radius down the right, falling
     * back along the bottom, then 0 up the left. With radius 10, value 25 gives x 5, and value -5
     * becomes 35, giving x 0 while triangleWaveY gives 5.
     */
    private static int triangleWaveX(int value, final int radius) {
        value %= radius << 2;
        if (value < 0) {
            value += radius << 2;
        }
        if (value >= 0 && value < radius) {
            return value % radius;
        }
        if (radius <= value && value < radius << 1) {
            return radius;
        }
        if (radius << 1 <= value && value < radius * 3) {
            return radius - value % radius;
        }
        return 0;
    }
}
