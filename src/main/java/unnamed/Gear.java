package unnamed;

/**
 * A piece of equipment the player wears: the stat bonuses it adds. The character tab sums the
 * bonuses of one stat type over all worn pieces (Hero.equipment).
 */
public final class Gear {
    /** Bonuses this piece gives, one Stat per stat type. */
    public Stat[] bonuses;

    public Gear(Stat[] bonuses) {
        this.bonuses = bonuses;
    }
}
