/*
 * Runs a character tab with the player's portrait, a stats column and a grid of twelve equipment
 * slots shown over two pages (pageOffset 0 or 12), so each slot's registry key is the string of
 * cursor + pageOffset. Keys (handleKeys) or taps (handleTouch) move the cursor; update counts idle
 * ticks and calls openPopup to fill the inherited info popup once the cursor rests. Action 0 fills
 * items with matching gear and opens a horizontal picker, and action 1 sends an equip request for
 * the chosen item and closes it. While the picker is open, update calls sendUse every 100 ticks
 * until pendingStats is non-null, then compares it once with the player's stats. The grid only
 * reacts to keys and updates while the static BaseTab.mode is 1, and every input handler ends by
 * calling the matching super method.
 */
package unnamed;

public final class CommandTab extends BaseTab {
  /**
   * Grid columns: as many slotSize cells as fit in width, capped at 6.
   */
  private int columns;
  /**
   * Number of grid rows, slotCount / columns (12 / 6 = 2); touch hit tests use it as the grid
   * height in cells.
   */
  private int columnsPerRow;
  /**
   * Slots per page; the second page reuses slot positions 0 to 11 with registry keys 12 to 23.
   */
  public static int slotCount = 12;
  private int rowHeight;
  private int columnWidth;
  /**
   * Extra horizontal shift of the info area, set to 10 by the constructor in compact layout.
   */
  public static int infoOffset = 0;
  /**
   * Slot under the cursor on the current page, 0 to slotCount - 1, or -1 when no slot is chosen
   * (touch mode starts there).
   */
  private byte cursor;
  private int gridX;
  private int gridY;
  /**
   * Stays null while update is still waiting; once non-null with the picker open, update compares
   * it with the player's stats once.
   */
  public static Stat[] pendingStats;
  /**
   * Stats painted while the picker is open; opening the picker sets it to null, so paint shows the
   * loading text until a value is assigned.
   */
  public static Stat[] stats;
  /**
   * Holds one entry per element of pendingStats.
   */
  private int[] statChanges;
  /**
   * Candidates shown in the picker, refilled by loadItemsOfType on each action 0.
   */
  private PopupMenu items = new PopupMenu((byte)0);
  /**
   * Five labels painted in place of the player's own labels while the picker is open and stats is
   * non-null.
   */
  public static String[] labels = new String[5];
  /**
   * True while the picker is open; it switches what paint, update, handleKeys, handleTouch and
   * openPopup act on.
   */
  private boolean popupOpen = false;
  /**
   * Cells visible in the picker: the item count capped at columns.
   */
  private int selectionSize;
  private int selectedIndex;
  private int popupX;
  private int popupY;
  /**
   * Counts update ticks spent waiting for pendingStats; openPopup resets it to 0 for each picker
   * selection.
   */
  private int idleCounter;
  /**
   * Set once statChanges is filled and cleared when openPopup runs for a picker item; paint passes
   * it as paintStats' onMenu flag.
   */
  private boolean statsComputed = false;
  /**
   * Touch buttons drawn by paint and updated by handleTouch; set to null when the cursor falls to
   * -1.
   */
  private PopupMenu childWidgets = new PopupMenu((byte)0);
  private byte pageOffset;
  /**
   * Buttons report their constructor index to onButtonAction: normalAction 0, selectAction 1,
   * backAction -2, equipAction 3, leftAction 4, rightAction 5.
   */
  private Button normalAction;
  private Button selectAction;
  private Button backAction;
  private Button equipAction;
  private Button leftAction;
  private Button rightAction;
  /**
   * Scroll bar over the picker strip; in touch mode its offset drives the camera's x.
   */
  private ScrollBar popupBox;
  /**
   * Picker cells and grid cells share this size, taken from slotSize at construction.
   */
  private int cellSize = slotSize;
  
