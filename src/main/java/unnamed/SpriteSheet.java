package unnamed;

/**
 * Small frame images of the interface. frames[0] holds the four 3x3 corner pieces of a speech
 * bubble stacked in a 3x12 strip (top-left, top-right, bottom-right, bottom-left).
 */
public final class SpriteSheet {
    public static Bitmap[] frames = { Bitmap.load("/ui/corners.png") };
}
