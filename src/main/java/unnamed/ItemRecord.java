package unnamed;

/**
 * One record waiting in SaveWorker's queue: the record store name and the bytes to write there.
 */
public final class ItemRecord {
    public String name;
    public byte[] data;

    public ItemRecord(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}
