/*
 * Writes queued records in the background: each start call runs run on a new thread, which drains
 * pendingImages, writes a version record if any images were written, then writes one entry of
 * pendingSaves and loops back, so images queued meanwhile go before the next save. It stops once
 * the images are drained and no save is left.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class SaveWorker implements Runnable {
    public static PopupMenu pendingSaves;
    private static PopupMenu pendingImages;

    public final void run() {
        // One worker drains the queues at a time; a worker started meanwhile finds them empty.
        synchronized (SaveWorker.class) {
            while (true) {
                boolean needTextRvs = false;
                while (SaveWorker.pendingImages.size() > 0) {
                    needTextRvs = true;
                    final ImageData imgData = (ImageData) SaveWorker.pendingImages.get(0);
                    try {
                        // Every image is written under the same record name, and a failed write is
                        // ignored before the entry is removed.
                        MathUtil.writeRecord(new StringBuffer("img_data_char_0").append("_0").toString(), imgData.encode().toByteArray());
                    }
                    catch (Exception e) {}
                    SaveWorker.pendingImages.removeAt(0);
                }
                if (needTextRvs) {
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    final DataOutputStream ds = new DataOutputStream(os);
                    try {
                        ds.writeShort(Game.saveVersion);
                        // DataOutputStream passes each write straight to the
                        // ByteArrayOutputStream, so toByteArray already holds the two bytes of
                        // saveVersion before close.
                        MathUtil.writeRecord("isIndexPart", os.toByteArray());
                        ds.close();
                    }
                    catch (Exception e) {}
                }
                // The loop ends only here, after the image pass, so a run with no saves still
                // writes the queued images.
                if (SaveWorker.pendingSaves.size() <= 0) {
                    break;
                }
                try {
                    final ItemRecord item;
                    MathUtil.writeRecord((item = (ItemRecord) SaveWorker.pendingSaves.get(0)).name, item.data);
                }
                catch (Exception e) {}
                // The save is removed even if the write failed, as an image is, so the saves behind
                // it still run.
                SaveWorker.pendingSaves.removeAt(0);
            }
        }
    }

    public final void start() {
        new Thread(this).start();
    }

    static {
        SaveWorker.pendingSaves = new PopupMenu((byte) 0);
        SaveWorker.pendingImages = new PopupMenu((byte) 0);
    }
}
