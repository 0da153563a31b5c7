package unnamed;

/**
 * How the menus are dressed: style 0 draws the background picture (Draw.background), style 1
 * paints a framed border, for when the picture is missing.
 */
public final class DialogSkin {
    /** 0 the background picture, 1 the painted frame. */
    public static int style = 1;

    /** Chooses the style by whether the background picture could be loaded. */
    public static void choose() {
        style = Draw.background != null ? 0 : 1;
    }

    /** Paints the style-1 dressing: a double border round the screen and a title band. */
    public static void paintStyle(Graphics g) {
        int w = Game.screenWidth;
        int h = Game.screenHeight;
        g.setColor(Draw.colors[4]);
        g.drawRect(1, 1, w - 3, h - 3);
        g.setColor(Draw.colors[3]);
        g.drawRect(3, 3, w - 7, h - 7);
        g.setColor(Draw.colors[1]);
        g.fillRect(4, 4, w - 8, Game.margin);
        if (Screens.current != null) {
            FontLib.title.drawString(g, Screens.current, w / 2, 4 + (Game.margin - FontLib.title.height()) / 2, 2);
        }
    }
}
