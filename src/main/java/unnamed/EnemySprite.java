/*
 * An actor that roams near a home point, lands, follows an npc leader or dives at targets. A
 * follower is built from its leader's position; a lone one starts at a random entry of
 * spawnPoints, with no leader and aggression 3 rather than 0. Each tick, updateState runs a
 * wander-and-stand cycle in modes 1 and 2 and hands control to other modes through setMode.
 * attackTargets steers toward the current target and strikes once the sprite is low enough.
 * updateAnimation turns the frame table into a sheet offset, and draw paints that cell. The fields
 * altitude and moveState, and the frame size that is measured lazily, tie these steps together.
 */
package unnamed;

public final class EnemySprite extends BaseActor
{

    /**
     * Follower of npc. It starts at the npc's position, which also becomes its home and spawn
     * point, and it shares the npc's id.
     */
    public EnemySprite(final Npc npc, final short positionAsid, final byte npcID, final byte ani, final byte units)
    {
        // The base actor takes the npc id, ani and unit count; the leader itself is used only for
        // position, id and the follow checks in updateState.
        super(npcID, ani, units);
        final byte[] offsets = new byte[3];
        offsets[1] = 5;
        offsets[2] = 5;
        this.state = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.leader = npc;
        type = 9;
        this.id = npc.id;
        ((Entity) this).homeX = (this.posX = npc.posX);
        this.homeY = (this.posY = npc.posY);
        this.spawnX = (this.posX = npc.posX);
        this.spawnY = (this.posY = npc.posY);
        ((Npc) this).frameWidth = -1;
        // -1 marks the frame size as unmeasured. draw replaces both values from the sheet on its
        // first paint with a loaded image, and updateAnimation clamps the offsets it derives until
        // then.
        super.frameHeight = -1;
        ((Entity) this).roamRadius = 48;
        this.direction = 0;
        this.stepRate = 4;
        this.moveState = 0;
        this.actionState = 0;
        // With idleLimit drawn from MathUtil.randomRange(200, 250), say 220, a mode 1 wander can
        // last up to 220 ticks and a standing spell ends after 110.
        this.idleLimit = MathUtil.randomRange(200, 250);
        // Followers start with aggression 0; the leaderless constructor uses 3.
        this.aggression = 0;
        ((Entity) this).radius = 10;
        this.stepCount = 0;
        // Starts 50 units up. draw lifts the sprite by altitude, and mode 2 lowers it by 5 per
        // tick before the sprite may move again.
        this.altitude = 50;
        // state is the shadow lift used by draw: ani 3 or 9 keeps the shadow at posY, and any
        // other ani draws it 6 pixels higher.
        if (ani == 3 || ani == 9)
        {
            this.state = 0;
        }
        else
        {
            this.state = 6;
        }
    }

    /**
     * Builds a leaderless sprite whose id comes from pic and whose home and spawn come from a
     * random entry of spawnPoints, so updateState applies its player-distance check instead of the
     * follow checks.
     */
    public EnemySprite(final short asid, final int pic, final byte npcID, final byte ani, final byte units)
    {
        super(npcID, ani, units);
        final byte[] offsets = new byte[3];
        offsets[1] = 5;
        offsets[2] = 5;
        this.state = 0;
        this.drawX = 0;
        this.drawY = 0;
        this.leader = null;
        type = 9;
        this.id = pic;
        final Point spawn = spawnPoints[MathUtil.random(spawnPoints.length)];
        ((Entity) this).homeX = (this.posX = spawn.x);
        this.homeY = (this.posY = spawn.y);
        this.spawnX = (this.posX = ((Entity) this).homeX);
        this.spawnY = (this.posY = this.homeY);
        ((Npc) this).frameWidth = -1;
        super.frameHeight = -1;
        ((Entity) this).roamRadius = 48;
        this.direction = 0;
        this.stepRate = 4;
        this.moveState = 0;
        this.actionState = 0;
        this.idleLimit = MathUtil.randomRange(200, 250);
        this.aggression = 3;
        ((Entity) this).radius = 10;
        this.stepCount = 0;
        this.altitude = 50;
        if (ani == 3 || ani == 9)
        {
            this.state = 0;
        }
        else
        {
            this.state = 6;
        }
    }

