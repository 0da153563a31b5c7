/*
 * Holds one int in a public field that callers change in place.
 */
package unnamed;

public final class IntBox {
    public int value;

    public IntBox(final int value) {
        this.value = value;
    }
}
