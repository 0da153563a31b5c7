/*
 * Holds a cell's kind, layer and variant codes, plus a dirty flag that starts false.
 */
package unnamed;

public final class CellCode {
  byte kind;
  byte variant;
  byte layer;
  public static byte MODE_SOLID = 1; public static byte MODE_OPEN = 2;
  public boolean dirty;
  
  /**
   * Arguments come in kind, layer, variant order, which differs from the field order.
   */
  public CellCode(byte kind, byte layer, byte variant) {
    this.dirty = false;
    this.kind = kind;
    this.variant = variant;
    this.layer = layer;
  }
}
