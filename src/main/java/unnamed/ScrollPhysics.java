/*
 * Turns pointer drags into list scrolling with tap detection, flicks and eased settling.
 * updateDrag reads Game's shared pointer state and moves the target offsets (scrollTarget
 * vertically, dragStartOffset horizontally). While a drag runs it also shifts the shown offsets
 * directly, and it picks snapIndex for taps and long presses. When no drag runs, stepPhysics
 * applies any flick to the targets and eases settledOffset and scrollOffset toward them.
 * paintOffset translates Graphics by the shown offsets, and setBounds fixes the area, item size
 * and maxScroll for a vertical single-column list.
 */
package unnamed;

public final class ScrollPhysics
{

    private int scrollOffset; // Current horizontal offset, eases towards dragStartOffset
    int settledOffset; // Current vertical offset, eases towards scrollTarget
    private int dragStartOffset; // Horizontal offset that scrollOffset moves to
    private int slideStep; // Last easing step from scrollOffset towards dragStartOffset
    private int settleStep; // Last easing step from settledOffset towards scrollTarget
    private int slideVelocity; // Fractional accumulator for easing scrollOffset
    private int settleVelocity; // Fractional accumulator for easing settledOffset
    int viewX, viewY, viewW, viewH, viewDepth;
    int viewScale;
    private boolean isVertical = true;  // Scrolls vertically when true, horizontally otherwise
    private boolean hasScrolled; // Set once the pointer has touched this area
    private int offsetX, offsetY; // Screen position of the scroll area
    private int length; // Width of the scroll area
    private int height; // Height of the scroll area
    private int flickVelocity; // Current flicking velocity, scaled by 100
    private int lastSample; // Pointer position when the drag started, -1000 once used
    private int columnCount; // Number of items in a row
    private int itemSize; // Size of each item
    int scrollTarget; // Vertical offset that settledOffset moves to
    private boolean wasFlicked; // True if a flick was still moving when the drag started
    private boolean isDragging; // True while the pointer drags this area
    private int maxScroll; // Max offset that the list can move to
    private int snapIndex; // Index of the tapped item, -1 when none
    private int idleFrames; // Updates counted while dragging
    private int[] sampleHistory = new int[3]; // Recent pointer positions used for flicking

    /**
     * Clears any earlier translation, clips to the area minus its bottom pixel row, then shifts by
     * the shown offsets; with settledOffset 30, content drawn at y 130 appears at screen y 100.
     */
    public final void paintOffset(final Graphics g, final int x, final int y, final int width, final int height)
    {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(x, y, width, height - 1);
        g.translate(-scrollOffset, -settledOffset);
    }

