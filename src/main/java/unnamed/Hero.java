package unnamed;

/**
 * The player's character (and other players' characters): input, camera lock, auto modes.
 */
public class Hero extends Npc {

    /** Pixels the hero walks per tick, and while slowed. */
    private static final int WALK_SPEED = 3;
    private static final int SLOW_SPEED = 1;
    /** Tiles a tapped walk may take at most. */
    private static final int TAP_PATH_LIMIT = 40;
    /** Ticks the skill button stays over a foe picked out of reach (GameScreen.attackCooldown). */
    private static final int PICK_TICKS = 100;
    /** The item type of the stock items (potions) the quick slots offer. */
    private static final int STOCK_TYPE = 4;
    /** Milliseconds the auto skill waits after using a stock item, until the server's answer. */
    private static final int STOCK_DELAY = 1500;

    /** Auto skill: -1 off, 0 on, 1 on at level 1 (reset when the target changes). */
    public static int autoSkill = -1;
    /** Auto skill is switched on (the options toggle and the skill-bar popup). */
    public static boolean autoSkillOn;
    /** The hero fights on his own (the speed toggle). */
    public static boolean autoMode;
    /** May the auto mode walk back home after a fight. */
    public static boolean returnAllowed = true;
    /** The companion unit at the hero's side (the shield toggle); null when there is none. */
    public static Npc companion;
    /** The character data the character window shows; null until the server has sent it. */
    public static String character;
    /** Ticks left of the throw animation and where it plays (map pixels; -1 for none). */
    public static int throwFrames;
    public static int throwX = -1;
    public static int throwY = -1;
    /** Energy (percent of full; skills spend it) and gold the character window shows. */
    public static int energy;
    public static int gold;
    /** The skill bar in use, and the two bars of five skills (slots 1-5 and 6-10). */
    public static int barIndex;
    public static SkillDef[][] skillBars = new SkillDef[2][5];
    /** Map cell the options popup picked, applied by Layout.refresh. */
    public static CellCode pendingCell;
    /** 1 while a slot of the stock popup is selected. */
    public static int stockPicked;
    /** Count owned of each stock item. */
    public static int[] stock = new int[32];
    /** The name of each stock item kind counted in stock (same index). */
    private static String[] stockNames = new String[32];
    /** Game time (ms) the auto skill last used a stock item. */
    private static long stockUsed;
    /** The party the hero is in; null when none. */
    public static Party activeWindow;
    /** The level of each equipped skill slot (0 = not equipped). */
    public static int[] skillLevels = new int[ActionBase.SLOT_COUNT];
    /** A tapped move target (map pixels); -1 when none is pending. */
    public static int tapX = -1;
    public static int tapY = -1;

    /** Rank on the score table; 0 unranked, -1 hidden. */
    public int ranking;
    /** Language code sent to the server. */
    public String language;
    /** The weapon the hero holds (null bare-handed). */
    public Item weapon;
    /** The unit the hero rides with; null on foot. */
    public Npc mount;
    /** Health fell this tick; hurtLevel says how hard (1..3) and the screen flashes. */
    public boolean hurt;
    public int hurtLevel;
    /** While set, the camera stays where it is. */
    public boolean cameraLocked;
    /** 1 once the story is over and the hero may act. */
    public int actionState;
    /** The last chat line the hero said; shown over the head. */
    public String chatText;
    private String shownChat;
    /** The five values of the character window and the stats beside them. */
    public String[] labels = new String[5];
    public Stat[] stats = new Stat[0];
    /** Gear worn (PopupMenu of Gear). */
    public PopupMenu equipment = new PopupMenu();
    /** Text over the hero's head in scripted scenes. */
    public String message;
    /** 2 makes the hero stand still while a scene pauses the moves; 0 walks normally. */
    public int mode;
    /** Ticks and steps of the current scripted walk. */
    public int moveTicks;
    public int moveCount;
    private int lastHealth;

