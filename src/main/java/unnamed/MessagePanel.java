package unnamed;

/**
 * The message screen (Game.messageScreen): the chat lines received so far, newest at the bottom,
 * and a line to send to everybody. Fire (or tapping the line) edits it; "Send" sends it, and so
 * does the editor's OK (TextBoxCommandListener calls {@link #submit()}); "Back" closes.
 */
public final class MessagePanel extends BaseScreen
{
    private static final int SEND = 0;
    private static final int BACK = 1;

    public static final MessagePanel instance = new MessagePanel();

    private final TextBox2 input;

    private MessagePanel()
    {
        input = new TextBox2(10, 0, 100);
        input.setMaxLength(80);
        input.setLabel(Assets.chatAllLabel);
        input.setFocused(true);
        focused = new Button(Assets.sendLabel, SEND, this);
        altFocus = new Button(Assets.backLabel, BACK, this);
        Game.messageScreen = this;
    }

    /** Sends the line to everybody and empties it; an empty line is not sent. */
    public final void submit()
    {
        String text = input.getText().trim();
        if (text.length() == 0)
        {
            return;
        }
        Network.getInstance().sendChat((byte) 0, "", text);
        input.setText("");
    }

    public final void onButtonAction(int id, int value)
    {
        super.onButtonAction(id, value);
        if (id == SEND)
        {
            if (input.getText().trim().length() == 0)
            {
                input.openEditor();
            }
            else
            {
                submit();
            }
        }
        else if (id == BACK)
        {
            close();
        }
    }

    /** Places the line above the soft keys, across the screen. */
    public final void onEnter()
    {
        super.onEnter();
        input.x = 10;
        input.y = Game.screenHeight - Button.HEIGHT - TextBox2.lineHeight() - 8;
        input.width = Game.screenWidth - 20;
    }

    public final void handleInput()
    {
        super.handleInput();
        if (Game.keys[5])
        {
            Game.consumeKey(5);
            input.handleKey(5);
        }
        input.handleClick();
        input.setFocused(true);
    }

    public final void update()
    {
        super.update();
        input.update();
    }

    public final void paint(Graphics g)
    {
        Game.resetOrigin(g);
        Draw.panel(g, 0, 0, Game.screenWidth, Game.screenHeight, Assets.messagesTitle);
        FontLib font = FontLib.body;
        int top = FontLib.title.height() + 10;
        int bottom = input.y - 4;
        PopupMenu log = MessageService.getInstance().log;
        synchronized (log)
        {
            if (log.size() == 0)
            {
                FontLib.small.drawString(g, Assets.messagesEmpty, Game.centerX, top, 2);
            }
            // Newest at the bottom: wrap the lines from the last one up until the space is used.
            int y = bottom;
            for (int i = log.size() - 1; i >= 0 && y > top; i--)
            {
                String[] lines = font.wrap((String) log.get(i), Game.screenWidth - 16);
                for (int j = lines.length - 1; j >= 0 && y - font.height() >= top; j--)
                {
                    y -= font.height();
                    font.drawString(g, lines[j], 8, y, 0);
                }
            }
        }
        input.render(g);
        super.paint(g);
    }
}
