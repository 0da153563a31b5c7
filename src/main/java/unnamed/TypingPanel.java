package unnamed;

/**
 * A page of text typed out a letter at a time (the story's typed pages): start() sets it up,
 * update() types on once a frame, paint() shows what has been typed so far.
 */
public final class TypingPanel {
    /** The text being typed; null while no typed page shows. */
    public String content;

    private String[] lines;
    private int left;
    private int top;
    private FontLib font;
    /** Letters typed so far, across all lines. */
    private int typed;
    /** Letters in all lines together. */
    private int total;

    /**
     * Starts typing text wrapped to width, its lines left-aligned at x and the block centred
     * vertically on y.
     */
    public final void start(String text, int x, int y, int width, FontLib font) {
        this.content = text;
        this.font = font;
        this.lines = font.wrap(text, width);
        this.left = x;
        this.top = y - lines.length * Game.lineHeight / 2;
        this.typed = 0;
        this.total = 0;
        for (int i = 0; i < lines.length; i++) {
            total += lines[i].length();
        }
    }

    /** True once every letter of the page shows. */
    public final boolean isCompleted() {
        return typed >= total;
    }

    /** Types the next letter; key 5 held types the rest of the page at once. */
    public final void update() {
        if (typed < total) {
            typed++;
            if (Game.keys[5]) {
                typed = total;
            }
        }
    }

    public final void paint(Graphics g) {
        if (content == null) {
            return;
        }
        int remaining = typed;
        for (int i = 0; i < lines.length && remaining > 0; i++) {
            String line = lines[i];
            if (remaining < line.length()) {
                line = line.substring(0, remaining);
            }
            font.drawString(g, line, left, top + i * Game.lineHeight, 0);
            remaining -= lines[i].length();
        }
    }
}
