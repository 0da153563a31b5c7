package unnamed;

/**
 * A map sprite: a strip of frames drawn at its position, kept in Config.sprites in ascending
 * baseY and merged with the units by depth. State 1 sprites are advanced every update.
 * SpecialEffect draws its own animation over this base.
 */
public class Sprite {

    /** The "never used" time stamp of a skill slot. */
    public static final long empty = 0L;

    public int mode;
    public short animId;
    public short effectId;
    public int posX;
    public int posY;
    public int drawOffsetX;
    public int drawOffsetY;
    public int width;
    public int height;
    public short altitude;
    /** The depth at which units pass in front (map pixels). */
    public int baseY;
    /** 1 animates; 0 stands still. */
    public int state;

    /** Frames stacked vertically, each width x height. */
    public Bitmap image;
    public int frame;
    public int frameCount = 1;

    public void paint(Graphics g) {
        if (image != null && image.image != null) {
            g.drawRegion(image, 0, frame * height, width, height, 0,
                    posX + drawOffsetX, posY + drawOffsetY - altitude, 0);
        }
    }

    public void advanceFrame() {
        if (frameCount > 0) {
            frame = (frame + 1) % frameCount;
        }
    }

    /**
     * True when the sprite's box overlaps the camera's view.
     */
    public boolean isVisible() {
        ScrollCamera c = BaseScreen.camera;
        int left = posX + drawOffsetX;
        int top = posY + drawOffsetY - altitude;
        return left + width >= c.x && left <= c.x + Game.screenWidth
                && top + height >= c.y && top <= c.y + Game.screenHeight;
    }
}
