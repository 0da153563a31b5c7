package unnamed;

/**
 * Where the login stands: logged in, a login under way (busy), a connect under way, and the
 * server the player chose (sent with the login).
 */
public final class LoginState
{
    /** Set by the server's login result; cleared by a deliberate disconnect. */
    public static boolean loggedIn;
    /** A login has been sent and its result has not come back yet. */
    public static boolean busy;
    /** A connect attempt is under way. */
    public static boolean connecting;
    /** The server (row of the server list) the login goes to; 0 is the one stand-in server. */
    public static byte serverId;
}
