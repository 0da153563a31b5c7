package unnamed;

/**
 * The chat composer (Game.textInput): {@link #open} names who the line goes to and opens the
 * native editor on {@link #input}; on "OK" TextBoxCommandListener sends the line through
 * MessageService while {@link #composing}.
 */
public final class MessageDialog
{
    /** True from open until the editor's OK or Cancel. */
    public static boolean composing;

    /** The line being written. */
    public final TextBox2 input;
    /** Who the line goes to: a player's name, Assets.partyTitle for the party, "" for everybody. */
    public String recipient = "";
    /** Chat channel of the recipient: 0 everybody, 1 party, 2 one player. */
    public byte channel;

    MessageDialog()
    {
        input = new TextBox2(10, 10, 150);
        input.setMaxLength(80);
    }

    /** The composer, Game.textInput. */
    public static MessageDialog getInstance()
    {
        return Game.textInput;
    }

    /**
     * Starts a chat line to a player (to), the party (Assets.partyTitle) or everybody ("").
     * title heads the editor ("To ..." when empty), text is the line's start, inputType 0 is any
     * text; with show the editor opens at once, else on the next edit of the input.
     */
    public final void open(String to, String title, String text, byte inputType, boolean show)
    {
        recipient = to == null ? "" : to;
        if (recipient.length() == 0)
        {
            channel = 0;
        }
        else if (recipient.equals(Assets.partyTitle))
        {
            channel = 1;
        }
        else
        {
            channel = 2;
        }
        input.setInputType(inputType);
        input.setText(text);
        input.setLabel(title != null && title.length() > 0 ? title
                : (recipient.length() > 0 ? Assets.chatToLabel + " " + recipient : Assets.chatAllLabel));
        composing = true;
        if (show)
        {
            input.openEditor();
        }
    }
}
