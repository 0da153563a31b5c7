package unnamed;

/**
 * The text styles of over-head labels, by the style number units carry.
 */
public final class TextStyle {

    /**
     * The style for a label style number: 0 plain, 1 title (named units), 2 small, 3 warning
     * (hostile units), 4 highlight (friends). Other numbers give the plain style.
     */
    public static FontLib get(int style) {
        switch (style) {
            case 1:
                return FontLib.title;
            case 2:
                return FontLib.small;
            case 3:
                return FontLib.warnFont;
            case 4:
                return FontLib.highlightFont;
            default:
                return FontLib.font;
        }
    }
}
