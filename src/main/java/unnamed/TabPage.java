package unnamed;

/**
 * One page of the tab window (Game.tabWindow): the list it shows, what kind of page it is, its
 * title on the tab and the entry selected at first. Tabs show their title only: every page is
 * made with the icon NO_ICON.
 */
public final class TabPage {
    /** Icon value for a tab with a title only. */
    public static final byte NO_ICON = 0;

    /** The entries the page lists (items, sounds, ...). */
    public PopupMenu items;
    /** What the page shows, e.g. 16 the inventory, 15 the sound settings, 0 one entry's detail. */
    public byte kind;
    /** The tab's title. */
    public String title;
    /** The entry selected when the page opens; -1 for none. */
    public int selected;
    /** The entry a detail page is about (set by who opens it); null on list pages. */
    public Tooltip tooltip;

    public TabPage(PopupMenu items, byte kind, String title, int selected, byte icon) {
        this.items = items;
        this.kind = kind;
        this.title = title;
        this.selected = selected;
    }
}
