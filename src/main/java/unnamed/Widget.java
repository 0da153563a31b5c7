package unnamed;

/**
 * The base of the modal boxes the game loop runs above the current screen (message popups,
 * prompts). A box has its size, a state that picks the kind of box,
 * its wrapped text lines and three soft-key buttons: {@link #fallbackButton} (left soft key, ok),
 * {@link #activeButton} (right soft key, close) and {@link #focusTarget} (the fire key).
 * <p>
 * The loop calls {@link #update()} and then {@link #paint(Graphics)} on the top box each frame;
 * a box's update runs {@link #handleKeys()} and {@link #handleTouch()} itself when it takes input.
 */
public class Widget extends Draw {
    public int width;
    public int height;
    /** Which kind of box this is; each subclass numbers its kinds. */
    public int state;
    /** The box's text, wrapped to its width. */
    public String[] lines;
    /** The ok button, pressed by the left soft key. */
    public Button fallbackButton;
    /** The button the fire key presses (the focused field or choice). */
    public Button focusTarget;

    /**
     * Places the soft-key buttons for this frame: on a keypad phone they sit in the bottom
     * corners as soft-key labels; in touch mode where the box placed them.
     */
    public void update() {
        if (!Game.touchMode) {
            if (fallbackButton != null) {
                fallbackButton.setPosition(Button.WIDTH / 2 + 1, Game.screenHeight - Button.HEIGHT / 2 - 1);
            }
            if (activeButton != null) {
                activeButton.setPosition(Game.screenWidth - Button.WIDTH / 2 - 1, Game.screenHeight - Button.HEIGHT / 2 - 1);
            }
        }
    }

    /**
     * Draws the box's soft keys: in touch mode the buttons where they were placed, on a keypad
     * phone the footer strip with the soft-key labels.
     */
    public void paint(Graphics g) {
        if (Game.touchMode) {
            Game.resetOrigin(g);
            paintButtons(g);
        } else {
            paintFooter(g);
        }
    }

    /** Draws the box's buttons where they are placed (ok, close, and the focused one). */
    public void paintButtons(Graphics g) {
        if (fallbackButton != null) {
            fallbackButton.draw(g, fallbackButton.x, fallbackButton.y);
        }
        if (activeButton != null) {
            activeButton.draw(g, activeButton.x, activeButton.y);
        }
        if (focusTarget != null && Game.touchMode) {
            focusTarget.draw(g, focusTarget.x, focusTarget.y);
        }
    }

    /**
     * Draws the keypad footer: a dark strip along the screen bottom with the ok label at the left
     * and the close label at the right. It runs from inside scrolled, clipped box contents, so it
     * resets the clip and translation first.
     */
    public void paintFooter(Graphics g) {
        Game.resetOrigin(g);
        int stripTop = Game.screenHeight - Button.HEIGHT;
        g.setColor(Draw.colors[0]);
        g.fillRect(0, stripTop, Game.screenWidth, Button.HEIGHT);
        g.setColor(Draw.colors[4]);
        g.fillRect(0, stripTop, Game.screenWidth, 1);
        int textY = stripTop + (Button.HEIGHT - FontLib.label.height()) / 2;
        if (fallbackButton != null) {
            FontLib.label.drawString(g, fallbackButton.text, 4, textY, 0);
        }
        if (activeButton != null) {
            FontLib.label.drawString(g, activeButton.text, Game.screenWidth - 4, textY, 1);
        }
    }

    /**
     * The keypad: the left soft key presses the ok button, the right soft key the close button,
     * the fire key the focused one.
     */
    public void handleKeys() {
        if (Game.keys[Game.KEY_SOFT_LEFT] && fallbackButton != null) {
            Game.consumeKey(Game.KEY_SOFT_LEFT);
            fallbackButton.press();
        } else if (Game.keys[Game.KEY_SOFT_RIGHT] && activeButton != null) {
            Game.consumeKey(Game.KEY_SOFT_RIGHT);
            activeButton.press();
        } else if (Game.keys[5] && focusTarget != null) {
            Game.consumeKey(5);
            focusTarget.press();
        }
    }

    /** Taps on the box's buttons. */
    public void handleTouch() {
        if (fallbackButton != null) {
            fallbackButton.update();
        }
        if (activeButton != null) {
            activeButton.update();
        }
        if (focusTarget != null && Game.touchMode) {
            focusTarget.update();
        }
    }

    /**
     * A key typed while this box is on top, as the lcdui key code. Text fields take typed
     * characters; the base answers the phone's clear key (-8) by pressing the close button.
     */
    public void handleKey(int keyCode) {
        if (keyCode == -8 && activeButton != null) {
            activeButton.press();
        }
    }
}
