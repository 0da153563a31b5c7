package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Loads sprite sheets (units, NPC portraits, item icons) by id from the resources and keeps
 * them in the SpriteStore, and saves the game's small tables as records through SaveWorker.
 */
public final class ItemLoader {
    /** Sheets with an id up to this are one column of frames; above it a 2 x 3 grid. */
    private static final int LAST_STRIP_ID = 92;
    /** The tables saved so far; a table's index names its record. */
    private static final PopupMenu savedTables = new PopupMenu();

    /**
     * The sheet with this id: "/spr/<id>.png", or the plain placeholder of its layout when the
     * game has no such picture. Never null; its image is null while nothing could be loaded.
     */
    public static SpriteRef load(short id) {
        SpriteRef ref = SpriteStore.get(id);
        if (ref == null) {
            ref = new SpriteRef(id);
            SpriteStore.put(ref);
        }
        if (ref.image == null) {
            ref.image = Bitmap.load("/spr/" + id + ".png");
            if (ref.image == null) {
                ref.image = Bitmap.load(id > LAST_STRIP_ID ? "/spr/grid.png" : "/spr/strip.png");
            }
        }
        ref.lastUsed = Game.currentTime;
        return ref;
    }

    /** The table's place among the saved tables (it names the record), given one if new. */
    private static int indexOf(Cache table) {
        for (int i = 0; i < savedTables.size(); i++) {
            if (savedTables.get(i) == table) {
                return i;
            }
        }
        savedTables.add(table);
        return savedTables.size() - 1;
    }

    /**
     * Reads back what save wrote for the table at the same place, as the game starts: the tables
     * are restored in the order they are saved in, so each finds its own record.
     */
    public static void restore(Cache table) {
        byte[] data = MathUtil.read("table_" + indexOf(table));
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                byte kind = in.readByte();
                if (kind == 'I') {
                    table.put(key, new Integer(in.readInt()));
                } else if (kind == 'B') {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    table.put(key, bytes);
                } else {
                    table.put(key, in.readUTF());
                }
            }
        } catch (IOException e) {
            // A cut record keeps what was read before the cut.
        }
    }

    /**
     * Writes the table as a record in the background (SaveWorker): the entry count, then each
     * key and its value (an int, a byte array or a text).
     */
    public static void save(Cache table) {
        if (table == null) {
            return;
        }
        int index = indexOf(table);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(table.map.size());
            Enumeration keys = table.map.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value = table.map.get(key);
                out.writeUTF(key.toString());
                if (value instanceof Integer) {
                    out.writeByte('I');
                    out.writeInt(((Integer) value).intValue());
                } else if (value instanceof byte[]) {
                    out.writeByte('B');
                    out.writeInt(((byte[]) value).length);
                    out.write((byte[]) value);
                } else {
                    out.writeByte('S');
                    out.writeUTF(String.valueOf(value));
                }
            }
            out.close();
            SaveWorker.pendingSaves.add(new ItemRecord("table_" + index, bytes.toByteArray()));
            new SaveWorker().start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