    /** A hero (the player, or another player) with id and name at (x, y). */
    public Hero(int id, String name, int x, int y) {
        super();
        this.id = id;
        this.name = name;
        this.posX = x;
        this.posY = y;
        this.prevX = x;
        this.prevY = y;
        this.spawnX = x;
        this.spawnY = y;
        this.homeX = x;
        this.homeY = y;
        this.goalX = x;
        this.goalY = y;
        this.type = TYPE_HUMAN;
        this.team = 1;
        this.spriteId = 0;
        this.rowsPerSheet = 5;
        this.depthOffset = 2;
        this.language = "en";
    }

    /**
     * Draws the shadow, the current frame of the hero's sheet, a red "!" over the player while
     * a monster has just reached him (Config.alertTicks), and the status marks.
     */
    public void draw(Graphics g) {
        this.drawShadow(g, this.posX, this.posY);
        this.drawSheetCell(g, this.posX, this.posY - this.elevation, this.moveState, this.direction, this.frame);
        if (Config.alertTicks > 0 && this == GameScreen.playerUnit) {
            FontLib.warnFont.drawString(g, "!", this.posX, this.posY - this.headHeight() - this.elevation - 22, 2);
        }
        super.draw(g);
    }

    /** Draws the hero standing, facing the given direction, at (x, y) (the character window). */
    public final void drawAt(Graphics g, int x, int y, int direction) {
        this.drawSheetCell(g, x, y, 0, direction, 0);
    }

    /**
     * Draws one cell of the hero's sheet, a column of rowsPerSheet rows, feet at (x, y);
     * direction 3 mirrors the left frames.
     */
    private void drawSheetCell(Graphics g, int x, int y, int state, int direction, int frame) {
        SpriteRef ref = ItemLoader.load((short) this.spriteId);
        if (ref.image == null || ref.image.image == null) {
            return;
        }
        if (this.frameWidth < 0) {
            this.frameWidth = ref.image.getWidth();
            this.frameHeight = ref.image.getHeight() / this.rowsPerSheet;
        }
        byte[][][] table = this.frameTable;
        int s = state > table.length - 1 ? 0 : state;
        byte[] list = table[s][direction > 2 ? 2 : direction];
        int cell = list[frame > list.length - 1 ? 0 : frame];
        g.drawRegion(ref.image, 0, cell * this.frameHeight, this.frameWidth, this.frameHeight,
                direction > 2 ? 2 : 0, x, y, 33);
    }

