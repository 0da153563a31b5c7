package unnamed;

/**
 * A tab window over the game screen (the character tab, the rebuild tab), and the item info
 * popup those tabs (and the shop) open beside a slot. The game loop runs the open tab
 * ({@link #current()}) each frame above the screen: {@link #handleKeys()},
 * {@link #handleTouch()}, {@link #update()}, {@link #paint(Graphics)}.
 */
public class BaseTab extends Draw {
    /** The open tab, or null. */
    private static BaseTab open;

    /** Panel size of every tab, fitted to the screen by {@link Game#layout}. */
    public static int width = 200;
    public static int height = 240;
    /** Side of an item slot, pixels. */
    public static int slotSize = 30;
    /** Gap between the panel edge and its contents. */
    public static int padding = 4;
    /** Where the keys act: 0 on the tab header, 1 inside the grid. */
    public static int mode;
    /** Frames the cursor has rested on a slot; the info popup opens past idleLimit. */
    public static int idleTicks;
    public static int idleLimit = 20;
    /**
     * Colours of the tab windows' grids and frames (darker and warmer than the popups'
     * Draw.colors): 0 shadow, 1 cell fill, 2 selection, 3 light edge, 4 dark edge.
     */
    public static int[] palette = {0x1A1410, 0x3C2E22, 0x8C6C4C, 0xE8D0A8, 0x6C5440};
    /** Icon sheets of the slot kinds (frames stacked vertically). */
    public static Bitmap[] sheets = new Bitmap[8];
    /** Tab header art, 32x14 each: 0 a tab, 1 the selected tab, 2 a popup's header half. */
    public static Bitmap[] buttonImages = new Bitmap[3];

    /** Panel corner. */
    public int originX;
    public int originY;
    /** Left edge of the contents beside the slot column. */
    public int contentX;
    /** The kind of tab (0 list, 1 character). */
    public int kind;
    /** The tab's label. */
    public String name;
    /** The confirm (or back) soft key, id -1. */
    public Button backButton;
    /** Side info area. */
    public int sideX;
    public int sideY;
    public int sideWidth;
    public int sideHeight;
    public int baseY;
    /** The screen is wider than the panel by enough to show the side area beside it. */
    public boolean wideScreen;
    public Bitmap labelIcon;
    public Bitmap valueIcon;
    public Bitmap iconSheet;

    /** Info popup: position and width (0 = no popup), scroll bar, scroll. */
    public int popupLeft;
    public int popupTop;
    public int popupWidth;
    public ScrollBar bar;
    public int scrollOffset;
    public int scrollY;
    /** Frames to wait before the popup's text is asked of the server (0 allows the request). */
    public int delay;
    /** Popup contents. */
    public boolean isTooltip;
    public String title;
    public String[] details;
    public String[] notes;
    public String[] popupItems;
    public String popupInfo;
    public String popupAlt;
    public String popupSkin;
    public String[] detailRows;
    public String hint;
    /** Short tag in the popup's corner. */
    public String icon;
    public int flagged;
    public int requirements;
    public int weight;
    public int price;
    public int quality;
    /** A button inside the popup (buy, equip). */
    public Button popup;
    /** Buttons the tab shows beside its own (the tab window's page buttons). */
    private PopupMenu widgets;
    private int dragY = -1;

    public BaseTab() {
        place();
    }

    /** The slot column and the contents beside it centred across the screen, the panel down it. */
    private void place() {
        originX = Game.centerX - (width + slotSize + padding * 4) / 2;
        originY = Game.centerY - height / 2;
        contentX = originX + slotSize + padding * 3;
        // Without a side area this is the tallest an info popup grows; taller text scrolls.
        sideHeight = height / 2;
        // A bare BaseTab is an info popup (the player card's), not a tab window: no side area.
        if (Game.touchMode && getClass() != BaseTab.class) {
            placeSide();
        }
    }

    /**
     * The touch layout of a tab window's side area, where its info popup shows (CommandTab,
     * RebuildScreen) and whose buttons stand on the line baseY below sideY (RebuildScreen centres
     * them 15 px above it). The tabs put their panel at Game.screenHeight / 5 + slotSize. The area
     * spans the contents below the first two rows of slots (where a list tab's first items stand)
     * and above the character tab's slot grid. The buttons stand in a row above the tab's header,
     * clear of the list, whose taps come first, and of the rebuild view's slots, which fill the
     * panel; baseY is negative.
     */
    private void placeSide() {
        int top = Game.screenHeight / 5 + slotSize;
        sideX = contentX;
        sideWidth = width;
        sideY = top + slotSize * 2;
        sideHeight = height / 3;
        int headerTop = top - padding - (FontLib.title.height() + 4);
        baseY = headerTop - 2 - Button.HEIGHT / 2 + 15 - sideY;
    }

