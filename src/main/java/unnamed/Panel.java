package unnamed;

/**
 * A flat area of the map: a sign board with a caption (Config.panels) or the backdrop behind the
 * whole map (Game.backdrop). It is filled with its colour, then tiled with its image, which
 * scrolls sideways by speed pixels per update (drifting clouds, flowing water).
 */
public final class Panel {

    public int x;
    public int y;
    public int width;
    public int height;
    /** Fill colour, or -1 for none. */
    public int color;
    public Bitmap image;
    public String text;
    public int speed;
    private int offset;

    public Panel(int x, int y, int width, int height, int color, Bitmap image, String text) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.color = color;
        this.image = image;
        this.text = text;
    }

    public final void update() {
        if (image != null && image.image != null && speed != 0) {
            int w = image.getWidth();
            offset = ((offset + speed) % w + w) % w;
        }
    }

    public final void draw(Graphics g) {
        if (color >= 0) {
            g.setColor(color);
            g.fillRect(x, y, width, height);
        }
        if (image != null && image.image != null) {
            int w = image.getWidth();
            int h = image.getHeight();
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(x, y, width, height);
            for (int ty = y; ty < y + height; ty += h) {
                for (int tx = x - offset; tx < x + width; tx += w) {
                    g.drawImage(image, tx, ty, 20);
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
        if (text != null) {
            g.setColor(0xFFFFFF);
            g.drawString(text, x + width / 2, y + 2, 17);
        }
    }
}