    /**
     * Per-tick behaviour for modes 1 and 2; any other mode leaves this method without changes.
     * Both modes alternate moveState 1 (moving) and 0 (standing) around the home point, then check
     * whether to switch mode.
     */
    protected final void updateState()
    {
        switch (this.mode)
        {
            case 1:
            {
                this.stepRate = 1;
                if (this.moveState == 1)
                {
                    // A wander ends after idleLimit ticks, on a 1-in-16 roll, or when the next
                    // step would put the sprite roamRadius or more from home; e.g. home (100,100),
                    // position (140,100) and moveX 8 give 48, which stops it.
                    if (this.stateTicks > this.idleLimit || MathUtil.random(16) == 0 || Npc.distance(this.posX + this.moveX, this.posY + ((Npc) this).moveY, ((Entity) this).homeX, this.homeY) >= ((Entity) this).roamRadius)
                    {
                        this.stateTicks = 0;
                        this.moveState = 0;
                        this.moveX = 0;
                        ((Npc) this).moveY = 0;
                    }
                }
                else if (this.moveState == 0)
                {
                    this.moveX = 0;
                    ((Npc) this).moveY = 0;
                    // Standing lasts at most half of idleLimit, with a 1-in-12 chance each tick of
                    // moving sooner, in a direction drawn from MathUtil.random(4).
                    if (this.stateTicks > this.idleLimit / 2 || MathUtil.random(12) == 0)
                    {
                        this.stateTicks = 0;
                        this.moveState = 1;
                        this.direction = MathUtil.random(4);
                        this.startMove(this.stepRate);
                    }
                }
                if (this.leader == null)
                {
                    // A leaderless sprite switches to mode 6 on a 1-in-6 roll each tick while the
                    // player is more than 40 and less than 80 away; the break keeps it out of the
                    // leader checks below.
                    final int die = 40;
                    final int ret = Npc.distance(this.posX, this.posY, ((Npc) GameScreen.playerUnit).posX, ((Npc) GameScreen.playerUnit).posY);
                    if (ret < 80 && ret > die && MathUtil.random(6) == 0)
                    {
                        this.setMode((byte) 6);
                    }
                    break;
                }
                // While the leader moves, being more than 40 from targetX/targetY sends the sprite
                // to mode 1. While the leader stands, being more than roamRadius << 1 away (96
                // with the default 48) sends it to mode 3.
                if (this.leader.moveState == 1 && Npc.distance(this.posX, this.posY, this.targetX, this.targetY) > 40)
                {
                    this.setMode((byte) 1);
                }
                if (this.leader.moveState == 0 && Npc.distance(this.posX, this.posY, this.targetX, this.targetY) > ((Entity) this).roamRadius << 1)
                {
                    this.setMode((byte) 3);
                    break;
                }
                break;
            }
            case 2:
            {
                this.stepRate = 1;
                if (this.moveState == 1)
                {
                    // At the end of a wander the sprite stops only when it is at altitude 50 or
                    // more, waitTicks has passed 20 (21 counting ticks) and it is not engaged;
                    // waitTicks stops counting at 21.
                    if (this.stateTicks > this.idleLimit || Npc.distance(this.posX + this.moveX, this.posY + ((Npc) this).moveY, ((Entity) this).homeX, this.homeY) >= ((Entity) this).roamRadius)
                    {
                        if (this.altitude >= 50)
                        {
                            if (this.waitTicks > 20 && !this.engaged)
                            {
                                this.stateTicks = 0;
                                this.moveX = 0;
                                ((Npc) this).moveY = 0;
                                this.moveState = 0;
                                this.waitTicks = 0;
                            }
                            if (this.waitTicks <= 20)
                            {
                                ++this.waitTicks;
                            }
                        }
                    }
                }
                else if (this.moveState == 0)
                {
                    this.moveX = 0;
                    ((Npc) this).moveY = 0;
                    // Standing in mode 2 means landing: altitude falls by 5 per tick while it is 0
                    // or more, so 50 becomes 45, 40 … 0 and settles at -5.
                    if (this.altitude >= 0)
                    {
                        this.altitude -= 5;
                    }
                    // Turns every 30 frames while standing.
                    if (Game.frameCount % 30 == 0)
                    {
                        this.direction = MathUtil.random(4);
                    }
                    // It moves again only after idleLimit ticks and once it has landed.
                    if (this.stateTicks > this.idleLimit && this.altitude <= 0)
                    {
                        this.stateTicks = 0;
                        this.startMove(this.stepRate);
                        this.moveState = 1;
                    }
                }
                if (this.leader == null)
                {
                    final int die = 40;
                    final int ret = Npc.distance(this.posX, this.posY, ((Npc) GameScreen.playerUnit).posX, ((Npc) GameScreen.playerUnit).posY);
                    if (ret < 80 && ret > die && MathUtil.random(6) == 0)
                    {
                        this.setMode((byte) 6);
                    }
                    break;
                }
                // Same leader checks as in mode 1.
                if (this.leader.moveState == 1)
                {
                    if (Npc.distance(this.posX, this.posY, this.targetX, this.targetY) > 40)
                    {
                        this.setMode((byte) 1);
                        break;
                    }
                    break;
                }
                else
                {
                    if (this.leader.moveState == 0 && Npc.distance(this.posX, this.posY, this.targetX, this.targetY) > ((Entity) this).roamRadius << 1)
                    {
                        this.setMode((byte) 3);
                        break;
                    }
                    break;
                }
            }

        }
    }

