package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection to the game server, one instance ({@link #getInstance()}). {@link #connect}
 * opens it on a LoadTask thread; the sends below each build one {@link Packet} and queue it for
 * the sender thread (a {@link QueueWorker}), which writes them once the server has answered the
 * greeting. The receiver ({@link #getReceiver}) reads the server's packets; the game loop applies
 * them (Receiver.applyReceived).
 *
 * <p>The server address is the system property (or MIDlet property) server.host, default
 * 127.0.0.1, and server.port, default 5555.
 *
 * <p>Packets sent (type: fields):
 * <pre>
 *  -40 HELLO        (none; written unqueued as the first packet)
 *   10 LOGIN        user, pass, version, extra1, extra2, extra3 (String), serverId (byte), deviceId (String)
 *   11 REPORT       code (byte); 61 asks for the map names
 *   12 CHAT         channel (byte 0 all, 1 party, 2 whisper), to (String), text (String)
 *   13 COMMAND      command (byte), name (String)
 *   14 REQUEST      kind (byte), name (String)
 *   15 CHALLENGE    kind (byte), name (String), mode (byte), stake (short), value (int)
 *   16 GIFT         amount (byte), name (String)
 *   17 FRIEND       kind (byte), name (String)
 *   18 TO_PLAYER    name (String), kind (byte)
 *   19 MATCH        code (byte)
 *   20 JOIN_ROOM    room (byte)
 *   21 SELECT_ROOM  room (byte)
 *   22 USE_ITEM     itemId (short)
 *   23 OPEN_SHOP    shopId (short)
 *   24 ACTION       action (int), data (int length + bytes), text (String), unitId (short), itemId (int), flag (byte)
 *   25 EQUIP        itemId (byte), slot (byte)
 *   26 USE          slot (byte), itemId (byte)
 *   27 SLOT         id (short), answer (byte), kind (byte)
 *   28 TARGET       kind (byte), name (String)
 *   29 INTERACT     npcId (byte)
 *   30 ANSWERS      actionCode (short), count (byte), answers (String each)
 *   31 CHOICE       mode (short), actionCode (short), count (byte), values (String each)
 *   32 SKILL        slot (byte), targetType (byte), count (byte), targets (id short, team byte each)
 *   33 ITEMS        slot (byte), count (byte), targets (id short, team byte each)
 *   34 SINGLE       slot (byte), count (byte), targets (id short, team byte each)
 *   35 LANGUAGE     code (String)
 *   36 SERVER_CMD   command (short), arg1 (byte), arg2 (byte)
 *   37 REBUILD      command (byte 0 done, 1 start, 2 pick), index (byte)
 *   38 PING         monsterId (short)
 *   39 ITEM_INFO    itemId (short)
 *   40 STRIKE       monsterId (short): the monster strikes the player; the server reports the blow
 *   41 MOVE         x (short), y (short): where the player's hero has walked; the server passes it
 *                   on to the others on his map (UNIT_MOVE)
 *   57 MISSILE      targetId (int), x (int), y (int)  (HomingMissile builds it: send(Packet))
 *  110 EFFECT_SHEET effectId (short)
 *  111 EFFECT_DATA  effectId (short)
 * </pre>
 * The packets received are listed on {@link Receiver}.
 */
public final class Network
{
    public static final byte HELLO = -40;
    public static final byte LOGIN = 10;
    public static final byte REPORT = 11;
    public static final byte CHAT = 12;
    public static final byte COMMAND = 13;
    public static final byte REQUEST = 14;
    public static final byte CHALLENGE = 15;
    public static final byte GIFT = 16;
    public static final byte FRIEND = 17;
    public static final byte TO_PLAYER = 18;
    public static final byte MATCH = 19;
    public static final byte JOIN_ROOM = 20;
    public static final byte SELECT_ROOM = 21;
    public static final byte USE_ITEM = 22;
    public static final byte OPEN_SHOP = 23;
    public static final byte ACTION = 24;
    public static final byte EQUIP = 25;
    public static final byte USE = 26;
    public static final byte SLOT = 27;
    public static final byte TARGET = 28;
    public static final byte INTERACT = 29;
    public static final byte ANSWERS = 30;
    public static final byte CHOICE = 31;
    public static final byte SKILL = 32;
    public static final byte ITEMS = 33;
    public static final byte SINGLE = 34;
    public static final byte LANGUAGE = 35;
    public static final byte SERVER_CMD = 36;
    public static final byte REBUILD = 37;
    public static final byte PING = 38;
    public static final byte ITEM_INFO = 39;
    public static final byte STRIKE = 40;
    public static final byte MOVE = 41;

    /** Set when a connect attempt was given up; LoadTask then reports nothing. */
    static boolean aborted;

    private static Network instance;

    /** True once the server has answered the greeting; the sender thread writes only then. */
    public boolean connected;
    /** True while a connect attempt is under way. */
    public boolean connecting;
    /** True from the start of a connect attempt until disconnect; the threads run while it is. */
    public boolean running;
    OutputStream output;
    Thread senderThread;
    /** When the streams were opened (ms). */
    long connectTime;
    /** Told when the connect attempt fails; null when nobody waits for it. */
    LoginScreen errorHandler;
    /** The sender job; its queue holds the packets not yet written. */
    final QueueWorker sender;

    private SocketLink link;
    private InputStream input;
    private final Object writeLock = new Object();

    private Network()
    {
        sender = new QueueWorker(this);
    }

    public static Network getInstance()
    {
        if (instance == null)
        {
            instance = new Network();
        }
        return instance;
    }

    static void setConnection(Network n, SocketLink link)
    {
        n.link = link;
    }

    static SocketLink getConnection(Network n)
    {
        return n.link;
    }

    static void setInput(Network n, InputStream in)
    {
        n.input = in;
    }

    static InputStream getInput(Network n)
    {
        return n.input;
    }

    /** A new receiver job reading this connection's input. */
    static Runnable getReceiver(Network n)
    {
        return new Receiver(n, n.input);
    }

    /**
     * Writes one packet now. A write that fails drops the connection (the receiver then reports
     * it), so callers need not handle errors.
     */
    static void send(Network n, Packet packet)
    {
        OutputStream out = n.output;
        if (out == null)
        {
            return;
        }
        try
        {
            synchronized (n.writeLock)
            {
                packet.write(out);
            }
        }
        catch (Exception e)
        {
            n.connectionLost();
        }
    }

    /** The server's host: property server.host, else 127.0.0.1. */
    static String serverHost()
    {
        String host = property("server.host");
        return host == null ? "127.0.0.1" : host;
    }

    /** The server's port: property server.port, else 5555. */
    static int serverPort()
    {
        String port = property("server.port");
        if (port != null)
        {
            try
            {
                return Integer.parseInt(port.trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return 5555;
    }

    /** A system property, else the MIDlet property of that name; null when neither is set. */
    private static String property(String name)
    {
        String value = null;
        try
        {
            value = System.getProperty(name);
        }
        catch (Exception e)
        {
        }
        if ((value == null || value.length() == 0) && com.silverknight.TemMidlet.instance != null)
        {
            value = com.silverknight.TemMidlet.instance.getAppProperty(name);
        }
        return (value == null || value.length() == 0) ? null : value;
    }

    /**
     * Starts connecting, unless a connection is open or being opened. handler (may be null) is
     * told if the attempt fails.
     */
    public final void connect(LoginScreen handler)
    {
        errorHandler = handler;
        if (running || connecting)
        {
            return;
        }
        connecting = true;
        LoginState.connecting = true;
        // What was queued while disconnected (monster pings and the like) is dropped: the new
        // connection's first packet is the login that follows.
        sender.queue.removeAllElements();
        new Thread(new LoadTask(this, serverHost(), serverPort())).start();
    }

    /** Called by LoadTask and ConnectWatcher when an attempt fails: tells the waiting screen. */
    final void reportError()
    {
        connecting = false;
        running = false;
        // What was queued for the failed attempt is dropped; the next attempt queues its own.
        sender.queue.removeAllElements();
        LoginState.busy = false;
        LoginState.connecting = false;
        LoginScreen handler = errorHandler;
        errorHandler = null;
        if (handler != null)
        {
            handler.connectFailed();
        }
    }

    /** Called by the receiver once the server has answered the greeting. */
    final void onConnected()
    {
        connected = true;
        connecting = false;
        LoginState.connecting = false;
        errorHandler = null;
    }

    /** Closes the connection on purpose: the threads end, unsent packets are dropped. */
    public final void disconnect()
    {
        close();
        LoginState.loggedIn = false;
        LoginState.busy = false;
        LoginState.connecting = false;
    }

    /** Gives up a connect attempt that took too long; the login state is kept. */
    final void abort()
    {
        close();
        LoginState.busy = false;
        LoginState.connecting = false;
    }

    /**
     * The connection broke while open. The login stays marked, so the reconnect box can offer to
     * log in again.
     */
    final void connectionLost()
    {
        boolean wasOpen = running;
        close();
        LoginState.busy = false;
        LoginState.connecting = false;
        if (wasOpen && LoginState.loggedIn)
        {
            // A waiting box: after its time it offers relogin and exit, and retries by itself.
            PopupScreen wait = new PopupScreen();
            wait.showInfo(Assets.disconnectedMessage, null);
            Game.pendingScreen = wait;
        }
    }

    private void close()
    {
        running = false;
        connected = false;
        connecting = false;
        output = null;
        // A receiver still reading the closed input is no longer this connection's: its end
        // reports no loss, which would close the next connection as it opens.
        input = null;
        sender.queue.removeAllElements();
        SocketLink l = link;
        link = null;
        if (l != null)
        {
            l.close();
        }
        // What this connection received and the game did not apply yet is dropped with it.
        Receiver.received.removeAllElements();
        // A match ends with the connection (the server ends it as the player goes).
        Session.update(Session.IDLE, "");
        // The sender ends before a new connection can start another one on the same queue.
        Thread sending = senderThread;
        if (sending != null && sending != Thread.currentThread())
        {
            try
            {
                sending.join(1000L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /** Queues a packet for the sender thread. */
    public final void send(Packet packet)
    {
        sender.queue.addElement(packet);
    }

    private static void writeTargets(Packet p, PopupMenu targets)
    {
        int n = targets == null ? 0 : targets.size();
        int count = 0;
        for (int i = 0; i < n; i++)
        {
            if (targets.get(i) instanceof ItemSlot)
            {
                count++;
            }
        }
        p.writeByte(count);
        for (int i = 0; i < n; i++)
        {
            Object o = targets.get(i);
            if (o instanceof ItemSlot)
            {
                p.writeShort(((ItemSlot) o).itemId);
                p.writeByte(((ItemSlot) o).slot);
            }
        }
    }

    /**
     * Logs in (connecting first when needed; the packet waits in the queue until the server has
     * answered the greeting). The reply is the login result (Receiver).
     */
    public final void login(String user, String pass, String version, String extra1,
            String extra2, String extra3, byte serverId, String deviceId)
    {
        Credentials.user.set(user);
        Credentials.pass.set(pass);
        LoginState.busy = true;
        if (!running)
        {
            connect(errorHandler);
        }
        send(new Packet(LOGIN).writeString(user).writeString(pass).writeString(version)
                .writeString(extra1).writeString(extra2).writeString(extra3)
                .writeByte(serverId).writeString(deviceId));
    }

    /** Reports a missing piece of data; code 61 asks for the map names. */
    public final void sendError(byte code)
    {
        send(new Packet(REPORT).writeByte(code));
    }

    /** A chat line: channel 0 all, 1 party, 2 whisper to the named player. */
    public final void sendChat(byte channel, String to, String text)
    {
        send(new Packet(CHAT).writeByte(channel).writeString(to).writeString(text));
    }

    /**
     * A command about a player or the party: 0 follow, 1 mode, 3 kick the named member, 4 the
     * party owner's option, 5 leave the party.
     */
    public final void sendCommand(byte command, String name)
    {
        send(new Packet(COMMAND).writeByte(command).writeString(name));
    }

    /** Kind 0 starts a party; kind 1 invites the named player to it. */
    public final void sendRequest(byte kind, String name)
    {
        send(new Packet(REQUEST).writeByte(kind).writeString(name));
    }

    public final void sendChallenge(byte kind, String name, byte mode, short stake, int value)
    {
        send(new Packet(CHALLENGE).writeByte(kind).writeString(name).writeByte(mode)
                .writeShort(stake).writeInt(value));
    }

    public final void sendGift(byte amount, String name)
    {
        send(new Packet(GIFT).writeByte(amount).writeString(name));
    }

    public final void sendFriendRequest(byte kind, String name)
    {
        send(new Packet(FRIEND).writeByte(kind).writeString(name));
    }

    /** Asks for the named player's card (kind 0); the reply opens ShopScreen on him. */
    public final void sendToPlayer(String name, byte kind)
    {
        send(new Packet(TO_PLAYER).writeString(name).writeByte(kind));
    }

    public final void requestMatch(byte code)
    {
        send(new Packet(MATCH).writeByte(code));
    }

    /** Enters a room (map); the reply is a room change. -1 leaves for the home room. */
    public final void joinRoom(byte room)
    {
        send(new Packet(JOIN_ROOM).writeByte(room));
    }

    public final void selectRoom(byte room)
    {
        send(new Packet(SELECT_ROOM).writeByte(room));
    }

    public final void useItem(short itemId)
    {
        send(new Packet(USE_ITEM).writeShort(itemId));
    }

    public final void openShop(short shopId)
    {
        send(new Packet(OPEN_SHOP).writeShort(shopId));
    }

    /** Action 1 asks for a player's card, 5 buys the item he wears, 15 claims a reward. */
    public final void sendAction(int action, byte[] data, String text, short unitId, int itemId,
            byte flag)
    {
        send(new Packet(ACTION).writeInt(action).writeBytes(data).writeString(text)
                .writeShort(unitId).writeInt(itemId).writeByte(flag));
    }

    /** An action with no further fields. */
    public final void sendAction(byte action)
    {
        sendAction(action, null, "", (short) 0, 0, (byte) 0);
    }

    /** Equips the item into the slot; the reply updates Item.registry and the stats. */
    public final void sendEquip(byte itemId, byte slot)
    {
        send(new Packet(EQUIP).writeByte(itemId).writeByte(slot));
    }

    /**
     * Asks what the item in the slot would do: the reply carries the player's stats with it and
     * the item's text lines.
     */
    public final void sendUse(byte slot, byte itemId)
    {
        send(new Packet(USE).writeByte(slot).writeByte(itemId));
    }

    /**
     * Answers a task offer (kind 2: answer 0 accepts, 1 declines) or accepts another player's
     * question (Receiver.QUESTION: its id, type and mode).
     */
    public final void sendSlot(short id, byte answer, byte kind)
    {
        send(new Packet(SLOT).writeShort(id).writeByte(answer).writeByte(kind));
    }

    public final void sendTarget(byte kind, String name)
    {
        send(new Packet(TARGET).writeByte(kind).writeString(name));
    }

    public final void sendInteract(byte npcId)
    {
        send(new Packet(INTERACT).writeByte(npcId));
    }

    public final void sendAnswers(short actionCode, String[] answers)
    {
        Packet p = new Packet(ANSWERS).writeShort(actionCode).writeByte(answers.length);
        for (int i = 0; i < answers.length; i++)
        {
            p.writeString(answers[i]);
        }
        send(p);
    }

    public final void sendChoice(short mode, short actionCode, PopupMenu values)
    {
        Packet p = new Packet(CHOICE).writeShort(mode).writeShort(actionCode)
                .writeByte(values.size());
        for (int i = 0; i < values.size(); i++)
        {
            Object v = values.get(i);
            p.writeString(v == null ? "" : v.toString());
        }
        send(p);
    }

    /** A skill cast on the targets (ItemSlots: unit id, team). */
    public final void sendSkill(byte slot, byte targetType, PopupMenu targets)
    {
        Packet p = new Packet(SKILL).writeByte(slot).writeByte(targetType);
        writeTargets(p, targets);
        send(p);
    }

    /** An attack with the skill in the slot on players' side targets. */
    public final void sendItems(PopupMenu targets, byte slot)
    {
        Packet p = new Packet(ITEMS).writeByte(slot);
        writeTargets(p, targets);
        send(p);
    }

    /** An attack with the skill in the slot on monsters. */
    public final void sendSingle(PopupMenu targets, byte slot)
    {
        Packet p = new Packet(SINGLE).writeByte(slot);
        writeTargets(p, targets);
        send(p);
    }

    public final void setLanguage(String code)
    {
        send(new Packet(LANGUAGE).writeString(code));
    }

    public final void sendServerCommand(short command, byte arg1, byte arg2)
    {
        send(new Packet(SERVER_CMD).writeShort(command).writeByte(arg1).writeByte(arg2));
    }

    /** A rebuild step: 0 done, 1 start with the listed item index, 2 pick a slot. */
    public final void send(byte command, byte index)
    {
        send(new Packet(REBUILD).writeByte(command).writeByte(index));
    }

    /** Asks for effect data by id: type 110 the effect's sheet image, 111 its animation data. */
    public final void send(byte type, short id)
    {
        send(new Packet(type).writeShort(id));
    }

    /** A monster's periodic ping; the server answers with where the monster is going. */
    public final void send(short monsterId)
    {
        send(new Packet(PING).writeShort(monsterId));
    }

    /** A monster strikes the player; the server works out the blow and reports it (an ACTION). */
    public final void strike(short monsterId)
    {
        send(new Packet(STRIKE).writeShort(monsterId));
    }

    /** The player's hero has walked to (x, y) (map pixels); the others on his map see it. */
    public final void move(int x, int y)
    {
        send(new Packet(MOVE).writeShort(x).writeShort(y));
    }

    /** Asks for the catalogue entry of an item id; the reply adds it to Item's catalogue. */
    public final void requestItem(short itemId)
    {
        send(new Packet(ITEM_INFO).writeShort(itemId));
    }
}
