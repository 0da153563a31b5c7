package unnamed;

import com.silverknight.TemMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Handles the commands of a text box.
 */
final class TextBoxCommandListener implements CommandListener
{

    private TextBox2 owner;
    private final TextBox textBox;

    /**
     * Handles the commands of a text box.
     *
     * @param owner the input that receives the entered text
     * @param textBox the text box whose commands are handled
     */
    TextBoxCommandListener(TextBox2 owner, TextBox textBox)
    {
        this.owner = owner;
        this.textBox = textBox;
    }

    /**
     * Any command ends text input and returns to the game canvas in full-screen mode. Commands are
     * told apart only by their label, so the labels must be exactly "OK" and "Cancel".
     */
    public final void commandAction(final Command c, final Displayable d)
    {
        TextBox2.inputActive = false;
        owner.waitingForInput = false;
        // If selects the 'OK' action
        if (c.getLabel().equals("OK"))
        {
            // The entered text reaches the owner before the chat check below reads the dialog
            // input.
            owner.setText(textBox.getString());
            // A non-blank message is shown on the player, passed on and cleared
            if (MessageDialog.composing)
            {
                // Blank chat text is not sent, but composing still ends.
                if (MessageDialog.getInstance().input.getText().length() > 0)
                {
                    GameScreen.playerUnit.chatText = MessageDialog.getInstance().input.getText();
                    MessageService.getInstance().send(MessageDialog.getInstance().input.getText());
                    MessageDialog.getInstance().input.setText("");
                }
                MessageDialog.composing = false;
            }
            else if (Game.currentScreen != null)
            {
                if (Game.currentScreen == Game.messageScreen)
                {
                    MessagePanel.instance.submit();
                }
            }
        }
        if (c.getLabel().equals("Cancel"))
        {
            if (MessageDialog.composing)
            {
                MessageDialog.composing = false;
            }
        }
        Display.getDisplay(TemMidlet.instance).setCurrent(TemMidlet.canvas);
        ((Canvas) TemMidlet.canvas).setFullScreenMode(true);
    }
}