    /**
     * Paints the back layer and effects, the shadow and sprite cell, then the front effects and
     * layer. An exception anywhere ends painting for this frame without being rethrown.
     */
    public final void draw(final Graphics g)
    {
        try
        {
            this.paintBackLayer(g, this.posX, this.posY);
            this.paintBackEffects(g);
            // While actionState is 1, directions 0 and 1 are replaced by restDirection before
            // painting.
            if (this.actionState == 1)
            {
                if (this.direction == 1 || this.direction == 0)
                {
                    this.direction = this.restDirection;
                }
            }
            final SpriteRef imageSlot;
            // With no image loaded yet for spriteId, only the layers and effects are painted.
            if ((imageSlot = ItemLoader.load((short) this.spriteId)).image != null)
            {
                // The sheet holds two frame columns and rowsPerSheet rows. The size is measured once,
                // on the first paint after the image loads.
                if (((Npc) this).frameWidth < 0)
                {
                    super.frameHeight = imageSlot.image.getHeight() / this.rowsPerSheet;
                    ((Npc) this).frameWidth = imageSlot.image.getWidth() / 2;
                }

                g.drawImage(Npc.shadowImage, this.posX + this.xOffset, this.posY - state, 3);
                int yBuf = 0;
                // An engaged sprite that has landed is drawn 8 pixels lower, with a marker 8
                // pixels above its ground point. The marker cell is 28 by 17: rows 0 and 1 while
                // standing, 2 and 3 while moving, switching every 2 frames; e.g. moving at
                // frameCount 6 reads y 51.
                if (this.engaged && this.altitude <= 0)
                {
                    yBuf = 8;
                    // Directions above 2 reuse the column-2 frame with transform 2.
                    g.drawRegion(imageSlot.image, this.drawX, this.drawY, ((Npc) this).frameWidth, super.frameHeight, direction > 2 ? 2 : 0, this.posX + this.xOffset, this.posY + this.groundOffset + yBuf, 33);
                    g.drawRegion(Npc.markerImage, 0, (this.moveState != 0 ? 2 : 0) * 17 + Game.frameCount / 2 % 2 * 17, 28, 17, 0, this.posX + this.xOffset, this.posY + this.groundOffset - yBuf, 3);
                }
                else
                {
                    // Otherwise the sprite is drawn altitude pixels above posY.
                    g.drawRegion(imageSlot.image, this.drawX, this.drawY, ((Npc) this).frameWidth, super.frameHeight, direction > 2 ? 2 : 0, this.posX + this.xOffset, this.posY - this.altitude, 33);
                }
            }
            this.paintFrontEffects(g);
            this.paintFrontLayer(g, this.posX, this.posY);
        }
        catch (final Exception e)
        {
            return;
        }
    }

