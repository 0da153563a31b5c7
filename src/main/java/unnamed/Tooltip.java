package unnamed;

/**
 * A special item (type 9, or one in the special slot): a companion with a level, a running cost,
 * a remaining time, a stat range, power, a row of values and extra effects, shown in full by
 * PopupScreen's entry view.
 */
public class Tooltip extends Item {
    /** Running cost in tenths of a percent (125 is 12.5%). */
    public int cost;
    /** Time left, in hours. */
    public int hours;
    /** Its main stat: type, value and the top of its range. */
    public Stat stat = new Stat(0, 0, 0);
    public int power;
    public int maxPower;
    /** One value per Assets.valueNames entry, each out of maxLevel. */
    public int[] values = new int[Assets.valueNames.length];
    public int maxLevel;
    /** Extra effects; those of type above 6 get a line of their own. */
    public Stat[] effects = new Stat[0];

    /**
     * Draws the icon centred on (x, y), with the slot frame behind it in style 1, and the power
     * gauge under it, size pixels wide.
     */
    public final void draw(Graphics g, int x, int y, int size, int style) {
        draw(g, x, y, size, style, 0);
        if (maxPower > 0) {
            int left = x - size / 2;
            int top = y + size / 2 + 1;
            int filled = power * size / maxPower;
            if (filled > size) {
                filled = size;
            }
            g.setColor(0x303030);
            g.fillRect(left, top, size, 2);
            g.setColor(0x40C040);
            g.fillRect(left, top, filled, 2);
        }
    }
}
