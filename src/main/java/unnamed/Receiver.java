package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the server's packets while the connection runs and queues them; the game loop applies each
 * one where the game waits for it ({@link #applyReceived}). A read error ends the connection.
 *
 * <p>Packets received (type: fields):
 * <pre>
 *  -40 HELLO         version (short)
 *   50 LOGIN_RESULT  result (byte 0 known account, 1 new account, 2 refused), text (String);
 *                    when not refused: playerId (short), name (String), mapId (byte), x (short), y (short),
 *                    hp (int), maxHp (int), level (short), tier (byte), worn count (byte),
 *                    per worn item: slot (byte), item; carried count (byte), items
 *   51 UNIT_ADD      kind (byte 0 monster, 1 player), id (short), name (String), x (short), y (short),
 *                    sprite (short), type (byte), hp (int), maxHp (int)
 *   52 UNIT_MOVE     id (short), team (byte), x (short), y (short)
 *   53 UNIT_REMOVE   id (short), team (byte)
 *   54 CHAT          channel (byte), from (String), text (String)
 *   55 PARTY         count (byte; 0 = no party), owner (String),
 *                    per member: name (String), level (short), hp (int), maxHp (int), mapIndex (byte), area (byte),
 *                    x (short), y (short)
 *   56 PLAYER_CARD   id (short), name (String), hp (int), maxHp (int), mode (byte), count (byte),
 *                    per item: slot (byte), item
 *   58 STATS         slot (byte), itemId (byte), count (byte), stats (type byte, value int, max int each),
 *                    labels (byte count + String each), lines (byte count + String each), info (String)
 *   59 EQUIP_RESULT  slot (byte), item, hp (int), maxHp (int), count (byte), stats (as STATS)
 *   60 REBUILD       command (byte 0 open, 1 start, 2 pick); open: title (String); else slot (byte), item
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
 *   74 RANK          the player's place on the score table (short; 0 unranked), his level (short),
 *                    his health (int) and full health (int), which a level-up raises
 *   35 LANGUAGE      the answer to Network.setLanguage: code (String), the world screen's labels
 *                    (byte count + String each, in the order Assets.setLabels takes them)
 *  110 EFFECT_SHEET  effectId (short), png (int length + bytes)
 *  111 EFFECT_DATA   effectId (short), data (int length + bytes)
 *   71 LINK          text (String), url (String): a notice whose button opens the link
 *   72 QUESTION      text (String), from (String), id (short), mode (byte), type (byte): another
 *                    player asks; Accept answers SLOT (id, type, mode), type 1 may decline
 *   73 REWARD        title (String), text (String), count (byte), items: a task done, the items
 *                    won join what the player carries and are revealed one by one
 *   70 NPCS          the map's NPCs: one block (int length + bytes) as Npc.readNpcs reads it
 *   80 CHARACTER     class (String), energy (int, percent of full), gold (int), stats (as STATS),
 *                    worn count (byte), per worn item: its bonuses (as STATS)
 * </pre>
 * An item is: id (short), type (byte), category (byte), level (byte), name (String),
 * description (byte count + String each), price (int); a special item (type 9 or category 14)
 * goes on with its detail: cost (int, tenths of a percent), hours left (int), main stat (type
 * byte, value int, top int), power (int), top power (int), top value (int), values (byte count +
 * int each), effects (as STATS).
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
    static final byte NPCS = 70;
    static final byte LINK = 71;
    static final byte RANK = 74;
    static final byte CHARACTER = 80;
    static final byte EFFECT_SHEET = 110;
    static final byte EFFECT_DATA = 111;
    static final byte QUESTION = 72;
    static final byte REWARD = 73;

    /** Packets read and not applied yet, oldest first (see applyReceived). */
    static final Vector received = new Vector();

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
                received.addElement(Packet.read(input));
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

    /**
     * Applies the packets read so far, oldest first, on the game loop's thread (Game.runFrame),
     * so the game's state changes only between frames.
     */
    static void applyReceived()
    {
        while (received.size() > 0)
        {
            Packet p = (Packet) received.elementAt(0);
            received.removeElementAt(0);
            try
            {
                handle(p);
            }
            catch (Exception e)
            {
                // A short or unusable packet: skip it and go on.
                e.printStackTrace();
            }
        }
    }

    /** Applies one packet from the server. */
    static void handle(Packet p) throws IOException
    {
        switch (p.type)
        {
        case Network.HELLO:
            p.readShort();
            Network.getInstance().onConnected();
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
            // Offered for taking up: the popup's confirm answers that the player accepts it; the
            // offering NPC lists it until it is answered.
            task.offer();
            break;
        }
        case NPCS:
            Npc.readNpcs(new java.io.DataInputStream(new java.io.ByteArrayInputStream(p.readBytes())));
            break;
        case NOTICE:
            Game.openScreen(p.readString());
            break;
        case LINK: {
            PopupScreen link = new PopupScreen();
            link.showTextInput(p.readString(), p.readString());
            Game.pendingScreen = link;
            break;
        }
        case PROMPT:
            Game.openPrompt(p);
            break;
        case QUESTION: {
            PopupScreen question = new PopupScreen();
            question.showChoice(p.readString(), p.readString(), p.readShort(), p.readByte(), p.readByte());
            Game.pendingScreen = question;
            break;
        }
        case REWARD:
            reward(p);
            break;
        case RANK:
            GameScreen.playerUnit.ranking = p.readShort();
            GameScreen.playerUnit.level = p.readShort();
            GameScreen.playerUnit.health = p.readInt();
            GameScreen.playerUnit.maxHealth = p.readInt();
            break;
        case CHARACTER:
            character(p);
            break;
        case Network.LANGUAGE:
            GameScreen.playerUnit.language = p.readString();
            Assets.setLabels(p.readStrings());
            GameScreen.getInstance().refreshLabels();
            break;
        case ACTION:
            action(p);
            break;
        case ROOM:
            room(p.readByte(), p.readShort(), p.readShort());
            break;
        case TASK_DONE:
            ListenerTask.answered(p.readShort());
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
            // The download box, if it shows, counts the sheet in.
            if (PopupScreen.progress < PopupScreen.maxProgress)
            {
                PopupScreen.progress++;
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
        MapInfo.mapNames = p.readStrings();
        Cache saved = new Cache();
        int count = p.readByte();
        for (int i = 0; i < count; i++)
        {
            saved.put(p.readString(), p.readString());
        }
        Cache.saved = saved;
    }

    private static void loginResult(Packet p) throws IOException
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
        hero.tier = p.readByte();
        // What the player wears goes into its slots, what it carries into the inventory; both
        // into the catalogue, which the character tab's lists are taken from.
        Item.registry.clear();
        for (int i = p.readByte(); i > 0; i--)
        {
            String slot = "" + p.readByte();
            Item item = readItem(p);
            Item.registry.put(slot, item);
            Item.addTemplate(item);
        }
        Item.inventory.clear();
        for (int i = p.readByte(); i > 0; i--)
        {
            Item item = readItem(p);
            Item.inventory.add(item);
            Item.addTemplate(item);
        }
        hero.team = 1;
        LoginState.loggedIn = true;
        Credentials.save();
        // As after a relogin (PopupScreen): code 61 asks for the map names and the saved table.
        if (MapInfo.mapNames == null || Cache.saved == null)
        {
            Network.getInstance().sendError((byte) 61);
        }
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
        if (Npc.find(id, team) != null)
        {
            return;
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
            unit.goalX = x;
            unit.goalY = y;
        }
        else
        {
            // Another player walks there (Hero.update); from farther than a tile he is put there.
            unit.goalX = x;
            unit.goalY = y;
            if (Npc.distance(unit.posX, unit.posY, x, y) > Config.tileSize)
            {
                unit.posX = x;
                unit.posY = y;
            }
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
            member.x = p.readShort();
            member.y = p.readShort();
            party.entries.add(member);
        }
        // Joining a party (none before) shows its window, unless a popup is up; the window
        // follows later changes itself.
        boolean show = Hero.activeWindow == null && Game.pendingScreen == null;
        Hero.activeWindow = party;
        if (show)
        {
            PopupScreen window = new PopupScreen();
            window.showParty();
            Game.pendingScreen = window;
        }
    }

    /** A task done: the items won are carried from now on and revealed in a popup. */
    private static void reward(Packet p) throws IOException
    {
        String title = p.readString();
        String text = p.readString();
        Player[] won = new Player[p.readByte()];
        for (int i = 0; i < won.length; i++)
        {
            Item item = readItem(p);
            Item.inventory.add(item);
            Item.addTemplate(item);
            won[i] = new Player();
            won[i].type = item.type;
            won[i].category = item.category;
            won[i].frame = item.frame;
            won[i].icon = item.name;
        }
        PopupScreen reveal = new PopupScreen();
        reveal.showReveal(title, won, text, (byte) 0, (byte) 0);
        Game.pendingScreen = reveal;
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
        if (item instanceof Tooltip)
        {
            Tooltip special = (Tooltip) item;
            special.cost = p.readInt();
            special.hours = p.readInt();
            special.stat = new Stat(p.readByte(), p.readInt(), p.readInt());
            special.power = p.readInt();
            special.maxPower = p.readInt();
            special.maxLevel = p.readInt();
            for (int i = 0, n = p.readByte(); i < n; i++)
            {
                int value = p.readInt();
                if (i < special.values.length)
                {
                    special.values[i] = value;
                }
            }
            special.effects = readStats(p);
        }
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
        // The player card shows another player's items, which are not in the catalogue.
        for (java.util.Enumeration e = ShopScreen.itemCache.map.elements(); e.hasMoreElements();)
        {
            Item shown = (Item) e.nextElement();
            if (shown.id == itemId)
            {
                shown.subItems = lines;
                shown.subInfo = info;
            }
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
        // As on the server, the item leaves what the player carries and the one it replaces
        // joins the end of it.
        Item old = (Item) Item.registry.put("" + slot, item);
        for (int i = Item.inventory.size() - 1; i >= 0; i--)
        {
            if (((Item) Item.inventory.get(i)).id == item.id)
            {
                Item.inventory.removeAt(i);
            }
        }
        if (old != null && old.id != item.id)
        {
            Item.inventory.add(old);
        }
        hero.stats = stats;
        CommandTab.pendingStats = null;
        CommandTab.stats = stats;
        // The guide's (2, 9) waits for an item to be worn, and its step 10 (the pick made in the
        // bag; tick takes it back to 9 while no text is typed) for the answer: now it is worn.
        QuestProgress guide = GameScreen.dialogState;
        if (guide.isAt(2, 9) || guide.isAt(2, 10)) {
            guide.step = 11;
            guide.advanceState();
        }
    }

    /** The character window's data: class, energy and gold, stats, and the worn gear's bonuses. */
    private static void character(Packet p) throws IOException
    {
        Hero hero = GameScreen.playerUnit;
        Hero.character = p.readString();
        Hero.energy = p.readInt();
        Hero.gold = p.readInt();
        hero.stats = readStats(p);
        hero.equipment.clear();
        for (int i = p.readByte(); i > 0; i--)
        {
            hero.equipment.add(new Gear(readStats(p)));
        }
    }

    private static void rebuild(Packet p) throws IOException
    {
        byte command = p.readByte();
        if (command == 0)
        {
            // The forge offers the service, or takes the rebuilt item back (RebuildScreen's take):
            // the rebuild tab opens on what the player carries.
            new RebuildScreen(p.readString(), Item.inventory).show();
            return;
        }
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
            // The listed item takes the rebuilt name and text; its server lines are asked again.
            for (int i = 0; i < Item.inventory.size(); i++)
            {
                Item listed = (Item) Item.inventory.get(i);
                if (listed.id == item.id)
                {
                    listed.name = item.name;
                    listed.description = item.description;
                    listed.subItems = null;
                }
            }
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
        Npc actor = GameScreen.findUnit(actorId, actorTeam);
        if (actor instanceof Actor && targets.size() > 0)
        {
            // A monster's action: it takes its targets up, chasing and fighting them.
            actor.targets = targets;
        }
        GameScreen.applyEffect(actionType, actorId, actorTeam, targets);
    }
}
