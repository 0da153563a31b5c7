/*
 * Models a spawn point that plays its own frame strip and, unless its id is the sentinel 127, owns
 * a Monster placed at an offset from it. Construction and reset decode the frame bitmap, place a
 * level tile and build the monster. update steps the strip, applies any pending hit, moves the
 * health bar and, for some negative ids, periodically pulls inactive units. interact opens a popup
 * whose buttons come back through onButtonAction. That method sends an interaction, activates or
 * deactivates a task in one of four ListenerTask lists, or lists this NPC's tasks in a second
 * popup.
 */
package unnamed;

public final class NpcSpawn extends Npc {
  private short npcId;
  private short spawnFlag;
  private short spawnLayer;
  private short tileX;
  private short tileY;
  /**
   * Number of frames stacked vertically in the frame bitmap; frame height is the bitmap height
   * divided by it, so it must not be zero.
   */
  private int tileSize;
  /**
   * Icon size cached by drawIcon; zero means it is not yet computed.
   */
  private int clampedWidth;
  private int clampedHeight;
  /**
   * A value of -1 turns the periodic action off; configureAttack sets it from the id.
   */
  private int specialAction;
  private int specialPeriod;
  
  public final void renderOverlay(Graphics g) {}
  
  /**
   * Reports true even for the sentinel id; interact then returns at once.
   */
  public final boolean isInteractable() {
    return true;
  }
  /**
   * Monster displacement from the spawn position, applied once at construction or reset.
   */
  private int offsetX;

  
  public final int getNpcId() {
    return this.npcId;
  }
  private int offsetY;
  
  /**
   * Does nothing without a monster. With interactType 0 it sends the interaction at once.
   * Otherwise it offers a popup with a label button (action 4) when the label is non-empty, and a
   * task button (action 5) when any task list has an entry for this id.
   */
  public final void interact() {
    if (!isAlive()) {
      return;
    }
    Npc self = this;
    self.select();
    if (interactType == 0) {
      Network.getInstance().sendInteract((byte)this.npcId);
      return;
    } 
    
    PopupMenu menu = new PopupMenu((byte)0);
    if (label.length() > 0)
    {
      menu.add(new Button(label, 4, self));
    }

    // the task entry is offered only when some task belongs to this NPC
    boolean found = false;
    
    // typeA entries match on ownerId and the other lists on npcId; each later list is scanned only
    // while nothing has been found.
    for (int i = 0; i < ListenerTask.typeA.size(); i++) {
      if (((ListenerTask)ListenerTask.typeA.get(i)).ownerId == self.id) {
        found = true;
        break;
      } 
    } 
    if (!found)
      for (int i = 0; i < ListenerTask.typeB.size(); i++) {
        if (((ListenerTask)ListenerTask.typeB.get(i)).npcId == self.id) {
          found = true;
          break;
        } 
      }  if (!found)
      for (int i = 0; i < ListenerTask.typeC.size(); i++) {
        
        if (((ListenerTask)ListenerTask.typeC.get(i)).npcId == self.id) {
          
          found = true;
          break;
        } 
      }  if (!found) {
      for (int i = 0; i < ListenerTask.typeD.size(); i++) {
        
        if (((ListenerTask)ListenerTask.typeD.get(i)).npcId == self.id) {
          
          found = true;
          break;
        } 
      } 
    }
    if (found)
      menu.add(new Button(Assets.menuTitle, 5, self)); 

    
    Game.menu.show(menu, this.menuX, this.id, (byte)2, false, 0);
  }

  
  private Monster monster = null;
  /**
   * Frame numbers played in order by draw; frameIndex is the current position in it.
   */
  private byte[] frameSequence;
  private String label;
  private byte frameIndex;
  
