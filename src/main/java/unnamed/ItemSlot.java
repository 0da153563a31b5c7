/*
 * Records an item id in a numbered slot, with an optional owning ModelIndex and a pixel position
 * set after construction. Its two linked arrays start empty rather than null.
 */
package unnamed;

public final class ItemSlot {
  public short itemId;
  
  public byte slot;
  public int pixelX;
  public int pixelY;
  public int[] linkedIds;
  public int[] linkedSlots;
  
  public final void setPixelPosition(int pixelX, int pixelY) {
    this.pixelX = pixelX;
    this.pixelY = pixelY;
  }
  
  public ModelIndex owner;
  public ItemSlot(short itemId, byte slot) {
    this.linkedIds = new int[0];
    this.linkedSlots = new int[0];
    this.itemId = itemId;
    this.slot = slot;
  }
  
  public ItemSlot(short itemId, byte slot, ModelIndex owner) {
    this.linkedIds = new int[0];
    this.linkedSlots = new int[0];
    this.itemId = itemId;
    this.slot = slot;
    this.owner = owner;
  }
}
