package unnamed;

/**
 * The world screen's heads-up display (GameScreen.mapLayer): the top bar, the player's health bar,
 * status letters and name, the level timer, the pause button and the message badge, notices,
 * tooltips and the debug line; and, on the ground, the player's walk goal and the map marks.
 * It also answers what kind of level is running (coop, arena, timed).
 */
public final class Hud {

    /** Effect id of the thrown-weapon animation. */
    private static final int THROW_EFFECT = 40;
    /** Height of the top bar and the bottom bar. */
    private static final int BAR_HEIGHT = 14;

    /** The spinning weapon drawn while the hero throws. */
    public static AnimatedIcon throwAnim = new AnimatedIcon(THROW_EFFECT);
    /** Whether the extra detail (the player's tile on the top bar) shows. */
    public static boolean extraEnabled;
    /** Whether the on-screen controls are drawn (off during scripted scenes). */
    public static boolean showControls = true;
    /** 1 shows the debug line. */
    public static int debugLevel;
    /** Unread messages, and where their badge sits (set by layoutButtons). */
    public static int badgeCount;
    public static int badgeX;
    public static int badgeY;

    private static int ticks;

    /** A popup opened from the HUD, or null. */
    public PopupScreen activePopup;

    public static boolean isMenuOpen() {
        return GameScreen.mapLayer.activePopup != null;
    }

    public static boolean isCoopMode() {
        return Game.level != null && Game.level.type == Level.COOP;
    }

    public static boolean isArenaLevel(int type) {
        return type == Level.ARENA;
    }

    /**
     * Arenas and timed levels run against the clock.
     */
    public static boolean isTimedLevel(int type) {
        return type == Level.TIMED || type == Level.ARENA;
    }

    /**
     * True when the map mapId is the one shown, in normal play with the HUD up.
     */
    public static boolean isVisible(int mapId) {
        return Game.level != null && Game.level.mapId == mapId && Game.level.mode == 0
                && !GameScreen.hudHidden;
    }

    public static void tick() {
        ticks++;
    }

    /**
     * Makes the pause button the world screen's right soft key (bottom right; the right soft key
     * or a tap presses it) and puts the message badge left of it.
     */
    public final void layoutButtons() {
        GameScreen screen = Game.gameScreen;
        Button pause = screen.pauseButton;
        screen.altFocus = pause;
        pause.layout();
        pause.setPosition(Game.screenWidth - pause.width / 2 - 1, Game.screenHeight - pause.height / 2 - 1);
        badgeX = pause.x - pause.width / 2 - 26;
        badgeY = pause.y - 8;
    }

    /**
     * The soft-key buttons of the world screen: the pause button and, online, the attack button.
     */
    public final void drawButtons(Graphics g) {
        GameScreen screen = Game.gameScreen;
        if (screen.altFocus != screen.pauseButton) {
            layoutButtons();
        }
        screen.pauseButton.draw(g, screen.pauseButton.x, screen.pauseButton.y);
        if (screen.focused != null && (screen.focused.x != 0 || screen.focused.y != 0)) {
            screen.focused.draw(g, screen.focused.x, screen.focused.y);
        }
    }

    /**
     * World layer: the map marks as small rings and the player's walk goal as a cross.
     */
    public final void drawGround(Graphics g) {
        g.setColor(0xFFD000);
        for (int i = 0; i < Level.markers.size(); i++) {
            Marker m = (Marker) Level.markers.get(i);
            g.g.drawArc(m.x - 6, m.y - 3, 12, 6, 0, 360);
        }
        Hero hero = GameScreen.playerUnit;
        if (hero != null && hero.moveState != 0 && (hero.goalX != hero.posX || hero.goalY != hero.posY)) {
            g.setColor(0xFFFFFF);
            g.drawLine(hero.goalX - 4, hero.goalY - 2, hero.goalX + 4, hero.goalY + 2);
            g.drawLine(hero.goalX - 4, hero.goalY + 2, hero.goalX + 4, hero.goalY - 2);
        }
    }

