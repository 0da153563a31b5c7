/*
 * Shows the shared hero's name, HP, health bar and tooltip in a square panel centred on screen,
 * over a grid of item slots read from itemCache. Cache keys are the slot index plus pageOffset (0
 * or 12) as a decimal string. Keys and touches move selectedIndex. update then counts the static
 * BaseTab.idleTicks, and when the count reaches idleLimit it fills and places infoPanel's popup
 * for the selected item. Soft keys, the popup menu and the tabs route by button id to
 * onButtonPressed, onButtonReleased and onButtonAction, which send network requests naming the
 * hero.
 */
package unnamed;

public final class ShopScreen extends BaseScreen {
	/**
	 * originX and originY are the panel's top-left corner; they are fixed once in the constructor.
	 */
	private int originX, originY;
	private int panelSize;
	private int slotCols, visibleRows;
	private int lineHeight;
	/**
	 * These static fields are shared by every instance and filled from outside this class.
	 */
	public static Tooltip tooltip = new Tooltip();
	public static Npc hero = new Npc();
	public static Cache itemCache = new Cache();
	private int selectedIndex;
	private int gridX, gridY;
	private Button closeButton;
	private Button confirmButton;
	private Button menuItemOne;
	private Button menuItemTwo;
	private Button menuItemThree;
	private Button menuItemFour;
	private Button modeButton;
	private Button menuItemFive;
	private Button popupButton;
	private Button pageTwoTab;
	private Button pageOneTab;
	private BaseTab infoPanel;
	private static byte defaultMode = 1;
	public static byte fullAlpha = 100;
	private byte mode;
	private int cellSize;
	/**
	 * pageOffset is 0 for the first page and 12 for the second.
	 */
	private int pageOffset = 0;
	private Item selectedItem;
	
	/**
	 * Key layouts open with slot 0 selected. The compact layout opens with no selection (-1).
	 * Resetting idleTicks makes the info popup wait a full idleLimit again.
	 */
	public final void enter(BaseScreen screen) {
		super.enter(screen);
		if(!Game.compactLayout) {
			selectedIndex = 0;
			// For example, slot 3 on page two reads key "15".
			selectedItem = (Item) itemCache.get(selectedIndex + pageOffset + "");
		} else {
			selectedIndex = -1;
			selectedItem = null;
		}
		infoPanel.bar = null;
		BaseTab.idleTicks = 0;
	}

	public ShopScreen() {
		infoPanel = new BaseTab();
		panelSize = 180;
		cellSize = BaseTab.slotSize;
		if(Game.smallScreen) {
			panelSize = 160;
		}
		lineHeight = 12;
		slotCols = 6;
		visibleRows = 2;
		originX = Game.centerX - (panelSize / 2);
		originY = Game.centerY - (panelSize / 2);
		if(!Game.compactLayout) 		originY -= Button.HEIGHT/2;
		gridX = originX + panelSize / 2 - (slotCols * cellSize) / 2;
		// The grid starts two thirds of the way down the panel. A 180-pixel panel gives 60 << 1 =
		// 120 pixels, and a 160-pixel panel gives 53 << 1 = 106.
		gridY = originY + (panelSize / 3 << 1);
		
		// The soft keys' ids stay apart from the menu entries' 0..4: an owner-less button reaches both
		// onButtonPressed (soft keys) and onButtonReleased (menu entries).
		closeButton = new Button(Assets.TEXT_CLOSE, -1);
		confirmButton = new Button(Assets.TEXT_CONFIRM, 5);
		menuItemOne = new Button(Assets.TEXT_MENU_ONE, 0);
		menuItemTwo = new Button(Assets.TEXT_MENU_TWO, 1);
		menuItemThree = new Button(Assets.TEXT_MENU_THREE, 2);
		menuItemFour = new Button(Assets.TEXT_MENU_FOUR, 3);
		menuItemFive = new Button(Assets.TEXT_MENU_FIVE, 4);
		modeButton = new Button(Assets.TEXT_MODE, 6);
		if(Game.compactLayout) {
			modeButton.place(originX + panelSize / 2, originY + panelSize + Button.HEIGHT/2, null, modeButton.text);
			closeButton.place(originX + panelSize - 12, originY + 10, Images.closeIcon, "");
		}
		// Ids 0, 1 and 2 match the cases of onButtonAction: buy, show page two, show page one.
		popupButton = new Button(Assets.TEXT_POPUP, 0, this);
		
		// The tab drawn on page one carries id 1 and switches to page two, and the page-two tab
		// switches back.
		pageOneTab 	= new Button(Assets.TEXT_PAGE_ONE	, 1, this);
		pageTwoTab 	= new Button(Assets.TEXT_PAGE_TWO	, 2, this);
		if(Game.compactLayout)
		{
				 pageOneTab.place(originX 	+	Button.WIDTH/2, gridY - Button.HEIGHT/2	, Dialog.ICON_TAB, pageOneTab.text);
				 pageTwoTab.place(originX 	+	Button.WIDTH/2, gridY - Button.HEIGHT/2	, Dialog.ICON_TAB, pageTwoTab.text);
		}
		
		if(!Game.compactLayout) {
			focused = pageOneTab;
		}
	}

