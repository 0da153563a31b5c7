package unnamed;


/**
 * Eight headings for sprites drawn from one upward-pointing frame: toDirection maps an angle to
 * the nearest heading and transforms holds the lcdui transform that turns the frame that way.
 * Angles run counter-clockwise as on paper: 0 degrees is right and 90 degrees is up the screen
 * (HomingMissile passes atan2(dx, -dy) for that reason).
 */
public final class Directions {

    /**
     * Transforms for the headings 0..7 (right, up-right, up, up-left, left, down-left, down,
     * down-right) of a frame drawn pointing up. The diagonals use the next quarter turn, since
     * lcdui has no 45 degree turn.
     */
    public static final int[] transforms = {
        javax.microedition.lcdui.game.Sprite.TRANS_ROT90,   // right
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,    // up-right
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,    // up
        javax.microedition.lcdui.game.Sprite.TRANS_ROT270,  // up-left
        javax.microedition.lcdui.game.Sprite.TRANS_ROT270,  // left
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180,  // down-left
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180,  // down
        javax.microedition.lcdui.game.Sprite.TRANS_ROT90    // down-right
    };

    /**
     * The heading 0..7 nearest to the angle (any number of degrees).
     */
    public static int toDirection(int angle) {
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        return ((angle + 22) / 45) % 8;
    }
}
