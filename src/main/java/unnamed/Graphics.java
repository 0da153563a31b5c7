package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The game's drawing surface: wraps the lcdui Graphics of the frame being painted, keeps MIDP's
 * drawing calls, draws {@link Bitmap}s, and adds the shaded boxes the screens use.
 */
public final class Graphics {
    /** The lcdui Graphics every call draws on. */
    public javax.microedition.lcdui.Graphics g;

    /** One row of ARGB pixels, reused by the translucent fills. */
    private int[] shadeRow = new int[0];

    public Graphics(javax.microedition.lcdui.Graphics g) {
        this.g = g;
    }

    /** Colours are ARGB constants; the alpha byte is ignored, as MIDP paints opaque. */
    public final void setColor(int rgb) {
        g.setColor(rgb & 0xFFFFFF);
    }

    public final void setColor(int red, int green, int blue) {
        g.setColor(red, green, blue);
    }

    public final void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    /** A filled ellipse inside the box; MIDP has only arcs, so this is a full 360 degree arc. */
    public final void fillOval(int x, int y, int width, int height) {
        g.fillArc(x, y, width, height, 0, 360);
    }

    public final void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public final void clipRect(int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public final int getClipX() {
        return g.getClipX();
    }

    public final int getClipY() {
        return g.getClipY();
    }

    public final int getClipWidth() {
        return g.getClipWidth();
    }

    public final int getClipHeight() {
        return g.getClipHeight();
    }

    public final void translate(int x, int y) {
        g.translate(x, y);
    }

    public final int getTranslateX() {
        return g.getTranslateX();
    }

    public final int getTranslateY() {
        return g.getTranslateY();
    }

    public final void drawString(String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the whole bitmap at the MIDP anchor. A bitmap whose image has not arrived yet (an
     * image the server still has to send) draws nothing.
     */
    public final void drawImage(Bitmap bitmap, int x, int y, int anchor) {
        if (bitmap == null || bitmap.image == null) {
            return;
        }
        g.drawImage(bitmap.image, x, y, anchor == 0 ? 20 : anchor);
    }

    /**
     * Draws a region of the bitmap with a MIDP Sprite transform. Nothing is drawn while the image
     * is missing, and a region reaching past the image edge is cut to the image.
     */
    public final void drawRegion(Bitmap bitmap, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        if (bitmap == null || bitmap.image == null) {
            return;
        }
        Image image = bitmap.image;
        if (srcX < 0 || srcY < 0 || srcX >= image.getWidth() || srcY >= image.getHeight()) {
            return;
        }
        if (srcX + width > image.getWidth()) {
            width = image.getWidth() - srcX;
        }
        if (srcY + height > image.getHeight()) {
            height = image.getHeight() - srcY;
        }
        if (width <= 0 || height <= 0) {
            return;
        }
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor == 0 ? 20 : anchor);
    }

    /**
     * Draws a whole sprite picture at the MIDP anchor (0 is top left; 17 top centre, 24 top right,
     * 40 bottom right). Sprites are drawn through the region call so a picture that is still
     * loading is skipped.
     */
    public final void drawSprite(Bitmap sprite, int x, int y, int anchor) {
        if (sprite == null || sprite.image == null) {
            return;
        }
        drawRegion(sprite, 0, 0, sprite.image.getWidth(), sprite.image.getHeight(), 0, x, y, anchor);
    }

    /** Darkens the box by half: the shade behind texts over the map, and the death screen. */
    public final void dim(int x, int y, int width, int height) {
        shade(x, y, width, height, 0x80000000);
    }

    /**
     * Covers the box with a blue tint that pulses with the frame number (one cycle every 16
     * frames), as over the whole map while the HUD is hidden.
     */
    public final void fillTinted(int x, int y, int width, int height, int frame) {
        shade(x, y, width, height, tint(frame));
    }

    /** The pulsing tint of {@link #fillTinted} over the box, with a solid border round it. */
    public final void drawTinted(int x, int y, int width, int height, int frame) {
        shade(x, y, width, height, tint(frame));
        int color = g.getColor();
        g.setColor(0x2080FF);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(color);
    }

    private static int tint(int frame) {
        int phase = frame & 15;
        if (phase > 8) {
            phase = 16 - phase;
        }
        // Alpha runs from 0x30 to 0x70 and back.
        return (0x30 + phase * 8) << 24 | 0x2060C0;
    }

    /** Blends one ARGB colour over the box, row by row, inside the current clip. */
    private void shade(int x, int y, int width, int height, int argb) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + width, clipX + g.getClipWidth());
        int bottom = Math.min(y + height, clipY + g.getClipHeight());
        int w = right - left;
        if (w <= 0 || bottom <= top) {
            return;
        }
        if (shadeRow.length < w) {
            shadeRow = new int[w];
        }
        for (int i = 0; i < w; i++) {
            shadeRow[i] = argb;
        }
        // MicroEmulator's drawRGB paints its pixels opaque, whatever their alpha (the dimmed
        // screen behind a hint came out black); an image made of them blends.
        Image shade = Image.createRGBImage(shadeRow, w, 1, true);
        for (int row = top; row < bottom; row++) {
            g.drawImage(shade, left, row, 0);
        }
    }
}
