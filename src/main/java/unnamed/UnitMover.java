/*
 * Drives one Npc's action against a target. startAttack resolves the action from the attacker's
 * kind and slot, then moveTowardTarget either starts it when in reach or picks a walkable point
 * near the target and sets a path or goal there. finishAttack repeats the in-reach start, and
 * applyHit, on the hit tick, sends the player's casts to the network and applies the effect.
 * Static fields hold a player cast throttle shared by all instances and a separate timer read
 * through resetTimer and isTimedOut.
 */
package unnamed;

public final class UnitMover extends ActionBase {
    private Npc attacker;
    private Npc target;
    /**
     * Index into the ActionBase tables, picked from slotsByKind in startAttack.
     */
    private int actionId;
    /**
     * Taken from castTimes and passed to setDuration when the action starts; halved for kind 3.
     */
    private int range;
    private int cooldown;
    private int slot;
    private PopupMenu effects;
    /**
     * -1 means a plain action; 0 or more selects a row of effectCodes and switches applyHit to the
     * reload effect and sendSkill.
     */
    public byte attackIndex = -1;
    /**
     * Player cast throttle shared by all instances: the previous skill's delay and the
     * Game.currentTime of that cast.
     */
    private static short lastCastDelay;
    private static long lastCastTime;
    private static long startTime;
    /**
     * Milliseconds isTimedOut allows after resetTimer, 400 unless changed.
     */
    public static int timeoutMillis;

    static {
        UnitMover.lastCastDelay = 0;
        UnitMover.lastCastTime = 0L;
        UnitMover.timeoutMillis = 400;
    }

    /**
     * Does nothing for a null or empty effects list or a slot past the end of the attacker kind's
     * row. The target is the Npc named by the first ItemSlot; if either side is missing or in
     * state 4, the attacker's slot, pending action and pending menu are cleared instead of moving.
     */
    public final void startAttack(final Npc attacker, final PopupMenu effects, final int slot, final byte attackIndex) {
        if (effects != null && effects.size() > 0) {
            if (slot > ActionBase.slotsByKind[attacker.kind].length - 1) {
                return;
            }
            this.attackIndex = attackIndex;
            this.attacker = attacker;
            final ItemSlot itemSlot = (ItemSlot) effects.get(0);
            this.target = Npc.find(itemSlot.itemId, itemSlot.slot);
            this.effects = effects;
            if (this.attacker != null && this.attacker.state != 4 && this.target != null && this.target.state != 4) {
                // Type 9 attackers take their action from row 6 of slotsByKind rather than their
                // kind's row.
                if (attacker.type == 9) {
                    this.actionId = ActionBase.slotsByKind[6][slot];
                }
                else {
                    this.actionId = ActionBase.slotsByKind[attacker.kind][slot];
                }
                this.slot = slot;
                attacker.actionSlot = slot;
                this.range = ActionBase.castTimes[this.actionId];
                this.cooldown = ActionBase.hitTicks[this.actionId];
                // Integer halving for kind 3: a castTime of 7 becomes 3.
                if (attacker.kind == 3) {
                    this.range /= 2;
                    this.cooldown /= 2;
                }
                if (attacker == GameScreen.playerUnit) {
                    final int i = slot;
                    final SkillDef def = ActionBase.getSkill(i);
                    // The player's approach distance comes from the skill's reach, or 50 when
                    // there is no skill.
                    this.moveTowardTarget((def != null) ? def.reach : 50);
                }
                else {
                    this.moveTowardTarget(ActionBase.reaches[this.actionId]);
                }
            }
            else {
                attacker.actionSlot = -1;
                attacker.pendingAction = -1;
                attacker.pendingMenu = null;
            }
            return;
        }
    }

