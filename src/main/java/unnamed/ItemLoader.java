package unnamed;

import java.io.ByteArrayOutputStream;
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

    /**
     * Writes the table as a record in the background (SaveWorker): the entry count, then each
     * key and its value (an int, a byte array or a text).
     */
    public static void save(Cache table) {
        if (table == null) {
            return;
        }
        int index = -1;
        for (int i = 0; i < savedTables.size(); i++) {
            if (savedTables.get(i) == table) {
                index = i;
            }
        }
        if (index < 0) {
            index = savedTables.size();
            savedTables.add(table);
        }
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
