package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A unit's animation set: for each pose (0 stand, 1 unused, 2 move, 3 attack) and facing (0 down,
 * 1 up) a list of frames cut from the unit's sheet, plus the vertical offset the unit is drawn at
 * (offsetY of -5 or less marks a flying unit).
 *
 * Data, all big-endian shorts: offsetY, then for pose 0..3 and, inside, facing 0..1: a frame count
 * followed by x, y, w, h of each frame on the sheet.
 */
public final class Animation {

    public static final int POSES = 4;
    public static final int FACINGS = 2;

    /** The frames of one pose and facing. */
    public static final class Pose {
        public FrameInfo[] image;
    }

    public int offsetY;
    private final Pose[][] poses = new Pose[POSES][FACINGS];

    public Animation(byte[] data) throws java.io.IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        offsetY = in.readShort();
        for (int p = 0; p < POSES; p++) {
            for (int f = 0; f < FACINGS; f++) {
                Pose pose = new Pose();
                pose.image = new FrameInfo[in.readShort()];
                for (int i = 0; i < pose.image.length; i++) {
                    FrameInfo frame = new FrameInfo();
                    frame.srcX = in.readShort();
                    frame.srcY = in.readShort();
                    frame.srcWidth = in.readShort();
                    frame.srcHeight = in.readShort();
                    pose.image[i] = frame;
                }
                poses[p][f] = pose;
            }
        }
    }

    /**
     * The frames of pose facing that way; a pose without frames falls back to standing.
     */
    public final Pose frames(int pose, int facing) {
        Pose p = poses[pose % POSES][facing % FACINGS];
        if (p.image.length == 0 && pose != 0) {
            return poses[0][facing % FACINGS];
        }
        return p;
    }

    /**
     * Frame i of the pose, wrapped to its length; null when the pose has no frames at all.
     */
    public final FrameInfo frame(int i, int pose, int facing) {
        FrameInfo[] image = frames(pose, facing).image;
        if (image.length == 0) {
            return null;
        }
        return image[(i % image.length + image.length) % image.length];
    }

    /**
     * Draws the frame from sheet with its bottom centre at (x, y + offsetY).
     */
    public final void draw(Graphics g, FrameInfo frame, int x, int y, int transform, Bitmap sheet) {
        if (frame == null) {
            return;
        }
        g.drawRegion(sheet, frame.srcX, frame.srcY, frame.srcWidth, frame.srcHeight, transform, x, y + offsetY,
                javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.HCENTER);
    }
}
