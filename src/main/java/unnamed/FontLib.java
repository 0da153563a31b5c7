package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * A text style: an lcdui font with a colour. The game's styles are the static fields; text is
 * drawn with {@link #drawString}, whose anchor is the project's code (0 left, 1 right, 2 centred,
 * y at the top of the line).
 */
public final class FontLib {
    /** The plain text style: labels, list rows, over-head texts. */
    public static FontLib font = new FontLib(Font.SIZE_SMALL, Font.STYLE_PLAIN, 0xFFFFFF);
    /** Body text of popups and panels. */
    public static FontLib body = new FontLib(Font.SIZE_SMALL, Font.STYLE_PLAIN, 0xF0E6D2);
    /** Panel and popup titles. */
    public static FontLib title = new FontLib(Font.SIZE_SMALL, Font.STYLE_BOLD, 0xFFD970);
    /** Small print: hints, counters, option names. */
    public static FontLib small = new FontLib(Font.SIZE_SMALL, Font.STYLE_PLAIN, 0xC8C8C8);
    /** Large numbers of the game screen (score). */
    public static FontLib large = new FontLib(Font.SIZE_LARGE, Font.STYLE_BOLD, 0xFFFFFF);
    /** Medium headings of the game screen. */
    public static FontLib medium = new FontLib(Font.SIZE_MEDIUM, Font.STYLE_PLAIN, 0xFFFFFF);
    /** Captions of buttons and labelled fields. */
    public static FontLib label = new FontLib(Font.SIZE_SMALL, Font.STYLE_BOLD, 0xFFFFFF);
    /** Plain stat values of the character tab. */
    public static FontLib plainFont = new FontLib(Font.SIZE_SMALL, Font.STYLE_PLAIN, 0xE0E0E0);
    /** Stat values raised by equipment. */
    public static FontLib highlightFont = new FontLib(Font.SIZE_SMALL, Font.STYLE_BOLD, 0x7CFC7C);
    /** Stat values lowered by equipment, and warnings. */
    public static FontLib warnFont = new FontLib(Font.SIZE_SMALL, Font.STYLE_BOLD, 0xFF6060);

    /** The lcdui font this style draws with. */
    public final Font face;
    /** Text colour, 0xRRGGBB. */
    public int color;

    public FontLib(int size, int style, int color) {
        this.face = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.color = color;
    }

    /** Height of one line of this style, in pixels. */
    public final int height() {
        return face.getHeight();
    }

    /** Width of the text in pixels. */
    public final int measure(String text) {
        return text == null ? 0 : face.stringWidth(text);
    }

    /**
     * Draws the text with its top at y; anchor 0 puts x at the left end, 1 at the right end, 2 at
     * the middle.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        javax.microedition.lcdui.Graphics lg = g.g;
        int saved = lg.getColor();
        lg.setFont(face);
        lg.setColor(color);
        int lcduiAnchor;
        if (anchor == 2) {
            lcduiAnchor = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER;
        } else if (anchor == 1) {
            lcduiAnchor = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.RIGHT;
        } else {
            lcduiAnchor = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT;
        }
        lg.drawString(text, x, y, lcduiAnchor);
        lg.setColor(saved);
    }

    /**
     * Breaks the text into lines no wider than width: at spaces where it can, inside a word when
     * one word is wider than the line. A '\n' always starts a new line. Null text gives no lines.
     */
    public final String[] wrap(String text, int width) {
        if (text == null) {
            return new String[0];
        }
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (start <= length) {
            int newline = text.indexOf('\n', start);
            int end = newline < 0 ? length : newline;
            wrapParagraph(text.substring(start, end), width, lines);
            if (newline < 0) {
                break;
            }
            start = newline + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void wrapParagraph(String text, int width, Vector lines) {
        if (text.length() == 0) {
            lines.addElement("");
            return;
        }
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && face.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end >= text.length()) {
                lines.addElement(text.substring(start));
                return;
            }
            if (lastSpace > start) {
                lines.addElement(text.substring(start, lastSpace));
                start = lastSpace + 1;
            } else {
                // One word wider than the line: cut it, keeping at least one character per line.
                if (end == start) {
                    end = start + 1;
                }
                lines.addElement(text.substring(start, end));
                start = end;
            }
        }
    }

    /** Splits text at every occurrence of the separator; "a;b;" gives "a", "b", "". */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
