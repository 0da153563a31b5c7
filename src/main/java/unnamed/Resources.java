package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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

    /**
     * The lines of the text resource at path, trimmed, leaving out empty lines and comment lines
     * (starting with '#'); null when there is no such resource.
     */
    public static String[] readLines(String path) throws java.io.IOException {
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = in.read()) >= 0) {
            text.append((char) c);
        }
        in.close();
        String[] all = FontLib.split(text.toString(), "\n");
        Vector lines = new Vector();
        for (int i = 0; i < all.length; i++) {
            String line = all[i].trim();
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The first count numbers of a line of numbers parted by spaces; missing ones are 0. */
    public static int[] numbers(String line, int count) {
        String[] parts = FontLib.split(line, " ");
        int[] values = new int[count];
        int n = 0;
        for (int j = 0; j < parts.length && n < count; j++) {
            if (parts[j].length() > 0) {
                values[n++] = Integer.parseInt(parts[j]);
            }
        }
        return values;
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