  /**
   * Ids -36, -20 and -3 get action 44, and ids -21 and -5 get action 43, both every 150 frames.
   * Any other id keeps the -1 values set before the call, so no periodic action runs.
   */
  private void configureAttack() {
    switch (this.id) {
      case -36:
      case -20:
      case -3:
        this.specialAction = 44;
        this.specialPeriod = 150;
        break;
      case -21:
      case -5:
        this.specialAction = 43;
        this.specialPeriod = 150;
        return;
      default:
        break;
    } 
  }

  
  /**
   * Actions 0 and 1 activate the task at index in typeA or typeB, and actions 2 and 3 deactivate
   * one in typeC or typeD; an out-of-range index is ignored. Every action is then passed on to the
   * superclass.
   */
  public final void onButtonAction(int action, int index) {
    switch (action) {
      
      case 0:
        if (index >= 0 && index < ListenerTask.typeA.size()) {
          
          ((ListenerTask)ListenerTask.typeA.get(index)).activate();
        } 
        break;
      case 1:
        if (index >= 0 && index < ListenerTask.typeB.size()) {
          
          ((ListenerTask)ListenerTask.typeB.get(index)).activate();
        } 
        break;
      case 2:
        if (index >= 0 && index < ListenerTask.typeC.size()) {
          
          ((ListenerTask)ListenerTask.typeC.get(index)).deactivate();
        } 
        break;
      case 3:
        if (index >= 0 && index < ListenerTask.typeD.size()) {
          
          ((ListenerTask)ListenerTask.typeD.get(index)).deactivate();
        } 
        break;
      case 4:
        // id and npcId are assigned the same value in the constructor and reset, so this matches
        // the direct send in interact.
        Network.getInstance().sendInteract((byte)this.id);
        
        break;
      case 5:
        Npc self = this;
        PopupMenu menu = new PopupMenu((byte)0);
        // Each button's action is its list number and its index is the task's position in that
        // list, so a click comes back here through cases 0 to 3.
        for (int i = 0; i < ListenerTask.typeA.size(); i++) {
          ListenerTask task; if ((task = (ListenerTask)ListenerTask.typeA.get(i)).ownerId == self.id) {
            Button button;
            (button = new Button(task.label, 0, i, self)).place(FontLib.font, 1, 1);
            menu.add(button);
          } 
        } 
        for (int i = 0; i < ListenerTask.typeB.size(); i++) {
          ListenerTask task; if ((task = (ListenerTask)ListenerTask.typeB.get(i)).npcId == self.id) {
            Button button;
            (button = new Button(task.label, 1, i, self)).place(FontLib.font, 1, 3);
            menu.add(button);
          } 
        } 
        for (int i = 0; i < ListenerTask.typeC.size(); i++) {
          ListenerTask task; if ((task = (ListenerTask)ListenerTask.typeC.get(i)).npcId == self.id) {
            Button button;
            (button = new Button(task.label, 2, i, self)).place(FontLib.font, 1, 2);
            menu.add(button);
          } 
        } 
        for (int i = 0; i < ListenerTask.typeD.size(); i++) {
          ListenerTask task; if ((task = (ListenerTask)ListenerTask.typeD.get(i)).npcId == self.id) {
            Button button;
            (button = new Button(task.label, 3, i, self)).place(FontLib.font, 1, 2);
            menu.add(button);
          } 
        } 
        // With no matching task, the menus are closed and nothing new is shown.
        if (menu.size() == 0) {
          Game.hideMenus();
          Game.clearFocus();
          Game.menu.close();
          break;
        } 
        Game.menu.close();
        Game.hideMenus();
        Game.clearFocus();
        Game.menu.show(menu, 2, Assets.menuTitle, false, null);
        break;
    } 
    super.onButtonAction(action, index);
  }
  private Bitmap frameData;
  private AnimatedIcon animation;
  /**
   * Sentinel id 127: a spawn with this id gets no monster, and hasMonster and isAlive return
   * false.
   */
  private byte emptyId;
  
