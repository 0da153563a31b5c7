package unnamed;

/**
 * The gold shop window: the catalogue's priced items of one category (99: every category),
 * in tabs by category and pages of as many rows as fit. Keys 2/8 move the selection, 4/6 turn
 * pages, fire shows the selected item's details (mode 1) and back again; "Back" closes.
 * Buying gold needs a payment service the stand-in server does not have, so {@link #available}
 * stays false and the game screen says so instead of opening the window.
 */
public final class Notifier extends BaseScreen
{
    /** Whether gold can be bought; false: there is no payment service behind the stand-in. */
    public static boolean available = false;
    /** Mode 0: the item list. */
    public static final int defaultMode = 0;
    /** Mode 1: the selected item's details. */
    public static final int DETAIL_MODE = 1;
    /** Category meaning every category. */
    public static final int ALL = 99;

    private static final int BACK = 1;
    private static Notifier instance;

    public int mode = defaultMode;
    public int page;
    public String title = "";
    public int category = ALL;

    /** The categories offered (Integer), one tab each. */
    private final PopupMenu tabs = new PopupMenu();
    /** The items of the chosen category. */
    private final PopupMenu items = new PopupMenu();
    private int selected;
    private int rowsPerPage = 1;
    private int rowHeight;

    private Notifier()
    {
        altFocus = new Button(Assets.backLabel, BACK, this);
    }

    public static Notifier getInstance()
    {
        if (instance == null)
        {
            instance = new Notifier();
        }
        return instance;
    }

    /** Forgets the tabs, the items and the selection. */
    public final void clear()
    {
        tabs.clear();
        items.clear();
        selected = 0;
    }

    /** One tab per category that has priced items in the catalogue. */
    public final void loadTabs()
    {
        tabs.clear();
        for (int i = 0; i < Item.allItems.size(); i++)
        {
            Item item = (Item) Item.allItems.get(i);
            if (item == null || item.price <= 0)
            {
                continue;
            }
            boolean known = false;
            for (int t = 0; t < tabs.size(); t++)
            {
                if (((Integer) tabs.get(t)).intValue() == item.category)
                {
                    known = true;
                }
            }
            if (!known)
            {
                tabs.add(new Integer(item.category));
            }
        }
    }

    /** The priced items of {@link #category} (every priced item for {@link #ALL}). */
    public final void loadItems()
    {
        items.clear();
        for (int i = 0; i < Item.allItems.size(); i++)
        {
            Item item = (Item) Item.allItems.get(i);
            if (item != null && item.price > 0 && (category == ALL || item.category == category))
            {
                items.add(item);
            }
        }
        selected = Draw.clamp(selected, Math.max(0, items.size() - 1), false);
    }

    /** Works out how many rows a page holds on this screen. */
    public final void layout()
    {
        rowHeight = FontLib.body.height() + 6;
        int listHeight = Game.screenHeight - (FontLib.title.height() + 10) - rowHeight - Button.HEIGHT - 8;
        rowsPerPage = Math.max(1, listHeight / rowHeight);
        page = Draw.clamp(page, pageCount() - 1, false);
    }

    private int pageCount()
    {
        return Math.max(1, (items.size() + rowsPerPage - 1) / rowsPerPage);
    }

    /** Opens the window over the screen given, with the items of the category now set. */
    public final void open(BaseScreen over)
    {
        loadItems();
        layout();
        enter(over);
    }

    public final void onButtonAction(int id, int value)
    {
        super.onButtonAction(id, value);
        if (id == BACK)
        {
            if (mode != defaultMode)
            {
                mode = defaultMode;
            }
            else
            {
                close();
            }
        }
    }

    public final void handleInput()
    {
        super.handleInput();
        if (items.size() == 0)
        {
            return;
        }
        if (Game.keys[2] || Game.keys[8])
        {
            Game.consumeKey(Game.keys[2] ? 2 : 8);
            selected = Draw.clamp(selected + (Game.keys[2] ? -1 : 1), items.size() - 1, true);
            page = selected / rowsPerPage;
        }
        else if (Game.keys[4] || Game.keys[6])
        {
            boolean back = Game.keys[4];
            Game.consumeKey(back ? 4 : 6);
            page = Draw.clamp(page + (back ? -1 : 1), pageCount() - 1, true);
            selected = Math.min(page * rowsPerPage, items.size() - 1);
        }
        else if (Game.keys[5])
        {
            Game.consumeKey(5);
            mode = mode == defaultMode ? DETAIL_MODE : defaultMode;
        }
        int top = FontLib.title.height() + 10 + rowHeight;
        for (int r = 0; r < rowsPerPage; r++)
        {
            int i = page * rowsPerPage + r;
            if (i < items.size() && Game.hit(4, top + r * rowHeight, Game.screenWidth - 8, rowHeight))
            {
                mode = selected == i ? DETAIL_MODE : defaultMode;
                selected = i;
            }
        }
    }

    public final void paint(Graphics g)
    {
        Game.resetOrigin(g);
        Draw.panel(g, 0, 0, Game.screenWidth, Game.screenHeight, title);
        int top = FontLib.title.height() + 10;
        // Tabs: the chosen category highlighted.
        int x = 6;
        for (int t = 0; t < tabs.size(); t++)
        {
            int c = ((Integer) tabs.get(t)).intValue();
            String name = "#" + c;
            FontLib font = (c == category) ? FontLib.highlightFont : FontLib.small;
            font.drawString(g, name, x, top, 0);
            x += font.measure(name) + 8;
        }
        FontLib.small.drawString(g, (page + 1) + "/" + pageCount(), Game.screenWidth - 6, top, 1);
        top += rowHeight;
        if (items.size() == 0)
        {
            FontLib.small.drawString(g, Assets.messagesEmpty, Game.centerX, top, 2);
        }
        else if (mode == DETAIL_MODE)
        {
            Item item = (Item) items.get(selected);
            FontLib.title.drawString(g, item.name, Game.centerX, top, 2);
            int y = top + FontLib.title.height() + 4;
            FontLib.body.drawString(g, item.price + " " + Assets.goldText, Game.centerX, y, 2);
            y += FontLib.body.height() + 4;
            String[] desc = item.description == null ? new String[0] : item.description;
            for (int i = 0; i < desc.length; i++)
            {
                String[] lines = FontLib.small.wrap(desc[i], Game.screenWidth - 16);
                for (int j = 0; j < lines.length; j++)
                {
                    FontLib.small.drawString(g, lines[j], 8, y, 0);
                    y += FontLib.small.height();
                }
            }
        }
        else
        {
            for (int r = 0; r < rowsPerPage; r++)
            {
                int i = page * rowsPerPage + r;
                Item item = (Item) items.get(i);
                if (item == null)
                {
                    break;
                }
                int y = top + r * rowHeight;
                if (i == selected)
                {
                    g.setColor(Draw.colors[2]);
                    g.fillRect(4, y, Game.screenWidth - 8, rowHeight);
                }
                FontLib.body.drawString(g, item.name, 8, y + 3, 0);
                FontLib.body.drawString(g, String.valueOf(item.price), Game.screenWidth - 8, y + 3, 1);
            }
        }
        super.paint(g);
    }
}
