package unnamed;

/**
 * The base of everything buttons report to (screens, tabs, popups, units), and the home of the
 * shared interface pictures and the framed-box drawing helpers.
 * <p>
 * A button made with an owner calls the owner's {@link #onButtonAction}; a button made without
 * one reports to the screen or popup showing it through {@link #onButtonPressed} and
 * {@link #onButtonReleased}. Each owner keeps up to four soft-key buttons: {@link #focused} (left
 * soft key), {@link #altFocus} (right soft key), {@link #hovered} (the middle one) and
 * {@link #activeButton} (drawn where it was placed and fired by a tap on it).
 */
public class Draw {

    /** Menu background, drawn whole at the top left (DialogSkin style 0). */
    public static Bitmap background;
    /** Down-pointing 12x16 arrow; transform 1 turns it up, 5 left, 4 right. */
    public static Bitmap sprites;
    /** Round marker drawn centred on a chosen slot. */
    public static Bitmap markerImage;
    /** 20x20 pointer over the picked entry. */
    public static Bitmap pointerImage;
    /** The player's rank badge on the HUD. */
    public static Bitmap badgeImage;
    /** Fog puff, 12x16, drawn with a transform per frame. */
    public static Bitmap fogImage;
    /** Rank icons, three frames per rank. */
    public static Bitmap rankIcons;
    /** Clock icon of timed labels. */
    public static Bitmap clockIcon;
    /** Glow drawn under a picked item. */
    public static Bitmap highlight;
    /** Frame of the selected cell of a grid. */
    public static Bitmap selectFrame;
    /** Frame of an item slot; its size is the slot's tap area. */
    public static Bitmap slotFrame;
    /** Mini-map symbols: 12 frames stacked vertically. */
    public static AnimatedIcon minimapIcons;

    /**
     * The interface palette: 0 shadow, 1 panel fill, 2 selection, 3 light edge, 4 dark edge and
     * separators.
     */
    public static int[] colors = {0x101018, 0x2A2238, 0x6A5A8C, 0xD8C8A8, 0x8C7860};

    /** Fill and edge colours of the panel styles (index = style). */
    private static final int[][] PANEL_STYLES = {
        {0x2A2238, 0xD8C8A8, 0x8C7860},
        {0x1C2A3A, 0xA8C8E8, 0x4C6C8C},
        {0x3A2A1C, 0xE8C8A8, 0x8C6C4C},
        {0x202020, 0xC0C0C0, 0x606060},
    };

    /** The main/confirm soft-key button (left soft key). */
    public Button focused;
    /** The back soft-key button (right soft key). */
    public Button altFocus;
    /** A third soft-key button, drawn between the other two. */
    public Button hovered;
    /** A button drawn where it was placed and fired by a tap on it (or the fire key). */
    public Button activeButton;

    /** Loads the shared interface pictures; a missing file leaves its field null. */
    public static void loadImages() {
        background = Bitmap.load("/interface/background.png");
        sprites = Bitmap.load("/interface/arrow.png");
        markerImage = Bitmap.load("/interface/marker.png");
        pointerImage = Bitmap.load("/interface/pointer.png");
        badgeImage = Bitmap.load("/interface/badge.png");
        fogImage = Bitmap.load("/interface/fog.png");
        rankIcons = Bitmap.load("/interface/ranks.png");
        clockIcon = Bitmap.load("/interface/clock.png");
        highlight = Bitmap.load("/interface/highlight.png");
        selectFrame = Bitmap.load("/interface/select.png");
        slotFrame = Bitmap.load("/interface/slot.png");
        Bitmap strip = Bitmap.load("/interface/minimap.png");
        if (strip != null) {
            minimapIcons = new AnimatedIcon(strip, strip.getWidth(), strip.getHeight() / 12);
        }
        BaseTab.loadImages();
    }

    /** A button this object owns was pressed. The tap that pressed it is used up. */
    public void onButtonAction(int id, int value) {
        Game.handled = false;
    }