    /**
     * Reads the keys and taps for the player's hero: 2/4/6/8 walk, 5 uses the selected unit
     * (talks to an NPC in range, or presses the skill button shown over a foe picked out of reach),
     * 0 selects the next unit on screen; on a touch screen the pad
     * drawn above the soft keys does the same (held for walking), and online a tap on the attack
     * control above it presses the attack button, and a tap on the skill button presses it. A tap
     * no control took selects the unit under it or walks there. Nothing moves while a scene pauses the moves,
     * a walk along a path runs (a tapped walk gives way to the keys and to a new tap), a menu is
     * open, or the hero is dead or disabled.
     */
    public final void processInput() {
        if (this != GameScreen.playerUnit) {
            return;
        }
        this.moveX = 0;
        this.moveY = 0;
        if (Unit.pauseMoves || Game.menu.visible || this.state == STATE_GONE
                || this.disabled || (this.path != null && tapX < 0)) {
            return;
        }
        int speed = this.slowed ? SLOW_SPEED : WALK_SPEED;
        int pad = padKey();
        int held = Game.pointerPressed ? pad : 0;
        boolean tapped = Game.handled && Game.pointerReleased && Game.topLayer() == null;
        if (Game.keysHeld[2] || held == 2) {
            this.moveY = -speed;
            this.direction = 1;
        } else if (Game.keysHeld[8] || held == 8) {
            this.moveY = speed;
            this.direction = 0;
        } else if (Game.keysHeld[4] || held == 4) {
            this.moveX = -speed;
            this.direction = 2;
        } else if (Game.keysHeld[6] || held == 6) {
            this.moveX = speed;
            this.direction = 3;
        }
        if (this.moveX != 0 || this.moveY != 0) {
            // A key stops a tapped walk (a path with a tapped point at its end).
            if (tapX >= 0) {
                this.path = null;
                this.pathStep = 0;
            }
            tapX = -1;
            tapY = -1;
        }
        if (Game.keys[5] || tapped && pad == 5) {
            Npc sel = GameScreen.selectedUnit;
            if (sel instanceof NpcSpawn && this.isInRange(sel)) {
                Game.consumeKey(5);
                ((NpcSpawn) sel).interact();
            } else if (GameScreen.attackCooldown > 0) {
                // Fire presses the skill button shown over a foe picked out of reach.
                Game.gameScreen.skillButton.press();
            }
        }
        if (Game.keys[0]) {
            Game.consumeKey(0);
            this.selectNext();
        }
        if (tapped) {
            Game.handled = false;
            int[] attack = Dialog.anchors[0];
            if (!Game.localMode && Game.touchMode && Game.isPointerIn(attack[0] - 18, attack[1] - 18, 36, 36)) {
                Game.gameScreen.attackButton.press();
            } else if (GameScreen.attackCooldown > 0 && Game.gameScreen.skillButton.contains(Game.pointerX, Game.pointerY)) {
                Game.gameScreen.skillButton.press();
            } else if (pad == 0) {
                this.tapAt(Game.pointerX + BaseScreen.camera.x, Game.pointerY + BaseScreen.camera.y);
            }
        }
    }

