package unnamed;

/**
 * The party the player is in (Hero.activeWindow), as the server last sent it: the owner's name
 * and the members (Waypoints: name, level, bar values, map and area), the player included.
 */
public final class Party
{
    /** The name of the member who leads the party (may kick, owns the options). */
    public String owner = "";
    /** The members, Waypoints, in the server's order. */
    public final PopupMenu entries = new PopupMenu();
}