  public CommandTab(String name) {
    kind = 1;
    if (Game.compactLayout) {
      infoOffset = 10;
    }
    // Content starts one slot plus three paddings right of the tab origin.
    super.contentX = super.originX + slotSize + padding * 3;
    int logoTop = 0;
    // With a 320 pixel screen and 30 pixel slots, originY becomes 64 + 30 = 94.
    logoTop += Game.screenHeight / 5 + slotSize;
    super.originY = logoTop;
    // Layout units: height is cut into 12 rows and width into 5 columns, and the info area and
    // divider lines are placed in these units.
    rowHeight = height / 12;
    columnWidth = width / 5;
    columns = width / slotSize;
    if (columns > 6) 
      columns = 6;

    // Centres the grid. With width 200 and 6 columns of 30 pixels, gridX = contentX + 100 -
    // 90 + 3; compact layout drops the 3.
    gridX = contentX + width / 2 - columns * slotSize / 2 + (Game.compactLayout ? 0 : columns / 2);
    // The grid's top sits one slot above layout row 10: with rowHeight 20 and slot 30, originY +
    // 170.
    gridY = super.originY + rowHeight * 10 - slotSize;
    columnsPerRow = slotCount / columns;
    this.name = name;
    if (name == null || name.length() == 0)
      this.name = "Name Tab";

    // Index -2 closes the picker, while backButton's index -1 ends input through resetInput.
    backAction = new Button(Assets.BACK, -2, this);
    backButton = new Button(Assets.CONFIRM, -1, this);
    if (Game.touchMode) {
      backButton.text = Assets.BACK;
    }

    normalAction = new Button(Assets.LEFT, 0, this);
    selectAction = new Button(Assets.RIGHT, 1, this);
    new Button(Assets.INFO, 2, this);
    equipAction = new Button(Assets.EQUIP, 3, this);
    leftAction = new Button(Assets.PREV, 4, this);
    rightAction = new Button(Assets.NEXT, 5, this);
    // With keys, hover starts on the button that moves to the second page.
    if (!Game.touchMode)
      hovered = leftAction;

    pageOffset = 0;
  }

  public final void reset() {
    // Touch mode starts with no slot chosen so the first tap only selects; key mode starts on slot
    // 0.
    if (Game.touchMode)
      cursor = -1;
    else {
      cursor = 0;
    }
    // Closes the picker, drops the scroll bar and restarts the idle count before the base reset.
    popupOpen = false;
    bar = null;
    if (!Game.touchMode) {
      altFocus = backButton;
      focused = normalAction;
    }
    idleTicks = 0;
    super.reset();
  }

  public final void resetInput() {
    // Mode 0 takes focus off the grid; paint, update and handleKeys only act on the grid in mode
    // 1.
    BaseTab.mode = 0;
    if (Game.touchMode)
      cursor = -1;
    else {
      cursor = 0;
    }
    super.resetInput();
  }

