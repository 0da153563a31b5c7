package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * The game's picture: an lcdui Image that may arrive later. A Bitmap handed out before its image
 * is loaded keeps {@code image} null and draws nothing until the image is set in place.
 */
public final class Bitmap {
    /** The picture; null while it is still being loaded or requested. */
    public Image image;

    public Bitmap() {
    }

    public Bitmap(Image image) {
        this.image = image;
    }

    /**
     * Loads a picture from the game's resources (a path such as "/interface/rebuild.img").
     * Returns null when the resource is missing or cannot be read as an image.
     */
    public static Bitmap load(String path) {
        InputStream in = null;
        try {
            in = Bitmap.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            return new Bitmap(Image.createImage(in));
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /** Decodes PNG bytes (as the server sends pictures). Null bytes or bad data give null. */
    public static Bitmap decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return new Bitmap(Image.createImage(data, 0, data.length));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public final int getWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public final int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    /** Width of an image, 0 for one not loaded yet. */
    public static int width(Image image) {
        return image == null ? 0 : image.getWidth();
    }

    /** Height of an image, 0 for one not loaded yet. */
    public static int height(Image image) {
        return image == null ? 0 : image.getHeight();
    }
}
