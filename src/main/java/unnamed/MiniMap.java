/*
 * A map screen that grows out of the radar corner and shrinks back into it. openFromRadar sets
 * Game.origin to the radar's size in map cells and calls init. init picks the scale and image,
 * caps the full size to the screen, and enters on top of the current screen. update grows scrollX
 * and scrollY toward the target (state -1 to 0), shrinks them back to the origin at double speed
 * after the close button (state 1 to 2), and closes at state 2. paint draws the parent screen and
 * then a framed map of scrollX by scrollY cells with its icons. Any key or tap presses the close
 * button.
 */
package unnamed;

public final class MiniMap extends BaseScreen
{
    /**
     * The visible map size in cells, animated between Game.origin and targetX/targetY. paint
     * multiplies it by scale to get pixels.
     */
    private int scrollX;
    private int scrollY;
    private int targetX;
    private int targetY;
    /**
     * Cells added per tick while opening. Closing subtracts twice this amount.
     */
    private int stepX;
    private int stepY;
    private int scale;
    /**
     * Only its x and y are read, as the offset used to clamp the spawn mark.
     */
    private ScrollCamera camera;
    private Button overlay;
    private Bitmap marker;
    private byte state;  // -1 opening, 0 open, 1 closing, 2 closed
    /**
     * Set to false when init finds the map already at full size. The close button then goes
     * straight to state 2.
     */
    private boolean done;

    public MiniMap()
    {
        camera = new ScrollCamera();
        state = -1;
        done = true;
    }

    /**
     * Creates the single MiniMap held in Game.miniMap on first call.
     */
    public static MiniMap instance()
    {
        if(Game.miniMap == null)
        {
            Game.miniMap = new MiniMap();
        }
        return Game.miniMap;
    }

    /**
     * A tap on the game screen's radar opens the full map out of it: the map starts at the
     * radar's size (in map cells at the map's scale), anchored where the radar is drawn.
     */
    public static void openFromRadar()
    {
        int w = Game.radar.columns * Level.cellSize;
        int h = Game.radar.rows * Level.cellSize;
        // Matches where the radar sits: the top right in local mode, otherwise the bottom right, 3
        // pixels in from the side and 23 pixels above the bottom. paint translates by the same
        // offsets.
        int left = Game.localMode ? Game.screenWidth - w : Game.screenWidth - w - 3;
        int top = Game.localMode ? 0 : Game.screenHeight - 23 - h;
        if(Game.level != null && GameScreen.playerUnit.mount == null && Game.hit(left, top, w, h))
        {
            // Clearing Game.handled consumes the tap.
            Game.handled = false;
            int scale = Game.localMode ? 3 : Level.miniMapScale;
            // For example, a radar 120 by 96 pixels at scale 3 starts the map at 40 by 32 cells,
            // capped to the level's size.
            Game.origin = new Point(Math.min(w / scale, Game.level.width), Math.min(h / scale, Game.level.height));
            instance().init();
        }
    }

    public final void init()
    {
        done = true;
        parent = Game.currentScreen;
        MiniMap screen = this;
        // The close button uses id -1, which onButtonAction handles.
        overlay = new Button(Images.closeIcon, -1, screen);
        screen.scrollX = Game.origin.x;
        screen.scrollY = Game.origin.y;
        // The full size is the map size, capped to the screen minus the margin.
        // On top, the image is rebuilt at scale 3. Otherwise the level's prebuilt image and scale
        // are reused.
        if(Game.localMode)
        {
            screen.scale = 3;
            screen.marker = Level.buildMiniMap(screen.scale);
        } else
        {
            screen.scale = Level.miniMapScale;
            screen.marker = Level.miniMapImage;
        }
        screen.targetX = Game.level.width;
        screen.targetY = Game.level.height;
        if(screen.targetX > (Game.screenWidth - Game.margin) / screen.scale)
        {
            screen.targetX = (Game.screenWidth - Game.margin) / screen.scale;
        }
        if(screen.targetY > (Game.screenHeight - Game.margin) / screen.scale)
        {
            screen.targetY = (Game.screenHeight - Game.margin) / screen.scale;
        }
        // One fifth of the gap, rounded up, so the map opens in about 5 ticks and closes at double
        // the step in about 3. For example, origin 10 and target 110 give a step of 20. A gap under
        // 5 gives a step of 1.
        screen.stepX = (screen.targetX - screen.scrollX + 4) / 5;
        screen.stepY = (screen.targetY - screen.scrollY + 4) / 5;
        screen.state = -1;
        super.enter(Game.currentScreen);
        // When the map is already at full size, no opening animation runs and state stays -1.
        if(scrollX == targetX && scrollY == targetY)
        {
            done = false;
        }
    }

