/*
 * Runs a two-phase item screen. Phase 0 draws the items in a six-column grid with key and touch
 * selection, and shows an info popup once the selection has stayed still for idleLimit ticks.
 * Phase 1 moves the selected item into one of five slots, swaps the slots around for thirty
 * rounds, then lets the player pick a slot, which update sends through Network.getInstance().
 * paint, update, handleKeys and handleTouch all branch on the static phase, which
 * enterRebuildPhase sets to 1. The phase-1 flags and the touch button list are static, so static
 * methods reach them without an instance, and the constructor resets those flags.
 */
package unnamed;

public final class RebuildScreen extends BaseTab {
    /**
     * Number of whole 32-pixel tiles across the inner frame (width less 4 pixels each side); paint
     * draws one more tile per axis to cover the remainder.
     */
    private int gridCols;
    private int gridRows;
    private int tileIndex;
    /**
     * An item's cell is (index % listColumns, index / listColumns); listRows only bounds the
     * painted background pattern.
     */
    private int listColumns;
    private int listRows;
    /**
     * Finished swap rounds in phase 1; reaching 30 ends the shuffle.
     */
    private int round;
    /**
     * Slot chosen by a tap or the pick button, waiting for update to send it; -1 means none.
     */
    private int pendingSlot;
    /**
     * Keyboard slot cursor, 0 to 4 once the shuffle ends, -1 before that.
     */
    private int cursor;
    /**
     * Index into items of the highlighted cell; a tap outside the items sets -1.
     */
    private int selectedIndex;
    /**
     * True from the moment update sends a pick until button case 4 resets it; it changes the touch
     * buttons and what back does.
     */
    private static boolean placing;
    private static boolean running;
    private boolean canSelect;
    private boolean newRound;
    public static boolean centerReached;
    /**
     * Where each slot ends its current swap; after a round it holds the new layout, and
     * centerPoint steers toward one of these entries.
     */
    private Vector2[] targetSlots;
    /**
     * Positions drawn while the shuffle runs; update moves the picked pairs along these.
     */
    private Vector2[] slots;
    /**
     * Fixed layout used for tap hit tests, the cursor marker and drawing after a pick.
     */
    private Vector2[] slotPositions;
    private Vector2 centerPoint;
    private static Button buttonOne;
    private static Button buttonTwo;
    private static Button buttonThree;
    private static Button buttonFour;
    private static Button buttonFive;
    /**
     * Touch-mode buttons on screen, rebuilt by refreshButtons; a static list because the static
     * methods fill it.
     */
    private static PopupMenu buttons = new PopupMenu((byte) 0);
    /**
     * Running phase-1 effects, updated each tick and dropped when done.
     */
    private PopupMenu effects;
    private PopupMenu items;
    /**
     * Slots swapping this round; an entry of -1 is unused, so the second pair only moves when
     * entries 2 and 3 are both set.
     */
    private int[] pickedSlots;
    /**
     * Unit directions: moveA takes pickedSlots[0] toward [1], moveB the reverse, moveC and moveD
     * do the same for [2] and [3].
     */
    private Vector2 moveA;
    private Vector2 moveB;
    private Vector2 moveC;
    private Vector2 moveD;
    /**
     * Pixels each swapping slot moves per tick; moveStep is added each tick up to 16.
     */
    private float moveProgress;
    private float moveStep;
    /**
     * Pixels centerPoint moves per tick; it grows by 0.5 each tick, so the item speeds up.
     */
    private float centerScale;
    private static byte phase;
    private static byte selectedSlot;
    /**
     * Slot that was picked; while it is -1 paint draws the moving slots, otherwise the fixed
     * slotPositions.
     */
    private int activeSlot;
    private ScrollBar scrollBar;
    public static boolean showingAnswer;
    private int gridX;
    private int cellSize = slotSize;
    private Bitmap rebuildImage;

