/*
 * Shows a modal panel that collects a single text entry, a numeric quantity with a running price
 * line, or a list of labelled text fields, and sends the result over the network. One of the init
 * methods must run first: it sets listMode and numericInput, sizes and places the panel, creates
 * the editor or the items, and wires the confirm and close buttons. After that, paint, handleKey,
 * update and handleTouch branch on listMode. Each frame, update calls moveSelection and
 * handleTouch. The static headerHeight, rowPad and rowSpacing are shared by every instance.
 */
package unnamed;

public final class PromptDialog extends Widget {
    /** The panel's top-left corner. */
    private int x;
    /**
     * Vertical coordinate of that corner; set by every init and moved again by update for numeric
     * prompts, so the panel's bottom edge stays put.
     */
    private int y;
    /**
     * Single-line input used when listMode is false; it stays null until a text or numeric init
     * runs, which is why update and handleTouch check it.
     */
    public TextBox2 editor;
    /**
     * Close control, placed at the top-right corner in touch mode; in keyboard mode it becomes the
     * active button.
     */
    private Button label;
    /**
     * One text box per option in list mode; index i matches super.lines[i] and the values passed
     * to initListChoice.
     */
    private TextBox2[] items;
    /**
     * Chooses between items and editor in paint, handleKey, update and handleTouch.
     */
    private boolean listMode = false;
    /**
     * Set when there are more than three options; turns on clipping, scroller bounds and the
     * ScrollBar.
     */
    private boolean scrollable;
    private boolean numericInput = false;
    /**
     * Multiplied by the typed integer in update to show a total; initNumericPrompt sets it to 0.
     */
    private long unitValue;
    private String title;
    private String question;
    private String suffix;
    /**
     * Sent together with mode to Network by onButtonReleased.
     */
    private short actionCode = 0;
    private short mode = -1;
    /**
     * Extra space kept at the bottom for the touch confirm button; the constructor sets it only in
     * touch mode, otherwise it stays 0.
     */
    private static int headerHeight = 0;
    private static int rowPad = 0;
    /**
     * Pixel height of one row, used for scroll hit-testing and for the paint clip; both list inits
     * set it to 50.
     */
    private static int rowSpacing;
    private FontLib textFormatter = FontLib.body;
    private ScrollBar scrollPane;
    /**
     * Last editor text seen by update; comparing against it means the text is re-wrapped only
     * after an edit.
     */
    private String currentValue;
    /**
     * Keyboard-focused row in list mode; when it changes, the scroller target moves.
     */
    private int selectedIndex = 0;

    /**
     * These fields are static, so every construction also changes the layout of any other
     * instance.
     */
    public PromptDialog() {
        label = new Button(Assets.blankIcon, -1);
        rowPad = 15;
        if (Game.touchMode)
            headerHeight = Button.HEIGHT + 5;
    }

    /**
     * Clears only one slot: the pending dialog if there is one, otherwise the pending screen.
     */
    private static void resetPendingInput() {
        if (Game.pendingDialog != null)
            Game.pendingDialog = null;
        else
            Game.pendingScreen = null;
    }

    /**
     * Code -1 dismisses, code 0 sends every row's text as answers, and code 1 sends the rows as a
     * menu choice; super runs for every code, including unmatched ones.
     */
    public final void onButtonReleased(int code, int arg) {
        switch (code) {
            case -1:
                resetPendingInput();
                break;
            case 0:
                // Each empty row becomes "", so the answer array always has one entry per row.
                String[] answers = new String[items.length];
                for (int k = 0; k < answers.length; k++) {
                    answers[k] = "";
                    if (items[k].getText().length() > 0)
                        answers[k] = items[k].getText();
                }
                Network.getInstance().sendAnswers(actionCode, answers);
                // After the answers are sent, the main screen opens with a fresh blank button.
                Game.openScreen(Assets.mainScreen, new Button(Assets.blankIcon, -1));
                break;
            case 1:
                PopupMenu menu = new PopupMenu();
                // When mode equals GameScreen.defaultMode, the current date and time follow the
                // row texts, so the menu holds items.length + 2 entries.
                int withClock = (mode == GameScreen.defaultMode) ? 1 : 0;
                for (int j = 0; j < items.length; j++) {
                    String text = "";
                    if (items[j].getText().length() > 0)
                        text = items[j].getText();
                    menu.add(text);
                }
                if (withClock != 0) {
                    menu.add(Clock.currentDate());
                    menu.add(Clock.currentTime());
                }
                Network.getInstance().sendChoice(mode, actionCode, menu);
                resetPendingInput();
                break;
        }
        super.onButtonReleased(code, arg);
    }

