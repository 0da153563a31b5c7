package unnamed;

import java.util.Hashtable;

/**
 * An item: a catalogue entry, a piece the player wears, an inventory entry or a piece another
 * player wears. Holds its texts, its look (an icon frame of an ItemLoader sheet) and the tables of
 * the item world: the catalogue, the player's slots, inventory and purchases, and the stat tables
 * every stat line is drawn from.
 */
public class Item {
    /** The player's worn items by absolute slot, "0".."23" (Item). */
    public static Hashtable registry = new Hashtable();
    /** The catalogue: every item the server has told the client of (Item). */
    public static PopupMenu allItems = new PopupMenu((byte) 0);
    /** The player's carried items, the inventory page of the tab window (Item). */
    public static PopupMenu inventory = new PopupMenu((byte) 0);
    /** Items the player wears, as the server last listed them (Item). */
    public static PopupMenu equipped = new PopupMenu((byte) 0);
    /** Items the player keeps in storage, as the server last listed them (Item). */
    public static PopupMenu stash = new PopupMenu((byte) 0);
    /** Items bought in the shop, by id text; saved to the record store with the game. */
    public static Cache purchases = new Cache();

    /** Catalogue entries by id text, the templates type-7 items take their look from. */
    private static Hashtable templates = new Hashtable();
    /** Ids asked of the server, by id text, with the frame of the last request (Integer). */
    private static Hashtable requested = new Hashtable();

    /** The sheet of the item icons (ItemLoader id): a 3 x 5 grid, one frame per category. */
    public static final short ICON_SHEET = 200;
    /** Colour of the stand-in box by quality grade, while the icon sheet loads. */
    private static final int[] QUALITY_COLORS = {0xC0C0C0, 0x60D060, 0x5090FF, 0xC060FF, 0xFFA030};

    /** Stat names by stat type (0..40). */
    public static final String[] labels = {
        "HP", "MP", "Attack", "Defence", "Agility", "Critical", "Dodge", "Accuracy",
        "Fire attack", "Ice attack", "Poison attack", "Fire resist", "Ice resist", "Poison resist",
        "Magic", "HP regen", "MP regen", "Life steal", "Mana steal", "Reflect", "Block",
        "Critical damage", "Move speed", "Attack speed", "Cast speed", "Stun chance", "Stun resist",
        "Slow chance", "Slow resist", "Armour pierce", "Magic resist", "EXP bonus", "Gold bonus",
        "Drop bonus", "HP bonus", "MP bonus", "Attack bonus", "Defence bonus", "Skill damage",
        "Heal bonus", "Magic defence"
    };
    /**
     * Style of each stat's line (BaseTab.of): 0 core stats, 1 elemental stats, 2 bonuses.
     */
    public static final int[] statStyles = {
        0, 0, 0, 0, 0, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0
    };
    /** Unit of each stat type for formatStat: 0 a plain number, 1 percent, 2 tenths of a percent. */
    public static final int[] statUnits = {
        0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 1, 1, 0, 0, 0, 2, 2, 2, 2,
        1, 1, 1, 1, 2, 2, 2, 2, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0
    };

    /** Catalogue id; negative for an empty slot. */
    public int id;
    /**
     * 1 an outfit piece others may buy, 3 equipment the character tab lists, 5 an item without
     * server text, 7 an item that takes its look from its catalogue template, 9 a special item.
     */
    public int type;
    /** The slot category the item fits (ItemTypes.typeIds); 14 the special item's slot. */
    public int category;
    /** Tier of the item (1..3; above 3 for every tier). */
    public int level;
    public String name;
    /** Description lines. */
    public String[] description;
    /** Extra lines under the description (set bonus, origin). */
    public String[] notes;
    /** Short tag shown in the info popup's corner ("Rare", "Bound"), or null. */
    public String icon;
    /** Marks shown by the info popup; 0 none. */
    public int flag;
    /** Player level needed to use the item; 0 none. */
    public int requirements;
    public int weight;
    /** Width of the item's info popup, pixels. */
    public int width = 120;
    /** Stack size; a rebuild list marks the items that have any. */
    public int count;
    public int price;
    /** Quality grade, 0 common and up. */
    public int quality;
    /** Name of the look the item gives when worn, shown with its notes. */
    public String altSkin;
    /** The server's text lines about the item; null until they arrive. */
    public String[] subItems;
    /** The server's extra line about the item. */
    public String subInfo;
    /** Frames spent waiting for the server's text; a request goes out every 100. */
    public int useCount;
    /** ItemLoader sheet holding the icon. */
    public short sheet = ICON_SHEET;
    /** Icon frame in the sheet, 0..14. */
    public byte frame;

