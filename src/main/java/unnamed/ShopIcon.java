package unnamed;

/**
 * An item's icon for the option and shop rows: frame 0 of the item's icon sheet, drawn centred.
 */
public final class ShopIcon {

    private final short itemId;
    private AnimatedIcon icon;

    public ShopIcon(short itemId) {
        this.itemId = itemId;
        this.icon = AnimatedIcon.forId(itemId);
    }

    /**
     * Looks the icon up again; a sheet that has arrived since is taken up.
     */
    public final void refresh() {
        icon = AnimatedIcon.forId(itemId);
    }

    public final void draw(Graphics g, int x, int y) {
        if (icon != null && icon.sprite != null) {
            icon.drawFrame(0, x, y + icon.height / 2, 0, g);
        } else {
            // The sheet has not arrived: a plain slot box stands in.
            g.setColor(0x806040);
            g.drawRect(x - 8, y - 8, 16, 16);
        }
    }
}
