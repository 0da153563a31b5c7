package unnamed;

import com.silverknight.TemMidlet;
import javax.microedition.lcdui.Display;

/**
 * The game canvas on the display: its title, and bringing it back after another displayable
 * (a text editor, a form) was shown.
 */
public final class Screens {
    /** Title of what is shown now. */
    public static String current;
    /** Whether the canvas shows its title bar (false: full screen). */
    private static boolean titled;

    /** Shows the canvas under this title, with the title bar when withTitle, else full screen. */
    public static void show(String title, boolean withTitle) {
        current = title;
        titled = withTitle;
        refresh();
    }

    /**
     * Makes the game canvas the current displayable again (full screen unless a title bar was
     * asked for), drops input that came meanwhile and repaints.
     */
    public static void refresh() {
        if (TemMidlet.canvas == null) {
            return;
        }
        TemMidlet.canvas.setTitle(current);
        TemMidlet.canvas.setFullScreenMode(!titled);
        if (TemMidlet.instance != null) {
            Display display = Display.getDisplay(TemMidlet.instance);
            if (display.getCurrent() != TemMidlet.canvas) {
                display.setCurrent(TemMidlet.canvas);
            }
        }
        Game.resetInput();
        TemMidlet.canvas.repaint();
    }
}