	/**
	 * -1 steps back to the grandparent screen, or closes the parent when there is none. 5 opens
	 * the action menu and 6 sends command 1. The base handler always runs afterwards.
	 */
	public final void onButtonPressed(int itemIndex, int transactionType) {
		switch(itemIndex) {
			case -1:
				if(parent.parent != null) {
					parent.enter(parent.parent);
				} else {
					parent.close();
				}
				break;
			case 5:
				PopupMenu menu = new PopupMenu((byte) 0);
				menu.add(menuItemOne);
				menu.add(menuItemTwo);
				// The third entry is offered only while no window is active or it holds fewer than
				// 5 entries. The fifth entry needs mode 0 and a worldType other than 1.
				if(Hero.activeWindow == null || (Hero.activeWindow.entries.size() < 5)) {
					menu.add(menuItemThree);
				}
				menu.add(menuItemFour);
				if(mode == 0 && Config.worldType != 1) {
					menu.add(menuItemFive);
				}
				Game.menu.show(menu, 2, Assets.TEXT_TITLE, false, null);
				break;
			case 6:

				Network.getInstance().sendCommand((byte) 1, hero.name);
				break;
			default:
		}
		super.onButtonPressed(itemIndex, transactionType);
	}

	public final void onButtonAction(int actionId, int param2) {
		
		// The item is looked up with the page that was current before any switch below.
		Item item = (Item) itemCache.get(selectedIndex + pageOffset + "");
		switch(actionId) {
			case 0:
				if(item != null) {
					Network.getInstance().sendAction(5, null, "", (short) hero.id, item.id, (byte) 0);
					(new StringBuffer("send buy fastion item to sv ")).append(item.id).append(" ").append(hero.id);
				}
				break;
			case 1:
				pageOffset = 12;
				if(!Game.compactLayout) focused = pageTwoTab;
				break;
			case 2:
				pageOffset = 0;
				if(!Game.compactLayout) focused = pageOneTab;
				break;
		}
		// Any positive id is a page switch.
		if(actionId > 0) {
			// After a page switch the cursor is on the new page's item: its info panel starts over.
			selectedItem = selectedIndex < 0 ? null : (Item) itemCache.get(selectedIndex + pageOffset + "");
			BaseTab.idleTicks = 0;
			infoPanel.bar = null;
		}
	}

	/**
	 * Menu entries 0 to 4 each act on the hero by name.
	 */
	public final void onButtonReleased(int commandId, int param2) {
		switch(commandId) {
			case 0:
				Game.textInput.open(hero.name, "", "", (byte) 0, true);
				
				Game.refreshUi();
				break;
			case 1:
				Network.getInstance().sendToPlayer(hero.name, (byte) 0);
				break;
			case 2:
				Network.getInstance().sendRequest((byte) 1, hero.name);
				break;
			case 3:
				Network.getInstance().sendChallenge((byte) 0, hero.name, (byte)0, (short) 0, (int) 0);
				break;
			case 4:
				Network.getInstance().sendCommand((byte) 0, hero.name);
				break;
			default:
		}
	  super.onButtonReleased(commandId, param2);
	}