    /**
     * Clears the previous focus and buttons first, because the panel may be reused after a list or
     * numeric prompt.
     */
    public final void initTextPrompt(String prompt, Button button, boolean selectAll, String titleText) {
        listMode = false;
        numericInput = false;
        ((Draw) (this)).activeButton = null;
        focusTarget = null;
        fallbackButton = null;
        if (button == null)
            Game.pendingDialog = null;
        // Screen width minus 30, capped at 200: a 176-pixel screen gives 146, and a 240-pixel
        // screen gives 210, which is capped to 200.
        width = Game.screenWidth - 30;
        if (width > 200)
            width = 200;
        // Wraps to width - 20, leaving 10 pixels on each side to match the editor's x + 10 inset.
        super.lines = textFormatter.wrap(prompt, width - 20);
        title = titleText;
        // 15 pixels per wrapped line, plus 10, one input row and the margin; three lines give 55 +
        // lineHeight + margin before the header and rowPad.
        height = (15 * super.lines.length) + 10 + TextBox2.lineHeight() + Game.margin;
        height += headerHeight + rowPad;
        x = Game.centerX - (width / 2);
        // Anchors the panel so its bottom edge sits at screenHeight - 2*margin + 15, whatever its
        // height.
        y = (Game.screenHeight - (Game.margin << 1) - height) + 15;
        // Places the editor one input row plus 8 pixels above the bottom, clear of the header
        // strip.
        editor = new TextBox2(x + 10, (y + height) - headerHeight - (TextBox2.lineHeight() + 8), width - 20);
        editor.setMaxLength(100);
        // Uses the same input type that initNumericAmount always sets.
        if (selectAll)
            editor.setInputType(1);
        editor.setText("");
        // In touch mode the confirm button is centred at the bottom and the prompt becomes the
        // placeholder; in keyboard mode the button is kept as the fallback and the editor takes
        // focus.
        if (Game.touchMode) {
            button.place(x + (width / 2), (y + height) - (Button.HEIGHT / 2) - 5, null, button.text);
            label.place((x + width) - 13, y + 10, Images.closeIcon, "");
            focusTarget = label;
            ((Draw) (this)).activeButton = button;
            editor.placeholder = prompt;
        } else {
            fallbackButton = button;
            ((Draw) (this)).activeButton = label;
            editor.setFocused(true);
            focusTarget = editor.inputNode;
        }
    }

