package unnamed;

/**
 * The game's global state and frame host: screen layout, input, timing, the current screen and
 * the popup layers above it. All static.
 */
public final class Game {

    /** Key slots of {@link #keys}: 0..9 the digit keys (2/4/5/6/8 also the arrows and fire). */
    public static final int KEY_SOFT_LEFT = 10;
    public static final int KEY_SOFT_RIGHT = 11;
    public static final int KEY_STAR = 12;
    public static final int KEY_POUND = 13;
    private static final int KEY_COUNT = 14;

    /** Screen size and centre, pixels. */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int centerX = 120;
    public static int centerY = 160;
    /** Height of the view above the soft-key strip. */
    public static int viewHeight = 300;
    /** Height of a line of body text. */
    public static int lineHeight = 15;
    /** Height of a main-menu row. */
    public static int rowHeight = 30;
    /** Inner margin of popups: the title bar height. */
    public static int margin = 20;
    /** Height of the soft-key strip along the bottom. */
    public static int footerHeight = 20;
    public static int softKeyBarHeight = 20;
    /** Size of small icons beside texts. */
    public static int iconSize = 16;
    /** A screen under 200 px high: panels shrink. */
    public static boolean compactLayout;
    /** A screen under 240 px wide. */
    public static boolean smallScreen;
    /** The phone has a touch screen: controls are drawn as buttons to tap. */
    public static boolean touchMode;
    /** On-screen buttons take the place of the soft-key strip (touch screens). */
    public static boolean touchLayout;

    /** Frames run since the start. */
    public static int frameCount;
    /** The time of this frame, ms (Clock.now() read once per frame). */
    public static long currentTime;
    /** Milliseconds a frame should take (about 15 frames a second). */
    public static final int FRAME_MS = 66;

    /** Keys pressed since the last frame, until consumed (index: KEY_* and digits). */
    public static boolean[] keys = new boolean[KEY_COUNT];
    /** Keys held down now. */
    public static boolean[] keysHeld = new boolean[KEY_COUNT];
    /** Keys let go since the last frame, until cleared. */
    public static boolean[] keyReleased = new boolean[KEY_COUNT];
    /** Pointer position: where it is, or where it last was. */
    public static int pointerX;
    public static int pointerY;
    /** The pointer is down. */
    public static boolean pointerPressed;
    /** The pointer went down since the last frame. */
    public static boolean pointerTouched;
    /** The pointer came up since the last frame, until a drag takes it. */
    public static boolean pointerReleased;
    /** A tap is waiting to be used: set when the pointer comes up, cleared once a control uses it. */
    public static boolean handled;

    /** The current screen (what the loop runs under the popup layers). */
    public static BaseScreen currentScreen;
    /** The screen a relogin or a lost connection returns to (the main menu). */
    public static BaseScreen mainScreen;
    /** The game (map) screen, made on first use (GameScreen.getInstance()). */
    public static GameScreen gameScreen;
    /** The screen shown at start, before any menu. */
    public static BaseScreen startScreen;
    /** The tutorial hint popup, lowest popup layer. */
    public static Widget popup;
    /** The popup (message, buttons) over the screen. */
    public static Widget pendingScreen;
    /** The prompt above the popup, the top layer. */
    public static Widget pendingDialog;

    /** Index of the main menu's title in TemMidlet.getText. */
    public static int menuTitleId = 0;
    /** Start the main menu with no row highlighted (touch screens). */
    public static boolean noSelection;
    /** The main-menu row last chosen. */
    public static byte selectedMenu;
    /** Carries out a main-menu choice. */
    public static MenuController menuController = new MenuController();
    /** The chosen game runs on the phone alone, without the server (a main-menu choice). */
    public static boolean localMode;
    /** Address of the server list page (ServerConfig; unused while it is disabled). */
    public static String serverUrl;
    /** Per main-menu row: 0 the row starts a local game, 1 it needs the server. */
    public static int[] lockStates = {1, 1, 0, 1, 1};