	/**
	 * Any mode other than defaultMode is stored as 0, so mode only holds 0 or 1. closeButton stays
	 * the alternate focus in both layouts.
	 */
	public final void setMode(byte mode) {
		if(Game.compactLayout) focused = null; 
		this.mode = mode;
		if(mode == defaultMode) {
			if(Game.compactLayout) 
				focused = modeButton;
			else {
				altFocus = closeButton;
				focused = modeButton;
				hovered = confirmButton;
			}
		} else {
			this.mode = 0;
			if(!Game.compactLayout) 
			{altFocus = closeButton;
			hovered = confirmButton;
			}
		}
		
		if(Game.compactLayout) altFocus = closeButton;
	}

	public final void paint(Graphics g) {
		// The parent is painted first so the panel overlays it. When another screen is current,
		// nothing more is drawn.
		parent.paint(g);
		if(Game.currentScreen != this)
			return;
		Game.drawBackdrop(g);
		int screenY = originY;
		int screenX = originX;
		Draw.panel(g, screenX, screenY, panelSize, panelSize, hero.name);
		int textX = screenX + 10;
		int textY = screenY + (FontLib.title.height() + 2);
		// A name tag pushes the text lines down by one lineHeight.
		if(hero.nameTag != null) {
			hero.drawNameTag(g, textX - 10 + panelSize / 2, textY + 7, -2);
			textY += lineHeight;
		}
		FontLib.body.drawString(g, "" + Assets.TEXT_NAME + hero.name, textX, textY, 0);
		textY += lineHeight;
		FontLib.body.drawString(g, "HP: " + hero.health + "/" + hero.maxHealth, textX, textY, 0);
		if(tooltip != null) {
			int barX = originX + panelSize / 2 + 30;
			int barY = originY + 90 - BaseTab.slotSize / 2 + 5;
			tooltip.draw(g, barX, barY, BaseTab.slotSize / 2, 0);
		}
		hero.drawHealthBar(g, originX + panelSize / 2, originY + 90, 0);
		for(byte i = 0; i < CommandTab.slotCount; i++) {
			// Slot 7 with 6 columns lands in column 1 of row 1.
			int slotX = gridX + (i % slotCols) * cellSize;
			int slotY = gridY + (i / slotCols) * cellSize;
			Item item;
			if((item = (Item) itemCache.get((i + pageOffset) + "")) != null) {
				if(item.id >= 0) {
					item.draw(g, slotX + BaseTab.slotSize / 2, slotY + BaseTab.slotSize / 2, BaseTab.slotSize, 0, 0);
				} else {
					// Empty slots and negative ids show placeholder row i * 20 of sheet 6, but
					// only on page one.
					if(pageOffset < 12)	g.drawRegion(BaseTab.sheets[6], 0, i * 20, 20, 20, 0, slotX + BaseTab.slotSize / 2, slotY + BaseTab.slotSize / 2, 3);
				}
			} else {
				if(pageOffset < 12)
				g.drawRegion(BaseTab.sheets[6], 0, i * 20, 20, 20, 0, slotX + BaseTab.slotSize / 2, slotY + BaseTab.slotSize / 2, 3);
			}
			g.setColor(BaseTab.palette[4]);
			g.drawRect(slotX, slotY, cellSize, cellSize);
		}
		g.setColor(BaseTab.palette[3]);
		if(selectedIndex >= 0) {
			int selectedX = gridX + (selectedIndex % slotCols) * cellSize;
			int selectedY = gridY + (selectedIndex / slotCols) * cellSize;
			g.drawRect(selectedX, selectedY, cellSize, cellSize);
			g.setColor(BaseTab.palette[2]);
			g.drawRect(selectedX + 1, selectedY + 1, cellSize - 2, cellSize - 2);
		}
		if(Game.compactLayout) {
			if(pageOffset < 12)
				pageOneTab.draw(g, originX 	+	Button.WIDTH/2, gridY - Button.HEIGHT/2);
			else
				pageTwoTab.draw(g, originX 	+	Button.WIDTH/2, gridY - Button.HEIGHT/2);
		}
		// The info popup appears only after idleTicks passes idleLimit and while no menu or dialog
		// is open.
		if(!Game.menu.visible && Game.pendingDialog == null && BaseTab.idleTicks > BaseTab.idleLimit) {
			infoPanel.drawPopup(g, false);
		}
		super.paint(g);
	}

