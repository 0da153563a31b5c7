package unnamed;

/**
 * What one ScrollPhysics.updateDrag call reports: whether the area owns the pointer.
 */
public final class DragResult {
    public boolean dragging;
}
