package unnamed;

/**
 * Which list of items each of the character tab's 24 slots opens (an item category). Slots 0-11
 * are the first page (equipment), 12-23 the second (outfit). -1: the weapon category of the
 * player's tier; -2: a slot that never opens a list. Category 14 opens the special item's view.
 */
public final class ItemTypes {
    public static final int[] typeIds = {
        -1, // 0 weapon (category 8 + tier; tier 2 uses 11, tier 3 uses 10)
        1,  // 1 helmet
        2,  // 2 armour
        3,  // 3 gloves
        4,  // 4 boots
        5,  // 5 belt
        6,  // 6 necklace
        7,  // 7 ring
        7,  // 8 second ring
        12, // 9 off hand
        13, // 10 cape
        14, // 11 companion (special view)
        15, // 12 outfit hat
        16, // 13 outfit clothes
        17, // 14 outfit weapon
        18, // 15 outfit back
        19, // 16 outfit face
        20, // 17 outfit aura
        -2, // 18 unused
        -2, // 19 unused
        -2, // 20 unused
        -2, // 21 unused
        -2, // 22 unused
        -2  // 23 unused
    };
}