	public final void update() {
		if(Game.compactLayout) {
			if(pageOffset < 12)
				pageOneTab.update();
			else 
				pageTwoTab.update();
		}
		// A missing hero closes the screen through the close button's handler.
		if (hero == null ) { closeButton.press();}
		parent.update();
		if(infoPanel.bar != null) {
			infoPanel.bar.tick();
		}
		if(selectedItem != null) {
			Item item = selectedItem;
			// The counter stops at idleLimit + 2. The popup is built on the exact tick the counter
			// equals idleLimit. A locked item, or no selection, resets the count so it starts
			// over.
			if(BaseTab.idleTicks < BaseTab.idleLimit + 2) {
				
				if(++BaseTab.idleTicks == BaseTab.idleLimit) {
					if(selectedIndex < 0)
						BaseTab.idleTicks = 0;
					else
					{
						infoPanel.popupItems = null;
						infoPanel.hint 	= null;
						infoPanel.notes = null;
						int itemIndex = selectedIndex;
						Item current = item;
						if(current == null) {
							BaseTab.idleTicks = 0;
						} else if(current.isLocked()) {
							BaseTab.idleTicks = 0;
						} else {
							infoPanel.popupWidth = current.width;
							// The popup is centred under the selected slot and then clamped to the
							// screen. For example, a 100-pixel popup centred at x 30 starts at -20
							// and is moved to 0.
							infoPanel.popupLeft = gridX + (itemIndex % slotCols) * cellSize + BaseTab.slotSize / 2 - infoPanel.popupWidth / 2;
							if(infoPanel.popupLeft < 0) {
								infoPanel.popupLeft = 0;
							}
							if(infoPanel.popupLeft + infoPanel.popupWidth > Game.screenWidth) {
								infoPanel.popupLeft = Game.screenWidth - infoPanel.popupWidth;
							}
							showItemInfo(current);
							infoPanel.details 	= current.description;
							infoPanel.notes 	= current.notes;
							infoPanel.price 	= current.price;
							infoPanel.quality 	= current.quality;
							infoPanel.icon 		= current.icon;
						}
					}
				}
			}
			// Until the item's sub-items arrive, useCount advances each tick. Once they exist,
			// they are copied into the empty panel.
			if(infoPanel.popupItems == null && item != null) {
				if(item.type != 5) {
					if(item.subItems == null) {
						// ask the server for the description every 100 ticks
						if(item.useCount % 100 == 3) {
							if(infoPanel.delay == 0) {
								Network.getInstance().sendUse((byte) 0, (byte) item.id);
							}
							item.useCount++;
						} else {
							item.useCount++;
						}
					} else {
						infoPanel.icon = item.icon;
						infoPanel.popupItems = item.subItems;
						infoPanel.popupInfo = item.subInfo;
						showItemInfo(item);
					}
				}
			}
		}
		if(infoPanel != null) {
			infoPanel.update();
		}
	}

	public final void handleKeys() {
		int prevSelection = selectedIndex;
		if(infoPanel.bar != null) {
			// When a scroll bar is shown, up and down scroll it by one text line instead of moving
			// the cursor.
			if(Game.keys[2]) {
				if(infoPanel.bar.value > 0) {
					infoPanel.bar.value -= Game.lineHeight;
				} else {
					infoPanel.bar.value = 0;
				}
				Game.consumeKey(2);
			} else if(Game.keys[8]) {
				if(infoPanel.bar.value < infoPanel.bar.max) {
					infoPanel.bar.value += Game.lineHeight;
				} else {
					infoPanel.bar.value = infoPanel.bar.max;
				}
				Game.consumeKey(8);
			}
		} else if(Game.keys[2]) {
			if(selectedIndex >= slotCols) {
				selectedIndex -= slotCols;
			}
			Game.consumeKey(2);
		} else if(Game.keys[8]) {
			if(selectedIndex < CommandTab.slotCount - slotCols) {
				selectedIndex += slotCols;
			}
			Game.consumeKey(8);
		}
		if(Game.keys[4]) {
			// Moving left from slot 0 gives -1, which stands for no selection. Other new values
			// are limited by Draw.clamp with slotCount - 1 as the bound.
			selectedIndex--;
			Game.consumeKey(4);
		} else if(Game.keys[6]) {
			selectedIndex++;
			Game.consumeKey(6);
		}
		if(prevSelection != selectedIndex) {
			if(selectedIndex >= 0){
				selectedIndex = (byte) Draw.clamp(selectedIndex, CommandTab.slotCount - 1, false);
				BaseTab.idleTicks = 0;
				selectedItem = (Item) itemCache.get((selectedIndex + pageOffset) + "");
			} else
				selectedIndex = -1;
			infoPanel.bar = null;
		}
		super.handleKeys();
	}

