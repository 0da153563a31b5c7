package unnamed;

/**
 * The steering state of a HomingMissile: position, heading in degrees, speed in 1/1024 pixels,
 * velocity, the drawing direction and its transform, and the unit it chases.
 */
public final class HomingState {
    public int posX;
    public int posY;
    public int angle;
    public int speed;
    public int ticks;
    public int velX;
    public int velY;
    public int direction;
    public int transform;
    public boolean finished;
    public Npc target;
}
