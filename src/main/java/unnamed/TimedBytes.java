/*
 * Pairs a byte array with a long timestamp, both set by callers.
 */
package unnamed;

public final class TimedBytes {
    public byte[] data;
    public long timestamp;
}
