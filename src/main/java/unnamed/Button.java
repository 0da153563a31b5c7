package unnamed;

/**
 * A tappable control with a caption or an icon. Pressing it (tap, soft key, or {@link #press()})
 * calls its owner's {@link Draw#onButtonAction}(id, value); a button made without an owner
 * reports to the screen or popup that shows it ({@link Draw#onButtonPressed} then
 * {@link Draw#onButtonReleased}, with id and value).
 * Its position (x, y) is its centre.
 */
public final class Button {
    /** Default size of a text button. */
    public static int WIDTH = 60;
    public static int HEIGHT = 20;

    /** Caption. */
    public String text;
    /** Picture drawn instead of (or above) the caption. */
    public Bitmap icon;
    /** Background picture; null draws a plain framed box. */
    public Bitmap frame;
    /** Caption style; null uses the label style. */
    public FontLib font;
    /** Style of a list-row button: 0 normal, 1 quest to give, 2 quest running, 3 quest done. */
    public int kind;
    /** Horizontal alignment of the caption: 0 left, 1 right, 2 centred. */
    public int align = 2;
    public int id;
    public int value;
    public Draw owner;
    /** Centre of the button. */
    public int x;
    public int y;
    public int width = WIDTH;
    public int height = HEIGHT;
    public boolean enabled = true;
    /** Drawn highlighted (keypad focus). */
    public boolean focused;
    /** The pointer went down on it and has not come up yet. */
    public boolean pressed;
    /** Id of the unit this button acts on (-1 none). */
    public int targetId = -1;
    /** With a sheet icon: the icon drawn (-1 the whole picture) and the sheet's columns. */
    private int iconFrame = -1;
    private int iconColumns;

    public Button(String text, int id) {
        this(text, id, 0, null);
    }

    public Button(String text, int id, Draw owner) {
        this(text, id, 0, owner);
    }

    public Button(String text, int id, int value, Draw owner) {
        this.text = text;
        this.id = id;
        this.value = value;
        this.owner = owner;
    }

    public Button(Bitmap icon, int id, Draw owner) {
        this.icon = icon;
        this.id = id;
        this.owner = owner;
        if (icon != null && icon.image != null) {
            width = icon.getWidth();
            height = icon.getHeight();
        }
    }

    /**
     * Puts the button with its centre at (x, y), with a background picture (null: plain box)
     * and a caption. The size follows the background picture, else the default size widened to
     * fit the caption.
     */
    public final void place(int x, int y, Bitmap frame, String text) {
        this.x = x;
        this.y = y;
        this.frame = frame;
        this.text = text;
        if (frame != null && frame.image != null) {
            width = frame.getWidth();
            height = frame.getHeight();
        } else {
            width = Math.max(WIDTH, FontLib.label.measure(text) + 8);
            height = HEIGHT;
        }
    }

    /**
     * Puts an icon button with its centre at (x, y). With a font, the caption is drawn in it under
     * the icon; null shows the icon alone. The size is the icon's.
     */
    public final void place(int x, int y, FontLib font, Bitmap icon) {
        this.x = x;
        this.y = y;
        this.font = font;
        this.icon = icon;
        if (icon != null && icon.image != null) {
            width = icon.getWidth();
            height = icon.getHeight();
        }
    }

    /**
     * Styles a list-row button: the caption font, its alignment (0 left, 1 right, 2 centred)
     * and the row kind.
     */
    public final void place(FontLib font, int align, int kind) {
        this.font = font;
        this.align = align;
        this.kind = kind;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Uses one icon of a sheet of square icons laid out columns to a row (the icon size is the
     * sheet width over columns); frame counts left to right, then down.
     */
    public final void setIcon(Bitmap sheet, int columns, int frame) {
        this.icon = sheet;
        this.iconColumns = columns;
        this.iconFrame = frame;
    }

    /** Sizes the button to its caption, or to its icon when it has one. */
    public final void layout() {
        if (icon != null && icon.image != null) {
            if (iconFrame >= 0) {
                width = iconSize();
                height = width;
            } else {
                width = icon.getWidth();
                height = icon.getHeight();
            }
        } else {
            width = Math.max(WIDTH, FontLib.label.measure(text) + 8);
            height = HEIGHT;
        }
    }

    private int iconSize() {
        return icon.getWidth() / Math.max(1, iconColumns);
    }

    /** True when the point lies on the button. */
    public final boolean contains(int px, int py) {
        return px >= x - width / 2 && px < x - width / 2 + width && py >= y - height / 2 && py < y - height / 2 + height;
    }

    /**
     * Presses the button: the owner's onButtonAction(id, value), or for an owner-less button the
     * screen or popup now taking input gets onButtonPressed and onButtonReleased.
     */
    public final void press() {
        if (!enabled) {
            return;
        }
        pressed = false;
        if (owner != null) {
            owner.onButtonAction(id, value);
        } else {
            Draw target = Game.inputTarget();
            if (target != null) {
                target.onButtonPressed(id, value);
                target.onButtonReleased(id, value);
            }
        }
    }

    /**
     * Follows the pointer for this frame: a press on the button holds it down; letting go on it
     * presses it, letting go elsewhere drops it.
     */
    public final void update() {
        if (!enabled) {
            pressed = false;
            return;
        }
        if (Game.pointerTouched && contains(Game.pointerX, Game.pointerY)) {
            pressed = true;
        }
        if (pressed && Game.handled) {
            if (contains(Game.pointerX, Game.pointerY)) {
                Game.handled = false;
                press();
            } else {
                pressed = false;
            }
        }
    }

    /** Draws the button centred at (x, y). */
    public final void draw(Graphics g, int x, int y) {
        int left = x - width / 2;
        int top = y - height / 2;
        if (frame != null && frame.image != null) {
            g.drawImage(frame, x, y, 3);
        } else if (icon == null || icon.image == null) {
            g.setColor(pressed || focused ? Draw.colors[2] : Draw.colors[1]);
            g.fillRect(left, top, width, height);
            g.setColor(Draw.colors[4]);
            g.drawRect(left, top, width - 1, height - 1);
        }
        if (icon != null && icon.image != null) {
            if (iconFrame >= 0) {
                int size = iconSize();
                g.drawRegion(icon, iconFrame % Math.max(1, iconColumns) * size, iconFrame / Math.max(1, iconColumns) * size, size, size, 0, x, y, 3);
            } else {
                g.drawImage(icon, x, y, 3);
            }
            if (focused || pressed) {
                g.setColor(Draw.colors[3]);
                g.drawRect(left, top, width - 1, height - 1);
            }
        }
        if (text != null && text.length() > 0) {
            FontLib f = font != null ? font : FontLib.label;
            int textY = icon != null && icon.image != null && font != null ? top + height + 1 : y - f.height() / 2;
            int textX = align == 0 ? left + 4 : align == 1 ? left + width - 4 : x;
            int saved = f.color;
            if (!enabled) {
                f.color = 0x808080;
            } else if (kind == 1) {
                f.color = 0xFFD970;
            } else if (kind == 3) {
                f.color = 0x7CFC7C;
            }
            f.drawString(g, text, textX, textY, align);
            f.color = saved;
        }
    }
}
