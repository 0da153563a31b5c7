package unnamed;

/**
 * One character slot of SlotHolder's array. Nothing in the game reads a slot's contents yet; the
 * character tab keys its slots by index in Item.registry instead.
 */
public final class Slot {
}
