package unnamed;

/**
 * A one-shot animation played at a point (a Projectile's impact: the effect sheet /eff/g<id>.png
 * cut by Tables.table), optionally gliding to a second point on the way. Done after its last
 * frame, or on arrival for a gliding one.
 */
public final class Message extends Projectile {

    private int targetX;
    private int targetY;
    private int speed;

    public Message(int id, int x, int y) {
        super(id, x, y);
    }

    /**
     * Glides from (x, y) to (targetX, targetY), closing speed eighths of the gap each tick.
     */
    public Message(int id, int x, int y, int targetX, int targetY, int speed) {
        this(id, x, y);
        this.targetX = targetX;
        this.targetY = targetY;
        this.speed = speed > 0 ? speed : 1;
    }

    public final void update() {
        if (speed <= 0) {
            super.update();
            return;
        }
        ticks++;
        int dx = targetX - x;
        int dy = targetY - y;
        if (MathUtil.abs(dx) <= 2 && MathUtil.abs(dy) <= 2) {
            done = true;
            return;
        }
        x += dx * speed / 8 != 0 ? dx * speed / 8 : (dx > 0 ? 1 : dx < 0 ? -1 : 0);
        y += dy * speed / 8 != 0 ? dy * speed / 8 : (dy > 0 ? 1 : dy < 0 ? -1 : 0);
    }
}