  public final void onButtonAction(int index, int action) {
    // With no slot chosen, only index -1 passes; every other action returns before the base
    // handler runs.
    if (cursor == -1 && index != -1) {
      return;
    }
    switch (index) {
      // Closes the picker without equipping: empties items, resets the selection and returns key
      // focus to the grid buttons.
      case -2:
        idleTicks = 0;
        Sound.cue = 10;
        if (!Game.touchMode) {
          altFocus = backButton;
          focused = normalAction;
        }
        popupOpen = false;
        items.clear();
        selectedIndex = 0;
        break;
      case -1:
        resetInput();
        break;
      // Opens the picker for the slot under the cursor; the slot's stored item decides the
      // category, otherwise ItemTypes.typeIds does.
      case 0:
        new StringBuffer("Command pointer tab myself index = ").append(index);
        Item item;
        int type = ItemTypes.typeIds[cursor + pageOffset];
        if ((item = (Item)Item.registry.get("" + (cursor + pageOffset))) == null) {
          // A -2 entry means the slot takes nothing; -1 picks by player tier: tier 2 gives 11,
          // tier 3 gives 10, any other tier t gives 8 + t (tier 1 gives 9).
          if (type == -2) {
            return;
          }
          if (type == -1) {
            if (GameScreen.playerUnit.tier == 2) {
              type = 11;
            } else if (GameScreen.playerUnit.tier == 3) {
              type = 10;
            } else
              type = 8 + GameScreen.playerUnit.tier;
          }
        }
        else {
          type = item.category;
        }

        // Category 14 never opens a picker; it shows the stored item in the special view, or does
        // nothing when the slot is empty.
        if (type == 14) {
          if (item != null) {
            Game.openSpecial((Tooltip)item, (byte)1);
          }
          return;
        }
        loadItemsOfType(type);
        if (items != null && items.size() > 0) {
          Sound.cue = 10;
          selectionSize = items.size();
          if (selectionSize > columns) {
            selectionSize = columns;
          }
          // Centres the picker under the slot: gridX 10, cursor 4, six columns, cell 30 and three
          // visible items give 10 + 120 - 45 + 15 = 100.
          int startX = gridX + cursor % columns * cellSize - selectionSize * cellSize / 2 + slotSize / 2;
          int startY = gridY + cursor / columns * cellSize + slotSize + padding;
          // Keeps the picker inside the content area, then above half the footer height.
          if (startX < contentX + (padding << 1))
            startX = contentX + (padding << 1);
          else if (startX + selectionSize * cellSize + padding > contentX + width - padding) {
            startX = contentX + width - padding - (selectionSize * cellSize + padding);
          }
          if (startY + slotSize + (padding << 1) > Game.screenHeight - Game.footerHeight / 2)
            startY = Game.screenHeight - Game.footerHeight / 2 - slotSize - (padding << 1);
          popupX = startX;
          popupY = startY;
          ScrollCamera camera = BaseScreen.camera;
          // Scroll range covers the items past the visible ones: 8 items with 6 visible and 30
          // pixel cells give 60; fewer items clamp to 0.
          camera.maxX = (items.size() - selectionSize) * cellSize;
          camera.maxY = 0;
          if (camera.maxY < 0) {
            camera.maxY = 0;
          }
          if (camera.maxX < 0) {
            camera.maxX = 0;
          }
          // Each newly opened picker starts scrolled to its first item.
          camera.targetX = 0;
          camera.targetY = 0;
          popupBox = new ScrollBar(popupX, popupY, selectionSize * cellSize, cellSize, (items.size() - selectionSize) * cellSize);
          popupOpen = true;
          // Clearing both stat arrays makes paint show the loading text and update restart its
          // wait.
          pendingStats = null;
          stats = null;
          if (!Game.touchMode) {
            focused = selectAction;
            if (!Game.touchMode)
              altFocus = backAction;
            else
              altFocus = null;

          }
          idleTicks = 0;
        } else {
          if (!Game.touchMode) {
            altFocus = backButton;
            focused = normalAction;
          }
          popupOpen = false;
          // No matching items: the picker stays closed and the NO_ITEMS screen opens.
          Game.openScreen(Assets.NO_ITEMS);
        }
        break;
      case 1:
        // Locked items can't be equipped; otherwise the item id and the absolute slot (cursor +
        // pageOffset) go to sendEquip and the picker closes as in case -2.
        if ((item = (Item)items.get(selectedIndex)).isLocked()) {
          return;
        }
        Network.getInstance().sendEquip((byte)item.id, (byte)(cursor + pageOffset));
        idleTicks = 0;
        Sound.cue = 10;
        if (!Game.touchMode) {
          altFocus = backButton;
          focused = normalAction;
        }
        popupOpen = false;
        items.clear();
        selectedIndex = 0;
        break;
      // Only items of type 9 open in the special view.
      case 2:
        if (((item = (Item)Item.registry.get("" + (cursor + pageOffset))) != null) && (item.type == 9))
          Game.openSpecial((Tooltip)item, (byte)1);
        break;
      case 3:
        if (((item = (Item)Item.registry.get("" + (cursor + pageOffset))) != null) && (item.type == 9)) {
          Game.openSpecial((Tooltip)item, (byte)1);
        }
        PopupMenu menu = new PopupMenu((byte)0);
        TabPage combination;
        (combination = new TabPage(Item.allItems, (byte)0, Assets.EQUIP, -1, TabPage.NO_ICON)).tooltip = PopupScreen.entry;
        menu.add(combination);
        Game.tabWindow = new Sound();
        Game.tabWindow.selected = 0;
        Game.tabWindow.setPages(menu);
        Game.tabWindow.setOwner(Game.currentScreen);
        break;
      case 4:
        // The second page shows slots 12 to 23, and hovered switches to the button that
        // returns to the first page.
        pageOffset = 12;
        // Touch mode rebuilds the widgets with no item, so only the page button for the new page
        // is shown.
        if (Game.touchMode) {
          childWidgets = buildWidgets(null);
          attachWidgets(childWidgets);
        }
        // This reduces to touchMode && !Clock.running; only then does hovered stay
        // unchanged.
        if (Game.touchMode && (!Clock.running || !Game.touchMode)) {
          break;
        }
        hovered = rightAction;
        break;
      case 5:
        pageOffset = 0;
        if (Game.touchMode) {
          childWidgets = buildWidgets(null);
          attachWidgets(childWidgets);
        }
        if (Game.touchMode && (!Clock.running || !Game.touchMode)) {
          break;
        }
        hovered = leftAction;
    }
    if (index == 4 || index == 5) {
      // The text follows the page: that of the new page's slot under the cursor shows once the
      // cursor rests (openPopup).
      idleTicks = 0;
    }

    // Reached by every case except those that return early (type -2, category 14, locked item).
    super.onButtonAction(index, action);
  }

