package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Images loaded from the jar by path, kept while used. Entries unused for a minute are dropped by
 * cleanup(); release() drops all when the world screen is left.
 */
public final class Resources {

    private static Hashtable images = new Hashtable();
    private static Hashtable lastUsed = new Hashtable();

    /**
     * The image at the resource path, or null when there is none.
     */
    public static Bitmap get(String path) {
        Bitmap image = (Bitmap) images.get(path);
        if (image == null) {
            image = Bitmap.load(path);
            if (image == null) {
                return null;
            }
            images.put(path, image);
        }
        lastUsed.put(path, new Long(Game.currentTime));
        return image;
    }

    public static void cleanup() {
        for (Enumeration e = lastUsed.keys(); e.hasMoreElements();) {
            String path = (String) e.nextElement();
            if ((Game.currentTime - ((Long) lastUsed.get(path)).longValue()) / 1000L > 60L) {
                images.remove(path);
                lastUsed.remove(path);
            }
        }
    }

    public static void release() {
        images.clear();
        lastUsed.clear();
    }
}
