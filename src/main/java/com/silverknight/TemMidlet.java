package com.silverknight;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.io.ConnectionNotFoundException;

import unnamed.Assets;
import unnamed.Config;
import unnamed.DialogSkin;
import unnamed.Draw;
import unnamed.Game;
import unnamed.Graphics;
import unnamed.ProfileConfig;
import unnamed.ServerConfig;

/**
 * The game's MIDlet: makes the full-screen game canvas, shows the main menu and runs the game
 * loop. Each frame the loop runs the frame's logic (input to the current screen or the popup
 * above it, then updates), then repaints the canvas, which paints the screen and the popup
 * layers above it.
 */
public final class TemMidlet extends MIDlet implements Runnable {
    /** The running MIDlet. */
    public static TemMidlet instance;
    /** The game's full-screen canvas. */
    public static Canvas canvas;

    private Thread loop;
    private volatile boolean running;

    public TemMidlet() {
        instance = this;
    }

    /** A text of the string table (Assets.texts); an unknown id gives "". */
    public static String getText(int id) {
        if (id < 0 || id >= Assets.texts.length) {
            return "";
        }
        return Assets.texts[id];
    }

    /** Opens a link (a web page) with the phone's browser. */
    public static void open(String url) {
        try {
            instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // The phone cannot open links: the game goes on.
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            View view = new View();
            canvas = view;
            view.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(view);
            Game.layout(view.getWidth(), view.getHeight());
            Game.touchMode = view.hasPointerEvents();
            Game.touchLayout = Game.touchMode;
            Game.noSelection = Game.touchMode;
            Config.load();
            ProfileConfig.enabled = "true".equals(getAppProperty("Game-Profile"));
            Draw.loadImages();
            DialogSkin.choose();
            ServerConfig.setupServers();
            Game.navigate(Config.menuScreen);
            Game.startScreen = Game.currentScreen;
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        running = false;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    /** Ends the game. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** The game loop: one frame every Game.FRAME_MS while the MIDlet runs. */
    public void run() {
        Thread self = Thread.currentThread();
        while (running && loop == self) {
            long start = System.currentTimeMillis();
            try {
                Game.runFrame();
            } catch (RuntimeException e) {
                // A fault in one screen's frame must not end the game: report it and go on.
                e.printStackTrace();
            }
            canvas.repaint();
            canvas.serviceRepaints();
            long rest = Game.FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The full-screen canvas: paints frames and passes keys and the pointer to Game. */
    private static final class View extends Canvas {
        private final Graphics graphics = new Graphics(null);

        protected void paint(javax.microedition.lcdui.Graphics g) {
            graphics.g = g;
            try {
                Game.paintFrame(graphics);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        protected void sizeChanged(int w, int h) {
            Game.layout(w, h);
        }

        protected void keyPressed(int keyCode) {
            Game.keyDown(keyCode);
        }

        protected void keyReleased(int keyCode) {
            Game.keyUp(keyCode);
        }

        protected void pointerPressed(int x, int y) {
            Game.pointerDown(x, y);
        }

        protected void pointerDragged(int x, int y) {
            Game.pointerMoved(x, y);
        }

        protected void pointerReleased(int x, int y) {
            Game.pointerUp(x, y);
        }
    }
}