    /**
     * Builds the same layout as initListPrompt, then fills each row from values and, when flag is
     * 0, labels each row with its option text.
     */
    public final void initListChoice(String[] options, Button button, short actionCode, short mode, String titleText, String[] values, byte flag) {
        listMode = true;
        numericInput = false;
        ((Draw) (this)).activeButton = null;
        focusTarget = null;
        fallbackButton = null;
        items = null;
        rowSpacing = 50;
        this.actionCode = actionCode;
        this.mode = mode;
        if (button == null)
            Game.pendingScreen = null;
        // Panel width is screen width minus 30, capped at 140.
        width = Game.screenWidth - 30;
        if (width > 140)
            width = 140;
        items = new TextBox2[options.length];
        super.lines = options;
        title = titleText;
        if (items.length > 3)
            scrollable = true;
        // The scrolling panel's width ends as screenWidth - 30 capped at 140, and its height is
        // four fifths of the screen clamped to 210..280; for example 320 gives 256 and 220 gives
        // 176, which becomes 210.
        if (scrollable) {
            width = Game.screenWidth / 4 * 3;
            height = (Game.screenHeight / 5) << 2;
            width = Game.screenWidth - 30;
            if (width > 140)
                width = 140;
            if (height < 210)
                height = 210;
            else if (height > 280)
                height = 280;
            if (height < 210)
                height = 210;
            else if (height > 280)
                height = 280;
            x = Game.centerX - (width / 2);
            y = Game.centerY - (height / 2);
            if (y < 20)
                y = 20;
            if (Game.compactLayout)
                y = 0;
        } else {
            // Each row takes lineHeight + 18 pixels, the same step used to place the rows and draw
            // their labels in paint.
            height = (TextBox2.lineHeight() + 18) * super.lines.length + 6 + Game.margin;
            height += headerHeight + rowPad;
            x = Game.centerX - (width / 2);
            y = (Game.screenHeight - (Game.margin << 1) - height) + 15;
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = new TextBox2(x + 10, (y + 8) + (TextBox2.lineHeight() + 18) * i + rowPad + Game.margin, width - 20);
            items[i].setText("");
        }
        if (Game.touchMode) {
            button.place(x + (width / 2), (y + height) - (Button.HEIGHT / 2) - 5, null, button.text);
            label.place((x + width) - 13, y + 10, Images.closeIcon, "");
            // The close control takes focus only when the current screen is not the main screen.
            if (Game.currentScreen != Game.mainScreen)
                focusTarget = label;
            ((Draw) (this)).activeButton = button;
        } else {
            fallbackButton = button;
            ((Draw) (this)).activeButton = label;
        }
        // Keyboard mode focuses the first row, so options must not be empty.
        if (!Game.touchMode) {
            items[0].setFocused(true);
            focusTarget = items[0].inputNode;
        }
        if (scrollable) {
            // Scroll range is rows * rowSpacing - height + margin + 30; six rows in a 256-pixel
            // panel give 74 + margin.
            BaseScreen.scroller.setBounds(0, (items.length * rowSpacing) - height + Game.margin + 30, 0, 0);
            int left = x;
            int top = y;
            int panelWidth = width;
            int panelHeight = height;
            int spacing = rowSpacing;
            scrollPane = new ScrollBar(left, top, panelWidth, panelHeight, BaseScreen.scroller.maxY);
        }
        if (flag == 0)
            for (int i = 0; i < items.length; i++)
                items[i].setLabel(options[i]);
        // values must hold at least options.length entries.
        for (int i = 0; i < items.length; i++)
            items[i].setText(values[i]);
    }

    /**
     * Same layout as initListChoice without labels or prefilled values; in touch mode the close
     * control always takes focus.
     */
    public final void initListPrompt(String[] options, Button button, short actionCode, short mode, String titleText) {
        listMode = true;
        numericInput = false;
        ((Draw) (this)).activeButton = null;
        focusTarget = null;
        fallbackButton = null;
        items = null;
        rowSpacing = 50;
        this.actionCode = actionCode;
        this.mode = mode;
        if (button == null)
            Game.pendingScreen = null;
        width = Game.screenWidth - 30;
        if (width > 140)
            width = 140;
        items = new TextBox2[options.length];
        super.lines = options;
        title = titleText;
        if (items.length > 3)
            scrollable = true;
        if (scrollable) {
            width = Game.screenWidth / 4 * 3;
            height = (Game.screenHeight / 5) << 2;
            width = Game.screenWidth - 30;
            if (width > 140)
                width = 140;
            if (height < 210)
                height = 210;
            else if (height > 280)
                height = 280;
            if (height < 210)
                height = 210;
            else if (height > 280)
                height = 280;
            x = Game.centerX - (width / 2);
            y = Game.centerY - (height / 2);
            if (y < 20)
                y = 20;
            if (Game.compactLayout)
                y = 0;
        } else {
            height = (TextBox2.lineHeight() + 18) * super.lines.length + 6 + Game.margin;
            height += headerHeight + rowPad;
            x = Game.centerX - (width / 2);
            y = (Game.screenHeight - (Game.margin << 1) - height) + 15;
        }
        for (int i = 0; i < items.length; i++) {
            items[i] = new TextBox2(x + 10, (y + 8) + (TextBox2.lineHeight() + 18) * i + rowPad + Game.margin, width - 20);
            items[i].setText("");
        }
        if (Game.touchMode) {
            button.place(x + (width / 2), (y + height) - (Button.HEIGHT / 2) - 5, null, button.text);
            label.place((x + width) - 13, y + 10, Images.closeIcon, "");
            focusTarget = label;
            ((Draw) (this)).activeButton = button;
        } else {
            fallbackButton = button;
            ((Draw) (this)).activeButton = label;
        }
        if (!Game.touchMode) {
            items[0].setFocused(true);
            focusTarget = items[0].inputNode;
        }
        if (scrollable) {
            BaseScreen.scroller.setBounds(0, (items.length * rowSpacing) - height + Game.margin + 30, 0, 0);
            int left = x;
            int top = y;
            int panelWidth = width;
            int panelHeight = height;
            int spacing = rowSpacing;
            scrollPane = new ScrollBar(left, top, panelWidth, panelHeight, BaseScreen.scroller.maxY);
        }
    }

