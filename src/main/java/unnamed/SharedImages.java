package unnamed;

/**
 * World images shared by the map drawing: the ground under the tiles, the layer over them, unit
 * shadows and the selection highlight. GameScreen.releaseStatic drops them.
 */
public final class SharedImages {
    public static Bitmap background;
    public static Bitmap foreground;
    public static Bitmap shadow;
    public static Bitmap highlight;
}
