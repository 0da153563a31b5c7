package unnamed;

import javax.microedition.media.Manager;

/**
 * The tab window (Game.tabWindow): a tab over the current screen with one tab header per TabPage
 * (inventory, sound settings, a special item's detail list). The selected page shows its entries
 * as a grid of item icons with the highlighted entry's name and text under it. Keys 4/6/2/8 move
 * (past a row's ends to the neighbouring page), fire or a second tap uses the entry, the right
 * soft key closes. Also holds the click cue the interface asks to hear.
 */
public final class Sound extends BaseTab {
    /** Interface sound to play on the next frame (a tone offset); 0 for none. */
    public static int cue;

    private static final int CELL = 24;

    /** Index of the page shown. */
    public int selected;
    private int shownPage = -1;
    private PopupMenu pages = new PopupMenu((byte) 0);
    /** The screen the window was opened over; leaving that screen closes the window. */
    private BaseScreen owner;
    /** The tab that was open before this window; it opens again when the window closes. */
    private BaseTab previous;
    /** Entry highlighted in the shown page. */
    private int cursor;
    private int columns;
    private int headerHeight;
    private int gridTop;
    private Button useButton;

    public Sound() {
        // The window has no slot column: it is centred on its own width.
        originX = Game.centerX - width / 2;
        headerHeight = Game.lineHeight + 6;
        gridTop = originY + headerHeight + 8;
        columns = Math.max(1, (width - 16) / CELL);
        backButton = new Button(Assets.BACK, 0, this);
        useButton = new Button(Assets.CONFIRM, 1, this);
    }

    /** Pages to show (TabPage); the page at selected opens, on its own selected entry. */
    public final void setPages(PopupMenu pages) {
        this.pages = pages;
        openPage(Draw.clamp(selected, pages.size() - 1, false));
    }

    /** Opens the window over the given screen. */
    public final void setOwner(BaseScreen owner) {
        this.owner = owner;
        if (BaseTab.current() != this) {
            previous = BaseTab.current();
        }
        if (!Game.touchMode) {
            focused = useButton;
        }
        altFocus = backButton;
        show();
        // A guide step that waits for the window (QuestProgress.advanceState) shows now.
        if (GameScreen.dialogState.inWindow()) {
            GameScreen.dialogState.advanceState();
        }
    }

    private void openPage(int index) {
        selected = index;
        shownPage = index;
        TabPage page = page();
        cursor = (page != null && page.selected > 0) ? page.selected : 0;
        cue = 10;
    }

    private TabPage page() {
        return (TabPage) pages.get(selected);
    }

    private int entryCount() {
        TabPage page = page();
        return (page == null || page.items == null) ? 0 : page.items.size();
    }

    private Item entry() {
        TabPage page = page();
        if (page == null || page.items == null) {
            return null;
        }
        Object o = page.items.get(cursor);
        return (o instanceof Item) ? (Item) o : null;
    }

    private int rows() {
        return Math.max(1, (entryCount() + columns - 1) / columns);
    }

    public final void onButtonAction(int id, int value) {
        if (id == 0) {
            close();
        } else if (id == 1) {
            useEntry();
        }
        super.onButtonAction(id, value);
    }

    /**
     * Uses the highlighted entry: a special item opens its detail view; of the bag, a piece of
     * equipment (type 3) is worn, in the character tab's slot of its category, and any other item
     * is used and leaves the bag. A fallen hero uses nothing of the bag until he stands up.
     */
    private void useEntry() {
        Item item = entry();
        if (item == null) {
            return;
        }
        cue = 10;
        if (item instanceof Tooltip) {
            Game.openSpecial((Tooltip) item, (byte) -1);
        } else if (page().kind == 16 && GameScreen.playerUnit.health > 0) {
            boolean wear = item.type == 3;
            if (wear) {
                // A weapon's category (that of a tier) is no slot's own: it goes to slot 0.
                int slot = 0;
                for (int s = 1; s < ItemTypes.typeIds.length && slot == 0; s++) {
                    if (ItemTypes.typeIds[s] == item.category) {
                        slot = s;
                    }
                }
                Network.getInstance().sendEquip((byte) item.id, (byte) slot);
            } else {
                Network.getInstance().useItem((short) item.id);
                // Used, it is gone from the bag, as the auto skill's use takes it (Hero.healFromStock).
                Item.inventory.remove(item);
            }
            // The guide's pick steps wait for the pick it names (getChoiceResult): 0 an item
            // used, at (2, 4); 1 an item worn, at (2, 9).
            QuestProgress guide = GameScreen.dialogState;
            if (guide.stage == 2 && guide.getChoiceResult() == (wear ? 1 : 0)) {
                guide.step++;
                guide.advanceState();
            }
        }
    }

    /** Closes the window; the tab open before it comes back. */
    public final void close() {
        super.close();
        if (Game.tabWindow == this) {
            Game.tabWindow = null;
        }
        owner = null;
        if (previous != null && BaseTab.current() == null) {
            BaseTab back = previous;
            previous = null;
            back.show();
            // A window (the bag) is the tab window again, drawn as one.
            if (back instanceof Sound) {
                Game.tabWindow = (Sound) back;
            }
        }
    }

