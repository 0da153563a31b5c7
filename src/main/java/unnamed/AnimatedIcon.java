/*
 * Wraps a sprite-sheet Bitmap with a frame size and frame count, and draws one frame at a time
 * through Graphics.drawRegion. Instances come from a vertical strip, from an id whose size comes
 * from a Tables row and whose image comes from EffectCache, or from forId. forId keeps one
 * instance per id in a static cache and lays frames out on a 3-column, 5-row grid of 15 frames.
 * drawFrame reads that grid; drawFrameAt and drawAt read a vertical strip and, while the sprite is
 * null, only try to load it and draw nothing on that call. drawClampedTop and drawClampedEnd query
 * EffectCache on every call and clamp the frame rather than skipping it.
 */
package unnamed;

/**
 * Draws the frames of an icon animation from a sprite sheet.
 */
public final class AnimatedIcon {

    public int width;
    public int height;
    public int count;
    public Bitmap sprite;
    private int id = -1;
    private int perRow;
    /**
     * Shared by every forId call, keyed by String.valueOf(id); nothing shown here removes entries,
     * so an id keeps the same instance.
     */
    private static Cache cache = new Cache();

    public AnimatedIcon(Bitmap strip, int frameW, int frameH) {
        if (strip != null) {
            sprite = strip;
            width = frameW;
            height = frameH;
            // Frames are stacked vertically, so any leftover pixel rows are dropped; a 96-pixel
            // strip with frameH 16 gives 6 frames.
            count = Bitmap.height(strip.image) / frameH;
        }
    }

    public final int getCount() {
        return count;
    }

    public AnimatedIcon(int id) {
        this.id = id;
        Bitmap sprite;
        if ((sprite = EffectCache.get(id)) != null) {
            this.sprite = sprite;
        }
        // A Tables row holds width, height and frame count at indexes 0, 1 and 2; the sprite may
        // still be null here and is fetched later by the draw methods.
        width = Tables.table[id][0];
        height = Tables.table[id][1];
        count = Tables.table[id][2];
    }

    public static AnimatedIcon forId(short id) {
        AnimatedIcon icon;
        if ((icon = (AnimatedIcon) cache.get(String.valueOf(id))) == null) {
            // The new instance is cached even when its image failed to load, so later calls reach
            // the retry branch below instead of constructing again.
            icon = new AnimatedIcon(id, 3, 5, 0);
            cache.put(String.valueOf(id), icon);
        } else if (icon.sprite == null) {
            SpriteRef spriteRef;
            if ((spriteRef = ItemLoader.load(id)) != null) {
                if (spriteRef.image != null) {
                    icon.sprite = spriteRef.image;
                    icon.perRow = 5;
                    // Grid cells are the image width over 3 and height over 5; a 96x160 image
                    // gives 32x32 frames.
                    icon.width = Bitmap.width(icon.sprite.image) / 3;
                    icon.height = Bitmap.height(icon.sprite.image) / 5;
                    if (icon.sprite != null || icon.sprite.image != null) {
                        icon.count = 15;
                    }
                }
            }
        } else {
            icon.perRow = 5;
            icon.width = Bitmap.width(icon.sprite.image) / 3;
            icon.height = Bitmap.height(icon.sprite.image) / 5;
            if (icon.sprite != null || icon.sprite.image != null) {
                icon.count = 15;
            }
        }
        return icon;
    }

    private AnimatedIcon(int id, int icons, int rows, int count) {
        this.id = id;
        // perRow is set before the load, so it is 5 even when nothing loads; count then stays 0
        // and drawFrame draws nothing.
        perRow = 5;
        SpriteRef spriteRef;
        if ((spriteRef = ItemLoader.load((short) id)) != null && spriteRef.image != null) {
            sprite = spriteRef.image;
            width = Bitmap.width(sprite.image) / 3;
            height = Bitmap.height(sprite.image) / 5;
            if (sprite != null || sprite.image != null) {
                this.count = 15;
            }
        }
    }

    public final void drawFrame(int frame, int x, int y, int transform, Graphics g) {
        if (frame >= 0) {
            if (frame < count) {
                try {
                    // The source offset comes from the frame's position on the grid; with perRow 5
                    // and 32x32 frames, frame 7 reads from x 32, y 64. Frames outside 0..count-1
                    // draw nothing, and any exception from drawRegion ends the call silently.
                    int flipX = frame / perRow * width;
                    int flipY = frame % perRow * height;
                    g.drawRegion(sprite, flipX, flipY, width, height, transform, x, y, 33);
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    public final void drawFrameAt(int frame, int x, int y, int transform, int layer, Graphics g) {
        // With no sprite yet this call only fetches it and recounts frames as strip height over
        // frame height; drawing starts on a later call.
        if (sprite == null) {
            Bitmap sprite;
            if ((sprite = EffectCache.get(id)) != null) {
                this.sprite = sprite;
            }
            if (sprite != null && sprite.image != null) {
                count = Bitmap.height(this.sprite.image) / height;
            }
        } else if (frame >= 0 && frame < count) {
            // Vertical strip: frame n starts n frame-heights down the image.
            g.drawRegion(sprite, 0, frame * height, width, height, transform, x, y, layer);
        }

    }

    public final void drawClampedTop(int frame, int x, int y, int transform, int layer, Graphics g) {
        Bitmap sprite;
        if ((sprite = EffectCache.get(id)) != null && sprite.image != null) {
            // An out-of-range frame is clamped to the last frame instead of being skipped; with
            // count 4 and height 16, frame 9 becomes 4, srcY 64 exceeds 48 and is set to 48, and a
            // negative frame also lands on 48.
            if (frame > count) {
                frame = count;
            }
            int srcY;
            if ((srcY = frame * height) > height * (count - 1) || srcY < 0) {
                srcY = height * (count - 1);
            }
            g.drawRegion(sprite, 0, srcY, width, height, transform, x, y, layer);
        }
    }

    public final void drawClampedEnd(int frame, int x, int y, Graphics g) {
        Bitmap sprite;
        if ((sprite = EffectCache.get(id)) != null && sprite.image != null) {
            if (frame > count) {
                frame = count;
            }
            // The frame variable is reused to hold the pixel offset, clamped the same way as in
            // drawClampedTop, and drawn with transform and anchor 0.
            if ((frame = frame * height) > height * (count - 1) || frame < 0) {
                frame = height * (count - 1);
            }
            g.drawRegion(sprite, 0, frame, width, height, 0, x, y, 0);
        }
    }

    public final void drawAt(int frame, int x, int y, Graphics g) {
        // Same lazy load as drawFrameAt, but the count check reads the field, and drawing uses
        // transform 0 and anchor 0.
        if (sprite == null) {
            Bitmap sprite;
            if ((sprite = EffectCache.get(id)) != null) {
                this.sprite = sprite;
            }
            if (this.sprite != null && this.sprite.image != null) {
                count = Bitmap.height(this.sprite.image) / height;
            }
        } else if (frame >= 0 && frame < count) {
            g.drawRegion(sprite, 0, frame * height, width, height, 0, x, y, 0);
        }
    }
}