    public RebuildScreen(String title, PopupMenu items) {
        tileIndex = 12;
        listColumns = 6;
        listRows = 6;
        effects = new PopupMenu((byte) 0);
        this.items = new PopupMenu((byte) 0);
        // The duplicate check in update compares against these entries, so -1 stands for an empty
        // pick.
        pickedSlots = new int[]{-1, -1, -1, -1};
        moveProgress = 0;
        moveStep = 1;
        centerScale = 1;
        pendingSlot = -1;
        cursor = -1;
        activeSlot = -1;
        // These static flags outlive any one screen, so each new screen sets them back here.
        selectedSlot = -1;
        this.name = title;
        placing = false;
        running = false;
        canSelect = false;
        centerReached = false;
        newRound = true;
        showingAnswer = false;
        round = 0;

        // The caller's list replaces the empty one made above; paint, update and handleKeys all
        // read this list.
        this.items = items;

        phase = 0;
        kind = 0;
        // The grid starts one cell plus three paddings right of originX; its top sits a fifth of
        // the screen height plus one cell down.
        gridX = originX + cellSize + padding * 3;
        originY = Game.screenHeight / 5 + cellSize;
        // Example: width 210 gives (210 - 8) / 32 = 6 whole tiles.
        gridCols = (width - 4 * 2) / 32;
        gridRows = (height - 4 * 2) / 32;

        // Five slots around the centre at offsets (-52,-16), (-32,45), (32,45), (52,-16) and
        // (0,-52); each array gets its own Vector2 objects, so moving slots leaves slotPositions
        // where they are.
        slotPositions = new Vector2[5];
        slotPositions[0] = new Vector2(gridX + width / 2 - 52, originY + height / 2 - 16);
        slotPositions[1] = new Vector2(gridX + width / 2 - 32, originY + height / 2 + 45);
        slotPositions[2] = new Vector2(gridX + width / 2 + 32, originY + height / 2 + 45);
        slotPositions[3] = new Vector2(gridX + width / 2 + 52, originY + height / 2 - 16);
        slotPositions[4] = new Vector2(gridX + width / 2, originY + height / 2 - 52);
        targetSlots = new Vector2[5];
        targetSlots[0] = new Vector2(gridX + width / 2 - 52, originY + height / 2 - 16);
        targetSlots[1] = new Vector2(gridX + width / 2 - 32, originY + height / 2 + 45);
        targetSlots[2] = new Vector2(gridX + width / 2 + 32, originY + height / 2 + 45);
        targetSlots[3] = new Vector2(gridX + width / 2 + 52, originY + height / 2 - 16);
        targetSlots[4] = new Vector2(gridX + width / 2, originY + height / 2 - 52);
        slots = new Vector2[5];
        slots[0] = new Vector2(gridX + width / 2 - 52, originY + height / 2 - 16);
        slots[1] = new Vector2(gridX + width / 2 - 32, originY + height / 2 + 45);
        slots[2] = new Vector2(gridX + width / 2 + 32, originY + height / 2 + 45);
        slots[3] = new Vector2(gridX + width / 2 + 52, originY + height / 2 - 16);
        slots[4] = new Vector2(gridX + width / 2, originY + height / 2 - 52);
        centerPoint = new Vector2(gridX + width / 2, originY + height / 2);

        // The second argument is the id handed to onButtonAction: buttonOne starts the shuffle
        // (0), buttonTwo sends the selection (1), buttonThree sends the take message (2).
        buttonOne = new Button(Assets.iconOne, 0, this);
        buttonTwo = new Button(Assets.iconTwo, 1, this);
        buttonThree = new Button(Assets.iconThree, 2, this);
        // Button ids, not field names, pick the onButtonAction case: buttonFour triggers case 4 and
        // buttonFive triggers case 3.
        buttonFour = new Button(Assets.iconFour, 4, this);
        buttonFive = new Button(Assets.iconTwo, 3, this);
        backButton = new Button(Assets.iconBack, -1, this);

        if (Game.touchMode) {
            backButton.icon = Assets.iconBackActive;
        }

        // buttonOne and buttonTwo share the centre spot; refreshButtons never lists both, as phase
        // 0 adds only buttonTwo and phase 1 only buttonOne. buttonFive is never placed.
        if (sideWidth > 0) {
            int y = sideY + baseY;
            int x = sideX;
            if (wideScreen) {
                buttonOne.place(x + sideWidth / 2, y - 10, FontLib.title, buttonOne.icon);
                buttonTwo.place(x + sideWidth / 2, y - 10, FontLib.title, buttonTwo.icon);
                buttonThree.place(x + sideWidth / 2 - 30, y - 10, FontLib.title, buttonThree.icon);
                buttonFour.place(x + sideWidth / 2 + 30, y - 10, FontLib.title, buttonFour.icon);
            } else {
                buttonOne.place(x + sideWidth / 2, y - 15, null, buttonOne.icon);
                buttonTwo.place(x + sideWidth / 2, y - 15, null, buttonTwo.icon);
                buttonThree.place(x + sideWidth / 2 - 42, y - 15, null, buttonThree.icon);
                buttonFour.place(x + sideWidth / 2 + 42, y - 15, null, buttonFour.icon);
            }
        } else if (Game.touchMode) {
            buttonOne.place(Button.WIDTH / 2 + 2, Game.screenHeight - Button.HEIGHT / 2 - 2, null, buttonOne.icon);
            buttonTwo.place(Button.WIDTH / 2 + 2, Game.screenHeight - Button.HEIGHT / 2 - 2, null, buttonTwo.icon);
            buttonThree.place(Button.WIDTH / 2 + 2 - 42, Game.screenHeight - Button.HEIGHT / 2 - 2, null, buttonThree.icon);
            buttonFour.place(Button.WIDTH / 2 + 2 + 42, Game.screenHeight - Button.HEIGHT / 2 - 2, null, buttonFour.icon);
        }

        setup();
    }

    @Override
    public final void setup() {
        // The grid scroll bar covers the grid area and ranges up to the camera's maxY.
        scrollBar = new ScrollBar(gridX, originY, width, height, BaseScreen.camera.maxY);
        refreshButtons();
        // With keys, focus starts on buttonTwo and the alternate focus on back.
        if (!Game.touchMode) {
            focused = buttonTwo;
            altFocus = backButton;
        }
        effects.clear();
        rebuildImage = Bitmap.load("/interface/rebuild.img");
    }

