package unnamed;

/**
 * A picture placed on the map (a tree crown, a roof, a bridge), drawn behind the units or in
 * front of them. Its image is a vertical strip of frames of frameHeight pixels, stepped one frame
 * every four updates.
 */
public final class Layer {

    /** The current map's layers. */
    public static PopupMenu layers = new PopupMenu();

    public int x;
    public int y;
    public Bitmap image;
    public int frameHeight;
    public boolean front;
    private int frame;
    private int ticks;

    public Layer(Bitmap image, int x, int y, int frameHeight, boolean front) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.frameHeight = frameHeight;
        this.front = front;
    }

    public final void update() {
        if (image == null || image.image == null || frameHeight <= 0) {
            return;
        }
        int count = Math.max(1, image.getHeight() / frameHeight);
        if (++ticks % 4 == 0) {
            frame = (frame + 1) % count;
        }
    }

    public final void drawBack(Graphics g) {
        if (!front) {
            paint(g);
        }
    }

    public final void drawFront(Graphics g) {
        if (front) {
            paint(g);
        }
    }

    private void paint(Graphics g) {
        if (image == null || image.image == null) {
            return;
        }
        int h = frameHeight > 0 ? frameHeight : image.getHeight();
        g.drawRegion(image, 0, frame * h, image.getWidth(), h, 0, x, y, 20);
    }
}
