package unnamed;

import java.util.Vector;

/**
 * The game's list: an ordered list of objects (buttons, units, effects, entries) kept in a
 * Vector. get past the end gives null instead of throwing.
 */
public final class PopupMenu {
    private final Vector items;

    public PopupMenu() {
        items = new Vector();
    }

    /** The byte is the initial room, in entries (0 for the Vector's default). */
    public PopupMenu(byte capacity) {
        items = capacity > 0 ? new Vector(capacity) : new Vector();
    }

    public final void add(Object item) {
        items.addElement(item);
    }

    /** The entry at index, or null when index is outside the list. */
    public final Object get(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.elementAt(index);
    }

    public final int size() {
        return items.size();
    }

    /** Removes the first occurrence of the object; true when it was in the list. */
    public final boolean remove(Object item) {
        return items.removeElement(item);
    }

    public final boolean contains(Object item) {
        return items.contains(item);
    }

    public final void removeAt(int index) {
        if (index >= 0 && index < items.size()) {
            items.removeElementAt(index);
        }
    }

    /**
     * Puts the object into slot index, taking over the idle entry kept there for reuse; an index
     * at or past the end appends.
     */
    public final void insert(Object item, int index) {
        if (index >= 0 && index < items.size()) {
            items.setElementAt(item, index);
        } else {
            items.addElement(item);
        }
    }

    /** Replaces the entry at index (used when the list is sorted in place). */
    public final void set(int index, Object item) {
        items.setElementAt(item, index);
    }

    public final void clear() {
        items.removeAllElements();
    }
}
