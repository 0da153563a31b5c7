/*
 * Draws a text and clock icon beside a countdown, and tick lowers that countdown by one whenever
 * at least 1000 units of Clock.now have passed; expired becomes true once it is zero or less.
 */
package unnamed;

public final class FloatingLabel {
    private short framesLeft;
    private String text;
    private long startTime;
    private long lastTickTime;
    public boolean expired;
    private int x;
    private int y;

    public FloatingLabel(final int framesLeft, final String text, final int x, final int y) {
        super();
        this.framesLeft = (short)framesLeft;
        this.text = text;
        this.x = x;
        this.y = y;
        this.startTime = Clock.now();
        this.lastTickTime = Clock.now();
    }

    public final void draw(final Graphics g) {
        g.drawImage(Draw.clockIcon, this.x, this.y + Game.iconSize / 2, 3);
        FontLib.font.drawString(g, String.valueOf(this.text) + " : " + Config.formatTime(this.framesLeft), this.x, this.y, 2);
    }

    public final void tick() {
        this.startTime = Clock.now();
        // lastTickTime restarts at now instead of moving on by 1000, so a tick 1300 after the last
        // one still removes one and the extra 300 is lost.
        if (this.startTime - this.lastTickTime >= 1000L) {
            this.lastTickTime = Clock.now();
            --this.framesLeft;
        }
        if (this.framesLeft <= 0) {
            this.expired = true;
        }
    }
}
