package unnamed;

/**
 * One row of a list menu: its label and what choosing it reports to its owner
 * (onButtonAction(id, value)).
 */
public final class MenuEntry {
    /** The row's text. */
    public String label;
    public int id;
    public int value;
    public Draw owner;

    public MenuEntry(String label, int id, int value, Draw owner) {
        this.label = label;
        this.id = id;
        this.value = value;
        this.owner = owner;
    }

    /** Chooses the row. */
    public final void press() {
        if (owner != null) {
            owner.onButtonAction(id, value);
        }
    }
}