    /**
     * distance is the reach. In reach the unit stops and starts its action at once; type 9 units
     * always count as in reach but only stop, leaving the action to applyHit's type 9 branch.
     */
    private void moveTowardTarget(final int distance) {
        // Distance is measured to a point a quarter of the target's head height above its posY.
        if (Npc.distance(this.attacker.posX, this.attacker.posY, this.target.posX, this.target.posY - this.target.headHeight() / 4) <= distance || this.attacker.type == 9) {
            this.attacker.startX = this.attacker.posX;
            this.attacker.startY = this.attacker.posY;
            this.attacker.moveX = 0;
            this.attacker.moveY = 0;
            if (this.attacker.type != 9) {
                this.attacker.resetAnimation();
                this.attacker.setDuration(this.range);
                this.attacker.actionSlot = -1;
                if (this.actionId == 53) {
                    this.attacker.castMode = 1;
                }
                else {
                    this.attacker.castMode = ActionBase.resolveAnim(this.attacker, this.target);
                }
                this.playActionEffect();
            }
        }
        else {
            // The first candidate uses the atan2 of the attacker's offset from the target; each
            // later one adds MathUtil.jitter(90) to that angle.
            int angle = MathUtil.atan2(this.attacker.posX - this.target.posX, this.attacker.posY - this.target.posY);
            int tries = 0;
            int tx;
            int ty;
            int tile;
            // Try up to 12 points around the target until one lies on a walkable tile
            do {
                // Candidates lie distance-5 from the target, 5 inside the reach, with the cos and
                // sin results scaled by that radius and divided by 1000.
                tx = this.target.posX + MathUtil.cos(MathUtil.normalize(angle % 360)) * (distance - 5) / 1000;
                ty = this.target.posY + MathUtil.sin(MathUtil.normalize(angle % 360)) * (distance - 5) / 1000;
                tile = Game.level.tileAt(tx, ty);
                angle += MathUtil.jitter(90);
                // The count rises after the point is computed, so a 13th point is computed but
                // never tested; running out clears path and pending fields, opens noRoute and may
                // send the player home.
                if (++tries > 12) {
                    this.attacker.path = null;
                    Game.openScreen(Config.noRoute);
                    this.attacker.actionSlot = -1;
                    this.attacker.pendingAction = -1;
                    this.attacker.pendingMenu = null;
                    this.restoreHome();
                    return;
                }
            } while (tile == -1 || tile == 1);
            if (this.attacker == GameScreen.playerUnit) {
                this.attacker.startX = this.attacker.posX;
                this.attacker.startY = this.attacker.posY;
                GameScreen.playerUnit.targetX = 0;
                GameScreen.playerUnit.targetY = 0;
                // findPath takes the goal tile first, then the unit's own tile, then a limit of
                // 12; tiles are positions divided by tileSize.
                this.attacker.path = Game.gameScreen.findPath(tx / Config.tileSize, ty / Config.tileSize, this.attacker.posX / Config.tileSize, this.attacker.posY / Config.tileSize, 12);
                Hero.tapX = -1;
                Hero.tapY = -1;
                // With no path, the player's start and goal are both set to the chosen point.
                if (this.attacker.path == null) {
                    this.attacker.startX = tx;
                    this.attacker.startY = ty;
                    this.attacker.goalX = tx;
                    this.attacker.goalY = ty;
                    this.attacker.path = null;
                }
                else if (this.attacker.path.length > 12) {
                    // A path over 12 steps counts as no route; clearing it before restoreHome
                    // keeps any path home set there.
                    this.attacker.path = null;
                    Game.openScreen(Config.noRoute);
                    this.restoreHome();
                    this.attacker.actionSlot = -1;
                    this.attacker.pendingAction = -1;
                    this.attacker.pendingMenu = null;
                }
                else {
                    this.attacker.goalX = tx;
                    this.attacker.goalY = ty;
                    GameScreen.playerUnit.targetX = this.attacker.goalX;
                    GameScreen.playerUnit.targetY = this.attacker.goalY;
                }
                // pathStep restarts at 0 in all three cases.
                this.attacker.pathStep = 0;
            }
            else {
                // Other units get start and goal both on the chosen point without a path search.
                this.attacker.startX = tx;
                this.attacker.goalX = tx;
                this.attacker.startY = ty;
                this.attacker.goalY = ty;
            }
            // Type 1 attackers keep the target's id in pendingAction; others keep the effects list
            // in pendingMenu.
            if (this.attacker.type == 1) {
                this.attacker.pendingAction = this.target.id;
            }
            else {
                this.attacker.pendingMenu = this.effects;
            }
        }
    }