  public final void paint(Graphics g) {
    // The player's figure fills the left info column above the separator row.
    GameScreen.playerUnit.drawAt(g, contentX + columnWidth + infoOffset / 2, super.originY + (rowHeight * 5 / 2) + 15, 0);
    g.setColor(palette[1]);
    if (!Game.compactLayout) {
      // Separators at row 5.5 run left and right of the vertical divider drawn next.
      g.fillRect(contentX + columnWidth / 4, super.originY + rowHeight * 6 - rowHeight / 2, (columnWidth << 1) - columnWidth / 2 + infoOffset, 1);
      g.fillRect(contentX + (columnWidth << 1) + infoOffset + columnWidth / 4, super.originY + rowHeight * 6 - rowHeight / 2, (columnWidth << 1) + infoOffset + columnWidth / 2, 1);
    }
    g.fillRect(contentX + (columnWidth << 1) + infoOffset, super.originY + rowHeight / 4, 1, (rowHeight << 3) - rowHeight / 2);
    FontLib.title.drawString(g, "" + ((Npc)GameScreen.playerUnit).name, contentX + 15, super.originY + (rowHeight * 6 - rowHeight / 2) + 4 - (Game.compactLayout ? 8 : 0), 0);
    FontLib.title.drawString(g, "" + Hero.energy, contentX + 15, super.originY + (rowHeight * 6 - rowHeight / 2) + Game.lineHeight + 4 - (Game.compactLayout ? 12 : 0), 0);
    g.drawImage(labelIcon, contentX + 4, super.originY + (rowHeight * 6 - rowHeight / 2) + 4 - (Game.compactLayout ? 8 : 0), 0);
    g.drawImage(valueIcon, contentX + 4, super.originY + (rowHeight * 6 - rowHeight / 2) + Game.lineHeight + 4 - (Game.compactLayout ? 12 : 0), 0);
    if (!Game.compactLayout) {
      // Five stat icons and labels laid out three per row: i = 4 lands in column 1 of row 1.
      for (int i = 0; i < 5; i++) {
        g.drawRegion(sheets[5], 0, i * 10, 10, 10, 0, 
          contentX + (columnWidth << 1) + infoOffset + 10 + i % 3 * columnWidth + 3, super.originY + rowHeight * 6 - rowHeight / 2 + 9 + i / 3 * rowHeight, 10);
        String s = "";
        // With the picker open the labels stay blank until stats arrives; otherwise the player's
        // own labels show.
        if (popupOpen) {
          if (stats != null)
            s = labels[i] + "";
        } else {
          s = GameScreen.playerUnit.labels[i];
        }
        FontLib.body.drawString(g, s, 
          contentX + (columnWidth << 1) + infoOffset + 14 + i % 3 * columnWidth, super.originY + rowHeight * 6 - rowHeight / 2 + 3 + i / 3 * rowHeight, 0);
      }
    }
    // Gold takes the sixth cell of that layout, or a line below energy in compact layout.
    if (!Game.compactLayout) {
      g.drawRegion(iconSheet, 0, 0, 10, 9, 0, contentX + (columnWidth << 1) + infoOffset + 10 + 2 * columnWidth + 3, 
        super.originY + rowHeight * 6 - rowHeight / 2 + 9 + 1 * rowHeight, 10);
      FontLib.title.drawString(g, "" + Hero.gold, contentX + (columnWidth << 1) + infoOffset + 14 + 2 * columnWidth, super.originY + rowHeight * 6 - rowHeight / 2 + 3 + 1 * rowHeight, 0);
    } else {
      FontLib.title.drawString(g, "" + Hero.gold, contentX + 15, super.originY + rowHeight * 6 - rowHeight / 2 + 2 * Game.lineHeight + 3 - (Game.compactLayout ? 16 : 0), 0);
      g.drawImage(iconSheet, contentX + 4, super.originY + rowHeight * 6 - rowHeight / 2 + 2 * Game.lineHeight + 4 - (Game.compactLayout ? 16 : 0), 0);
    }

    g.setColor(palette[4]);
    for (byte slot = 0; slot < slotCount; slot = (byte)(slot + 1)) {
      int x = gridX + slot % columns * cellSize;
      int y = gridY + slot / columns * cellSize;
      Item item;
      // Only items with id 0 or more are drawn; on the first page any other slot shows its
      // placeholder from sheets[6], and on the second page it stays blank.
      if ((item = (Item)Item.registry.get("" + (slot + pageOffset))) != null) {
        if (item.id >= 0)
          item.draw(g, x + slotSize / 2, y + slotSize / 2, slotSize, 0, 0);
        else if (pageOffset <= 0) {
          g.drawRegion(sheets[6], 0, slot * 20, 20, 20, 0, x + slotSize / 2, y + slotSize / 2, 3);
        }
      }
      else if (pageOffset <= 0) {
        g.drawRegion(sheets[6], 0, slot * 20, 20, 20, 0, x + slotSize / 2, y + slotSize / 2, 3);
      }

      g.setColor(palette[4]);
      g.drawRect(x, y, cellSize, cellSize);
    }

    g.setColor(palette[3]);
    // The cursor frame is a double rectangle, drawn only while the grid has focus.
    if ((mode == 1) && (cursor >= 0)) {
      int x = gridX + cursor % columns * cellSize;
      int y = gridY + cursor / columns * cellSize;
      g.drawRect(x, y, cellSize, cellSize);
      g.setColor(palette[2]);
      g.drawRect(x + 1, y + 1, cellSize - 2, cellSize - 2);
    }

    if (popupOpen) {
      // While the picker is open the stats area shows stats or the loading text; otherwise the
      // player's stats, with styled fonts.
      if (stats != null)
        paintStats(g, contentX + (columnWidth << 1) + 4 + infoOffset, super.originY + 4, stats, statsComputed);
      else {
        FontLib.body.drawString(g, Assets.LOADING, contentX + (columnWidth << 1) + 4 + infoOffset, super.originY + 4, 0);
      }
    }
    else paintStats(g, contentX + (columnWidth << 1) + 4 + infoOffset, super.originY + 4, GameScreen.playerUnit.stats, true);

    if (mode == 1) {
      // The info popup waits for idleTicks past idleLimit on the grid but only 5 ticks in the
      // picker, and stays hidden under a menu or a pending dialog.
      if ((idleTicks > idleLimit || (popupOpen && idleTicks > 5)) && !Game.menu.visible && Game.pendingDialog == null) {
        drawPopup(g, sideWidth > 0 ? false : popupOpen);
      }

      if (popupOpen) {
        paintPopup(g);
      }
    }

    if (childWidgets != null)
      for (int i = 0; i < childWidgets.size(); i++) {
        Button button;
        (button = (Button)childWidgets.get(i)).draw(g, button.x, button.y);
      }
  }