    /**
     * The top bar with the map's name; in local mode it stops where the radar begins.
     */
    public final void drawTopBar(Graphics g, int width) {
        if (Game.localMode && Game.radar != null) {
            width -= Game.radar.columns * Level.cellSize;
        }
        g.setColor(0x202018);
        g.fillRect(0, 0, width, BAR_HEIGHT);
        g.setColor(0x80704A);
        g.drawLine(0, BAR_HEIGHT, width, BAR_HEIGHT);
        FontLib.small.drawString(g, mapName(), width - 4, 1, 1);
        if (extraEnabled) {
            Hero hero = GameScreen.playerUnit;
            FontLib.small.drawString(g, (hero.posX / Config.tileSize) + "," + (hero.posY / Config.tileSize), 70, 1, 0);
        }
    }

    private static String mapName() {
        int id = Game.level != null ? Game.level.mapId : 0;
        if (MapInfo.mapNames != null && id >= 0 && id < MapInfo.mapNames.length) {
            return MapInfo.mapNames[id];
        }
        return Assets.mapText + " " + id;
    }

    /**
     * The player's health bar at the top left, y pixels down.
     */
    public final void drawBar(Graphics g, int y) {
        Hero hero = GameScreen.playerUnit;
        int w = 60;
        g.setColor(0x000000);
        g.fillRect(2, y + 2, w + 2, 6);
        int fill = hero.maxHealth > 0 ? w * Math.max(0, hero.health) / hero.maxHealth : w;
        g.setColor(fill * 3 < w ? 0xE03020 : 0x30C040);
        g.fillRect(3, y + 3, fill, 4);
    }

    /**
     * One letter per status on the player: Silenced, Powerless, Doomed, eXorcised, Disabled,
     * sLowed, Marked.
     */
    public final void drawStatusBar(Graphics g, int x, int y) {
        Hero hero = GameScreen.playerUnit;
        StringBuffer s = new StringBuffer();
        if (hero.silenced) s.append('S');
        if (hero.powerless) s.append('P');
        if (hero.doomed) s.append('D');
        if (hero.exorcised) s.append('X');
        if (hero.disabled) s.append('!');
        if (hero.slowed) s.append('L');
        if (hero.marked) s.append('M');
        if (s.length() > 0) {
            FontLib.warnFont.drawString(g, s.toString(), x, y + 1, 0);
        }
    }

    /**
     * The player's name at (x, y) under the health bar; full adds the level.
     */
    public static void drawInfo(Graphics g, int x, int y, boolean full, FontLib font) {
        Hero hero = GameScreen.playerUnit;
        String text = hero.name != null ? hero.name : "";
        if (full) {
            text = text + " " + Assets.levelText + " " + hero.level;
        }
        font.drawString(g, text, x + 2, y + 9, 0);
    }

    /**
     * The time left of a timed level, left of the radar (the origin is the radar's corner).
     */
    public static void drawTimer(Graphics g) {
        if (Game.level == null || Game.level.timeLimit <= 0) {
            return;
        }
        long left = Game.level.timeLimit - (Game.currentTime - GameScreen.startTime) / 1000L;
        String text = Config.formatTime(left < 0L ? 0L : left);
        (left <= 10L ? FontLib.warnFont : FontLib.medium).drawString(g, text, -4, 2, 1);
    }

    /**
     * A red frame round the screen, thicker for a harder hit (level 1..3).
     */
    public static void drawHurtEffect(Graphics g, int level) {
        int t = Math.max(1, Math.min(3, level)) * 2;
        g.setColor(0xC00000);
        g.fillRect(0, 0, Game.screenWidth, t);
        g.fillRect(0, Game.screenHeight - t, Game.screenWidth, t);
        g.fillRect(0, 0, t, Game.screenHeight);
        g.fillRect(Game.screenWidth - t, 0, t, Game.screenHeight);
    }