    /**
     * Handles one frame of pointer input and returns a new DragResult that flags whether a drag is
     * in progress. The vertical branch works on pointerY, scrollTarget and settledOffset.
     */
    public final DragResult updateDrag()
    {
        final int screenX = offsetX;
        final int screenY = offsetY;
        final int w = length;
        final int h = height;
        final ScrollPhysics scrollPhysics = this;
        if (isVertical)
        {

            if (Game.pointerPressed)
            {
                // A press inside the area starts a drag. The history is filled with the press
                // position so that the first delta is measured from it, and wasFlicked records
                // that a flick was still running, which rules out tap detection for this drag.
                if (!scrollPhysics.isDragging && Game.isPointerIn(screenX, screenY, w, h))
                {
                    int k = 0;
                    while (k < scrollPhysics.sampleHistory.length)
                    {
                        scrollPhysics.sampleHistory[k] = Game.pointerY;
                        ++k;
                    }
                    scrollPhysics.lastSample = Game.pointerY;
                    scrollPhysics.isDragging = true;
                    scrollPhysics.snapIndex = -1;
                    scrollPhysics.wasFlicked = scrollPhysics.flickVelocity != 0;
                    scrollPhysics.flickVelocity = 0;
                }
                else
                {
                    if (scrollPhysics.isDragging)
                    {
                        scrollPhysics.idleFrames++;
                        // A long press picks the item under the pointer: more than 5 updates, with
                        // the pointer on the press position and no flick running. The row comes
                        // from scrollTarget plus the pointer's depth into the area, the column
                        // from dragStartOffset plus its x. E.g. scrollTarget 100, depth 35, x 90,
                        // itemSize 40 and 3 columns give row 3, column 2, index 11.
                        if (scrollPhysics.idleFrames > 5 && scrollPhysics.lastSample == Game.pointerY && !scrollPhysics.wasFlicked)
                        {
                            scrollPhysics.lastSample = -1000;
                            if (scrollPhysics.columnCount > 1)
                            {
                                final int gridRow = (scrollPhysics.scrollTarget + Game.pointerY - screenY) / scrollPhysics.itemSize;
                                final int gridCol = (scrollPhysics.dragStartOffset + Game.pointerX - screenX) / scrollPhysics.itemSize;
                                scrollPhysics.snapIndex = gridRow * scrollPhysics.columnCount + gridCol;
                            }
                            else
                            {
                                scrollPhysics.snapIndex = (scrollPhysics.scrollTarget + Game.pointerY - screenY) / scrollPhysics.itemSize;
                            }
                        }
                        // Any movement since the last sample cancels a pending pick.
                        int delta = Game.pointerY - scrollPhysics.sampleHistory[0];
                        if (delta != 0 && scrollPhysics.snapIndex != -1)
                        {
                            scrollPhysics.snapIndex = -1;
                        }
                        int k = scrollPhysics.sampleHistory.length - 1;
                        while (k > 0)
                        {
                            scrollPhysics.sampleHistory[k] = scrollPhysics.sampleHistory[k - 1];
                            --k;
                        }
                        scrollPhysics.sampleHistory[0] = Game.pointerY;
                        // The target moves against the pointer and is held within 0 to maxScroll.
                        // The shown offset follows the full delta, or half of it once outside that
                        // range; e.g. at settledOffset -10, a delta of 8 moves it to -14, and
                        // stepPhysics later eases it back.
                        scrollPhysics.scrollTarget -= delta;
                        if (scrollPhysics.scrollTarget < 0)
                        {
                            scrollPhysics.scrollTarget = 0;
                        }
                        if (scrollPhysics.scrollTarget > scrollPhysics.maxScroll)
                        {
                            scrollPhysics.scrollTarget = scrollPhysics.maxScroll;
                        }
                        if (scrollPhysics.settledOffset < 0 || scrollPhysics.settledOffset > scrollPhysics.maxScroll)
                        {
                            delta /= 2;
                        }
                        scrollPhysics.settledOffset -= delta;
                    }
                }
            }
            int v = 0;
            // On release, a move under 20 pixels since the last sample and since the press, with
            // no flick running, counts as a tap. A tap picks an item and lets the list ease to
            // where it is shown, clamped into range. A release after a long-press pick only resets
            // the counter. Otherwise an overscrolled list eases back to the nearest bound, and a
            // list within range gets a flick.
            if (Game.pointerReleased && scrollPhysics.isDragging)
            {
                v = Game.pointerY - scrollPhysics.sampleHistory[0];
                Game.pointerReleased = false;
                if (Math.abs(v) < 20 && Math.abs(Game.pointerY - scrollPhysics.lastSample) < 20 && !scrollPhysics.wasFlicked)
                {
                    scrollPhysics.flickVelocity = 0;
                    scrollPhysics.scrollTarget = scrollPhysics.settledOffset;
                    scrollPhysics.lastSample = -1000;
                    if (scrollPhysics.columnCount > 1)
                    {
                        final int gridRow = (scrollPhysics.scrollTarget + Game.pointerY - screenY) / scrollPhysics.itemSize;
                        final int gridCol = (scrollPhysics.dragStartOffset + Game.pointerX - screenX) / scrollPhysics.itemSize;
                        scrollPhysics.snapIndex = gridRow * scrollPhysics.columnCount + gridCol;
                    }
                    else
                    {
                        scrollPhysics.snapIndex = (scrollPhysics.scrollTarget + Game.pointerY - screenY) / scrollPhysics.itemSize;
                    }
                    // Overscrolled, the list then eases back into range.
                    scrollPhysics.scrollTarget = Math.max(0, Math.min(scrollPhysics.scrollTarget, scrollPhysics.maxScroll));
                    scrollPhysics.idleFrames = 0;
                }
                else if (scrollPhysics.snapIndex != -1 && scrollPhysics.idleFrames > 5)
                {
                    scrollPhysics.idleFrames = 0;
                }
                else if (scrollPhysics.snapIndex == -1 && !scrollPhysics.wasFlicked)
                {
                    if (scrollPhysics.settledOffset < 0)
                    {
                        scrollPhysics.scrollTarget = 0;
                    }
                    else if (scrollPhysics.settledOffset > scrollPhysics.maxScroll)
                    {
                        scrollPhysics.scrollTarget = scrollPhysics.maxScroll;
                    }
                    else
                    {
                        int vT;
                        // The three differences add up to pointerY minus the oldest sample.
                        // Anything beyond 10 either way becomes a flick of fixed speed: v 14 gives
                        // flickVelocity -1000, which stepPhysics applies as -10 per update. A move
                        // of 10 or less gives no flick.
                        v = (Game.pointerY - scrollPhysics.sampleHistory[0]) + (scrollPhysics.sampleHistory[0] - scrollPhysics.sampleHistory[1]) + (scrollPhysics.sampleHistory[1] - scrollPhysics.sampleHistory[2]);
                        if (v > 10)
                        {
                            vT = 10;
                        }
                        else if (v < -10)
                        {
                            vT = -10;
                        }
                        else
                        {
                            vT = 0;
                        }
                        scrollPhysics.flickVelocity = -vT * 100;
                    }
                }
                scrollPhysics.isDragging = false;
                scrollPhysics.idleFrames = 0;
                // The shared release flag is cleared once this drag has used it.
                Game.pointerReleased = false;
            }
            final DragResult instanceT = new DragResult();
            DragResult mb = instanceT;
            mb.dragging = scrollPhysics.isDragging;
            return mb;
        }
        // Horizontal drag: the same steps as above on pointerX, dragStartOffset and scrollOffset,
        // with a tap giving a single column index from dragStartOffset.
        if (Game.pointerPressed)
        {
            if (!scrollPhysics.isDragging && Game.isPointerIn(screenX, screenY, w, h))
            {
                int k = 0;
                while (k < scrollPhysics.sampleHistory.length)
                {
                    scrollPhysics.sampleHistory[k] = Game.pointerX;
                    ++k;
                }
                scrollPhysics.lastSample = Game.pointerX;
                scrollPhysics.isDragging = true;
                scrollPhysics.snapIndex = -1;
                scrollPhysics.wasFlicked = scrollPhysics.flickVelocity != 0;
                scrollPhysics.flickVelocity = 0;
            }
            else
            {
                if (scrollPhysics.isDragging)
                {
                    scrollPhysics.idleFrames++;
                    if (scrollPhysics.idleFrames > 5 && scrollPhysics.lastSample == Game.pointerX && !scrollPhysics.wasFlicked)
                    {
                        scrollPhysics.lastSample = -1000;
                        scrollPhysics.snapIndex = (scrollPhysics.dragStartOffset + Game.pointerX - screenX) / scrollPhysics.itemSize;
                    }
                    int v;
                    if ((v = (Game.pointerX - scrollPhysics.sampleHistory[0])) != 0 && scrollPhysics.snapIndex != -1)
                    {
                        scrollPhysics.snapIndex = -1;
                    }
                    int k = scrollPhysics.sampleHistory.length - 1;
                    while (k > 0)
                    {
                        scrollPhysics.sampleHistory[k] = scrollPhysics.sampleHistory[k - 1];
                        --k;
                    }
                    scrollPhysics.sampleHistory[0] = Game.pointerX;
                    scrollPhysics.dragStartOffset -= v;
                    if (scrollPhysics.dragStartOffset < 0)
                    {
                        scrollPhysics.dragStartOffset = 0;
                    }
                    if (scrollPhysics.dragStartOffset > 0)
                    {
                        scrollPhysics.dragStartOffset = 0;
                    }
                    if (scrollPhysics.scrollOffset < 0 || scrollPhysics.scrollOffset > 0)
                    {
                        v /= 2;
                    }
                    scrollPhysics.scrollOffset -= v;
                }
            }
        }
        int v = 0;
        if (Game.pointerReleased && scrollPhysics.isDragging)
        {
            v = Game.pointerX - scrollPhysics.sampleHistory[0];
            Game.pointerReleased = false;
            if (Math.abs(v) < 20 && Math.abs(Game.pointerX - scrollPhysics.lastSample) < 20 && !scrollPhysics.wasFlicked)
            {
                scrollPhysics.flickVelocity = 0;
                scrollPhysics.dragStartOffset = scrollPhysics.scrollOffset;
                scrollPhysics.lastSample = -1000;
                scrollPhysics.snapIndex = (scrollPhysics.dragStartOffset + Game.pointerX - screenX) / scrollPhysics.itemSize;
                scrollPhysics.idleFrames = 0;
            }
            else if (scrollPhysics.snapIndex != -1 && scrollPhysics.idleFrames > 5)
            {
                scrollPhysics.idleFrames = 0;
            }
            else if (scrollPhysics.snapIndex == -1 && !scrollPhysics.wasFlicked)
            {
                if (scrollPhysics.scrollOffset < 0)
                {
                    scrollPhysics.dragStartOffset = 0;
                }
                else if (scrollPhysics.scrollOffset > 0)
                {
                    scrollPhysics.dragStartOffset = 0;
                }
                else
                {
                    int vT;
                    v = (Game.pointerX - scrollPhysics.sampleHistory[0]) + (scrollPhysics.sampleHistory[0] - scrollPhysics.sampleHistory[1]) + (scrollPhysics.sampleHistory[1] - scrollPhysics.sampleHistory[2]);
                    if (v > 10)
                    {
                        vT = 10;
                    }
                    else if (v < -10)
                    {
                        vT = -10;
                    }
                    else
                    {
                        vT = 0;
                    }
                    scrollPhysics.flickVelocity = -vT * 100;
                }
            }
            scrollPhysics.isDragging = false;
            scrollPhysics.idleFrames = 0;
            Game.pointerReleased = false;
        }
        final DragResult instanceT = new DragResult();
        DragResult mb = instanceT;
        mb.dragging = scrollPhysics.isDragging;
        return mb;

    }