    public final void paint(Graphics g) {
        // Phase 0: the item grid, scrolled by the camera.
        if (phase == 0) {
            try {
                Game.resetOrigin(g);
                // The clip widens the grid by one padding on each side; translating by the camera
                // makes the rows scroll.
                g.clipRect(gridX - padding, originY, width + (padding << 1), height - padding / 2 + 1);
                g.translate(-BaseScreen.camera.x, -BaseScreen.camera.y);

                // palette[1] fills six rows, then palette[0] covers every odd column and every odd
                // row, so only cells whose column and row are both even keep palette[1].
                g.setColor(palette[1]);
                g.fillRect(gridX, originY, width, cellSize * listRows);
                g.setColor(palette[0]);
                for (int i = 0; i < listColumns / 2; i++) {
                    g.fillRect(gridX + cellSize + (i * cellSize << 1), originY, cellSize, cellSize * listRows);
                }
                for (int i = 0; i < listRows / 2; i++) {
                    g.fillRect(gridX, originY + cellSize + (i * cellSize << 1), width, cellSize);
                }

                // Shown only in mode 1: a palette[3] cell with a palette[2] fill inset by 1 pixel,
                // leaving a 1-pixel border.
                if (selectedIndex >= 0 && mode == 1) {
                    g.setColor(palette[3]);
                    g.fillRect(gridX + (selectedIndex % listColumns) * cellSize, originY + (selectedIndex / listColumns) * cellSize, cellSize, cellSize);
                    g.setColor(palette[2]);
                    g.fillRect(gridX + (selectedIndex % listColumns) * cellSize + 1, originY + (selectedIndex / listColumns) * cellSize + 1, cellSize - 2, cellSize - 2);
                }

                // Item i is centred in its cell; for example, i = 13 gives column 1 and row 2.
                for (int i = 0; i < items.size(); i++) {
                    Item srcItem, item;
                    if ((srcItem = (Item) items.get(i)) != null) {
                        // Type 7 items take their look from Item.get(id). Until that lookup
                        // returns an item, the cell stays empty and preload is asked again each
                        // frame.
                        if (srcItem.type == 7) {
                            if ((item = Item.get(srcItem.id)) != null) {
                                srcItem.applyStyle(item.name, item.description, item.notes, item.icon, item.category, (short) item.sheet, item.frame, item.level, item.width);
                                srcItem.draw(g, gridX + cellSize / 2 + i % listColumns * cellSize,
                                        originY + cellSize / 2 + i / listColumns * cellSize, cellSize, 0, 0);
                                // Items with a count above zero get the select frame drawn over
                                // their cell.
                                if (srcItem.count > 0) {
                                    g.drawRegion(Draw.selectFrame, 0, 0, cellSize - 1, cellSize - 1, 0, gridX + cellSize / 2 + i % listColumns * cellSize,
                                            originY + cellSize / 2 + i / listColumns * cellSize, 3);
                                }
                            } else {
                                Item.preload(srcItem.id);
                            }
                        } else {
                            srcItem.draw(g, gridX + cellSize / 2 + i % listColumns * cellSize, originY
                                    + cellSize / 2 + i / listColumns * cellSize, cellSize, 0, 0);
                            if (srcItem.count > 0) {
                                g.drawRegion(Draw.selectFrame, 0, 0, cellSize - 1, cellSize - 1, 0, gridX + cellSize / 2 + i % listColumns * cellSize,
                                        originY + cellSize / 2 + i / listColumns * cellSize, 3);
                            }
                        }
                    }
                }

                // The popup needs no menu, dialog or popup open, mode 1, and idleTicks past
                // idleLimit, so it appears one tick after update has filled in its contents.
                if (!Game.menu.visible && Game.pendingDialog == null && Game.popup == null && mode == 1 && idleTicks > idleLimit) {
                    drawPopup(g, false);
                    // The buttons sit along the screen bottom, outside the grid's clip.
                    Game.resetOrigin(g);
                    if (buttons != null) {
                        Button b;
                        for (int i = 0; i < buttons.size(); i++) {
                            b = (Button) buttons.get(i);
                            b.draw(g, b.x, b.y);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        } else if (phase == 1) {
            try {
                // Phase 1 clips to 2 pixels inside the play area.
                g.setClip(gridX + 2, originY + 2, width - 4, height - 4);
                // Tiles run every 32 pixels from 4 pixels inside the edge. Example: width 210
                // covers 202 pixels, columns 0 to 5 reach 192, and column 6 is drawn at 202 - 32 =
                // 170 so it ends at the inner edge.
                if (!Game.lowDetail) {
                    for (int i = 0; i <= gridCols; i++) {
                        for (int j = 0; j <= gridRows; j++) {
                            tileIndex = 12;
                            if (j == 0) {
                                tileIndex = 12;
                            }
                            if (i == gridCols) {
                                if (j == gridRows) {
                                    g.drawImage(tileImages[tileIndex], gridX + 4 + (width - 4 * 2) - 32,
                                            originY + 4 + height - 4 * 2 - 32, 0);
                                } else {
                                    g.drawImage(tileImages[tileIndex], gridX + 4 + (width - 4 * 2) - 32, originY + 4 + (j << 5), 0);
                                }
                            } else {
                                if (j == gridRows) {
                                    g.drawImage(tileImages[tileIndex], gridX + 4 + (i << 5), originY + 4 + height - 4 * 2 - 32, 0);
                                } else {
                                    g.drawImage(tileImages[tileIndex], gridX + 4 + (i << 5), originY + 4 + (j << 5), 0);
                                }
                            }
                        }
                    }
                } else {
                    // In low detail a single frame replaces the tiles.
                    drawFrame(g, gridX + 4, originY + 4, width - 4 * 2, height - 4 * 2, 4);
                }

                g.drawImage(rebuildImage, gridX + width / 2 - 54, originY + height / 2 - 52, 0);
                g.drawRegion(rebuildImage, 0, 0, 54, 105, 2, gridX + width / 2, originY + height / 2 - 52, 0);

                // The selected item rides on centerPoint until it gets within 20 pixels of its
                // slot.
                Item selectedItem = (Item) items.get(selectedIndex);
                if (!centerReached && selectedItem != null) {
                    g.drawImage(Draw.highlight, (int) centerPoint.x, (int) centerPoint.y, 3);
                    selectedItem.draw(g, (int) centerPoint.x, (int) centerPoint.y, 20, 0, 0);
                }
                // Three cases: during the shuffle, empty frames at the moving positions; after a
                // pick, the item at selectedSlot and frames elsewhere at the fixed positions.
                // showingAnswer draws the same as the plain case, except that the picked slot is
                // not skipped.
                for (int i = 0; i < slots.length; i++) {
                    if (activeSlot == -1) {
                        g.drawImage(Draw.slotFrame, (int) slots[i].x, (int) slots[i].y, 3);
                    } else if (showingAnswer) {
                        if (selectedSlot == i) {
                            g.drawImage(highlight, (int) slotPositions[i].x, (int) slotPositions[i].y, 3);
                            selectedItem.draw(g, (int) slotPositions[i].x, (int) slotPositions[i].y, 20, 0, 0);
                        } else {
                            g.drawImage(Draw.slotFrame, (int) slotPositions[i].x, (int) slotPositions[i].y, 3);
                        }
                    } else if (selectedSlot == i) {
                        g.drawImage(highlight, (int) slotPositions[i].x, (int) slotPositions[i].y, 3);
                        selectedItem.draw(g, (int) slotPositions[i].x, (int) slotPositions[i].y, 20, 0, 0);
                    } else {
                        // The picked slot is skipped outright; continue also skips the cursor
                        // marker for this pass of the loop.
                        if (activeSlot == i) {
                            continue;
                        }
                        g.drawImage(Draw.slotFrame, (int) slotPositions[i].x, (int) slotPositions[i].y, 3);
                    }
                    // The marker sits 10 to 14 pixels above the cursor slot, stepping with
                    // frameCount % 5. Its frame is the sprite's full width and a tenth of its
                    // height, measured once on first use.
                    if (!Game.touchMode) {
                        if (canSelect) {
                            if (cursor >= 0) {
                                // bouncing marker over the slot under the cursor
                                if (Npc.spriteWidth == 0) {
                                    Npc.spriteWidth = Bitmap.width(Npc.sprite.image);
                                    Npc.spriteHeight = Bitmap.height(Npc.sprite.image) / 10;
                                }
                                g.drawRegion(Npc.sprite, 0, 0, Npc.spriteWidth, Npc.spriteHeight, 0, (int) slotPositions[cursor].x, (int) slotPositions[cursor].y - Game.frameCount % 5 - 10, 3);
                            }
                        }
                    }
                }

                for (int i = 0; i < effects.size(); i++) {
                    ((Effect) effects.get(i)).draw(g);
                }

                // Buttons show in mode 1 or when a side panel exists, and only with no overlay
                // open.
                if (!Game.menu.visible && Game.pendingDialog == null && Game.popup == null && ((mode == 1) || sideWidth > 0)
                        && buttons != null) {
                    Game.resetOrigin(g);
                    Button b;
                    for (int i = 0; i < buttons.size(); i++) {
                        b = (Button) buttons.get(i);
                        b.draw(g, b.x, b.y);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void update() {
        try {
            if (phase == 0) {
                // Grid logic runs only in mode 1; leaving mode 1 clears the idle counter.
                if (mode == 1) {
                    if (bar != null) {
                        bar.tick();
                    }

                    // Touch scrolling goes through the scroll bar; otherwise the camera eases
                    // toward its target.
                    if (Game.touchMode) {
                        scrollBar.tick();
                    } else {
                        BaseScreen.camera.step();
                    }

                    PopupMenu menu;
                    // An empty list drops back to mode 0.
                    if ((menu = items).size() == 0) {
                        mode = 0;
                    } else {
                        int prevSelection = selectedIndex;

                        PopupMenu list = menu;
                        // The counter stops at idleLimit + 2, and the popup is built only on the
                        // tick it equals idleLimit. Example: with idleLimit 10, ticks 1 to 10
                        // count, the build runs at 10, paint shows the popup from 11, and counting
                        // stops at 12.
                        if (idleTicks < idleLimit + 2 && ++idleTicks == idleLimit) {
                            RebuildScreen screen = this;
                            PopupMenu itemList = screen.items;
                            screen.popupItems = null;
                            screen.popupSkin = null;
                            screen.notes = null;
                            if (screen.selectedIndex < itemList.size() && screen.selectedIndex >= 0) {
                                Item item;
                                // A locked item restarts the countdown, so its popup is never
                                // built.
                                if ((item = (Item) itemList.get(screen.selectedIndex)).isLocked()) {
                                    idleTicks = 0;
                                } else {
                                    if (item.type == 9) {
                                        PopupScreen.entry = (Tooltip) item;
                                        screen.isTooltip = true;
                                    } else {
                                        screen.isTooltip = false;
                                    }
                                    screen.title = item.name;
                                    screen.details = item.description;
                                    // Notes and the alternate skin are copied only for type 3
                                    // items, or for any item when kind is 8.
                                    if (item.type == 3 || screen.kind == 8) {
                                        screen.notes = item.notes;
                                        screen.popupAlt = item.altSkin;
                                    }

                                    screen.bar = null;
                                    // In the side panel, height is one title line plus the
                                    // sub-items plus the notes. Example: 3 sub-items and 2 notes
                                    // give 6 lines, and a bar is added only when 6 * lineHeight
                                    // exceeds sideHeight.
                                    if (sideWidth > 0) {
                                        int lines = 1;
                                        screen.popupItems = item.subItems;
                                        screen.popupInfo = item.subInfo;
                                        if (item.subItems != null) {
                                            lines = 1 + screen.popupItems.length;
                                        }
                                        if (item.notes != null) {
                                            lines += item.notes.length;
                                        }

                                        if (lines * Game.lineHeight > sideHeight) {
                                            screen.bar = new ScrollBar(sideX, sideY, sideWidth, sideHeight, lines * Game.lineHeight - sideHeight);
                                        } else if (Game.touchMode) {
                                            screen.bar = new ScrollBar(sideX, sideY, sideWidth, sideHeight, 0);
                                        }
                                    } else {
                                        screen.popupWidth = item.width;
                                        // Columns 0 and 1 open the popup at the cell centre,
                                        // columns 2 to 4 centre it on the cell, and column 5 ends
                                        // it at the cell centre, keeping it inside the grid width.
                                        if (screen.selectedIndex % screen.listColumns < 2) {
                                            screen.popupLeft = screen.gridX + cellSize / 2 + selectedIndex % screen.listColumns * cellSize;
                                        } else if (screen.selectedIndex % screen.listColumns < 5) {
                                            screen.popupLeft = screen.gridX + cellSize / 2 + screen.selectedIndex % screen.listColumns * cellSize - screen.popupWidth / 2;
                                        } else {
                                            screen.popupLeft = screen.gridX + cellSize / 2 + screen.selectedIndex % screen.listColumns * cellSize - screen.popupWidth;
                                        }
                                        // The popup's place is known now: its scroll bar is built there.
                                        screen.layoutItemMenu(item);
                                    }
                                }
                            } else {
                                // A selection past the end, for example after the list shrank,
                                // moves to the last item and restarts the countdown.
                                if (screen.selectedIndex > itemList.size() - 1) {
                                    screen.selectedIndex = itemList.size() - 1;
                                }
                                idleTicks = 0;
                            }
                        }

                        Item matchedItem;
                        // Runs every tick while no sub-item popup is open. Items with sub-items
                        // set one up, which stops this branch; others bump useCount each tick.
                        if (this.popupItems == null && prevSelection >= 0 && prevSelection < list.size() && (matchedItem = (Item) list.get(prevSelection)).type != 5) {
                            if (matchedItem.subItems == null) {
                                // The use message goes out only when useCount % 100 is 3 (such as
                                // 3, 103, 203) and only for kind 0.
                                if (matchedItem.useCount % 100 == 3) {
                                    if (this.kind == 0) {
                                        Network.getInstance().sendUse((byte) 0, (byte) matchedItem.id);
                                    }
                                    matchedItem.useCount++;
                                } else {
                                    matchedItem.useCount++;
                                }
                            } else {
                                this.popupItems = matchedItem.subItems;
                                this.popupInfo = matchedItem.subInfo;
                                this.layoutItemMenu(matchedItem);
                            }
                        }

                    }
                } else {
                    idleTicks = 0;
                }
            } else if (phase == 1) {
                // A removed effect shifts the rest down, so i is stepped back to avoid skipping
                // the next one.
                for (int i = 0; i < effects.size(); i++) {
                    Effect e;
                    (e = (Effect) effects.get(i)).update();
                    if (e.done) {
                        effects.remove(e);
                        i--;
                    }
                }

                // A pending pick is sent once: a message effect appears at the slot, selection
                // closes, and placing switches the touch buttons.
                if (pendingSlot >= 0) {
                    Message m = new Message(34, (int) slotPositions[pendingSlot].x, (int) slotPositions[pendingSlot].y);
                    effects.add(m);
                    Network.getInstance().send((byte) 2, (byte) pendingSlot);
                    activeSlot = pendingSlot;
                    pendingSlot = -1;
                    canSelect = false;
                    placing = true;
                    refreshButtons();
                }

                // This reads targetSlots[selectedSlot], so setSelectedSlot must have stored 0 to 4
                // first. The speed runs 1.5, 2, 2.5 and so on, and the move ends within 20 pixels.
                if (!centerReached) {
                    Vector2 direction = Vector2.direction(centerPoint, targetSlots[selectedSlot]);
                    direction.normalize();
                    centerScale += 0.5F;

                    centerPoint.add(direction.x * centerScale, direction.y * centerScale);

                    if (isNear(centerPoint, targetSlots[selectedSlot])) {
                        selectedSlot = -1;
                        centerReached = true;
                    }
                }

                // Round 30 stops the shuffle; round 29's end has already opened slot selection.
                if (round >= 30) {
                    running = false;
                }

                if (running) {
                    // Each tick of the shuffle clears Game.handled.
                    Game.handled = false;
                    if (newRound) {
                        int limit = 0;

                        // Up to round 16 a single pair swaps; later, four slots swap unless
                        // MathUtil.random(2) returns 0.
                        if (round > 16) {
                            limit = MathUtil.random(2);
                        }

                        if (limit == 0) {
                            limit = 2;
                        } else {
                            limit = 4;
                        }

                        // pick two or four distinct slots to swap this round
                        int index = 0;
                        int value;
                        boolean duplicate;
                        // Draws until limit distinct values are stored, rejecting any already
                        // present; this relies on all four entries being -1 at the start of each
                        // round.
                        while (index < limit) {
                            duplicate = false;
                            value = MathUtil.random(5);
                            for (int i = 0; i < pickedSlots.length; i++) {
                                if (value == pickedSlots[i]) {
                                    duplicate = true;
                                }
                            }

                            if (!duplicate) {
                                pickedSlots[index] = value;
                                index++;
                            }
                        }

                        moveA = Vector2.direction(slots[pickedSlots[0]], slots[pickedSlots[1]]);
                        moveB = Vector2.direction(slots[pickedSlots[1]], slots[pickedSlots[0]]);
                        moveA.normalize();
                        moveB.normalize();

                        if (pickedSlots[2] >= 0 && pickedSlots[3] >= 0) {
                            moveC = Vector2.direction(slots[pickedSlots[2]], slots[pickedSlots[3]]);
                            moveD = Vector2.direction(slots[pickedSlots[3]], slots[pickedSlots[2]]);
                            moveC.normalize();
                            moveD.normalize();
                        }

                        newRound = false;
                        // The starting speed is the round number, capped at 16: round 5 starts at
                        // 5 pixels per tick, round 20 at 16.
                        moveProgress = round < 16 ? round : 16;
                    } else {
                        if (moveProgress < 16) {
                            moveProgress += moveStep;
                        }

                        // Each tick the pairs move moveProgress pixels along their unit
                        // directions.
                        slots[pickedSlots[0]].add(moveA.x * moveProgress, moveA.y * moveProgress);
                        slots[pickedSlots[1]].add(moveB.x * moveProgress, moveB.y * moveProgress);
                        if (pickedSlots[2] >= 0 && pickedSlots[3] >= 0) {
                            slots[pickedSlots[2]].add(moveC.x * moveProgress, moveC.y * moveProgress);
                            slots[pickedSlots[3]].add(moveD.x * moveProgress, moveD.y * moveProgress);
                        }

                        // Only the first pair is tested. On arrival every moving slot snaps onto
                        // its partner's target, and the targets are set to the new positions, so
                        // the two targets trade places as well.
                        if (isNear(slots[pickedSlots[0]], targetSlots[pickedSlots[1]])) {
                            slots[pickedSlots[0]].set(targetSlots[pickedSlots[1]]);
                            slots[pickedSlots[1]].set(targetSlots[pickedSlots[0]]);
                            targetSlots[pickedSlots[0]].set(slots[pickedSlots[0]]);
                            targetSlots[pickedSlots[1]].set(slots[pickedSlots[1]]);

                            if (pickedSlots[2] >= 0 && pickedSlots[3] >= 0) {
                                slots[pickedSlots[2]].set(targetSlots[pickedSlots[3]]);
                                slots[pickedSlots[3]].set(targetSlots[pickedSlots[2]]);
                                targetSlots[pickedSlots[2]].set(slots[pickedSlots[2]]);
                                targetSlots[pickedSlots[3]].set(slots[pickedSlots[3]]);
                            }

                            // Round 29 is the last swap: the cursor starts on slot 0 and, with
                            // keys, focus moves to the pick button.
                            if (round == 29) {
                                canSelect = true;
                                cursor = 0;
                                if (!Game.touchMode) {
                                    focused = buttonFive;
                                }
                            }

                            newRound = true;
                            round++;

                            // Clearing pickedSlots is what lets the next round's duplicate check
                            // accept any slot.
                            for (int i = 0; i < pickedSlots.length; i++) {
                                pickedSlots[i] = -1;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places the floating popup above or below the selected cell and builds its scroll bar.
     * Example: with cellSize 24 and camera.y 60, topRows is 2, so a selection in row 1 opens below
     * its cell and one in row 3 opens above it.
     */
    private void layoutItemMenu(Item base) {
        int topRows = 0;
        if (BaseScreen.camera.y > 0) {
            topRows = BaseScreen.camera.y / cellSize;
        }
        int lines = 1;
        this.popupItems = base.subItems;
        this.popupInfo = base.subInfo;
        if (base.subItems != null) {
            lines = 1 + this.popupItems.length;
        }
        if (base.notes != null) {
            lines += base.notes.length;
        }
        if (this.selectedIndex / this.listColumns < topRows) {
            // Below the cell it starts 2 pixels under the cell, but is pulled up so its lines plus
            // one end above the footer.
            this.popupTop = originY + (this.selectedIndex / this.listColumns + 1) * cellSize + 2;
            if (this.popupTop - BaseScreen.camera.y + (lines + 1) * Game.lineHeight > Game.screenHeight - (Game.footerHeight - 5)) {
                this.popupTop = Game.screenHeight - (Game.footerHeight - 5) - ((lines + 1) * Game.lineHeight - BaseScreen.camera.y);
            }
        } else {
            // Above the cell it ends 7 pixels over the cell, but never starts within 6 pixels of
            // the visible top.
            this.popupTop = originY + this.selectedIndex / this.listColumns * cellSize - 7 - lines * Game.lineHeight;
            if (this.popupTop - BaseScreen.camera.y < 6) {
                this.popupTop = BaseScreen.camera.y + 6;
            }
        }
        // The scroll range is the overflow of lines plus one past sideHeight.
        if ((lines + 1) * Game.lineHeight > sideHeight) {
            this.bar = new ScrollBar(this.popupLeft, this.popupTop, this.popupWidth, sideHeight, (lines + 1) * Game.lineHeight - sideHeight);
        }
    }

    public final void close() {
        mode = 0;
        super.close();
    }

    /**
     * Uses straight-line distance; (0,0) to (12,16) is exactly 20, which counts as not near.
     */
    private static boolean isNear(Vector2 a, Vector2 b) {
        float x = b.x - a.x;
        float y = b.y - a.y;
        double distance = MathUtil.sqrt(x * x + y * y);
        if (distance < 20) {
            return true;
        }
        return false;
    }

    /**
     * Moves every screen to phase 1, since phase is static, and rebuilds the touch buttons for it.
     */
    public static void enterRebuildPhase() {
        phase = 1;
        refreshButtons();
    }

    /**
     * Touch mode only: phase 0 shows the send button; phase 1 shows take and the reset button
     * while placing, the start button before the shuffle, and nothing while it runs.
     */
    private static void refreshButtons() {
        if (Game.touchMode) {
            buttons.clear();

            if (phase == 0) {
                buttons.add(buttonTwo);
            } else {
                if (placing) {
                    buttons.add(buttonThree);
                    buttons.add(buttonFour);
                } else {
                    if (!running) {
                        buttons.add(buttonOne);
                    }
                }
            }
        }
    }

    /**
     * Keys 2 and 8 move the grid selection one row back or forward, and keys 4 and 6 one cell; in
     * phase 1, keys 4 and 6 move the slot cursor.
     */
    public final void handleKeys() {
        int prevSelection = selectedIndex;
        boolean hasSelection = false;
        PopupMenu menu = this.items;

        if (mode == 1) {
            if (phase == 1) {
                if (canSelect) {
                    // The cursor wraps: 0 moves to 4, and 4 moves to 0.
                    if (Game.keys[4]) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = 4;
                        }
                        Game.consumeKey(4);
                    } else if (Game.keys[6]) {
                        cursor++;
                        if (cursor > 4) {
                            cursor = 0;
                        }
                        Game.consumeKey(6);
                    }
                }
            } else {
                if (bar != null) {
                    // With a popup bar open, keys 2 and 8 scroll it by a line. A press only moves
                    // it while it is inside the range, and once it reaches or passes an end the
                    // next press pins it there.
                    if (Game.keys[2]) {
                        if (bar.value > 0) {
                            bar.value -= Game.lineHeight;
                        } else {
                            bar.value = 0;
                        }
                        Game.consumeKey(2);
                    } else if (Game.keys[8]) {
                        if (bar.value < bar.max) {
                            bar.value += Game.lineHeight;
                        } else {
                            bar.value = bar.max;
                        }
                        Game.consumeKey(8);
                    }
                } else {
                    if (Game.keys[2]) {
                        selectedIndex -= listColumns;
                        Game.consumeKey(2);
                        hasSelection = true;
                    } else if (Game.keys[8]) {
                        selectedIndex += listColumns;
                        Game.consumeKey(8);
                        hasSelection = true;
                    }
                }

                // Key 4 on the first column leaves grid mode instead of moving.
                if (Game.keys[4]) {
                    if (selectedIndex % listColumns == 0) {
                        mode = 0;
                    } else {
                        --selectedIndex;
                    }
                    Game.consumeKey(4);
                    hasSelection = true;
                } else if (Game.keys[6]) {
                    ++selectedIndex;
                    Game.consumeKey(6);
                    hasSelection = true;
                }

                // Any move closes the popup scroll bar, clamps the index to the list size and
                // queues sound cue 10.
                if (hasSelection) {
                    bar = null;
                    selectedIndex = clamp(selectedIndex, menu.size() - 1, false);
                    Sound.cue = 10;
                }

                // The camera aims one row above the selection; row 3 targets 2 * cellSize. The
                // idle countdown restarts, so the popup rebuilds for the new item.
                if (prevSelection != selectedIndex) {
                    BaseScreen.camera.setTarget(0, (selectedIndex / listColumns - 1) * cellSize);
                    idleTicks = 0;
                }
            }
        }
        super.handleKeys();
    }

    public final void handleTouch() {
        int mx;
        int mw;
        int mh;

        if (phase == 1) {
            // Each slot's hit box is the slot frame's size, centred on its fixed position; the
            // first slot hit wins.
            mw = Bitmap.width(Draw.slotFrame.image);
            mh = Bitmap.height(Draw.slotFrame.image);

            if (canSelect) {

                for (int i = 0; i < slots.length; i++) {
                    if (Game.hit((int) slotPositions[i].x - (mw / 2), (int) slotPositions[i].y - (mh / 2), mw, mh)) {
                        pendingSlot = i;
                        Game.handled = false;
                        break;
                    }
                }
            }
        } else if (phase == 0) {
            boolean popupHit = false;
            // A touch on the popup bar scrolls it and keeps the grid from seeing that touch.
            if (bar != null) {
                if (Game.hit(bar.x, bar.y, bar.width, bar.height)) {
                    bar.update();
                    popupHit = true;
                }
            }

            if (Game.touchMode && !popupHit) {
                scrollBar.update();
                BaseScreen.camera.y = scrollBar.offset;
            }

            if (Game.hit(gridX, originY, listColumns * cellSize, height - padding / 2) && !popupHit) {
                // The index is column plus scrolled row times listColumns. Example: cellSize 24,
                // pointer 50 right of gridX and 30 below originY, camera.y 48 gives 2 + 3 * 6 =
                // 20.
                if ((mx = (Game.pointerX - gridX) / cellSize + (Game.pointerY - originY + BaseScreen.camera.y) / cellSize * listColumns) >= 0 && mx < items.size()) {
                    Game.handled = false;
                    idleTicks = 0;
                    selectedIndex = mx;
                    if (mode != 1) {
                        mode = 1;
                    }
                } else {
                    idleTicks = 0;
                    selectedIndex = -1;
                }
            }
        }

        // Buttons take touches under the same rule paint uses to show them.
        if (buttons != null && !Game.menu.visible && Game.pendingDialog == null && Game.popup == null && ((mode == 1) || sideWidth > 0)) {
            for (int i = 0; i < buttons.size(); i++) {
                ((Button) buttons.get(i)).update();
            }
        }
        super.handleTouch();
    }

    public final void pointerMoved(int mx, int my) {
        super.pointerMoved(mx, my);
    }

    public final void onButtonAction(int mid, int mtype) {
        switch (mid) {
            case -1:
                // While a slot is being placed, back leaves the tab at once, keeping the key focus
                // that close() would reset.
                if (placing) {
                    super.close();
                } else {
                    close();
                }
                break;
            case 0:
                // Starts a fresh shuffle only before one runs and before selection opens;
                // otherwise it returns without passing the press to the base class.
                if (!running && !canSelect) {
                    running = true;
                    round = 0;
                    moveProgress = 0;
                    if (!Game.touchMode) {
                        focused = null;
                        altFocus = null;
                        hovered = null;
                    }
                    refreshButtons();
                } else {
                    return;
                }
                break;
            case 1:
                // Sends the selected index unless a pick is in progress.
                if (!placing) {
                    Network.getInstance().send((byte) 1, (byte) selectedIndex);
                    if (!Game.touchMode) {
                        focused = buttonOne;
                        altFocus = null;
                        hovered = null;
                    }
                }
                break;
            case 2:
                // Take: the server's answer opens the forge again on its list (Receiver.rebuild).
                Network.getInstance().send((byte) 0, (byte) 0);
                break;
            case 3:
                // The chosen cursor slot becomes pending, and update sends it on its next tick.
                pendingSlot = cursor;
                if (!Game.touchMode) {
                    focused = buttonFour;
                    hovered = buttonThree;
                    backButton.icon = Assets.iconBackActive;
                    altFocus = backButton;
                }
                break;
            case 4:
                // Sends the selected index and clears all pick and shuffle state for another run.
                // slots and targetSlots are left out, so they keep the layout of the last shuffle.
                Network.getInstance().send((byte) 1, (byte) selectedIndex);
                if (!Game.touchMode) {
                    focused = buttonOne;
                    altFocus = null;
                    hovered = null;
                }
                placing = false;
                running = false;
                canSelect = false;
                newRound = true;
                showingAnswer = false;
                round = 0;
                pendingSlot = -1;
                cursor = -1;
                activeSlot = -1;
                selectedSlot = -1;
                centerScale = 1;
                centerPoint = new Vector2(gridX + width / 2, originY + height / 2);
                break;
        }
        super.onButtonAction(mid, mtype);
    }

    /**
     * Sets the slot that centerPoint travels to and where paint shows the item after a pick.
     */
    public static void setSelectedSlot(byte slot) {
        selectedSlot = slot;
    }
}