    /**
     * Acts only for the player with autoSkill 1 and returnAllowed: marks the target, then paths
     * from the current tile toward homeX and homeY with a limit of 20, dropping any path longer
     * than 20 steps; otherwise it changes nothing.
     */
    private void restoreHome() {
        if (this.attacker == GameScreen.playerUnit && Hero.autoSkill == 1 && Hero.returnAllowed) {
            this.target.marked = true;
            this.attacker.startX = this.attacker.posX;
            this.attacker.startY = this.attacker.posY;
            this.attacker.targetX = GameScreen.playerUnit.homeX;
            this.attacker.targetY = GameScreen.playerUnit.homeY;
            this.attacker.path = Game.gameScreen.findPath(this.attacker.targetX / Config.tileSize, this.attacker.targetY / Config.tileSize, this.attacker.posX / Config.tileSize, this.attacker.posY / Config.tileSize, 20);
            Hero.tapX = -1;
            Hero.tapY = -1;
            if (this.attacker.path != null && this.attacker.path.length > 20) {
                this.attacker.path = null;
            }
        }
    }

    /**
     * Starts the action the same way as the in-reach branch of moveTowardTarget, but without its
     * distance and type 9 checks; with no target it only clears the attacker's slot and pending
     * fields.
     */
    public final void finishAttack() {
        if (this.attacker != null && this.target != null) {
            this.attacker.startX = this.attacker.posX;
            this.attacker.startY = this.attacker.posY;
            this.attacker.moveX = 0;
            this.attacker.moveY = 0;
            this.attacker.resetAnimation();
            this.attacker.setDuration(this.range);
            this.attacker.actionSlot = -1;
            if (this.actionId == 53) {
                this.attacker.castMode = 1;
            }
            else {
                this.attacker.castMode = ActionBase.resolveAnim(this.attacker, this.target);
            }
            this.playActionEffect();
        }
        else {
            this.attacker.actionSlot = -1;
            this.attacker.pendingAction = -1;
            this.attacker.pendingMenu = null;
        }
    }