    /**
     * A new item of the given type and category: special items (type 9, or the special slot's
     * category 14) are Tooltips, so their detail view can show them.
     */
    public static Item create(int type, int category) {
        Item item = (type == 9 || category == 14) ? new Tooltip() : new Item();
        item.type = type;
        item.category = category;
        // Until a catalogue template gives it another look, an item shows its category's icon.
        item.frame = (byte) ((category < 0 ? 0 : category) % 15);
        return item;
    }

    /** The catalogue entry with this id, or null while it is unknown. */
    public static Item get(int id) {
        return (Item) templates.get(String.valueOf(id));
    }

    /**
     * Adds an entry to the catalogue, replacing the entry with the same id (the server's item
     * lists and its answers to preload).
     */
    public static void addTemplate(Item item) {
        Item old = get(item.id);
        if (old != null) {
            allItems.remove(old);
        }
        templates.put(String.valueOf(item.id), item);
        allItems.add(item);
        requested.remove(String.valueOf(item.id));
    }

    /**
     * Asks the server for the catalogue entry of an id the client does not know; repeated calls
     * ask again at most once every 100 frames.
     */
    public static void preload(int id) {
        if (get(id) != null) {
            return;
        }
        String key = String.valueOf(id);
        Integer last = (Integer) requested.get(key);
        if (last == null || Game.frameCount - last.intValue() >= 100) {
            requested.put(key, new Integer(Game.frameCount));
            Network.getInstance().requestItem((short) id);
        }
    }

    /**
     * A stat value as shown: plain, with a percent sign, or in tenths of a percent (125 shows as
     * "12.5%").
     */
    public static String formatStat(int unit, int value) {
        if (unit == 1) {
            return value + "%";
        }
        if (unit == 2) {
            int whole = value / 10;
            int tenths = value % 10;
            if (tenths < 0) {
                tenths = -tenths;
            }
            String sign = (value < 0 && whole == 0) ? "-" : "";
            return sign + whole + "." + tenths + "%";
        }
        return String.valueOf(value);
    }

    /** True while the player's level is below what the item needs. */
    public final boolean isLocked() {
        return requirements > 0 && (GameScreen.playerUnit == null || GameScreen.playerUnit.level < requirements);
    }

    /**
     * Takes over the look and texts of a catalogue template (type-7 items are drawn as their
     * template).
     */
    public final void applyStyle(String name, String[] description, String[] notes, String icon, int category,
            short sheet, byte frame, int level, int width) {
        this.name = name;
        this.description = description;
        this.notes = notes;
        this.icon = icon;
        this.category = category;
        this.sheet = sheet;
        this.frame = frame;
        this.level = level;
        this.width = width;
    }

    /**
     * Draws the item's icon centred on (x, y) in a cell of the given size. Style 1 puts the slot
     * frame behind it. Transform mirrors or turns the icon (as drawRegion). While the icon sheet
     * loads, a box in the colour of the item's quality stands in.
     */
    public final void draw(Graphics g, int x, int y, int size, int style, int transform) {
        if (style == 1) {
            g.drawImage(Draw.slotFrame, x, y, 3);
        }
        AnimatedIcon sheetIcon = AnimatedIcon.forId(sheet);
        if (sheetIcon.count > 0) {
            // The sheet draws a frame by its bottom centre.
            sheetIcon.drawFrame(frame, x, y + sheetIcon.height / 2, transform, g);
        } else {
            int box = size / 2;
            g.setColor(QUALITY_COLORS[quality < 0 ? 0 : quality % QUALITY_COLORS.length]);
            g.drawRect(x - box / 2, y - box / 2, box, box);
        }
    }
}
