package unnamed;

/**
 * A map popup that grows from Game.origin to its target size, stays open, then shrinks back on
 * close.
 */
public final class MiniMap extends BaseScreen
{
    private int scrollX;
    private int scrollY;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int scale;
    private ScrollCamera camera;
    private Button overlay;
    private Bitmap marker;
    private byte state;  // -1 opening, 0 open, 1 closing, 2 closed
    /**
     * False when init finds nothing to animate, so closing skips the shrink.
     */
    private boolean done;

    public MiniMap()
    {
        camera = new ScrollCamera();
        state = -1;
        done = true;
    }

    public static MiniMap instance()
    {
        if(Game.miniMap == null)
        {
            Game.miniMap = new MiniMap();
        }
        return Game.miniMap;
    }

    public final void init()
    {
        done = true;
        scene = Game.currentScreen;
        MiniMap screen = this;
        overlay = new Button(Assets.closeIcon, -1, screen);
        screen.scrollX = Game.origin.x;
        screen.scrollY = Game.origin.y;
        // The full size is the map size, capped to the screen minus the margin.
        screen.targetX = Game.level.mapWidth;
        screen.targetY = Game.level.mapHeight;
        if(screen.targetX > Game.screenWidth - Game.margin)
        {
            screen.targetX = Game.screenWidth - Game.margin;
        }
        if(screen.targetY > Game.screenHeight - Game.margin)
        {
            screen.targetY = Game.screenHeight - Game.margin;
        }
        // One fifth of the gap, so the map opens in about 5 ticks and closes at double the step in
        // about 3. For example, origin 10 and target 110 give a step of 20. A gap under 5 gives a
        // step of 0.
        screen.stepX = (screen.targetX - screen.scrollX) / 5;
        screen.stepY = (screen.targetY - screen.scrollY) / 5;
        // On top, the image is rebuilt at scale 3. Otherwise the level's prebuilt image and scale
        // are reused.
        if(Game.miniMapOnTop)
        {
            screen.scale = 3;
            screen.marker = Level.buildMiniMap(screen.scale);
        } else
        {
            screen.scale = Level.miniMapScale;
            screen.marker = Level.miniMapImage;
        }
        screen.state = -1;
        super.init();
        if(scrollX == targetX && scrollY == targetY)
        {
            done = false;
        }
    }

    public final void onInput(int buttonId, int keyboardId)
    {
        switch(buttonId)
        {
        // -1 is the close button's id. Closing starts only from the fully open state, so a press
        // during opening is ignored.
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
        // The screen below is drawn first, so the map overlays it.
        scene.paint(g);

        Hud hud = GameScreen.mapLayer;
        if(Hud.isVisible(Game.level.mapId))
        {
            Game.resetGraphics(g);
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        }

        // On top, the map is anchored top-right. Otherwise it sits 3 pixels from the right and 23
        // from the bottom.
        if(Game.miniMapOnTop)
        {
            g.translate(Game.screenWidth - scrollX * scale, 0);
        } else
        {
            g.translate((Game.screenWidth - scrollX * scale) - 3, (Game.screenHeight - 23) - scrollY * scale);
        }
        // Three nested fills, 3, 2 and 1 pixel outside the map rectangle, draw its border.
        g.setColor(-9164782);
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
        if(Screen.viewMode == 2)
        {
            for(int i = 0; i < GameScreen.units.size(); i++)
            {
                Npc unit;
                if((unit = (Npc)GameScreen.units.get(i)).kind == 1)
                {
                    // World pixels map to minimap pixels as pos / tileSize * scale. For example,
                    // with tileSize 16 and scale 3, position 100 becomes 18.
                    Draw.drawer.draw(11, unit.posX / Screen.tileSize * scale, unit.posY / Screen.tileSize * scale, 0, 3, g);
                }
            }
        }
        for(int k = 0; k < Level.markers.size(); k++)
        {
            Marker mapMarker = (Marker)Level.markers.get(k);
            Draw.drawer.draw(mapMarker.kind + 4, mapMarker.x / Screen.tileSize * scale, mapMarker.y / Screen.tileSize * scale, 0, 3, g);
        }
        // Icon 9 replaces the direction icon while the player's moveState is 4.
        Draw.drawer.draw(GameScreen.playerUnit.moveState == 4 ? 9 : GameScreen.playerUnit.direction, GameScreen.playerUnit.posX / Screen.tileSize * scale, GameScreen.playerUnit.posY / Screen.tileSize * scale, 0, 3, g);
        g.setColor(-16776961);
        if(Hero.activeWindow != null)
        {
            for(int i1 = 0; i1 < Hero.activeWindow.labels.size(); i1++)
            {
                Waypoints waypoints;
                if((waypoints = (Waypoints)Hero.activeWindow.labels.get(i1)).name.compareTo(GameScreen.playerUnit.selectedUnit) != 0 && waypoints.owner == Game.level.mapId)
                {
                    Draw.drawer.draw(10, waypoints.x / Screen.tileSize * scale, waypoints.y / Screen.tileSize * scale, 0, 3, g);
                }
            }

        }
        if(Level.spawnPoint != null && Level.spawnPoint.owner == Game.level.mapId)
        {
            int markX = Level.spawnPoint.x;
            int markY = Level.spawnPoint.y;
            // Keeps the spawn mark 3 pixels inside the map rectangle.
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
            Particles.sprite.draw(Game.frameCount / 2 % Particles.sprite.frameCount, markX, markY, 0, 3, g);
        }
        Game.resetGraphics(g);
        Hud maplayer = GameScreen.mapLayer;
        if(Hud.isVisible(Game.level.mapId))
        {
            GameScreen.mapLayer.drawOverlay(g);
        }
        GameScreen.mapLayer.drawBottom(g, Game.screenWidth);
    }

    public final void tick()
    {
        // When closed, the image is released and the underlying screen is re-initialised.
        if(state == 2)
        {
            marker = null;
            super.scene.init();
        } else
        if(state == 1)
        {
            // Either axis reaching the origin finishes the close.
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
        // The underlying screen keeps ticking while the map is shown.
        super.scene.tick();
        // any pressed key triggers the close button
        for(int i = 0; i < Game.keys.length; i++)
        {
            if(Game.keys[i])
            {
                overlay.tick();
                Game.press(i);
                return;
            }
        }
    }

    public final void refresh()
    {
        if(Game.pointerPressed)
        {
            overlay.tick();
        }
    }
}