  /**
   * monsterData must hold at least 15 bytes, since indices 12 to 14 supply the monster's stats.
   */
  public NpcSpawn(byte id, short startX, short startY, byte dx, byte dy, byte tileSizeIn, String labelText, String nameText, short tileXIn, short tileYIn, byte flag, byte layer, byte[] monsterData, byte[] frameBytes, byte[] frames) {
    this.emptyId = Byte.MAX_VALUE;
    this.specialAction = -1;
    this.specialPeriod = -1;
    this.npcId = id;
    this.id = id;
    this.posX = startX;
    this.posY = startY;
    this.offsetX = dx;
    this.offsetY = dy;
    this.tileSize = tileSizeIn;
    this.name = nameText;
    this.label = labelText;
    this.spawnFlag = flag;
    this.spawnLayer = layer;
    this.tileX = tileXIn;
    this.tileY = tileYIn;
    this.moving = false;
    this.attacking = false;
    (new StringBuffer("npc_server")).append(this.npcId);
    this.frameData = Bitmap.decode(frameBytes);
    this.animation = new AnimatedIcon(this.frameData, Bitmap.width(this.frameData.image), Bitmap.height(this.frameData.image) / this.tileSize);
    
    this.frameSequence = frames;
    // The tile is placed for every id, including the sentinel, before the monster check.
    Game.level.placeTile(this.tileX - 12, this.tileY, this.spawnFlag, this.spawnLayer);
    if (this.npcId != this.emptyId) {
      this.monster = new Monster(this.npcId, this.npcId, 0, this.name, this.posX, this.posY, 0, 0);
      this.monster.zOrder = 1;
      this.monster.pathIndex = 0;
      this.monster.setStats((int) monsterData[12], (int) monsterData[13], (int) monsterData[14]);
      this.monster.loadData(monsterData);
      Level.addMarker(new Marker(id, this.posX, this.posY));
      // Runs only when a monster exists, so the sentinel id never gets a periodic action.
      configureAttack();
      ((Npc) this.monster).posX = this.posX + this.offsetX;
      ((Npc) this.monster).posY = this.posY + this.offsetY;
      ((Npc) this.monster).prevX = ((Npc) this.monster).posX;
      this.monster.prevY = ((Npc) this.monster).posY;
      // Example: a 40-pixel frame bitmap and a 60-pixel monster frame give 40 + 60 - 10 = 90,
      // which update uses to place the health bar.
      this.frameHeight = Bitmap.height(this.frameData.image) + ((Npc) this.monster).frameHeight - 10;
      // Health, maxHealth and tier are set only here; reset leaves them unchanged.
      this.health = 100;
      this.maxHealth = 100;
      this.tier = 1;
    } 
  }
  
  /**
   * Rebuilds the spawn in place with the constructor's steps, after clearing the monster, bitmap,
   * animation and periodic action; frameIndex, emptyId, health and tier keep their current values.
   */
  public final void reset(byte id, short startX, short startY, byte dx, byte dy, byte tileSizeIn, String labelText, String nameText, short tileXIn, short tileYIn, byte flag, byte layer, byte[] monsterData, byte[] frameBytes, byte[] frames) {
    this.monster = null;
    this.specialAction = -1;
    this.specialPeriod = -1;
    this.frameData = null;
    this.animation = null;
    this.npcId = id;
    this.id = id;
    this.posX = startX;
    this.posY = startY;
    this.offsetX = dx;
    this.offsetY = dy;
    this.tileSize = tileSizeIn;
    this.name = nameText;
    this.label = labelText;
    this.spawnFlag = flag;
    this.spawnLayer = layer;
    this.tileX = tileXIn;
    this.tileY = tileYIn;
    this.moving = false;
    this.attacking = false;
    (new StringBuffer("npc_server")).append(this.npcId);
    this.frameData = Bitmap.decode(frameBytes);
    this.animation = new AnimatedIcon(this.frameData, Bitmap.width(this.frameData.image), Bitmap.height(this.frameData.image) / this.tileSize);
    
    this.frameSequence = frames;
    Game.level.placeTile(this.tileX - 12, this.tileY, this.spawnFlag, this.spawnLayer);
    if (this.npcId != this.emptyId) {
      this.monster = new Monster(this.npcId, this.npcId, 0, this.name, this.posX, this.posY, 0, 0);
      this.monster.zOrder = 1;
      this.monster.pathIndex = 0;
      this.monster.setStats((int) monsterData[12], (int) monsterData[13], (int) monsterData[14]);
      this.monster.loadData(monsterData);
      Level.addMarker(new Marker(id, this.posX, this.posY));
      configureAttack();
      ((Npc) this.monster).posX = this.posX + this.offsetX;
      ((Npc) this.monster).posY = this.posY + this.offsetY;
      ((Npc) this.monster).prevX = ((Npc) this.monster).posX;
      this.monster.prevY = ((Npc) this.monster).posY;
      this.frameHeight = Bitmap.height(this.frameData.image) + ((Npc) this.monster).frameHeight - 10;
    } 
  }

  
  /**
   * The frame strip is painted first, so the monster and its label appear over it.
   */
  public final void draw(Graphics g) {
    if (this.animation != null)
      this.animation.drawFrameAt(this.frameSequence[this.frameIndex], this.posX, this.posY, 0, 33, g); 
    if (this.monster != null) {
      this.monster.draw(g);
      drawName(g, 2);
    } 
  }

