package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * An effect animation: modules cut from the effect's sheet, frames made of parts (a module at an
 * offset) and the frame sequence played one step per tick. The data is all big-endian shorts:
 * module count, then id, x, y, w, h per module; frame count, then per frame a part count and
 * moduleId, x, y per part; sequence length, then one frame index per step.
 */
public final class AnimationData {

    /** Built animations by effect id (decimal text). */
    public static Cache cache = new Cache();

    /** Module id (decimal text) to its rectangle. */
    public Cache modules = new Cache();
    public Frame[] frames = new Frame[0];
    public int[] frameSequence = new int[0];

    /** One frame: the parts drawn together. */
    public static final class Frame {
        public Part[] parts;
    }

    /** One part: a module drawn at an offset from the effect's position. */
    public static final class Part {
        public int moduleId;
        public int x;
        public int y;
    }

    /**
     * With null data the animation looks for its own: the record "data_eff<id>" (a short length,
     * then the data) and then the resource /eff/a<id>.bin. Without any it has no frames.
     */
    public AnimationData(int id, byte[] data) {
        if (data == null) {
            data = findData(id);
        }
        if (data != null) {
            try {
                parse(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (Exception e) {
                frames = new Frame[0];
                frameSequence = new int[0];
            }
        }
    }

    private static byte[] findData(int id) {
        try {
            byte[] record = MathUtil.read("data_eff" + id);
            if (record != null && record.length > 2) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                byte[] data = new byte[in.readShort()];
                in.read(data);
                return data;
            }
        } catch (Exception e) {
        }
        InputStream in = AnimationData.class.getResourceAsStream("/eff/a" + id + ".bin");
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private void parse(DataInputStream in) throws java.io.IOException {
        int moduleCount = in.readShort();
        for (int i = 0; i < moduleCount; i++) {
            int id = in.readShort();
            FrameInfo info = new FrameInfo();
            info.srcX = in.readShort();
            info.srcY = in.readShort();
            info.srcWidth = in.readShort();
            info.srcHeight = in.readShort();
            modules.put(String.valueOf(id), info);
        }
        int frameCount = in.readShort();
        frames = new Frame[frameCount];
        for (int i = 0; i < frameCount; i++) {
            Frame frame = new Frame();
            frame.parts = new Part[in.readShort()];
            for (int j = 0; j < frame.parts.length; j++) {
                Part part = new Part();
                part.moduleId = in.readShort();
                part.x = in.readShort();
                part.y = in.readShort();
                frame.parts[j] = part;
            }
            frames[i] = frame;
        }
        frameSequence = new int[in.readShort()];
        for (int i = 0; i < frameSequence.length; i++) {
            frameSequence[i] = in.readShort();
        }
    }
}
