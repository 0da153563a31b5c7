package unnamed;

/**
 * A skill action running on the map, and the effect sheet table.
 *
 * An action is one of three: a cast (action type, the caster's slot, the targets as
 * slots carrying the amount in pixelX) that plays the type's animation on every target and shows
 * the amounts when it lands; a status put on one unit (silenced, powerless, doomed, exorcised or
 * disabled) for its duration; or a lobbed shot from one point to another.
 *
 * table holds one row {frame width, frame height, frame count} per effect id, read from
 * /eff/table.txt (one row per line, the line number is the id).
 */
public final class Tables extends Effect {

    /** {w, h, count} per effect id. */
    public static int[][] table = loadTable();

    /** Effects of other players counted while the clock is paused in an arena. */
    public static int remoteEffects;

    /** Ticks each animation frame shows. */
    private static final int FRAME_TICKS = 2;
    /** Ticks a lobbed shot flies. */
    private static final int LOB_TICKS = 12;
    /** Height of a lobbed shot's arc, in pixels. */
    private static final int LOB_HEIGHT = 40;

    private static final byte CAST = 0;
    private static final byte STATUS = 1;
    private static final byte LOB = 2;

    private byte kind;
    private ItemSlot casterSlot;
    private PopupMenu targets;
    private AnimatedIcon icon;
    private int landTick;
    private boolean landed;
    private long endTime;

    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private byte side;

    /**
     * A cast of action type by the unit casterSlot.itemId. One target makes it a targeted action.
     * linger is how many ticks it stays after landing.
     */
    public Tables(int type, ItemSlot casterSlot, PopupMenu targets, int linger) {
        this.kind = CAST;
        this.type = type;
        this.casterSlot = casterSlot;
        this.targets = new PopupMenu();
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i) != null) {
                this.targets.add(targets.get(i));
            }
        }
        this.icon = type >= 0 && type < table.length ? new AnimatedIcon(type) : null;
        this.landTick = icon != null ? Math.max(1, icon.count) * FRAME_TICKS : FRAME_TICKS;
        setDuration((short) (landTick + Math.max(0, linger)));
        if (this.targets.size() == 1) {
            this.targetId = ((ItemSlot) this.targets.get(0)).itemId;
        }
        Npc caster = Npc.find(casterSlot.itemId, casterSlot.slot);
        if (caster != null) {
            x = caster.posX;
            y = caster.posY;
        }
    }

    /**
     * A shot lobbed from (x, y) to (targetX, targetY); side 0 is thrown from the left, 1 from the
     * right.
     */
    public Tables(int x, int y, int targetX, int targetY, byte side) {
        this.kind = LOB;
        this.x = x;
        this.y = y;
        this.startX = x;
        this.startY = y;
        this.endX = targetX;
        this.endY = targetY;
        this.side = side;
        setDuration((short) LOB_TICKS);
    }

    /**
     * Status key (101 silenced, 102 powerless, 103 exorcised, 107 doomed, any other disabled) on
     * the unit creatureID of team, for value ticks; the unit's blocked action and its type are
     * recorded on it.
     */
    public Tables(int key, int actionType, int type, int value, short creatureID, byte team) {
        this.kind = STATUS;
        this.type = key;
        this.targetId = creatureID;
        this.target = Npc.find(creatureID, team);
        if (this.target == null) {
            this.target = GameScreen.findById(creatureID);
        }
        setDuration((short) value);
        if (target != null) {
            target.disabledAction = actionType;
            target.disabledType = type;
            setFlag(true);
        }
    }

    /**
     * Sets the status's time: unit 0 counts ticks, unit 1 seconds on the game clock.
     */
    public final void setTimer(short time, byte unit) {
        if (unit == 1) {
            endTime = Game.currentTime + time * 1000L;
            duration = 0;
        } else {
            setDuration(time);
        }
    }

    /**
     * The action types sent as one entry per target.
     */
    public static boolean isPerTarget(int type) {
        return type == 49 || type == 51 || type == 54 || type == 55 || type == 62;
    }

    private void setFlag(boolean on) {
        if (type == 101) {
            target.silenced = on;
        } else if (type == 102) {
            target.powerless = on;
        } else if (type == 107) {
            target.doomed = on;
        } else if (type == 103) {
            target.exorcised = on;
        } else {
            target.disabled = on;
        }
    }

    public final void update() {
        boolean over = age();
        if (endTime > 0L && Game.currentTime >= endTime) {
            over = true;
        }
        if (kind == LOB) {
            x = startX + (endX - startX) * ticks / LOB_TICKS;
            y = startY + (endY - startY) * ticks / LOB_TICKS;
        } else if (kind == CAST && !landed && ticks >= landTick) {
            landed = true;
            land();
        }
        if (over) {
            if (kind == STATUS && target != null) {
                setFlag(false);
            }
            done = true;
        }
    }

    /**
     * Shows every target's amount: a positive amount is a loss (red "-N"), a negative one a gain
     * (green "+N").
     */
    private void land() {
        for (int i = 0; i < targets.size(); i++) {
            ItemSlot slot = (ItemSlot) targets.get(i);
            Npc unit = Npc.find(slot.itemId, slot.slot);
            if (unit == null || slot.pixelX == 0) {
                continue;
            }
            int top = unit.posY - unit.headHeight() - unit.elevation;
            if (slot.pixelX > 0) {
                GameScreen.showNotice("-" + slot.pixelX, unit.posX, top, 2, casterSlot.itemId);
            } else {
                GameScreen.showNotice("+" + -slot.pixelX, unit.posX, top, 0, casterSlot.itemId);
            }
        }
    }

    public final void draw(Graphics g) {
        if (kind == LOB) {
            // A parabola over the straight line: highest halfway.
            int t = ticks * 2 - LOB_TICKS;
            int lift = LOB_HEIGHT - LOB_HEIGHT * t * t / (LOB_TICKS * LOB_TICKS);
            g.setColor(0x202020);
            g.fillArc(x - 3, y - 2, 6, 4, 0, 360);
            g.setColor(side == 0 ? 0xE0A040 : 0x40A0E0);
            g.fillArc(x - 4, y - lift - 4, 8, 8, 0, 360);
            return;
        }
        if (kind == STATUS) {
            if (target != null && !target.dead) {
                int top = target.posY - target.headHeight() - target.elevation - 6;
                g.setColor(Game.frameCount % 10 < 5 ? 0xFFFF00 : 0xFF8000);
                g.drawRect(target.posX - 3, top - 3, 6, 6);
            }
            return;
        }
        if (icon == null || landed) {
            return;
        }
        int count = Math.max(1, icon.count);
        int frame = ticks / FRAME_TICKS % count;
        if (targets.size() == 0) {
            icon.drawFrameAt(frame, x, y, 0, 3, g);
        }
        for (int i = 0; i < targets.size(); i++) {
            ItemSlot slot = (ItemSlot) targets.get(i);
            Npc unit = Npc.find(slot.itemId, slot.slot);
            if (unit != null) {
                icon.drawFrameAt(frame, unit.posX, unit.posY - unit.elevation, 0, 3, g);
            }
        }
    }

    /**
     * Reads /eff/table.txt: "w h count" per line, the line number being the effect id. Lines
     * starting with '#' are comments and do not count.
     */
    private static int[][] loadTable() {
        int[][] rows = new int[256][3];
        try {
            String[] lines = Resources.readLines("/eff/table.txt");
            for (int id = 0; lines != null && id < lines.length && id < rows.length; id++) {
                rows[id] = Resources.numbers(lines[id], 3);
            }
        } catch (Exception e) {
            return rows;
        }
        return rows;
    }
}
