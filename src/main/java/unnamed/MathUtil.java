package unnamed;

import java.util.Hashtable;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Integer maths (angles in whole degrees, sines scaled by 1024), random numbers, depth sorting,
 * and the record-store reads and writes of the game's saves.
 */
public final class MathUtil {
    private static final Random RANDOM = new Random();
    /** Records read or written since the last cleanup, by store name (byte[]). */
    private static final Hashtable records = new Hashtable();

    /** sin of 0..90 degrees, times 1024. */
    private static final short[] SINE = new short[91];

    static {
        for (int d = 0; d <= 90; d++) {
            SINE[d] = (short) Math.floor(Math.sin(Math.toRadians(d)) * 1024 + 0.5);
        }
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** 0 to n - 1; 0 when n is not positive. */
    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return (RANDOM.nextInt() >>> 1) % n;
    }

    /** low to high, both included. */
    public static int randomRange(int low, int high) {
        if (high < low) {
            int t = low;
            low = high;
            high = t;
        }
        return low + random(high - low + 1);
    }

    /** -n to n, both included: a shake or a spread around 0. */
    public static int jitter(int n) {
        return randomRange(-n, n);
    }

    /** The angle in 0..359. */
    public static int normalize(int angle) {
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }

    /** sin(angle degrees) times 1024. */
    public static int sin(int angle) {
        angle = normalize(angle);
        if (angle <= 90) {
            return SINE[angle];
        }
        if (angle <= 180) {
            return SINE[180 - angle];
        }
        if (angle <= 270) {
            return -SINE[angle - 180];
        }
        return -SINE[360 - angle];
    }

    /** cos(angle degrees) times 1024. */
    public static int cos(int angle) {
        return sin(angle + 90);
    }

    /**
     * The direction of the vector (x, y) in degrees 0..359, the angle whose cos goes with x and
     * sin with y (so cos/sin of the result step along the vector). (0, 0) gives 0.
     */
    public static int atan2(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        return normalize((int) Math.floor(Math.toDegrees(Math.atan2(y, x)) + 0.5));
    }

    /** Grid distance: steps along x plus steps along y. */
    public static int distance(int x1, int y1, int x2, int y2) {
        return abs(x1 - x2) + abs(y1 - y2);
    }

    /**
     * Sorts a list of units by their depth key (ascending), back to front, so nearer units are
     * drawn over farther ones. Insertion sort: the list is nearly sorted from the frame before.
     */
    public static void sortByDepth(PopupMenu units) {
        for (int i = 1; i < units.size(); i++) {
            Npc unit = (Npc) units.get(i);
            int j = i - 1;
            while (j >= 0 && ((Npc) units.get(j)).depth > unit.depth) {
                units.set(j + 1, units.get(j));
                j--;
            }
            units.set(j + 1, unit);
        }
    }

    /** Reads the first record of the named record store; null when there is none. */
    public static byte[] read(String name) {
        byte[] cached = (byte[]) records.get(name);
        if (cached != null) {
            return cached;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            byte[] data = store.getRecord(1);
            if (data != null) {
                records.put(name, data);
            }
            return data;
        } catch (RecordStoreException e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** Writes data as the one record of the named store, creating it or replacing the record. */
    public static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            records.put(name, data);
        } catch (RecordStoreException e) {
            // A full or broken store loses this save; the game goes on with what it has in memory.
        } finally {
            closeStore(store);
        }
    }

    /** Removes the named record store (and what was kept of it); a missing store is left so. */
    public static void delete(String name) {
        records.remove(name);
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            // no such store: nothing to remove
        }
    }

    /** Writes a numbered save record (1 the tutorial progress, 2 its state), store "save_key". */
    public static void store(byte key, byte[] data) {
        writeRecord("save_" + key, data);
    }

    /** Forgets the records kept from earlier reads and writes (the periodic clean-up). */
    public static void cleanup() {
        records.clear();
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                // already closed
            }
        }
    }

    /** Square root (the rebuild animation's distances). */
    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