    /** Input that arrived since the last frame, waiting for it (written by the lcdui thread). */
    private static final boolean[] latchedKeys = new boolean[KEY_COUNT];
    private static final boolean[] latchedReleases = new boolean[KEY_COUNT];
    private static boolean latchedTouch;
    private static boolean latchedRelease;
    private static final Object inputLock = new Object();
    /** Key codes typed since the last frame, for the top popup's text field. */
    private static final int[] typedKeys = new int[16];
    private static int typedCount;
    /** The screen or popup taking input this frame. */
    private static Draw inputOwner;

    /** Takes the screen size (full-screen canvas) and derives the layout figures from it. */
    public static void layout(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        centerX = width / 2;
        centerY = height / 2;
        lineHeight = FontLib.body.height() + 2;
        margin = FontLib.title.height() + 8;
        footerHeight = Button.HEIGHT;
        softKeyBarHeight = Button.HEIGHT;
        viewHeight = height - softKeyBarHeight;
        compactLayout = height < 200;
        smallScreen = width < 240;
        rowHeight = compactLayout ? 22 : 30;
        // A tab has a slot column left of its contents and starts a fifth down the screen. Small
        // screens take 20 px slots, so the six slot columns of the tabs and the player card fit.
        BaseTab.slotSize = smallScreen ? 20 : 30;
        // The contents take the rest of the width: a small screen's character tab needs all of it
        // for its stat column, and the rebuild view's side slots reach 67 px either side of centre.
        BaseTab.width = Math.min(200, width - BaseTab.slotSize - BaseTab.padding * 4);
        BaseTab.height = Math.min(240, height - (height / 5 + BaseTab.slotSize) - footerHeight);
    }