    /**
     * The close button starts the shrink only from the fully open state 0, so a press while the
     * map is still opening is ignored. When there was nothing to animate, it closes at once.
     */
    public final void onButtonAction(int buttonId, int keyboardId)
    {
        switch(buttonId)
        {
        case -1:
            if(!done)
            {
                state = 2;
                return;
            }
            if(state == 0)
            {
                state = 1;
            }
            break;
        default:
            break;
        }
    }

    public final void paint(Graphics g)
    {
        parent.paint(g);

        Hud hud = GameScreen.mapLayer;
        if(Hud.isVisible(Game.level.mapId))
        {
            Game.resetOrigin(g);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }

        if(Game.localMode)
        {
            // In local mode the map's right edge meets the screen's right edge at the top.
            // Otherwise it is placed bottom right, like the radar.
            g.translate(Game.screenWidth - scrollX * scale, 0);
        } else
        {
            g.translate((Game.screenWidth - scrollX * scale) - 3, (Game.screenHeight - 23) - scrollY * scale);
        }
        g.setColor(-9164782);
        // Three filled rectangles, each 1 pixel smaller than the last, form the frame around the
        // map box.
        g.fillRect(-3, -3, scrollX * scale + 6, scrollY * scale + 6);
        g.setColor(-470164);
        g.fillRect(-2, -2, scrollX * scale + 4, scrollY * scale + 4);
        g.setColor(-12052464);
        g.fillRect(-1, -1, scrollX * scale + 2, scrollY * scale + 2);
        g.drawRect(0, 0, scrollX * scale, scrollY * scale);
        if(marker != null)
        {
            g.drawImage(marker, 0, 0, 0);
        }
        // Units of kind 1 are shown only in view mode 2. Pixel positions become map pixels by
        // dividing by Config.tileSize and multiplying by scale: posX 480 with tile size 16 at
        // scale 3 gives 90.
        if(Screen.viewMode == 2)
        {
            for(int i = 0; i < GameScreen.units.size(); i++)
            {
                Npc unit;
                if((unit = (Npc)GameScreen.units.get(i)).kind == 1)
                {
                    Draw.minimapIcons.drawFrameAt(11, unit.posX / Config.tileSize * scale, unit.posY / Config.tileSize * scale, 0, 3, g);
                }
            }
        }
        for(int k = 0; k < Level.markers.size(); k++)
        {
            Marker mapMarker = (Marker)Level.markers.get(k);
            Draw.minimapIcons.drawFrameAt(mapMarker.kind + 4, mapMarker.x / Config.tileSize * scale, mapMarker.y / Config.tileSize * scale, 0, 3, g);
        }
        // The player's icon frame is its direction, or 9 while moveState is 4.
        Draw.minimapIcons.drawFrameAt(GameScreen.playerUnit.moveState == 4 ? 9 : GameScreen.playerUnit.direction, GameScreen.playerUnit.posX / Config.tileSize * scale, GameScreen.playerUnit.posY / Config.tileSize * scale, 0, 3, g);
        g.setColor(-16776961);
        if(Hero.activeWindow != null)
        {
            for(int i1 = 0; i1 < Hero.activeWindow.entries.size(); i1++)
            {
                Waypoints waypoints;
                // Skips the entry carrying the player's own name and entries for other maps.
                if((waypoints = (Waypoints)Hero.activeWindow.entries.get(i1)).name.compareTo(GameScreen.playerUnit.name) != 0 && waypoints.mapIndex == Game.level.mapId)
                {
                    Draw.minimapIcons.drawFrameAt(10, waypoints.x / Config.tileSize * scale, waypoints.y / Config.tileSize * scale, 0, 3, g);
                }
            }

        }
        if(Level.spawnPoint != null && Level.spawnPoint.mapIndex == Game.level.mapId)
        {
            int markX = Level.spawnPoint.x / Config.tileSize * scale;
            int markY = Level.spawnPoint.y / Config.tileSize * scale;
            // Keeps the spawn mark at least 3 pixels inside the map box, offset by camera, so it
            // stays visible at the edge while the box grows or shrinks.
            if(markX < camera.x + 3)
            {
                markX = camera.x + 3;
            }
            if(markX > camera.x + scrollX * scale - 3)
            {
                markX = (camera.x + scrollX * scale) - 3;
            }
            if(markY < camera.y + 3)
            {
                markY = camera.y + 3;
            }
            if(markY > camera.y + scrollY * scale - 3)
            {
                markY = (camera.y + scrollY * scale) - 3;
            }
            MapInfo.spawnMark.drawFrameAt(Game.frameCount / 2 % MapInfo.spawnMark.count, markX, markY, 0, 3, g);
        }
        // Resets the translation before the overlay and the bottom bar, which draw in screen
        // coordinates.
        Game.resetOrigin(g);
        Hud maplayer = GameScreen.mapLayer;
        if(Hud.isVisible(Game.level.mapId))
        {
            GameScreen.mapLayer.drawOverlay(g);
        }
        GameScreen.mapLayer.drawBottom(g, Game.screenWidth);
    }

