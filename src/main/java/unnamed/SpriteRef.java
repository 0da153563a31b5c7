package unnamed;

/**
 * One sprite sheet of the ItemLoader: the id it is known by, its picture (null until it has
 * loaded) and when it was last asked for, so unused sheets can be dropped.
 */
public final class SpriteRef {
    public final int id;
    /** The sheet; null until loaded. */
    public Bitmap image;
    /** Game time (ms) of the last request. */
    public long lastUsed;

    public SpriteRef(int id) {
        this.id = id;
    }
}
