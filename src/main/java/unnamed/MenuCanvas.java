/*
 * Shows a centered, scrollable menu with one row per entry of Clock.entries, labeled by each
 * entry's first element. The constructor sizes the panel and builds a ScrollList over the rows,
 * each MenuEntry carrying command 0, its index and this screen. update copies the list's selection
 * back each frame, paint draws panel, highlight and labels through the list's scroll offset, and
 * onButtonAction handles command 0 with the row index as value.
 */
package unnamed;

import com.silverknight.TemMidlet;

public final class MenuCanvas extends BaseScreen {
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int selectedIndex;
    private int rowHeight;
    private ScrollList list;
    private PopupMenu items;

    public MenuCanvas() {
        super();
        this.items = new PopupMenu((byte) 0);
        Screens.show(Screens.current = TemMidlet.getText(Game.menuTitleId), false);
        this.rowHeight = Game.rowHeight;
        this.width = Game.screenWidth - 20;
        if (this.width > 180) {
            this.width = 180;
        }
        this.height = Clock.entries.length * this.rowHeight;
        int scrollStart = 0;
        // Height is capped at four fifths of viewHeight, divided before the shift, and the
        // overflow becomes the starting scroll: with viewHeight 320 the cap is 256, so ten rows of
        // 30 start scrolled by 44.
        if (this.height > Game.viewHeight / 5 << 2) {
            scrollStart = this.height - (Game.viewHeight / 5 << 2);
            this.height = Game.viewHeight / 5 << 2;
        }
        this.originX = Game.centerX - this.width / 2;
        this.originY = Game.centerY - this.height / 2 + this.rowHeight / 2;
        this.items.clear();
        for (int index = 0; index < Clock.entries.length; ++index) {
            this.items.add(new MenuEntry(Clock.entries[index][0], 0, index, this));
        }
        // Without noSelection the highlight starts on row 0, the field's default value.
        if (Game.noSelection) {
            this.selectedIndex = -1;
        }
        this.list = new ScrollList(this.originX, this.originY, this.width, this.height, this.rowHeight, Clock.entries.length, scrollStart, this.selectedIndex, this.items);
    }

    @Override
    public final void onButtonAction(final int command, final int value) {
        switch (command) {
            case 0: {
                if (Network.getInstance().connected) {
                    Network.getInstance().disconnect();
                }
                Game.selectedMenu = (byte) value;
                Game.menuController.clear();
                final boolean wasLocked = Game.localMode;
                // A menu whose lockStates entry is 0 runs in local mode; when that mode flips, the
                // screens are refreshed and Config.gameScreen is opened before the rest runs.
                Game.localMode = (Game.lockStates[Game.selectedMenu] == 0);
                if (Game.localMode != wasLocked) {
                    Screens.refresh();
                    Game.navigate(Config.gameScreen);
                }
                if (Game.localMode) {
                    Settings.locked = true;
                }
                else {
                    Settings.locked = false;
                }
                // Profile and server settings both force the lock to false; with the server
                // enabled, menu 0 opens ServerInit and menu 1 LoginScreen, and other menus open
                // neither.
                if (ProfileConfig.enabled) {
                    Settings.locked = false;
                    new ProfileScreen();
                    Screens.refresh();
                }
                if (ServerConfig.enabled) {
                    Settings.locked = false;
                    if (Game.selectedMenu == 0) {
                        new ServerInit();
                    }
                    else if (Game.selectedMenu == 1) {
                        new LoginScreen();
                    }
                    Screens.refresh();
                }
                Game.menuController.select(Game.selectedMenu);
            }
            // Case 0 falls into this empty default, so no other command has any effect.
            default: {}
        }
    }

    @Override
    public final void paint(final Graphics g) {
        Backdrop.draw(g);
        if (DialogSkin.style == 0) {
            g.drawImage(Draw.background, 0, 0, 0);
        }
        else if (DialogSkin.style == 1) {
            DialogSkin.paintStyle(g);
        }
        Draw.panel(g, this.originX, this.originY - this.rowHeight, this.width, this.height + this.rowHeight, Config.panelBackground);
        g.setClip(this.originX, this.originY, this.width, this.height);
        // After the clip, drawing is shifted up by the scroll offset so rows are placed in list
        // coordinates.
        g.translate(0, -this.list.scrollOffset);
        if (this.selectedIndex >= 0) {
            final Graphics g2 = g;
            final MenuCanvas menu = this;
            g2.setColor(-3689060);
            // The highlight is a 22-pixel bar centered on the selected row, inset 5 on each side.
            g2.fillRect(menu.originX + 5, menu.originY + menu.selectedIndex * menu.rowHeight + menu.rowHeight / 2 - 11, menu.width - 10, 22);
        }
        for (int index = 0; index < this.items.size(); ++index) {
            final MenuEntry itemButton = (MenuEntry) this.items.get(index);
            FontLib.font.drawString(g, itemButton.label, this.originX + this.width / 2, this.originY + this.rowHeight / 2 + index * this.rowHeight - 6, 2);
            if (index < this.items.size() - 1) {
                g.setColor(Draw.colors[4]);
                g.fillRect(this.originX + 8, this.originY + (index + 1) * this.rowHeight - 1, this.width - 16, 1);
            }
        }
    }

    @Override
    public final void update() {
        this.list.update();
        this.selectedIndex = this.list.selectedIndex;
        // An index past the last item is reset to -1 in both this screen and the list, so paint
        // draws no highlight.
        if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = -1;
            this.list.selectedIndex = -1;
        }
        Backdrop.update();
    }
}