    /**
     * Type 9 attackers only show the text and hide the summon. Other attackers act only when
     * actionTicks equals cooldown, which is halved for kind 3.
     */
    public final void applyHit() {
        if (this.attacker != null && this.target != null) {
            if (this.attacker.type == 9) {
                // Type 9 passes 500 where other units pass 1250, and does nothing when attackIndex
                // is -1.
                if (this.attackIndex >= 0) {
                    GameScreen.applyReloadEffect(ActionBase.effectTypes[this.actionId], this.attacker.id, this.attacker.team, this.effects, (byte)ActionBase.effectCodes[this.attackIndex][this.slot], 500);
                    ((Summon)this.attacker).setVisible((byte)4);
                }
            }
            else if (this.attacker.actionTicks == this.cooldown) {
                if (this.attacker == GameScreen.playerUnit) {
                    final SkillDef def = ActionBase.getSkill(this.slot);
                    // The throttle gates only the network send: a cast goes out once more than the
                    // previous skill's delay has passed, then this skill's delay becomes the next
                    // gap. With delay 800 at 10000, a hit at 10700 sends nothing and one at 10801
                    // does; the effect below plays both times.
                    if (Game.currentTime - UnitMover.lastCastTime > UnitMover.lastCastDelay) {
                        UnitMover.lastCastDelay = def.delay;
                        UnitMover.lastCastTime = Game.currentTime;
                        final UnitMover mover = this;
                        // The target list is rebuilt for this slot and replaces effects, so the
                        // effect below uses the new list.
                        final PopupMenu menu = GameScreen.playerUnit.buildTargetList(mover.slot, mover.target);
                        mover.effects = menu;
                        if (mover.attackIndex >= 0) {
                            final UnitMover mover2 = mover;
                            Network.getInstance().sendSkill((byte)mover2.slot, mover2.target.team, menu);
                        }
                        else if (mover.target.type == 1) {
                            final byte slotByte = (byte)mover.slot;
                            final PopupMenu menu2 = menu;
                            final UnitMover mover3 = this;
                            // With autoSkill 0 or more, the list goes out with slot 0, then each
                            // kind-0 skill from 20 down to 1 with a level above 0 is sent too:
                            // with a fresh target list when that level's power is above 0,
                            // otherwise with the same list.
                            if (Hero.autoSkill >= 0) {
                                Network.getInstance().sendItems(menu2, (byte)0);
                                for (int i = 20; i > 0; --i) {
                                    if (ActionBase.getSkill(i).kind == 0) {
                                        if (Hero.skillLevels[i] > 0) {
                                            if (ActionBase.getSkill(i).levels[Hero.skillLevels[i]].power > 0) {
                                                final PopupMenu menu3 = GameScreen.playerUnit.buildTargetList(i, mover3.target);
                                                Network.getInstance().sendItems(menu3, (byte)i);
                                            }
                                            else {
                                                Network.getInstance().sendItems(menu2, (byte)i);
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                Network.getInstance().sendItems(menu2, slotByte);
                            }
                        }
                        else if (mover.target.type == 0) {
                            // Type 0 targets use sendSingle; targets of any type other than 0 or 1
                            // send nothing.
                            Network.getInstance().sendSingle(menu, (byte)mover.slot);
                        }
                    }
                }
                // The local effect runs for every unit on its hit tick, throttled or not.
                if (this.attackIndex >= 0) {
                    GameScreen.applyReloadEffect(ActionBase.effectTypes[this.actionId], this.attacker.id, this.attacker.team, this.effects, (byte)ActionBase.effectCodes[this.attackIndex][this.slot], 1250);
                }
                else {
                    GameScreen.applyEffect(ActionBase.effectTypes[this.actionId], this.attacker.id, this.attacker.team, this.effects);
                }
            }
        }
        else {
            this.attacker.actionSlot = -1;
            this.attacker.pendingAction = -1;
            this.attacker.pendingMenu = null;
        }
    }

    /**
     * The player's skill use is reported first. Each listed actionId spawns effect 29, or 30 for
     * action 53, with a fixed pair of trailing arguments; for example action 47 passes 600 and 4.
     * Ids not listed spawn nothing.
     */
    private void playActionEffect() {
        if (this.attacker == GameScreen.playerUnit) {
            GameScreen.playerUnit.onSkillUsed(this.actionId, this.slot);
        }
        switch (this.actionId) {
            case 18:
            case 19: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 300, 1);
                return;
            }
            case 40:
            case 24: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 400, 1);
                return;
            }
            case 23:
            case 41: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 300, 0);
                return;
            }
            case 5:
            case 21: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 400, 0);
                return;
            }
            case 22:
            case 36:
            case 44: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 300, 3);
                return;
            }
            case 27:
            case 37: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 400, 3);
                return;
            }
            case 20:
            case 46: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 300, 4);
                return;
            }
            case 39:
            case 51: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 400, 4);
                return;
            }
            case 6:
            case 47:
            case 48: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 600, 4);
                return;
            }
            case 14:
            case 34: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 600, 3);
                return;
            }
            case 54:
            case 58:
            case 64:
            case 68: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 600, 0);
                return;
            }
            case 55:
            case 59:
            case 65:
            case 69: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 600, 3);
                return;
            }
            case 56:
            case 61:
            case 62:
            case 66: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 300, 4);
                return;
            }
            case 57:
            case 60:
            case 63:
            case 67: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 400, 1);
                return;
            }
            case 53: {
                GameScreen.spawnSkillEffect(30, this.attacker.id, this.attacker.type, this.effects, 600, 1);
                return;
            }
            case 42:
            case 43: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 600, 0);
                return;
            }
            case 49:
            case 50: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 400, 1);
                return;
            }
            case 52: {
                GameScreen.spawnSkillEffect(29, this.attacker.id, this.attacker.type, this.effects, 600, 1);
                return;
            }
            default: {}
        }
    }

    /**
     * Starts the isTimedOut window from the current wall-clock milliseconds.
     */
    public static void resetTimer() {
        UnitMover.startTime = System.currentTimeMillis();
    }

    /**
     * True only once strictly more than timeoutMillis has passed: after a reset at t it is false
     * at t+400 and true at t+401 with the default. Before any resetTimer startTime is 0, so it
     * reports true.
     */
    public static boolean isTimedOut() {
        final long now = System.currentTimeMillis();
        return now - UnitMover.startTime > UnitMover.timeoutMillis;
    }
}