    /**
     * A blinking "!" under the player's name while the quest panel is folded away.
     */
    public static void drawQuestIcon(Graphics g) {
        if (GameScreen.dialogState.stage >= 0 && GameScreen.questPanelHidden && ticks % 10 < 7) {
            g.setColor(0xFFD000);
            g.fillRect(2, 26, 12, 14);
            FontLib.title.drawString(g, "!", 8, 27, 2);
        }
    }

    /**
     * The attack slot at the bottom centre, shaded while the attack cools down.
     */
    public static void drawActionBar(Graphics g) {
        int x = Game.screenWidth / 2 - 12;
        int y = Game.screenHeight - 26;
        g.setColor(0x202018);
        g.fillRect(x, y, 24, 24);
        g.setColor(0xC0A060);
        g.drawRect(x, y, 24, 24);
        if (GameScreen.attackCooldown > 0) {
            g.dim(x + 1, y + 1, 23, 23);
            FontLib.small.drawString(g, "" + GameScreen.attackCooldown, x + 12, y + 6, 2);
        }
    }

    /**
     * What the player last said, at the bottom left.
     */
    public static void drawChat(Graphics g) {
        String said = GameScreen.playerUnit.chatText;
        if (said != null && said.length() > 0) {
            FontLib.body.drawString(g, said, 4, Game.screenHeight - 16, 0);
        }
    }

    /**
     * The current tip, centred under the top bar.
     */
    public static void drawNotifications(Graphics g) {
        String tip = Tips.current();
        if (tip != null) {
            int w = FontLib.body.measure(tip) + 8;
            g.dim(Game.screenWidth / 2 - w / 2, BAR_HEIGHT + 28, w, 14);
            FontLib.body.drawString(g, tip, Game.screenWidth / 2, BAR_HEIGHT + 29, 2);
        }
    }

    /**
     * The caption of the focused control above it.
     */
    public static void drawTooltips(Graphics g) {
        GameScreen screen = Game.gameScreen;
        if (screen == null || screen.focused == null) {
            return;
        }
        Button b = screen.focused;
        if (b.text == null || b.x == 0 && b.y == 0) {
            return;
        }
        int w = FontLib.small.measure(b.text) + 6;
        int y = b.y - b.height / 2 - 14;
        g.dim(b.x - w / 2, y, w, 13);
        FontLib.small.drawString(g, b.text, b.x, y, 2);
    }

    /**
     * Units, effects and the camera position at the bottom left.
     */
    public static void drawDebug(Graphics g) {
        FontLib.small.drawString(g, "u" + GameScreen.units.size() + " e" + GameScreen.effectList.size()
                + " c" + BaseScreen.camera.x + "," + BaseScreen.camera.y, 2, Game.screenHeight - 28, 0);
    }

    /**
     * The map popup's title: the map's name at the top.
     */
    public final void drawOverlay(Graphics g) {
        String name = mapName();
        int w = FontLib.title.measure(name) + 10;
        g.dim(Game.screenWidth / 2 - w / 2, 2, w, 14);
        FontLib.title.drawString(g, name, Game.screenWidth / 2, 3, 2);
    }

    /**
     * The bottom bar: the player's tile, and the close hint.
     */
    public final void drawBottom(Graphics g, int width) {
        g.setColor(0x202018);
        g.fillRect(0, Game.screenHeight - BAR_HEIGHT, width, BAR_HEIGHT);
        Hero hero = GameScreen.playerUnit;
        FontLib.small.drawString(g, (hero.posX / Config.tileSize) + "," + (hero.posY / Config.tileSize), 4,
                Game.screenHeight - BAR_HEIGHT + 1, 0);
        FontLib.small.drawString(g, Assets.closeText, width - 4, Game.screenHeight - BAR_HEIGHT + 1, 1);
    }
}