    /**
     * Width is two thirds of the screen capped at 160: 176 gives 116, and 300 gives 200, capped to
     * 160.
     */
    public final void initNumericAmount(String question, Button button, long unitValue, String title, String suffix) {
        listMode = false;
        numericInput = true;
        ((Draw) (this)).activeButton = null;
        focusTarget = null;
        fallbackButton = null;
        if (button == null)
            Game.pendingDialog = null;
        this.unitValue = unitValue;
        this.question = question;
        this.title = title;
        this.suffix = suffix;
        width = (Game.screenWidth / 3) << 1;
        if (width > 160)
            width = 160;
        // Price line before any quantity is typed: a newline, the price label, the unit value and
        // the suffix.
        String info = new StringBuffer().append("\n").append(Assets.priceLabel).append(" ").append(unitValue).append(" ").append(suffix).toString();
        super.lines = textFormatter.wrap(new StringBuffer().append(question).append(" ").append(info).toString(), width - 20);
        height = (15 * super.lines.length) + 10 + TextBox2.lineHeight() + Game.margin;
        height += headerHeight + rowPad;
        x = Game.centerX - (width / 2);
        y = (Game.screenHeight - (Game.margin << 1) - height) + 15;
        int inputWidth;
        // Input width is width - 100 with a minimum of 40: 160 gives 60, and 116 gives 16, raised
        // to 40.
        if ((inputWidth = width - 100) < 40)
            inputWidth = 40;
        editor = new TextBox2((x + (width / 2)) - (inputWidth / 2), (y + height) - headerHeight - (TextBox2.lineHeight() + 8), inputWidth);
        editor.setInputType(1);
        // Captures the starting text so update reacts only to later edits.
        currentValue = editor.getText();
        if (Game.touchMode) {
            button.place(x + (width / 2), (y + height) - (Button.HEIGHT / 2) - 5, null, button.text);
            label.place((x + width) - 12, y + 10, Images.closeIcon, "");
            focusTarget = label;
            ((Draw) (this)).activeButton = button;
        } else {
            fallbackButton = button;
            ((Draw) (this)).activeButton = label;
            editor.setFocused(true);
            focusTarget = editor.inputNode;
        }
    }

    /**
     * Same layout as initNumericAmount but with no price line, an empty title and no input type
     * set; once the text changes, update still appends a price line whose total is 0.
     */
    public final void initNumericPrompt(String question, Button button, String suffix) {
        listMode = false;
        numericInput = true;
        ((Draw) (this)).activeButton = null;
        focusTarget = null;
        fallbackButton = null;
        if (button == null)
            Game.pendingDialog = null;
        unitValue = 0L;
        this.question = question;
        title = "";
        this.suffix = suffix;
        width = (Game.screenWidth / 3) << 1;
        if (width > 160)
            width = 160;
        super.lines = textFormatter.wrap(new StringBuffer().append(question).append(" ").append("").toString(), width - 20);
        height = (15 * super.lines.length) + 10 + TextBox2.lineHeight() + Game.margin;
        height += headerHeight + rowPad;
        x = Game.centerX - (width / 2);
        y = (Game.screenHeight - (Game.margin << 1) - height) + 15;
        int inputWidth;
        if ((inputWidth = width - 100) < 40)
            inputWidth = 40;
        editor = new TextBox2((x + (width / 2)) - (inputWidth / 2), (y + height) - headerHeight - (TextBox2.lineHeight() + 8), inputWidth);
        currentValue = editor.getText();
        if (Game.touchMode) {
            button.place(x + (width / 2), (y + height) - (Button.HEIGHT / 2) - 5, null, button.text);
            label.place((x + width) - 12, y + 10, Images.closeIcon, "");
            focusTarget = label;
            ((Draw) (this)).activeButton = button;
        } else {
            fallbackButton = button;
            ((Draw) (this)).activeButton = label;
            editor.setFocused(true);
            focusTarget = editor.inputNode;
        }
    }

