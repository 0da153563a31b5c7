package unnamed;

/**
 * The login form: a name and a password field, "Log in" on the left soft key and "Back" on the
 * right. Logging in connects to the server (server.host / server.port) and sends the login; the
 * server's answer either enters the world (Receiver) or shows its reason here. A new name makes
 * a new account on the server. Creating the form opens it over the current screen.
 */
public final class LoginScreen extends BaseScreen
{
    private static final int LOGIN = 0;
    private static final int BACK = 1;

    /** The form on screen, told of a refused login; null when none is open. */
    private static LoginScreen shown;

    private final TextBox2 userField;
    private final TextBox2 passField;
    /** The line under the fields: what is going on, or why the login failed. */
    String status;

    public LoginScreen()
    {
        int width = Math.min(Game.screenWidth - 40, 160);
        int left = Game.centerX - width / 2;
        int top = Game.screenHeight / 4;
        userField = new TextBox2(left, top + 20, width);
        userField.setLabel(Assets.userLabel);
        userField.setMaxLength(16);
        passField = new TextBox2(left, top + 20 + TextBox2.lineHeight() + 24, width);
        passField.setLabel(Assets.passLabel);
        passField.setMaxLength(16);
        passField.setInputType(TextBox2.PASSWORD);
        if (Credentials.prepare())
        {
            userField.setText(Credentials.user.get());
            passField.setText(Credentials.pass.get());
        }
        userField.setFocused(true);
        status = Assets.loginHint;
        focused = new Button(Assets.loginLabel, LOGIN, this);
        altFocus = new Button(Assets.backLabel, BACK, this);
        shown = this;
        enter(Game.currentScreen);
    }

    /** The server refused the login: the form shows why (nothing when no form is open). */
    static void loginFailed(String reason)
    {
        if (shown != null)
        {
            shown.status = reason;
        }
    }

    /** The connection could not be made. */
    final void connectFailed()
    {
        status = Assets.connectFailedText;
    }

    /** Sends the login with what the fields hold. */
    final void logIn()
    {
        String user = userField.getText().trim();
        if (user.length() == 0)
        {
            userField.setFocused(true);
            passField.setFocused(false);
            status = Assets.loginHint;
            return;
        }
        if (LoginState.busy)
        {
            return;
        }
        status = Assets.connectingText;
        Network network = Network.getInstance();
        network.connect(this);
        network.login(user, passField.getText(), Build.version, "0", "0", "0", LoginState.serverId,
                Config.deviceId);
    }

    public final void onButtonAction(int id, int value)
    {
        super.onButtonAction(id, value);
        if (id == LOGIN)
        {
            logIn();
        }
        else if (id == BACK)
        {
            shown = null;
            close();
        }
    }

    public final void onEnter()
    {
        super.onEnter();
        shown = this;
    }

    /** Keys 2 and 8 move between the fields; fire edits the one with focus. */
    public final void handleInput()
    {
        super.handleInput();
        if (Game.keys[2] || Game.keys[8])
        {
            Game.consumeKey(Game.keys[2] ? 2 : 8);
            boolean onUser = userField.isFocused();
            userField.setFocused(!onUser);
            passField.setFocused(onUser);
        }
        if (Game.keys[5])
        {
            Game.consumeKey(5);
            userField.handleKey(5);
            passField.handleKey(5);
        }
        userField.handleClick();
        passField.handleClick();
        if (userField.isFocused() && passField.isFocused())
        {
            // A tap on one field takes the focus from the other.
            if (userField.waitingForInput)
            {
                passField.setFocused(false);
            }
            else
            {
                userField.setFocused(false);
            }
        }
    }

    public final void update()
    {
        super.update();
        userField.update();
        passField.update();
    }

    public final void paint(Graphics g)
    {
        Game.resetOrigin(g);
        g.setColor(Draw.colors[0]);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int width = userField.width + 20;
        int left = userField.x - 10;
        int top = userField.y - 20 - FontLib.title.height() - 10;
        int height = passField.y + TextBox2.lineHeight() + 50 - top;
        Draw.panel(g, left, top, width, height, Assets.loginTitle);
        FontLib.small.drawString(g, Assets.userLabel, userField.x, userField.y - FontLib.small.height() - 2, 0);
        userField.render(g);
        FontLib.small.drawString(g, Assets.passLabel, passField.x, passField.y - FontLib.small.height() - 2, 0);
        passField.render(g);
        String[] lines = FontLib.small.wrap(status, width - 20);
        for (int i = 0; i < lines.length; i++)
        {
            FontLib.small.drawString(g, lines[i], Game.centerX,
                    passField.y + TextBox2.lineHeight() + 8 + i * FontLib.small.height(), 2);
        }
        super.paint(g);
    }
}
