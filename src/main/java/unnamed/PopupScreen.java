/*
 * A single popup widget that takes one of many layouts, picked by the integer state field: plain
 * and timed messages, a sender's choice, the party list, percent and option settings, on/off
 * switches, a speech bubble, scrollable text, a shop strip, reveal animations, a progress bar and
 * an item entry view. Each show method calls resetButtons, sets state, sizes the panel from Game's
 * screen metrics and fills the buttons menu. Once a layout is set, paint, update, handleKeys and
 * handleTouch each branch on that same state every frame. The action numbers given to the Buttons
 * built here reappear as cases in onButtonReleased and onButtonAction, which send network
 * requests, open follow-up menus or close layers through closeTop. Much of the data is static and
 * shared with other game classes (party data in Hero.activeWindow, idle reconnect timing in Idle,
 * shop slots, percentages, the progress counters and the current entry), so a show method must run
 * before paint or update reads the layout fields.
 */
package unnamed;

import com.silverknight.TemMidlet;

/**
 * Extends Widget; paint calls Widget's paint only in the party state, and handleKeys always hands
 * over to Widget's handleKeys last.
 */
public final class PopupScreen extends Widget {
    /**
     * Runs the action number of a pressed button. Cases that break (2, 3, 5, 9 and any unknown
     * number) reach the single closeTop after the switch. Cases that return decide for themselves
     * whether anything closes.
     */
    public final void onButtonReleased(int action, int arg) {
        Game.resetInput();

        switch(action) {
        // Action -1 is the shared cancel button and 7 the Cancel on the reconnect message. Both
        // close the top layer, then fully disarm the idle retry timer and clear pendingLogout.
        case -1:
        case 7:
            closeTop();
            Idle.deadline = 0L;
            Idle.armed = false;
            Idle.warned = false;
            pendingLogout = false;
            return;
        // Relogin. From any screen other than the main or start screen, it acts only while
        // LoginState.loggedIn. A stored user_pass record leads to a full login; without one the
        // main screen is only reset. If not logged in there, nothing is closed and only the idle
        // fields below are cleared.
        case 0:
            if (Game.currentScreen != Game.mainScreen && Game.currentScreen != Game.startScreen) {
                if (LoginState.loggedIn) {
                    Game.mainScreen.reset();
                    if (MathUtil.read("user_pass") != null) {
                        try {
                            // An exception while preparing credentials is caught and ignored. The
                            // login below then runs with whatever Credentials.user and
                            // Credentials.pass hold.
                            Credentials.prepare();
                        } catch (Exception e) {
                        }

                        GameScreen.releaseStatic();
                        // The same login call, with the same three "0" strings, server id and
                        // device id, is repeated in update's idle retry. A change to one should be
                        // mirrored in the other.
                        Network.getInstance().login(Credentials.user.get(), Credentials.pass.get(), Build.version, "0", "0", "0", LoginState.serverId, Config.deviceId);
                        GameScreen.playerUnit.clearState();
                        // When either the map name table or the saved cache is absent, error code
                        // 61 is sent to the server right after the login request.
                        if (MapInfo.mapNames == null || Cache.saved == null) {
                            Network.getInstance().sendError((byte)61);
                        }

                        closeTop();
                    } else {
                        Game.mainScreen.reset();
                        closeTop();
                    }
                }
            } else {
                // On the main or start screen only the popup closes. The main screen is reset
                // first when the current screen is the start screen.
                if (Game.currentScreen != Game.mainScreen) {
                    Game.mainScreen.reset();
                }

                closeTop();
            }

            // Every branch of case 0 ends here. The idle retry is disarmed and pendingLogout is
            // cleared, the same reset as in cases -1, 7 and 6.
            Idle.deadline = 0L;
            Idle.armed = false;
            Idle.warned = false;
            pendingLogout = false;
            return;
        // Action 1 only closes the top layer.
        case 1:
            closeTop();
            return;
        // Sends the slot, type and mode that showChoice stored. The break then leads to the
        // closeTop after the switch.
        case 2:
            Network.getInstance().sendSlot((short)this.slot, this.choiceType, (byte)this.choiceMode);
            break;
        // Only sets Sound.cue to 10; the popup then closes after the switch.
        case 3:
            Sound.cue = 10;
            break;
        // Opens the member menu without closing, so the party list stays underneath it.
        case 4:
            this.openMemberMenu();
            return;
        // The Ok of showPercentSettings. It turns auto skill on and sets lastUsed to Sprite.empty
        // on slots 3 and 4 of the current skill bar. It then calls Player.setVisible for ids 1 and
        // 0 with toggleValue != 0, and refreshes the layout and option icons before closing.
        case 5:
            Hero.autoSkillOn = true;
            Hero.skillBars[Hero.barIndex][4].lastUsed = Sprite.empty;
            Hero.skillBars[Hero.barIndex][3].lastUsed = Sprite.empty;
            Player.setVisible((byte)1, toggleValue != 0);
            Player.setVisible((byte)0, toggleValue != 0);
            Layout.refresh();
            OptionIcons.refreshIcons();
            break;
        // The Exit button of the disconnected menu built in update. It clears the player's state,
        // resets to the main screen, closes the top layer and disarms the idle retry.
        case 6:
            GameScreen.playerUnit.clearState();
            Game.mainScreen.reset();
            closeTop();
            Idle.deadline = 0L;
            Idle.armed = false;
            Idle.warned = false;
            pendingLogout = false;
            return;
        // The party menu button. If the player owns the party window, they get a per-member action
        // for the selected row (left out when that row is their own) plus actions 8, 7 and 15. Any
        // other member gets only actions 8 and 15.
        case 8: {
            if (Hero.activeWindow == null) {
                return;
            }

            if (GameScreen.playerUnit.name.compareTo(Hero.activeWindow.owner) == 0) {
                if (Hero.activeWindow != null) {
                    // The entry is read without a range check, so selected must already index an
                    // entry of the party list.
                    Waypoints member = (Waypoints)Hero.activeWindow.entries.get(this.selected);
                    PopupMenu menu = new PopupMenu((byte)0);
                    if (member.name.compareTo(GameScreen.playerUnit.name) != 0) {
                        String shortName;
                        // Names longer than 8 characters are cut to their first 7 plus "...". For
                        // example, "Nightwalker" (11 characters) becomes "Nightwa...", while
                        // "Archer" stays whole.
                        if ((shortName = member.name).length() > 8) {
                            shortName = new StringBuffer(String.valueOf(shortName.substring(0, 7))).append("...").toString();
                        }

                        menu.add(new Button(new StringBuffer(String.valueOf(Assets.memberActionPrefix)).append(" ").append(shortName).append(" ").append(Assets.partyActionLabel).toString(), 6, this));
                    }

                    menu.add(new Button(Assets.partyActionLabel, 8, this));
                    menu.add(new Button(Assets.partyOptionLabel, 7, this));
                    menu.add(new Button(Assets.partyInputLabel, 15, this));
                    Game.menu.show(menu, 2, Assets.partyMenuTitle, false, null);
                }
                return;
            }

            // The path for a player who is not the party owner: no per-member action and no action
            // 7.
            PopupMenu menu = new PopupMenu((byte)0);
            menu.add(new Button(Assets.partyActionLabel, 8, this));
            menu.add(new Button(Assets.partyInputLabel, 15, this));
            Game.menu.show(menu, 2, Assets.partyMenuTitle, false, null);
            return;
        }
        // The Ok of showOptions. It builds the pending cell from the three option choices. A first
        // choice equal to the last index of its value list maps to cell -1. With four values,
        // index 3 gives -1 and index 1 gives 1; the other two choices pass through unchanged.
        case 9: {
            byte cell = -1;
            if (this.choices[0] < (byte)(Assets.optionValues[0].length - 1)) {
                cell = this.choices[0];
            }

            Hero.pendingCell = new CellCode(cell, this.choices[1], this.choices[2]);
            Layout.refresh();
            break;
        }
        // The select button of showShop without a touch layout. It toggles the selected slot only
        // while selected is within 0..optionCount-1. The popup stays open either way.
        case 10:
            if (this.selected >= 0 && this.selected < optionCount) {
                toggleShopSlot(this.selected);
                return;
            }
            return;
        case 11:
            // Ok on the switches: the game's sound and vibration follow the two rows.
            GameScreen.muted = this.choices[0] == 0;
            GameScreen.vibration = this.choices[1] != 0;
            closeTop();
            return;
        // Closes the layer first, then sends action 15 itself as the byte.
        case 15:
            closeTop();
            Network.getInstance().sendAction((byte)action);
            return;
        // Tears down the session. It disposes the current hero, disconnects, resets to the main
        // screen, and swaps in a fresh placeholder Hero. It then clears the busy and connecting
        // login flags.
        case 16:
            closeTop();
            GameScreen.playerUnit.dispose();
            Network.getInstance().disconnect();
            Game.mainScreen.reset();
            GameScreen.playerUnit = new Hero(0, "unname", 0, 0);
            LoginState.busy = false;
            LoginState.connecting = false;
            return;
        default:
            break;
        }

        // Reached only by the cases that break; a single close for all of them.
        closeTop();
    }

