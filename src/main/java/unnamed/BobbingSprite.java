/*
 * Animates and draws an actor that cycles through a fixed bob frame sequence while alive. Once its
 * health is gone, it spawns random projectiles until its lifetime runs out, then switches to a
 * flash mode. update runs updateAnimation first, which moves state to 4 and later starts the
 * flash. It then advances the flash, bob and drift counters and calls the superclass update. draw
 * reads those same counters to pick the sheet cell and the y drift, and measures the frame size
 * from the sheet on first use.
 */
package unnamed;

public final class BobbingSprite extends Actor {
  /**
   * Counter for driftTable: offsetTick / 3 picks the column, so each drift step lasts three ticks
   * and the counter wraps at 24.
   */
  private int offsetTick;
  /**
   * Set by updateAnimation when the lifetime after death ends; while true, draw shows only the two
   * strips and skips the name label.
   */
  private boolean flashing;
  // frame rows of the idle bob animation, advanced every third tick
  private static byte[] bobPattern;
  // x and y drift offsets, advanced every third tick
  private static byte[][] driftTable;
  /**
   * Height of each flash strip; starts at 10 and grows by 2 per update.
   */
  private int flashOffset;

  
  public final void update() {
    updateAnimation();
    // State 4 is the dead state set in updateAnimation; no counter below moves in it.
    if (state != 4) {
      if (flashing) {
        flashTicks++;
        flashOffset += 2;
        // Example: with frameHeight 41 the limit is 20, so offsets 12 to 20 take five updates
        // before the flash stops.
        if (flashOffset >= (frameHeight - 1) / 2) {
          flashing = false;
          flashTicks = 0;
          flashOffset = 10;
        }
      }
      
      bobTick++;
      // With 14 entries the wrap happens when bobTick reaches 42, so each entry shows for three
      // ticks.
      if (bobTick / 3 > bobPattern.length - 1)
        bobTick = 0; 
      offsetTick++;
      if (offsetTick / 3 > (driftTable[0]).length - 1)
        offsetTick = 0; 
    } 
    super.update();
  }

  public final void draw(Graphics g) {
    
    if (hidden)
      return; 
    SpriteRef def;
    if ((def = ItemLoader.load((short) spriteId)).image != null) {
      // The constructor sets frameWidth to -1, so sizes are measured once, on the first draw whose
      // image has loaded.
      if (frameWidth < 0) {
        // Ids up to 92 use one column of rowsPerSheet rows; higher ids use a sheet of two columns
        // by three rows.
        if (spriteId <= 92) {
          frameHeight = Bitmap.height(def.image.image) / rowsPerSheet;
          frameWidth = Bitmap.width(def.image.image);
        } else {
          frameHeight = Bitmap.height(def.image.image) / 3;
          frameWidth = Bitmap.width(def.image.image) / 2;
        } 
      }
      
      int srcX = 0;
      int srcY = bobPattern[bobTick / 3] * frameHeight;
      if (spriteId > 92) {
        // Example: pattern value 4 gives column 4 / 3 = 1 and row 4 % 3 = 1; values 0 to 5 cover
        // all six cells.
        srcX = (bobPattern[bobTick / 3] / 3) * frameWidth;
        srcY = (bobPattern[bobTick / 3] % 3) * frameHeight;
      } 
      if (flashing) {
        
        // While flashTicks is still 0, as updateAnimation leaves it, nothing is drawn.
        if (flashTicks > 0) {
          // top and bottom strips of the frame, drawn apart by flashOffset
          g.drawRegion(def.image, srcX, srcY, frameWidth, flashOffset, 0, posX, posY - frameHeight / 2, 33);
          g.drawRegion(def.image, srcX, srcY + frameHeight - flashOffset, frameWidth, flashOffset, 0, posX, posY - frameHeight / 2 + flashOffset, 33);
        } 
        
        return;
      } 
      // Only the y position drifts, because the x row of driftTable is all zeros.
      g.drawRegion(def.image, srcX, srcY, frameWidth, frameHeight, 0, posX + (driftTable[0])[offsetTick / 3], posY + (driftTable[1])[offsetTick / 3], 33);
    } 

    
    if (state != 4 && !flashing)
      drawName(g, 0); 
  }

  /**
   * On the first call with health at or below zero, moves to state 4, calls onDeath and then
   * stamps deathTime. In state 4 it may spawn projectiles on each call and checks whether the
   * lifetime has run out.
   */
  public final void updateAnimation() {
    if (state == 4) {
      if (MathUtil.random(3) == 1) {
        if (MathUtil.random(2) == 1)
          Config.cursorId = 103; 
        int count = MathUtil.randomRange(1, 3);
        for (int i = 0; i < count; i++) {
          int dx = MathUtil.random(20);
          int dy = MathUtil.random(30);
          
          GameScreen.spawnProjectile(36, posX + dx, posY + dy - frameHeight / 2);
          if (MathUtil.random(3) == 1) {
            GameScreen.spawnProjectile(9, posX + dx, posY + dy - frameHeight / 2);
          }
        } 
      } 
      // Example: lifetimeSec 5 fires once whole elapsed seconds exceed 4, that is from 5000 ms
      // after deathTime; a negative lifetimeSec disables it.
      if (lifetimeSec >= 0 && (Game.currentTime - deathTime) / 1000L > (lifetimeSec - 1)) {
        stopAction();
        flashing = true;
        flashTicks = 0;
        flashOffset = 10;
        GameScreen.addStatus(81, posX, posY - 20, 200, (short)0, (byte)0);

        GameScreen.spawnProjectile(39, posX, posY - frameHeight / 2);

        return;
      } 
      
      return;
    } 
    
    if (health <= 0) {
      health = 0;
      state = 4;
      onDeath();
      deathTime = Game.currentTime;
    } 
  }
  
  static {
    bobPattern = new byte[] { 0, 1, 2, 3, 4, 5, 5, 5, 5, 4, 3, 2, 1, 0 };
    
    driftTable = new byte[][] { new byte[8], { 0, 0, -1, -1, 0, 0, 1, 1 } };
  }
  
  /**
   * The spawn point is stored both as the offset and as the starting position.
   */
  public BobbingSprite(int id, int code, int level, String nameText, int offX, int offY, int maxHp, int tierIn) {
    this.offsetTick = 0;

    this.flashing = false;

    this.active = 1;
    this.level = level;
    this.id = id;
    this.spriteId = code;
    this.offsetX = offX;
    this.offsetY = offY;
    this.posX = offX;
    this.posY = offY;
    this.name = nameText;
    this.maxHealth = maxHp;
    this.health = maxHp;
    this.tier = (short)tierIn;
    this.direction = 1;
    this.pathIndex = 0;
    this.rowsPerSheet = 6;
    this.frameWidth = -1;
    this.frameHeight = -1;
    this.targetId = -2;
  }
}
