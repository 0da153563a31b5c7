package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A character image kept as raw ARGB pixels, written to a record by SaveWorker.
 */
public final class ImageData {
    public int width;
    public int height;
    public int[] pixels;

    /**
     * Width and height as shorts, then width * height ARGB ints, row by row.
     */
    public final ByteArrayOutputStream encode() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(os);
        ds.writeShort(width);
        ds.writeShort(height);
        for (int i = 0; i < width * height; i++) {
            ds.writeInt(pixels[i]);
        }
        ds.close();
        return os;
    }
}