    /** The key slot of an lcdui key code, or -1 for a key the game does not use. */
    public static int keyIndex(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode - '0';
        }
        if (keyCode == '*') {
            return KEY_STAR;
        }
        if (keyCode == '#') {
            return KEY_POUND;
        }
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            return KEY_SOFT_LEFT;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            return KEY_SOFT_RIGHT;
        }
        int action = 0;
        try {
            action = com.silverknight.TemMidlet.canvas == null ? 0 : com.silverknight.TemMidlet.canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case javax.microedition.lcdui.Canvas.UP:
                return 2;
            case javax.microedition.lcdui.Canvas.LEFT:
                return 4;
            case javax.microedition.lcdui.Canvas.FIRE:
                return 5;
            case javax.microedition.lcdui.Canvas.RIGHT:
                return 6;
            case javax.microedition.lcdui.Canvas.DOWN:
                return 8;
            default:
                return -1;
        }
    }

    /** A key went down (lcdui thread): it counts for the next frame. */
    public static void keyDown(int keyCode) {
        int key = keyIndex(keyCode);
        synchronized (inputLock) {
            if (typedCount < typedKeys.length) {
                typedKeys[typedCount++] = keyCode;
            }
            if (key >= 0) {
                latchedKeys[key] = true;
                keysHeld[key] = true;
            }
        }
    }

    /** A key came up (lcdui thread). */
    public static void keyUp(int keyCode) {
        int key = keyIndex(keyCode);
        if (key < 0) {
            return;
        }
        synchronized (inputLock) {
            latchedReleases[key] = true;
            keysHeld[key] = false;
        }
    }

    /** The pointer went down at (x, y) (lcdui thread). */
    public static void pointerDown(int x, int y) {
        synchronized (inputLock) {
            pointerX = x;
            pointerY = y;
            pointerPressed = true;
            latchedTouch = true;
        }
    }

    /** The pointer moved while down (lcdui thread); the open tab follows drags. */
    public static void pointerMoved(int x, int y) {
        synchronized (inputLock) {
            pointerX = x;
            pointerY = y;
        }
        BaseTab tab = BaseTab.current();
        if (tab != null) {
            tab.pointerMoved(x, y);
        }
    }

    /** The pointer came up at (x, y) (lcdui thread): a tap. */
    public static void pointerUp(int x, int y) {
        synchronized (inputLock) {
            pointerX = x;
            pointerY = y;
            pointerPressed = false;
            latchedRelease = true;
        }
    }

    /** Takes the key so nothing else acts on it this frame. */
    public static void consumeKey(int key) {
        keys[key] = false;
    }

    public static void clearKeyReleased(int key) {
        keyReleased[key] = false;
    }

    /** Drops this frame's keys and tap, and input still waiting for the next frame. */
    public static void resetInput() {
        synchronized (inputLock) {
            for (int i = 0; i < KEY_COUNT; i++) {
                keys[i] = false;
                keyReleased[i] = false;
                latchedKeys[i] = false;
                latchedReleases[i] = false;
            }
            pointerTouched = false;
            pointerReleased = false;
            handled = false;
            latchedTouch = false;
            latchedRelease = false;
            typedCount = 0;
        }
    }

    /** The pointer is inside the rectangle now (during a press or drag). */
    public static boolean isPointerIn(int x, int y, int width, int height) {
        return pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height;
    }

    /** A tap landed in the rectangle and has not been used yet. */
    public static boolean hit(int x, int y, int width, int height) {
        return handled && isPointerIn(x, y, width, height);
    }

    /** Translation back to 0,0 and the clip to the whole screen. */
    public static void resetOrigin(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Darkens the whole screen behind a hint or popup (origin and clip reset first). */
    public static void drawBackdrop(Graphics g) {
        resetOrigin(g);
        g.dim(0, 0, screenWidth, screenHeight);
    }

    /** The top popup layer, or null when none is open. */
    public static Widget topLayer() {
        if (pendingDialog != null) {
            return pendingDialog;
        }
        if (pendingScreen != null) {
            return pendingScreen;
        }
        return popup;
    }

    /** Removes the tutorial hint popup. */
    public static void clearHint() {
        popup = null;
    }

    /** Closes every popup layer, the pop-up menu among them. */
    public static void closePopups() {
        popup = null;
        pendingScreen = null;
        pendingDialog = null;
        menu.visible = false;
    }

    /**
     * Where an owner-less button reports: the screen or popup taking input this frame, or outside
     * a frame the top popup, else the current screen.
     */
    public static Draw inputTarget() {
        if (inputOwner != null) {
            return inputOwner;
        }
        Widget top = topLayer();
        return top != null ? (Draw) top : currentScreen;
    }

    /** Makes the screen current; it gets onEnter. */
    public static void show(BaseScreen screen) {
        currentScreen = screen;
        if (screen != null) {
            screen.onEnter();
        }
    }

    /** Switches to a screen by its id (Config.gameScreen, Config.menuScreen). */
    public static void navigate(int screenId) {
        if (screenId == Config.gameScreen) {
            show(GameScreen.getInstance());
        } else {
            MenuCanvas menu = new MenuCanvas();
            mainScreen = menu;
            show(menu);
        }
    }

    /**
     * Runs one frame's logic: takes the input that arrived, gives it to the top layer (prompt,
     * popup, hint, else the open tab, else the screen), then updates the screen and the tab.
     */
    public static void runFrame() {
        currentTime = Clock.now();
        frameCount++;
        Receiver.applyReceived();
        int typed;
        int[] frameTyped = new int[typedKeys.length];
        synchronized (inputLock) {
            for (int i = 0; i < KEY_COUNT; i++) {
                keys[i] = latchedKeys[i];
                keyReleased[i] = latchedReleases[i];
                latchedKeys[i] = false;
                latchedReleases[i] = false;
            }
            typed = typedCount;
            System.arraycopy(typedKeys, 0, frameTyped, 0, typedCount);
            typedCount = 0;
            pointerTouched = latchedTouch;
            pointerReleased = latchedRelease;
            handled = latchedRelease;
            latchedTouch = false;
            latchedRelease = false;
        }
        Widget top = topLayer();
        BaseTab tab = BaseTab.current();
        BaseScreen screen = currentScreen;
        if (top != null) {
            inputOwner = top;
            for (int i = 0; i < typed; i++) {
                top.handleKey(frameTyped[i]);
            }
            top.update();
        } else if (tab != null) {
            inputOwner = tab;
            useTabCamera(tab);
            try {
                tab.handleKeys();
                tab.handleTouch();
            } finally {
                useTabCamera(null);
            }
        } else if (screen != null) {
            inputOwner = screen;
            screen.handleInput();
        }
        if (inputOwner != screen) {
            // A popup or tab above took this frame's input: the screen below must not act on it.
            for (int i = 0; i < KEY_COUNT; i++) {
                keys[i] = false;
            }
            handled = false;
        }
        inputOwner = null;
        if (screen != null) {
            screen.update();
        }
        tab = BaseTab.current();
        if (tab != null) {
            useTabCamera(tab);
            try {
                tab.update();
            } finally {
                useTabCamera(null);
            }
        }
        Sound.playCue();
    }

    /** The scroll of the open tab's grid or strip, and the tab it belongs to. */
    private static ScrollCamera tabCamera = new ScrollCamera();
    private static BaseTab tabCameraOwner;
    private static ScrollCamera worldCamera;

    /**
     * The tabs scroll their grids with BaseScreen.camera, which is the world's camera too: while
     * the tab runs (given) it gets a camera of its own, starting at 0, 0 for each new tab with
     * the world's bound below, which the tab's scroll bar took when it was made (RebuildScreen);
     * null gives the world its camera back.
     */
    private static void useTabCamera(BaseTab tab) {
        if (tab == null) {
            BaseScreen.camera = worldCamera;
            return;
        }
        if (tab != tabCameraOwner) {
            tabCamera = new ScrollCamera();
            tabCameraOwner = tab;
            tabCamera.maxY = BaseScreen.camera.maxY;
        }
        worldCamera = BaseScreen.camera;
        BaseScreen.camera = tabCamera;
    }

    /** Paints the frame: the screen, the open tab, then the popup layers bottom to top. */
    public static void paintFrame(Graphics g) {
        resetOrigin(g);
        if (currentScreen != null) {
            currentScreen.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        BaseTab tab = BaseTab.current();
        if (tab == tabWindow && tab != null) {
            resetOrigin(g);
            tab.paint(g);
        } else if (tab != null) {
            // The character and rebuild tabs draw only their contents: their panel goes under
            // them and their soft keys over them.
            resetOrigin(g);
            tab.paintPanel(g);
            useTabCamera(tab);
            try {
                tab.paint(g);
            } finally {
                useTabCamera(null);
            }
            resetOrigin(g);
            tab.paintButtons(g);
        }
        if (popup != null) {
            resetOrigin(g);
            popup.paint(g);
        }
        if (pendingScreen != null) {
            resetOrigin(g);
            pendingScreen.paint(g);
        }
        if (pendingDialog != null) {
            resetOrigin(g);
            pendingDialog.paint(g);
        }
    }

    /** The chat composer (MessageDialog.getInstance()). */
    public static MessageDialog textInput = new MessageDialog();
    /** The message screen (MessagePanel.instance): the chat log with a line to send. */
    public static MessagePanel messageScreen;

    /** Closes the menu opened from the HUD, so an NPC's menu can take its place. */
    public static void hideMenus() {
        if (GameScreen.mapLayer != null) {
            GameScreen.mapLayer.activePopup = null;
        }
    }

    /** The current screen forgets its picked button, so the fire key does not press it. */
    public static void clearFocus() {
        if (currentScreen != null) {
            currentScreen.activeButton = null;
        }
    }

    /** The map being played; null until the first map is entered. */
    public static Level level;
    /** The radar in the HUD's corner: 30 x 20 tiles around the player. */
    public static Radar radar = new Radar(30, 20);
    /** What is drawn behind the map (a map smaller than the screen shows it); null for none. */
    public static Panel backdrop;
    /** The match search window. */
    public static MatchSearch matchSearch = new MatchSearch();
    /** The open tab window (bag and player info), or null. */
    public static Sound tabWindow;
    /** Power saving: no world particles. */
    public static boolean lowDetail;
    /** The quest panel shows even when the player has folded it away (GameScreen.questPanelHidden). */
    public static boolean questOverlayForced;

    /**
     * The world screen has become current: without a map yet, the local start map is entered;
     * the camera is bounded by the map and starts on the player.
     */
    public static void onScreenEntered() {
        if (level == null) {
            enterLevel(Level.load(0));
        } else {
            setWorldBounds();
        }
        // The first entry picks up the guide where it was left (record "save_1"); a new player
        // starts its intro.
        if (!GameScreen.tutorialShown) {
            GameScreen.tutorialShown = true;
            QuestProgress quest = GameScreen.dialogState;
            quest.load(MathUtil.read("save_1"));
            if (quest.stage == 0 && quest.step == -5) {
                quest.step = -4;
                quest.advanceState();
            }
        }
    }

    /**
     * Enters a map (the local start map, or the map the server sent): the old room's units and
     * sprites go, the player stands on the map's start tile, and the camera, the radar and the
     * spawn mark are set for the new map.
     */
    public static void enterLevel(Level next) {
        GameScreen.clearUnits();
        GameScreen.clearSprites();
        Layer.layers.clear();
        Config.panels.clear();
        level = next;
        Hero hero = GameScreen.playerUnit;
        // In an arena (a ranked room) the player's unit is a contender, not a plain human: there
        // the attack control seeks a match (GameScreen action 1); elsewhere it opens the bag.
        hero.type = Hud.isArenaLevel(next.type) ? Npc.TYPE_CONTENDER : Npc.TYPE_HUMAN;
        hero.posX = next.startX * Config.tileSize + Config.tileSize / 2;
        hero.posY = next.startY * Config.tileSize + Config.tileSize / 2;
        hero.goalX = hero.posX;
        hero.goalY = hero.posY;
        if (!GameScreen.units.contains(hero)) {
            GameScreen.addUnit(hero);
        }
        Level.spawnPoint = new Waypoints();
        Level.spawnPoint.mapIndex = next.mapId;
        Level.spawnPoint.x = hero.posX;
        Level.spawnPoint.y = hero.posY;
        if (!localMode) {
            Level.miniMapImage = Level.buildMiniMap(Level.miniMapScale);
        }
        // A map narrower or lower than the screen shows the backdrop around it: the map's picture
        // /map/bg<id>.png tiled, where the jar has one, over a dark fill.
        backdrop = new Panel(-screenWidth, -screenHeight, next.width * Config.tileSize + screenWidth * 2,
                next.height * Config.tileSize + screenHeight * 2, 0x101010,
                Resources.get("/map/bg" + next.mapId + ".png"), null);
        GameScreen.startTime = currentTime;
        Level.setMode(next.mode);
        radar.setLevel(next);
        setWorldBounds();
    }

    private static void setWorldBounds() {
        Hero hero = GameScreen.playerUnit;
        BaseScreen.camera.setBounds(level.width * Config.tileSize - screenWidth,
                level.height * Config.tileSize - screenHeight, hero.posX - centerX, hero.posY - centerY);
    }

    /**
     * Leaves the match: the session ends; locally the start map is entered again, online the
     * server is asked for the town room (it then sends that map).
     */
    public static void exitMatch() {
        closePopups();
        Session.current = null;
        Session.state = Session.IDLE;
        if (localMode) {
            enterLevel(Level.load(0));
        } else {
            Network.getInstance().joinRoom((byte) 0);
        }
    }

    /**
     * Opens the character tab (equipment and stats of the player).
     */
    public static void openCharacter() {
        closePopups();
        new CommandTab(GameScreen.playerUnit.name).show();
    }

    /**
     * The power saving menu: low detail (no particles) and the map effects, each toggled by its
     * entry.
     */
    public static void showPowerMenu() {
        Draw owner = new Draw() {
            public void onButtonAction(int id, int value) {
                if (id == 0) {
                    lowDetail = !lowDetail;
                } else {
                    Config.effectLevel = Config.effectLevel == Config.effectLevelOff ? 1 : Config.effectLevelOff;
                }
                showPowerMenu();
            }
        };
        PopupMenu items = new PopupMenu((byte) 0);
        items.add(new Button((lowDetail ? Assets.onPrefix : Assets.offPrefix) + Assets.lowDetailText, 0, owner));
        items.add(new Button((Config.effectLevel != Config.effectLevelOff ? Assets.onPrefix : Assets.offPrefix)
                + Assets.effectsText, 1, owner));
        menu.show(items, 2, Assets.powerText, false, null);
    }

    /**
     * Puts a companion at the hero's side: a pet led by the hero, of the hero's level.
     */
    public static void enableCompanion() {
        Hero hero = GameScreen.playerUnit;
        ChaserMob pet = new ChaserMob(hero, (short) 0, (byte) 0, (byte) Math.max(1, Math.min(127, hero.level)), (byte) 0);
        Hero.companion = pet;
        GameScreen.addUnit(pet);
        Tips.refresh();
    }

    /**
     * Turns auto mode on (the hero acts by itself) and tells so.
     */
    public static void enableAutoMode() {
        Hero.autoMode = true;
        Tips.refresh();
    }

    /** While set, the game screen's own controls are skipped; the hero still walks. */
    public static boolean inputLocked;
    /** The pop-up menu (a layer of its own above the popups while it shows). */
    public static MenuWindow menu = new MenuWindow();
    /** When the player was last taken as active (Clock ms); a relogin after idling counts. */
    public static long lastActive;

    /**
     * Shows a notice with an OK button as the popup (pendingScreen); OK closes it. A notice too
     * long for the message box (its lines, 15 px each, over the screen) shows in the long-text
     * box, which scrolls.
     */
    public static void openScreen(String text) {
        Button ok = new Button(Assets.okText, 1);
        if (15 * FontLib.body.wrap(text, Math.min(screenWidth - 30, 200) - 20).length + PopupScreen.basePadding
                > screenHeight - (margin << 1)) {
            PopupScreen box = new PopupScreen();
            box.showScrollable(text, ok, null);
            pendingScreen = box;
            return;
        }
        openScreen(text, ok);
    }

    /**
     * Shows a notice with one button as the popup (pendingScreen). An owner-less button closes it
     * when pressed (PopupScreen); an owned button's owner closes it.
     */
    public static void openScreen(String text, Button button) {
        PopupScreen box = new PopupScreen();
        box.showMessage(text, button, true);
        pendingScreen = box;
    }

    /** Shows a text with a row of buttons (two a row) as the popup (pendingScreen). */
    public static void openScreen(String text, PopupMenu buttons) {
        PopupScreen box = new PopupScreen();
        box.showButtons(text, buttons);
        pendingScreen = box;
    }

    /**
     * Asks to confirm: the text with the given button and Cancel, above the popup
     * (pendingDialog). Cancel drops only this question.
     */
    public static void showPrompt(String text, Button button) {
        PopupScreen box = new PopupScreen();
        box.showMessage(text, button, false);
        pendingDialog = box;
    }

    /**
     * After a native editor has opened over the game (the message composer): the tap that opened
     * it is dropped and the current screen's controls are laid out again, so the game shows as it
     * was when the editor returns.
     */
    public static void refreshUi() {
        resetInput();
        if (currentScreen != null) {
            currentScreen.layoutControls();
        }
    }

    /**
     * Opens the detail view of a special item (PopupScreen's entry view) over the screen; mode -1
     * keeps the view's last mode.
     */
    public static void openSpecial(Tooltip tooltip, byte mode) {
        PopupScreen view = new PopupScreen();
        view.showEntry(tooltip, mode);
        pendingScreen = view;
    }

    /** Ids of the effect sheets whose download the box has shown in this run. */
    private static final java.util.Hashtable downloads = new java.util.Hashtable();

    /**
     * The client asks the server for an effect's sheet (EffectCache). While the world shows with
     * nothing over it, the download box (PopupScreen's progress) opens, or the open one counts
     * one piece more, the first time an id is asked so; each sheet that arrives advances it
     * (Receiver).
     */
    public static void dataRequested(int id) {
        if (downloads.containsKey(String.valueOf(id))) {
            return;
        }
        if (!(pendingScreen instanceof PopupScreen && pendingScreen.state == 12)) {
            if (currentScreen == null || currentScreen != gameScreen || pendingScreen != null || pendingDialog != null
                    || popup != null || BaseTab.current() != null) {
                return;
            }
            PopupScreen box = new PopupScreen();
            box.showProgress();
            PopupScreen.maxProgress = 0;
            pendingScreen = box;
        }
        downloads.put(String.valueOf(id), "");
        PopupScreen.maxProgress++;
    }

    /** The full-map popup (MiniMap.instance()). */
    public static MiniMap miniMap;
    /** The size, in map cells, the full map grows out of and shrinks back to (the radar's). */
    public static Point origin;
    /** Version of the saved character images, written to record "isIndexPart" beside them. */
    public static final short saveVersion = 1;

    /**
     * Goes to the game screen. A new player (no guide progress saved yet, record "save_1") first
     * sees the intro story; its end opens the game screen.
     */
    public static void startPlay() {
        if (MathUtil.read("save_1") == null) {
            StoryScreen.initPageModes();
            StoryScreen story = new StoryScreen();
            story.reset();
            story.showNextPage();
        } else {
            navigate(Config.gameScreen);
        }
    }

    /**
     * Opens the input the server asks for (Receiver, PROMPT): layout (byte: 0 text, 1 form,
     * 2 form with values, 3 amount at a unit price, 4 amount), actionCode (short), mode (short),
     * title, text, suffix (String), labels, values (byte count + String each), unitValue (int).
     * A form answers through its own confirm (0 sendAnswers, 1 sendChoice); a text or an amount
     * goes back as the one answer to actionCode.
     */
    public static void openPrompt(Packet p) throws java.io.IOException {
        byte layout = p.readByte();
        final short actionCode = p.readShort();
        short mode = p.readShort();
        String title = p.readString();
        String text = p.readString();
        String suffix = p.readString();
        String[] labels = p.readStrings();
        String[] values = p.readStrings();
        int unitValue = p.readInt();
        final PromptDialog prompt = new PromptDialog();
        if (layout == 1) {
            prompt.initListPrompt(labels, new Button(Assets.sendLabel, 0), actionCode, mode, title);
            pendingScreen = prompt;
        } else if (layout == 2) {
            prompt.initListChoice(labels, new Button(Assets.sendLabel, 1), actionCode, mode, title, values, (byte) 0);
            pendingScreen = prompt;
        } else {
            Button ok = new Button(Assets.sendLabel, 0, new Draw() {
                public void onButtonAction(int id, int value) {
                    Network.getInstance().sendAnswers(actionCode, new String[] {prompt.editor.getText()});
                    pendingDialog = null;
                    super.onButtonAction(id, value);
                }
            });
            if (layout == 0) {
                prompt.initTextPrompt(text, ok, false, title);
            } else if (layout == 3) {
                prompt.initNumericAmount(text, ok, unitValue, title, suffix);
            } else {
                prompt.initNumericPrompt(text, ok, suffix);
            }
            pendingDialog = prompt;
        }
    }
}