  private void paintPopup(Graphics g)
  {
    int count = items.size();
    // Picker panel height is one slot plus two paddings, at least 32 pixels.
    int height = slotSize + (padding << 1);
    if (height < 32) {
      height = 32;
    }

    Draw.panel(g, popupX - selectionSize / 2 - padding, popupY - padding, 
      selectionSize * slotSize + (padding << 1), 
      height, 
      12);
    g.dim(popupX + (count == 1 ? 1 : 0), popupY, selectionSize * cellSize + 2, slotSize + (padding << 1));
    // Items are drawn shifted by the camera's x so the strip scrolls; Game.resetOrigin undoes the
    // shift.
    g.translate(-BaseScreen.camera.x, 0);
    for (int i = 0; i < count; i++) {
      ((Item)items.get(i)).draw(g, popupX + i * cellSize + slotSize / 2 + (count == 1 ? 1 : 0), popupY + slotSize / 2, slotSize, 0, 0);
    }
    if (count > 0) {
      g.setColor(palette[2]);
      g.drawRect(popupX + selectedIndex * cellSize + (count == 1 ? 1 : 0), popupY + 1, cellSize, cellSize);
    }
    Game.resetOrigin(g);
  }

  private static void paintStats(Graphics g, int xPos, int yPos, Stat[] list, boolean onMenu) {
    if (list != null)
      for (int i = 0; i < list.length; i++) {
        Stat s;
        // Only stat types 0 to 4, 14 and 40 with a nonzero value are listed; each listed stat
        // moves yPos down a line, so skipped ones leave no gap.
        if (((s = list[i]) != null) && ((s.type <= 4) || (s.type == 40) || (s.type == 14))) {
          if (s.value != 0) {
            FontLib f;
            if (!onMenu)
              f = FontLib.plainFont;
            else {
              f = of(Item.statStyles[s.type]);
            }
            String text = Item.labels[s.type] + ": " + Item.formatStat(Item.statUnits[s.type], s.value);
            f.drawString(g, text, xPos, yPos, 0);
            int total = 0;
            // Sums the bonuses of the same type over all equipped gear, except in compact layout:
            // +3 and -5 give -2.
            if ((GameScreen.playerUnit.equipment != null) && (!Game.compactLayout)) {
              Gear item;
              for (int itemIndex = 0; itemIndex < GameScreen.playerUnit.equipment.size(); itemIndex++) {
                if ((item = (Gear)GameScreen.playerUnit.equipment.get(itemIndex)).bonuses != null) {
                  for (int bonusIndex = 0; bonusIndex < item.bonuses.length; bonusIndex++) {
                    if (s.type == item.bonuses[bonusIndex].type)
                      total += item.bonuses[bonusIndex].value;
                  }
                }
              }
            }
            if (total != 0) {
              FontLib logger = FontLib.highlightFont;
              String bonusText;  
              // A positive total gets a leading plus in highlightFont; a negative one keeps its
              // own sign and uses warnFont.
              if (total > 0)
                bonusText = " +" + Item.formatStat(Item.statUnits[s.type], total);
              else {
                bonusText = " " + Item.formatStat(Item.statUnits[s.type], total);
                logger = FontLib.warnFont;
              }
              // The bonus is placed after the stat text, measured with the body font.
              int textWidth = FontLib.body.measure(text);
              logger.drawString(g, " " + bonusText, xPos + textWidth, yPos, 0);
            }
            yPos += Game.lineHeight;  
          }  
        }
      }
  }

