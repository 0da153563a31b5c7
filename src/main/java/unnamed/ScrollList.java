package unnamed;

/**
 * Selection and scrolling of a list of {@link MenuEntry} rows shown in a box: keys 2 and 8 move
 * the highlight (the view follows it), fire chooses the highlighted row; a tap on a row chooses
 * it and a drag scrolls. The owner draws the rows at y - scrollOffset.
 */
public final class ScrollList {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int rowHeight;
    private final int count;
    private final PopupMenu items;
    /** Pixels the rows are scrolled up by, 0..count * rowHeight - height. */
    public int scrollOffset;
    /** Highlighted row; -1 none. */
    public int selectedIndex;
    private int dragStartY = -1;
    private int dragStartOffset;
    private boolean dragged;

    public ScrollList(int x, int y, int width, int height, int rowHeight, int count, int scrollStart, int selected, PopupMenu items) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rowHeight = rowHeight;
        this.count = count;
        this.scrollOffset = scrollStart;
        this.selectedIndex = selected;
        this.items = items;
        clampScroll();
    }

    /** The frame's keys and pointer. */
    public final void update() {
        if (Game.keys[2]) {
            Game.consumeKey(2);
            move(-1);
        } else if (Game.keys[8]) {
            Game.consumeKey(8);
            move(1);
        } else if (Game.keys[5]) {
            Game.consumeKey(5);
            choose(selectedIndex);
        }
        updatePointer();
    }

    private void move(int step) {
        if (count == 0) {
            return;
        }
        if (selectedIndex < 0) {
            // Nothing highlighted yet: start at the first row in view.
            selectedIndex = Math.min(count - 1, scrollOffset / rowHeight);
        } else {
            selectedIndex = Draw.clamp(selectedIndex + step, count - 1, true);
        }
        // Scroll so the highlighted row is fully in view.
        int rowTop = selectedIndex * rowHeight;
        if (rowTop < scrollOffset) {
            scrollOffset = rowTop;
        } else if (rowTop + rowHeight > scrollOffset + height) {
            scrollOffset = rowTop + rowHeight - height;
        }
        clampScroll();
    }

    private void choose(int index) {
        MenuEntry entry = (MenuEntry) items.get(index);
        if (entry != null) {
            entry.press();
        }
    }

    private void updatePointer() {
        if (Game.pointerTouched && Game.isPointerIn(x, y, width, height)) {
            dragStartY = Game.pointerY;
            dragStartOffset = scrollOffset;
            dragged = false;
        }
        if (dragStartY >= 0 && Game.pointerPressed) {
            int delta = dragStartY - Game.pointerY;
            if (delta > 4 || delta < -4) {
                dragged = true;
            }
            if (dragged) {
                scrollOffset = dragStartOffset + delta;
                clampScroll();
            }
        }
        if (Game.handled && dragStartY >= 0) {
            if (!dragged && Game.isPointerIn(x, y, width, height)) {
                int row = (Game.pointerY - y + scrollOffset) / rowHeight;
                if (row >= 0 && row < count) {
                    Game.handled = false;
                    selectedIndex = row;
                    choose(row);
                }
            }
            dragStartY = -1;
        }
    }

    private void clampScroll() {
        int max = count * rowHeight - height;
        if (scrollOffset > max) {
            scrollOffset = max;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }
}
