package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A map: a grid of tiles (Config.tileSize pixels square), its id, type and mode, the start tile,
 * and the search grid GameScreen.findPath works in. Tile codes: 0 ground, 1 and -1 walls, 2
 * blocked (GameScreen.isBlocked), 3 water, 4 path, 5 grass; walls and -1 stop the path search.
 *
 * A level is the plain-text map /map/m<id>.txt in the jar (load), entered at start in local mode
 * or when the server names the room: a header line "width height type mode startX startY
 * timeLimit" and then one line of digits per tile row ('-' for -1). Lines starting with '#' are
 * comments.
 */
public final class Level {

    /** Level types (0 town and 1 field play plainly). */
    public static final int COOP = 2;
    public static final int ARENA = 3;
    public static final int TIMED = 4;

    /** Radar pixels per tile. */
    public static int cellSize = 2;
    /** Marks shown on the radar and the map popup (Marker: kind, x, y in map pixels). */
    public static PopupMenu markers = new PopupMenu();
    /** Where the player enters the current map (map pixels; mapIndex is the map id). */
    public static Waypoints spawnPoint;
    /** The prebuilt map popup image of an online level, and its scale. */
    public static Bitmap miniMapImage;
    public static int miniMapScale = 2;

    /** Tile colours by code (index code + 1, so -1 comes first). */
    private static final int[] COLORS = {
        0x101010, 0x4A7A3A, 0x5A5A66, 0x7A5A3A, 0x2A5AA0, 0xB09A6A, 0x3F8F3F,
        0x6A6A40, 0x806080, 0x406080, 0x808080
    };

    public int mapId;
    public int width;
    public int height;
    public int type;
    /** 0 normal play; any other value is a scripted scene (no hints, no controls). */
    public int mode;
    public int startX;
    public int startY;
    /** Row-major tile codes. */
    public byte[] tiles;
    /** [x][y] search labels for GameScreen.findPath. */
    public byte[][] pathGrid;
    /** Seconds a timed level lasts, 0 for none. */
    public int timeLimit;

    public Level(int mapId, int width, int height, byte[] tiles) {
        this.mapId = mapId;
        this.width = width;
        this.height = height;
        this.tiles = tiles;
        this.pathGrid = new byte[width][height];
    }

    /**
     * The local map id from the jar; a map without a file gives map 0's ground under its id.
     */
    public static Level load(int mapId) {
        String[] lines;
        try {
            lines = Resources.readLines("/map/m" + mapId + ".txt");
        } catch (java.io.IOException e) {
            throw new IllegalStateException("map " + mapId + ": " + e.getMessage());
        }
        if (lines == null && mapId != 0) {
            // A map without its own file is drawn with map 0's ground; it keeps its own id.
            Level level = load(0);
            level.mapId = mapId;
            return level;
        }
        if (lines == null) {
            throw new IllegalStateException("no map resource /map/m0.txt");
        }
        int[] header = Resources.numbers(lines[0], 7);
        int w = header[0];
        byte[] tiles = new byte[w * header[1]];
        for (int row = 0; row < header[1] && row + 1 < lines.length; row++) {
            String line = lines[row + 1];
            for (int x = 0; x < w && x < line.length(); x++) {
                char ch = line.charAt(x);
                tiles[row * w + x] = (byte) (ch == '-' ? -1 : ch - '0');
            }
        }
        Level level = new Level(mapId, w, header[1], tiles);
        level.type = header[2];
        level.mode = header[3];
        level.startX = header[4];
        level.startY = header[5];
        level.timeLimit = header[6];
        return level;
    }

    /**
     * The tile code at map pixel (x, y); outside the map it is -1, a wall.
     */
    public final int tileAt(int x, int y) {
        if (x < 0 || y < 0) {
            return -1;
        }
        int tx = x / Config.tileSize;
        int ty = y / Config.tileSize;
        if (tx >= width || ty >= height) {
            return -1;
        }
        return tiles[ty * width + tx];
    }

    /**
     * Puts the tile code at tile (tx, ty); layer 0 puts it on the ground, any other layer
     * puts it only where the ground is open (0), so walls stay.
     */
    public final void placeTile(int tx, int ty, int code, int layer) {
        if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
            return;
        }
        int i = ty * width + tx;
        if (layer == 0 || tiles[i] == 0) {
            tiles[i] = (byte) code;
        }
    }

    /**
     * Draws the tiles the camera sees, in map pixels (the caller has translated by -camera).
     */
    public final void draw(Graphics g) {
        int size = Config.tileSize;
        ScrollCamera c = BaseScreen.camera;
        int x0 = Math.max(0, c.x / size);
        int y0 = Math.max(0, c.y / size);
        int x1 = Math.min(width - 1, (c.x + Game.screenWidth) / size);
        int y1 = Math.min(height - 1, (c.y + Game.screenHeight) / size);
        for (int ty = y0; ty <= y1; ty++) {
            for (int tx = x0; tx <= x1; tx++) {
                int code = tiles[ty * width + tx];
                g.setColor(colorOf(code));
                g.fillRect(tx * size, ty * size, size, size);
                if (code == 1 || code == -1) {
                    // Walls get a lit top edge and a dark bottom edge.
                    g.setColor(0x8A8A96);
                    g.fillRect(tx * size, ty * size, size, 3);
                    g.setColor(0x303036);
                    g.fillRect(tx * size, ty * size + size - 3, size, 3);
                } else if (code == 5 && ((tx + ty) & 1) == 0) {
                    g.setColor(0x5FAF4F);
                    g.fillRect(tx * size + size / 3, ty * size + size / 3, 2, 4);
                }
            }
        }
    }

    /**
     * The colour a tile code is drawn in, on the map and on the radar.
     */
    public static int colorOf(int code) {
        int i = code + 1;
        return i >= 0 && i < COLORS.length ? COLORS[i] : COLORS[COLORS.length - 1];
    }

    public static void addMarker(Marker marker) {
        markers.add(marker);
    }

    /**
     * The current map drawn at scale pixels per tile, for the map popup.
     */
    public static Bitmap buildMiniMap(int scale) {
        Level level = Game.level;
        Image image = Image.createImage(Math.max(1, level.width * scale), Math.max(1, level.height * scale));
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        for (int ty = 0; ty < level.height; ty++) {
            for (int tx = 0; tx < level.width; tx++) {
                g.setColor(colorOf(level.tiles[ty * level.width + tx]));
                g.fillRect(tx * scale, ty * scale, scale, scale);
            }
        }
        return new Bitmap(image);
    }

    /**
     * Applies a level mode: scripted scenes (any mode but 0) hide the on-screen controls.
     */
    public static void setMode(int mode) {
        if (Game.level != null) {
            Game.level.mode = mode;
        }
        Hud.showControls = mode == 0;
    }
}