    /**
     * The second button handler. Here -1 closes, several party cases send commands about the
     * selected member, and others open prompts, the link, the text input or the item detail
     * window. Cases that break do nothing further, unlike onButtonReleased, which closes after its
     * switch.
     */
    public final void onButtonAction(int action, int arg) {
        Game.resetInput();

        switch(action) {
        case -1:
            closeTop();
            return;
        // Asks for confirmation with the selected member's name and a trailing "?". The prompt's
        // button carries action 0 with this popup as listener. Out-of-range selections fall to the
        // break and do nothing.
        case 2:
            if (Hero.activeWindow == null) {
                return;
            }

            if (this.selected >= 0 && this.selected < Hero.activeWindow.entries.size()) {
                Waypoints member = (Waypoints)Hero.activeWindow.entries.get(this.selected);
                Game.showPrompt(new StringBuffer(String.valueOf(Assets.memberPromptPrefix)).append(member.name).append("?").toString(), new Button(Assets.promptConfirmLabel, 0, this));
                return;
            }
            break;
        // Shows the fixed party prompt, whose button carries action 1. It does so only while
        // selected indexes an existing entry.
        case 3:
            if (Hero.activeWindow == null) {
                return;
            }

            if (this.selected >= 0 && this.selected < Hero.activeWindow.entries.size()) {
                Game.showPrompt(Assets.partyPrompt, new Button(Assets.promptConfirmLabel, 1, this));
                return;
            }
            break;
        // Sends command 3 with the selected member's name. Selected must already index an existing
        // entry, since it is not range-checked here.
        case 6: {
            if (Hero.activeWindow == null) {
                return;
            }

            Waypoints member = (Waypoints)Hero.activeWindow.entries.get(this.selected);
            Network.getInstance().sendCommand((byte)3, member.name);
            return;
        }
        // Actions 7 and 8 close the layer before sending commands 4 and 5, each with an empty
        // text.
        case 7:
            closeTop();
            Network.getInstance().sendCommand((byte)4, "");
            return;
        case 8:
            closeTop();
            Network.getInstance().sendCommand((byte)5, "");
            return;
        // Sends the selected member's name with target byte 0. Selected must index an existing
        // entry.
        case 9: {
            if (Hero.activeWindow == null) {
                return;
            }

            Waypoints member = (Waypoints)Hero.activeWindow.entries.get(this.selected);
            Network.getInstance().sendTarget((byte)0, member.name);
            return;
        }
        // The shared action button of showRequest. It asks to confirm, naming the request's
        // sender, and the prompt's button carries action 11.
        case 10:
            if (this.request == null) {
                return;
            }

            Game.showPrompt(new StringBuffer(String.valueOf(Assets.requestPromptPrefix)).append(this.request.name).toString(), new Button(Assets.confirmLabel, 11, this));
            return;
        // Answers the stored request with its id as the slot, 0 when accepted is set and 1
        // otherwise, and mode 2, then shows the spinner. Unless the dialog state is at (9, 0),
        // closeTop runs twice. When a dialog is pending, the first call clears it and the second
        // clears pendingScreen, closing both the prompt and the request popup.
        case 11:
            if (this.request == null) {
                return;
            }

            Network.getInstance().sendSlot((short)this.request.requestId, (byte)(this.request.accepted ? 0 : 1), (byte)2);
            Cache.spinner.setVisible(true);
            if (!GameScreen.dialogState.isAt(9, 0)) {
                closeTop();
                closeTop();
                return;
            }
            break;
        // Opens the link that showTextInput stored through the MIDlet. An empty link falls to the
        // break and leaves the popup open.
        case 12:
            if (this.link.length() > 0) {
                TemMidlet.open(this.link);
                return;
            }
            break;
        // Opens the text input with the selected member's name as its first argument, then closes
        // every popup.
        case 14: {
            if (Hero.activeWindow == null) {
                return;
            }

            Waypoints member = (Waypoints)Hero.activeWindow.entries.get(this.selected);
            Game.textInput.open(member.name, "", "", (byte)0, true);
            Game.closePopups();
            return;
        }
        // Like case 14, but with the party title as the first argument instead of a member name.
        case 15:
            Game.textInput.open(Assets.partyTitle, "", "", (byte)0, true);
            Game.closePopups();
            return;
        // The detail button of showEntry. It wraps the static entry in a single TabPage over
        // Item.allItems, then installs a new Sound window as Game.tabWindow with page 0 selected
        // and the current screen as owner.
        case 16: {
            PopupMenu menu = new PopupMenu((byte)0);
            TabPage option = new TabPage(Item.allItems, (byte)0, Assets.detailLabel, -1, TabPage.NO_ICON);
            option.tooltip = entry;
            menu.add(option);
            Game.tabWindow = new Sound();
            Game.tabWindow.selected = 0;
            Game.tabWindow.setPages(menu);
            Game.tabWindow.setOwner(Game.currentScreen);
            // The entry view gives way to the window it opened; that window's Back gives back
            // the one open before it, the bag as it was (Sound.close).
            closeTop();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Called first by every show method. It clears the per-layout button references and empties
     * the current menu in place. It also calls release on the player unit, so each show affects
     * the hero as well. After showButtons, the menu emptied here is the caller's own menu object.
     */
    private void resetButtons() {
        GameScreen.playerUnit.release();
        this.fallbackButton = null;
        this.activeButton = null;
        this.focusTarget = null;
        this.buttons.clear();
    }

    /**
     * State 0, a plain message. The width is the screen width minus 30, capped at 200, then
     * widened until all buttons fit, then capped at the screen width. A null button clears
     * Game.pendingDialog. With noCancel the shared cancel button is left out.
     */
    public final void showMessage(String text, Button button, boolean noCancel) {
        this.resetButtons();
        if (button == null) {
            Game.pendingDialog = null;
        }

        this.waiting = false;
        this.shiftUp = false;
        this.state = 0;
        this.width = Game.screenWidth - 30;
        if (this.width > 200) {
            this.width = 200;
        }

        this.buttons = new PopupMenu((byte)0);
        this.buttons.add(button);
        if (!noCancel) {
            this.buttons.add(this.cancelButton);
        }

        int count = this.buttons.size();
        // The needed width is the buttons, 10 between each pair and 10 of margin. If Button.WIDTH
        // were 60, two buttons would need 60*2 + 10 + 10 = 140.
        if (this.width < count * Button.WIDTH + (count - 1) * 10 + 10) {
            this.width = count * Button.WIDTH + (count - 1) * 10 + 10;
        }

        if (this.width > Game.screenWidth) {
            this.width = Game.screenWidth;
        }

        // Lines wrap 10 px inside each side. The height allows 15 px per line plus basePadding, so
        // three lines give 45 + 52 = 97.
        this.lines = this.fontSet.wrap(text, this.width - 20);
        this.height = 15 * this.lines.length + basePadding;
        this.left = Game.centerX - this.width / 2;
        // Places the panel near the bottom: its lower edge sits 5 px plus twice Game.margin above
        // the screen bottom.
        this.top = Game.screenHeight - (Game.margin << 1) - this.height - 5;
        this.layoutButtons(0);
    }

    /**
     * The same layout as showMessage, but with fixed buttons: a link button (action 12) and
     * cancel. The target is kept in link for onButtonAction case 12.
     */
    public final void showTextInput(String text, String target) {
        this.resetButtons();
        this.link = target;
        this.waiting = false;
        this.shiftUp = false;
        this.state = 0;
        this.width = Game.screenWidth - 30;
        if (this.width > 200) {
            this.width = 200;
        }

        this.buttons = new PopupMenu((byte)0);
        Button linkButton = new Button(Assets.linkLabel, 12, this);
        this.buttons.add(linkButton);
        this.buttons.add(this.cancelButton);
        int count = this.buttons.size();
        if (this.width < count * Button.WIDTH + (count - 1) * 10 + 10) {
            this.width = count * Button.WIDTH + (count - 1) * 10 + 10;
        }

        if (this.width > Game.screenWidth) {
            this.width = Game.screenWidth;
        }

        this.lines = this.fontSet.wrap(text, this.width - 20);
        this.height = 15 * this.lines.length + basePadding;
        this.left = Game.centerX - this.width / 2;
        this.top = Game.screenHeight - (Game.margin << 1) - this.height - 5;
        this.layoutButtons(0);
    }

    /**
     * A waiting message. waiting makes update count ticks toward its 1200-tick timeout and makes
     * paint draw the wait cursor. An optional button adds its height to the panel.
     */
    public final void showInfo(String text, Button button) {
        this.resetButtons();
        this.waiting = true;
        this.shiftUp = false;
        this.state = 0;
        this.width = Game.screenWidth - 30;
        if (this.width > 200) {
            this.width = 200;
        }

        this.buttons = new PopupMenu((byte)0);
        this.extraHeight = 0;
        if (button != null) {
            this.buttons.add(button);
            this.extraHeight = Button.HEIGHT;
        }

        this.lines = this.fontSet.wrap(text, this.width - 20);
        this.height = 15 * this.lines.length + basePadding + this.extraHeight;
        this.left = Game.centerX - this.width / 2;
        this.top = Game.screenHeight - (Game.margin << 1) - this.height - 5;
        this.layoutButtons(0);
    }

    /**
     * Takes the caller's menu as the button list, or an empty one when null. A null or empty menu
     * clears pendingDialog.
     */
    public final void showButtons(String text, PopupMenu menu) {
        this.resetButtons();
        if (menu == null || menu.size() <= 0) {
            Game.pendingDialog = null;
        }

        this.waiting = false;
        this.shiftUp = false;
        this.state = 0;
        this.buttons = menu != null ? menu : new PopupMenu((byte)0);
        this.width = Game.screenWidth - 30;
        if (this.width > 200) {
            this.width = 200;
        }

        int count = this.buttons.size();
        // The minimum width is always two buttons plus 10, whatever the button count.
        if (this.width < 2 * Button.WIDTH + 10) {
            this.width = 2 * Button.WIDTH + 10;
        }

        if (this.width > Game.screenWidth) {
            this.width = Game.screenWidth;
        }

        int extra = 0;
        // More than two buttons need a second row. The panel grows by one button height, and the
        // top below moves down by HEIGHT + 5, so the extra height extends downward.
        if (this.buttons.size() > 2) {
            extra = Button.HEIGHT;
        }

        this.lines = this.fontSet.wrap(text, this.width - 20);
        this.height = 15 * this.lines.length + basePadding + extra;
        this.left = Game.centerX - this.width / 2;
        this.top = Game.screenHeight - (Game.margin << 1) - this.height - 5 + (count > 2 ? Button.HEIGHT + 5 : 0);
        this.layoutButtons(0);
    }

    /**
     * State 1, a choice sent by someone. The slot, mode and type are stored for onButtonReleased
     * case 2. Mode 1 shows only accept, under its alternate label. Other modes show accept, plus
     * decline when type is 1.
     */
    public final void showChoice(String text, String name, int slot, int mode, byte type) {
        this.resetButtons();
        this.buttonLift = 2;
        this.slot = slot;
        this.choiceMode = mode;
        this.choiceType = type;
        this.shiftUp = true;
        Button accept = new Button(Assets.acceptLabel, 2);
        if (mode == 1) {
            accept.text = Assets.acceptAltLabel;
            this.buttons.add(accept);
        } else {
            this.buttons.add(accept);
            Button decline = new Button(Assets.cancelLabel, 1);
            if (type == 1) {
                this.buttons.add(decline);
            }
        }

        this.senderName = name;
        FontLib.title.measure(name);
        this.waiting = false;
        this.state = 1;
        this.buttonRows = 1;
        // Four fifths of the screen width: 240 / 5 = 48, shifted left by 2 gives 192, which is
        // under the 200 cap.
        this.width = Game.screenWidth / 5 << 2;
        if (this.width > 200) {
            this.width = 200;
        }

        this.lines = FontLib.body.wrap(text, this.width - 20);
        // The text takes one extra line for the sender's name row. With 5 lines and lineHeight 14,
        // the height is 14*6 + 52 + 20 = 156, capped at half the screen plus 10.
        this.height = Game.lineHeight * (this.lines.length + 1) + basePadding + 20 + (this.buttons.size() > 2 ? Button.HEIGHT + 5 : 0);
        if (this.height > Game.screenHeight / 2 + 10) {
            this.height = Game.screenHeight / 2 + 10;
        }

        // The second bound is the content height plus 30 minus the panel height, the distance the
        // text can scroll. It is negative when the text already fits.
        this.textScroll.setBounds(0, Game.lineHeight * (this.lines.length + 1) + 30 - this.height, 0, 0);
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - Game.margin - this.height / 2;
        this.layoutButtons(0);
    }

    /**
     * State 1 again, for a received ListenerTask. It uses two button rows: accept (action 3), the
     * shared action button (10) and cancel. layoutButtons centres the third button alone on the
     * lower row.
     */
    public final void showRequest(ListenerTask request) {
        this.resetButtons();
        this.buttonLift = 2;
        this.senderName = request.name;
        this.request = request;
        this.shiftUp = true;
        FontLib.title.measure(this.senderName);
        this.waiting = false;
        this.state = 1;
        this.buttonRows = 2;
        this.width = Game.screenWidth / 5 << 2;
        if (this.width > 200) {
            this.width = 200;
        }

        Button accept = new Button(Assets.requestAcceptLabel, 3);
        this.buttons.add(accept);
        this.buttons.add(this.actionButton);
        this.buttons.add(this.cancelButton);
        // Without a touch layout, activeButton becomes a Back button with action -1.
        if (!Game.touchLayout) {
            this.activeButton = new Button(Assets.backLabel, -1, this);
        }

        this.lines = FontLib.body.wrap(request.message, this.width - 20);
        this.height = Game.lineHeight * (this.lines.length + 1) + basePadding + 15 + (this.buttons.size() > 2 ? Button.HEIGHT + 5 : 0);
        // Only without a touch layout is the height capped at six sevenths of the screen height.
        if (!Game.touchLayout && this.height > Game.screenHeight * 6 / 7) {
            this.height = Game.screenHeight * 6 / 7;
        }

        // This scroll bound also reserves both button rows plus 45 px.
        this.textScroll.setBounds(0, Game.lineHeight * (this.lines.length + 1) + 45 - this.height + Button.HEIGHT * this.buttonRows, 0, 0);
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - this.height / 2;
        // An offset of 4 moves every button 4 px lower than the default placement.
        this.layoutButtons(4);
    }

    /**
     * State 2, the party list, with one row of Game.margin + 5 px per entry. itemCount caches the
     * entry count, so update can rebuild the layout when the party changes.
     */
    public final void showParty() {
        this.resetButtons();
        highlightTicks = 0;
        this.waiting = false;
        this.shiftUp = true;
        this.state = 2;
        this.rowHeight = Game.margin + 5;
        this.width = Game.screenWidth / 4 * 3;
        if (this.width > 180) {
            this.width = 180;
        }

        if (Hero.activeWindow != null) {
            itemCount = Hero.activeWindow.entries.size();
        } else {
            itemCount = 0;
        }

        // For example, 3 members with a margin of 20 give rows of 25, so the height is 75 + 52 -
        // 10 + 20 = 137.
        this.height = this.rowHeight * itemCount + basePadding - 10 + Game.margin;
        Button memberButton = new Button(Assets.memberMenuLabel, 4);
        this.extraButton = new Button(Assets.partyMenuTitle, 8);
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - Game.margin - this.height / 2 + (Game.touchLayout ? Game.margin : 0);
        Button close = this.cancelButton;
        // In a touch layout only the party button goes through layoutButtons. The close icon is
        // placed at the top-right corner and added afterwards, so layoutButtons does not move it.
        if (Game.touchLayout) {
            this.buttons.add(this.extraButton);
            this.layoutButtons(4);
            close.place(this.left + this.width - 12, this.top + 10, Images.closeIcon, "");
            this.buttons.add(close);
            return;
        }

        // Without a touch layout, the party and member buttons are laid out at the bottom and
        // close becomes activeButton.
        this.buttons.add(this.extraButton);
        this.buttons.add(memberButton);
        this.layoutButtons(0);
        this.activeButton = close;
    }

    /**
     * State 4: two percent rows and one toggle row, with an Ok carrying action 5.
     */
    public final void showPercentSettings() {
        this.resetButtons();
        highlightTicks = 0;
        this.waiting = false;
        this.shiftUp = false;
        this.state = 4;
        this.rowHeight = Game.margin;
        this.width = Game.screenWidth;
        if (this.width > 220) {
            this.width = 220;
        }

        this.height = this.rowHeight * 3 + basePadding + Game.margin - 5;
        // Without a touch layout, nothing is added to buttons, so the panel is one button height
        // shorter.
        if (!Game.touchLayout) {
            this.height -= Button.HEIGHT;
        }

        Button ok = new Button("Ok", 5);
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - Game.margin - this.height / 2;
        Button close = this.cancelButton;
        // In touch mode, close becomes an icon at the top-right corner and Ok is centred one
        // button height above the bottom edge. Otherwise they are held as activeButton and
        // fallbackButton, outside the button list.
        if (Game.touchLayout) {
            close.place(this.left + this.width - 12, this.top + 10, Images.closeIcon, "");
            this.buttons.add(close);
            ok.place(this.left + this.width / 2, this.top + this.height - Button.HEIGHT + 7 - this.buttonLift, null, ok.text);
            this.buttons.add(ok);
            return;
        }

        this.activeButton = close;
        this.fallbackButton = ok;
    }

    /**
     * State 7: three option rows, each showing choices[n] from its value list, with an Ok carrying
     * action 9. choices is not reset here, so the rows open at their last values.
     */
    public final void showOptions() {
        this.resetButtons();
        highlightTicks = 0;
        this.waiting = false;
        this.shiftUp = false;
        this.state = 7;
        this.rowHeight = Game.margin;
        this.width = Game.screenWidth;
        if (this.width > 220) {
            this.width = 220;
        }

        this.height = this.rowHeight * 3 + basePadding - 5 + Game.margin;
        if (!Game.touchLayout) {
            this.height -= Button.HEIGHT;
        }

        Button ok = new Button("Ok", 9);
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - Game.margin - this.height / 2;
        Button close = this.cancelButton;
        if (Game.touchLayout) {
            close.place(this.left + this.width - 12, this.top + 10, Images.closeIcon, "");
            this.buttons.add(close);
            ok.place(this.left + this.width / 2, this.top + this.height - Button.HEIGHT + 7 - this.buttonLift, null, ok.text);
            this.buttons.add(ok);
            return;
        }

        this.activeButton = close;
        this.fallbackButton = ok;
    }

    /**
     * State 13: two on/off rows, with an Ok carrying action 11 that writes them back. This panel
     * is centred on centerY without the margin shift used by the other settings panels.
     */
    public final void showSwitches() {
        this.resetButtons();
        highlightTicks = 0;
        this.waiting = false;
        this.shiftUp = false;
        this.state = 13;
        // The rows start at the sound and vibration the game has now.
        this.choices[0] = (byte)(GameScreen.muted ? 0 : 1);
        this.choices[1] = (byte)(GameScreen.vibration ? 1 : 0);
        this.rowHeight = Game.margin;
        this.width = Game.screenWidth;
        if (this.width > 180) {
            this.width = 180;
        }

        // Two rows instead of three; otherwise it is sized like the other settings panels.
        this.height = (this.rowHeight << 1) + basePadding - 5 + Game.margin;
        if (!Game.touchLayout) {
            this.height -= Button.HEIGHT;
        }

        Button ok = new Button("Ok", 11);
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - this.height / 2;
        Button close = this.cancelButton;
        if (Game.touchLayout) {
            close.place(this.left + this.width - 12, this.top + 10, Images.closeIcon, "");
            this.buttons.add(close);
            ok.place(this.left + this.width / 2, this.top + this.height - Button.HEIGHT + 7 - this.buttonLift, null, ok.text);
            this.buttons.add(ok);
            return;
        }

        this.activeButton = close;
        this.fallbackButton = ok;
    }

    /**
     * State 5, a speech bubble anchored at a given point instead of centred. Text wraps 2 px
     * inside each side of boxWidth, and the height is one line height per line.
     */
    public final void showLabel(String text, Button button, int x, int y, int anchor, int boxWidth) {
        this.resetButtons();
        if (button == null) {
            Game.pendingDialog = null;
        }

        this.waiting = false;
        this.shiftUp = false;
        this.state = 5;
        this.width = boxWidth;
        this.singleButton = button;
        this.buttons = new PopupMenu((byte)0);
        if (this.singleButton != null) {
            // The optional button sits centred at the screen's bottom edge, and any tap on the
            // screen presses it (see handleTouch).
            this.singleButton.place(Game.centerX, Game.screenHeight - Button.HEIGHT / 2, null, this.singleButton.text);
            this.buttons.add(this.singleButton);
        }
        this.lines = FontLib.body.wrap(text, this.width - 4);
        this.height = Game.lineHeight * this.lines.length;
        this.left = x;
        this.top = y;
        // Anchors 3 to 6 move the top down by the bubble height, and anchor 8 moves the left edge
        // back by the width. For example, y 100 with 3 lines of 14 under anchor 5 gives a top of
        // 142. The anchor is kept for QuestProgress.drawBubble.
        if (anchor == 5 || anchor == 3 || anchor == 4 || anchor == 6) {
            this.top += this.height;
        }

        if (anchor == 8) {
            this.left -= this.width;
        }

        this.anchor = anchor;
    }

    /**
     * State 6, titled text that can scroll. Without a touch layout, the given button becomes
     * activeButton.
     */
    public final void showScrollable(String text, Button button, String title) {
        this.resetButtons();
        this.title = title;
        this.waiting = false;
        this.shiftUp = false;
        this.state = 6;
        this.width = Game.screenWidth - 30;
        if (this.width > 200) {
            this.width = 200;
        }

        this.buttons = new PopupMenu((byte)0);
        this.buttons.add(button);
        if (!Game.touchLayout) {
            new Button(Assets.backLabel, -1, this);
            this.activeButton = button;
        }

        int count = this.buttons.size();
        if (this.width < count * Button.WIDTH + (count - 1) * 10 + 10) {
            this.width = count * Button.WIDTH + (count - 1) * 10 + 10;
        }

        if (this.width > Game.screenWidth) {
            this.width = Game.screenWidth;
        }

        this.lines = FontLib.body.wrap(text, this.width - 20);
        // The height covers the lines plus a title line, a button and 20 px, capped at the screen
        // height minus one margin. For 30 lines of 14 with a button height of 20: 434 + 20 + 20 =
        // 474. On a 320 screen with a margin of 20, that is capped to 300, leaving 174 to scroll.
        this.height = Game.lineHeight * (this.lines.length + 1) + Button.HEIGHT + 20;
        if (this.height > Game.screenHeight - Game.margin) {
            this.height = Game.screenHeight - Game.margin;
            this.left = Game.centerX - this.width / 2;
            this.top = Game.centerY - this.height / 2;
            this.scrollArea = new ScrollBar(this.left, this.top, this.width, this.height, Game.lineHeight * (this.lines.length + 1) + Button.HEIGHT + 20 - this.height);
        } else {
            this.left = Game.centerX - this.width / 2;
            this.top = Game.centerY - this.height / 2;
            this.scrollArea = new ScrollBar(this.left, this.top, this.width, this.height, 0);
        }

        this.layoutButtons(Game.touchLayout ? 4 : 0);
    }

    /**
     * State 8, a strip of shop slots 60 px each, capped at 220 wide. optionCount must be positive,
     * since it divides the width.
     */
    public final void showShop() {
        this.resetButtons();
        highlightTicks = 0;
        this.waiting = false;
        this.shiftUp = false;
        this.state = 8;
        this.rowHeight = Game.margin;
        this.width = optionCount * 60;
        if (this.width > 220) {
            this.width = 220;
        }

        // For example, 5 options ask for 300 px, which is capped to 220, so each slot column is 44
        // px wide.
        this.slotWidth = this.width / optionCount;
        this.height = (this.rowHeight << 1) + Game.margin;
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - Game.margin - this.height / 2;
        // In a touch layout only the close icon is added. Otherwise a select button (action 10) is
        // the fallback and cancel is the active button.
        if (Game.touchLayout) {
            this.cancelButton.place(this.left + this.width - 12, this.top + 10, Images.closeIcon, "");
            this.buttons.add(this.cancelButton);
            return;
        }

        this.fallbackButton = new Button(Assets.selectLabel, 10);
        this.activeButton = this.cancelButton;
    }

    /**
     * State 11 reveals the players one by one. The shared Effects list is cleared first, so
     * effects from other screens do not carry into the animation. players must be non-null, since
     * its length sets up the slots.
     */
    public final void showReveal(String title, Player[] players, String text, byte effectMode, byte displayMode) {
        Effects.list.clear();
        this.resetButtons();
        this.waiting = false;
        this.shiftUp = false;
        this.displayMode = displayMode;
        this.effectMode = effectMode;
        this.title = title;
        this.players = players;
        this.phase = 0;
        this.phaseTicks = 0;
        this.revealIndex = 0;
        this.spawnIndex = 0;
        this.state = 11;
        this.width = Game.screenWidth - 30;
        if (this.width > 240) {
            this.width = 240;
        }

        if (text != null) {
            this.lines = this.fontSet.wrap(text, this.width - 20);
        } else {
            this.lines = null;
        }

        this.buttons = new PopupMenu((byte)0);
        // 60 px for the slot row plus one line height for each wrapped line of the optional text.
        this.height = basePadding + 60;
        if (this.lines != null) {
            this.height += this.lines.length * Game.lineHeight;
        }

        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - this.height / 2;
        this.slotSpacing = 55;
        // Slots are 55 px apart, or 30 when that spread would exceed the width minus 30. At width
        // 240, 4 players need 165 px, so they keep 55.
        if (this.slotSpacing * (players.length - 1) > this.width - 30) {
            this.slotSpacing = 30;
        }

        int offset = 0;
        if (players.length % 2 == 0) {
            offset = this.slotSpacing / 2;
        }

        // Centres the row. With 3 players the offset is 0 and start is 55, giving x at centre -55,
        // 0 and +55. With 4 players the offset is 27 and start 82, giving -82, -27, 28 and 83.
        int start = offset + (players.length - 1) / 2 * this.slotSpacing;
        this.slotPositions = new int[this.players.length][2];
        for(int n = 0; n < this.slotPositions.length; ++n) {
            this.slotPositions[n][0] = this.left + this.width / 2 - start + n * this.slotSpacing;
            // All slots share one baseline, Game.margin + 45 above the panel's bottom edge.
            this.slotPositions[n][1] = this.top + this.height - Game.margin - 45;
        }
    }

    /**
     * State 12, a progress bar. The static counters restart at 0 of 20 and are advanced elsewhere.
     * The bar is three quarters of the panel width and 16 px high.
     */
    public final void showProgress() {
        this.title = Assets.progressTitle;
        progress = 0;
        maxProgress = 20;
        this.resetButtons();
        this.waiting = false;
        this.shiftUp = false;
        this.state = 12;
        this.width = Game.screenWidth - 30;
        if (this.width > 240) {
            this.width = 240;
        }

        barWidth = this.width / 4 * 3;
        barHeight = 16;
        this.buttons = new PopupMenu((byte)0);
        this.lines = this.fontSet.wrap(Assets.progressText, this.width - 20);
        this.height = 30 + basePadding;
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - this.height / 2;
    }

    /**
     * State 14, the item entry view. A mode of -1 keeps the previous entryMode. entry is static,
     * because onButtonAction case 16 reads it to open the detail window.
     */
    public final void showEntry(Tooltip tooltip, byte mode) {
        if (mode != -1) {
            entryMode = mode;
        }

        entry = tooltip;
        this.title = tooltip.name;
        this.rowHeight = Game.lineHeight;
        this.resetButtons();
        this.waiting = false;
        this.shiftUp = false;
        this.state = 14;
        this.width = Game.screenWidth - 30;
        barHeight = 8;
        if (this.width > 200) {
            this.width = 200;
        }

        barWidth = this.width / 2;
        this.detailButton = new Button(Assets.detailLabel, 16, this);
        this.buttons = new PopupMenu((byte)0);
        this.buttons.add(this.detailButton);
        int fullHeight;
        // Seven fixed rows plus one per description line. With 5 description lines and lineHeight
        // 14: 12*14 + 52 + 10 = 230. When that exceeds the screen minus two margins, the panel is
        // capped and the overflow becomes the scroll range.
        if ((fullHeight = (7 + tooltip.description.length) * Game.lineHeight + basePadding + 10) > Game.screenHeight - (Game.margin << 1)) {
            this.height = Game.screenHeight - (Game.margin << 1);
            this.left = Game.centerX - this.width / 2;
            this.top = Game.centerY - this.height / 2;
            this.scrollArea = new ScrollBar(this.left, this.top, this.width, this.height, fullHeight - this.height);
        } else {
            this.height = fullHeight;
            this.left = Game.centerX - this.width / 2;
            this.top = Game.centerY - this.height / 2;
            this.scrollArea = new ScrollBar(this.left, this.top, this.width, this.height, 0);
        }

        // In a touch layout the detail button is laid out first, offset by 4. Cancel is then added
        // after it and placed as the top-right icon, so layoutButtons never moves cancel.
        if (Game.touchLayout) {
            this.layoutButtons(4);
        }

        this.buttons.add(this.cancelButton);
        if (Game.touchLayout) {
            this.cancelButton.place(this.left + this.width - 12, this.top + 10, Images.closeIcon, "");
            return;
        }

        // Without a touch layout, detail and cancel are laid out together as a bottom row.
        this.layoutButtons(0);
    }

    /**
     * Places the buttons in two columns centred on the panel, with the rows ending just above the
     * bottom edge. A three-button list puts its third button alone and centred. The first button
     * is focused and focusIndex is reset to 0.
     */
    private void layoutButtons(int offset) {
        this.focusIndex = 0;
        if (this.buttons.size() > 0) {
            int count;
            if ((count = this.buttons.size()) == 1) {
                // A single button sits at the panel centre. With more, the two column positions
                // lie WIDTH/2 + 5 to either side of the centre.
                this.buttonStartX = this.left + this.width / 2;
                this.buttonGap = 0;
            } else {
                this.buttonGap = 10;
                this.buttonStartX = this.left + this.width / 2 - this.buttonGap / 2 - Button.WIDTH / 2;
            }

            for(int n = 0; n < count; ++n) {
                Button button;
                (button = (Button)this.buttons.get(n)).focused = false;
                if (count == 3 && n == 2) {
                    // The y calculation lifts the first row by HEIGHT + 5 for every two buttons
                    // beyond the first, and n / 2 drops later rows back down. With 3 buttons,
                    // buttons 0 and 1 sit one row up and button 2 on the bottom row. buttonLift,
                    // shiftUp (4 px) and offset then adjust every row.
                    button.place(this.left + this.width / 2, this.top + this.height - Button.HEIGHT - (count - 1) / 2 * (Button.HEIGHT + 5) + 7 - this.buttonLift + n / 2 * (Button.HEIGHT + 5) - (this.shiftUp ? 4 : 0) + offset, null, button.text);
                } else {
                    button.place(this.buttonStartX + n % 2 * (Button.WIDTH + this.buttonGap), this.top + this.height - Button.HEIGHT - (count - 1) / 2 * (Button.HEIGHT + 5) + 7 - this.buttonLift + n / 2 * (Button.HEIGHT + 5) - (this.shiftUp ? 4 : 0) + offset, null, button.text);
                }

                if (n == 0) {
                    button.focused = true;
                }
            }
        }
    }

    /**
     * Draws the layout for the current state. After the switch it resets the origin and draws
     * every listed button at its placed position, which also undoes the clip and translation that
     * states 1, 6 and 14 leave behind.
     */
    public final void paint(Graphics graphics) {
        Game.resetOrigin(graphics);
        switch(this.state) {
        // Each line is centred at half the screen width, 15 px apart, starting 12 px below the
        // top. While waiting, the cursor frame is ticks modulo its frame count, drawn below the
        // last line.
        case 0:
            Draw.panel(graphics, this.left, this.top, this.width, this.height, 12);
            for(int n = 0; n < this.lines.length; ++n) {
                this.fontSet.drawString(graphics, this.lines[n], Game.screenWidth / 2, this.top + 12 + n * 15, 2);
            }

            if (this.waiting) {
                cursorAnim.drawFrameAt(this.ticks % cursorAnim.count, Game.centerX, this.top + 25 + this.lines.length * 15, 0, 3, graphics);
            }
            break;
        case 1:
            Draw.panel(graphics, this.left, this.top, this.width, this.height, (byte)0);
            // Outside touch mode, the header is built from two 32 px copies of the same image
            // region side by side. Touch mode draws one 64 by 14 tab.
            if (!Game.touchMode) {
                for(int n = 0; n < 2; ++n) {
                    graphics.drawRegion(BaseTab.buttonImages[2], 0, 0, 32, 14, 0, Game.centerX - 32 + (n << 5), this.top + 11, 0);
                }
            } else {
                BaseTab.drawTab(graphics, Game.centerX - 32, this.top + 11, 64, 14, 2);
            }

            FontLib.title.drawString(graphics, Assets.choiceHeader, Game.centerX, this.top + 12, 2);
            FontLib.label.drawString(graphics, this.senderName, this.left + 10, this.top + 27, 0);
            // The clip keeps the scrolled text between the header and the button rows: the height
            // minus 55 minus one button height per row.
            graphics.setClip(this.left + 3, this.top + 39, this.width - 6, this.height - 55 - Button.HEIGHT * this.buttonRows);
            graphics.translate(0, -this.textScroll.y);
            for(int n = 0; n < this.lines.length; ++n) {
                FontLib.small.drawString(graphics, this.lines[n], this.left + 11, this.top + 27 + (n + 1) * Game.lineHeight, 0);
            }

            if (!Game.touchLayout) {
                this.paintFooter(graphics);
            }
            break;
        // The party list: one row per entry, with the player's name and level, a health bar, and
        // the map name and area.
        case 2: {
            Draw.panel(graphics, this.left, this.top, this.width, this.height, Assets.partyTitle);
            int y = this.top + Game.margin + 3;
            if (Hero.activeWindow != null) {
                // The selection highlight is always drawn without a touch layout. With a touch
                // layout it is drawn only for the few frames after a tap, while highlightTicks is
                // positive.
                if (!Game.touchLayout || highlightTicks > 0) {
                    graphics.setColor(-4873075);
                    graphics.fillRect(this.left + 9, y - 2 + this.selected * this.rowHeight, this.width - 17, this.rowHeight - 1);
                }

                if (Hero.activeWindow != null) {
                    for(int n = 0; n < Hero.activeWindow.entries.size(); ++n) {
                        Waypoints member;
                        // The party owner's row uses Draw.label; the others use the title font.
                        if ((member = (Waypoints)Hero.activeWindow.entries.get(n)).name.compareTo(Hero.activeWindow.owner) == 0) {
                            Draw.label(graphics, new StringBuffer(String.valueOf(member.name)).append(" ").append(Assets.levelPrefix).append(member.level).toString(), this.left + 11, y, 0, (byte)0);
                        } else {
                            FontLib.title.drawString(graphics, new StringBuffer(String.valueOf(member.name)).append(" ").append(Assets.levelPrefix).append(member.level).toString(), this.left + 11, y, 0);
                        }

                        // The player's own row takes live health from playerUnit before its bar is
                        // drawn.
                        if (member.name.compareTo(GameScreen.playerUnit.name) == 0) {
                            member.current = GameScreen.playerUnit.health;
                            member.max = GameScreen.playerUnit.maxHealth;
                        }

                        graphics.setColor(0);
                        graphics.fillRect(this.left + 11, y + 14 - 2, 42, 4);
                        graphics.setColor(-8714722);
                        graphics.fillRect(this.left + 12, y + 15 - 2, 40, 2);
                        graphics.setColor(-579511);
                        // The fill is 40 px scaled by current over max, so 30 of 120 fills 10 px.
                        // max must not be zero.
                        graphics.fillRect(this.left + 12, y + 15 - 2, 40 * member.current / member.max, 2);
                        String mapName = "map";
                        // Falls back to the literal "map" when there are no map names or the index
                        // is past the end.
                        if (MapInfo.mapNames != null && member.mapIndex < MapInfo.mapNames.length) {
                            mapName = MapInfo.mapNames[member.mapIndex];
                        }

                        // The area number is shown one-based, index + 1.
                        FontLib.body.drawString(graphics, new StringBuffer(String.valueOf(mapName)).append(" - ").append(Assets.areaPrefix).append(member.index + 1).toString(), this.left + 11, y + 20 - 4, 0);
                        y += this.rowHeight;
                        // Divider lines go between rows, never after the last one.
                        if (n < Hero.activeWindow.entries.size() - 1) {
                            graphics.setColor(Draw.colors[4]);
                            graphics.fillRect(this.left + 12, y - 3, this.width - 24, 1);
                        }
                    }
                }
            } else {
                // Drawn only when there is no party window.
                FontLib.small.drawString(graphics, Assets.noPartyText, this.left + this.width / 2, y, 2);
            }

            // Widget's paint runs only for this state.
            super.paint(graphics);
            break;
        }
        // Two percent rows, then the toggle row, with a bobbing cursor at the selected row outside
        // a touch layout.
        case 4: {
            Draw.panel(graphics, this.left, this.top, this.width, this.height, Assets.settingsTitle);
            int y = this.top + this.rowHeight + 11;
            int x = this.left + 30 - (Game.touchLayout ? 10 : 0);
            graphics.setColor(BaseTab.colors[0]);
            for(int n = 0; n < Assets.percentOptionNames.length; ++n) {
                FontLib.body.drawString(graphics, Assets.percentOptionNames[n], x, y, 0);
                // The value box always starts after the width of the first option name in the
                // small font, so both boxes line up. handleTouch measures the same string for its
                // tap areas.
                int labelWidth = FontLib.small.measure(Assets.percentOptionNames[0]);
                graphics.fillRect(x + labelWidth, y - 3, 35, 18);
                // Two leading spaces pad the number inside its 35 px box, for example "  50%".
                FontLib.body.drawString(graphics, new StringBuffer("  ").append(percents[n]).append("%").toString(), x + 3 + labelWidth, y, 0);
                y += this.rowHeight;
            }

            FontLib.body.drawString(graphics, Assets.toggleNames[toggleValue], x, y, 0);
            if (!Game.touchLayout) {
                // The cursor shifts 0 to 2 px sideways with frameCount % 3, and its row follows
                // selected.
                graphics.drawRegion(Draw.sprites, 0, 0, 12, 16, 4, x - 4 + Game.frameCount % 3, this.top + this.rowHeight + 17 + this.selected * this.rowHeight, 10);
            }

            Game.resetOrigin(graphics);
            this.paintButtons(graphics);
            break;
        }
        // The bubble drawing, including the anchor, is left entirely to QuestProgress.drawBubble.
        case 5:
            QuestProgress.drawBubble(graphics, this.left, this.top, this.width, this.height, this.anchor, this.lines);
            break;
        case 6:
            Draw.panel(graphics, this.left, this.top, this.width, this.height, this.title);
            // The clip leaves out the title bar and the bottom button area. The translation then
            // scrolls the lines by the scroll bar's offset.
            graphics.setClip(this.left, this.top + Game.margin + 2, this.width, this.height - Game.margin - Button.HEIGHT - 8);
            graphics.translate(0, -this.scrollArea.offset);
            for(int n = 0; n < this.lines.length; ++n) {
                FontLib.body.drawString(graphics, this.lines[n], this.left + 8, this.top + Game.margin + 2 + n * Game.lineHeight, 0);
            }

            if (!Game.touchLayout) {
                this.paintFooter(graphics);
            }
            break;
        case 7: {
            Draw.panel(graphics, this.left, this.top, this.width, this.height, Assets.settingsTitle);
            int y = this.top + this.rowHeight + 11;
            int x = this.left + 30 - (Game.touchLayout ? 10 : 0);
            graphics.setColor(BaseTab.colors[3]);
            for(int n = 0; n < Assets.optionNames.length; ++n) {
                FontLib.title.drawString(graphics, Assets.optionNames[n], x, y, 0);
                int labelWidth = FontLib.title.measure(Assets.optionNames[n]);
                // Each row shows its current value between arrows, picked from optionValues[n] by
                // choices[n].
                FontLib.body.drawString(graphics, new StringBuffer("< ").append(Assets.optionValues[n][this.choices[n]]).append(" >").toString(), x + 3 + labelWidth, y, 0);
                y += this.rowHeight;
            }

            if (!Game.touchLayout) {
                graphics.drawRegion(Draw.sprites, 0, 0, 12, 16, 4, x - 4 + Game.frameCount % 3, this.top + this.rowHeight + 17 + this.selected * this.rowHeight, 10);
            }

            Game.resetOrigin(graphics);
            this.paintButtons(graphics);
            break;
        }
        // The shop strip: one icon per slot, spaced slotWidth apart along one row.
        case 8: {
            Draw.panel(graphics, this.left, this.top, this.width, this.height, Assets.settingsTitle);
            int y = this.top + Game.margin + this.rowHeight;
            int x = this.left + this.slotWidth / 2;
            // Outside a touch layout, a 24 px square marks the selected slot.
            if (!Game.touchLayout) {
                graphics.setColor(-1054968);
                graphics.fillRect(x - 12 + this.selected * this.slotWidth, y - 12, 24, 24);
            }

            for(int n = 0; n < optionCount; ++n) {
                ((ShopIcon)OptionIcons.cache.get(shopSlots[n][2])).draw(graphics, x, y);
                // The pointer image is drawn over slots whose selected flag is 0.
                if (shopSlots[n][1] == 0) {
                    graphics.drawRegion(Draw.pointerImage, 0, 0, 20, 20, 0, x, y, 3);
                }

                x += this.slotWidth;
            }

            Game.resetOrigin(graphics);
            this.paintButtons(graphics);
            break;
        }
        // A timed message, laid out like state 0.
        case 9:
            Draw.panel(graphics, this.left, this.top, this.width, this.height, 12);
            for(int n = 0; n < this.lines.length; ++n) {
                // Only the last line carries the countdown, followed by "'.". With countdown 5 it
                // reads "<line> 5'.". Once the countdown is 0, only "'." follows.
                if (n == this.lines.length - 1) {
                    this.fontSet.drawString(graphics, new StringBuffer(String.valueOf(this.lines[n])).append(" ").append(this.countdown > 0 ? new StringBuffer(String.valueOf(this.countdown)).toString() : "").append("'.").toString(), Game.screenWidth / 2, this.top + 12 + n * 15, 2);
                } else {
                    this.fontSet.drawString(graphics, this.lines[n], Game.screenWidth / 2, this.top + 12 + n * 15, 2);
                }
            }
            break;
        // Phases 0 and 1 show a marker on every slot. Phase 2 shows the text and only the last
        // slot's marker. Effects are drawn on top in every phase.
        case 10:
            Draw.panel(graphics, this.left, this.top, this.width, this.height, this.title);
            if (this.phase < 2) {
                for(int n = 0; n < this.slotPositions.length; ++n) {
                    graphics.drawImage(Draw.markerImage, this.slotPositions[n][0], this.slotPositions[n][1], 3);
                }

                if (this.phase == 0) {
                }
            } else if (this.phase == 2) {
                for(int n = 0; n < this.lines.length; ++n) {
                    FontLib.body.drawString(graphics, this.lines[n], this.left + 8, this.top + Game.margin + 2 + n * Game.lineHeight, 0);
                }

                int last = this.slotPositions.length - 1;
                graphics.drawImage(Draw.markerImage, this.slotPositions[last][0], this.slotPositions[last][1], 3);
            }

            for(int n = 0; n < Effects.list.size(); ++n) {
                ((Effect)Effects.list.get(n)).draw(graphics);
            }
            break;
        // The reveal: markers, then players, then effects.
        case 11:
            Draw.panel(graphics, this.left, this.top, this.width, this.height, this.title);
            if (this.lines != null) {
                for(int n = 0; n < this.lines.length; ++n) {
                    FontLib.body.drawString(graphics, this.lines[n], this.left + 8, this.top + Game.margin + 2 + n * Game.lineHeight, 0);
                }
            }

            for(int n = 0; n < this.slotPositions.length; ++n) {
                // Markers appear up to revealIndex, or on every slot once it is -1 after the last
                // reveal.
                if (this.revealIndex == -1 || n <= this.revealIndex) {
                    graphics.drawImage(Draw.markerImage, this.slotPositions[n][0], this.slotPositions[n][1], 3);
                }
            }

            for(int n = 0; n < this.players.length; ++n) {
                // Only players marked active by update are drawn.
                if (this.players[n].active != 0) {
                    this.players[n].draw(graphics, this.slotPositions[n][0], this.slotPositions[n][1], 21, 1, 0);
                    // In display mode 0, each player is cast to Item and only type 3 gets its
                    // label, so players must be Items there. Other modes label only slot 1.
                    if (this.displayMode == 0) {
                        if (((Item)this.players[n]).type == 3) {
                            BaseTab.of(this.players[n].iconId).drawString(graphics, this.players[n].icon, this.slotPositions[n][0], this.slotPositions[n][1] + 14, 2);
                        }
                    } else if (n == 1) {
                        BaseTab.of(this.players[n].iconId).drawString(graphics, this.players[n].icon, this.slotPositions[n][0], this.slotPositions[n][1] + 14, 2);
                    }
                }
            }

            for(int n = 0; n < Effects.list.size(); ++n) {
                ((Effect)Effects.list.get(n)).draw(graphics);
            }
            break;
        case 12: {
            Draw.panel(graphics, this.left, this.top, this.width, this.height, this.title);
            for(int n = 0; n < this.lines.length; ++n) {
                FontLib.body.drawString(graphics, this.lines[n], this.left + 8, this.top + Game.margin + 4 + n * Game.lineHeight, 0);
            }

            // barInner is barHeight minus 10, which is 6 px with showProgress's 16.
            int barX = this.left + this.width / 2 - barWidth / 2;
            int barInner = barHeight - 10;
            int barY = this.top + this.height - barInner - 25 - 5;
            graphics.setColor(2698542);
            graphics.fillRect(barX - 4, barY + 15, barWidth + 2, barInner);
            graphics.fillRect(barX - 4 + 1, barY + 14, barWidth, 1);
            graphics.fillRect(barX - 4 + 1, barY + 15 + barInner, barWidth, 1);
            graphics.setColor(3027507);
            graphics.fillRect(barX - 4 + 1, barY + 15, barWidth, barInner);
            if (maxProgress > 0 && progress > 0) {
                int filled;
                // The fill is clamped to 1..barWidth. Progress 5 of 20 with a 180 px bar fills 45
                // px.
                if ((filled = progress * barWidth / maxProgress) <= 0) {
                    filled = 1;
                } else if (filled > barWidth) {
                    filled = barWidth;
                }

                graphics.setColor(-6437568);
                graphics.fillRect(barX - 4 + 1, barY + 15, filled, barInner);
            }

            // An integer percentage, for example 5 of 20 gives 25%.
            int percent = progress * 100 / maxProgress;
            FontLib.title.drawString(graphics, new StringBuffer(String.valueOf(percent)).append("%").toString(), this.left + this.width / 2, barY, 2);
            break;
        }
        // Two on/off rows drawn like the option rows. Here the choices are read as 0 for off and
        // anything else for on.
        case 13: {
            Draw.panel(graphics, this.left, this.top, this.width, this.height, Assets.switchTitle);
            int y = this.top + this.rowHeight + 11;
            int x = this.left + 30 - (Game.touchLayout ? 10 : 0);
            graphics.setColor(BaseTab.colors[3]);
            for(int n = 0; n < Assets.switchNames.length; ++n) {
                FontLib.title.drawString(graphics, Assets.switchNames[n], x, y, 0);
                int labelWidth = FontLib.title.measure(Assets.switchNames[n]);
                // The switch values share the choices bytes with the option rows.
                FontLib.body.drawString(graphics, new StringBuffer("< ").append(this.choices[n] == 0 ? Assets.switchOffLabel : Assets.switchOnLabel).append(" >").toString(), x + 3 + labelWidth, y, 0);
                y += this.rowHeight;
            }

            if (!Game.touchLayout) {
                graphics.drawRegion(Draw.sprites, 0, 0, 12, 16, 4, x - 4 + Game.frameCount % 3, this.top + this.rowHeight + 17 + this.selected * this.rowHeight, 10);
            }

            Game.resetOrigin(graphics);
            this.paintButtons(graphics);
            break;
        }
        // The entry view. Nothing is drawn while entry is null, and the method returns before the
        // buttons too.
        case 14: {
            if (entry == null) {
                return;
            }

            Draw.panel(graphics, this.left, this.top, this.width, this.height, this.title);
            int y = this.top + (this.rowHeight << 1);
            int x = this.left + 10;
            graphics.setClip(this.left, this.top + Game.margin + 2, this.width, this.height - Game.margin - Button.HEIGHT - 8);
            graphics.translate(0, -this.scrollArea.offset);
            entry.draw(graphics, x + BaseTab.slotSize / 2, y + BaseTab.slotSize / 2 + BaseTab.slotSize / 4, BaseTab.slotSize / 2, 1);
            // cost is shown in tenths with a comma: 125 shows "12,5%".
            FontLib.body.drawString(graphics, new StringBuffer(String.valueOf(Assets.entryLevelLabel)).append(entry.level).append(" + ").append(entry.cost / 10).append(",").append(entry.cost % 10).append("%").toString(), x + 40, y, 0);
            int durationY = y + Game.lineHeight;
            // Hours split into days and hours: 50 shows "2d 2h".
            int days = entry.hours / 24;
            int hours = entry.hours % 24;
            FontLib.body.drawString(graphics, new StringBuffer(String.valueOf(Assets.durationLabel)).append(days).append("d ").append(hours).append("h").toString(), x + 40, durationY, 0);
            int statY = durationY + Game.lineHeight;
            BaseTab.of(Item.statStyles[entry.stat.type]).drawString(graphics, new StringBuffer(String.valueOf(Item.labels[entry.stat.type])).append(": ").append(entry.stat.value).append("-").append(entry.stat.maxValue).toString(), x + 40, statY, 0);
            int powerY = statY + this.rowHeight;
            FontLib.body.drawString(graphics, Assets.detailLabel, x + 8, powerY, 0);
            // The power bar is measured against maxPower; each value row below is measured against
            // maxLevel.
            drawBar(graphics, entry.power, x + 65, powerY + 1, entry.maxPower);
            int rowY = powerY + this.rowHeight;
            for(int n = 0; n < Assets.valueNames.length; ++n) {
                FontLib.body.drawString(graphics, Assets.valueNames[n], x + 8, rowY, 0);
                drawBar(graphics, entry.values[n], x + 65, rowY + 1, entry.maxLevel);
                rowY += this.rowHeight;
            }

            for(int n = 0; n < entry.effects.length; ++n) {
                // Only effects with a type above 6 get a line of their own.
                if (entry.effects[n].type > 6) {
                    String line = new StringBuffer(String.valueOf(Item.labels[entry.effects[n].type])).append(": ").append(Item.formatStat(Item.statUnits[entry.effects[n].type], entry.effects[n].value)).toString();
                    BaseTab.of(Item.statStyles[entry.effects[n].type]).drawString(graphics, line, x + 8, rowY, 0);
                    rowY += this.rowHeight;
                }
            }

            Game.resetOrigin(graphics);
            this.paintButtons(graphics);
            break;
        }
        default:
            break;
        }

        Game.resetOrigin(graphics);
        if (this.buttons != null) {
            // Buttons draw after every state, at the positions that layoutButtons or place gave
            // them.
            for(int n = 0; n < this.buttons.size(); ++n) {
                Button button;
                (button = (Button)this.buttons.get(n)).draw(graphics, button.x, button.y);
            }
        }
    }

    /**
     * Draws a framed bar barWidth wide and barHeight high, with the value as text at its middle x.
     * The fill is taken through a whole percentage first. Value 3 of max 8 gives 37%, which fills
     * 37 px of a 100 px bar. A value under 1% of max draws no fill.
     */
    private static void drawBar(Graphics graphics, int value, int x, int y, int max) {
        graphics.setColor(-14078674);
        graphics.fillRect(x - 4, y + 1, barWidth + 2, barHeight);
        graphics.fillRect(x - 4 + 1, y, barWidth, 1);
        graphics.fillRect(x - 4 + 1, y + 1 + barHeight, barWidth, 1);
        graphics.setColor(-13749709);
        graphics.fillRect(x - 4 + 1, y + 1, barWidth, barHeight);
        if (value * 100 / max > 0) {
            int filled;
            if ((filled = value * 100 / max * barWidth / 100) <= 0) {
                filled = 1;
            } else if (filled > barWidth) {
                filled = barWidth;
            }

            graphics.setColor(-6437568);
            graphics.fillRect(x - 4 + 1, y + 1, filled, barHeight);
        }

        FontLib.title.drawString(graphics, new StringBuffer(String.valueOf(value)).toString(), x + barWidth / 2, y, 2);
    }

    /**
     * Runs once per frame. It handles the waiting timeout, scrolling, the idle relogin retry,
     * input, and the per-state animations and rebuilds.
     */
    public final void update() {
        if (this.waiting) {
            ++this.ticks;
            // After 1200 ticks of waiting there are two outcomes. If still connected and away from
            // the main and start screens, a timeout message opens. Otherwise a disconnected menu
            // opens, with relogin only when logged in and off the main screen, plus exit, and the
            // idle retry is armed 30 seconds ahead.
            if (this.ticks > 1200) {
                if (Network.getInstance().connected && Game.currentScreen != Game.mainScreen && Game.currentScreen != Game.startScreen) {
                    Game.openScreen(Assets.timeoutMessage);
                } else {
                    PopupMenu menu = new PopupMenu((byte)0);
                    if (LoginState.loggedIn && Game.currentScreen != Game.mainScreen) {
                        menu.add(new Button(Assets.reloginLabel, 0));
                    }

                    menu.add(new Button(Assets.exitLabel, 6));
                    Game.openScreen(Assets.disconnectedMessage, menu);
                    Idle.armed = true;
                    Idle.deadline = Clock.now() + 30000L;
                }
            }
        }

        // Only the two scrollable states tick their scroll bar.
        if (this.state == 6 || this.state == 14) {
            this.scrollArea.tick();
        }

        // idle deadline passed: log in again with the stored credentials
        if (Idle.armed && Idle.deadline - Clock.now() <= 0L) {
            // The deadline moves 30 seconds ahead before the attempt. An attempt that does not
            // succeed therefore repeats every 30 seconds until an onButtonReleased reset clears
            // Idle.armed.
            Idle.armed = true;
            Idle.deadline = Clock.now() + 30000L;
            // When the current screen can close, this is the same relogin as onButtonReleased case
            // 0. Otherwise it logs in directly when credentials are stored. Unlike case 0, both
            // login paths here set pendingLogout.
            if (Game.currentScreen.canClose()) {
                if (LoginState.loggedIn) {
                    Game.mainScreen.reset();
                    if (MathUtil.read("user_pass") != null) {
                        try {
                            Credentials.prepare();
                        } catch (Exception e) {
                        }

                        GameScreen.releaseStatic();
                        Network.getInstance().login(Credentials.user.get(), Credentials.pass.get(), Build.version, "0", "0", "0", LoginState.serverId, Config.deviceId);
                        // Marks the login as started by the idle retry. The reset paths in
                        // onButtonReleased clear it again.
                        pendingLogout = true;
                        GameScreen.playerUnit.clearState();
                        if (MapInfo.mapNames == null || Cache.saved == null) {
                            Network.getInstance().sendError((byte)61);
                        }

                        closeTop();
                    } else {
                        Game.mainScreen.reset();
                        closeTop();
                    }
                }
            } else if (MathUtil.read("user_pass") != null) {
                try {
                    Credentials.prepare();
                } catch (Exception e) {
                }

                GameScreen.releaseStatic();
                Network.getInstance().login(Credentials.user.get(), Credentials.pass.get(), Build.version, "0", "0", "0", LoginState.serverId, Config.deviceId);
                pendingLogout = true;
                GameScreen.playerUnit.clearState();
                if (MapInfo.mapNames == null || Cache.saved == null) {
                    Network.getInstance().sendError((byte)61);
                }

                closeTop();
            } else {
                Game.mainScreen.reset();
                closeTop();
            }

            // The reconnect message carries a Cancel button bound to action 7, the one path in
            // onButtonReleased that disarms the idle retry.
            Game.openScreen(Assets.reconnectMessage, new Button(Assets.cancelLabel, 7));
            // Counts the retry as activity by recording the current time in Game.lastActive.
            Game.lastActive = Clock.now();
        }

        // Keys are read before touch, and both run before the per-state logic below.
        this.handleKeys();
        this.handleTouch();
        if (this.state == 2) {
            // Once the party window is gone, only the close control remains: an icon near the
            // corner in touch layouts, or activeButton otherwise.
            if (Hero.activeWindow == null) {
                this.buttons.clear();
                Button close = this.cancelButton;
                if (Game.touchLayout) {
                    close.place(this.left + this.width - 6, this.top + 4, Images.closeIcon, "");
                    this.buttons.add(close);
                    return;
                }

                this.activeButton = close;
                return;
            }

            // Rebuilds when the entry count changes or itemCount is -1, which forces a rebuild.
            // The extra button reads partyMenuTitle for the owner and partyActionLabel for
            // everyone else.
            if (Hero.activeWindow.entries.size() != itemCount || itemCount == -1) {
                itemCount = Hero.activeWindow.entries.size();
                this.height = this.rowHeight * itemCount + basePadding - 10 + Game.margin;
                this.top = Game.centerY - Game.margin - this.height / 2 + (Game.touchLayout ? Game.margin : 0);
                this.buttons.clear();
                Button memberButton = new Button(Assets.memberMenuLabel, 4);
                this.extraButton = new Button(Assets.partyActionLabel, 8);
                if (GameScreen.playerUnit.name.compareTo(Hero.activeWindow.owner) == 0) {
                    this.extraButton.text = Assets.partyMenuTitle;
                }

                Button close = this.cancelButton;
                if (Game.touchLayout) {
                    this.buttons.add(this.extraButton);
                    this.layoutButtons(4);
                    close.place(this.left + this.width - 12, this.top + 10, Images.closeIcon, "");
                    this.buttons.add(close);
                } else {
                    this.buttons.add(this.extraButton);
                    this.buttons.add(memberButton);
                    this.layoutButtons(4);
                    this.activeButton = close;
                }
            }

            // The tap highlight set by handleTouch lasts 3 frames.
            if (highlightTicks > 0) {
                --highlightTicks;
                return;
            }
        } else {
            // States 3, 6 and 14 only step textScroll; the return skips the rest.
            if (this.state == 3 || this.state == 6 || this.state == 14) {
                this.textScroll.step();
                return;
            }

            if (this.state == 9) {
                // The check needs more than two whole seconds since countdownStart, and each step
                // moves countdownStart on by one second. The first decrement therefore comes 2 s
                // in and later ones every second: start 0, time 2000 moves start to 1000; time
                // 3000 moves it to 2000.
                if ((Game.currentTime - this.countdownStart) / 1000L > 1L) {
                    this.countdownStart += 1000L;
                    --this.countdown;
                    if (this.countdown <= 0) {
                        // At zero the cancel button is pressed, which runs its action -1.
                        this.cancelButton.press();
                        return;
                    }
                }
            } else if (this.state == 10) {
                // Phase 0 waits 30 frames. Phase 1 spawns effect 41 from each slot toward the last
                // slot on its first frame. After 16 frames, phase 2 adds cancel, lays it out and
                // spawns effects 33 and 34 at the last slot.
                ++this.phaseTicks;
                if (this.phase == 0) {
                    if (this.phaseTicks == 30) {
                        this.phaseTicks = 0;
                        this.phase = 1;
                    }
                } else if (this.phase == 1) {
                    if (this.phaseTicks == 1) {
                        for(int n = 0; n < this.slotPositions.length - 1; ++n) {
                            Effects.spawn(41, this.slotPositions[n][0], this.slotPositions[n][1], this.slotPositions[this.slotPositions.length - 1][0], this.slotPositions[this.slotPositions.length - 1][1], 1);
                        }
                    }

                    if (this.phaseTicks >= 16) {
                        this.phase = 2;
                        this.phaseTicks = 0;
                        this.buttons.add(this.cancelButton);
                        this.layoutButtons(0);
                        Effects.spawn(33, this.slotPositions[this.slotPositions.length - 1][0], this.slotPositions[this.slotPositions.length - 1][1]);
                        Effects.spawn(34, this.slotPositions[this.slotPositions.length - 1][0], this.slotPositions[this.slotPositions.length - 1][1]);
                    }
                }

                // Finished effects are removed during the walk. Stepping n back keeps the element
                // that slides into index n from being skipped.
                for(int n = 0; n < Effects.list.size(); ++n) {
                    Effect effect;
                    (effect = (Effect)Effects.list.get(n)).update();
                    if (effect.done) {
                        Effects.list.remove(effect);
                        --n;
                    }
                }
                return;
            } else if (this.state == 11) {
                // With 3 players, reveals run at phaseTicks 1, 6 and 11, moving revealIndex 0, 1,
                // 2 and then -1. Activations run at 6, 11 and 16. After the third activation,
                // phase 1 starts and cancel is added.
                ++this.phaseTicks;
                if (this.phase == 0) {
                    if (this.revealIndex >= 0 && this.phaseTicks % 5 == 1) {
                        Effects.spawn(34, this.slotPositions[this.revealIndex][0], this.slotPositions[this.revealIndex][1]);
                        if (this.revealIndex < this.players.length - 1) {
                            ++this.revealIndex;
                        } else {
                            this.revealIndex = -1;
                        }
                    }

                    if (this.phaseTicks > 5 && this.phaseTicks % 5 == 1) {
                        // Effect 33 accompanies each activation only in effect mode 0.
                        if (this.effectMode == 0) {
                            Effects.spawn(33, this.slotPositions[this.spawnIndex][0], this.slotPositions[this.spawnIndex][1]);
                        }

                        this.players[this.spawnIndex].active = 1;
                        if (this.spawnIndex < this.players.length - 1) {
                            ++this.spawnIndex;
                        } else {
                            this.spawnIndex = -1;
                            this.revealIndex = -1;
                            this.phaseTicks = 0;
                            this.phase = 1;
                            this.buttons.add(this.cancelButton);
                            this.layoutButtons(0);
                        }
                    }
                }

                for(int n = 0; n < Effects.list.size(); ++n) {
                    Effect effect;
                    (effect = (Effect)Effects.list.get(n)).update();
                    if (effect.done) {
                        Effects.list.remove(effect);
                        --n;
                    }
                }
                return;
            } else if (this.state == 12) {
                if (Network.getInstance().connected) {
                    // When connected and progress has reached maxProgress, the done message opens
                    // only on frames where frameCount % 40 is 20, at most once per 40 frames. A
                    // lost connection instead opens the disconnected message with an exit button
                    // carrying -1.
                    if (progress >= maxProgress && Game.frameCount % 40 == 20) {
                        Game.openScreen(Assets.progressDoneMessage);
                        return;
                    }
                } else {
                    Game.openScreen(Assets.disconnectedMessage, new Button(Assets.exitLabel, -1));
                }
            }
        }
    }

    /**
     * Key handling comes in four steps. Per-state handling comes first, with keys 2 and 8 stepping
     * rows or scrolling and keys 4 and 6 changing values. Then keys 4 and 6 move button focus
     * outside touch layouts. Then key 5 presses the focused button. Widget's handleKeys runs last.
     */
    public final void handleKeys() {
        // The text scroll target moves one line per key and stays within 0..maxY.
        if (this.state == 1) {
            this.textScroll.step();
            if (Game.keys[2]) {
                this.textScroll.targetY -= Game.lineHeight;
                if (this.textScroll.targetY < 0) {
                    this.textScroll.targetY = 0;
                }

                Game.consumeKey(2);
            } else if (Game.keys[8]) {
                this.textScroll.targetY += Game.lineHeight;
                if (this.textScroll.targetY > this.textScroll.maxY) {
                    this.textScroll.targetY = this.textScroll.maxY;
                }

                Game.consumeKey(8);
            }
        } else if (this.state == 2) {
            if (Hero.activeWindow != null) {
                if (Game.keys[2]) {
                    --this.selected;
                    Game.consumeKey(2);
                } else if (Game.keys[8]) {
                    ++this.selected;
                    Game.consumeKey(8);
                }

                // Selection is kept within the party's entry indexes.
                this.selected = Draw.clamp(this.selected, Hero.activeWindow.entries.size() - 1, true);
            } else {
                this.fallbackButton = null;
            }
        } else if (this.state != 6 && this.state != 14) {
            // Rows 0 and 1 step their percentage by 10 and stop at 10 and 90, so 50 becomes 40 and
            // 10 stays 10. Row 2 sets the toggle to 0 or 1. Taps, by contrast, wrap from 90 back
            // to 10.
            if (this.state == 4) {
                if (Game.keys[2]) {
                    --this.selected;
                    Game.consumeKey(2);
                } else if (Game.keys[8]) {
                    ++this.selected;
                    Game.consumeKey(8);
                }

                this.selected = Draw.clamp(this.selected, 2, true);
                if (Game.keys[4]) {
                    switch(this.selected) {
                    case 0:
                        if (percents[0] > 10) {
                            percents[0] -= 10;
                        }
                        break;
                    case 1:
                        if (percents[1] > 10) {
                            percents[1] -= 10;
                        }
                        break;
                    case 2:
                        if (toggleValue == 1) {
                            toggleValue = 0;
                        }
                        break;
                    default:
                        break;
                    }

                    Game.consumeKey(4);
                } else if (Game.keys[6]) {
                    switch(this.selected) {
                    case 0:
                        if (percents[0] < 90) {
                            percents[0] += 10;
                        }
                        break;
                    case 1:
                        if (percents[1] < 90) {
                            percents[1] += 10;
                        }
                        break;
                    case 2:
                        if (toggleValue == 0) {
                            toggleValue = 1;
                        }
                        break;
                    default:
                        break;
                    }

                    Game.consumeKey(6);
                }
            } else if (this.state == 7) {
                if (Game.keys[2]) {
                    --this.selected;
                    Game.consumeKey(2);
                } else if (Game.keys[8]) {
                    ++this.selected;
                    Game.consumeKey(8);
                }

                this.selected = Draw.clamp(this.selected, 2, true);
                if (Game.keys[4]) {
                    if (this.choices[this.selected] == 0) {
                        this.choices[this.selected] = (byte)(Assets.optionValues[this.selected].length - 1);
                    } else {
                        --this.choices[this.selected];
                    }

                    Game.consumeKey(4);
                } else if (Game.keys[6]) {
                    if (this.choices[this.selected] == (byte)(Assets.optionValues[this.selected].length - 1)) {
                        this.choices[this.selected] = 0;
                    } else {
                        ++this.choices[this.selected];
                    }

                    Game.consumeKey(6);
                }
            } else if (this.state == 13) {
                if (Game.keys[2]) {
                    --this.selected;
                    Game.consumeKey(2);
                } else if (Game.keys[8]) {
                    ++this.selected;
                    Game.consumeKey(8);
                }

                this.selected = Draw.clamp(this.selected, 1, true);
                if (Game.keys[4]) {
                    if (this.choices[this.selected] == 0) {
                        this.choices[this.selected] = 1;
                    } else {
                        --this.choices[this.selected];
                    }

                    Game.consumeKey(4);
                } else if (Game.keys[6]) {
                    if (this.choices[this.selected] == 1) {
                        this.choices[this.selected] = 0;
                    } else {
                        ++this.choices[this.selected];
                    }

                    Game.consumeKey(6);
                }
            } else if (this.state == 8) {
                if (Game.keys[4]) {
                    --this.selected;
                    Game.consumeKey(4);
                } else if (Game.keys[6]) {
                    ++this.selected;
                    Game.consumeKey(6);
                }

                this.selected = Draw.clamp(this.selected, optionCount - 1, true);
            }
        } else {
            // States 6 and 14 scroll by one line per key, clamped to 0..max.
            if (Game.keys[2]) {
                this.scrollArea.value -= Game.lineHeight;
                Game.consumeKey(2);
            } else if (Game.keys[8]) {
                this.scrollArea.value += Game.lineHeight;
                Game.consumeKey(8);
            }

            if (this.scrollArea.value > this.scrollArea.max) {
                this.scrollArea.value = this.scrollArea.max;
            }

            if (this.scrollArea.value < 0) {
                this.scrollArea.value = 0;
            }
        }

        if (this.buttons != null) {
            int count = this.buttons.size();
            // Focus movement only applies outside touch layouts, where the buttons are picked by
            // keys.
            if (!Game.touchLayout && count > 0) {
                int previous = this.focusIndex;
                if (Game.keys[4]) {
                    --this.focusIndex;
                    Game.consumeKey(4);
                } else if (Game.keys[6]) {
                    ++this.focusIndex;
                    Game.consumeKey(6);
                }

                this.focusIndex = Draw.clamp(this.focusIndex, count - 1, false);
                // In choice mode 2, focus may not rest on the cancel button and jumps back to the
                // first button.
                if (this.choiceMode == 2 && (Button)this.buttons.get(this.focusIndex) == this.cancelButton) {
                    this.focusIndex = 0;
                }

                // Focus flags are rewritten only when the index actually changed.
                if (previous != this.focusIndex) {
                    for(int n = 0; n < count; ++n) {
                        Button button = (Button)this.buttons.get(n);
                        if (n == this.focusIndex) {
                            button.focused = true;
                        } else {
                            button.focused = false;
                        }
                    }
                }
            }
        }

        if (Game.keys[5]) {
            Game.consumeKey(5);
            // The index is checked against the list size before the focused button is pressed.
            if (this.buttons != null && this.focusIndex < this.buttons.size()) {
                ((Button)this.buttons.get(this.focusIndex)).press();
            }
        }

        super.handleKeys();
    }

    /**
     * Tap handling per state, after which every listed button gets its own update.
     */
    public final void handleTouch() {
        if (this.state == 2) {
            int row;
            // The row is the tap's distance below the list start divided by the row height. With
            // top 100, margin 20, rowHeight 25 and a tap at y 172: 52 / 25 = row 2. The tap then
            // selects that row, highlights it for 3 frames and opens the member menu.
            if (Hero.activeWindow != null && Game.hit(this.left, this.top + Game.margin, this.width, this.height - Game.margin)
                    && (row = (Game.pointerY - (this.top + Game.margin)) / this.rowHeight) >= 0 && row <= Hero.activeWindow.entries.size() - 1) {
                this.selected = row;
                this.selected = Draw.clamp(this.selected, Hero.activeWindow.entries.size() - 1, false);
                highlightTicks = 3;
                this.openMemberMenu();
                Game.handled = false;
            }
        } else if (this.state == 4) {
            int y = this.top + this.rowHeight + 11;
            int x;
            // The tap boxes are 40 by 20 around the two value boxes drawn by paint. A tap raises
            // the value by 10, wrapping from 90 to 10. The third area, 120 px wide, flips the
            // toggle.
            if (Game.hit(x = this.left + 30 - (Game.touchLayout ? 10 : 0) + FontLib.small.measure(Assets.percentOptionNames[0]), y - 5, 40, 20)) {
                if (percents[0] < 90) {
                    percents[0] += 10;
                } else {
                    percents[0] = 10;
                }

                Game.handled = false;
            } else if (Game.hit(x, y + this.rowHeight - 5, 40, 20)) {
                if (percents[1] < 90) {
                    percents[1] += 10;
                } else {
                    percents[1] = 10;
                }

                Game.handled = false;
            } else if (Game.hit(this.left + 30 - (Game.touchLayout ? 10 : 0), y + (this.rowHeight << 1), 120, 20)) {
                if (toggleValue == 0) {
                    toggleValue = 1;
                } else {
                    toggleValue = 0;
                }

                Game.handled = false;
            }
        } else if (this.state == 7) {
            int y = this.top + this.rowHeight + 11;
            int x;
            // Each full-width, 20 px high band steps its option forward, wrapping after the last
            // value.
            if (Game.hit(x = this.left, y - 4, this.width, 20)) {
                if (this.choices[0] == (byte)(Assets.optionValues[0].length - 1)) {
                    this.choices[0] = 0;
                } else {
                    ++this.choices[0];
                }

                Game.handled = false;
            } else if (Game.hit(x, y + this.rowHeight - 4, this.width, 20)) {
                if (this.choices[1] == (byte)(Assets.optionValues[1].length - 1)) {
                    this.choices[1] = 0;
                } else {
                    ++this.choices[1];
                }

                Game.handled = false;
            } else if (Game.hit(x, y + (this.rowHeight << 1), this.width, 20)) {
                if (this.choices[2] == (byte)(Assets.optionValues[2].length - 1)) {
                    this.choices[2] = 0;
                } else {
                    ++this.choices[2];
                }

                Game.handled = false;
            }
        } else if (this.state == 13) {
            int y = this.top + this.rowHeight + 11;
            int x;
            // Each band flips its switch between 0 and 1.
            if (Game.hit(x = this.left, y - 4, this.width, 20)) {
                if (this.choices[0] == 1) {
                    this.choices[0] = 0;
                } else {
                    this.choices[0]++;
                }

                Game.handled = false;
            } else if (Game.hit(x, y + this.rowHeight - 4, this.width, 20)) {
                if (this.choices[1] == 1) {
                    this.choices[1] = 0;
                } else {
                    this.choices[1]++;
                }

                Game.handled = false;
            }
        } else if (this.state != 6 && this.state != 14) {
            if (this.state == 8) {
                int y = this.top + Game.margin + this.rowHeight;
                int x = this.left + this.slotWidth / 2;
                for(int n = 0; n < optionCount; ++n) {
                    // Each slot takes taps in a 40 px square around its centre. Only the first hit
                    // slot is toggled.
                    if (Game.hit(x + n * this.slotWidth - 20, y - 20, 40, 40)) {
                        Game.handled = false;
                        toggleShopSlot(n);
                        break;
                    }
                }
            } else if (this.state == 5 && Game.hit(0, 0, Game.screenWidth, Game.screenHeight)) {
                if (this.singleButton != null)
                    this.singleButton.press();
                Game.handled = false;
            }
        } else {
            // The scrollable states pass touch to their scroll bar.
            this.scrollArea.update();
        }

        if (this.buttons != null) {
            for(int n = 0; n < this.buttons.size(); ++n) {
                ((Button)this.buttons.get(n)).update();
            }
        }
    }

    /**
     * Opens the menu for the selected party member. Nothing opens for the player's own row. Target
     * (9) and message (14) are always offered, and the menu title is the member's name.
     */
    private void openMemberMenu() {
        if (Hero.activeWindow == null) {
            return;
        }

        Waypoints member;
        if ((member = (Waypoints)Hero.activeWindow.entries.get(this.selected)).name.compareTo(GameScreen.playerUnit.name) == 0) {
            return;
        }

        PopupMenu menu = new PopupMenu((byte)0);
        menu.add(new Button(Assets.memberTargetLabel, 9, this));
        menu.add(new Button(Assets.memberMessageLabel, 14, this));
        // Only the party owner gets the per-member action, with the name shortened as in onButtonReleased.
        if (GameScreen.playerUnit.name.compareTo(Hero.activeWindow.owner) == 0) {
            String shortName;
            if ((shortName = member.name).length() > 8) {
                shortName = new StringBuffer(String.valueOf(shortName.substring(0, 7))).append("...").toString();
            }

            menu.add(new Button(new StringBuffer(String.valueOf(Assets.memberActionPrefix)).append(" ").append(shortName).append(" ").append(Assets.partyActionLabel).toString(), 6, this));
        }

        Game.menu.show(menu, 2, member.name, false, null);
    }

    /**
     * Closes the nearest layer: a pending dialog is cleared first, and pendingScreen only when no
     * dialog is pending. Two calls in a row close a dialog and then the screen beneath it.
     */
    private static void closeTop() {
        if (Game.pendingDialog != null) {
            Game.pendingDialog = null;
            return;
        }

        Game.pendingScreen = null;
    }

    /**
     * Row layout of shopSlots: [0] indexes Hero.stock, [1] is 1 when selected, and [2] is the icon
     * key in OptionIcons.cache.
     */
    private static void toggleShopSlot(int index) {
        // Deselecting recomputes Hero.stockPicked: it stays 1 only while some other slot is still
        // selected.
        if (shopSlots[index][1] != 0) {
            shopSlots[index][1] = 0;
            Hero.stockPicked = 0;

            for(int n = 0; n < shopSlots.length; ++n) {
                if (shopSlots[n][1] == 1) {
                    Hero.stockPicked = 1;
                    break;
                }
            }
        } else if (Hero.stock[shopSlots[index][0]] > 0) {
            shopSlots[index][1] = 1;
            Hero.stockPicked = 1;
        } else {
            Game.openScreen(Assets.outOfStockMessage);
        }

        // The layout is refreshed on every path, including the out-of-stock one.
        Layout.refresh();
    }

    private String senderName;
    private String link = "";
    private String title;
    /**
     * The party entry count last laid out. update compares it with the live count, and -1 forces a
     * rebuild.
     */
    public static int itemCount;
    private int ticks = 0;
    private int slot;
    private int choiceMode;
    private int selected;
    private int focusIndex;
    private byte choiceType;
    private boolean waiting = false;
    private boolean shiftUp = false;
    /**
     * The number of shop slots, used for the shop width, slot loops and selection range. It must
     * be positive before showShop runs.
     */
    public static byte optionCount = 0;
    /** The panel's top-left corner. */
    public int left;
    public int top;
    private PopupMenu buttons = new PopupMenu((byte)0);
    /**
     * One cancel button shared by every layout. Each show method repositions it, and its action -1
     * closes the popup.
     */
    private Button cancelButton = new Button(Assets.cancelLabel, -1, this);
    /**
     * The shared action button of showRequest, action 10.
     */
    private Button actionButton = new Button(Assets.confirmLabel, 10, this);
    private Button extraButton;
    private Button singleButton;
    private Button detailButton;
    /**
     * The wait cursor, cut into 16 by 16 frames and cycled by ticks in state 0.
     */
    public static AnimatedIcon cursorAnim = new AnimatedIcon(Bitmap.load("/ui/wait.png"), 16, 16);
    /**
     * The scroll offset for states 1, 3, 6 and 14, bounded by setBounds in showChoice and
     * showRequest.
     */
    private ScrollCamera textScroll = new ScrollCamera();
    private ScrollBar scrollArea;
    private int rowHeight = 0;
    private int extraHeight;
    private int buttonLift = 0;
    /**
     * The fixed padding, 52 px, added to most panel heights.
     */
    public static int basePadding = 52;
    private static int highlightTicks = 0;
    private ListenerTask request;
    /**
     * Index into Assets.toggleNames, kept at 0 or 1 by key and tap handling.
     */
    private static int toggleValue = 0;
    /**
     * Two percentages shared with other code. They start at 50 and keys and taps keep them between
     * 10 and 90 in steps of 10.
     */
    public static int[] percents = new int[]{50, 50};
    /**
     * -1 until showLabel stores the anchor used by the bubble drawing.
     */
    private int anchor = -1;
    /**
     * One byte index per option row in states 7 and 13, and the three values read by onButtonReleased case
     * 9.
     */
    private byte[] choices = new byte[3];
    private int slotWidth = 0;
    /**
     * One row per shop slot. Loops run over optionCount rows, while the deselect scan in
     * toggleShopSlot walks the whole array.
     */
    public static int[][] shopSlots;
    private FontLib fontSet = FontLib.body;
    private byte displayMode;
    private int buttonRows = 1;
    /**
     * The seconds left for state 9 and the time base it counts from; see update.
     */
    private short countdown = 0;
    private long countdownStart = 0L;
    /**
     * The animation phase and frame counter for states 10 and 11, reset by showReveal.
     */
    private int phase = 0;
    private int phaseTicks;
    private int[][] slotPositions;
    private Player[] players;
    private int slotSpacing;
    /**
     * The next slot to reveal and the next player to activate. Each becomes -1 once it passes the
     * last player.
     */
    private int revealIndex = 0;
    private int spawnIndex = 0;
    private byte effectMode = 0;
    /**
     * The progress counters read by state 12. showProgress sets them to 0 and 20, and other code
     * advances progress.
     */
    public static int maxProgress;
    public static int progress;
    /**
     * Bar size shared by state 12 and drawBar. showProgress sets 16 high and showEntry 8 high, so
     * the last show decides.
     */
    private static int barWidth;
    private static int barHeight;
    /**
     * The entry shown by state 14 and opened in detail by onButtonAction case 16.
     */
    public static Tooltip entry;
    public static byte entryMode;
    private int buttonStartX;
    private int buttonGap;
    /**
     * Set by the idle relogin and cleared by every reset path in onButtonReleased.
     */
    public static boolean pendingLogout;

    static {
        new PopupMenu((byte)0);
        entryMode = 0;
        pendingLogout = false;
    }
}