	private void showItemInfo(Item item) {
		// The line count is two base lines plus one per sub-item and one per note.
		int lineCount = 2;
		infoPanel.popupItems = item.subItems;
		infoPanel.icon = item.icon;
		infoPanel.popupInfo = item.subInfo;
		if(item.subItems != null) {
			lineCount += item.subItems.length;
		}
		if(item.notes != null) {
			lineCount += item.notes.length;
		}
		int row = selectedIndex / slotCols;
		infoPanel.popupTop = gridY + (row + 1) * cellSize;
		if(Game.compactLayout) {
			// The popup goes below the selected row and is lifted to fit the screen. The full
			// layout also leaves a button height for the soft keys. For example, 5 lines of 12
			// pixels placed at 280 on a 320-pixel compact screen move up to 260.
			if(infoPanel.popupTop + lineCount * Game.lineHeight > Game.screenHeight) {
				infoPanel.popupTop = Game.screenHeight - lineCount * Game.lineHeight;
			}
		} else {
			if(infoPanel.popupTop + lineCount * Game.lineHeight > Game.screenHeight - Button.HEIGHT) {
				infoPanel.popupTop = Game.screenHeight - Button.HEIGHT - lineCount * Game.lineHeight;
			}
		}
		if(mode == defaultMode && Game.compactLayout) {
			if(infoPanel.popupTop + lineCount * Game.lineHeight > originY + panelSize) {
				infoPanel.popupTop = originY + panelSize - lineCount * Game.lineHeight;
			}
		}
		infoPanel.bar = null;
		// A scroll bar is added when the lines plus one exceed sideHeight, and the excess becomes
		// its range.
		if((lineCount + 1) * Game.lineHeight > infoPanel.sideHeight)
			infoPanel.bar = new ScrollBar(infoPanel.popupLeft, infoPanel.popupTop, infoPanel.popupWidth, infoPanel.sideHeight, (lineCount + 1) * Game.lineHeight - infoPanel.sideHeight);
		if(item.type == 1) {
			// Type 1 items widen the panel by half a button to fit popupButton, once, and keep it on
			// screen.
			infoPanel.popupWidth = item.width + Button.WIDTH/2;
			if(infoPanel.popupLeft + infoPanel.popupWidth > Game.screenWidth) {
				infoPanel.popupLeft = Game.screenWidth - infoPanel.popupWidth;
			}
			infoPanel.popup = popupButton;
		} else {
			infoPanel.popup = null;
			infoPanel.scrollOffset = (infoPanel.scrollY = 0);
		}
	}

	public final void handleTouch() {
		if(infoPanel.bar != null && Game.hit(infoPanel.bar.x, infoPanel.bar.y, infoPanel.bar.width, infoPanel.bar.height)) {
			infoPanel.bar.update();
		}
		if(Game.hit(gridX, gridY, cellSize * slotCols, cellSize * visibleRows)) {
			Game.handled = false;
			byte itemIndex;
			// The pointer picks a slot by column plus row times slotCols. For example, with
			// 20-pixel cells, an offset of (45, 25) gives 2 + 6 = 8.
			if((itemIndex = (byte) ((Game.pointerX - gridX) / cellSize + (Game.pointerY - gridY) / cellSize * slotCols)) >= 0 && itemIndex < CommandTab.slotCount) {
				if(itemIndex != selectedIndex) {
					selectedIndex = itemIndex;
					BaseTab.idleTicks = 0;
					selectedItem = (Item) itemCache.get(selectedIndex + pageOffset + "");
					infoPanel.bar = null;
				}
			}
		}
		if(Game.handled) {
			// A touch not claimed by the grid that falls on the area around the health bar presses
			// confirm, which opens the action menu through id 5.
			if(Game.hit(originX + panelSize / 2 - 25, originY + 90 - 60, 50, 70)) {
				confirmButton.press();
				Game.handled = false;
			}
		}
		super.handleTouch();
	}
	
}
