package unnamed;

/**
 * A task the game hands the player: offered by an NPC or the server, taken up, later handed in.
 * The player answers it in the task popup (PopupScreen.showRequest), whose confirm button sends
 * the answer: {@code accepted} picks which.
 */
public final class ListenerTask {
    /** Tasks an NPC offers, listed at their giver (ownerId). */
    public static PopupMenu typeA = new PopupMenu();
    /** Tasks offered for another NPC, listed at that NPC (npcId). */
    public static PopupMenu typeB = new PopupMenu();
    /** Taken tasks to hand back at an NPC (npcId). */
    public static PopupMenu typeC = new PopupMenu();
    /** Taken tasks to give up at an NPC (npcId). */
    public static PopupMenu typeD = new PopupMenu();
    /** Tasks given when the story ends; each is offered then. */
    public static PopupMenu tasks = new PopupMenu();

    /** The server's id of the task, sent back with the answer. */
    public int requestId;
    /** Who gives the task (shown as the popup's sender). */
    public String name = "";
    /** What the task asks (the popup's text). */
    public String message = "";
    /** The task's title on an NPC's task list. */
    public String label = "";
    /** The NPC giving the task (typeA). */
    public int ownerId;
    /** The NPC the task is taken up or handed in at (typeB, typeC, typeD). */
    public int npcId;
    /** True when the popup's confirm takes the task up (answer 0), false when it turns it down (1). */
    public boolean accepted;

    /** Offers the task for taking up: the popup's confirm accepts it. */
    public final void activate() {
        accepted = true;
        show();
    }

    /** Offers the task for handing back: the popup's confirm gives it up. */
    public final void deactivate() {
        accepted = false;
        show();
    }

    /**
     * An NPC offers the task (the server's offer names it): the task is listed at that NPC of the
     * map (typeA, by ownerId) in place of an offer it made before, so its menu's Tasks entry can
     * answer it later, and it is shown for taking up now.
     */
    public final void offer() {
        label = message;
        ownerId = -1;
        for (int i = 0; i < GameScreen.units.size(); i++) {
            Object unit = GameScreen.units.get(i);
            if (unit instanceof NpcSpawn && name.equals(((NpcSpawn) unit).name) && !((NpcSpawn) unit).dead) {
                ownerId = ((NpcSpawn) unit).id;
            }
        }
        for (int i = typeA.size() - 1; i >= 0; i--) {
            if (((ListenerTask) typeA.get(i)).ownerId == ownerId) {
                typeA.removeAt(i);
            }
        }
        typeA.add(this);
        activate();
    }

    /** The server has the answer to the task requestId: it leaves the NPCs' lists. */
    public static void answered(int requestId) {
        PopupMenu[] lists = { typeA, typeB, typeC, typeD };
        for (int k = 0; k < lists.length; k++) {
            for (int i = lists[k].size() - 1; i >= 0; i--) {
                if (((ListenerTask) lists[k].get(i)).requestId == requestId) {
                    lists[k].removeAt(i);
                }
            }
        }
    }

    private void show() {
        PopupScreen popup = new PopupScreen();
        popup.showRequest(this);
        Game.pendingScreen = popup;
    }
}
