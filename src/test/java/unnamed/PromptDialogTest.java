package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 7, job 13: the server asks for input (PROMPT, read by Game.openPrompt) and PromptDialog
 * sends the answers back. The stand-in asks for a form when NPC 2 is first talked to and tells
 * how many answers it saved.
 */
public class PromptDialogTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        TestDevice.start();
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        Network.getInstance().disconnect();
        server.stop();
    }

    @Before
    public void logIn() {
        Game.layout(TestDevice.screenWidth(), TestDevice.screenHeight());
        Game.touchMode = false;
        Game.touchLayout = false;
        Game.closePopups();
        Game.resetInput();
        Network.getInstance().disconnect();
        Network.getInstance().login("smith" + System.nanoTime() % 100000, "pw", Build.version, "0", "0", "0",
                LoginState.serverId, Config.deviceId);
        runUntil(new Condition() {
            boolean met() {
                return LoginState.loggedIn;
            }
        });
        Game.closePopups();
    }

    @Test
    public void theFormNpc2AsksForSendsItsAnswers() {
        Network.getInstance().sendInteract((byte) 2);
        runUntil(new Condition() {
            boolean met() {
                return Game.pendingScreen instanceof PromptDialog;
            }
        });
        PromptDialog form = (PromptDialog) Game.pendingScreen;
        TextBox2[] fields = (TextBox2[]) field(form, "items");
        assertEquals("Name and Motto", 2, fields.length);
        fields[1].setText("Steadfast");

        press(-6);
        expectNotice("Saved 2 answers for form 202.");
    }

    @Test
    public void aFormWithValuesSendsThemAsAChoice() throws IOException {
        receive(new Packet(Receiver.PROMPT).writeByte(2).writeShort(9).writeShort(3)
                .writeString("Horse").writeString("").writeString("")
                .writeByte(2).writeString("Name").writeString("Colour")
                .writeByte(2).writeString("Clover").writeString("Grey").writeInt(0));
        PromptDialog form = (PromptDialog) Game.pendingScreen;
        TextBox2[] fields = (TextBox2[]) field(form, "items");
        assertEquals("the values fill the fields", "Clover", fields[0].getText());

        press(-6);
        assertNull("sending closes the form", Game.pendingScreen);
        expectNotice("Saved 2 values for form 9.");
    }

    @Test
    public void aTextPromptSendsWhatWasTyped() throws IOException {
        receive(new Packet(Receiver.PROMPT).writeByte(0).writeShort(7).writeShort(0)
                .writeString("Name").writeString("Name your horse").writeString("")
                .writeByte(0).writeByte(0).writeInt(0));
        PromptDialog prompt = (PromptDialog) Game.pendingDialog;
        prompt.editor.setText("Clover");

        press(-6);
        assertNull("sending closes the prompt", Game.pendingDialog);
        expectNotice("Saved 1 answers for form 7.");
    }

    /** The packet as the receiver reads it off the connection, applied by the next frame. */
    private static void receive(Packet out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.write(bytes);
        Receiver.received.addElement(Packet.read(new ByteArrayInputStream(bytes.toByteArray())));
        Game.runFrame();
    }

    private static void expectNotice(final String text) {
        runUntil(new Condition() {
            boolean met() {
                return Game.pendingScreen instanceof PopupScreen
                        && text.equals(PopupScreenTest.text(Game.pendingScreen));
            }
        });
    }

    private abstract static class Condition {
        abstract boolean met();
    }

    /** Runs frames until the condition holds; fails after five seconds. */
    private static void runUntil(Condition c) {
        long end = System.currentTimeMillis() + 5000;
        while (!c.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Game.runFrame();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void press(int keyCode) {
        Game.keyDown(keyCode);
        Game.keyUp(keyCode);
        Game.runFrame();
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
