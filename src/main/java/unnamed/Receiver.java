package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the server's packets while the connection runs and applies each one where the game waits
 * for it. A read error ends the connection.
 *
 * <p>Packets received (type: fields):
 * <pre>
 *  -40 HELLO         version (short)
 *   50 LOGIN_RESULT  result (byte 0 known account, 1 new account, 2 refused), text (String);
 *                    when not refused: playerId (short), name (String), mapId (byte), x (short), y (short),
 *                    hp (int), maxHp (int), level (short)
 *   51 UNIT_ADD      kind (byte 0 monster, 1 player), id (short), name (String), x (short), y (short),
 *                    sprite (short), type (byte), hp (int), maxHp (int)
 *   52 UNIT_MOVE     id (short), team (byte), x (short), y (short)
 *   53 UNIT_REMOVE   id (short), team (byte)
 *   54 CHAT          channel (byte), from (String), text (String)
 *   55 PARTY         count (byte; 0 = no party), owner (String),
 *                    per member: name (String), level (short), hp (int), maxHp (int), mapIndex (byte), area (byte)
 *   56 PLAYER_CARD   id (short), name (String), hp (int), maxHp (int), mode (byte), count (byte),
 *                    per item: slot (byte), item
 *   58 STATS         slot (byte), itemId (byte), count (byte), stats (type byte, value int, max int each),
 *                    labels (byte count + String each), lines (byte count + String each), info (String)
 *   59 EQUIP_RESULT  slot (byte), item, hp (int), maxHp (int), count (byte), stats (as STATS)
 *   60 REBUILD       command (byte 1 start, 2 pick), slot (byte), item
 *   61 MAP_NAMES     count (byte), names (String each), saved count (byte), pairs (key String, value String each)
 *   62 MATCH         state (byte 1 searching, 2 matched), opponent (String)
 *   63 TASK_OFFER    requestId (short), name (String), message (String)
 *   64 NOTICE        text (String)
 *   65 ACTION        actionType (int), actorId (short), actorTeam (byte), count (byte),
 *                    per target: id (short), team (byte), amount (int), health left (int)
 *   66 ROOM          mapId (byte), x (short), y (short)
 *   67 TASK_DONE     requestId (short)
 *   68 ITEM_INFO     item
 *   69 PROMPT        an input to fill in and send back (see Game.openPrompt)
 *  110 EFFECT_SHEET  effectId (short), png (int length + bytes)
 *  111 EFFECT_DATA   effectId (short), data (int length + bytes)
 * </pre>
 * An item is: id (short), type (byte), category (byte), level (byte), name (String),
 * description (byte count + String each), price (int).
 */
final class Receiver implements Runnable
{
    static final byte LOGIN_RESULT = 50;
    static final byte UNIT_ADD = 51;
    static final byte UNIT_MOVE = 52;
    static final byte UNIT_REMOVE = 53;
    static final byte CHAT = 54;
    static final byte PARTY = 55;
    static final byte PLAYER_CARD = 56;
    static final byte STATS = 58;
    static final byte EQUIP_RESULT = 59;
    static final byte REBUILD = 60;
    static final byte MAP_NAMES = 61;
    static final byte MATCH = 62;
    static final byte ITEM_INFO = 68;
    static final byte TASK_OFFER = 63;
    static final byte NOTICE = 64;
    static final byte ACTION = 65;
    static final byte ROOM = 66;
    static final byte TASK_DONE = 67;
    static final byte PROMPT = 69;
    static final byte EFFECT_SHEET = 110;
    static final byte EFFECT_DATA = 111;

    private final Network network;
    private final InputStream input;

    Receiver(Network network, InputStream input)
    {
        this.network = network;
        this.input = input;
    }