    /**
     * Per update, records the first touch, advances a running flick, then eases the shown offsets
     * toward their targets unless a drag is running.
     */
    public final void stepPhysics()
    {
        // Remembers that the pointer has touched this area
        if (Game.isPointerIn(offsetX, offsetY, length, height) && (Game.pointerTouched && !hasScrolled))
        {
            hasScrolled = true;
        }
        // Handles flicking in both vertical and horizontal formats
        if (flickVelocity != 0 && !isDragging)
        {
            // If vertical - flick in vertical
            if (isVertical)
            {
                // The flick moves the target by flickVelocity / 100. Inside the range the shown
                // offset jumps with it; at either bound the target clamps and the shown offset is
                // left to ease.
                scrollTarget += (flickVelocity / 100);
                if (scrollTarget < 0)
                {
                    scrollTarget = 0;
                }
                else
                {
                    if (scrollTarget > maxScroll)
                    {
                        scrollTarget = maxScroll;
                    }
                    else
                    {
                        settledOffset = scrollTarget;
                    }
                }
            }
            else
            {
                dragStartOffset += flickVelocity / 100;
                if (dragStartOffset < 0)
                {
                    dragStartOffset = 0;
                }
                else
                {
                    if (dragStartOffset > 0)
                    {
                        dragStartOffset = 0;
                    }
                    else
                    {
                        scrollOffset = dragStartOffset;
                    }
                }
            }
            // Slide the flick to a stop
            flickVelocity = flickVelocity * 9 / 10;
            // From 1000 the velocity falls to 900, 810, 729, …, 105, and it is zeroed at 94 after
            // 21 updates; meanwhile the list moves 10, 9, 8, 7 … pixels per update.
            if (flickVelocity < 100 & flickVelocity > -100)
            {
                flickVelocity = 0;
            }
        }

        // While not dragging, ease the offsets towards their targets
        if (scrollOffset != dragStartOffset && !isDragging)
        {
            // Fixed-point easing adds a quarter of the remaining gap in 1/16 units, applies the
            // whole part and carries the low 4 bits. A gap of 100 closes by 25 on the first
            // update. From a zero carry, a gap of 1 needs four updates to build the carry to 16
            // and move one pixel, while a gap of -1 moves at once because the shift rounds down.
            slideStep = (dragStartOffset - scrollOffset) << 2;
            slideVelocity += slideStep;
            scrollOffset += (slideVelocity >> 4);
            slideVelocity &= 0xf;
        }
        if (settledOffset != scrollTarget && !isDragging)
        {
            settleStep = (scrollTarget - settledOffset) << 2;
            settleVelocity += settleStep;
            settledOffset += (settleVelocity >> 4);
            settleVelocity &= 0xf;
        }
    }

    /**
     * Sets up a vertical list of items.
     *
     * @param itemCount the number of items in the list
     * @param itemSize the size of each item
     * @param screenX the x position of the scroll area
     * @param screenY the y position of the scroll area
     * @param w the width of the scroll area
     * @param h the height of the scroll area
     */
    public final void setBounds(int itemCount, int itemSize, int screenX, int screenY, int w, int h)
    {
        offsetX = screenX;
        offsetY = screenY;
        this.itemSize = itemSize;
        length = w;
        height = h;
        isVertical = true;
        columnCount = 1;

        // E.g. 10 items of 40 in a 150-high area give maxScroll 250, the offset at which the last
        // item sits at the bottom.
        maxScroll = itemCount * itemSize - h;
        // If the items don't entirely fill the viewport, they can't be dragged
        if (maxScroll < 0)
        {
            maxScroll = 0;
        }
    }
}
