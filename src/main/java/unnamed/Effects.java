package unnamed;

/**
 * The animations of the popup layer (reveals and sparks over the slots), kept in one list that
 * the popup updates, draws and drops when done.
 */
public final class Effects {

    public static PopupMenu list = new PopupMenu();

    /**
     * Plays animation id once at (x, y).
     */
    public static void spawn(int id, int x, int y) {
        list.add(new Message(id, x, y));
    }

    /**
     * Plays animation id gliding from (x, y) to (targetX, targetY) at the given speed.
     */
    public static void spawn(int id, int x, int y, int targetX, int targetY, int speed) {
        list.add(new Message(id, x, y, targetX, targetY, speed));
    }
}
