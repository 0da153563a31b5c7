/*
 * Holds an array of Slot entries and nothing else.
 */
package unnamed;

public final class SlotHolder {
	public Slot[] entries;
}
