/*
 * Runs one mob each tick. update advances the sprite frame, runs the base Mob update, checks the
 * tile ahead, and then calls idle, alert, attack, chase or attackNearest according to behaviour;
 * draw paints the current pose. A mob built with a leader Npc moves its anchor and target onto the
 * leader's position every tick and follows it through the shared Waypoints list. A mob built
 * without a leader starts at a random entry of spawnPoints and roams around that point. Behaviour
 * methods switch mode through setMode. faceTarget and pickDirection set the facing values that
 * draw and update use to pick a frame. Attack timing depends on chaseLimit, which update fills
 * from the frame count of pose 3 once the sprite set is found.
 */
package unnamed;

/**
 * A mob that either follows a leader Npc or wanders around a spawn point. Each tick, update picks
 * the behaviour asked for (behaviour): 0 idle, 1 alert, 2 attack, 3 chase, 4 attackNearest.
 */
public final class ChaserMob
    extends Mob
{
    /**
     * The base pose row for the sprite frames: 2 while walking and 0 while standing. draw and
     * update use pose 3 instead while an attack is committed, which means behaviour 2 with
     * aggressive set.
     */
    private byte stance;
    /**
     * Set to 1 when the goal has a smaller y than the mob, otherwise 0. Direction 0 forces it to 0
     * and direction 1 forces it to 1. It is passed with the pose to select frames.
     */
    private int facingUp;
    /**
     * The horizontal orientation passed to Animation.draw. After faceTarget or pickDirection it is
     * 2 when direction is 3, otherwise 0.
     */
    private int facingSide;
    /**
     * attack sets this when it stops closing in on the target, and clears it once the strike has
     * fired.
     */
    private boolean aggressive;
    /**
     * attack counts ticks here since the mob last closed in. The strike waits until this value
     * passes chaseLimit.
     */
    private int chaseTimer;
    /**
     * The frame count of pose 3 for the current facingUp. update fills it in while it is still 0,
     * so the wind-up lasts about one run of the attack animation.
     */
    private int chaseLimit = 0;

    /**
     * Builds a follower. Position, anchor and home all start at the leader's position, id is
     * copied from the leader, aggression is 0 and idleLimit is a random value from 200 to 250.
     */
    public ChaserMob(Npc leader, short type, byte scene, byte level, byte spawnId)
    {
        super(scene, level, spawnId);

        this.leader = leader;
        type = 9;
        id = leader.id;
        anchorX = leader.posX;
        anchorY = leader.posY;
        posX = leader.posX;
        posY = leader.posY;
        homeX = leader.posX;
        homeY = leader.posY;
        lastTargetId = -1;
        frameHeight = -1;
        roamRadius = 48;
        direction = 0;
        stepRate = 4;
        moveState = 0;
        behaviour = 0;
        idleLimit = MathUtil.randomRange(200, 250);
        aggression = 0;
        attackPause = 10;
        lastMoveTime = 0;
        active = 1;
    }

    /**
     * Builds a roamer with no leader. heading becomes the id, a random spawn point sets the
     * position, anchor and home, and aggression is 3.
     */
    public ChaserMob(short type, int heading, byte scene, byte level, byte spawnId)
    {
        super(scene, level, spawnId);

        leader = null;
        type = 9;
        this.id = heading;
        // spawnPoints must not be empty, because the random pick is used as an index into it.
        Point spawn = spawnPoints[MathUtil.random(spawnPoints.length)];
        int x = spawn.x;
        int y = spawn.y;
        anchorX = x;
        anchorY = y;
        posX = x;
        posY = y;
        homeX = x;
        homeY = y;
        lastTargetId = -1;
        frameHeight = -1;
        roamRadius = 48;
        direction = 0;
        stepRate = 4;
        moveState = 0;
        stance = 0;
        behaviour = 0;
        idleLimit = MathUtil.randomRange(200, 250);
        aggression = 3;
        attackPause = 10;
        lastMoveTime = 0;
        active = 1;
    }

    public ChaserMob()
    {
    }

    /**
     * Finds the sprite set by spriteKey. If none is cached, an empty list is used and nothing is
     * drawn. Otherwise it paints the back layer, then a shadow or the highlight marker, then the
     * current frame, then the front layer. Any exception ends the paint without drawing the rest.
     */
    public final void draw(Graphics g)
    {
        PopupMenu popupmenu = new PopupMenu();
        PopupMenu popupmenu1;
        if((popupmenu1 = (PopupMenu)sprites.get(new StringBuffer().append(spriteKey).toString())) != null)
        {
            popupmenu = popupmenu1;
        }
        if(popupmenu.size() == 0)
        {
            return;
        }
        try
        {
            Animation animation;
            if((animation = (Animation)popupmenu.get(0)) == null)
            {
                return;
            }
            paintBackLayer(g, posX, posY);
            // Uses the same pose rule as update, so the frame drawn matches the index that update
            // advanced.
            byte pose = stance;
            if(behaviour == 2 && aggressive)
            {
                pose = 3;
            }
            int lift = 0;
            int moving = moveState;
            Mob mob = this;
            PopupMenu popupmenu2 = new PopupMenu();
            PopupMenu popupmenu3;
            if((popupmenu3 = (PopupMenu)sprites.get(new StringBuffer().append(mob.spriteKey).toString())) != null)
            {
                popupmenu2 = popupmenu3;
            }
            Animation animation1;
            // A first animation with offsetY of -5 or less marks the sprite as raised.
            if((animation1 = (Animation)popupmenu2.get(0)) != null && animation1.offsetY <= -5)
            {
                lift = 1;
            }
            // raised sprites are drawn 35 pixels higher above a smaller shadow
            if(lift != 0)
            {
                lift = 35;
                g.drawImage(Npc.shadowImage, posX, posY - 6, 3);
            } else
            {
                if(!highlighted)
                {
                    g.drawImage(Npc.shadowImage, posX, posY, 3);
                }
                if(highlighted)
                {
                    // Rows of the marker sheet are 17 pixels high. Standing uses rows 0 and 1 and
                    // moving uses rows 2 and 3, alternating every 2 frames. For example, moving at
                    // frameCount 6 gives 2*17 + (3%2)*17 = 51.
                    g.drawRegion(Npc.markerImage, 0, (moving != 0 ? 2 : 0) * 17 + (Game.frameCount / 2) % 2 * 17, 28, 17, 0, posX + 1 + spriteOffsetX, (posY + spriteOffsetY) - 4, 3);
                }
            }
            SpriteRef spriteRef = ItemLoader.load((short) spriteKey);
            // The body is drawn only while the sprite set is still cached and ItemLoader returned
            // an image for this spriteKey.
            if(sprites.get(new StringBuffer().append(spriteKey).toString()) != null && spriteRef != null && spriteRef.image != null)
            {
                animation.draw(g, animation.frame(animFrame, pose, facingUp), posX, posY - lift, facingSide, spriteRef.image);
            }
            paintFrontLayer(g, posX, posY);
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Each tick this advances the frame, sets chaseLimit the first time, runs the base update and
     * the tile check, follows the leader if there is one, and then runs the current behaviour.
     */
    public final void update()
    {
        ChaserMob mob = this;
        PopupMenu popupmenu = new PopupMenu();
        PopupMenu popupmenu1;
        if((popupmenu1 = (PopupMenu)sprites.get(new StringBuffer().append(mob.spriteKey).toString())) != null)
        {
            popupmenu = popupmenu1;
        }
        if(popupmenu.size() > 0)
        {
            Animation animation = (Animation)popupmenu.get(0);
            byte pose = mob.stance;
            if(mob.behaviour == 2 && mob.aggressive)
            {
                pose = 3;
            }
            // The frame wraps using the frame count of the current pose. With 6 frames, animFrame
            // runs 0 to 5 and then back to 0. An index left over from a pose with more frames is
            // wrapped into range on this tick.
            mob.animFrame = (byte)((mob.animFrame + 1) % animation.frames(pose, mob.facingUp).image.length);
            if(mob.chaseLimit == 0)
            {
                mob.chaseLimit = animation.frames(3, mob.facingUp).image.length;
            }
        }
        try
        {
            super.update();
            // Checks the tile at the position the pending step (moveX, moveY) would reach, and
            // hands it to checkTile with this mob's aggression.
            int tile = Game.level.tileAt(posX + moveX, posY + moveY);
            checkTile(aggression, tile);
            if(leader != null)
            {
                // A follower drops the first waypoint once it is within 10 pixels of the current
                // goal. It then moves its anchor and target onto the leader, so the distance
                // checks in idle and alert follow the leader.
                if(Npc.distance(posX, posY, goalX, goalY) <= 10)
                {
                    Waypoints.remove(0);
                }
                anchorX = leader.posX;
                anchorY = leader.posY;
                targetX = leader.posX;
                targetY = leader.posY;
            }
            // stateTicks counts ticks in the current walk or rest. idle resets it each time it
            // switches between them.
            stateTicks++;
            switch(behaviour)
            {
            case 0:
                idle();
                break;

            case 1:
                stance = 2;
                alert();
                break;

            case 2:
                attack();
                break;

            case 3:
                stance = 2;
                chase();
                break;

            case 4:
                stance = 0;
                attackNearest();
                break;

            default:
                break;
            }
            if(behaviour != mode)
            {
                mode = behaviour;
            }
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Walks straight at the leader at the leader's step rate. It returns to mode 0 once it is
     * within 40 pixels of the anchor (the leader's position), unless the leader's moveState is 2.
     * This method needs a leader.
     */
    protected final void chase()
    {
        stepRate = leader.stepRate;
        goalX = leader.posX;
        goalY = leader.posY;
        faceTarget(goalX, goalY);
        moveTowardTarget();
        if(Npc.distance(posX, posY, anchorX, anchorY) < 40 && leader.moveState != 2)
        {
            setMode((byte)0);
        }
    }

    /**
     * Uses the first entry of targets as the main target. If that target no longer resolves, the
     * mob drops it and switches to mode 4. Otherwise the mob closes in at step rate 12, winds up,
     * and then strikes every entry of targets that still resolves.
     */
    protected final void attack()
    {
        stepRate = 12;
        if(targets != null && targets.size() > 0)
        {
            ItemSlot targetslot;
            Npc target;
            if((target = Npc.find((targetslot = (ItemSlot)targets.get(0)).itemId, targetslot.slot)) == null)
            {
                hasTarget = false;
                setMode((byte)4);
                return;
            }
            // The distance is measured from the position after the pending step. Once aggressive
            // is set, this branch is skipped, so the mob holds still during the wind-up even if
            // the target moves. A target with 0 health also stops the approach.
            if(Npc.distance(posX + moveX, posY + moveY, target.posX, target.posY) > 30 && !aggressive && target.health > 0)
            {
                goalX = target.posX;
                goalY = target.posY;
                faceTarget(goalX, goalY);
                moveTowardTarget();
                stance = 2;
                // The wind-up counts from the tick the mob closes in.
                chaseTimer = 0;
            } else
            {
                aggressive = true;
            }
            // The timer must exceed chaseLimit. With chaseLimit 4, the last approach tick leaves
            // it at 1, and the strike fires on the fourth tick in range, when it reaches 5.
            chaseTimer++;
            if(chaseTimer > chaseLimit && aggressive)
            {
                try
                {
                    faceTarget(target.posX, target.posY);

                    ItemSlot maybeslot;
                    Npc maybetarget;
                    // Skill 11 launches a missile from the mob to each target, passing the slot's
                    // pixelX negated. Skill 12 spawns projectile 21 on each target and shows "-"
                    // followed by pixelX above its head. Any other skill hits nothing, but the
                    // reset below still runs.
                    switch(skillId)
                    {
                    case 11:
                        for(int k = 0; k < targets.size(); k++)
                        {
                            if((maybeslot = (ItemSlot)targets.get(k)) != null && (maybetarget = Npc.find(maybeslot.itemId, maybeslot.slot)) != null)
                            {
                                GameScreen.launchMissile(this, maybetarget, posX, posY, maybeslot.pixelX * -1, (short)163, 163, 24);
                            }
                        }

                        break;

                    case 12:
                        for(int l = 0; l < targets.size(); l++)
                        {
                            if((maybeslot = (ItemSlot)targets.get(l)) != null && (maybetarget = Npc.find(maybeslot.itemId, maybeslot.slot)) != null)
                            {
                                GameScreen.spawnProjectile(21, maybetarget.posX, maybetarget.posY);
                                GameScreen.showNotice((new StringBuffer()).append("-").append(maybeslot.pixelX).toString(), maybetarget.posX, maybetarget.posY - maybetarget.headHeight(), 2, maybetarget.id);
                            }
                        }

                        break;

                    default:
                        break;
                    }
                }
                catch(Exception exception8) { }
                // Resets the wind-up and switches to mode 4, whether or not anything was hit.
                chaseTimer = 0;
                aggressive = false;
                setMode((byte)4);
            }
        }
    }

    /**
     * Walking stops on timeout, a 1 in 16 chance, or when the next step would leave range (48) of
     * the anchor. Resting ends after half of idleLimit (200 to 250 ticks) or on a 1 in 12 chance.
     */
    protected final void idle()
    {
        // Step rate 1 is the slow roaming pace. alert and chase copy the leader's rate instead.
        stepRate = 1;
        if(moveState == 1)
        {
            byte chance = 16;
            if(stateTicks > idleLimit || MathUtil.random(chance) == 0 || Npc.distance(posX + moveX, posY + moveY, anchorX, anchorY) >= roamRadius)
            {
                stateTicks = 0;
                moveState = 0;
                stance = 0;
                moveX = 0;
                moveY = 0;
            }
        } else
        if(moveState == 0)
        {
            moveX = 0;
            moveY = 0;
            byte restChance = 12;
            if(stateTicks > idleLimit / 2 || MathUtil.random(restChance) == 0)
            {
                stateTicks = 0;
                moveState = 1;
                stance = 2;
                direction = MathUtil.random(4);
                // pickDirection may cancel the walk at once, so a rest can follow immediately.
                pickDirection(stepRate);
            }
        }
        if(leader != null)
        {
            // For a follower: if the leader is walking and more than 40 pixels away, the mob
            // switches to alert. If the leader is standing and more than twice roamRadius away (96
            // with the constructor value), it switches to chase.
            if(leader.moveState == 1 && Npc.distance(posX, posY, targetX, targetY) > 40)
            {
                setMode((byte)1);
            }
            if(leader.moveState == 0 && Npc.distance(posX, posY, targetX, targetY) > roamRadius << 1)
            {
                setMode((byte)3);
                return;
            }
        } else
        {
            int distance;
            // For a mob without a leader: when the player is between 40 and 80 pixels away, a 1 in
            // 6 chance each tick switches to mode 6.
            if((distance = Npc.distance(posX, posY, GameScreen.playerUnit.posX, GameScreen.playerUnit.posY)) < 80 && distance > 40 && MathUtil.random(6) == 0)
            {
                setMode((byte)6);
            }
        }
    }

    /**
     * Sets a step of length step along direction: 0 is +y, 1 is -y, 2 is -x and 3 is +x. The other
     * axis gets a random jitter. A jitter larger than 1 in size shortens the step by one, so step
     * 4 with jitter -2 moves 3 along the axis and -2 across it.
     */
    public final void pickDirection(int step)
    {
        int jitter;
        if(MathUtil.abs(jitter = MathUtil.jitter(3)) > 1)
        {
            step--;
        }
        switch(direction)
        {
        case 0:
            moveY = step;
            moveX = jitter;
            break;

        case 1:
            moveY = -step;
            moveX = jitter;
            break;

        case 2:
            moveY = jitter;
            moveX = -step;
            break;

        case 3:
            moveY = jitter;
            moveX = step;
            break;

        default:
            break;
        }
        // A walk with no x movement falls back to rest one time in three.
        if(moveX == 0 && MathUtil.random(3) == 0)
        {
            stateTicks = 0;
            moveState = 0;
            moveX = 0;
            moveY = 0;
            stance = 0;
        }
        // direction keeps only the sign of moveX from here on. moveX of 0 counts as 2.
        if(moveX > 0)
        {
            direction = 3;
        } else
        {
            direction = 2;
        }
        // Applies the same facing rule as faceTarget, against the current goal.
        facingUp = (byte)(posY > goalY ? 1 : 0);
        facingSide = (byte)(posX - goalX > 0 ? 0 : 2);
        facingSide = 0;
        if(direction == 3)
        {
            facingSide = 2;
        }
        if(direction != 2)
        {
            if(direction == 0)
            {
                facingUp = 0;
            } else
            if(direction == 1)
            {
                facingUp = 1;
            }
        }
    }

    /**
     * Follows the leader along a trail. When the leader's position (targetX/targetY) is more than
     * 40 pixels from the last recorded point (homeX/homeY), that position is added to Waypoints
     * and becomes the new home; update removes the head once it is reached. Within 40 pixels of
     * the anchor, the trail is cleared and mode 4 is set. The mob walks toward the head of the
     * trail.
     */
    protected final void alert()
    {
        stepRate = leader.stepRate;
        moveState = 1;
        if(Npc.distance(homeX, homeY, targetX, targetY) > 40)
        {
            Point point = new Point(targetX, targetY);
            homeX = targetX;
            homeY = targetY;
            Waypoints.add(point);
        } else
        if(Npc.distance(posX, posY, anchorX, anchorY) < 40)
        {
            Waypoints.clear();
            setMode((byte)4);
        }
        if(Waypoints.get(0) != null)
        {
            goalX = ((Point)Waypoints.get(0)).x;
            goalY = ((Point)Waypoints.get(0)).y;
            faceTarget(goalX, goalY);
            moveTowardTarget();
        }
    }

    /**
     * facingUp comes from whether the goal has a smaller y, and facingSide from direction alone.
     * Direction 0 or 1 then overrides facingUp. For example, direction 2 with the goal at a
     * smaller y gives facingUp 1 and facingSide 0.
     */
    private void faceTarget(int gx, int gy)
    {
        facingUp = (byte)(posY > gy ? 1 : 0);
        facingSide = (byte)(posX - gx > 0 ? 0 : 2);
        facingSide = 0;
        if(direction == 3)
        {
            facingSide = 2;
        }
        if(direction != 2)
        {
            if(direction == 0)
            {
                facingUp = 0;
            } else
            if(direction == 1)
            {
                facingUp = 1;
            }
        }
    }
}
