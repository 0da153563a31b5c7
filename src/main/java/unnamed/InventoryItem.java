package unnamed;

/**
 * An entry of the server's list of usable items (GameScreen.setItems): the item and how many the
 * player holds; its menu label shows the count.
 */
public final class InventoryItem extends Item {
    public InventoryItem(int id, String name, int count) {
        this.id = id;
        this.count = count;
        this.name = count > 1 ? name + " x" + count : name;
    }
}
