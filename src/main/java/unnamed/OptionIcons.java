package unnamed;

/**
 * The icons the option rows show, indexed by the row's icon key.
 */
public final class OptionIcons {

    /** ShopIcons by key. */
    public static PopupMenu cache = new PopupMenu();

    /**
     * Reloads every icon, so sheets that arrived meanwhile are shown.
     */
    public static void refreshIcons() {
        for (int i = 0; i < cache.size(); i++) {
            ShopIcon icon = (ShopIcon) cache.get(i);
            if (icon != null) {
                icon.refresh();
            }
        }
    }
}
