package unnamed;

/**
 * A skill's visible shot or burst, drawn from its effect sheet (Tables.table row = type):
 * an impact played once at a point, a burst that follows a unit, a shot flying at a unit, a
 * marker that stays until a time, or (launch) a straight shot from a shooter at a target.
 */
public class Projectile extends Effect {

    /** Ticks each frame shows. */
    private static final int FRAME_TICKS = 2;
    /** Flying speed in pixels per tick. */
    private static final int SPEED = 8;

    private static final byte IMPACT = 0;
    private static final byte BURST = 1;
    private static final byte AIMED = 2;
    private static final byte TIMED = 3;
    private static final byte SHOT = 4;

    private byte kind;
    private AnimatedIcon icon;
    private byte team;
    private long endTime;

    /** For subclasses that set themselves up in launch. */
    public Projectile() {
        kind = SHOT;
    }

    /**
     * Plays effect type once at (x, y).
     */
    public Projectile(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.kind = IMPACT;
        this.icon = new AnimatedIcon(type);
    }

    /**
     * Plays effect type once on the unit target (any team), following it.
     */
    public Projectile(int type, int x, int y, int target) {
        this(type, x, y);
        this.kind = BURST;
        this.targetId = target;
        this.team = -1;
    }

    /**
     * Flies effect type from (x, y) to the unit target of team (-1: any team), then plays out.
     */
    public Projectile(int type, int x, int y, int target, byte team) {
        this(type, x, y);
        this.kind = AIMED;
        this.targetId = target;
        this.team = team;
    }

    /**
     * Shows effect type at (x, y) until the game clock reaches time (ms).
     */
    public Projectile(int type, int x, int y, long time) {
        this(type, x, y);
        this.kind = TIMED;
        this.endTime = time;
    }

    /**
     * Starts a straight shot of sprite spriteId for skill skillId from (x, y) at target.
     * pointsDelta is what the hit is worth; the plain shot shows nothing for it.
     */
    public void launch(int skillId, int x, int y, int pointsDelta, short spriteId, Npc shooter, Npc target) {
        this.type = skillId;
        this.x = x;
        this.y = y;
        this.kind = SHOT;
        this.target = target;
        this.targetId = -1;
        this.icon = new AnimatedIcon(spriteId);
        this.ticks = 0;
        this.done = false;
    }

    private Npc findTarget() {
        if (target == null || target.dead) {
            target = team < 0 ? GameScreen.findById((short) targetId) : Npc.find(targetId, team);
        }
        return target;
    }

    public void update() {
        ticks++;
        switch (kind) {
        case BURST: {
            Npc unit = findTarget();
            if (unit != null) {
                x = unit.posX;
                y = unit.posY - unit.elevation;
            }
            playOnce();
            break;
        }
        case AIMED:
        case SHOT: {
            Npc unit = kind == AIMED ? findTarget() : target;
            if (unit == null) {
                done = true;
                break;
            }
            int dx = unit.posX - x;
            int dy = unit.posY - unit.elevation - y;
            int dist = Npc.distance(x, y, unit.posX, unit.posY - unit.elevation);
            if (dist <= SPEED) {
                x = unit.posX;
                y = unit.posY - unit.elevation;
                done = true;
            } else {
                x += dx * SPEED / dist;
                y += dy * SPEED / dist;
            }
            break;
        }
        case TIMED:
            if (Game.currentTime >= endTime) {
                done = true;
            }
            break;
        default:
            playOnce();
            break;
        }
    }

    private void playOnce() {
        if (ticks >= Math.max(1, icon.count) * FRAME_TICKS) {
            done = true;
        }
    }

    public void draw(Graphics g) {
        if (icon == null) {
            return;
        }
        int count = Math.max(1, icon.count);
        icon.drawFrameAt(ticks / FRAME_TICKS % count, x, y, 0, 3, g);
    }
}
