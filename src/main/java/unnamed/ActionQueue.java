package unnamed;

/**
 * A queue of running world effects. GameScreen keeps two: the targeted one (effects tied to one
 * unit) is drawn under the units, the global one over them. Each update runs every effect and
 * drops those that are done.
 */
public final class ActionQueue {

    public static ActionQueue global = new ActionQueue();
    public static ActionQueue targeted = new ActionQueue();

    private final PopupMenu entries = new PopupMenu();

    public static void addGlobal(Effect e) {
        global.entries.add(e);
    }

    public static void addTargeted(Effect e) {
        targeted.entries.add(e);
    }

    public final int size() {
        return entries.size();
    }

    public final Object get(int i) {
        return entries.get(i);
    }

    public final void clear() {
        entries.clear();
    }

    public final void update() {
        for (int i = 0; i < entries.size(); i++) {
            Effect e = (Effect) entries.get(i);
            if (e == null || e.done) {
                entries.removeAt(i);
                i--;
                continue;
            }
            e.update();
        }
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < entries.size(); i++) {
            Effect e = (Effect) entries.get(i);
            if (e != null && !e.done) {
                e.draw(g);
            }
        }
    }
}
