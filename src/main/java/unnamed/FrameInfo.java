package unnamed;

/**
 * One module of an effect sheet: the rectangle cut from the sheet.
 */
public final class FrameInfo {
    public int srcX;
    public int srcY;
    public int srcWidth;
    public int srcHeight;
}
