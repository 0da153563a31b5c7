package unnamed;

/**
 * A unit on the map: position, team, state and the drawing and updating every unit shares.
 */
public class Npc extends Entity {

    /** Unit types (type): a monster or map NPC, a human player, a merchant, a summon. */
    public static final int TYPE_MONSTER = 0;
    public static final int TYPE_HUMAN = 1;
    public static final int TYPE_MERCHANT = 2;
    public static final int TYPE_SUMMON = 9;
    /** The player's own unit in an arena (Level.ARENA, a ranked room): not a plain human there. */
    public static final int TYPE_CONTENDER = 3;
    /** state value of a unit that is dead or gone. */
    public static final int STATE_GONE = 4;

    /** The 28x68 target marker strip: four 17 px rows (0-1 standing, 2-3 moving). */
    public static Bitmap markerImage;
    /** The round shadow drawn under a unit's feet (centred). */
    public static Bitmap shadowImage;
    /** Frame table of a unit without its own: one cell per state, 0 standing, 1 walking. */
    public static byte[][][] defaultAnimations = {
        { { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 } },
        { { 0, 0, 1, 1, 2, 2 }, { 1, 1, 0, 0, 2, 2 }, { 2, 2, 0, 0, 1, 1 } },
        { { 2, 2, 2, 3, 3, 3 }, { 2, 2, 2, 3, 3, 3 }, { 2, 2, 2, 3, 3, 3 } },
        { { 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4 } },
        { { 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4 } } };

    /** The unit's id; with team it identifies the unit (Npc.find). */
    public int id;
    /** 0 enemy side, 1 player side, 2 mounts and companions. */
    public byte team;
    /** TYPE_MONSTER, TYPE_HUMAN, TYPE_MERCHANT or TYPE_SUMMON. */
    public int type;
    /** Family of the unit's actions (ActionBase.slotsByKind). */
    public int kind;
    public String name;
    /** Position of the unit's feet (pixels). */
    public int posX;
    public int posY;
    /** Position before the last step. */
    public int prevX;
    public int prevY;
    /** Where the unit was placed. */
    public int spawnX;
    public int spawnY;
    /** Where the unit walks to. */
    public int goalX;
    public int goalY;
    /** Step of the current move per tick (pixels). */
    public int moveX;
    public int moveY;
    /** 0 down, 1 up, 2 left, 3 right (drawn mirrored from 2). */
    public int direction;
    /** 0 standing, 1 walking, 2 and 3 action rows, 4 hold. */
    public int moveState;
    /** STATE_GONE (4) once dead or gone. */
    public int state;
    /** 1 while the unit takes part in the game; 0 while inactive (pulled by NPC specials). */
    public int active = 1;
    public int health;
    public int maxHealth;
    public short tier;
    public int level;
    /** Sort key: posY + depthOffset, refreshed by GameScreen every update. */
    public int depth;
    public int depthOffset;
    /** Height above the ground (flying units, jumps); raises what is drawn over the unit. */
    public int elevation;
    public boolean dying;
    public boolean dead;
    public int deathTicks;
    /** Set every 50 frames for team 0 units standing close to another team 0 unit. */
    public boolean crowded;
    public boolean hidden;
    public boolean moving;
    public boolean attacking;
    /** The unit this one has selected or attacks. */
    public Npc target;
    /** Status flags set by disabling effects and cleared on a room change. */
    public boolean disabled;
    public boolean silenced;
    public boolean powerless;
    public boolean slowed;
    public boolean marked;
    public boolean doomed;
    public boolean exorcised;
    /** Frame counter of the current action animation; a disabling effect resets it. */
    public int animTimer;
    public int animFrame;
    public int disabledAction;
    public int disabledType;
    /** Text shown over the unit's head (chat, speech); follows the unit until it finishes. */
    public Notice label;
    /** Sheet of the unit (ItemLoader id) and the cutting of it. */
    public int spriteId;
    public int frame;
    public int frameWidth = -1;
    public int frameHeight = -1;
    public int rowsPerSheet = 5;
    /** How the player uses this unit: 0 sends the interaction at once, else a menu opens. */
    public int interactType;
    /** Left edge of the unit's menu. */
    public int menuX;
    /** Sprite of the unit's portrait (ItemLoader id). */
    public int iconId;
    /** Targets handed to the unit by whoever commands it (ItemSlots: id, team, amount). */
    public PopupMenu targets;
    /** Id of the unit this one attacks (with hasTarget: a target held by the server). */
    public int targetId;
    public boolean hasTarget;
    /** Game time (ms) of the unit's last attack. */
    public long lastAttack;
    /** The unit's attack model, stamped on the target entries it locks on. */
    public ModelIndex actorModel;
    /** A title shown over the name on the player card; null when none. */
    public String nameTag;
    /** The unit this one travels with (a mount's rider, team 2). */
    public int followId;
    /** Set when the unit is dismissed; its next update starts its death. */
    public boolean removed;
    /** The bouncing pointer strip, 10 frames stacked (frame 0 is drawn); its frame size. */
    public static Bitmap sprite;
    public static int spriteWidth;
    public static int spriteHeight;
    /** A hit reported for this unit, applied on its next update. */
    public ItemSlot pendingHit;
    /** Health shown over the unit for a while after a hit. */
    public Notice healthBar;

