package unnamed;

/**
 * The pop-up menu (Game.menu): a list of buttons in a box above the screen or popup that opened
 * it, one a row (style 4: two a row). Keys 2 and 8 (4 and 6 across columns) move the highlight,
 * fire or a tap chooses, the right soft key, the close box or a tap outside closes the menu.
 * Choosing a button closes the menu before the button acts, unless the menu was opened to stay.
 * Buttons without an owner report to the screen or popup that opened the menu.
 */
public final class MenuWindow extends Widget {
    /** True while the menu shows. */
    public boolean visible;
    /** The panel's top-left corner. */
    public int left;
    public int top;

    private PopupMenu items = new PopupMenu();
    private String title;
    private Bitmap icon;
    private int columns = 1;
    private boolean stay;
    private int selected;
    /** The first row in view, and how many rows fit. */
    private int firstRow;
    private int shownRows;
    private int rowHeight;
    private int headerHeight;
    /** The screen or popup that opened the menu; owner-less buttons report to it. */
    private Draw opener;
    private final Button closeButton = new Button(Assets.backLabel, 0, this);

    /**
     * A menu centred on the screen, titled (null: no title, icon: a picture before the title);
     * style 4 sets the buttons two a row; stay keeps the menu open when a button is chosen.
     */
    public final void show(PopupMenu items, int style, String title, boolean stay, Bitmap icon) {
        open(items, style, title, stay, icon, -1, 0);
    }

    /**
     * A map NPC's menu, its left edge at x (kept on the screen), titled with the NPC's name (the
     * NPCs are of team 0; a player may have the same id); the row selected at first.
     */
    public final void show(PopupMenu items, int x, int ownerId, byte style, boolean stay, int selected) {
        Npc unit = Npc.find(ownerId, (byte) 0);
        open(items, style, unit != null ? unit.name : null, stay, null, x, selected);
    }

    private void open(PopupMenu items, int style, String title, boolean stay, Bitmap icon, int x, int selected) {
        Draw target = Game.inputTarget();
        if (target != this) {
            opener = target;
        }
        this.items = items;
        this.title = title;
        this.icon = icon;
        this.stay = stay;
        this.columns = style == 4 ? 2 : 1;
        this.rowHeight = Button.HEIGHT + 4;
        this.headerHeight = title != null ? Game.margin + 4 : 8;
        int widest = Button.WIDTH;
        for (int i = 0; i < items.size(); i++) {
            Button b = (Button) items.get(i);
            widest = Math.max(widest, FontLib.label.measure(b.text) + 12);
        }
        if (title != null) {
            widest = Math.max(widest, (FontLib.title.measure(title) + 24) / columns);
        }
        width = Math.min(Game.screenWidth - 8, columns * widest + 16);
        int rows = (items.size() + columns - 1) / columns;
        int room = (Game.screenHeight - Game.footerHeight - headerHeight - 16) / rowHeight;
        shownRows = Math.max(1, Math.min(rows, room));
        height = headerHeight + shownRows * rowHeight + 8;
        left = x < 0 ? Game.centerX - width / 2 : Math.max(4, Math.min(x, Game.screenWidth - width - 4));
        top = Math.max(4, (Game.screenHeight - Game.footerHeight) / 2 - height / 2);
        this.selected = Draw.clamp(selected, Math.max(0, items.size() - 1), false);
        firstRow = 0;
        follow();
        activeButton = closeButton;
        if (Game.touchMode) {
            closeButton.place(left + width - 12, top + 10, Images.closeIcon, "");
        }
        visible = true;
        Game.pendingDialog = this;
    }

    /** Hides the menu. */
    public final void close() {
        super.close();
        visible = false;
        if (Game.pendingDialog == this) {
            Game.pendingDialog = null;
        }
    }

    /** Scrolls so the highlighted row shows, and places the buttons in view. */
    private void follow() {
        int row = selected / columns;
        if (row < firstRow) {
            firstRow = row;
        } else if (row >= firstRow + shownRows) {
            firstRow = row - shownRows + 1;
        }
        int columnWidth = (width - 16) / columns;
        for (int i = 0; i < items.size(); i++) {
            Button b = (Button) items.get(i);
            int r = i / columns - firstRow;
            b.width = columnWidth - 4;
            b.height = Button.HEIGHT;
            b.setPosition(left + 8 + (i % columns) * columnWidth + columnWidth / 2,
                    top + headerHeight + r * rowHeight + rowHeight / 2);
            b.focused = !Game.touchMode && i == selected;
        }
    }

    private boolean inView(int i) {
        int r = i / columns - firstRow;
        return r >= 0 && r < shownRows;
    }

    /** Closes the menu (unless it stays) and presses the chosen button. */
    private void choose(int i) {
        Button b = (Button) items.get(i);
        if (b == null || !b.enabled) {
            return;
        }
        if (!stay) {
            close();
        }
        b.press();
    }

    public final void update() {
        super.update();
        handleKeys();
        handleTouch();
    }

    public final void handleKeys() {
        int count = items.size();
        int step = 0;
        if (Game.keys[2]) {
            Game.consumeKey(2);
            step = -columns;
        } else if (Game.keys[8]) {
            Game.consumeKey(8);
            step = columns;
        } else if (columns > 1 && Game.keys[4]) {
            Game.consumeKey(4);
            step = -1;
        } else if (columns > 1 && Game.keys[6]) {
            Game.consumeKey(6);
            step = 1;
        }
        if (step != 0 && count > 0) {
            selected = Draw.clamp(selected + step, count - 1, true);
            Sound.cue = 10;
            follow();
        }
        if (Game.keys[5]) {
            Game.consumeKey(5);
            if (count > 0) {
                choose(selected);
            }
            return;
        }
        super.handleKeys();
    }

    public final void handleTouch() {
        if (!Game.handled) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Button b = (Button) items.get(i);
            if (inView(i) && b.contains(Game.pointerX, Game.pointerY)) {
                Game.handled = false;
                selected = i;
                choose(i);
                return;
            }
        }
        if (Game.touchMode && closeButton.contains(Game.pointerX, Game.pointerY)) {
            Game.handled = false;
            close();
        } else if (!Game.isPointerIn(left, top, width, height)) {
            Game.handled = false;
            close();
        }
    }

    /** The close button. */
    public final void onButtonAction(int id, int value) {
        close();
        super.onButtonAction(id, value);
    }

    public final void onButtonPressed(int id, int value) {
        if (opener != null) {
            opener.onButtonPressed(id, value);
        }
    }

    public final void onButtonReleased(int id, int value) {
        if (opener != null) {
            opener.onButtonReleased(id, value);
        }
    }

    public final void paint(Graphics g) {
        if (title != null) {
            Draw.panel(g, left, top, width, height, title);
            if (icon != null && icon.image != null) {
                g.drawImage(icon, left + 6, top + 4, 20);
            }
        } else {
            Draw.panel(g, left, top, width, height, 0);
        }
        for (int i = 0; i < items.size(); i++) {
            if (inView(i)) {
                Button b = (Button) items.get(i);
                b.draw(g, b.x, b.y);
            }
        }
        super.paint(g);
    }
}