    public final void run()
    {
        try
        {
            while (network.running)
            {
                Packet p = Packet.read(input);
                try
                {
                    handle(p);
                }
                catch (Exception e)
                {
                    // A short or unusable packet: skip it and read on.
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            // Only the input that still belongs to the open connection reports the loss.
            if (network.running && Network.getInput(network) == input)
            {
                network.connectionLost();
            }
        }
    }

    /** Applies one packet from the server. */
    final void handle(Packet p) throws IOException
    {
        switch (p.type)
        {
        case Network.HELLO:
            p.readShort();
            network.onConnected();
            break;
        case LOGIN_RESULT:
            loginResult(p);
            break;
        case UNIT_ADD:
            addUnit(p);
            break;
        case UNIT_MOVE:
            moveUnit(p);
            break;
        case UNIT_REMOVE: {
            Npc unit = GameScreen.findUnit(p.readShort(), p.readByte());
            if (unit != null && unit != GameScreen.playerUnit)
            {
                unit.dead = true;
            }
            break;
        }
        case CHAT:
            MessageService.getInstance().receive(p.readByte(), p.readString(), p.readString());
            break;
        case PARTY:
            party(p);
            break;
        case PLAYER_CARD:
            playerCard(p);
            break;
        case STATS:
            stats(p);
            break;
        case EQUIP_RESULT:
            equipResult(p);
            break;
        case REBUILD:
            rebuild(p);
            break;
        case MAP_NAMES:
            mapNames(p);
            break;
        case ITEM_INFO:
            Item.addTemplate(readItem(p));
            break;
        case MATCH:
            Session.update(p.readByte(), p.readString());
            break;
        case TASK_OFFER: {
            ListenerTask task = new ListenerTask();
            task.requestId = p.readShort();
            task.name = p.readString();
            task.message = p.readString();
            PopupScreen offer = new PopupScreen();
            offer.showRequest(task);
            Game.pendingScreen = offer;
            break;
        }
        case NOTICE:
            Game.openScreen(p.readString());
            break;
        case PROMPT:
            Game.openPrompt(p);
            break;
        case ACTION:
            action(p);
            break;
        case ROOM:
            room(p.readByte(), p.readShort(), p.readShort());
            break;
        case TASK_DONE:
            p.readShort();
            Cache.spinner.setVisible(false);
            break;
        case EFFECT_SHEET: {
            short id = p.readShort();
            Bitmap sheet = Bitmap.decode(p.readBytes());
            EffectCache entry = (EffectCache) EffectCache.cache.get(String.valueOf(id));
            if (entry != null && sheet != null)
            {
                // The placeholder handed out before is filled, so its holders see the sheet.
                entry.sprite.image = sheet.image;
            }
            break;
        }
        case EFFECT_DATA: {
            short id = p.readShort();
            TimedBytes entry = (TimedBytes) SpecialEffect.dataCache.get(id + "");
            if (entry == null)
            {
                entry = new TimedBytes();
                SpecialEffect.dataCache.put(id + "", entry);
            }
            entry.data = p.readBytes();
            entry.timestamp = Clock.now() / 1000L;
            break;
        }
        default:
            break;
        }
    }

    private static void mapNames(Packet p) throws IOException
    {
        Particles.mapNames = p.readStrings();
        Cache saved = new Cache();
        int count = p.readByte();
        for (int i = 0; i < count; i++)
        {
            saved.put(p.readString(), p.readString());
        }
        Cache.saved = saved;
    }

    private void loginResult(Packet p) throws IOException
    {
        byte result = p.readByte();
        String text = p.readString();
        LoginState.busy = false;
        if (result == 2)
        {
            LoginState.loggedIn = false;
            LoginScreen.loginFailed(text);
            return;
        }
        Hero hero = GameScreen.playerUnit;
        hero.id = p.readShort();
        hero.name = p.readString();
        byte mapId = p.readByte();
        short x = p.readShort();
        short y = p.readShort();
        hero.health = p.readInt();
        hero.maxHealth = p.readInt();
        hero.level = p.readShort();
        hero.team = 1;
        LoginState.loggedIn = true;
        Credentials.save();
        Idle.armed = false;
        Game.closePopups();
        room(mapId, x, y);
        if (Game.currentScreen != Game.gameScreen || Game.gameScreen == null)
        {
            Game.startPlay();
        }
    }

    /** Leaves the units of the old room and puts the player into the new one. */
    private static void room(byte mapId, short x, short y)
    {
        Game.enterLevel(Level.load(mapId));
        Hero hero = GameScreen.playerUnit;
        hero.posX = x;
        hero.posY = y;
        hero.goalX = x;
        hero.goalY = y;
        BaseScreen.camera.setBounds(Game.level.width * Config.tileSize - Game.screenWidth,
                Game.level.height * Config.tileSize - Game.screenHeight,
                x - Game.screenWidth / 2, y - Game.screenHeight / 2);
    }

    private static void addUnit(Packet p) throws IOException
    {
        byte kind = p.readByte();
        short id = p.readShort();
        String name = p.readString();
        short x = p.readShort();
        short y = p.readShort();
        short sprite = p.readShort();
        byte type = p.readByte();
        int hp = p.readInt();
        int maxHp = p.readInt();
        byte team = (byte) (kind == 0 ? 0 : 1);
        for (int i = 0; i < GameScreen.units.size(); i++)
        {
            Npc known = (Npc) GameScreen.units.get(i);
            if (known != null && !known.dead && known.id == id && known.team == team)
            {
                return;
            }
        }
        Npc unit;
        if (kind == 0)
        {
            unit = new Monster(id, sprite, type, name, x, y, 3 * Config.tileSize, 0);
        }
        else
        {
            unit = new Hero(id, name, x, y);
        }
        unit.team = team;
        unit.hidden = !Player.isVisible(team);
        unit.health = hp;
        unit.maxHealth = maxHp;
        GameScreen.addUnit(unit);
    }

    private static void moveUnit(Packet p) throws IOException
    {
        short id = p.readShort();
        byte team = p.readByte();
        short x = p.readShort();
        short y = p.readShort();
        Npc unit = GameScreen.findUnit(id, team);
        if (unit == null || unit == GameScreen.playerUnit)
        {
            return;
        }
        if (unit instanceof Actor)
        {
            // Monsters walk to their goal themselves.
            ((Actor) unit).goalX = x;
            ((Actor) unit).goalY = y;
        }
        else
        {
            unit.posX = x;
            unit.posY = y;
        }
    }

    private static void party(Packet p) throws IOException
    {
        int count = p.readByte();
        if (count <= 0)
        {
            Hero.activeWindow = null;
            return;
        }
        Party party = new Party();
        party.owner = p.readString();
        for (int i = 0; i < count; i++)
        {
            Waypoints member = new Waypoints();
            member.name = p.readString();
            member.level = p.readShort();
            member.current = p.readInt();
            member.max = p.readInt();
            member.mapIndex = p.readByte();
            member.index = p.readByte();
            party.entries.add(member);
        }
        Hero.activeWindow = party;
    }

    /** Reads an item as the server writes it. */
    static Item readItem(Packet p) throws IOException
    {
        short id = p.readShort();
        byte type = p.readByte();
        byte category = p.readByte();
        Item item = Item.create(type, category);
        item.id = id;
        item.level = p.readByte();
        item.name = p.readString();
        item.description = p.readStrings();
        item.price = p.readInt();
        return item;
    }

    private static Stat[] readStats(Packet p) throws IOException
    {
        Stat[] stats = new Stat[p.readByte()];
        for (int i = 0; i < stats.length; i++)
        {
            stats[i] = new Stat(p.readByte(), p.readInt(), p.readInt());
        }
        return stats;
    }

    private static void playerCard(Packet p) throws IOException
    {
        Npc hero = new Npc();
        hero.id = p.readShort();
        hero.name = p.readString();
        hero.health = p.readInt();
        hero.maxHealth = p.readInt();
        hero.nameTag = hero.name;
        byte mode = p.readByte();
        int count = p.readByte();
        Cache items = new Cache();
        Item worn = null;
        for (int i = 0; i < count; i++)
        {
            byte slot = p.readByte();
            Item item = readItem(p);
            items.put("" + slot, item);
            if (item.type == 1 && worn == null)
            {
                worn = item;
            }
        }
        ShopScreen.hero = hero;
        ShopScreen.itemCache = items;
        Tooltip tip = new Tooltip();
        if (worn != null)
        {
            tip.id = worn.id;
            tip.type = worn.type;
            tip.category = worn.category;
            tip.name = worn.name;
            tip.description = worn.description;
            tip.level = worn.level;
            tip.price = worn.price;
            tip.cost = worn.price * 10;
        }
        ShopScreen.tooltip = tip;
        ShopScreen card = shopScreen();
        card.enter(Game.currentScreen);
        card.setMode(mode);
    }

    private static ShopScreen card;

    /** The one ShopScreen: its constructor builds the buttons, so it is made once. */
    private static ShopScreen shopScreen()
    {
        if (card == null)
        {
            card = new ShopScreen();
        }
        return card;
    }

    private static void stats(Packet p) throws IOException
    {
        p.readByte();
        byte itemId = p.readByte();
        Stat[] stats = readStats(p);
        String[] labels = p.readStrings();
        String[] lines = p.readStrings();
        String info = p.readString();
        CommandTab.pendingStats = stats;
        CommandTab.stats = stats;
        for (int i = 0; i < labels.length && i < CommandTab.labels.length; i++)
        {
            CommandTab.labels[i] = labels[i];
        }
        Item item = Item.get(itemId);
        if (item != null)
        {
            item.subItems = lines;
            item.subInfo = info;
        }
    }

    private static void equipResult(Packet p) throws IOException
    {
        byte slot = p.readByte();
        Item item = readItem(p);
        Hero hero = GameScreen.playerUnit;
        hero.health = p.readInt();
        hero.maxHealth = p.readInt();
        Stat[] stats = readStats(p);
        Item.registry.put("" + slot, item);
        hero.menuItems = stats;
        CommandTab.pendingStats = null;
        CommandTab.stats = stats;
    }

    private static void rebuild(Packet p) throws IOException
    {
        byte command = p.readByte();
        byte slot = p.readByte();
        Item item = readItem(p);
        RebuildScreen.setSelectedSlot(slot);
        if (command == 1)
        {
            RebuildScreen.centerReached = false;
            RebuildScreen.enterRebuildPhase();
        }
        else
        {
            RebuildScreen.showingAnswer = true;
            Item.addTemplate(item);
        }
    }

    private static void action(Packet p) throws IOException
    {
        int actionType = p.readInt();
        short actorId = p.readShort();
        byte actorTeam = p.readByte();
        int count = p.readByte();
        PopupMenu targets = new PopupMenu();
        for (int i = 0; i < count; i++)
        {
            ItemSlot target = new ItemSlot(p.readShort(), p.readByte());
            target.setPixelPosition(p.readInt(), p.readInt());
            targets.add(target);
            // The second value is the health the target has left.
            Npc unit = GameScreen.findUnit(target.itemId, target.slot);
            if (unit != null)
            {
                unit.health = Math.max(0, target.pixelY);
                if (unit.health == 0 && unit != GameScreen.playerUnit)
                {
                    unit.dying = true;
                }
            }
        }
        GameScreen.applyEffect(actionType, actorId, actorTeam, targets);
    }
}
