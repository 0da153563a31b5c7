package unnamed;

/**
 * The quick start of the main menu: picks the one server the settings name (server.host /
 * server.port; LoginState.serverId 0), opens the login form and, when a login is stored in
 * "user_pass", logs in with it at once.
 */
public final class ServerInit
{
    public ServerInit()
    {
        LoginState.serverId = 0;
        LoginScreen form = new LoginScreen();
        if (Credentials.prepare())
        {
            form.logIn();
        }
    }
}