    /**
     * Draws the frame first; in a scrolling panel it then clips to the body and shifts up by the
     * scroller offset so the rows move.
     */
    public final void paint(Graphics graphics) {
        Game.resetOrigin(graphics);
        Draw.panel(graphics, x, y, width, height, title);
        if (scrollable) {
            graphics.clipRect(x + 10, y + Game.margin, width, height - rowSpacing - 10);
            graphics.translate(0, -BaseScreen.scroller.y);
        }
        int top = (y + rowPad) + Game.margin;
        if (listMode) {
            for (int j = 0; j < items.length; j++) {
                // Labels sit 5 pixels above their rows, spaced lineHeight + 18 apart, drawn at the
                // horizontal screen centre with anchor 2.
                textFormatter.drawString(graphics, super.lines[j], Game.screenWidth / 2, ((top - 5) + j * (TextBox2.lineHeight() + 18)), 2);
                if (scrollable)
                    items[j].renderScrolled(graphics);
                else
                    items[j].render(graphics);
            }
        } else {
            for (int j = 0; j < super.lines.length; j++)
                textFormatter.drawString(graphics, super.lines[j], Game.screenWidth / 2, (top + j * 15) - 5, 2);
            editor.render(graphics);
        }
        // Restores the origin so that super.paint is not shifted by the scroll translation.
        Game.resetOrigin(graphics);
        super.paint(graphics);
    }

    /**
     * In list mode only the focused row receives the key and super is skipped; if no row is
     * focused, the key goes to super.
     */
    public final void handleKey(int key) {
        if (listMode) {
            for (int j = 0; j < items.length; j++) {
                if (items[j].isFocused()) {
                    items[j].handleKey(key);
                    return;
                }
            }
        } else {
            editor.handleKey(key);
        }
        super.handleKey(key);
    }

    /**
     * Navigation and touch run before the rows or editor update, so focus changes apply in the
     * same frame.
     */
    public final void update() {
        moveSelection();
        handleTouch();
        if (listMode) {
            for (int i = 0; i < items.length; i++)
                items[i].update();
        } else if (editor != null) {
            editor.update();
            // Keyboard mode moves focus back to the editor every frame.
            if (!Game.touchMode && focusTarget != editor.inputNode)
                focusTarget = editor.inputNode;
            if (numericInput && editor.getText().compareTo(currentValue) != 0) {
                currentValue = editor.getText();
                int parsed;
                try {
                    // Empty or non-numeric text, or text outside the int range, counts as 0; a
                    // unit value of 25 with "4" typed shows 100.
                    parsed = Integer.parseInt(currentValue);
                } catch (Exception e) {
                    parsed = 0;
                }
                String info = new StringBuffer().append("\n").append(Assets.priceLabel).append(" ").append(unitValue * parsed).append(" ").append(suffix).toString();
                super.lines = textFormatter.wrap(new StringBuffer().append(question).append(" ").append(info).toString(), width - 20);
                // Height is recomputed because the line count can change; y is re-anchored and the
                // editor moved so the bottom edge stays fixed.
                height = (15 * super.lines.length) + 10 + TextBox2.lineHeight() + Game.margin + headerHeight + rowPad;
                int inputWidth;
                if ((inputWidth = width - 100) < 40)
                    inputWidth = 40;
                x = Game.centerX - (width / 2);
                y = (Game.screenHeight - (Game.margin << 1) - height) + 15;
                editor.x = (x + (width / 2)) - (inputWidth / 2);
                editor.y = (y + height) - headerHeight - (TextBox2.lineHeight() + 8);
            }
        }
        super.update();
    }

