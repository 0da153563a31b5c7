package unnamed;

/**
 * The view the current map is shown in. MiniMap reads it: in view mode 2 the full map also marks
 * the kind-1 units.
 */
public final class Screen {
    /**
     * 0, the plain view, until whoever enters a map in view mode 2 sets it.
     */
    public static int viewMode;
}
