package unnamed;

/**
 * A 2D point or direction in float pixels, used by the rebuild animation.
 */
public final class Vector2 {
    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A new vector pointing from one point to the other (to - from).
     */
    public static Vector2 direction(Vector2 from, Vector2 to) {
        return new Vector2(to.x - from.x, to.y - from.y);
    }

    /**
     * Scales this vector to length 1; a zero vector stays zero.
     */
    public final void normalize() {
        float length = MathUtil.sqrt(x * x + y * y);
        if (length > 0) {
            x /= length;
            y /= length;
        }
    }

    public final void add(float dx, float dy) {
        x += dx;
        y += dy;
    }

    public final void set(Vector2 other) {
        x = other.x;
        y = other.y;
    }
}
