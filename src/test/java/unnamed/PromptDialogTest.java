/*
 * Each test logs in a player on the server that Play.server starts. It then makes a PROMPT arrive,
 * either by talking to NPC 2 or by feeding a hand-built PROMPT packet through receive. It fills
 * the dialog's fields and presses the left soft key, then polls until the server's notice reports
 * how many answers it saved. Forms turn up in Game.pendingScreen and text prompts in
 * Game.pendingDialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.field;
import static unnamed.Play.press;
import static unnamed.Play.receive;
import static unnamed.Play.runUntil;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The server asks for input (PROMPT, read by Game.openPrompt) and PromptDialog
 * sends the answers back. The stand-in asks for a form when NPC 2 is first talked to and tells
 * how many answers it saved.
 */
public class PromptDialogTest {
    @Before
    public void logIn() throws Exception {
        Play.clear();
        Play.server();
        // The suffix, System.nanoTime() mod 100000, gives each test a name with up to five varying
        // digits.
        Play.logIn("smith" + System.nanoTime() % 100000);
        // Clears whatever the login opened, so later checks on pendingScreen see only what the
        // test itself causes.
        Game.closePopups();
    }

    @AfterClass
    public static void leave() {
        // Runs once after the last test and drops the connection the tests shared.
        Network.getInstance().disconnect();
    }

    @Test
    public void theFormNpc2AsksForSendsItsAnswers() {
        Network.getInstance().sendInteract((byte) 2);
        // The reply comes over the network, so runUntil keeps running frames until the form is
        // showing.
        assertTrue(runUntil(() -> Game.pendingScreen instanceof PromptDialog));
        PromptDialog form = (PromptDialog) Game.pendingScreen;
        TextBox2[] fields = (TextBox2[]) field(form, "items");
        assertEquals("Name and Motto", 2, fields.length);
        // Only the second field is typed into, yet the notice below still counts both answers.
        fields[1].setText("Steadfast");

        press(Play.SOFT_LEFT);
        expectNotice("Saved 2 answers for form 202.");
    }

    @Test
    public void aFormWithValuesSendsThemAsAChoice() throws IOException {
        // Kind 2, form 9, then two labels and two values, each list after its count byte; the
        // first value, Clover, fills fields[0], and form 9 comes back in the notice.
        receive(new Packet(Receiver.PROMPT).writeByte(2).writeShort(9).writeShort(3)
                .writeString("Horse").writeString("").writeString("")
                .writeByte(2).writeString("Name").writeString("Colour")
                .writeByte(2).writeString("Clover").writeString("Grey").writeInt(0));
        PromptDialog form = (PromptDialog) Game.pendingScreen;
        TextBox2[] fields = (TextBox2[]) field(form, "items");
        assertEquals("the values fill the fields", "Clover", fields[0].getText());

        press(Play.SOFT_LEFT);
        assertNull("sending closes the form", Game.pendingScreen);
        expectNotice("Saved 2 values for form 9.");
    }

    @Test
    public void aTextPromptSendsWhatWasTyped() throws IOException {
        // Kind 0 with empty label and value lists makes a single-line text prompt, which lands in
        // pendingDialog, and the notice counts 1 answer.
        receive(new Packet(Receiver.PROMPT).writeByte(0).writeShort(7).writeShort(0)
                .writeString("Name").writeString("Name your horse").writeString("")
                .writeByte(0).writeByte(0).writeInt(0));
        PromptDialog prompt = (PromptDialog) Game.pendingDialog;
        prompt.editor.setText("Clover");

        press(Play.SOFT_LEFT);
        assertNull("sending closes the prompt", Game.pendingDialog);
        expectNotice("Saved 1 answers for form 7.");
    }

    private static void expectNotice(final String text) {
        // Both the type and the exact text are checked, so an earlier popup left open cannot
        // satisfy the wait.
        assertTrue("notice " + text, runUntil(() -> Game.pendingScreen instanceof PopupScreen && text.equals(Play.text(Game.pendingScreen))));
    }
}
