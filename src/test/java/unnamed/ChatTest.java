package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.silverknight.TemMidlet;

/**
 * Chat. In the world, the pause menu's Chat entry (GameScreen's chat button, id
 * 12) opens the composer's native text box; its OK sends the line through the stand-in server,
 * which relays it back to the screen's chat lines. Blank text is not sent; Cancel returns to the
 * game without sending.
 */
public class ChatTest {
    private static String name;
    private static TemMidlet midlet;
    private static Canvas canvas;

    @BeforeClass
    public static void logIn() throws Exception {
        Play.clear();
        Play.server();
        // No guide: its offer would come up over the world.
        GameScreen.tutorialShown = true;
        midlet = TemMidlet.instance;
        canvas = TemMidlet.canvas;
        new TemMidlet();
        // The game canvas the text box returns to (the MIDlet's loop is not run here).
        TemMidlet.canvas = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        name = "bard" + System.nanoTime() % 100000;
        Play.enterWorld(name);
        Game.closePopups();
    }

    @AfterClass
    public static void leave() {
        Network.getInstance().disconnect();
        TemMidlet.instance = midlet;
        TemMidlet.canvas = canvas;
    }

    @Test
    public void okSendsTheLineAndItComesBackToTheScreen() throws Exception {
        int before = MessageService.getInstance().log.size();

        TextBox box = openComposer();
        box.setString("");
        command(box, "OK");
        assertFalse(MessageDialog.composing);
        assertSame(TemMidlet.canvas, shown(Canvas.class));

        box = openComposer();
        box.setString("not this one");
        command(box, "Cancel");
        assertFalse(MessageDialog.composing);
        assertSame(TemMidlet.canvas, shown(Canvas.class));

        box = openComposer();
        box.setString("hello all");
        command(box, "OK");
        assertSame(TemMidlet.canvas, shown(Canvas.class));
        assertEquals("hello all", GameScreen.playerUnit.chatText);
        assertTrue(Play.runUntil(() -> MessageService.getInstance().log.size() > before));
        // Lines come back in the order sent: neither the blank line nor the cancelled one went out.
        assertEquals(before + 1, MessageService.getInstance().log.size());
        String[] shown = GameScreen.chatLines;
        assertEquals(name + ": hello all", shown[shown.length - 1]);
        Play.paint();
    }

    /** The right soft key opens the pause menu; its Chat entry (the second) opens the text box. */
    private static TextBox openComposer() {
        // The paint lays the world's soft keys out, as the game loop's paint does.
        Play.paint();
        Play.press(Play.SOFT_RIGHT);
        assertTrue(Game.menu.visible);
        Play.press(Canvas.KEY_NUM8);
        Play.press(Canvas.KEY_NUM5);
        assertTrue(MessageDialog.composing);
        return (TextBox) shown(TextBox.class);
    }

    /** What the display shows once it shows a kind (the display changes on its own thread). */
    private static Displayable shown(Class kind) {
        Display display = Display.getDisplay(TemMidlet.instance);
        for (int i = 0; i < 200 && !kind.isInstance(display.getCurrent()); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
        return display.getCurrent();
    }

    /** Gives the box's command with that label to the listener the program set on it. */
    private static void command(TextBox box, String label) throws Exception {
        Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(box);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.get(box)).commandAction(c, box);
                return;
            }
        }
        throw new AssertionError("no " + label + " command");
    }
}
