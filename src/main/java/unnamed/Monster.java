/*
 * An Actor whose type code picks, in the constructor, a frame table and movement settings; draw
 * then renders the sheet tile named by frameTable[state][facing][frame]. update runs each tick: it
 * sends the id over Network every 5000 ms, advances the animation and, while active, chooses
 * attackTarget, pursue or wander before handing roams and the tile ahead to moveAlong. pursue and
 * patrol act by setting goalX/goalY, moveX/moveY, moveState, direction and pauseTicks, which
 * update and the Actor movement then read, so they share state through inherited fields. Types 12,
 * 13 and 16 are kept out of pursuit and movement.
 */
package unnamed;

public final class Monster extends Actor {

    // ── Frame sets per monster type (type → frameTable) ─────────────────────
    // Each set is a 3-D array indexed by [state][facing][frame].
    //
    // State   (moveState):          0 = standing, 1 = walking
    // Facing  (facing, clamped to 2): 0=down 1=up 2=left 3=right (drawn mirrored)
    // Frame   (integer tile index):  values select tiles in the monster sheet
    //
    // Type 0 uses two different sets depending on sprite ID (83/84/101 use set D).
    // Type 17 uses its own set E.
    // ──────────────────────────────────────────────────────────────────────────

    private static byte[][][] frameSetA = {
    {
    { 0, 0, 0, 0, 0, 0, 0, 0 },
    { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, },
    { { 0, 0, 1, 1, 0, 0, 2, 2 }, { 1, 1, 0, 0, 2, 2, 0, 0 },
    { 2, 2, 0, 0, 1, 1, 0, 0 }, },
    { { 2, 2, 2, 3, 3, 3 }, { 2, 2, 2, 3, 3, 3 },
    { 2, 2, 2, 3, 3, 3 } },
    { { 4, 4, 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4 } },
    { { 4, 4, 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4 } }, };

    /**
     * Six entries per facing: state 0 stays on tile 0, and state 1 starts on tile 0, 1 or 2
     * depending on facing.
     */
    private static byte[][][] frameSetB = { { new byte[6], new byte[6], new byte[6] },
    { { 0, 0, 1, 1, 2, 2 }, { 1, 1, 0, 0, 2, 2 },
    { 2, 2, 0, 0, 1, 1 }, },
    { { 2, 2, 2, 3, 3, 3 }, { 2, 2, 2, 3, 3, 3 },
    { 2, 2, 2, 3, 3, 3 } },
    { { 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4 } },
    { { 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4 } },

    };

    private static byte[][][] frameSetC = { { new byte[6], new byte[6], new byte[6] },
    { { 1, 1, 1, 0, 0, 0 }, { 1, 1, 1, 0, 0, 0 }, { 1, 1, 1, 0, 0, 0 }, },
    { { 2, 2, 2, 3, 3, 3 }, { 2, 2, 2, 3, 3, 3 },
    { 2, 2, 2, 3, 3, 3 } },
    { { 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4 } },
    { { 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4 } },

    };

    /**
     * Same tile pattern as set B, but each tile in state 1 repeats over four consecutive entries,
     * so a cycle is 12 frames long.
     */
    private static byte[][][] frameSetD = {
    { new byte[12], new byte[12], new byte[12], },
    { { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2 },
    { 1, 1, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2 },
    { 2, 2, 2, 2, 0, 0, 0, 0, 1, 1, 1, 1 }, },
    { { 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3 },
    { 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3 },
    { 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3 } },
    { { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 } },
    { { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 } }, };

    /**
     * State 0 alternates tiles 4 and 5 in blocks of four, and state 1 steps through tiles 0 to 3,
     * three entries each, for every facing.
     */
    private static byte[][][] frameSetE = {
    { { 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4 }, },
    { { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 },
    { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 },
    { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 } },
    { { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 } },
    { { 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 5, 5, 5, 5, 4, 4, 4, 4 } },
    { { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
    { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 } }, };

    /** True if this monster's type is 12. */
    public final boolean isDying() {
        return type == 12;
    }

    private boolean isSpecial() {
        // Type 16 is excluded from pursuit in update, and it always measures its sheet as a
        // vertical strip in draw.
        return type == 16;
    }

    /** True if this monster's type is 13. */
    public final boolean isAttacking() {
        return type == 13;
    }

    // ── Constructor ──────────────────────────────────────────────────────────

    /**
     * @param id monster id
     * @param spriteId id of the sprite to load
     * @param type monster behaviour type
     * @param name display name
     * @param startX spawn X
     * @param startY spawn Y
     * @param leash leash radius
     * @param tag spawn tag
     */
    public Monster(int id, int spriteId, int type, String name, int startX,
            int startY, int leash, int tag) {
        active = 1;
        this.type = type;
        this.id = id;
        this.spriteId = spriteId;
        spawnX = startX;
        spawnY = startY;
        posX = startX;
        posY = startY;
        this.name = name;
        leashRadius = leash;
        homeLeash = leash; // default: same as leash
        spawnTag = (short) tag;
        roams = 1;
        direction = 0;
        rowsPerSheet = 5;
        // Negative frame size marks the sheet as not yet measured; draw fills both in the first
        // time the image is available.
        frameHeight = -1;
        frameWidth = -1;
        moveThreshold = 3;
        cooldown = 60;
        wanderDelay = MathUtil.randomRange(50, 70);
        approachRange = 50;
        extraHeight = 0;
        heightOffset = -2;

        // Types not listed keep the defaults set above and whatever frameTable the Actor already
        // holds.
        switch (type) {
            case 0: {
                // Sprite ids 83, 84 and 101 use the 12-frame set D; every other type-0 sprite uses
                // the 6-frame set B.
                boolean setD = (spriteId == 101 || spriteId == 83 || spriteId == 84);
                frameTable = setD ? frameSetD : frameSetB;
                break;
            }
            case 1:
                frameTable = frameSetC;
                break;
            case 2:
                frameTable = frameSetA;
                break;
            case 12:
            case 16:
            case 18:
                // All-zero tables keep these types on tile 0, and rowsPerSheet 1 makes that one
                // tile the full sheet height when the sheet is measured as a strip.
                frameTable = new byte[][][]{
                            {new byte[6], new byte[6], new byte[6]},
                            {new byte[6], new byte[6], new byte[6]},{new byte[6], new byte[6], new byte[6]},
                            {new byte[6], new byte[6], new byte[6]},{new byte[6], new byte[6], new byte[6]},
                };
                rowsPerSheet = 1;
                break;
            case 17:
                frameTable = frameSetE;
                break;
            case 4:
                // roams is passed to moveAlong in update; 0 here differs from the default 1.
                roams = 0;
                frameTable = frameSetB;
                break;
            case 6:
                frameTable = frameSetB;
                // Raises the distance at which pursue stops approaching its target from 50 to 80.
                approachRange = 80;
                break;
            case 9:
                frameTable = frameSetB;
                roams = 0;
                approachRange = 80;
                break;
        }
        // Starting the timer at construction delays the first network send by 5000 ms.
        lastPingTime = Clock.now();
    }

    // ── Rendering ─────────────────────────────────────────────────────────────
    @Override
    public final void draw(Graphics g) {
        // Once patrol has shown the arrival effect for sprites 103 or 149, these monsters are no
        // longer drawn.
        if (messageShown == 1 && (spriteId == 103 || spriteId == 149)) {
            return;
        }

        if (type == 18) {
            return;
        }

        if (!hidden) {
            drawShadow(g, posX, posY);
            drawHealthBar(g);

            SpriteRef spriteRef = ItemLoader.load((short) spriteId);

            // A moveState beyond the table falls back to state 0; the tables have 5 states, so
            // moveState 7 draws as state 0.
            int state = moveState > frameTable.length - 1 ? 0 : moveState;
            // Validate frameIndex against the current state/facing bounds
            if (frame > frameTable[state][direction > 2 ? 2 : direction].length - 1) {
                frame = 0;
            }

            // Without an image nothing is drawn and drawn becomes false, but the level, name and
            // alert are still drawn below.
            if (spriteRef.image != null) {
                if (frameWidth < 0) {
                    // Determine frame dimensions from the loaded sprite sheet
                    if (spriteId <= 92 || type == 16) {
                        frameHeight = Bitmap.height(spriteRef.image.image) / rowsPerSheet;
                        frameWidth = Bitmap.width(spriteRef.image.image);
                    } else {
                        // Grid sprite sheet (2 columns × 3 rows)
                        frameHeight = Bitmap.height(spriteRef.image.image) / 3;
                        frameWidth = Bitmap.width(spriteRef.image.image) / 2;
                    }
                }

                // Map frameIndex → tile row inside the sheet
                // facing (clamped to 2) selects the frame list within the state
                int animRow = frameTable[state][(direction > 2 ? 2 : direction)][frame]
                * frameHeight;
                int animCol = 0;
                // Higher sprite ids use a 2-column, 3-row grid filled column by column: tile 4
                // gives column 1, row 1, so the source is at frameWidth, frameHeight.
                if (spriteId > 92) {
                    animCol = frameTable[state][(direction > 2 ? 2 : direction)][frame] / 3
                            * frameWidth;
                    animRow = frameTable[state][(direction > 2 ? 2 : direction)][frame] % 3
                            * frameHeight;
                }

                drawSelection(g, posX, posY);
                if (isDying()) {
                    // Dying monsters are forced to face down, so they are never mirrored;
                    // otherwise facing 3 (right) uses transform 2 to flip the left-facing art.
                    direction = 0;
                    g.drawRegion(spriteRef.image, animCol, animRow, frameWidth, frameHeight,
                            direction > 2 ? 2 : 0, posX, posY - bobOffset + hoverOffset - shadowOffset,
                            33);
                } else {
                    g.drawRegion(spriteRef.image, animCol, animRow, frameWidth, frameHeight,
                            direction > 2 ? 2 : 0, posX, posY - bobOffset + hoverOffset - shadowOffset,
                            33);
                }

                if (showTarget && bobOffset == 0) {
                    // The marker is a 28x17 tile; its y offset adds 34 when the monster is moving
                    // and toggles by 17 every two game frames, so frameCount 5 gives 5/2 = 2,
                    // even, offset 0.
                    g.drawRegion(Npc.markerImage, 0, 17 * (state != 0 ? 2 : 0) + 17
                            * (Game.frameCount / 2 % 2), 28, 17, 0, posX + 1, posY + hoverOffset - 4, 3);
                }
                drawn = true;
            } else {
                drawn = false;
            }

            // Placed above the sprite using frameHeight, which is still -1 until the first
            // measured draw.
            drawLevel(g, posX - 1, posY - heightOffset - bobOffset + hoverOffset - frameHeight - 20, 2);
            drawName(g, posX, posY);

            drawAlert(g);

            super.draw(g);
        }
    }

    // ── Movement helpers ──────────────────────────────────────────────────────
    public final void pursue() {
        // Pursuit stops for a paused sprite 103, stateCode 5, and frozen or rooted monsters.
        if (paused && spriteId == 103) {
            return;
        }
        if (stateCode == 5) {
            return;
        }
        if (isFrozen || isRooted) {
            return;
        }

        Npc npc;
        if (hasTarget) {
            npc = Npc.find(targetId, (byte) 0);
            // A vanished target clears reachable, so on the next update this monster wanders
            // instead of pursuing.
            if (npc == null) {
                reachable = false;
                return;
            }
            // Against a live target the monster holds its position, faces left or right toward it,
            // and has a 1 in 30 chance of setting pauseTicks to 20, which makes update call
            // attackTarget.
            if (npc.moveState != 4) {
                goalX = npc.posX;
                goalY = npc.posY;
                moveX = 0;
                moveY = 0;
                moveState = 0;
                goalX = posX;
                goalY = posY;
                if (MathUtil.random(30) == 0) {
                    pauseTicks = 20;
                }
                if (posX > npc.posX) {
                    direction = 2;
                } else {
                    direction = 3;
                }
            }
            return;
        }

        ItemSlot targetInfo;
        if (targets != null && targets.size() > 0 && !hasTarget) {
            targetInfo = (ItemSlot) targets.get(0);
            // After retryDelay has passed since lastAttack, the first queued target is committed
            // without a range check.
            if (Game.currentTime - lastAttack > retryDelay) {
                targetId = targetInfo.itemId;
                targetInfo.owner = actorModel;
                resetTarget();
                moveToTarget();
                return;
            }
            npc = Npc.find(targetInfo.itemId, targetInfo.slot);

            if (npc == null) {
                reachable = false;
                return;
            }
            if (npc.moveState == 4) {
                stopPursuit();
                return;
            }
            goalX = npc.posX;
            goalY = npc.posY;
            int attackRange = targetInfo.owner.level;
            // Range is taken from the queued entry's owner level and measured from the position
            // after the pending move.
            if (Npc.distance(posX + moveX, posY + moveY, npc.posX, npc.posY) <= attackRange) {
                targetId = targetInfo.itemId;
                resetTarget();
                moveToTarget();
                return;
            }
            // Pursuit is dropped once the goal is 4 or more units away on either axis; posX 10
            // against goal 15 gives 5 and stops.
            int tileXDelta = MathUtil.abs(posX - goalX);
            int tileYDelta = MathUtil.abs(posY - goalY);
            if (tileXDelta >= 4 || tileYDelta >= 4) {
                stopPursuit();
                return;
            }

        } else {
            npc = Npc.find(targetId, (byte) 0);
            if (npc == null) {
                reachable = false;
                return;
            }
            if (npc.moveState != 4) {

                goalX = npc.posX;
                goalY = npc.posY;
                // Inside approachRange the monster stops, faces the target and may start the
                // 20-tick pause; outside it, the same 4-unit distance test as above applies.
                if (Npc.distance(posX + moveX, posY + moveY, npc.posX, npc.posY) <= approachRange) {
                    moveX = 0;
                    moveY = 0;
                    moveState = 0;
                    goalX = posX;
                    goalY = posY;

                    if (MathUtil.random(30) == 0) {
                        pauseTicks = 20;
                    }
                    int playerX = posX;
                    if (playerX > npc.posX) {
                        direction = 2;
                    } else {
                        direction = 3;
                    }
                } else {
                    int tileXDelta = MathUtil.abs(posX - goalX);
                    int tileYDelta = MathUtil.abs(posY - goalY);
                    if (tileXDelta >= 4 || tileYDelta >= 4) {
                        stopPursuit();
                        return;
                    }
                }
            }
        }
    }

    public final void patrol() {
        if (isActive() && !isFrozen) {
            if (isBusy) {
                return;
            }
            int tileDiffX = MathUtil.abs(posX - goalX);
            // Movement is resolved one axis per call, x before y; the step is moveThreshold plus
            // speed, so with 3 and 2 it moves 5 units toward a goal more than 5 away.
            if (tileDiffX > moveThreshold + getSpeed()) {

                moveY = 0;
                moveState = 1;

                tileDiffX = MathUtil.abs(posX - goalX);
                if (tileDiffX > moveThreshold + getSpeed()) {
                    if (posX > goalX) {
                        moveX = -(moveThreshold + getSpeed());
                        prevFacing = direction;
                        direction = 2;
                    } else {
                        moveX = moveThreshold + getSpeed();
                        prevFacing = direction;
                        direction = 3;
                    }
                } else {
                    moveX = goalX - posX;
                }

                return;
            }

            int tileDiffY = MathUtil.abs(posY - goalY);
            if (tileDiffY > moveThreshold + getSpeed()) {
                moveX = 0;
                moveState = 1;
                tileDiffY = MathUtil.abs(posY - goalY);
                if (tileDiffY > moveThreshold + getSpeed()) {
                    if (posY > goalY) {
                        moveY = -(moveThreshold + getSpeed());
                        prevFacing = direction;
                        // Direction codes follow the frame tables: 1 is up and 0 is down.
                        direction = 1;
                    } else {
                        moveY = moveThreshold + getSpeed();
                        prevFacing = direction;
                        direction = 0;
                    }
                } else {
                    moveY = goalY - posY;
                }

                return;
            }

            // Both axes are within one step, so the goal is reached; a nearby player then triggers
            // effect 43 and a 10-tick alert.
            if (playerNearby) {
                GameScreen.spawnProjectile(43, posX, posY);
                Config.alertTicks = 10;
                attackedPlayer = true;
            }

            moveX = 0;
            moveY = 0;
            if (spriteId == 103 || spriteId == 149) {
                // messageShown limits effect 54 to one showing, and once it is set draw hides
                // sprites 103 and 149.
                if (messageShown == 0) {
                    GameScreen.spawnProjectile(54, posX, posY - 20);
                    messageShown = 1;
                }
            }
            return;
        }
        // An inactive or frozen monster has its goal reset to where it stands.
        goalX = posX;
        goalY = posY;
    }

    /**
     * Updates the monster; every 5 seconds sends its id to the server.
     */
    @Override
    public final void update() {
        super.update();
        if (!offline) {
            long now = Clock.now();
            // Every 5000 ms, unless offline, the id is sent truncated to a short.
            if (now - lastPingTime >= 5000) {
                lastPingTime = now;
                Network.getInstance().send((short) id);
            }
        }
        updateAnimation();
        // The animation still advances while inactive, but decisions and movement do not.
        if (!isActive()) {
            return;
        }
        checkAggro();

        // moveStates 2, 3 and 4 skip the decision step entirely and go straight to movement.
        if (moveState != 4 && moveState != 3 && moveState != 2) {
            // A reachable, unstuck monster attacks while pauseTicks is above 0 and otherwise
            // pursues; any other monster without a target wanders.
            if (reachable && !isStuck) {
                if (pauseTicks > 0) {
                    if (!hasTarget && (!isDying() || !isAttacking() || !isSpecial())) {
                        attackTarget();
                    }
                } else if (!isDying() && !isAttacking() && !hasNearbyEnemy() && !isSpecial()) {
                    pursue();
                }
            } else if (!hasTarget && (!isDying() && !isAttacking() && !hasNearbyEnemy() && !isSpecial())) {
                wander();
            }
        }

        // The tile at the next position, after the pending move, decides how moveAlong treats this
        // step.
        int terrainFlag = Game.level.tileAt(posX + moveX, posY + moveY);
        if (!hasTarget && !isDying() && !isAttacking() && !hasNearbyEnemy()) {
            moveAlong(roams, terrainFlag);
        }
    }
}