    /** Loads the shared marker and shadow images with the first unit. */
    public Npc() {
        super();
        if (markerImage == null) {
            markerImage = Bitmap.load("/img/marker.png");
            shadowImage = Bitmap.load("/img/shadow.png");
            sprite = Bitmap.load("/img/pointer.png");
        }
    }

    /**
     * Draws the unit's status flags as small coloured squares above its head, and its health
     * while it shows after a hit.
     */
    public void draw(Graphics g) {
        if (this.healthBar != null) {
            this.healthBar.draw(g);
        }
        int x = this.posX - 14;
        int y = this.posY - this.headHeight() - this.elevation - 8;
        boolean[] flags = { this.disabled, this.silenced, this.powerless, this.slowed, this.marked,
                this.doomed, this.exorcised };
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                g.setColor(STATUS_COLORS[i]);
                g.fillRect(x + i * 4, y, 3, 3);
            }
        }
    }

    private static final int[] STATUS_COLORS = { 0xFFFFFF, 0x4080FF, 0xA040FF, 0x40C0FF, 0xFF4040,
            0x202020, 0xFFE040 };

    /** Height of the unit's frame, or 40 before the sheet has been measured. */
    public final int headHeight() {
        return this.frameHeight > 0 ? this.frameHeight : 40;
    }

    /**
     * Runs every frame for a live unit: applies a pending hit, moves the head text and the
     * health bar with the unit and drops them once finished, starts the death of a dismissed
     * unit, runs the attack in progress (updateAction) and counts the action animation.
     */
    public void update() {
        if (this.pendingHit != null) {
            this.applyHit(this.pendingHit);
            this.pendingHit = null;
        }
        if (this.label != null) {
            this.label.setPosition(this.posX, this.posY - this.headHeight() - this.elevation - 12);
            this.label.update();
            if (this.label.isExpired()) {
                this.label = null;
            }
        }
        if (this.healthBar != null) {
            this.healthBar.setPosition(this.posX, this.posY - this.headHeight() - this.elevation - 30);
            this.healthBar.update();
            if (this.healthBar.isExpired()) {
                this.healthBar = null;
            }
        }
        if (this.removed) {
            this.dying = true;
        }
        this.updateAction();
        this.animTimer++;
    }

    /**
     * Takes a reported hit: pixelX is the amount (negative heals). Shows "-N" or "+N" over the
     * unit and its health for a while; what happens at 0 health is the unit's own update's.
     */
    public void applyHit(ItemSlot hit) {
        int amount = hit.pixelX;
        this.health -= amount;
        if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }
        if (this.health < 0) {
            this.health = 0;
        }
        int top = this.posY - this.headHeight() - this.elevation;
        if (amount > 0) {
            GameScreen.showSmallNotice("-" + amount, this.posX, top - 10, 2, this.id);
        } else if (amount < 0) {
            GameScreen.showSmallNotice("+" + -amount, this.posX, top - 10, 0, this.id);
        }
        this.healthBar = new Notice(this.health + "/" + this.maxHealth, this.posX, top - 30, 0);
    }

    /** The round shadow centred under the feet at (x, y). */
    public void drawShadow(Graphics g, int x, int y) {
        if (shadowImage != null) {
            g.drawImage(shadowImage, x, y, 3);
        }
    }

    /** Draws nameTag in a dark box centred at (x, y + dy) (the player card). */
    public final void drawNameTag(Graphics g, int x, int y, int dy) {
        if (this.nameTag == null) {
            return;
        }
        int w = this.nameTag.length() * 6 + 8;
        g.setColor(0x202020);
        g.fillRoundRect(x - w / 2, y + dy - 8, w, 16, 6, 6);
        FontLib.title.drawString(g, this.nameTag, x, y + dy - 6, 2);
    }

    /**
     * Draws a health bar centred at (x, y): 40 px, green over red by health / maxHealth;
     * style 1 adds the numbers under it.
     */
    public final void drawHealthBar(Graphics g, int x, int y, int style) {
        int w = 40;
        int filled = this.maxHealth <= 0 ? 0 : this.health * w / this.maxHealth;
        if (filled < 0) {
            filled = 0;
        }
        if (filled > w) {
            filled = w;
        }
        g.setColor(0x000000);
        g.fillRect(x - w / 2 - 1, y - 3, w + 2, 6);
        g.setColor(0xC02020);
        g.fillRect(x - w / 2, y - 2, w, 4);
        g.setColor(0x20C020);
        g.fillRect(x - w / 2, y - 2, filled, 4);
        if (style == 1) {
            FontLib.font.drawString(g, this.health + "/" + this.maxHealth, x, y + 4, 2);
        }
    }

    /** Makes this unit the player's selection and target. */
    public final void select() {
        GameScreen.selectedUnit = this;
        GameScreen.playerUnit.target = this;
    }

    /**
     * Draws the pointer over the selected unit's head, bobbing with the frame count; the
     * pointer strip holds 10 frames stacked, frame 0 is drawn.
     */
    public void drawSelection(Graphics g) {
        if (sprite == null || sprite.image == null) {
            return;
        }
        if (spriteWidth == 0) {
            spriteWidth = Bitmap.width(sprite.image);
            spriteHeight = Bitmap.height(sprite.image) / 10;
        }
        g.drawRegion(sprite, 0, 0, spriteWidth, spriteHeight, 0, this.posX,
                this.posY - this.headHeight() - this.elevation - 4 - Game.frameCount % 5, 33);
    }

    /**
     * Draws the unit's name under its feet: style 0 plain, 1 highlighted, 2 title colour.
     */
    public void drawName(Graphics g, int style) {
        if (this.name == null) {
            return;
        }
        FontLib font = style == 1 ? FontLib.highlightFont : style == 2 ? FontLib.title : FontLib.font;
        font.drawString(g, this.name, this.posX, this.posY + 2, 2);
    }

    /** A unit played by a person (the hero and the other players). */
    public final boolean isHuman() {
        return this.type == TYPE_HUMAN;
    }

    /** A unit that keeps a shop (its shop id is id + 1000). */
    public final boolean isMerchant() {
        return this.type == TYPE_MERCHANT;
    }

    /** Whether other is the same unit: same id and team. */
    public final boolean sameAs(Npc other) {
        return other != null && other.id == this.id && other.team == this.team;
    }

    /**
     * Whether the unit may fire its special now: it is alive and active and the player is on
     * the same map part, within two screens of it.
     */
    public final boolean canTrigger(Npc unit) {
        Hero hero = GameScreen.playerUnit;
        return unit.active != 0 && unit.state != STATE_GONE && !unit.dying && hero != null
                && distance(unit.posX, unit.posY, hero.posX, hero.posY) <= Game.screenWidth * 2;
    }

    /**
     * Pulls the nearest inactive unit standing at (ox, oy) one step of 4 px towards (x, y),
     * turning it to face the pull.
     */
    public final void alignTo(int x, int y, int ox, int oy) {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc unit = (Npc) GameScreen.units.get(i);
            if (unit != null && unit.active == 0 && unit.posX == ox && unit.posY == oy) {
                int dx = x - ox;
                int dy = y - oy;
                unit.faceTowards(x, y);
                unit.prevX = unit.posX;
                unit.prevY = unit.posY;
                unit.posX += dx > 4 ? 4 : dx < -4 ? -4 : dx;
                unit.posY += dy > 4 ? 4 : dy < -4 ? -4 : dy;
                return;
            }
        }
    }

    /** Puts the unit, standing, at (x, y), which becomes its home. */
    public final void placeAt(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.homeX = x;
        this.homeY = y;
        this.moveX = 0;
        this.moveY = 0;
    }

    /** Stops the unit where it is, standing. */
    public final void stand() {
        this.moveX = 0;
        this.moveY = 0;
        this.moveState = 0;
    }

    /** Turns to the main axis of the way to (x, y). */
    public final void faceTowards(int x, int y) {
        int dx = x - this.posX;
        int dy = y - this.posY;
        if (MathUtil.abs(dx) >= MathUtil.abs(dy)) {
            this.direction = dx < 0 ? 2 : 3;
        } else {
            this.direction = dy < 0 ? 1 : 0;
        }
    }

    /** Restarts the current animation from its first frame. */
    public final void resetAnimation() {
        this.frame = 0;
        this.animTimer = 0;
    }

    /**
     * Advances the frame of the current row, starting it over past its end; an action row (2 or
     * 3) that has played returns to standing.
     */
    public void updateAnimation() {
        byte[][][] table = this.frameTable;
        int s = this.moveState > table.length - 1 ? 0 : this.moveState;
        this.frame++;
        if (this.frame > table[s][this.direction > 2 ? 2 : this.direction].length - 1) {
            this.frame = 0;
            if (this.moveState == 2 || this.moveState == 3) {
                this.moveState = 0;
            }
        }
    }

    /** The unit with this id in team, or null. */
    public static Npc find(int id, byte team) {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc unit = (Npc) GameScreen.units.get(i);
            if (unit != null && unit.id == id && unit.team == team && !unit.dead) {
                return unit;
            }
        }
        return null;
    }

    /** Straight-line distance between two points, rounded down. */
    public static int distance(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        long sq = dx * dx + dy * dy;
        long r = (long) Math.sqrt(sq);
        while (r * r > sq) {
            r--;
        }
        while ((r + 1) * (r + 1) <= sq) {
            r++;
        }
        return (int) r;
    }

    /** Whether the unit is shown and some part of it is on screen. */
    public static boolean isVisible(Npc unit) {
        if (unit == null || unit.hidden) {
            return false;
        }
        int w = unit.frameWidth > 0 ? unit.frameWidth : 40;
        int top = unit.posY - unit.headHeight() - unit.elevation;
        return GameScreen.isOnScreen(unit.posX - w / 2, unit.posY) || GameScreen.isOnScreen(unit.posX + w / 2, unit.posY)
                || GameScreen.isOnScreen(unit.posX - w / 2, top) || GameScreen.isOnScreen(unit.posX + w / 2, top);
    }

    /**
     * Draws the names of the players over everything else, above their heads (the hero's own
     * in white, the others' in yellow).
     */
    public static void drawNames(Graphics g) {
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Npc unit = (Npc) GameScreen.units.get(i);
            if (unit != null && unit.name != null && (unit.isHuman() || unit == GameScreen.playerUnit) && !unit.dying && !unit.dead && isVisible(unit)) {
                FontLib font = unit == GameScreen.playerUnit ? FontLib.font : FontLib.title;
                font.drawString(g, unit.name, unit.posX, unit.posY - unit.headHeight() - unit.elevation - 14, 2);
            }
        }
    }

    /**
     * Places a map's NPCs from its data and adds them to GameScreen.units (Game.level must be
     * the map already, since each NPC puts its tile there). The data: a count (unsigned byte),
     * then per NPC: id (byte), x, y (shorts), monster offset dx, dy (bytes), frame count of the
     * strip (byte), talk label, name (UTF), tile x, y (shorts), tile flag, layer (bytes),
     * monster data (short length + bytes, at least 15; id 127 has no monster), strip PNG (int
     * length + bytes, a vertical strip of frame-count frames), frame sequence (unsigned byte
     * length, 1 to 128, + frame numbers), interactType (byte: 0 talking sends at once, else the
     * NPC's menu opens) and unit type (byte: TYPE_MERCHANT for a shop keeper, else 0). An NPC
     * already on the map is rebuilt in place (reset) and keeps its health.
     */
    public static void readNpcs(java.io.DataInputStream in) throws java.io.IOException {
        int count = in.readUnsignedByte();
        for (int n = 0; n < count; n++) {
            byte id = in.readByte();
            short x = in.readShort();
            short y = in.readShort();
            byte dx = in.readByte();
            byte dy = in.readByte();
            byte frameCount = in.readByte();
            String talk = in.readUTF();
            String npcName = in.readUTF();
            short tileX = in.readShort();
            short tileY = in.readShort();
            byte flag = in.readByte();
            byte layer = in.readByte();
            byte[] monsterData = new byte[in.readShort()];
            in.readFully(monsterData);
            byte[] strip = new byte[in.readInt()];
            in.readFully(strip);
            byte[] frames = new byte[in.readUnsignedByte()];
            in.readFully(frames);
            byte interact = in.readByte();
            byte unitType = in.readByte();
            NpcSpawn spawn = null;
            for (int i = 0; i < GameScreen.units.size() && spawn == null; i++) {
                Object u = GameScreen.units.get(i);
                if (u instanceof NpcSpawn && ((NpcSpawn) u).getNpcId() == id && !((Npc) u).dead) {
                    spawn = (NpcSpawn) u;
                }
            }
            if (spawn != null) {
                spawn.reset(id, x, y, dx, dy, frameCount, talk, npcName, tileX, tileY, flag, layer, monsterData, strip, frames);
            } else {
                spawn = new NpcSpawn(id, x, y, dx, dy, frameCount, talk, npcName, tileX, tileY, flag, layer,
                        monsterData, strip, frames);
                GameScreen.addUnit(spawn);
            }
            spawn.interactType = interact;
            spawn.type = unitType;
        }
    }

    /** Drops the unit sheets that no live unit uses any more (every 200 frames). */
    public static void cleanup() {
        SpriteStore.retainOnly(GameScreen.units);
    }

    /** Step of the unit's walk per tick (pixels); a summon following the unit walks as fast. */
    public int stepRate = 3;
    /** The unit's attack in progress; made on its first attack. */
    public UnitMover mover;
    /** Skill slot of the attack being approached; -1 for none. */
    public int actionSlot = -1;
    /** The target id (players' attacks) or target list (others) awaiting arrival in reach. */
    public int pendingAction = -1;
    public PopupMenu pendingMenu;
    /** The side the action plays to (ActionBase.resolveAnim). */
    public int castMode;
    /** Ticks since the action started (the hit lands on UnitMover's tick); -1 for no action. */
    public int actionTicks = -1;
    /** Game time (ms) the action's animation ends. */
    public long actionEnd;
    /** Walk: tile path ((tileX << 8) + tileY, from GameScreen.findPath) and its step. */
    public short[] path;
    public int pathStep;
    /** Where the current move started and where it ends (map pixels). */
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;

    /**
     * The unit's action animation starts and lasts ms milliseconds: the action row plays and
     * the action's ticks count from 0.
     */
    public final void setDuration(int ms) {
        this.actionTicks = 0;
        this.actionEnd = Game.currentTime + ms;
        if (this.state != STATE_GONE) {
            this.moveState = 2;
        }
    }

    /**
     * Attacks targets (ItemSlots: unit id, team) with the skill in slot: the unit walks into
     * reach, then plays the action. attackIndex is the skill's level for a skill use, -1 for a
     * plain attack.
     */
    public final void startAttack(PopupMenu targets, int slot, byte attackIndex) {
        if (this.mover == null) {
            this.mover = new UnitMover();
        }
        this.mover.startAttack(this, targets, slot, attackIndex);
    }

    /**
     * One tick of the unit's attack: once a pending attack has arrived in reach (its walk done,
     * at its goal) the action starts; while the action plays its ticks count, and the hit lands
     * on its tick.
     */
    public final void updateAction() {
        if (this == GameScreen.playerUnit) {
            this.keepCompanion();
            this.keepAttacking();
        }
        if (this.mover == null) {
            return;
        }
        if (this.pendingAction != -1 || this.pendingMenu != null) {
            // The player walks a path (none when he is within a tile already); others walk to
            // their goal.
            boolean arrived = this == GameScreen.playerUnit ? this.path == null
                    : distance(this.posX, this.posY, this.goalX, this.goalY) <= 8;
            if (arrived) {
                this.pendingAction = -1;
                this.pendingMenu = null;
                this.mover.finishAttack();
            }
        }
        if (this.actionTicks >= 0) {
            this.actionTicks++;
            this.mover.applyHit();
            if (Game.currentTime >= this.actionEnd) {
                this.actionTicks = -1;
            }
        }
    }

    /**
     * The player fights his target, or the foe he has picked within reach: whenever no action
     * plays or waits, no key or tap moves him and his plain attack is ready (its delay passed
     * since lastUsed), he attacks it again (walking into reach first). Without a route to it he
     * gives up the target.
     */
    private void keepAttacking() {
        Npc foe = this.target;
        Npc picked = GameScreen.selectedUnit;
        if (!isLiveFoe(foe) && isLiveFoe(picked) && GameScreen.playerUnit.isInRange(picked)) {
            // A foe picked within reach is fought at once (the attack button acts only on foes
            // out of reach, which it makes the target).
            picked.select();
            foe = picked;
        }
        if (!isLiveFoe(foe) || this.state == STATE_GONE
                || this.actionTicks >= 0 || this.pendingAction != -1 || this.pendingMenu != null
                || this.moveX != 0 || this.moveY != 0 || Hero.tapX >= 0) {
            return;
        }
        // With the auto skill on, the bar's skills go before the plain attack.
        if (Hero.autoSkill >= 0 && GameScreen.playerUnit.useAutoSkill(foe)) {
            return;
        }
        SkillDef attack = ActionBase.getSkill(0);
        if (Game.currentTime - attack.lastUsed < attack.delay) {
            return;
        }
        attack.lastUsed = Game.currentTime;
        this.lastAttack = Game.currentTime;
        this.startAttack(GameScreen.playerUnit.buildTargetList(0, foe), 0, (byte) -1);
        if (this.actionTicks < 0 && this.pendingAction == -1 && this.pendingMenu == null) {
            this.target = null;
        }
    }

    /**
     * The player's companion goes with him into a new room: a room change drops every unit but
     * the player (GameScreen.clearUnits), so a companion found dropped without having been
     * dismissed comes back at his side.
     */
    private void keepCompanion() {
        Npc pet = Hero.companion;
        if (pet == null || pet.removed || !pet.dead) {
            return;
        }
        pet.dead = false;
        pet.dying = false;
        pet.deathTicks = 0;
        pet.state = 0;
        pet.target = null;
        pet.placeAt(this.posX, this.posY);
        if (!GameScreen.units.contains(pet)) {
            GameScreen.addUnit(pet);
        }
    }

    /** A unit of the enemy side (team 0), not a map NPC, that is alive and has health to lose. */
    static boolean isLiveFoe(Npc unit) {
        return unit != null && unit.team == 0 && !(unit instanceof NpcSpawn) && !unit.dying && !unit.dead && unit.health > 0
                && unit.maxHealth > 0 && unit.state != STATE_GONE;
    }
}
