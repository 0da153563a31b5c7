/*
 * A plain stand-in for the game's server, which cannot be had. It listens on 127.0.0.1 only,
 * speaks exactly the client's packet format (see unnamed.Network and unnamed.Receiver: an int
 * length of the fields, a type byte, then the fields, big-endian, strings as writeUTF) and keeps
 * its own small state: accounts (a new name registers, a wrong password for a known name is
 * refused), players and their positions, the maps' monsters and NPCs, party membership, item
 * lists, rebuild slots. Every reply is computed from that state and the request.
 *
 * Run: java stubs/GameServer.java [port]      (default port 5555)
 * In-process (tests): GameServer.start(port) starts it and returns; stop() ends it.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class GameServer {

    // ---- packet types, client to server ----
    static final byte HELLO = -40, LOGIN = 10, REPORT = 11, CHAT = 12, COMMAND = 13, REQUEST = 14,
            CHALLENGE = 15, GIFT = 16, FRIEND = 17, TO_PLAYER = 18, MATCH = 19, JOIN_ROOM = 20,
            SELECT_ROOM = 21, USE_ITEM = 22, OPEN_SHOP = 23, ACTION = 24, EQUIP = 25, USE = 26,
            SLOT = 27, TARGET = 28, INTERACT = 29, ANSWERS = 30, CHOICE = 31, SKILL = 32,
            ITEMS = 33, SINGLE = 34, LANGUAGE = 35, SERVER_CMD = 36, REBUILD = 37, PING = 38, ITEM_INFO = 39,
            STRIKE = 40, MOVE = 41, MISSILE = 57, EFFECT_SHEET = 110, EFFECT_DATA = 111;
    // ---- packet types, server to client ----
    static final byte LOGIN_RESULT = 50, UNIT_ADD = 51, UNIT_MOVE = 52, UNIT_REMOVE = 53,
            CHAT_LINE = 54, PARTY = 55, PLAYER_CARD = 56, MATCH_STATE = 62, STATS = 58,
            EQUIP_RESULT = 59, REBUILD_RESULT = 60, MAP_NAMES = 61, TASK_OFFER = 63, NOTICE = 64,
            ACTION_REPORT = 65, ROOM = 66, TASK_DONE = 67, ITEM_INFO_REPLY = 68, PROMPT = 69, NPCS = 70;
    /**
     * The player's place on the score table (short; 0 unranked), his level (short) and his health
     * and full health (int each). LANGUAGE goes back as the reply.
     */
    static final byte RANK = 74;
    /** The character window's data: class, energy, gold, stats and the bonuses of each worn item. */
    static final byte CHARACTER = 80;
    /** A question another player's action raises (id, from, text, mode, type); a task's reward. */
    static final byte QUESTION = 72, REWARD = 73;
    /** A notice whose button opens a web page: text, url. */
    static final byte LINK = 71;
    /** The form codes the stand-in asks under: 200 + NPC id for an NPC's question, 300 + NPC id for its wares. */
    static final int ASK = 200, WARES = 300;
    /** The potion: what it heals and costs. */
    static final int POTION_HEAL = 30, POTION_PRICE = 20;
    /** Stat k's type in the client's stat tables (0 HP, 2 attack, 3 defence, 4 agility, 5 critical). */
    static final int[] STAT_TYPES = {2, 3, 0, 4, 5};
    /** The character class of each tier. */
    static final String[] CLASS_NAMES = {"Knight", "Ranger", "Mage"};
    /**
     * The world screen's labels per language, in the order the LANGUAGE reply lists them (the
     * order GameScreen.refreshLabels reads them from Assets). A code not listed gets English.
     */
    static final Map<String, String[]> LABELS = new HashMap<>();
    static {
        LABELS.put("en", new String[] {"Follow", "Go to", "Next opponent", "Invite to party", "New party", "Challenge", "Pause", "Give 10 gold",
            "Skill", "Attack", "Leave match", "Character", "Ranking", "Level", "Chat", "Gold shop",
            "Auto skill", "End the guide", "Companion", "Auto mode", "Add friend", "Power saving", "Language"});
        LABELS.put("es", new String[] {"Seguir", "Ir a", "Siguiente rival", "Invitar al grupo", "Nuevo grupo", "Desafiar", "Pausa", "Dar 10 de oro",
            "Habilidad", "Atacar", "Salir", "Personaje", "Clasificaci\u00f3n", "Nivel", "Chat", "Tienda de oro",
            "Habilidad auto", "Fin de la gu\u00eda", "Compa\u00f1ero", "Modo auto", "A\u00f1adir amigo", "Ahorro", "Idioma"});
        LABELS.put("fr", new String[] {"Suivre", "Rejoindre", "Adversaire suivant", "Inviter au groupe", "Nouveau groupe", "D\u00e9fier", "Pause", "Donner 10 or",
            "Talent", "Attaquer", "Quitter", "Personnage", "Classement", "Niveau", "Chat", "Boutique d'or",
            "Talent auto", "Fin du guide", "Compagnon", "Mode auto", "Ajouter ami", "\u00c9conomie", "Langue"});
    }

    static final int TILE = 24;
    /** How long a fallen monster stays away (ms). */
    static final long RESPAWN_MS = 20000;
    /** How long a fallen player lies before he stands up again, healed (ms; see revive). */
    static final long REVIVE_MS = 4000;
    /** How long a search waits for an opponent: as long as the client's search window (MatchSearch). */
    static final long SEARCH_MS = 30000;
    /** A player's energy is counted in hundredths of his full energy; a skill costs some of it. */
    static final int FULL_ENERGY = 100, SKILL_ENERGY = 10, ENERGY_PER_SECOND = 5;
    static final String[] MAP_NAMES_LIST = {"Town", "Meadow", "Forest", "Cave", "Arena"};
    static final int[][] MAP_SIZE = {{20, 15}, {30, 20}, {30, 30}, {25, 25}, {30, 20}};
    /**
     * The ranked room the ranking list's last entry joins (room 4): an arena (type 3 in its map
     * file), without monsters, where the players seek matches.
     */
    static final int ARENA = 4;
    static final String[] STAT_NAMES = {"Attack", "Defence", "Health", "Speed", "Luck"};

    // ---- state ----
    final Map<String, String> accounts = new HashMap<>();
    final Map<String, Player> online = new LinkedHashMap<>();
    final Map<String, Player> known = new HashMap<>();
    final List<Monster> monsters = new ArrayList<>();
    final List<NpcInfo> npcs = new ArrayList<>();
    /** Every item the server has made, by id: the catalogue ITEM_INFO answers from. */
    final Map<Integer, Item> catalogue = new HashMap<>();
    final Random random;
    int nextPlayerId = 1;
    int nextItemId = 1;
    int nextRequestId = 1;
    Player searching;
    long searchEnds;

    private ServerSocket socket;
    private volatile boolean stopped;
    /** Runs the revivals of fallen players. */
    private final java.util.Timer timer = new java.util.Timer("GameServer-revive", true);
    private final List<Client> clients = new ArrayList<>();

    GameServer(long seed) {
        random = new Random(seed);
        for (int map = 0; map < MAP_SIZE.length; map++) {
            int[] size = readMapSize(map);
            if (size == null) {
                size = readMapSize(0);
            }
            if (size != null) {
                MAP_SIZE[map] = size;
            }
        }
        int id = 1;
        String[] kinds = {"Slime", "Wolf", "Bat", "Golem"};
        for (int map = 1; map < ARENA; map++) {
            for (int i = 0; i < 3 + map; i++) {
                Monster m = new Monster();
                m.id = id++;
                m.map = map;
                m.type = (map + i) % 3;
                m.sprite = 10 + map * 4 + (i % 4);
                m.name = kinds[(map + i) % kinds.length];
                m.maxHp = 20 + map * 15;
                m.hp = m.maxHp;
                m.homeX = (2 + random.nextInt(MAP_SIZE[map][0] - 4)) * TILE;
                m.homeY = (2 + random.nextInt(MAP_SIZE[map][1] - 4)) * TILE;
                m.x = m.homeX;
                m.y = m.homeY;
                monsters.add(m);
            }
        }
        // The town has a few monsters too (one slime), so a new player meets some at once, also
        // while fallen ones are away.
        for (int i = 0; i < 6; i++) {
            Monster m = new Monster();
            m.id = id++;
            m.map = 0;
            m.type = i % 3;
            m.sprite = 10 + i % 3;
            m.name = kinds[i % 3 + i / 3];
            m.maxHp = 50;
            m.hp = m.maxHp;
            m.homeX = (14 + i % 3 * 4) * TILE;
            m.homeY = (12 + i % 3 * 3 + i / 3 * 2) * TILE;
            m.x = m.homeX;
            m.y = m.homeY;
            monsters.add(m);
        }
        String[][] npcData = {{"Elder", "Bring me 3 slime drops.", "Slime"}, {"Smith", "My forge needs iron.", null},
            {"Guard", "Clear the wolves off the road.", "Wolf"}};
        for (int i = 0; i < npcData.length; i++) {
            NpcInfo n = new NpcInfo();
            n.id = i + 1;
            n.map = 0;
            n.name = npcData[i][0];
            n.task = npcData[i][1];
            n.prey = npcData[i][2];
            n.x = (4 + i * 5) * TILE;
            n.y = 5 * TILE;
            npcs.add(n);
        }
    }

    /**
     * The width and height (tiles) in the header line of the client's map file /map/m<id>.txt
     * (from the classpath, else from src/main/resources), so positions stay inside the maps the
     * client draws; null when there is no such file.
     */
    static int[] readMapSize(int map) {
        String name = "map/m" + map + ".txt";
        try (java.io.InputStream in = openMap(name)) {
            if (in == null) {
                return null;
            }
            java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable map keeps the built-in size.
        }
        return null;
    }

    private static java.io.InputStream openMap(String name) throws IOException {
        java.io.InputStream in = GameServer.class.getResourceAsStream("/" + name);
        if (in != null) {
            return in;
        }
        java.io.File f = new java.io.File("src/main/resources/" + name);
        return f.isFile() ? new java.io.FileInputStream(f) : null;
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) and returns at once. */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(System.nanoTime());
        server.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(server::acceptLoop, "GameServer-accept");
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** The port the server listens on. */
    public int port() {
        return socket.getLocalPort();
    }

    /** Stops listening and closes every client connection. */
    public void stop() {
        stopped = true;
        timer.cancel();
        try {
            socket.close();
        } catch (IOException e) {
        }
        synchronized (clients) {
            for (Client c : clients) {
                c.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        GameServer server = start(port);
        System.out.println("GameServer listening on 127.0.0.1:" + server.port());
        while (!server.stopped) {
            Thread.sleep(1000);
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = socket.accept();
                s.setTcpNoDelay(true);
                Client c = new Client(s);
                synchronized (clients) {
                    clients.add(c);
                }
                Thread t = new Thread(c::run, "GameServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ---- model ----

    static final class Item {
        int id;
        byte type;       // 3 equipment, 1 fashion, 4 potion
        byte category;   // equipment slot kind
        int level;
        String name;
        String description;
        int price;
        int[] stats = new int[STAT_NAMES.length];
        /** A special item's (a companion's) end of service (ms). */
        long until;

        Item copy(int newId) {
            Item i = new Item();
            i.id = newId;
            i.type = type;
            i.category = category;
            i.level = level;
            i.name = name;
            i.description = description;
            i.price = price;
            i.stats = stats.clone();
            i.until = until;
            return i;
        }
    }

    static final class Player {
        int id;
        String name;
        int map;
        int x, y;
        int hp, maxHp;
        int level = 1;
        int gold = 500;
        int exp;
        int energy = FULL_ENERGY;
        /** Up to when the player's slow heal has been counted (ms; see tick). */
        long healedAt;
        Client client;
        Party party;
        String language = "en";
        final Map<Integer, Item> equipped = new HashMap<>();   // slot -> item
        final List<Item> inventory = new ArrayList<>();
        final List<String> friends = new ArrayList<>();
        int rebuildIndex = -1;
        int rebuildSlot = -1;
        /** The title of the forge the player has open (the smith's). */
        String forge;
        final Map<Integer, Integer> openTasks = new HashMap<>();  // request id -> npc id
        final List<Integer> acceptedTasks = new ArrayList<>();
        final Map<Integer, String[]> answers = new HashMap<>();
        /** The player this one is matched against (MATCH_STATE 2 sent to both), or null. */
        Player opponent;
        /** Challenges asked of this player: request id -> the challenger's name. */
        final Map<Integer, String> challenges = new HashMap<>();
        /** Monsters killed by kind since the task that names the kind was taken. */
        final Map<String, Integer> kills = new HashMap<>();
    }

    static final class Party {
        String owner;
        final List<Player> members = new ArrayList<>();
        boolean open = true;
    }

    static final class Monster {
        int id, map, type, sprite;
        String name;
        int x, y, homeX, homeY;
        int hp, maxHp;
        /** When a fallen monster comes back (ms; see tick). */
        long respawnAt;
    }

    static final class NpcInfo {
        int id, map, x, y;
        String name, task;
        /** The monster kind the task asks three of (null: the task has no count). */
        String prey;
    }

    /**
     * The NPCS packet: the map's NPCs as one block in the layout unnamed.Npc.readNpcs reads (a
     * count, then per NPC its id, place, look, talk label, name, blocked tile, monster data, a
     * blank strip picture of one 24 x 24 frame and its frame sequence). The Guard keeps a shop.
     */
    Out npcsPacket(int map) {
        List<NpcInfo> here = new ArrayList<>();
        for (NpcInfo n : npcs) {
            if (n.map == map) {
                here.add(n);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        try {
            o.writeByte(here.size());
            for (NpcInfo n : here) {
                o.writeByte(n.id);
                o.writeShort(n.x);
                o.writeShort(n.y);
                o.writeByte(0);
                o.writeByte(0);
                o.writeByte(1);
                o.writeUTF("Talk");
                o.writeUTF(n.name);
                // The NPC's own tile is blocked (code 2) where the ground is open (layer 1).
                o.writeShort(n.x / TILE + 12);
                o.writeShort(n.y / TILE);
                o.writeByte(2);
                o.writeByte(1);
                byte[] data = new byte[15];
                data[1] = 100;
                data[13] = 1;
                data[14] = 1;
                o.writeShort(data.length);
                o.write(data);
                byte[] strip = png(24, 24, 0);
                o.writeInt(strip.length);
                o.write(strip);
                o.writeByte(1);
                o.writeByte(0);
                // The menu opens on talking (1), and the unit type: 2 for a merchant.
                o.writeByte(1);
                o.writeByte(n.name.equals("Guard") ? 2 : 0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Out(NPCS).bytes(bytes.toByteArray());
    }

    /** A packet being built. */
    static final class Out {
        final byte type;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Out(byte type) {
            this.type = type;
        }

        Out b(int v) { try { out.writeByte(v); } catch (IOException e) { } return this; }
        Out s(int v) { try { out.writeShort(v); } catch (IOException e) { } return this; }
        Out i(int v) { try { out.writeInt(v); } catch (IOException e) { } return this; }
        Out str(String v) { try { out.writeUTF(v == null ? "" : v); } catch (IOException e) { } return this; }
        Out bytes(byte[] v) { i(v.length); try { out.write(v); } catch (IOException e) { } return this; }
        Out strs(String[] v) { b(v.length); for (String x : v) str(x); return this; }
        /** The worn items: a count, then slot and item each. */
        Out items(Map<Integer, Item> worn) { b(worn.size()); worn.forEach((k, v) -> b(k).item(v)); return this; }
        /** The carried items: a count, then the items. */
        Out items(List<Item> carried) { b(carried.size()); carried.forEach(this::item); return this; }

        Out item(Item it) {
            s(it.id).b(it.type).b(it.category).b(it.level).str(it.name)
                .strs(new String[] {it.description == null ? "" : it.description}).i(it.price);
            if (it.type == 9 || it.category == 14) {
                // A companion's detail, from its stats and level: a running cost of 2.5% a level,
                // the hours it has left, its attack range, its power (the sum of its stats) out
                // of 20 a level, attack, defence and speed out of 5 + 5 a level, and an EXP bonus.
                int power = 0;
                for (int v : it.stats) {
                    power += v;
                }
                i(25 * it.level).i((int) Math.max(0, (it.until - System.currentTimeMillis()) / 3600000L))
                    .b(STAT_TYPES[0]).i(it.stats[0]).i(2 * it.stats[0]).i(power).i(20 * it.level).i(5 + 5 * it.level)
                    .b(3).i(it.stats[0]).i(it.stats[1]).i(it.stats[3]).b(1).b(31).i(5 * it.level).i(5 * it.level);
            }
            return this;
        }
    }

    // ---- computing from state ----

    int[] totals(Player p, Map<Integer, Item> equipped) {
        int[] t = new int[STAT_NAMES.length];
        t[0] = 5 + p.level * 2;
        t[1] = 3 + p.level;
        t[2] = 50 + p.level * 10;
        t[3] = 10;
        t[4] = 1;
        for (Item i : equipped.values()) {
            for (int k = 0; k < t.length; k++) {
                t[k] += i.stats[k];
            }
        }
        return t;
    }

    void refreshHealth(Player p) {
        int max = totals(p, p.equipped)[2];
        if (p.maxHp != 0) {
            // A fallen player stays down until his revival.
            p.hp = p.hp > 0 ? Math.max(1, p.hp * max / p.maxHp) : 0;
        } else {
            p.hp = max;
        }
        p.maxHp = max;
    }

    Item makeItem(int slot, int level) {
        String[] names = {"Sword", "Helmet", "Armour", "Gloves", "Boots"};
        Item i = new Item();
        i.id = nextItemId++ & 0x7f;
        if (i.id == 0) {
            i.id = nextItemId++ & 0x7f;
        }
        i.type = 3;
        // The client's slot categories (its ItemTypes); a weapon's is that of its tier, the
        // item's level: 9 for tier 1, 11 for tier 2, 10 for tier 3.
        i.category = (byte) (slot != 0 ? slot : level == 2 ? 11 : level == 3 ? 10 : 8 + level);
        i.level = level;
        i.name = names[slot % names.length] + " +" + level;
        i.stats[slot % STAT_NAMES.length] = 2 + level * 2 + random.nextInt(3);
        i.description = STAT_NAMES[slot % STAT_NAMES.length] + " +" + i.stats[slot % STAT_NAMES.length];
        i.price = 50 * (level + 1);
        catalogue.put(i.id, i);
        return i;
    }

    /** A new potion, in the catalogue. */
    Item makePotion() {
        Item potion = new Item();
        potion.id = nextItemId++ & 0x7f;
        potion.type = 4;
        potion.name = "Potion";
        potion.description = "Heals " + POTION_HEAL + " HP";
        potion.stats[2] = POTION_HEAL;
        potion.price = POTION_PRICE;
        catalogue.put(potion.id, potion);
        return potion;
    }

    /** A player's tier (1..3) at a level: a new tier every ten levels. */
    static int tier(int level) {
        return Math.min(3, 1 + (level - 1) / 10);
    }

    Item findItem(Player p, int id) {
        for (Item i : p.inventory) {
            if ((i.id & 0xff) == (id & 0xff)) {
                return i;
            }
        }
        for (Item i : p.equipped.values()) {
            if ((i.id & 0xff) == (id & 0xff)) {
                return i;
            }
        }
        return null;
    }

    Player byName(String name) {
        return online.get(name);
    }

    Player byId(int id) {
        for (Player p : online.values()) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    List<Player> inMap(int map) {
        List<Player> l = new ArrayList<>();
        for (Player p : online.values()) {
            if (p.map == map) {
                l.add(p);
            }
        }
        return l;
    }

    Out unitAdd(Player p) {
        return new Out(UNIT_ADD).b(1).s(p.id).str(p.name).s(p.x).s(p.y).s(0).b(1).i(p.hp).i(p.maxHp);
    }

    Out unitMove(Player p) {
        return new Out(UNIT_MOVE).s(p.id).b(1).s(p.x).s(p.y);
    }

    Out unitAdd(Monster m) {
        return new Out(UNIT_ADD).b(0).s(m.id).str(m.name).s(m.x).s(m.y).s(m.sprite).b(m.type).i(m.hp).i(m.maxHp);
    }

    void sendToMap(int map, Out o, Player except) {
        for (Player p : inMap(map)) {
            if (p != except) {
                p.client.send(o);
            }
        }
    }

    /** Puts the player on a map at a position; everybody concerned is told. */
    void enterMap(Player p, int map, int x, int y) {
        boolean sameMap = p.map == map;
        if (!sameMap) {
            sendToMap(p.map, new Out(UNIT_REMOVE).s(p.id).b(1), p);
            // A search ends when the player leaves for another room.
            if (searching == p) {
                searching = null;
            }
        }
        p.map = map;
        p.x = x;
        p.y = y;
        p.client.send(new Out(ROOM).b(map).s(x).s(y));
        sendWorld(p);
        // The others on his own map know him already: they see him move there.
        sendToMap(map, sameMap ? unitMove(p) : unitAdd(p), p);
        if (p.party != null) {
            sendParty(p.party);
        }
    }

    void sendWorld(Player p) {
        p.client.send(npcsPacket(p.map));
        for (Monster m : monsters) {
            if (m.map == p.map && m.hp > 0) {
                p.client.send(unitAdd(m));
            }
        }
        for (Player o : inMap(p.map)) {
            if (o != p) {
                p.client.send(unitAdd(o));
            }
        }
    }

    void notice(Player p, String text) {
        p.client.send(new Out(NOTICE).str(text));
    }

    Out partyPacket(Party party) {
        if (party == null || party.members.isEmpty()) {
            return new Out(PARTY).b(0);
        }
        Out o = new Out(PARTY).b(party.members.size()).str(party.owner);
        for (Player m : party.members) {
            o.str(m.name).s(m.level).i(m.hp).i(m.maxHp).b(m.map).b(m.x / (TILE * 10)).s(m.x).s(m.y);
        }
        return o;
    }

    void sendParty(Party party) {
        Out o = partyPacket(party);
        for (Player m : party.members) {
            m.client.send(o);
        }
    }

    void leaveParty(Player p) {
        Party party = p.party;
        if (party == null) {
            return;
        }
        party.members.remove(p);
        p.party = null;
        p.client.send(new Out(PARTY).b(0));
        if (party.members.size() <= 1) {
            for (Player m : party.members) {
                m.party = null;
                m.client.send(new Out(PARTY).b(0));
            }
            party.members.clear();
            return;
        }
        if (party.owner.equals(p.name)) {
            party.owner = party.members.get(0).name;
        }
        sendParty(party);
    }

    Out statsPacket(Player p, int slot, int itemId, Map<Integer, Item> equipped, Item item) {
        Out o = stats(new Out(STATS).b(slot).b(itemId), totals(p, equipped));
        // The character window's five values (stat types 0..4) summed over the gear, as the
        // client sums them from the gear bonuses.
        int[] bonus = new int[5];
        for (Item i : equipped.values()) {
            for (int k = 0; k < i.stats.length; k++) {
                if (STAT_TYPES[k] < 5) {
                    bonus[STAT_TYPES[k]] += i.stats[k];
                }
            }
        }
        String[] labels = new String[5];
        for (int k = 0; k < 5; k++) {
            labels[k] = String.valueOf(bonus[k]);
        }
        o.strs(labels);
        List<String> lines = new ArrayList<>();
        if (item != null) {
            lines.add(item.name);
            for (int k = 0; k < item.stats.length; k++) {
                if (item.stats[k] != 0) {
                    lines.add(STAT_NAMES[k] + " +" + item.stats[k]);
                }
            }
            lines.add("Level " + item.level);
        }
        o.strs(lines.toArray(new String[0]));
        o.str(item == null ? "" : "Worth " + item.price + " gold");
        return o;
    }

    /** Stat totals as the client reads them: a count, then type, value and top each. */
    Out stats(Out o, int[] t) {
        o.b(t.length);
        for (int k = 0; k < t.length; k++) {
            o.b(STAT_TYPES[k]).i(t[k]).i(t[k]);
        }
        return o;
    }

    /** The character window's data (sent at login and after each change of gear). */
    Out characterPacket(Player p) {
        Out o = stats(new Out(CHARACTER).str(CLASS_NAMES[tier(p.level) - 1]).i(p.energy).i(p.gold), totals(p, p.equipped));
        o.b(p.equipped.size());
        for (Item i : p.equipped.values()) {
            int n = 0;
            for (int v : i.stats) {
                n += v != 0 ? 1 : 0;
            }
            o.b(n);
            for (int k = 0; k < i.stats.length; k++) {
                if (i.stats[k] != 0) {
                    o.b(STAT_TYPES[k]).i(i.stats[k]).i(i.stats[k]);
                }
            }
        }
        return o;
    }

    /** A damage roll of the attacker's attack against a defence. */
    int damage(int attack, int defence) {
        return Math.max(1, attack - defence / 2 + random.nextInt(4));
    }

    // ---- handling ----

    synchronized void handle(Client c, byte type, DataInputStream in) throws IOException {
        if (type == HELLO) {
            c.send(new Out(HELLO).s(1));
            return;
        }
        if (type == LOGIN) {
            login(c, in);
            return;
        }
        if (type == EFFECT_SHEET || type == EFFECT_DATA) {
            int id = in.readShort();
            if (type == EFFECT_SHEET) {
                // A sheet sized from the id: frames of 32 px in rows of four, a disc in each.
                int frames = 1 + (id & 7);
                c.send(new Out(EFFECT_SHEET).s(id).bytes(png(32 * Math.min(4, frames), 32 * ((frames + 3) / 4), 32)));
            } else {
                c.send(new Out(EFFECT_DATA).s(id).bytes(effectData(id)));
            }
            return;
        }
        Player p = c.player;
        if (p == null) {
            c.send(new Out(NOTICE).str("Log in first."));
            return;
        }
        tick(p);
        switch (type) {
            case REPORT: {
                int code = in.readByte();
                if (code == 61) {
                    // The map names, then the player's saved table as key/value pairs.
                    String[][] saved = {{"gold", "" + p.gold}, {"level", "" + p.level},
                        {"exp", "" + p.exp}, {"friends", String.join(",", p.friends)},
                        {"tasks", "" + p.acceptedTasks.size()}};
                    Out o = new Out(MAP_NAMES).strs(MAP_NAMES_LIST).b(saved.length);
                    for (String[] kv : saved) {
                        o.str(kv[0]).str(kv[1]);
                    }
                    c.send(o);
                }
                break;
            }
            case CHAT: {
                int channel = in.readByte();
                String to = in.readUTF();
                String text = in.readUTF();
                Out line = new Out(CHAT_LINE).b(channel).str(p.name).str(text);
                if (channel == 1) {
                    if (p.party == null) {
                        notice(p, "You are not in a party.");
                    } else {
                        for (Player m : p.party.members) {
                            m.client.send(line);
                        }
                    }
                } else if (channel == 2) {
                    Player target = byName(to);
                    if (target == null) {
                        notice(p, to + " is not online.");
                    } else {
                        target.client.send(line);
                        if (target != p) {
                            p.client.send(line);
                        }
                    }
                } else {
                    for (Player o : online.values()) {
                        o.client.send(line);
                    }
                }
                break;
            }
            case COMMAND: {
                int cmd = in.readByte();
                String name = in.readUTF();
                command(p, cmd, name);
                break;
            }
            case REQUEST: {
                int kind = in.readByte();
                String name = in.readUTF();
                if (p.party == null) {
                    Party party = new Party();
                    party.owner = p.name;
                    party.members.add(p);
                    p.party = party;
                }
                if (kind == 1) {
                    Player target = byName(name);
                    if (target == null) {
                        notice(p, name + " is not online.");
                    } else if (target.party != null) {
                        notice(p, name + " is already in a party.");
                    } else if (p.party.members.size() >= 5) {
                        notice(p, "The party is full.");
                    } else if (!p.party.open && !p.party.owner.equals(p.name)) {
                        notice(p, "Only " + p.party.owner + " can invite.");
                    } else {
                        p.party.members.add(target);
                        target.party = p.party;
                    }
                }
                sendParty(p.party);
                break;
            }
            case CHALLENGE: {
                in.readByte();
                String name = in.readUTF();
                in.readByte();
                int stake = in.readShort();
                in.readInt();
                Player target = byName(name);
                if (target == null) {
                    notice(p, name + " is not online.");
                } else {
                    int req = nextRequestId++;
                    target.challenges.put(req, p.name);
                    target.client.send(new Out(QUESTION).str(p.name + " challenges you" + (stake > 0 ? " for " + stake + " gold." : ".")
                        + " Accept?").str(p.name).s(req).b(0).b(1));
                    notice(p, "Challenge sent to " + name + ".");
                }
                break;
            }
            case GIFT: {
                int amount = in.readByte();
                String name = in.readUTF();
                Player target = byName(name);
                if (target == null) {
                    notice(p, name + " is not online.");
                } else if (p.gold < amount) {
                    notice(p, "Not enough gold.");
                } else {
                    p.gold -= amount;
                    target.gold += amount;
                    notice(target, p.name + " gave you " + amount + " gold.");
                    notice(p, "You gave " + name + " " + amount + " gold; " + p.gold + " left.");
                }
                break;
            }
            case FRIEND: {
                in.readByte();
                String name = in.readUTF();
                if (!known.containsKey(name)) {
                    notice(p, "No player called " + name + ".");
                } else if (p.friends.contains(name)) {
                    notice(p, name + " is already your friend.");
                } else {
                    p.friends.add(name);
                    notice(p, name + " is now your friend (" + p.friends.size() + " friends).");
                    Player target = byName(name);
                    if (target != null) {
                        notice(target, p.name + " added you as a friend.");
                    }
                }
                break;
            }
            case TO_PLAYER: {
                String name = in.readUTF();
                in.readByte();
                Player target = byName(name);
                if (target == null) {
                    notice(p, name + " is not online.");
                } else if (target != p) {
                    enterMap(p, target.map, target.x + TILE, target.y);
                }
                break;
            }
            case MATCH: {
                in.readByte();
                if (searching != null && searching != p && online.containsValue(searching)
                        && System.currentTimeMillis() < searchEnds) {
                    Player other = searching;
                    searching = null;
                    match(other, p);
                } else {
                    searching = p;
                    searchEnds = System.currentTimeMillis() + SEARCH_MS;
                    c.send(new Out(MATCH_STATE).b(1).str(""));
                }
                break;
            }
            case JOIN_ROOM: {
                int room = in.readByte();
                // Leaving for another room leaves the match (the client's Leave match joins the town).
                endMatch(p);
                int map = room < 0 ? 0 : room % MAP_NAMES_LIST.length;
                enterMap(p, map, 3 * TILE, 3 * TILE);
                break;
            }
            case SELECT_ROOM: {
                int area = in.readByte();
                int w = MAP_SIZE[p.map][0];
                int x = Math.min(w - 2, 2 + Math.max(0, area) * 10) * TILE;
                enterMap(p, p.map, x, 3 * TILE);
                break;
            }
            case USE_ITEM: {
                Item item = findItem(p, in.readShort());
                if (item == null || item.type != 4) {
                    notice(p, "You have no such potion.");
                } else {
                    p.inventory.remove(item);
                    int heal = Math.min(p.maxHp - p.hp, item.stats[2]);
                    p.hp += heal;
                    // The map sees the player's health; the heal shows as his own action on himself
                    // (a negative amount, as the revival's: a positive one shows as a blow).
                    sendToMap(p.map, new Out(ACTION_REPORT).i(0).s(p.id).b(1).b(1).s(p.id).b(1).i(-heal).i(p.hp), null);
                    notice(p, "Used " + item.name + ": +" + heal + " HP (" + p.hp + "/" + p.maxHp + ").");
                }
                break;
            }
            case OPEN_SHOP: {
                int shop = in.readShort() - 1000;
                NpcInfo npc = null;
                for (NpcInfo n : npcs) {
                    if (n.id == shop) {
                        npc = n;
                    }
                }
                notice(p, npc == null ? "No shop here." : npc.name + " has nothing to sell; you have " + p.gold + " gold.");
                break;
            }
            case ACTION: {
                int action = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                in.readUTF();
                int unitId = in.readShort();
                int itemId = in.readInt();
                in.readByte();
                action(p, action, unitId, itemId);
                break;
            }
            case EQUIP: {
                int itemId = in.readByte();
                int slot = in.readByte();
                Item item = findItem(p, itemId);
                if (item == null) {
                    notice(p, "You do not have that item.");
                    break;
                }
                p.inventory.remove(item);
                Item old = p.equipped.put(slot, item);
                if (old != null && old != item) {
                    p.inventory.add(old);
                }
                refreshHealth(p);
                c.send(stats(new Out(EQUIP_RESULT).b(slot).item(item).i(p.hp).i(p.maxHp), totals(p, p.equipped)));
                c.send(characterPacket(p));
                break;
            }
            case USE: {
                int slot = in.readByte();
                int itemId = in.readByte();
                Item item = findItem(p, itemId);
                Map<Integer, Item> preview = new HashMap<>(p.equipped);
                if (item != null) {
                    preview.put(slot, item);
                }
                // Another player's item (the player card) is not the player's: only its text.
                c.send(statsPacket(p, slot, itemId, preview, item != null ? item : catalogue.get(itemId & 0x7f)));
                break;
            }
            case SLOT: {
                int id = in.readShort();
                int answer = in.readByte();
                int kind = in.readByte();
                if (kind == 2) {
                    Integer npc = p.openTasks.remove(id);
                    if (npc != null && answer == 0) {
                        p.acceptedTasks.add(npc);
                        p.kills.remove(npcs.get(npc - 1).prey);
                    }
                    c.send(new Out(TASK_DONE).s(id));
                    notice(p, npc == null ? "That offer has expired." : answer == 0
                        ? "Task accepted (" + p.acceptedTasks.size() + " open)." : "Task declined.");
                } else {
                    // The challenged player accepts: both are matched against each other.
                    Player other = byName(p.challenges.remove(id));
                    if (other == null) {
                        notice(p, "That challenge has expired.");
                    } else {
                        match(other, p);
                    }
                }
                break;
            }
            case TARGET: {
                in.readByte();
                String name = in.readUTF();
                Player target = byName(name);
                if (target == null) {
                    notice(p, name + " is not online.");
                } else {
                    notice(p, name + " is in " + MAP_NAMES_LIST[target.map] + " at " + target.x / TILE + "," + target.y / TILE + ".");
                }
                break;
            }
            case INTERACT: {
                int npcId = in.readByte();
                NpcInfo npc = null;
                for (NpcInfo n : npcs) {
                    if (n.id == npcId) {
                        npc = n;
                    }
                }
                if (npc == null) {
                    notice(p, "Nobody answers.");
                } else if (npc.id == 2 && !p.answers.containsKey(ASK + npc.id)) {
                    // The smith asks for a form first: what to engrave on the player's gear.
                    c.send(new Out(PROMPT).b(1).s(ASK + npc.id).s(0).str(npc.name)
                        .str("What shall I engrave?").str("").strs(new String[] {"Name", "Motto"})
                        .strs(new String[] {p.name, ""}).i(0));
                } else if (npc.name.equals("Guard") && !p.answers.containsKey(ASK + npc.id)) {
                    // The guard asks a newcomer his business first: a line of text.
                    c.send(new Out(PROMPT).b(0).s(ASK + npc.id).s(0).str(npc.name)
                        .str("Halt, " + p.name + "! What brings you to " + MAP_NAMES_LIST[p.map] + "?").str("")
                        .strs(new String[0]).strs(new String[0]).i(0));
                } else if (p.acceptedTasks.contains(npc.id) && npc.id == 2) {
                    // The smith lets those on his task use his forge: the client's rebuild tab.
                    p.forge = npc.name + "'s forge";
                    c.send(new Out(REBUILD_RESULT).b(0).str(p.forge));
                } else if (p.acceptedTasks.contains(npc.id) && npc.prey != null && p.kills.getOrDefault(npc.prey, 0) >= 3) {
                    // The task is done: an item of the player's tier and gold, the task closed.
                    p.acceptedTasks.remove(Integer.valueOf(npc.id));
                    p.kills.remove(npc.prey);
                    Item won = makeItem(1 + random.nextInt(4), tier(p.level));
                    p.inventory.add(won);
                    p.gold += 20 * p.level;
                    c.send(new Out(REWARD).str(npc.name).str("Task done: " + (20 * p.level) + " gold and an item.")
                        .b(1).item(won));
                } else if (p.acceptedTasks.contains(npc.id) && npc.name.equals("Guard")) {
                    // On his task, the guard sells potions for the road: how many, at their price.
                    c.send(new Out(PROMPT).b(3).s(WARES + npc.id).s(0).str(npc.name + "'s potions")
                        .str("Potions heal " + POTION_HEAL + " HP. You have " + p.gold + " gold. How many?").str("gold")
                        .strs(new String[0]).strs(new String[0]).i(POTION_PRICE));
                } else if (p.acceptedTasks.contains(npc.id)) {
                    notice(p, huntReport(p, npc));
                } else {
                    int req = nextRequestId++;
                    p.openTasks.put(req, npc.id);
                    c.send(new Out(TASK_OFFER).s(req).str(npc.name).str(npc.task));
                }
                break;
            }
            case ANSWERS: {
                int code = in.readShort();
                String[] a = new String[in.readByte()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readUTF();
                }
                if (code > WARES) {
                    buy(p, code - WARES, a.length > 0 ? a[0] : "");
                } else if (code > ASK && code - ASK <= npcs.size() && npcs.get(code - ASK - 1).name.equals("Guard")) {
                    String business = a.length > 0 ? a[0].trim() : "";
                    if (business.isEmpty()) {
                        notice(p, "Guard: Speak up, stranger.");
                    } else {
                        p.answers.put(code, a);
                        notice(p, "Guard: \"" + business + "\", you say. Pass, " + p.name + ".");
                    }
                } else {
                    p.answers.put(code, a);
                    notice(p, "Saved " + a.length + " answers for form " + code + ".");
                }
                break;
            }
            case CHOICE: {
                in.readShort();
                int code = in.readShort();
                String[] a = new String[in.readByte()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readUTF();
                }
                p.answers.put(code, a);
                notice(p, "Saved " + a.length + " values for form " + code + ".");
                break;
            }
            case SKILL:
            case ITEMS:
            case SINGLE: {
                int slot = in.readByte();
                if (type == SKILL) {
                    in.readByte();
                }
                int n = in.readByte();
                if (type == SKILL && p.energy < SKILL_ENERGY) {
                    notice(p, "Not enough energy (" + p.energy + "%).");
                    break;
                }
                if (attack(p, type, slot, n, in) && type == SKILL) {
                    // The skill's cost: the character data carries the energy left.
                    p.energy -= SKILL_ENERGY;
                    c.send(characterPacket(p));
                }
                break;
            }
            case LANGUAGE: {
                p.language = in.readUTF();
                String[] labels = LABELS.get(p.language);
                c.send(new Out(LANGUAGE).str(p.language).strs(labels != null ? labels : LABELS.get("en")));
                break;
            }
            case SERVER_CMD: {
                int cmd = in.readShort();
                in.readByte();
                in.readByte();
                notice(p, "Server: " + online.size() + " online, " + monsters.size() + " monsters (command " + cmd + ").");
                break;
            }
            case REBUILD: {
                int cmd = in.readByte();
                int index = in.readByte();
                rebuild(p, cmd, index);
                break;
            }
            case PING: {
                Monster m = liveMonster(p, in.readShort());
                if (m != null) {
                    // Wanders within three tiles of home.
                    m.x = m.homeX + (random.nextInt(7) - 3) * TILE / 2;
                    m.y = m.homeY + (random.nextInt(7) - 3) * TILE / 2;
                    sendToMap(p.map, new Out(UNIT_MOVE).s(m.id).b(0).s(m.x).s(m.y), null);
                }
                break;
            }
            case ITEM_INFO: {
                Item item = catalogue.get(in.readShort() & 0x7f);
                if (item != null) {
                    c.send(new Out(ITEM_INFO_REPLY).item(item));
                }
                break;
            }
            case STRIKE: {
                Monster m = liveMonster(p, in.readShort());
                if (m != null) {
                    strikeBack(p, m);
                }
                break;
            }
            case MOVE: {
                // The player's walk: kept, and passed on to the others on his map.
                p.x = in.readShort();
                p.y = in.readShort();
                sendToMap(p.map, unitMove(p), p);
                break;
            }
            case MISSILE:
                in.readInt();
                in.readInt();
                in.readInt();
                break;
            default:
                break;
        }
    }

    void login(Client c, DataInputStream in) throws IOException {
        String user = in.readUTF().trim();
        String pass = in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readByte();
        in.readUTF();
        if (user.length() == 0) {
            c.send(new Out(LOGIN_RESULT).b(2).str("Enter a name."));
            return;
        }
        String stored = accounts.get(user);
        int result;
        if (stored == null) {
            accounts.put(user, pass);
            result = 1;
        } else if (!stored.equals(pass)) {
            c.send(new Out(LOGIN_RESULT).b(2).str("Wrong password for " + user + "."));
            return;
        } else {
            result = 0;
        }
        Player p = known.get(user);
        if (p == null) {
            p = new Player();
            p.id = nextPlayerId++;
            p.name = user;
            p.map = 0;
            p.x = 3 * TILE;
            p.y = 3 * TILE;
            for (int slot = 0; slot < 2; slot++) {
                p.equipped.put(slot, makeItem(slot, 1));
            }
            for (int slot = 0; slot < 5; slot++) {
                p.inventory.add(makeItem(slot, 1 + random.nextInt(3)));
            }
            Item fashion = makeItem(2, 1);
            fashion.type = 1;
            fashion.category = 15;
            fashion.name = "Hat of " + user;
            p.equipped.put(12, fashion);
            p.inventory.add(makePotion());
            // A companion for fifty hours: the special item, whose detail view the bag opens.
            Item pet = new Item();
            pet.id = nextItemId++ & 0x7f;
            pet.type = 9;
            pet.category = 14;
            pet.level = 1;
            pet.name = "Wolf cub";
            pet.description = "A companion that fights beside you.";
            pet.stats[0] = 3;
            pet.stats[1] = 2;
            pet.stats[3] = 4;
            pet.price = 100;
            pet.until = System.currentTimeMillis() + 50 * 3600000L;
            catalogue.put(pet.id, pet);
            p.inventory.add(pet);
            refreshHealth(p);
            known.put(user, p);
        }
        Player previous = online.get(user);
        if (previous != null && previous.client != c) {
            previous.client.player = null;
            previous.client.close();
            sendToMap(previous.map, new Out(UNIT_REMOVE).s(previous.id).b(1), previous);
        }
        p.client = c;
        c.player = p;
        online.put(user, p);
        c.send(new Out(LOGIN_RESULT).b(result).str(result == 1 ? "Welcome, " + user + ". Your account is made." : "Welcome back, " + user + ".")
            .s(p.id).str(p.name).b(p.map).s(p.x).s(p.y).i(p.hp).i(p.maxHp).s(p.level)
            .b(tier(p.level)).items(p.equipped).items(p.inventory));
        c.send(characterPacket(p));
        sendWorld(p);
        sendToMap(p.map, unitAdd(p), p);
        if (p.party != null) {
            sendParty(p.party);
        }
        sendRank(p);
    }

    /**
     * Tells the player his place on the score table (1 + players with more exp; 0 without exp), his
     * level and his health, whose full value a level-up raises.
     */
    void sendRank(Player p) {
        int place = 0;
        if (p.exp > 0) {
            place = 1;
            for (Player o : known.values()) {
                if (o.exp > p.exp) {
                    place++;
                }
            }
        }
        p.client.send(new Out(RANK).s(place).s(p.level).i(p.hp).i(p.maxHp));
    }

    /** Matches two players against each other (ending any other match either is in); both are told. */
    void match(Player a, Player b) {
        if (a.opponent != b) {
            endMatch(a);
            endMatch(b);
        }
        if (searching == a || searching == b) {
            searching = null;
        }
        a.opponent = b;
        b.opponent = a;
        a.client.send(new Out(MATCH_STATE).b(2).str(b.name));
        b.client.send(new Out(MATCH_STATE).b(2).str(a.name));
    }

    /** Ends the player's match, if any: the opponent is told that it is over and why. */
    void endMatch(Player p) {
        Player other = p.opponent;
        if (other == null) {
            return;
        }
        p.opponent = null;
        other.opponent = null;
        other.client.send(new Out(MATCH_STATE).b(0).str(""));
        notice(other, p.name + " left the match.");
    }

    void command(Player p, int cmd, String name) {
        switch (cmd) {
            case 3: {
                Player target = byName(name);
                if (p.party == null || !p.party.owner.equals(p.name)) {
                    notice(p, "Only the party owner can kick.");
                } else if (target == null || target.party != p.party || target == p) {
                    notice(p, name + " is not in your party.");
                } else {
                    notice(target, "You were removed from the party.");
                    leaveParty(target);
                }
                break;
            }
            case 4:
                if (p.party == null) {
                    // Not about a party: the gold shop, which has no payment here. Gold is for
                    // sale on the game's web page, at the server's address; the link names the player.
                    p.client.send(new Out(LINK).str("Gold is sold on the game's web page. You have " + p.gold + " gold.")
                        .str("http://" + p.client.socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort()
                            + "/gold?player=" + p.name));
                } else if (!p.party.owner.equals(p.name)) {
                    notice(p, "You do not own a party.");
                } else {
                    p.party.open = !p.party.open;
                    notice(p, p.party.open ? "Members may now invite." : "Only you may invite now.");
                }
                break;
            case 5:
                if (p.party == null) {
                    notice(p, "You are not in a party.");
                } else {
                    leaveParty(p);
                }
                break;
            default: {
                Player target = byName(name);
                if (target == null) {
                    notice(p, name + " is not online.");
                } else {
                    notice(p, (cmd == 0 ? "Following " : "Watching ") + name + " in " + MAP_NAMES_LIST[target.map] + ".");
                    notice(target, p.name + (cmd == 0 ? " follows you." : " watches you."));
                }
                break;
            }
        }
    }

    void action(Player p, int action, int unitId, int itemId) {
        Player target = byId(unitId);
        if (action == 1) {
            if (target == null) {
                notice(p, "That player has left.");
                return;
            }
            boolean sameParty = p.party != null && p.party == target.party;
            Out o = new Out(PLAYER_CARD).s(target.id).str(target.name).i(target.hp).i(target.maxHp)
                .b(sameParty ? 1 : 0).b(target.equipped.size());
            for (Map.Entry<Integer, Item> e : target.equipped.entrySet()) {
                o.b(e.getKey()).item(e.getValue());
            }
            p.client.send(o);
        } else if (action == 5) {
            Item worn = null;
            if (target != null) {
                for (Item i : target.equipped.values()) {
                    if ((i.id & 0xff) == (itemId & 0xff) && i.type == 1) {
                        worn = i;
                    }
                }
            }
            if (worn == null) {
                notice(p, "That item is not for sale.");
            } else if (p.gold < worn.price) {
                notice(p, "You need " + worn.price + " gold; you have " + p.gold + ".");
            } else {
                p.gold -= worn.price;
                Item bought = worn.copy(nextItemId++ & 0x7f);
                catalogue.put(bought.id, bought);
                p.inventory.add(bought);
                notice(p, "Bought " + worn.name + " for " + worn.price + " gold; " + p.gold + " left.");
            }
        } else {
            int reward = 10 * p.level;
            p.gold += reward;
            notice(p, "Reward: " + reward + " gold (" + p.gold + " in all).");
        }
    }

    /** The monster with this id, alive on the player's map; null when there is none. */
    Monster liveMonster(Player p, int id) {
        for (Monster m : monsters) {
            if (m.id == id && m.map == p.map && m.hp > 0) {
                return m;
            }
        }
        return null;
    }

    /** An attack or skill on the targets read from in; false when it hit none. */
    boolean attack(Player p, byte type, int slot, int n, DataInputStream in) throws IOException {
        int attack = totals(p, p.equipped)[0] + slot;
        Out report = new Out(ACTION_REPORT);
        List<int[]> hits = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int id = in.readShort();
            int team = in.readByte();
            if (team == 0) {
                Monster m = liveMonster(p, id);
                if (m != null) {
                    int d = Math.min(m.hp, damage(attack, m.type * 2));
                    m.hp -= d;
                    hits.add(new int[] {id, 0, d, m.hp});
                    if (m.hp <= 0) {
                        p.kills.merge(m.name, 1, Integer::sum);
                        p.gold += 5 + m.type;
                        p.exp += 10 + m.maxHp / 5;
                        int before = p.level;
                        p.level = 1 + p.exp / 50;
                        if (p.level != before) {
                            refreshHealth(p);
                            notice(p, "Level up: " + p.level + ".");
                        }
                        sendRank(p);
                    }
                }
            } else {
                Player o = byId(id);
                if (o != null && o != p && o.map == p.map) {
                    int d = Math.min(o.hp - 1, damage(attack, totals(o, o.equipped)[1]));
                    d = Math.max(0, d);
                    o.hp -= d;
                    hits.add(new int[] {id, 1, d, o.hp});
                }
            }
        }
        if (hits.isEmpty()) {
            return false;
        }
        report.i(type == SKILL ? 100 + slot : slot).s(p.id).b(1).b(hits.size());
        for (int[] h : hits) {
            report.s(h[0]).b(h[1]).i(h[2]).i(h[3]);
        }
        sendToMap(p.map, report, null);
        for (Monster m : monsters) {
            for (int[] h : hits) {
                if (h[1] == 0 && h[0] == m.id && m.map == p.map && h[3] > 0) {
                    strikeBack(p, m);
                }
            }
        }
        for (int[] h : hits) {
            if (h[1] == 0 && h[3] <= 0) {
                sendToMap(p.map, new Out(UNIT_REMOVE).s(h[0]).b(0), null);
                for (Monster m : monsters) {
                    if (m.id == h[0]) {
                        // Comes back at its home after a while (tick).
                        m.respawnAt = System.currentTimeMillis() + RESPAWN_MS;
                        m.x = m.homeX;
                        m.y = m.homeY;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The stand-in's clock, run on each packet of a player: fallen monsters whose wait is over come
     * back at full health, and the player heals 1 HP and a fiftieth of his full health per whole
     * second since the last heal, and gets back energy, which the character data tells him.
     */
    void tick(Player p) {
        long now = System.currentTimeMillis();
        for (Monster m : monsters) {
            if (m.hp <= 0 && now >= m.respawnAt) {
                m.hp = m.maxHp;
                sendToMap(m.map, unitAdd(m), null);
            }
        }
        long seconds = (now - p.healedAt) / 1000;
        p.healedAt += seconds * 1000;
        if (p.hp > 0) {
            // A fallen player does not heal: he waits for his revival.
            p.hp = (int) Math.min(p.maxHp, p.hp + seconds * (1 + p.maxHp / 50));
        }
        if (seconds > 0 && p.energy < FULL_ENERGY) {
            p.energy = (int) Math.min(FULL_ENERGY, p.energy + seconds * ENERGY_PER_SECOND);
            p.client.send(characterPacket(p));
        }
    }

    /**
     * A monster the player has hit strikes back, or one that reaches him strikes (STRIKE): he
     * loses a roll of its attack (5 + 3 per type) against his defence; the map sees the monster's
     * action. The blow that takes his last health fells him, and a while later he is revived.
     */
    void strikeBack(Player p, Monster m) {
        int d = Math.max(0, Math.min(p.hp, damage(5 + m.type * 3, totals(p, p.equipped)[1])));
        p.hp -= d;
        sendToMap(p.map, new Out(ACTION_REPORT).i(0).s(m.id).b(0).b(1).s(p.id).b(1).i(d).i(p.hp), null);
        if (d > 0 && p.hp == 0) {
            timer.schedule(new java.util.TimerTask() {
                public void run() {
                    revive(p);
                }
            }, REVIVE_MS);
        }
    }

    /**
     * A fallen player stands up where he fell, at full health: his map sees the heal as his own
     * action on himself, and the others, who saw him fall, see him again.
     */
    synchronized void revive(Player p) {
        if (p.hp > 0) {
            return;
        }
        p.hp = p.maxHp;
        p.healedAt = System.currentTimeMillis();
        sendToMap(p.map, new Out(ACTION_REPORT).i(0).s(p.id).b(1).b(1).s(p.id).b(1).i(-p.hp).i(p.hp), null);
        sendToMap(p.map, unitAdd(p), p);
    }

    /**
     * What an NPC tells a player still on his task: the count so far, then every monster of the
     * maps, where it is and how it fares (a long text).
     */
    String huntReport(Player p, NpcInfo npc) {
        StringBuilder b = new StringBuilder(npc.name + ": You are still on my task");
        if (npc.prey != null) {
            b.append(": ").append(Math.min(3, p.kills.getOrDefault(npc.prey, 0))).append(" of 3 ").append(npc.prey).append("s slain");
        }
        b.append(". Where the monsters are:");
        long now = System.currentTimeMillis();
        for (Monster m : monsters) {
            b.append('\n').append(m.name).append(", ").append(MAP_NAMES_LIST[m.map]).append(' ')
                .append(m.homeX / TILE).append(',').append(m.homeY / TILE).append(": ")
                .append(m.hp > 0 ? m.hp + "/" + m.maxHp + " HP" : "back in " + Math.max(0, (m.respawnAt - now) / 1000) + " s");
        }
        return b.toString();
    }

    /** Sells potions (the answer to an NPC's wares prompt: how many); the player's new ones are revealed. */
    void buy(Player p, int npcId, String amount) {
        String seller = npcId >= 1 && npcId <= npcs.size() ? npcs.get(npcId - 1).name : "Shop";
        int n;
        try {
            n = Integer.parseInt(amount.trim());
        } catch (NumberFormatException e) {
            n = 0;
        }
        if (n <= 0) {
            notice(p, seller + ": Nothing, then.");
        } else if (n > 5) {
            notice(p, seller + ": Five at most.");
        } else if (p.gold < n * POTION_PRICE) {
            notice(p, seller + ": " + n + " potions cost " + n * POTION_PRICE + " gold; you have " + p.gold + ".");
        } else {
            p.gold -= n * POTION_PRICE;
            Out o = new Out(REWARD).str(seller).str("Bought " + n + " potions for " + n * POTION_PRICE + " gold; " + p.gold + " left.").b(n);
            for (int i = 0; i < n; i++) {
                Item potion = makePotion();
                p.inventory.add(potion);
                o.item(potion);
            }
            p.client.send(o);
        }
    }

    void rebuild(Player p, int cmd, int index) {
        if (cmd == 0) {
            // The item is taken from the forge: it opens again on what the player carries.
            p.rebuildIndex = -1;
            p.rebuildSlot = -1;
            p.client.send(new Out(REBUILD_RESULT).b(0).str(p.forge));
            return;
        }
        List<Item> items = new ArrayList<>(p.inventory);
        if (cmd == 1) {
            if (index < 0 || index >= items.size()) {
                notice(p, "Choose an item to rebuild.");
                return;
            }
            p.rebuildIndex = index;
            p.rebuildSlot = random.nextInt(5);
            p.client.send(new Out(REBUILD_RESULT).b(1).b(p.rebuildSlot).item(items.get(index)));
        } else if (cmd == 2) {
            if (p.rebuildIndex < 0 || p.rebuildIndex >= items.size()) {
                notice(p, "Start a rebuild first.");
                return;
            }
            Item item = items.get(p.rebuildIndex);
            if (index == p.rebuildSlot) {
                // The grade after the name goes up; the level (the tier that may wear it) stays.
                int grade = item.name.matches(".* \\+\\d+$") ? Integer.parseInt(item.name.replaceAll(".* \\+", "")) : 0;
                int k = item.category % STAT_NAMES.length;
                item.stats[k] += 2;
                item.name = item.name.replaceAll(" \\+\\d+$", "") + " +" + (grade + 1);
                item.description = STAT_NAMES[k] + " +" + item.stats[k];
            }
            p.client.send(new Out(REBUILD_RESULT).b(2).b(p.rebuildSlot).item(item));
            p.rebuildSlot = -1;
        }
    }

    void disconnected(Client c) {
        synchronized (this) {
            Player p = c.player;
            c.player = null;
            if (p != null && online.get(p.name) == p) {
                online.remove(p.name);
                if (searching == p) {
                    searching = null;
                }
                endMatch(p);
                leaveParty(p);
                sendToMap(p.map, new Out(UNIT_REMOVE).s(p.id).b(1), p);
            }
        }
        synchronized (clients) {
            clients.remove(c);
        }
    }

    // ---- generated effect data ----

    /**
     * An RGBA PNG of the given size, clear but for an orange disc in each cell x cell square (no
     * discs for cell 0).
     */
    static byte[] png(int w, int h, int cell) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    int dx = cell == 0 ? 0 : x % cell - cell / 2;
                    int dy = cell == 0 ? 0 : y % cell - cell / 2;
                    boolean disc = dx * dx + dy * dy < cell * cell / 9;
                    raw.write(disc ? new byte[] {(byte) 255, (byte) 144, 32, (byte) 192} : new byte[4]);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) {
                z.write(buf, 0, d.deflate(buf));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(out);
            o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream ih = new DataOutputStream(ihdr);
            ih.writeInt(w);
            ih.writeInt(h);
            ih.write(new byte[] {8, 6, 0, 0, 0});
            chunk(o, "IHDR", ihdr.toByteArray());
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        o.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }

    /**
     * An effect's animation data, all big-endian shorts: module count, then id, x, y, w, h per
     * module (32 px cells of the sheet sent for the same id, four to a row); frame count, then per
     * frame a part count and moduleId, x, y per part (one part, the frame's cell, centred above
     * the effect's position); sequence length, then the frame per step (each frame two steps).
     */
    static byte[] effectData(int id) {
        int frames = 1 + (id & 7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        try {
            o.writeShort(frames);
            for (int i = 0; i < frames; i++) {
                o.writeShort(i);
                o.writeShort((i % 4) * 32);
                o.writeShort((i / 4) * 32);
                o.writeShort(32);
                o.writeShort(32);
            }
            o.writeShort(frames);
            for (int i = 0; i < frames; i++) {
                o.writeShort(1);
                o.writeShort(i);
                o.writeShort(-16);
                o.writeShort(-32);
            }
            o.writeShort(frames * 2);
            for (int i = 0; i < frames * 2; i++) {
                o.writeShort(i / 2);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // ---- one connection ----

    final class Client {
        final Socket socket;
        final DataOutputStream out;
        volatile Player player;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!stopped) {
                    int length = in.readInt();
                    byte type = in.readByte();
                    if (length < 0 || length > 1 << 20) {
                        break;
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    try {
                        handle(this, type, new DataInputStream(new java.io.ByteArrayInputStream(payload)));
                    } catch (EOFException e) {
                        // A packet shorter than its type needs: ignored.
                    }
                }
            } catch (IOException e) {
                // The client went away.
            } finally {
                close();
                disconnected(this);
            }
        }

        void send(Out o) {
            byte[] payload = o.bytes.toByteArray();
            try {
                synchronized (out) {
                    out.writeInt(payload.length);
                    out.writeByte(o.type);
                    out.write(payload);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