    /**
     * The key of the touch pad (GameScreen.drawPad) under the pointer: 2, 4, 6 or 8 for its
     * arrows, 5 for its middle; 0 off the pad, or with no pad shown.
     */
    private static int padKey() {
        int r = (Dialog.right - Dialog.left) / 2;
        if (!Game.touchMode || !Hud.showControls || r == 0 || !Game.isPointerIn(Dialog.left, Dialog.top, 2 * r, 2 * r)) {
            return 0;
        }
        int dx = Game.pointerX - Dialog.left - r;
        int dy = Game.pointerY - Dialog.top - r;
        if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
            return 5;
        }
        return Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 4 : 6) : (dy < 0 ? 2 : 8);
    }

    /**
     * A tap on the map at (x, y) (map pixels): a unit there becomes the selection, otherwise
     * the hero walks to the point, unless it is a wall.
     */
    private void tapAt(int x, int y) {
        for (int i = GameScreen.units.size() - 1; i >= 0; i--) {
            Npc u = (Npc) GameScreen.units.get(i);
            if (u == null || u == this || u.dying || u.dead || !isVisible(u)) {
                continue;
            }
            int w = u.frameWidth > 0 ? u.frameWidth : 40;
            int top = u.posY - u.headHeight() - u.elevation;
            if (x >= u.posX - w / 2 && x <= u.posX + w / 2 && y >= top && y <= u.posY) {
                this.pick(u);
                return;
            }
        }
        if (Game.level == null || !this.isWalkable(x, y)) {
            return;
        }
        // The way round the walls, searched from the tapped tile back to the hero's (so the path
        // starts at his tile), then the last steps to the point itself; within a tile he steps
        // straight there, and with no way within TAP_PATH_LIMIT tiles he stays.
        int tile = Config.tileSize;
        short[] way = Game.gameScreen.findPath(x / tile, y / tile, this.posX / tile, this.posY / tile, TAP_PATH_LIMIT);
        if (way != null && way.length > TAP_PATH_LIMIT) {
            return;
        }
        this.path = way;
        this.pathStep = 0;
        tapX = x;
        tapY = y;
    }

    /**
     * Selects the next unit on screen after the current selection (in the units' order), so
     * key 0 steps through what can be targeted.
     */
    private void selectNext() {
        int n = GameScreen.units.size();
        int start = -1;
        for (int i = 0; i < n; i++) {
            if (GameScreen.units.get(i) == GameScreen.selectedUnit) {
                start = i;
            }
        }
        for (int k = 1; k <= n; k++) {
            Npc u = (Npc) GameScreen.units.get((start + k + n) % n);
            if (u != null && u != this && !u.dying && !u.dead && isVisible(u)) {
                this.pick(u);
                return;
            }
        }
    }

    /**
     * Picks unit (key 0 or a tap): it becomes the selection, and over a foe out of reach the
     * skill button shows for a while (GameScreen.attackCooldown), whose press makes it the target;
     * any other pick takes the button away.
     */
    private void pick(Npc unit) {
        GameScreen.selectedUnit = unit;
        if (isLiveFoe(unit) && !this.isInRange(unit)) {
            Game.gameScreen.skillButton.targetId = unit.id;
            GameScreen.attackCooldown = PICK_TICKS;
        } else {
            // The button belonged to the unit picked before.
            GameScreen.attackCooldown = 0;
        }
    }

    /**
     * Moves the hero: along the path while one is set (tile by tile), otherwise by the step the
     * keys chose, or towards a tapped point; another player's hero walks to his goal (where the
     * server placed him). Walls (tiles 1 and -1) stop him. The player's walk is sent to the
     * server. Then counts the animation, marks hurt when health fell, shows a new chat line over
     * the head and counts down the player's alert. The player's skill bars are filled from his skills on his first
     * update.
     */
    public void update() {
        if (this == GameScreen.playerUnit && skillBars[0][0] == null) {
            for (int b = 0; b < skillBars.length; b++) {
                for (int i = 0; i < skillBars[b].length; i++) {
                    skillBars[b][i] = ActionBase.getSkill(1 + b * skillBars[b].length + i);
                }
            }
        }
        if (this == GameScreen.playerUnit && autoSkill >= 0) {
            this.healFromStock();
        }
        if (this.mode == 2 && !Unit.pauseMoves) {
            this.mode = 0;
        }
        this.prevX = this.posX;
        this.prevY = this.posY;
        if (this.path != null) {
            this.walkPath();
        } else if (this == GameScreen.playerUnit && this.moveX == 0 && this.moveY == 0 && tapX >= 0 && this.mode != 2) {
            this.stepTowards(tapX, tapY, this.slowed ? SLOW_SPEED : WALK_SPEED);
            if (this.posX == tapX && this.posY == tapY) {
                tapX = -1;
                tapY = -1;
            }
        } else if (this.moveX != 0 || this.moveY != 0) {
            int nx = this.posX + this.moveX;
            int ny = this.posY + this.moveY;
            if (this.isWalkable(nx, ny)) {
                this.posX = nx;
                this.posY = ny;
            }
        } else if (this != GameScreen.playerUnit) {
            // Another player walks to where the server last placed him (UNIT_MOVE).
            this.stepTowards(this.goalX, this.goalY, this.slowed ? SLOW_SPEED : WALK_SPEED);
        }
        boolean walking = this.posX != this.prevX || this.posY != this.prevY;
        if (walking && this == GameScreen.playerUnit && Network.getInstance().connected) {
            // The server passes the walk on to the others on the map.
            Network.getInstance().move(this.posX, this.posY);
        }
        if (this.state != STATE_GONE && this.moveState < 2) {
            this.moveState = walking ? 1 : 0;
        }
        if (walking) {
            this.moveTicks++;
            // The guide's silent steps (1, 2) and (1, 5) wait for the player to walk on.
            QuestProgress guide = GameScreen.dialogState;
            if (this == GameScreen.playerUnit && (guide.isAt(1, 2) || guide.isAt(1, 5))) {
                guide.step++;
                guide.advanceState();
            }
        }
        this.updateAnimation();
        this.hurt = this.health < this.lastHealth;
        if (this.hurt) {
            int lost = this.lastHealth - this.health;
            this.hurtLevel = this.maxHealth <= 0 ? 1 : lost * 10 > this.maxHealth ? 3 : lost * 20 > this.maxHealth ? 2 : 1;
            // With the Vibration switch on, the phone shakes with the blow: longer the harder.
            if (this == GameScreen.playerUnit && GameScreen.vibration && com.silverknight.TemMidlet.instance != null) {
                javax.microedition.lcdui.Display.getDisplay(com.silverknight.TemMidlet.instance).vibrate(100 * this.hurtLevel);
            }
        }
        this.lastHealth = this.health;
        if (this.health <= 0 && this.maxHealth > 0) {
            this.state = STATE_GONE;
            this.moveState = 4;
        } else if (this.state == STATE_GONE && this.health > 0) {
            this.state = 0;
            this.moveState = 0;
        }
        String say = this.message != null ? this.message : this.chatText;
        if (say != null && say.length() > 0 && !say.equals(this.shownChat)) {
            this.label = new Notice(say, this.posX, this.posY - this.headHeight() - 12, 0);
        }
        this.shownChat = say;
        if (Config.alertTicks > 0 && this == GameScreen.playerUnit) {
            Config.alertTicks--;
        }
        if (throwFrames > 0 && this == GameScreen.playerUnit) {
            throwX = this.target != null ? this.target.posX : throwX;
            throwY = this.target != null ? this.target.posY - this.target.headHeight() / 2 : throwY;
        }
        super.update();
    }

    /** Walks the path one tile centre after the other; at the end the path is dropped. */
    private void walkPath() {
        if (this.pathStep > this.path.length - 1) {
            this.clearPath();
            return;
        }
        int tile = this.path[this.pathStep];
        int tx = ((tile >> 8) & 0xFF) * Config.tileSize + Config.tileSize / 2;
        int ty = (tile & 0xFF) * Config.tileSize + Config.tileSize / 2;
        this.stepTowards(tx, ty, this.slowed ? SLOW_SPEED : WALK_SPEED);
        if (this.posX == tx && this.posY == ty) {
            this.pathStep++;
            this.moveCount++;
            if (this.pathStep > this.path.length - 1) {
                this.clearPath();
            }
        }
    }

    /** One step of at most speed pixels towards (x, y), x first, turning to face the way. */
    private void stepTowards(int x, int y, int speed) {
        int dx = x - this.posX;
        int dy = y - this.posY;
        if (dx != 0) {
            int step = dx > speed ? speed : dx < -speed ? -speed : dx;
            this.posX += step;
            this.direction = step < 0 ? 2 : 3;
        } else if (dy != 0) {
            int step = dy > speed ? speed : dy < -speed ? -speed : dy;
            this.posY += step;
            this.direction = step < 0 ? 1 : 0;
        }
    }

    /** The ground at (x, y) can be walked on: on the map and not a wall (1 or -1). */
    private boolean isWalkable(int x, int y) {
        if (Game.level == null) {
            return true;
        }
        int tile = Game.level.tileAt(x, y);
        return tile != 1 && tile != -1;
    }

    /** Stops the current walk: no path, no step, standing. */
    public final void clearPath() {
        this.path = null;
        this.pathStep = 0;
        this.moveX = 0;
        this.moveY = 0;
        if (this.moveState == 1) {
            this.moveState = 0;
        }
    }

    /**
     * Whether unit stands within reach of the hero's plain attack (skill slot 0's approach
     * distance) plus the unit's radius.
     */
    public final boolean isInRange(Npc unit) {
        return distance(this.posX, this.posY, unit.posX, unit.posY) <= ActionBase.getSkill(0).reach + unit.radius;
    }

    /**
     * The player picked a new target: any walk stops, the hero turns to it, and the server
     * hears of a player target by name.
     */
    public final void onTargetChanged() {
        this.clearPath();
        tapX = -1;
        tapY = -1;
        Npc t = this.target;
        if (t == null) {
            return;
        }
        this.faceTowards(t.posX, t.posY);
        if (t.isHuman() && !Game.localMode) {
            Network.getInstance().sendTarget((byte) 0, t.name);
        }
    }

    /** Auto skill back to plain on (level 1 ends with a new target). */
    public static void resetAutoSkill() {
        autoSkill = 0;
        autoSkillOn = true;
    }

    /**
     * The skill slot (1..10) of the first skill of the bar in use that hits foes (kind 0) and is
     * ready (its delay passed since lastUsed); -1 when none is.
     */
    public static int readySkill() {
        SkillDef[] bar = skillBars[barIndex];
        for (int i = 0; i < bar.length; i++) {
            if (bar[i] != null && bar[i].kind == 0 && Game.currentTime - bar[i].lastUsed >= bar[i].delay) {
                return 1 + barIndex * bar.length + i;
            }
        }
        return -1;
    }

    /**
     * Uses the skill of slot on foe: the hero walks into the skill's reach and casts it, which
     * sends it to the server (attack index: the bar it sits on). False with no skill (-1).
     */
    public final boolean useSkill(int slot, Npc foe) {
        if (slot < 0 || foe == null) {
            return false;
        }
        ActionBase.getSkill(slot).lastUsed = Game.currentTime;
        this.startAttack(this.buildTargetList(slot, foe), slot, (byte) barIndex);
        return true;
    }

    /**
     * The auto skill's turn in a fight: while the hero's energy is at the "Energy at" percent
     * (PopupScreen.percents[1]) or above, the next ready skill of the bar goes at foe, and the auto
     * skill stays on this foe (level 1) until a new target is picked. True when a skill went.
     */
    public final boolean useAutoSkill(Npc foe) {
        if (energy < PopupScreen.percents[1] || !this.useSkill(readySkill(), foe)) {
            return false;
        }
        autoSkill = 1;
        return true;
    }

    /**
     * The auto skill heals: below the "Heal below" percent of health (PopupScreen.percents[0]) the
     * hero uses a stock item of a kind picked in the quick slots (stockPicked) that he still has;
     * the server heals him and reports his health.
     */
    private void healFromStock() {
        // A fallen hero uses nothing until he stands up.
        if (stockPicked != 1 || this.maxHealth <= 0 || this.health <= 0 || this.health * 100 >= PopupScreen.percents[0] * this.maxHealth
                || Game.currentTime - stockUsed < STOCK_DELAY || PopupScreen.shopSlots == null) {
            return;
        }
        for (int n = 0; n < PopupScreen.shopSlots.length; n++) {
            int k = PopupScreen.shopSlots[n][0];
            if (PopupScreen.shopSlots[n][1] == 1 && stock[k] > 0) {
                for (int i = 0; i < Item.inventory.size(); i++) {
                    Item item = (Item) Item.inventory.get(i);
                    if (item != null && item.type == STOCK_TYPE && stockNames[k].equals(item.name)) {
                        stockUsed = Game.currentTime;
                        stock[k]--;
                        Item.inventory.removeAt(i);
                        Network.getInstance().useItem((short) item.id);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Fills the quick slots from the stock items the player carries: stock counts each kind (by
     * name), and PopupScreen.shopSlots gets a row per kind (stock index, picked, icon key in
     * OptionIcons.cache); a kind picked before stays picked. Returns the number of kinds.
     */
    public static int fillStock() {
        String[] before = stockNames;
        int[][] picked = PopupScreen.shopSlots;
        stockNames = new String[stock.length];
        stock = new int[stock.length];
        OptionIcons.cache.clear();
        int kinds = 0;
        for (int i = 0; i < Item.inventory.size(); i++) {
            Item item = (Item) Item.inventory.get(i);
            if (item == null || item.type != STOCK_TYPE) {
                continue;
            }
            int k = 0;
            while (k < kinds && !stockNames[k].equals(item.name)) {
                k++;
            }
            if (k == kinds && kinds < stock.length) {
                stockNames[kinds++] = item.name;
                OptionIcons.cache.add(new ShopIcon((short) item.id));
            }
            if (k < stock.length) {
                stock[k]++;
            }
        }
        int[][] slots = new int[kinds][];
        stockPicked = 0;
        for (int k = 0; k < kinds; k++) {
            int on = 0;
            for (int n = 0; picked != null && n < picked.length; n++) {
                if (picked[n][1] == 1 && stockNames[k].equals(before[picked[n][0]])) {
                    on = 1;
                    stockPicked = 1;
                }
            }
            slots[k] = new int[] {k, on, k};
        }
        PopupScreen.shopSlots = slots;
        PopupScreen.optionCount = (byte) kinds;
        return kinds;
    }

    /**
     * The targets of a skill from the given slot aimed at target: the target, and when the
     * skill's level has power and the target stands in a crowd, every unit of its team within
     * 20 pixels on both axes.
     */
    public final PopupMenu buildTargetList(int slot, Npc target) {
        PopupMenu list = new PopupMenu();
        if (target == null) {
            return list;
        }
        list.add(new ItemSlot((short) target.id, target.team));
        SkillDef skill = ActionBase.getSkill(slot);
        int lv = skillLevels[slot] < skill.levels.length ? skillLevels[slot] : 0;
        if (target.crowded && skill.levels[lv].power > 0) {
            for (int i = 0; i < GameScreen.units.size(); i++) {
                Npc u = (Npc) GameScreen.units.get(i);
                if (u != null && u != target && u.team == target.team && !u.dying && !u.dead
                        && MathUtil.abs(u.posX - target.posX) <= 20 && MathUtil.abs(u.posY - target.posY) <= 20) {
                    list.add(new ItemSlot((short) u.id, u.team));
                }
            }
        }
        return list;
    }

    /**
     * The hero used the action from slot: he plays the action row, and with a weapon the
     * throw animation starts at the target.
     */
    public final void onSkillUsed(int actionId, int slot) {
        this.moveState = 2;
        this.frame = 0;
        this.clearPath();
        if (this.weapon != null && this.target != null) {
            throwFrames = 8;
            throwX = this.target.posX;
            throwY = this.target.posY - this.target.headHeight() / 2;
        }
    }

    /** Recounts the character window's values from the worn gear's bonuses. */
    public final void refresh() {
        for (int i = 0; i < this.labels.length; i++) {
            int sum = 0;
            for (int k = 0; k < this.equipment.size(); k++) {
                Gear gear = (Gear) this.equipment.get(k);
                if (gear != null && gear.bonuses != null) {
                    for (int b = 0; b < gear.bonuses.length; b++) {
                        if (gear.bonuses[b] != null && gear.bonuses[b].type == i) {
                            sum += gear.bonuses[b].value;
                        }
                    }
                }
            }
            this.labels[i] = String.valueOf(sum);
        }
    }

    /** Forgets the session's state after a new login: walk, target, statuses, throws. */
    public final void clearState() {
        this.clearPath();
        this.target = null;
        this.state = 0;
        this.dying = false;
        this.dead = false;
        this.deathTicks = 0;
        this.disabled = false;
        this.silenced = false;
        this.powerless = false;
        this.slowed = false;
        this.marked = false;
        this.doomed = false;
        this.exorcised = false;
        this.chatText = null;
        this.message = null;
        this.mode = 0;
        this.label = null;
        GameScreen.selectedUnit = null;
        throwFrames = 0;
        tapX = -1;
        tapY = -1;
        activeWindow = null;
    }

    /** The hero leaves the game (disconnect): he is dropped from the map with his party. */
    public final void dispose() {
        this.clearState();
        this.dead = true;
        companion = null;
        character = null;
    }

    /** Lets go of held keys when a popup opens, so the hero does not walk on beneath it. */
    public final void release() {
        this.moveX = 0;
        this.moveY = 0;
        if (this.moveState == 1) {
            this.moveState = 0;
        }
        for (int i = 0; i < Game.keysHeld.length; i++) {
            Game.keysHeld[i] = false;
        }
    }
}