    /** An owner-less button shown here went down. The tap is used up. */
    public void onButtonPressed(int id, int value) {
        Game.handled = false;
    }

    /** An owner-less button shown here was let go (pressed). The tap is used up. */
    public void onButtonReleased(int id, int value) {
        Game.handled = false;
    }

    /** Stops showing this object's soft-key buttons. */
    public void close() {
        focused = null;
        altFocus = null;
        hovered = null;
        activeButton = null;
    }

    /**
     * Draws the soft-key buttons: on a keypad phone the left and right labels in the screen's
     * bottom corners; in touch mode as buttons there. activeButton is drawn where it was placed.
     */
    public void paintButtons(Graphics g) {
        paintSoftKey(g, focused, 0);
        paintSoftKey(g, hovered, 2);
        paintSoftKey(g, altFocus, 1);
        if (activeButton != null) {
            activeButton.draw(g, activeButton.x, activeButton.y);
        }
    }

    /**
     * Draws one soft key at the bottom: side 0 left, 1 right, 2 middle. The button is placed
     * there too, so a tap finds it.
     */
    protected static void paintSoftKey(Graphics g, Button button, int side) {
        if (button == null) {
            return;
        }
        int y = Game.screenHeight - Button.HEIGHT / 2 - 1;
        int x;
        if (side == 0) {
            x = Button.WIDTH / 2 + 1;
        } else if (side == 1) {
            x = Game.screenWidth - Button.WIDTH / 2 - 1;
        } else {
            x = Game.centerX;
        }
        button.x = x;
        button.y = y;
        button.draw(g, x, y);
    }

    /**
     * Keeps value in 0..max. Past either end it stops there, or with wrap jumps to the other end
     * (below 0 to max, past max to 0).
     */
    public static int clamp(int value, int max, boolean wrap) {
        if (value < 0) {
            return wrap ? max : 0;
        }
        if (value > max) {
            return wrap ? 0 : max;
        }
        return value;
    }

    /** A framed box in one of the panel styles (0 plain, 1 blue, 2 brown, 3 grey). */
    public static void panel(Graphics g, int x, int y, int width, int height, int style) {
        g.setColor(PANEL_STYLES[clamp(style, PANEL_STYLES.length - 1, false)][0]);
        g.fillRect(x, y, width, height);
        drawFrame(g, x, y, width, height, style);
    }

    /** A framed box with a title bar; the title is centred in the bar. */
    public static void panel(Graphics g, int x, int y, int width, int height, String title) {
        panel(g, x, y, width, height, 0);
        int bar = FontLib.title.height() + 4;
        g.setColor(colors[2]);
        g.fillRect(x + 2, y + 2, width - 4, bar);
        g.setColor(colors[4]);
        g.fillRect(x + 2, y + 2 + bar, width - 4, 1);
        if (title != null) {
            FontLib.title.drawString(g, title, x + width / 2, y + 4, 2);
        }
    }

    /** Only the edges of a panel: a box outline over the map (HUD counters). */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
        int[] c = PANEL_STYLES[clamp(style, PANEL_STYLES.length - 1, false)];
        g.setColor(c[2]);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(c[1]);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * A text in a label style: 0 body, 1 title, 2 small, 3 warning, 4 highlight. The anchor is the
     * project's text anchor (0 left, 1 right, 2 centred).
     */
    public static void label(Graphics g, String text, int x, int y, int anchor, byte style) {
        (style == 0 ? FontLib.body : TextStyle.get(style)).drawString(g, text, x, y, anchor);
    }

    /**
     * A plain-style text with a one-pixel dark outline, readable over the map (fog texts, timers,
     * chat lines).
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        FontLib f = FontLib.font;
        int color = f.color;
        f.color = colors[0];
        f.drawString(g, text, x - 1, y, anchor);
        f.drawString(g, text, x + 1, y, anchor);
        f.drawString(g, text, x, y - 1, anchor);
        f.drawString(g, text, x, y + 1, anchor);
        f.color = color;
        f.drawString(g, text, x, y, anchor);
    }
}