  public final void update() {
    if (mode == 1) {
      if (bar != null) {
        bar.tick();
      }

      if (popupOpen) {
        if (Game.touchMode) {
          // Touch mode scrolls the picker with its bar; key mode steps the camera toward the
          // target set in handleKeys.
          popupBox.tick();
        }
        else {
          BaseScreen.camera.step();
        }
      }
      if (cursor != -1) {
        // idleTicks stops growing at idleLimit + 2, so openPopup fires once per rest: at tick 5 in
        // the picker, at idleLimit on the grid.
        if (idleTicks < idleLimit + 2) {
          idleTicks += 1;
          if (popupOpen == true) {
            if (idleTicks == 5) {
              openPopup();
            }
          }
          else if (idleTicks == idleLimit) {
            openPopup();
          }
        }
        else if ((popupOpen == true) && (!statsComputed)) {
          if (pendingStats != null) {
            // 2 marks a pending stat above the player's current value, 3 one below it
            statChanges = new int[pendingStats.length];
            for (int i = 0; i < pendingStats.length; i++) {
              Stat stat1 = pendingStats[i];
              statChanges[i] = 0;
              // The first player stat of the same type decides; a type the player lacks or an
              // equal value leaves 0.
              for (int index = 0; index < GameScreen.playerUnit.stats.length; index++) {
                Stat stat = GameScreen.playerUnit.stats[index];
                if (stat1.type != stat.type) {
                  continue;
                }if (stat1.value > stat.value) {
                  statChanges[i] = 2;
                  break; }
                if (stat1.value < stat.value) {
                  statChanges[i] = 3;
                }
                break;
              }
            }
            statsComputed = true;
          } else {
            idleCounter += 1;
            Item item;
            if ((idleCounter % 100 == 3) && (item = (Item)items.get(selectedIndex)) != null)
              Network.getInstance().sendUse((byte)(cursor + pageOffset), (byte)item.id);
          }
        }
      }
    }
    else {
      idleTicks = 0;
    }
    // Runs every tick whatever the mode.
    GameScreen.playerUnit.refresh();
  }

  public final void handleKeys() {
    if (mode == 1) {
      if (popupOpen == true) {
        if (bar != null) {
          // Keys 2 and 8 scroll an open info bar by one line, clamping at 0 and at max.
          if (Game.keys[2]) {
            if (bar.value > 0) {
              bar.value -= Game.lineHeight;
            } else
              bar.value = 0;
            Game.consumeKey(2);
          } else if (Game.keys[8]) {
            if (bar.value < bar.max) {
              bar.value += Game.lineHeight;
            } else
              bar.value = bar.max;
            Game.consumeKey(8);
          }

        }

        int previous = selectedIndex;
        // Keys 4 and 6 move through the picker; the camera target keeps the selection near the
        // strip's middle.
        if (Game.keys[4]) {
          selectedIndex -= 1;
          Game.consumeKey(4);
        } else if (Game.keys[6]) {
          selectedIndex += 1;
          Game.consumeKey(6);
        }

        selectedIndex = Draw.clamp(selectedIndex, items.size() - 1, true);

        // A new selection restarts the idle count so openPopup refreshes the popup and stat wait 5
        // ticks later.
        if (previous != selectedIndex) {
          BaseScreen.camera.setTarget(selectedIndex * cellSize - selectionSize * cellSize / 2, 0);
          idleTicks = 0;
        }
      } else {
        byte previousCursor = cursor;
        if (bar != null) {
          if (Game.keys[2]) {
            if (bar.value > 0) {
              bar.value -= Game.lineHeight;
            } else
              bar.value = 0;
            Game.consumeKey(2);
          } else if (Game.keys[8]) {
            if (bar.value < bar.max) {
              bar.value += Game.lineHeight;
            } else
              bar.value = bar.max;
            Game.consumeKey(8);
          }

        }
        else if (Game.keys[2]) {
          if (cursor >= columns) {
            cursor = (byte)(cursor - columns);
          }
          Game.consumeKey(2);
        } else if (Game.keys[8]) {
          if (cursor < slotCount - columns)
            cursor = (byte)(cursor + columns);
          Game.consumeKey(8);
        }

        if (Game.keys[4]) {
          // Left from the first column hands focus back out of the grid by setting mode 0.
          if (cursor % columns == 0)
            mode = 0;
          else
            cursor = (byte)(cursor - 1);
          Game.consumeKey(4);
        }
        else if (Game.keys[6]) {
          cursor = (byte)(cursor + 1);
          Game.consumeKey(6);
        }

        // Right past the last slot is pulled back by the clamp; a negative cursor becomes -1 and
        // drops the touch widgets.
        if (cursor >= 0)
          cursor = (byte)Draw.clamp(cursor, slotCount - 1, false);
        else {
          cursor = -1;
          childWidgets = null;
        }

        // A new slot restarts the idle count and drops the old bar so the popup is rebuilt for
        // that slot.
        if (previousCursor != cursor) {
          idleTicks = 0;
          bar = null;
        }
      }
    }

    super.handleKeys();
  }