    public final void handleKeys() {
        int count = entryCount();
        int before = cursor;
        if (Game.keys[4]) {
            Game.consumeKey(4);
            if (cursor % columns == 0 || count == 0) {
                if (pages.size() > 1) {
                    openPage(selected == 0 ? pages.size() - 1 : selected - 1);
                }
            } else {
                cursor--;
            }
        } else if (Game.keys[6]) {
            Game.consumeKey(6);
            if (cursor % columns == columns - 1 || cursor >= count - 1) {
                if (pages.size() > 1) {
                    openPage((selected + 1) % pages.size());
                }
            } else {
                cursor++;
            }
        } else if (Game.keys[2]) {
            Game.consumeKey(2);
            if (cursor >= columns) {
                cursor -= columns;
            }
        } else if (Game.keys[8]) {
            Game.consumeKey(8);
            if (cursor + columns < count) {
                cursor += columns;
            }
        } else if (Game.keys[5]) {
            Game.consumeKey(5);
            useEntry();
        }
        if (before != cursor) {
            cue = 10;
        }
        super.handleKeys();
    }

    /** A tap on a tab header opens that page; a tap on an entry highlights it, a second uses it. */
    public final void handleTouch() {
        int count = entryCount();
        if (pages.size() > 0 && Game.hit(originX, originY, width, headerHeight)) {
            Game.handled = false;
            int tab = (Game.pointerX - originX) * pages.size() / width;
            if (tab != selected) {
                openPage(Draw.clamp(tab, pages.size() - 1, false));
            }
        } else if (Game.hit(originX + 8, gridTop, columns * CELL, rows() * CELL)) {
            Game.handled = false;
            int index = (Game.pointerX - originX - 8) / CELL + (Game.pointerY - gridTop) / CELL * columns;
            if (index >= 0 && index < count) {
                if (index == cursor) {
                    useEntry();
                } else {
                    cursor = index;
                    cue = 10;
                }
            }
        }
        super.handleTouch();
    }

    /**
     * Keeps the highlight on an entry and follows a page chosen from outside (selected set
     * directly); the window closes once the screen it was opened over is left.
     */
    public final void update() {
        if (owner != null && Game.currentScreen != owner) {
            close();
            return;
        }
        if (selected != shownPage) {
            openPage(Draw.clamp(selected, Math.max(0, pages.size() - 1), false));
        }
        cursor = Draw.clamp(cursor, Math.max(0, entryCount() - 1), false);
        super.update();
    }

    public final void paint(Graphics g) {
        Game.resetOrigin(g);
        Draw.panel(g, originX, originY, width, height, 0);
        int count = pages.size();
        // Tab headers: one per page across the top, the shown one selected.
        for (int i = 0; i < count; i++) {
            TabPage page = (TabPage) pages.get(i);
            int tabLeft = originX + 2 + i * (width - 4) / count;
            int tabWidth = originX + 2 + (i + 1) * (width - 4) / count - tabLeft;
            BaseTab.drawTab(g, tabLeft, originY + 2, tabWidth, headerHeight, i == selected ? 1 : 0);
            FontLib.title.drawString(g, page.title, tabLeft + tabWidth / 2, originY + 5, 2);
        }
        int entries = entryCount();
        if (entries == 0) {
            FontLib.body.drawString(g, Assets.EMPTY_PAGE, originX + width / 2, gridTop + 4, 2);
        }
        TabPage page = page();
        for (int i = 0; i < entries; i++) {
            int x = originX + 8 + i % columns * CELL;
            int y = gridTop + i / columns * CELL;
            Object o = page.items.get(i);
            if (o instanceof Item) {
                ((Item) o).draw(g, x + CELL / 2, y + CELL / 2, CELL, 0, 0);
            }
            g.setColor(Draw.colors[4]);
            g.drawRect(x, y, CELL, CELL);
        }
        if (entries > 0) {
            int x = originX + 8 + cursor % columns * CELL;
            int y = gridTop + cursor / columns * CELL;
            g.setColor(Draw.colors[3]);
            g.drawRect(x, y, CELL, CELL);
            g.drawRect(x + 1, y + 1, CELL - 2, CELL - 2);
        }
        // The highlighted entry's name and text under the grid, as many lines as fit.
        Item item = entry();
        if (item != null) {
            int y = gridTop + rows() * CELL + 6;
            int bottom = originY + height - 4;
            if (item.name != null && y + Game.lineHeight <= bottom) {
                FontLib.title.drawString(g, item.name, originX + 8, y, 0);
                y += Game.lineHeight;
            }
            if (item.description != null) {
                for (int i = 0; i < item.description.length && y + Game.lineHeight <= bottom; i++) {
                    FontLib.body.drawString(g, item.description[i], originX + 8, y, 0);
                    y += Game.lineHeight;
                }
            }
        }
        paintButtons(g);
        // Tutorial bubbles that point into the tab window.
        if (GameScreen.dialogState != null) {
            GameScreen.dialogState.handleInput(g, item, (byte) selected);
        }
    }

    /** Plays the pending cue, if any and sound is on, as a short click tone. Runs once a frame. */
    public static void playCue() {
        // Sound switched off (the switches box): the cue is dropped unheard.
        if (cue <= 0 || GameScreen.muted) {
            cue = 0;
            return;
        }
        int note = 60 + cue;
        cue = 0;
        try {
            Manager.playTone(note, 40, 50);
        } catch (Exception e) {
            // No tone generator on this device: the click stays silent.
        }
    }
}
