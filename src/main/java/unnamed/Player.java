package unnamed;

/**
 * An entry of a reveal popup (PopupScreen.showReveal): an item won, drawn like an item once the
 * popup has revealed it (active), with a caption (Item.icon) in the font of iconId. The static
 * visibility flags say whether other players (team 1) and monsters (team 0) are shown on the map.
 */
public final class Player extends Item
{
    private static final boolean[] visible = {true, true};

    /** 0 until the reveal reaches this entry, then 1. */
    public int active;
    /** Font of the caption (BaseTab.of). */
    public int iconId;

    /**
     * Shows or hides the units of a team (0 monsters, 1 other players); the player is always
     * shown. Units that join later follow the flag too.
     */
    public static void setVisible(byte team, boolean show)
    {
        visible[team] = show;
        for (int i = 0; i < GameScreen.units.size(); i++)
        {
            Npc unit = (Npc) GameScreen.units.get(i);
            if (unit != null && unit != GameScreen.playerUnit && unit.team == team)
            {
                unit.hidden = !show;
            }
        }
    }

    /** Whether the units of a team are shown. */
    static boolean isVisible(byte team)
    {
        return team < 0 || team >= visible.length || visible[team];
    }
}