    /**
     * Pursues targets.get(itemIndex). A target that Npc.find cannot resolve, or one with no health
     * left, ends the attack through mode 4. Within 30 of the target the sprite drops 15 per tick
     * and strikes once at 15 or lower: from 50 it goes 35, 20, 5 and strikes on the third tick.
     * Farther away it climbs 5 per tick while at 50 or below. With no targets, only stepRate
     * changes.
     */
    protected final void attackTargets()
    {
        this.stepRate = 12;
        if (this.targets != null && this.targets.size() > 0)
        {
            final ItemSlot inventory;
            final Npc npc;
            if ((npc = Npc.find((inventory = (ItemSlot) this.targets.get(this.itemIndex)).itemId, inventory.slot)) == null || npc.health <= 0)
            {
                this.attacking = false;
                this.setMode((byte) 4);
            }
            else
            {
                this.goalX = npc.posX;
                this.goalY = npc.posY;
                this.moveTowardTarget();
                if (Npc.distance(this.posX + this.moveX, this.posY + ((Npc) this).moveY, npc.posX, npc.posY) < 30)
                {
                    if (this.altitude >= 15)
                    {
                        this.altitude -= 15;
                    }
                    this.frame = 4;
                    if (this.altitude <= 15)
                    {
                        this.strike();
                        this.setMode((byte) 4);
                    }
                }
                else if (this.altitude <= 50)
                {
                    this.altitude += 5;
                }
            }
        }
    }

    /**
     * Picks the part of the sprite sheet to draw for the current frame.
     */
    public final void updateAnimation()
    {
        // frameTable is indexed by the moveState row, the direction column (capped at 2) and the
        // frame. Each entry v selects sheet column v / 3, capped at 1, and sheet row v % 3; e.g. v
        // 4 gives drawX = frameWidth and drawY = frameHeight. A row or frame index out of range
        // falls back to 0.
        this.frameRow = this.moveState;
        if (this.frameRow > ((Entity) this).frameTable.length - 1)
        {
            this.frameRow = 0;
        }
        if (this.frame > ((Entity) this).frameTable[this.frameRow][this.direction > 2 ? 2 : this.direction].length - 1)
        {
            this.frame = 0;
        }
        this.frameValue = ((Entity) this).frameTable[this.frameRow][this.direction > 2 ? 2 : this.direction][this.frame] / 3;
        this.drawX = ((this.frameValue > 1) ? 1 : this.frameValue) * ((Npc) this).frameWidth;

        this.frameValue = ((Entity) this).frameTable[this.frameRow][this.direction > 2 ? 2 : this.direction][this.frame];
        this.drawY = this.frameValue % 3 * super.frameHeight;
        // Until paint has measured the sheet, frameWidth is -1, which can make drawX -1.
        // frameHeight is -1 as well, which can make drawY -1 or -2.
        if (this.drawX == -1)
        {
            this.drawX = 0;
        }
        if (this.drawY < 0)
        {
            this.drawY = 0;
        }
        // A landed sprite always shows the top-left cell.
        if (this.altitude <= 0)
        {
            this.drawY = 0;
            this.drawX = 0;
        }
        // A downward diagonal move with actionState 0 at altitude 30 or more uses frame 3 and a
        // speed of 3 on each axis, keeping the sign of each.
        if ((this.moveX < 0 && ((Npc) this).moveY > 0 || this.moveX > 0 && ((Npc) this).moveY > 0) && this.actionState == 0 && this.altitude >= 30)
        {
            this.frame = 3;
            if (this.moveX < 0)
            {
                this.moveX = -3;
            }
            else
            {
                this.moveX = 3;
            }
            if (((Npc) this).moveY < 0)
            {
                ((Npc) this).moveY = -3;
            }
            else
            {
                ((Npc) this).moveY = 3;
            }
        }
        // The base update runs last and sees the frame and move values set above.
        super.updateAnimation();
    }

    /**
     * Shadow lift in pixels, 0 or 6, set by the constructors.
     */
    private byte state;

    /**
     * Source offsets of the current cell in the sheet, written by updateAnimation and read by
     * draw; frameRow and frameValue are scratch values of that computation.
     */
    private int drawX, drawY, frameRow, frameValue;
}