    /**
     * With origin 10, target 110 and step 20, opening runs 30, 50, 70, 90, 110 and reaches state 0
     * on the fifth tick. Closing runs 70, 30, then snaps to 10 and sets state 2 on the third tick.
     */
    public final void update()
    {
        if(state == 2)
        {
            marker = null;
            close();
            return;
        } else
        if(state == 1)
        {
            if(scrollX > Game.origin.x)
            {
                scrollX -= stepX << 1;
                if(scrollX <= Game.origin.x)
                {
                    scrollX = Game.origin.x;
                    state = 2;
                }
            }
            if(scrollY > Game.origin.y)
            {
                scrollY -= stepY << 1;
                if(scrollY <= Game.origin.y)
                {
                    scrollY = Game.origin.y;
                    state = 2;
                }
            }
        } else
        {
            // This branch runs for state -1 and state 0. When the first axis reaches its target
            // and sets state 0, the other axis keeps growing.
            if(scrollX < targetX)
            {
                scrollX += stepX;
                if(scrollX >= targetX)
                {
                    scrollX = targetX;
                    state = 0;
                }
            }
            if(scrollY < targetY)
            {
                scrollY += stepY;
                if(scrollY >= targetY)
                {
                    scrollY = targetY;
                    state = 0;
                }
            }
        }
        // The screen underneath keeps updating while the map is shown.
        parent.update();
        // any pressed key triggers the close button
        for(int i = 0; i < Game.keys.length; i++)
        {
            if(Game.keys[i])
            {
                // The press goes through onButtonAction. Only the first pressed key is handled and
                // consumed each tick.
                overlay.press();
                Game.consumeKey(i);
                return;
            }
        }
    }

    public final void handleTouch()
    {
        // A tap (the pointer come up) closes the map, and is taken: the map below does not walk.
        if(Game.handled)
        {
            Game.handled = false;
            overlay.press();
        }
    }
}
