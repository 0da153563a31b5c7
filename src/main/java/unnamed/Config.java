package unnamed;

import com.silverknight.TemMidlet;

/**
 * Game-wide constants and tuning values.
 */
public final class Config {

    /** Screen ids of Game.navigate. */
    public static final int menuScreen = 0;
    public static final int gameScreen = 1;
    /** Panel style of the main menu's list box (Draw.panel). */
    public static int panelBackground = 0;

    /** The device's name, sent with the login: the platform property, else "unknown". */
    public static String deviceId = platformName();

    private static String platformName() {
        String name = null;
        try {
            name = System.getProperty("microedition.platform");
        } catch (Exception e) {
        }
        return name == null || name.length() == 0 ? "unknown" : name;
    }

    /** Ticks the player stays alerted ("!" over the head) after a monster reached him. */
    public static int alertTicks;
    /** Sprite id of the pointer cursor; a fallen body sets 103 (the pick-up hand). */
    public static int cursorId;

    /** Shown when a unit finds no walkable point from which to reach its target. */
    public static String noRoute = "No route to target.";

    /** Map tiles are this many pixels square. */
    public static int tileSize = 24;
    /** Map effect sprites, in ascending baseY (drawn merged with the units by depth). */
    public static PopupMenu sprites = new PopupMenu();
    /** Flat areas of the map (sign boards). */
    public static PopupMenu panels = new PopupMenu();
    /** Fog pieces drifting over the map (Points: frame, dx, dy, caption). */
    public static PopupMenu fogParticles = new PopupMenu();
    /** lcdui transforms of the fog frames. */
    public static int[] fogFrameTransforms = { 0, 2, 1, 3, 5, 6, 4, 7 };
    /** Frames the screen still shakes: 1..100 shake both ways, above 100 only up and down. */
    public static int shakeTicks;
    /** The stage (map set) being played: 3 and 8 have drifting particles, 9 water below. */
    public static int stage;
    /** How the camera moves: 0 follows the player, centeredCamera holds the map's centre. */
    public static int cameraMode;
    public static final int centeredCamera = 1;
    /** Map effect positions are multiplied by this. */
    public static int scaleFactor = 1;
    /** How many effects play: effectLevelOff stops the map effects. */
    public static int effectLevel = 1;
    public static final int effectLevelOff = 0;
    /** The player's score in the running match. */
    public static int score;

    /** The score for the HUD. */
    public static String formatScore() {
        return String.valueOf(score);
    }

    /** Seconds as m:ss; a negative count (no time) gives "". */
    public static String formatTime(long seconds) {
        if (seconds < 0L) {
            return "";
        }
        long s = seconds % 60L;
        return (seconds / 60L) + (s < 10L ? ":0" : ":") + s;
    }

    /** The line the HUD shows under the score: GameScreen.statusText, "" for none. */
    public static String statusMessage() {
        return GameScreen.statusText == null ? "" : GameScreen.statusText;
    }

    /** The kind of world the server runs (set at login); in kind 1 players cannot follow others. */
    public static int worldType;

    // Switches of this build, read from the MIDlet's properties (or system properties) at start:
    // "Game-Reduced-Hud", "Game-Tutorial-Locked", "Game-Short-Story" ("true" switches on).
    /** The reduced HUD: no quest panel over the map. */
    public static boolean reducedHud;
    /** The tutorial keeps the player's controls locked while a hint is shown. */
    public static boolean tutorialLocked;
    /** The intro story shows its short version. */
    public static boolean shortStory;

    /** Reads the switches. */
    public static void load() {
        reducedHud = isSet("Game-Reduced-Hud");
        tutorialLocked = isSet("Game-Tutorial-Locked");
        shortStory = isSet("Game-Short-Story");
    }

    private static boolean isSet(String name) {
        String value = System.getProperty(name);
        if (value == null && TemMidlet.instance != null) {
            value = TemMidlet.instance.getAppProperty(name);
        }
        return "true".equals(value);
    }
}
