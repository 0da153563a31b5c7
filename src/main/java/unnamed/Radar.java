package unnamed;

/**
 * The radar: a window of columns x rows tiles of the current map around the player, drawn at
 * Level.cellSize pixels per tile, with the markers, the other units and the player. viewport
 * holds its scroll (in radar pixels). A radar given a life (ticks) finishes when it runs out.
 */
public final class Radar {

    public int columns;
    public int rows;
    public ScrollCamera viewport = new ScrollCamera();
    public boolean finished;
    /** Updates left before a timed radar finishes; 0 for a lasting one. */
    public int life;

    public Radar(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Limits the scroll to the current level.
     */
    public final void setLevel(Level level) {
        viewport.setBounds((level.width - columns) * Level.cellSize, (level.height - rows) * Level.cellSize,
                0, 0);
    }

    public final void update() {
        viewport.step();
        if (life > 0 && --life == 0) {
            finished = true;
        }
    }

    /**
     * Draws the radar with its top-left corner at (x, y).
     */
    public final void draw(Graphics g, int x, int y) {
        g.translate(x, y);
        draw(g);
        g.translate(-x, -y);
    }

    /**
     * Draws the radar with its top-left corner at the origin.
     */
    public final void draw(Graphics g) {
        Level level = Game.level;
        int cell = Level.cellSize;
        int w = columns * cell;
        int h = rows * cell;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setColor(0x000000);
        g.fillRect(-1, -1, w + 2, h + 2);
        g.clipRect(0, 0, w, h);
        if (level != null) {
            int firstX = viewport.x / cell;
            int firstY = viewport.y / cell;
            int shiftX = viewport.x % cell;
            int shiftY = viewport.y % cell;
            for (int ty = 0; ty <= rows; ty++) {
                int my = firstY + ty;
                if (my < 0 || my >= level.height) {
                    continue;
                }
                for (int tx = 0; tx <= columns; tx++) {
                    int mx = firstX + tx;
                    if (mx < 0 || mx >= level.width) {
                        continue;
                    }
                    g.setColor(Level.colorOf(level.tiles[my * level.width + mx]));
                    g.fillRect(tx * cell - shiftX, ty * cell - shiftY, cell, cell);
                }
            }
            int size = Config.tileSize;
            g.setColor(0xFFD000);
            for (int i = 0; i < Level.markers.size(); i++) {
                Marker m = (Marker) Level.markers.get(i);
                g.fillRect(m.x / size * cell - viewport.x, m.y / size * cell - viewport.y, cell, cell);
            }
            for (int i = 0; i < GameScreen.units.size(); i++) {
                Npc unit = (Npc) GameScreen.units.get(i);
                if (unit == null || unit.dead || unit == GameScreen.playerUnit) {
                    continue;
                }
                g.setColor(unit.team == 0 ? 0xFF3030 : 0x30A0FF);
                g.fillRect(unit.posX / size * cell - viewport.x, unit.posY / size * cell - viewport.y, cell, cell);
            }
            Npc hero = GameScreen.playerUnit;
            g.setColor(0xFFFFFF);
            g.fillRect(hero.posX / size * cell - viewport.x - 1, hero.posY / size * cell - viewport.y - 1,
                    cell + 2, cell + 2);
        }
        g.setClip(cx, cy, cw, ch);
        g.setColor(0xC0A060);
        g.drawRect(-1, -1, w + 1, h + 1);
    }
}
