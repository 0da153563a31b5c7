package unnamed;

import com.silverknight.TemMidlet;

/**
 * Carries out a main-menu choice (the rows of Clock.entries).
 */
public final class MenuController {
    /** Rows of the main menu. */
    public static final byte PLAY_ONLINE = 0;
    public static final byte LOG_IN = 1;
    public static final byte PLAY_OFFLINE = 2;
    public static final byte PROFILE = 3;
    public static final byte EXIT = 4;

    /** Clears what the last choice left open: popups and the tab window. */
    public final void clear() {
        Game.closePopups();
        BaseTab tab = BaseTab.current();
        if (tab != null) {
            tab.close();
        }
    }

    /**
     * Opens what the row leads to: the quick login, the login form, the local game, the profile,
     * or ends the game.
     */
    public final void select(byte row) {
        switch (row) {
            case PLAY_ONLINE:
                new ServerInit();
                break;
            case LOG_IN:
                new LoginScreen();
                break;
            case PLAY_OFFLINE:
                // MenuCanvas may have opened the game screen already; a new player sees the story.
                Game.startPlay();
                break;
            case PROFILE:
                new ProfileScreen();
                break;
            case EXIT:
                TemMidlet.instance.quit();
                break;
            default:
                break;
        }
    }
}
