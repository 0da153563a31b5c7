/*
 * Steers a missile toward an Npc one turn-limited step per update, then reports arrival. launch
 * stores the start point, a heading from the shooter's facing, and the Npc passed as owner, which
 * is both the homing target and where the points notice appears. update moves that HomingState,
 * copies its position for draw, and when finished shows the notice, spawns a projectile and sets
 * done.
 */
package unnamed;

public final class HomingMissile extends Projectile {
    private int pointsDelta;
    private int posX;
    private int posY;
    public int targetId;
    public int ownerId;
    private Npc owner;
    private HomingState state;
    private AnimatedIcon sprite;

    public HomingMissile() {
        super();
        this.state = new HomingState();
    }

    @Override
    public final void launch(final int skillId, final int startX, final int startY, final int pointsDelta, final short spriteId, final Npc shooter, final Npc owner) {
        final HomingState state = this.state;
        final int facing = shooter.direction;
        final Npc target = owner;
        final int y = startY;
        final int x = startX;
        state.posX = x;
        state.posY = y;
        state.target = target;
        state.finished = false;
        // Facing 0 to 3 maps to headings 90, 270, 180 and 0; any other facing keeps the angle left
        // in the state by the previous launch.
        switch (facing) {
            case 0: {
                state.angle = 90;
                break;
            }
            case 1: {
                state.angle = 270;
                break;
            }
            case 2: {
                state.angle = 180;
                break;
            }
            case 3: {
                state.angle = 0;
                break;
            }
        }
        state.speed = 15360;
        state.ticks = 0;
        state.velX = state.speed * MathUtil.cos(state.angle) >> 10;
        state.velY = state.speed * MathUtil.sin(state.angle) >> 10;
        // Both ids start at -1, which keeps position packets off (targetId) and the finish notice
        // and spawn off (ownerId) until a caller sets them.
        this.targetId = -1;
        this.ownerId = -1;
        this.pointsDelta = pointsDelta;
        super.done = false;
        this.sprite = new AnimatedIcon(spriteId);
        this.owner = owner;
    }

    @Override
    public final void update() {
        if (this.state.target == null) {
            this.state.finished = true;
        }
        else {
            final HomingState state = this.state;
            final int dx = ((Npc) this.state.target).posX - this.state.posX;
            // The aim point sits half the target's head height above its posY.
            final int dy = ((Npc) this.state.target).posY - (this.state.target.headHeight() >> 1) - this.state.posY;
            final HomingState state2 = state;
            ++state2.ticks;
            // Arrival means both offsets are under 16; the missile then stops without taking a
            // last step.
            if (MathUtil.abs(dx) < 16 && MathUtil.abs(dy) < 16) {
                this.state.finished = true;
            }
            else {
                int target;
                // It steers only when the target lies within 90 degrees of the heading or is more
                // than 64 away (dx*dx+dy*dy over 4096); a close target behind the missile leaves
                // the heading unchanged.
                if (Math.abs(MathUtil.normalize((target = MathUtil.atan2(dx, dy)) - this.state.angle + 180) - 180) < 90 || dx * dx + dy * dy > 4096) {
                    // Under 15 degrees off it snaps to the target angle; otherwise it turns 15 the
                    // short way round, so heading 10 toward 350 has a difference of 340 and turns
                    // to 355.
                    if (Math.abs(target - this.state.angle) < 15) {
                        this.state.angle = target;
                    }
                    else if ((target - this.state.angle >= 0 && target - this.state.angle < 180) || target - this.state.angle < -180) {
                        this.state.angle = MathUtil.normalize(this.state.angle + 15);
                    }
                    else {
                        this.state.angle = MathUtil.normalize(this.state.angle - 15);
                    }
                }
                if (this.state.speed < 8192) {
                    this.state.speed += 1024;
                }
                state.velX = this.state.speed * MathUtil.cos(this.state.angle) >> 10;
                state.velY = this.state.speed * MathUtil.sin(this.state.angle) >> 10;
                // The step adds the remaining offset to the velocity before shifting right by 10,
                // so with dx 2048 and velX 1024 the missile moves 3 in x.
                final int stepX = dx + state.velX >> 10;
                final HomingState homingState = state;
                homingState.posX += stepX;
                final int stepY = dy + state.velY >> 10;
                final HomingState homingState2 = state;
                homingState2.posY += stepY;
                state.direction = Directions.toDirection(MathUtil.atan2(stepX, -stepY));
                state.transform = Directions.transforms[state.direction];
            }
        }
        this.posX = this.state.posX;
        this.posY = this.state.posY;
        if (this.targetId != -1) {
            // Packet 57 carries targetId, then x and y as ints, and goes out on every update once
            // targetId is set, the finishing one included.
            Network.getInstance().send(new Packet((byte) 57).writeInt(this.targetId).writeInt(this.posX).writeInt(this.posY));
        }
        if (this.state.finished) {
            final HomingMissile missile = this;
            if (missile.ownerId != -1) {
                // A negative delta already carries its minus sign, so only positive values get a
                // "+"; a zero delta shows no notice but the projectile is still spawned.
                if (missile.pointsDelta < 0) {
                    GameScreen.showSmallNotice(new StringBuffer().append(missile.pointsDelta).toString(), ((Npc) missile.owner).posX, ((Npc) missile.owner).posY - ((Npc) missile.owner).headHeight(), 2, missile.owner.id);
                }
                if (missile.pointsDelta > 0) {
                    GameScreen.showSmallNotice(new StringBuffer("+").append(missile.pointsDelta).toString(), ((Npc) missile.owner).posX, ((Npc) missile.owner).posY - ((Npc) missile.owner).headHeight(), 0, missile.owner.id);
                }
                GameScreen.spawnProjectile(missile.ownerId, missile.posX, missile.posY);
            }
            ((Projectile) missile).done = true;
        }
    }

    @Override
    public final void draw(final Graphics g) {
        if (this.sprite != null) {
            this.sprite.drawFrameAt(0, this.posX, this.posY, this.state.transform, 3, g);
        }
    }
}
