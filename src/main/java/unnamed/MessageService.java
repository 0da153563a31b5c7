package unnamed;

/**
 * Chat: sends the player's lines (to the composer's recipient) and keeps the lines the server
 * relays, the last few of which the game screen shows (GameScreen.chatLines); a line also shows
 * over its sender's head.
 */
public final class MessageService
{
    /** How many recent lines the game screen shows. */
    public static final int SHOWN = 3;
    /** How many lines the log keeps. */
    public static final int KEPT = 30;

    private static MessageService instance;

    /** Received lines, oldest first, as shown ("name: text", party and whispers marked). */
    public final PopupMenu log = new PopupMenu();

    public static MessageService getInstance()
    {
        if (instance == null)
        {
            instance = new MessageService();
        }
        return instance;
    }

    /** Sends a line to whom the composer names (everybody when it names nobody). */
    public final void send(String text)
    {
        MessageDialog d = MessageDialog.getInstance();
        Network.getInstance().sendChat(d.channel, d.recipient, text);
    }

    /** A line relayed by the server. */
    final void receive(byte channel, String from, String text)
    {
        String prefix = channel == 1 ? "[" + Assets.partyTitle + "] " : (channel == 2 ? "* " : "");
        synchronized (log)
        {
            log.add(prefix + from + ": " + text);
            while (log.size() > KEPT)
            {
                log.removeAt(0);
            }
            int n = Math.min(SHOWN, log.size());
            String[] shown = new String[n];
            for (int i = 0; i < n; i++)
            {
                shown[i] = (String) log.get(log.size() - n + i);
            }
            GameScreen.chatLines = shown;
        }
        for (int i = 0; i < GameScreen.units.size(); i++)
        {
            Object o = GameScreen.units.get(i);
            if (o instanceof Hero && from.equals(((Hero) o).name))
            {
                ((Hero) o).chatText = text;
            }
        }
    }
}
