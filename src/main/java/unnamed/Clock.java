package unnamed;

import java.util.Calendar;

/**
 * Time of the game: the millisecond clock, the match clock's state, date and time texts; and the
 * fixed rows of the main menu and of the server list.
 */
public final class Clock {
    /**
     * Rows of the main menu, top to bottom: the label (what the row opens) and a hint line. Game
     * .lockStates says which rows start a local game.
     */
    public static String[][] entries = {
        {"Play online", "Connect to the server and log in with the saved account"},
        {"Log in", "Open the login form"},
        {"Play offline", "Start a game on this phone, without the server"},
        {"Profile", "Show the saved account on this phone"},
        {"Exit", "Close the game"},
    };
    /** Server list rows: name and address (ServerConfig; unused while it is disabled). */
    public static String[][] servers;
    /** The match clock is stopped (the game screen shows the pause state). */
    public static boolean paused;
    /** The match clock is counting (a timed level is on). */
    public static boolean running;

    /** Milliseconds, the device clock. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** Stops the match clock and clears its pause, when a match is left. */
    public static void reset() {
        running = false;
        paused = false;
    }

    /** Today as "YYYY-MM-DD". */
    public static String currentDate() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-" + twoDigits(c.get(Calendar.DAY_OF_MONTH));
    }

    /** The time of day as "HH:MM:SS". */
    public static String currentTime() {
        Calendar c = Calendar.getInstance();
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE)) + ":" + twoDigits(c.get(Calendar.SECOND));
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