  private void openPopup()
  {
    // Nothing to show with no slot chosen and no picker open.
    if ((cursor == -1) && (popupOpen == false)) {
      return;
    }

    Item item;
    if (popupOpen)
      item = (Item)items.get(selectedIndex);
    else {
      item = (Item)Item.registry.get("" + (cursor + pageOffset));
    }
    // An empty or locked slot resets idleTicks, so update counts again and retries after another
    // rest.
    if (item == null) {
      idleTicks = 0;
      return;
    }

    if (item.isLocked()) {
      idleTicks = 0;
      return;
    }

    if (item.type == 9) {
      PopupScreen.entry = (Tooltip)item;
      isTooltip = true;
    } else {
      isTooltip = false;
    }
    // Copies the item's text and details into the inherited popup fields that drawPopup reads.
    int extraMessages = 0;
    details = item.description;
    icon = item.icon;
    notes = item.notes;
    flagged = item.flag;
    requirements = item.requirements;
    title = item.name;
    weight = item.weight;

    if (popupOpen) {
      // Restarts the stat wait for the new selection; the title width plus 8, at least 40 (a 25
      // pixel name gives 40), sets the popup width.
      pendingStats = null;
      idleCounter = 0;
      int popupWidth;
      statsComputed = false;
      if ((popupWidth = FontLib.title.measure(item.name) + 8) < 40)
        popupWidth = 40;
      this.popupWidth = popupWidth; } 
    bar = null;
    // With a side info area the text goes there, and a bar appears when the text is taller than
    // sideHeight, with 4 extra lines of range. 10 lines of 12 pixels in 80 give 120 - 80 + 48 =
    // 88. Simple mode always gets a bar.
    if (sideWidth > 0)
    {
      if (details == null) extraMessages++; else
        extraMessages += details.length;

      if (notes != null) {
        extraMessages += notes.length;
      }
      if (extraMessages * Game.lineHeight > sideHeight)
        bar = new ScrollBar(sideX, sideY, sideWidth, sideHeight, extraMessages * Game.lineHeight - sideHeight + 4 * Game.lineHeight);
      else if (Game.touchMode)
        bar = new ScrollBar(sideX, sideY, sideWidth, sideHeight, 4 * Game.lineHeight);
      return;
    }
    // Counts text lines: each detail and note line, or one line when there are no details.
    if (details == null) extraMessages++; else
      extraMessages += details.length;

    if (notes != null) {
      extraMessages += notes.length;
    }
    if (popupOpen) {
      // Over the picker the popup sits two lines above the strip, centred on it, and shows only
      // the title because details and notes are cleared.
      popupTop = popupY - (Game.lineHeight << 1) + padding / 2;
      detailRows = null;
      details = null;
      notes = null;
      popupLeft = popupX + selectionSize * slotSize / 2 - popupWidth / 2;
    } else {
      // Over the grid the popup ends just above the slot's row and is shifted left by column:
      // columns 0 and 1 start at the slot centre, 2 and 3 move 45 left, later ones 90 left.
      popupTop = gridY + cursor / columns * slotSize - 9 - (extraMessages + 1) * Game.lineHeight;
      popupWidth = item.width;
      if (cursor % columns < 2)
        popupLeft = (gridX + slotSize / 2 + cursor % columns * slotSize);
      else if (cursor % columns < 4)
        popupLeft = (gridX + slotSize / 2 + cursor % columns * slotSize - 45);
      else {
        popupLeft = (gridX + slotSize / 2 + cursor % columns * slotSize - 90);
      }
    }
    // Keeps the popup at least 2 pixels below the top of the screen after the camera's y offset.
    if (popupTop + BaseScreen.camera.y < 2)
      popupTop = 2 - BaseScreen.camera.y;
    // A bar appears only when the text is taller than sideHeight, with the overflow as its range.
    if ((extraMessages + 1) * Game.lineHeight > sideHeight)
      bar = new ScrollBar(popupLeft, popupTop, popupWidth, sideHeight, (extraMessages + 1) * Game.lineHeight - sideHeight);
  }

