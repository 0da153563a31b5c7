package unnamed;

/**
 * The base of the full screens (menu, game, shop, story, map). The game loop runs the current
 * screen each frame: {@link #handleInput()}, {@link #update()}, {@link #paint(Graphics)}.
 * A screen opened over another with {@link #enter(BaseScreen)} remembers it as its parent, and
 * {@link #close()} returns there.
 */
public class BaseScreen extends Draw {
    /** The world camera, shared by the game screen and the tab windows over it. */
    public static ScrollCamera camera = new ScrollCamera();
    /** The scroll of a prompt's field list, apart from the world camera below it. */
    public static ScrollCamera scroller = new ScrollCamera();

    /** The screen this one was opened over; null for a screen opened on its own. */
    public BaseScreen parent;
    /** The button the pointer is holding down. */
    public Button pressedButton;
    /** The last button pressed on this screen. */
    public Button selectedButton;

    /** Opens this screen over parent (the screen to return to on close). */
    public void enter(BaseScreen parent) {
        this.parent = parent;
        Game.show(this);
    }

    /**
     * Back to the screen below; a screen with none stays where it is, made current again if a
     * screen opened over it is showing (the player card over the game screen).
     */
    public void close() {
        if (parent != null) {
            BaseScreen below = parent;
            parent = null;
            Game.show(below);
        } else if (Game.currentScreen != this) {
            Game.show(this);
        }
    }

    /** Shows this screen afresh, forgetting any screen it was opened over. */
    public void reset() {
        parent = null;
        Game.show(this);
    }

    /** Whether the screen may be left now: not while a prompt is open over it. */
    public boolean canClose() {
        return Game.pendingDialog == null;
    }

    /** Called when this screen becomes the current one: input from before is dropped. */
    public void onEnter() {
        pressedButton = null;
        Game.resetInput();
        layoutControls();
    }

    /** Places the soft-key buttons in the bottom corners, where taps and the paint find them. */
    public void layoutControls() {
        int y = Game.screenHeight - Button.HEIGHT / 2 - 1;
        if (focused != null) {
            focused.setPosition(Button.WIDTH / 2 + 1, y);
        }
        if (altFocus != null) {
            altFocus.setPosition(Game.screenWidth - Button.WIDTH / 2 - 1, y);
        }
        if (hovered != null) {
            hovered.setPosition(Game.centerX, y);
        }
    }

    /** The frame's input: soft keys, then taps. */
    public void handleInput() {
        layoutControls();
        handleKeys();
        handleTouch();
    }

    /** The soft keys: left presses {@link #focused}, right presses {@link #altFocus}. */
    public void handleKeys() {
        if (Game.keys[Game.KEY_SOFT_LEFT] && focused != null) {
            Game.consumeKey(Game.KEY_SOFT_LEFT);
            selectedButton = focused;
            focused.press();
        } else if (Game.keys[Game.KEY_SOFT_RIGHT] && altFocus != null) {
            Game.consumeKey(Game.KEY_SOFT_RIGHT);
            selectedButton = altFocus;
            altFocus.press();
        }
    }

    /** Taps on the soft-key buttons and on {@link #activeButton}. */
    public void handleTouch() {
        pressedButton = null;
        touch(focused);
        touch(altFocus);
        touch(hovered);
        touch(activeButton);
    }

    private void touch(Button button) {
        if (button == null) {
            return;
        }
        boolean wasHandled = Game.handled;
        button.update();
        if (button.pressed) {
            pressedButton = button;
        }
        if (wasHandled && !Game.handled) {
            selectedButton = button;
        }
    }

    /** Per-frame logic; the base lets go of the held button once the pointer is up. */
    public void update() {
        if (!Game.pointerPressed && pressedButton != null) {
            pressedButton.pressed = false;
            pressedButton = null;
        }
    }

    /** Draws the screen's buttons; subclasses draw their content first and call this last. */
    public void paint(Graphics g) {
        Game.resetOrigin(g);
        paintButtons(g);
    }
}
