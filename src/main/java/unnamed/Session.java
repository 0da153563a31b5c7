package unnamed;

/**
 * A match against another player. {@link #current} is the match the player is in (null when
 * none); {@link #state} is where the match search stands.
 */
public final class Session
{
    /** No match and no search. */
    public static final int IDLE = 0;
    /** The server is looking for an opponent. */
    public static final int SEARCHING = 1;
    /** Matched: {@link #current} names the opponent. */
    public static final int MATCHED = 2;

    public static Session current;
    public static int state = IDLE;

    /** The name the server knows the opponent by. */
    public final String opponentName;

    public Session(String opponentName)
    {
        this.opponentName = opponentName;
    }

    /** Applies a match result from the server: a matched state with the opponent, or no match. */
    static void update(int newState, String opponent)
    {
        state = newState;
        current = (newState == MATCHED && opponent.length() > 0) ? new Session(opponent) : null;
    }
}