  /**
   * Draws label rather than name, 70 pixels above the monster; it reads the monster's position, so
   * it needs a monster, which draw checks before calling.
   */
  public final void drawName(Graphics g, int style) {
    TextStyle.get(style).drawString(g, label, ((Npc) this.monster).posX, ((Npc) this.monster).posY - 70, 2);
  }

  
  /**
   * frameIndex advances one step per update and wraps to 0 after the last entry of frameSequence.
   */
  public final void update() {
    this.frameIndex = (byte)(this.frameIndex + 1);
    if (this.frameIndex > this.frameSequence.length - 1)
      this.frameIndex = 0; 
    // The pending hit is cleared after it is applied so the next update does not apply it again.
    if (this.pendingHit != null) {
      applyHit(this.pendingHit);
      this.pendingHit = null;
    } 
    if (this.healthBar != null) {
      // The bar sits 30 pixels above the combined height computed at construction.
      this.healthBar.setPosition(this.posX, this.posY - this.frameHeight - 30);
      if (this.healthBar.isExpired()) {
        this.healthBar = null;
      }
    } 
    // canTrigger is evaluated only on frames divisible by specialPeriod, every 150th frame here;
    // action 43 passes this test but has no branch below.
    if (this.specialAction >= 0 && 
      Game.frameCount % this.specialPeriod == 0 && canTrigger(this)) {
      if (this.specialAction == 44) {
        // pull every inactive unit towards this spawn
        for (int i = 0; i < GameScreen.units.size(); i++) {
          Npc other; if (((other = (Npc)GameScreen.units.get(i))).active == 0) {
            alignTo(this.posX, this.posY, other.posX, other.posY);
          }
        } 
        
        return;
      } 
    }
  }

  
  /**
   * Draws at most a 26 by 26 window from the top of the npcId sprite, centred horizontally on the
   * frame. Sizes are computed while clampedWidth is still 0 and can overwrite frameHeight.
   */
  public final void drawIcon(Graphics g, int drawX, int drawY) {
    SpriteRef def;
    if ((def = ItemLoader.load(this.npcId)).image != null) {
      if (this.clampedWidth <= 0) {
        if (this.frameWidth < 0) {
          this.frameHeight = Bitmap.height(def.image.image) / this.tileSize;
          this.frameWidth = Bitmap.width(def.image.image);
        } 

        // icons are clamped to 26x26
        this.clampedWidth = this.frameWidth;
        this.clampedHeight = this.frameHeight;
        if (this.clampedWidth > 26)
          this.clampedWidth = 26; 
        if (this.clampedHeight > 26) {
          this.clampedHeight = 26;
        }
      } 

      
      // Example: a frame 40 pixels wide gives source x 20 - 13 = 7, so columns 7 to 32 are drawn.
      g.drawRegion(def.image, this.frameWidth / 2 - this.clampedWidth / 2, 0, this.clampedWidth, this.clampedHeight, 0, drawX, drawY, 3);
    } 
  }

  
  /**
   * Draws the whole iconId sprite at the given point once its image has loaded.
   */
  public final void drawHead(Graphics g, int drawX, int drawY) {
    SpriteRef def;
    if ((def = ItemLoader.load((short)this.iconId)).image != null)
      g.drawSprite(def.image, drawX, drawY, 40); 
  }
  
  /**
   * Returns true for every id except the sentinel 127.
   */
  public final boolean hasMonster() {
    if (this.npcId != this.emptyId) {
      
      return true;
    } 
    
    return false;
  }

  
  /**
   * Uses the same test as hasMonster, so a spawn counts as alive exactly when it has a monster.
   */
  public final boolean isAlive() {
    if (this.npcId != this.emptyId) {
      
      return true;
    } 
    
    return false;
  }
}
