package unnamed;

/**
 * Eases x and y toward a target. The sub-pixel remainder is carried in 4-bit fixed point.
 */
public final class ScrollCamera
{
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int maxX;
    public int maxY;
    private int velocityX;
    private int fracX;
    private int velocityY;
    private int fracY;

    /**
     * Negative limits become 0, the start position is clamped into range, and the target snaps to
     * the start so nothing eases.
     */
    public final void setBounds(int maxX, int maxY, int startX, int startY)
    {
        this.maxX = maxX;
        this.maxY = maxY;
        if(this.maxY < 0)
        {
            this.maxY = 0;
        }
        if(this.maxX < 0)
        {
            this.maxX = 0;
        }
        if(startX > maxX)
        {
            startX = maxX;
        }
        if(startX < 0)
        {
            startX = 0;
        }
        if(startY > maxY)
        {
            startY = maxY;
        }
        if(startY < 0)
        {
            startY = 0;
        }
        x = startX;
        y = startY;
        targetX = startX;
        targetY = startY;
    }

    public final void setTarget(int targetX, int targetY)
    {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    // eases toward the target, keeping the remainder in 1/16 pixel steps
    public final void step()
    {
        // While the camera is locked nothing moves, except on map 19, where y is pulled to 0 and
        // then stops.
        if(GameScreen.playerUnit.cameraLocked)
        {
            if(Game.level.mapId != 19)
            {
                return;
            }
            if(y == 0)
            {
                return;
            }
            targetY = 0;
        }
        if(x != targetX)
        {
            // Twice the gap in sixteenths moves the camera 1/8 of the gap per step. For example,
            // going from 0 to 80 moves 10 pixels; from 10, the gap of 70 gives 140, which moves 8
            // pixels and keeps 12 as the remainder.
            velocityX = targetX - x << 1;
            fracX += velocityX;
            // For negative velocity the shift rounds down and the mask keeps 0 to 15. For example,
            // -20 moves -2 pixels and keeps 12.
            x += fracX >> 4;  // pixels = fracX / 16.0
            fracX &= 0xf;  // fractional pixels x 16
            if(x < 0)  // don't scroll into negative numbers
            {
                x = 0;
            }
            if(x > maxX)  // don't scroll past the edge of the room
            {
                x = maxX;
            }
        }
        if(y != targetY)
        {
            velocityY = targetY - y << 1;
            fracY += velocityY;
            y += fracY >> 4;  // pixels = fracY / 16.0
            fracY &= 0xf;  // fractional pixels x 16
            if(y < 0)  // don't scroll into negative numbers
            {
                y = 0;
            }
            if(y > maxY)  // don't scroll past the edge of the room
            {
                y = maxY;
            }
        }
    }

    /**
     * x is never clamped here, but y still stays within 0 to maxY.
     */
    public final void stepUnclamped()
    {
        if(x != targetX)
        {
            velocityX = targetX - x << 1;
            fracX += velocityX;
            x += fracX >> 4;  // pixels = fracX / 16.0
            fracX &= 0xf;  // fractional pixels x 16
        }
        if(y != targetY)
        {
            velocityY = targetY - y << 1;
            fracY += velocityY;
            y += fracY >> 4;  // pixels = fracY / 16.0
            fracY &= 0xf;  // fractional pixels x 16
            if(y < 0)
            {
                y = 0;
            }
            if(y > maxY)  // don't scroll past the edge of the room
            {
                y = maxY;
            }
        }
    }
}
