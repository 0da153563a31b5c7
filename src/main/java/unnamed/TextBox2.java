package unnamed;

import com.silverknight.TemMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A one-line text field drawn on the game canvas. Its text is typed in the phone's native text
 * editor ({@link #openEditor()}): an lcdui TextBox with the commands "OK" and "Cancel", whose
 * {@link TextBoxCommandListener} hands the text back and returns to the game canvas.
 */
public final class TextBox2 extends Draw
{
    /** True while a native editor is open (the game canvas is not shown). */
    public static boolean inputActive;

    /** Input type 1: digits only. */
    public static final int DIGITS = 1;
    /** Input type 2: any text, shown as stars. */
    public static final int PASSWORD = 2;

    /** True while this field's editor is open. */
    public boolean waitingForInput;
    /** Top left corner of the field (pixels). */
    public int x;
    public int y;
    public int width;
    /** Shown, dimmed, while the field is empty. */
    public String placeholder = "";
    /** True while a drag that started on the field is under way. */
    public boolean dragging;
    /** The field's focus button: pressing it opens the editor. */
    public final Button inputNode;

    private String text = "";
    private String label = "";
    private int maxLength = 100;
    private int inputType;
    private boolean focused;
    private boolean pressed;
    private int pressY;

    public TextBox2(int x, int y, int width)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        inputNode = new Button("", 0, this);
        placeButton();
    }

    /** The field's height. */
    public static int lineHeight()
    {
        return 32;
    }

    public final void setMaxLength(int max)
    {
        maxLength = max;
        setText(text);
    }

    /** 0 any text, {@link #DIGITS} digits only, {@link #PASSWORD} hidden text. */
    public final void setInputType(int type)
    {
        inputType = type;
    }

    /** Sets the text, cut to the maximum length. */
    public final void setText(String s)
    {
        if (s == null)
        {
            s = "";
        }
        text = s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public final String getText()
    {
        return text;
    }

    /** The name of the field: the native editor's title. */
    public final void setLabel(String s)
    {
        label = s == null ? "" : s;
    }

    public final void setFocused(boolean f)
    {
        focused = f;
        inputNode.focused = f;
    }

    public final boolean isFocused()
    {
        return focused;
    }

    /** A key while the field has focus: fire (5) opens the editor. */
    public final void handleKey(int key)
    {
        if (focused && key == 5 && !waitingForInput)
        {
            openEditor();
        }
    }

    /** Keeps the focus button over the field. */
    public final void update()
    {
        placeButton();
    }

    private void placeButton()
    {
        inputNode.x = x + width / 2;
        inputNode.y = y + lineHeight() / 2;
        inputNode.width = width;
        inputNode.height = lineHeight();
    }

    /**
     * A tap on the field focuses it; in touch mode it also opens the editor. A press that starts
     * on the field and moves more than 8 px up or down is a drag (the list scrolls), which opens
     * nothing.
     */
    public final void handleClick()
    {
        int h = lineHeight();
        if (Game.pointerTouched && Game.isPointerIn(x, y, width, h))
        {
            pressed = true;
            pressY = Game.pointerY;
            dragging = false;
        }
        else if (pressed && Game.pointerPressed && Math.abs(Game.pointerY - pressY) > 8)
        {
            dragging = true;
        }
        if (Game.hit(x, y, width, h))
        {
            Game.handled = false;
            if (!dragging)
            {
                setFocused(true);
                if (Game.touchMode && !waitingForInput)
                {
                    openEditor();
                }
            }
        }
        if (!Game.pointerPressed)
        {
            pressed = false;
            dragging = false;
        }
    }

    /** Draws the field; the clip is limited to the field and then restored. */
    public final void render(Graphics g)
    {
        paintField(g, false);
    }

    /**
     * Draws the field inside a translated, clipped list: the clip is only narrowed to the field,
     * so the part outside the list stays hidden.
     */
    public final void renderScrolled(Graphics g)
    {
        paintField(g, true);
    }

    /** Draws the field clipped to itself (narrow: within the clip already set); restores the clip. */
    private void paintField(Graphics g, boolean narrow)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int h = lineHeight();
        if (narrow)
        {
            g.clipRect(x, y, width, h);
        }
        else
        {
            g.setClip(x, y, width, h);
        }
        g.setColor(0x101018);
        g.fillRect(x, y, width, h);
        g.setColor(focused ? Draw.colors[3] : Draw.colors[4]);
        g.drawRect(x, y, width - 1, h - 1);
        FontLib font = text.length() > 0 ? FontLib.body : FontLib.small;
        String shown = text.length() > 0 ? text : placeholder;
        if (inputType == PASSWORD && text.length() > 0)
        {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
            {
                stars.append('*');
            }
            shown = stars.toString();
        }
        int textY = y + (h - font.height()) / 2;
        // Long text shows its end, where typing goes on.
        while (shown.length() > 1 && font.measure(shown) > width - 8)
        {
            shown = shown.substring(1);
        }
        font.drawString(g, shown, x + 4, textY, 0);
        if (focused && (Game.frameCount / 8) % 2 == 0)
        {
            int caretX = x + 4 + (text.length() > 0 ? font.measure(shown) : 0) + 1;
            g.setColor(0xFFFFFF);
            g.drawLine(caretX, textY, caretX, textY + font.height() - 1);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** The focus button was pressed: edit the text. */
    public void onButtonAction(int id, int value)
    {
        super.onButtonAction(id, value);
        if (!waitingForInput)
        {
            setFocused(true);
            openEditor();
        }
    }

    /** Opens the native editor on the text; its commands hand the text back. */
    public final void openEditor()
    {
        TextBox box = new TextBox(label, text, maxLength,
                inputType == DIGITS ? TextField.NUMERIC
                        : (inputType == PASSWORD ? TextField.ANY | TextField.PASSWORD : TextField.ANY));
        box.addCommand(new Command("OK", Command.OK, 1));
        box.addCommand(new Command("Cancel", Command.CANCEL, 2));
        box.setCommandListener(new TextBoxCommandListener(this, box));
        inputActive = true;
        waitingForInput = true;
        Display.getDisplay(TemMidlet.instance).setCurrent(box);
    }
}
