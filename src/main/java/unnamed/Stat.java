package unnamed;

/**
 * One stat of a player or an item: its type (an index into Item's stat tables) and its value.
 * Ranged stats (a special item's stat) also carry the top of the range in maxValue.
 */
public final class Stat {
    /** Stat type, 0 to 40; indexes Item.labels, Item.statStyles and Item.statUnits. */
    public int type;
    public int value;
    /** Top of the range for a ranged stat; equal to value for a plain one. */
    public int maxValue;

    public Stat(int type, int value, int maxValue) {
        this.type = type;
        this.value = value;
        this.maxValue = maxValue;
    }
}