  private PopupMenu buildWidgets(Item item)
  {
    PopupMenu widgets = new PopupMenu((byte)0);
    // First page offers the button to the second page (index 4), second page the one back (index
    // 5).
    if (pageOffset <= 0)
      widgets.add(leftAction);
    else if (pageOffset > 0)
      widgets.add(rightAction);
    // Category 14 items also get the equip button.
    if ((item != null) && (item.category == 14)) {
      widgets.add(equipAction);
    }
    return widgets;
  }

  private void loadItemsOfType(int desiredType)
  {
    items.clear();

    for (int i = 0; i < Item.allItems.size(); i++) {
      Item item;
      // Keeps type 3 items of the wanted category whose level equals the player's tier or is above
      // 3: tier 2 accepts levels 2, 4, 5 and up.
      if (((item = (Item)Item.allItems.get(i)).type == 3) && (item.category == desiredType))
      {
        if ((item.level == GameScreen.playerUnit.tier) || (item.level > 3))
          items.add(item);
      }
    }
  }

  public final void handleTouch() {
    boolean blockHandled = false;

    if (popupOpen) {
      // A touch on the info bar scrolls it and keeps the picker from also reacting.
      if ((bar != null) && (Game.hit(bar.x, bar.y, bar.width, bar.height))) {
        bar.update();
        blockHandled = true;
      }
      if ((Game.touchMode) && (!blockHandled)) {
        popupBox.update();
        BaseScreen.camera.x = popupBox.offset;
      }
     if ((Game.handled) && (!blockHandled))
      { 
       // Maps the tap to a picker item through the scroll: camera x 60, pointer 130, popupX 100
       // and cell 30 give item 3.
       if (Game.hit(popupX, popupY, cellSize * selectionSize, slotSize)) {
          byte tappedIndex;
          if (((tappedIndex = (byte)((BaseScreen.camera.x + Game.pointerX - popupX) / cellSize)) >= 0) && (tappedIndex < items.size())) {
            // Tapping the selected item again equips it through selectAction; tapping another one
            // only selects it.
            if (tappedIndex == selectedIndex) {
              selectAction.press();
            } else {
              selectedIndex = tappedIndex;
              idleTicks = 0;
            }
            bar = null;
          } Game.handled = false;
        } else if (!Game.hit(0, Game.screenHeight - Game.footerHeight, Game.screenWidth, 
          Game.footerHeight)) {
          // A tap outside both the strip and the footer closes the picker.
          backAction.press();
          Game.handled = false;
        }
      }
    }
    else {
      if ((bar != null) && (Game.hit(bar.x, bar.y, bar.width, bar.height))) {
        bar.update();
        blockHandled = true;
      }

      if ((Game.hit(gridX, gridY, cellSize * columns, cellSize * columnsPerRow)) && (!blockHandled)) {
        Game.handled = false;
        byte tappedIndex;
        // Maps the tap to a slot by column and row: 70 and 40 pixels into the grid with 30 pixel
        // cells and 6 columns give 2 + 1 * 6 = 8.
        if (((tappedIndex = (byte)((Game.pointerX - gridX) / cellSize + (Game.pointerY - gridY) / cellSize * columns)) >= 0) && (tappedIndex < slotCount)) {
          // Tapping the slot already under the cursor opens the picker through normalAction.
          if (tappedIndex == cursor) {
            normalAction.press();
          } else {
            cursor = tappedIndex;
            idleTicks = 0;

            if (cursor >= 0) {
              Item item;
              if ((item = (Item)Item.registry.get("" + (cursor + pageOffset))) != null) {
                // Widgets are rebuilt for a filled slot only when a side area exists, and for an
                // empty slot only on the second page.
                if (sideWidth > 0) {
                  childWidgets = buildWidgets(item);
                  attachWidgets(childWidgets);
                }
              }
              else if (pageOffset > 0) {
                childWidgets = buildWidgets(item);
                attachWidgets(childWidgets);
              }
            }
          }

          bar = null;

          // Any tap on a grid slot gives the grid focus.
          if (mode != 1) {
            mode = 1;
          }
        }
      }
    }

    // Widgets get touch updates every call, picker open or not.
    if (childWidgets != null) {
      for (int i = 0; i < childWidgets.size(); i++) {
        Button button;
        if ((button = (Button)childWidgets.get(i)) != null) {
          button.update();
        }
      }
    }
    super.handleTouch();
  }
}
