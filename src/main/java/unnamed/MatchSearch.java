package unnamed;

/**
 * The match search window (Game.matchSearch): shown over the world screen while the server looks
 * for an opponent. The world keeps running below. State 0 searches; the receiver's match reply
 * sets Session.current, which makes it state 1 (found) and closes it a second later; after 30
 * seconds without an opponent it turns state 2 (none found). The left soft key (or a tap) cancels
 * or closes it.
 */
public final class MatchSearch extends BaseScreen {

    private static final long GIVE_UP_MS = 30000L;
    private static final long SHOW_FOUND_MS = 1000L;

    /** 0 searching, 1 opponent found, 2 none found. */
    public int state;
    private long since;
    private final Button closeButton;

    public MatchSearch() {
        closeButton = new Button(Assets.cancelLabel, 0, this);
    }

    /**
     * Opens the window over owner (a screen; anything else opens it over the world screen).
     */
    public final void open(Draw owner) {
        state = 0;
        since = Game.currentTime;
        // A search opened again cancels, as the first (the last one's end labelled the button OK).
        closeButton.text = Assets.cancelLabel;
        Session.state = Session.SEARCHING;
        focused = closeButton;
        enter(owner instanceof BaseScreen ? (BaseScreen) owner : Game.gameScreen);
    }

    public final void onButtonAction(int id, int value) {
        if (state == 0) {
            Session.state = Session.IDLE;
        }
        close();
    }

    public final void update() {
        if (parent != null) {
            parent.update();
        }
        if (state == 0) {
            if (Session.current != null) {
                state = 1;
                since = Game.currentTime;
                closeButton.text = Assets.okText;
            } else if (Game.currentTime - since > GIVE_UP_MS) {
                state = 2;
                Session.state = Session.IDLE;
                closeButton.text = Assets.okText;
            }
        } else if (state == 1 && Game.currentTime - since > SHOW_FOUND_MS) {
            close();
        }
    }

    public final void paint(Graphics g) {
        if (parent != null) {
            parent.paint(g);
        }
        Game.resetOrigin(g);
        int w = Math.min(Game.screenWidth - 20, 200);
        int h = 60;
        int x = (Game.screenWidth - w) / 2;
        int y = (Game.screenHeight - h) / 2;
        Draw.panel(g, x, y, w, h, Assets.matchTitle);
        String text;
        if (state == 1) {
            text = Assets.matchFoundText + Session.current.opponentName;
        } else if (state == 2) {
            text = Assets.noMatchText;
        } else {
            // Dots count the seconds spent searching.
            text = Assets.searchingText.substring(0, Assets.searchingText.length() - 3)
                    + "...".substring(0, (int) ((Game.currentTime - since) / 1000L % 4L));
        }
        FontLib.body.drawString(g, text, Game.screenWidth / 2, y + h - 24, 2);
        super.paint(g);
    }
}