    /**
     * Key 8 moves focus to the next row, wrapping to the first; key 2 moves to the previous row,
     * wrapping to the last; each key is consumed even when no row is focused.
     */
    public final void moveSelection() {
        if (listMode) {
            int previous = selectedIndex;
            if (Game.keys[8]) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i].isFocused()) {
                        items[i].setFocused(false);
                        if (i < items.length - 1) {
                            items[i + 1].setFocused(true);
                            selectedIndex = i + 1;
                            if (!Game.touchMode)
                                focusTarget = items[i + 1].inputNode;
                        } else {
                            items[0].setFocused(true);
                            selectedIndex = 0;
                            if (!Game.touchMode)
                                focusTarget = items[0].inputNode;
                        }
                        break;
                    }
                }
                Game.consumeKey(8);
            } else if (Game.keys[2]) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i].isFocused()) {
                        items[i].setFocused(false);
                        if (i > 0) {
                            items[i - 1].setFocused(true);
                            selectedIndex = i - 1;
                            if (!Game.touchMode)
                                focusTarget = items[i - 1].inputNode;
                        } else {
                            items[items.length - 1].setFocused(true);
                            selectedIndex = items.length - 1;
                            if (!Game.touchMode)
                                focusTarget = items[items.length - 1].inputNode;
                        }
                        break;
                    }
                }
                Game.consumeKey(2);
            }
            selectedIndex = Draw.clamp(selectedIndex, items.length - 1, false);
            // Scroll target is selectedIndex * 40 - height/2 + 40 + margin; row 3 in a 256-pixel
            // panel gives 32 + margin.
            if (previous != selectedIndex)
                BaseScreen.scroller.setTarget(0, selectedIndex * 40 - height / 2 + 40
                        + Game.margin);
        }
        // Runs in every mode, after the list navigation.
        super.handleKeys();
    }

    /**
     * In a scrolling panel a press inside the body is ignored while a row is dragging; otherwise
     * it picks the row under the pointer in content space.
     */
    public final void handleTouch() {
        super.handleTouch();
        if (listMode) {
            if (!scrollable) {
                for (int i = 0; i < items.length; i++)
                    items[i].handleClick();
            } else if (Game.hit(x, y + Game.margin, width, height - Game.margin)) {
                int i;
                for (i = 0; i < items.length; i++)
                    if (items[i].dragging)
                        return;
                // Row index is (scroll y + pointer y - y - margin) / rowSpacing; scroll 60,
                // pointer 150, y 30 and margin 10 give 170 / 50 = 3.
                if ((i = (BaseScreen.scroller.y + Game.pointerY - y - Game.margin) / rowSpacing) >= 0
                        && i < items.length) {
                    // Touch opens that row's editor directly, while keyboard mode passes the press
                    // on as a click.
                    if (Game.touchMode) {
                        items[i].setFocused(true);
                        items[i].openEditor();
                    } else {
                        items[i].handleClick();
                    }
                }
                Game.handled = false;
            }
        } else if (editor != null) {
            editor.handleClick();
        }
        // Touch mode with a ScrollBar advances the bar; otherwise the shared scroller steps
        // itself.
        if (scrollable) {
            if (Game.touchMode && scrollPane != null)
                scrollPane.tick();
            else
                BaseScreen.scroller.step();
        }
        // Copies the bar's offset into the scroller, which paint and the hit test both read.
        if (Game.touchMode && scrollPane != null) {
            scrollPane.update();
            BaseScreen.scroller.y = scrollPane.offset;
        }
    }

    /**
     * Returns each row's current text in order; it needs a list init to have run first, since
     * items is otherwise null.
     */
    public final String[] getValues() {
        String[] values = new String[items.length];
        for (int i = 0; i < items.length; i++)
            values[i] = items[i].getText();
        return values;
    }
}