    /** Loads the tab art: /interface/sheet0..7.png and /interface/tab0..2.png (missing ones stay null). */
    public static void loadImages() {
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = Bitmap.load("/interface/sheet" + i + ".png");
        }
        for (int i = 0; i < buttonImages.length; i++) {
            buttonImages[i] = Bitmap.load("/interface/tab" + i + ".png");
        }
    }

    /** The open tab window, or null. */
    public static BaseTab current() {
        return open;
    }

    /** Opens this tab over the game screen. */
    public final void show() {
        open = this;
        reset();
    }

    /** Closes the tab: its soft keys go and it is no longer the open tab. */
    public void close() {
        if (open == this) {
            open = null;
        }
        popupWidth = 0;
        super.close();
        // The guide's steps (4, 9) and (8, 10) wait for the window to be closed: the next stage
        // starts on the game screen, without the pointer of the step left.
        QuestProgress guide = GameScreen.dialogState;
        if (guide.isAt(4, 9) || guide.isAt(8, 10)) {
            guide.bubble = null;
            guide.advanceStage();
            guide.advanceState();
        }
    }

    /** Back to the tab's first state: no popup, keys on the header, the back soft key shown. */
    public void reset() {
        popupWidth = 0;
        bar = null;
        scrollOffset = 0;
        scrollY = 0;
        idleTicks = 0;
        if (backButton != null && altFocus == null) {
            altFocus = backButton;
        }
        resetInput();
    }

    /** Drops the keys and tap of this frame, so opening the tab does not act on them. */
    public void resetInput() {
        Game.resetInput();
        dragY = -1;
    }

    /** The style of a stat line: 0 core stats, 1 elemental stats, 2 bonuses. */
    public static FontLib of(int style) {
        switch (style) {
            case 1:
                return FontLib.highlightFont;
            case 2:
                return FontLib.small;
            default:
                return FontLib.plainFont;
        }
    }

    /** Buttons the tab window shows with this tab (they get taps and are drawn with it). */
    public final void attachWidgets(PopupMenu buttons) {
        widgets = buttons;
        // They stand where the soft keys do, left and then middle: the right one is the tab's back.
        for (int i = 0; buttons != null && i < buttons.size(); i++) {
            ((Button) buttons.get(i)).setPosition(i == 0 ? Button.WIDTH / 2 + 1 : Game.centerX, Game.screenHeight - Button.HEIGHT / 2 - 1);
        }
    }

    /**
     * The soft keys: left presses {@link #focused}, right presses {@link #altFocus}. On the tab
     * header (mode 0) down or fire enters the grid (mode 1), and back closes the tab.
     */
    public void handleKeys() {
        if (mode == 0 && (Game.keys[8] || Game.keys[5])) {
            Game.consumeKey(Game.keys[8] ? 8 : 5);
            mode = 1;
            idleTicks = 0;
        }
        if (Game.keys[Game.KEY_SOFT_LEFT] && focused != null) {
            Game.consumeKey(Game.KEY_SOFT_LEFT);
            focused.press();
        } else if (Game.keys[Game.KEY_SOFT_RIGHT] && altFocus != null) {
            Game.consumeKey(Game.KEY_SOFT_RIGHT);
            if (mode == 0 && altFocus == backButton) {
                // Back on the tab header, with the grid left already, closes the tab.
                close();
            } else {
                altFocus.press();
            }
        }
    }

    /** Taps on the soft keys, on the attached buttons and on the popup's button. */
    public void handleTouch() {
        if (focused != null) {
            focused.update();
        }
        if (altFocus != null) {
            boolean onHeader = mode == 0 && altFocus == backButton;
            boolean tap = Game.handled;
            altFocus.update();
            if (onHeader && tap && !Game.handled) {
                close();
                return;
            }
        }
        if (hovered != null) {
            hovered.update();
        }
        if (widgets != null) {
            for (int i = 0; i < widgets.size(); i++) {
                ((Button) widgets.get(i)).update();
            }
        }
        if (popup != null && popupWidth > 0) {
            popup.update();
        }
    }

    /** A drag on the open info popup scrolls its text. */
    public void pointerMoved(int x, int y) {
        if (popupWidth <= 0 || x < popupLeft || x >= popupLeft + popupWidth || y < popupTop) {
            dragY = -1;
            return;
        }
        if (dragY >= 0) {
            scrollY += dragY - y;
            if (scrollY < 0) {
                scrollY = 0;
            }
            if (bar != null && scrollY > bar.max) {
                scrollY = bar.max;
            }
            scrollOffset = scrollY;
        }
        dragY = y;
    }

    /**
     * Per frame: moves the popup's scroll bar. The rest time (idleTicks) is counted by the tab or
     * screen that shows the popup, which opens it at idleLimit.
     */
    public void update() {
        if (bar != null) {
            bar.update();
        }
        // A popup's button (the player card's buy) takes its taps here; an open tab's, in
        // handleTouch.
        if (popup != null && popupWidth > 0 && open != this) {
            popup.update();
        }
    }

    /** Draws the tab panel with its label, the attached buttons and the soft keys. */
    public void paint(Graphics g) {
        Game.resetOrigin(g);
        Draw.panel(g, originX, originY, width, height, name);
        if (widgets != null) {
            for (int i = 0; i < widgets.size(); i++) {
                Button b = (Button) widgets.get(i);
                b.draw(g, b.x, b.y);
            }
        }
        paintButtons(g);
    }

    /**
     * A tab header of the given kind at (x, y): the two header halves side by side (the second
     * mirrored), with a plain box when the art is missing; kind 1 is the selected tab.
     */
    public static void drawTab(Graphics g, int x, int y, int w, int h, int kind) {
        if (buttonImages[0] != null && buttonImages[0].image != null) {
            g.drawRegion(buttonImages[kind == 1 ? 1 : 0], 0, 0, 32, 14, 0, x, y, 20);
            g.drawRegion(buttonImages[kind == 1 ? 1 : 0], 0, 0, 32, 14, 2, x + 32, y, 20);
        } else {
            g.setColor(kind == 1 ? palette[2] : palette[1]);
            g.fillRect(x, y, w, h);
            g.setColor(palette[4]);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * Draws the info popup at (popupLeft, popupTop), popupWidth wide, or in the side area when the
     * tab has one: the title, the tag, the description (or the server's lines), notes, and price
     * and quality; with frame the panel is framed, otherwise only shaded. Lines past the popup
     * height scroll by scrollY.
     */
    public void drawPopup(Graphics g, boolean frame) {
        if (sideWidth > 0) {
            // A tab with a side area shows its popup there.
            popupLeft = sideX;
            popupTop = sideY;
            popupWidth = sideWidth;
        }
        if (popupWidth <= 0) {
            return;
        }
        int lineHeight = Game.lineHeight;
        String[] body = popupItems != null ? popupItems : details;
        int count = 1 + (body == null ? 0 : body.length) + (notes == null ? 0 : notes.length)
                + (popupInfo == null ? 0 : 1) + (popupAlt == null ? 0 : 1) + (price > 0 ? 1 : 0)
                + (requirements > 0 ? 1 : 0);
        int h = count * lineHeight + 6;
        if (sideHeight > 0 && h > sideHeight) {
            h = sideHeight;
        }
        if (popup != null) {
            // The popup's button at its bottom right, in the room its host widened it by.
            popup.setPosition(popupLeft + popupWidth - Button.WIDTH / 2 - 2, popupTop + h - Button.HEIGHT / 2 - 2);
        }
        if (frame) {
            Draw.panel(g, popupLeft, popupTop, popupWidth, h, 0);
        } else {
            g.dim(popupLeft, popupTop, popupWidth, h);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(popupLeft + 2, popupTop + 2, popupWidth - 4, h - 4);
        int x = popupLeft + 4;
        int y = popupTop + 3 - (bar != null ? bar.offset : scrollY);
        FontLib.title.drawString(g, title, x, y, 0);
        if (icon != null) {
            FontLib.small.drawString(g, icon, popupLeft + popupWidth - 4, y, 1);
        }
        y += lineHeight;
        if (requirements > 0) {
            FontLib.warnFont.drawString(g, Assets.levelNeededPrefix + requirements, x, y, 0);
            y += lineHeight;
        }
        if (body != null) {
            for (int i = 0; i < body.length; i++, y += lineHeight) {
                FontLib.body.drawString(g, body[i], x, y, 0);
            }
        }
        if (popupInfo != null) {
            FontLib.small.drawString(g, popupInfo, x, y, 0);
            y += lineHeight;
        }
        if (notes != null) {
            for (int i = 0; i < notes.length; i++, y += lineHeight) {
                FontLib.highlightFont.drawString(g, notes[i], x, y, 0);
            }
        }
        if (popupAlt != null) {
            FontLib.small.drawString(g, popupAlt, x, y, 0);
            y += lineHeight;
        }
        if (price > 0) {
            FontLib.title.drawString(g, price + Assets.goldSuffix, x, y, 0);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (popup != null) {
            popup.draw(g, popup.x, popup.y);
        }
    }

    /** Background tiles of the tab views, 32x32 (/interface/tile<i>.png; missing ones stay null). */
    public static Bitmap[] tileImages = new Bitmap[16];

    static {
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = Bitmap.load("/interface/tile" + i + ".png");
        }
    }

    /**
     * Prepares the tab for showing again: placed for the current screen layout, its info popup
     * closed.
     */
    public void setup() {
        place();
        popupWidth = 0;
        bar = null;
    }

    /**
     * The panel under a tab that draws only its contents (the character and rebuild tabs): a box
     * round the contents beside the slot column, with the tab's label on a header above it.
     */
    public final void paintPanel(Graphics g) {
        Draw.panel(g, contentX - padding, originY - padding, width + padding * 2, height + padding * 2, 0);
        int labelWidth = FontLib.title.measure(name == null ? "" : name) + 12;
        int headerHeight = FontLib.title.height() + 4;
        g.setColor(palette[2]);
        g.fillRect(contentX, originY - padding - headerHeight, labelWidth, headerHeight);
        g.setColor(palette[4]);
        g.drawRect(contentX, originY - padding - headerHeight, labelWidth - 1, headerHeight - 1);
        if (name != null) {
            FontLib.title.drawString(g, name, contentX + labelWidth / 2, originY - padding - headerHeight + 2, 2);
        }
    }
}
