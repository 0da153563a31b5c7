package unnamed;

public final class ActorSprite extends BaseActor {
	/**
	 * Follows a source Npc: home and start are its position, with a short leash (60) and chase
	 * range (30).
	 */
	public ActorSprite(Npc source,short head, byte posX, byte posY, byte posZ) {
		super(posX, posY, posZ);
		npc = source;
		maxStep = 9;
		id = source.id;
		homeX = source.posX;
		homeY = source.posY;
		this.posX = source.posX;
		this.posY = source.posY;
		startX = source.posX;
		startY = source.posY;
		width = -1;
		height = -1;
		leashRange = 60;
		state = 0;
		behavior = 4;
		direction = 0;
		runState = 0;
		rand = MathUtil.randomRange(50, 70);
		spawnType = 0;
		chaseRange = 30;
		idleCooldown = 0;
	}

	public ActorSprite(short head, int position, byte posX, byte posY, byte posZ) {
		super(posX, posY, posZ);
		npc = null;
		maxStep = 9;
		id = position;
		// x and y are drawn from separate random spawn points, so they can come from different
		// entries.
		int x = spawnPoints[MathUtil.randomIndex(spawnPoints.length)].x;
		int y = spawnPoints[MathUtil.randomIndex(spawnPoints.length)].y;
		homeX = x;
		homeY = y;
		this.posX = x;
		this.posY = y;
		startX = x;
		startY = y;
		width = -1;
		height = -1;
		leashRange = 120;
		state = 0;
		behavior = 4;
		direction = 0;
		runState = 0;
		rand = MathUtil.randomRange(50, 70);
		spawnType = 3;
		chaseRange = 200;
		idleCooldown = 0;
	}

	public final void draw(Graphics g) {
		try {
			drawShadow(g, posX, posY);
			drawBackEffects(g);
			int frameIndex = 0;
			int columnIndex = 0;
			SpriteRef spriteRef = ItemLoader.load(itemId);
			
			// While running, an idle or state-1 actor shows moveState.
			if(runState == 1 && (state == 1 || state == 0)) {
				state = moveState;
			}
			int directionIndex = direction;
			if(directionIndex > frames.length - 1) {	directionIndex = 0; }
			// Out-of-range direction or frame falls back to 0. States above 2 reuse column 2.
			if(frame > frames[directionIndex][state > 2 ? 2 : state].length - 1) {	frame = 0;}
			if(spriteRef.bitmap != null) {
				// Frame size is computed once, on the first draw with a loaded bitmap, from a
				// sheet 2 frames wide and `rows` tall.
				if(width < 0) {		
					height = Bitmap.heightOf(spriteRef.bitmap.pixels) / rows;
					width = Bitmap.widthOf(spriteRef.bitmap.pixels) / 2;
				}
				// The frame value is split into column (value / 3) and row (value % 3). Example: 4
				// gives x = width, y = height.
				frameIndex = frames[directionIndex][state > 2 ? 2 : state][frame] / 3 * width;
				columnIndex = frames[directionIndex][state > 2 ? 2 : state][frame] % 3 * height;
				if(showLabel) {
					g.drawRegion(spriteRef.bitmap, frameIndex, columnIndex, width, height, state > 2 ? 2 : 0, posX + drawOffsetX, posY + labelOffset + 4, 33);
					int iconY = (directionIndex != 0 ? 2 : 0) * 17 + Game.animTick / 2 % 2 * 17;
					g.drawRegion(Npc.spriteSheet, 0, iconY, 28, 17, 0, posX + 1 + drawOffsetX, posY + labelOffset - 4, 3);
				} else {
					g.drawRegion(spriteRef.bitmap, frameIndex, columnIndex, width, height, state > 2 ? 2 : 0, posX + drawOffsetX, posY, 33);
				}
			}
			drawFrontEffects(g);
			drawOverhead(g, posX, posY);
		} catch(Exception ex) {
			Exception e = ex;
			e.printStackTrace();
			e.toString();
		}
	}

	protected final void updateBehavior() {
		
		if(actorModel == null) actorModel = new ModelIndex((byte) 2);
		
		
		// Behavior is forced to 9 on every update.
		behavior = 9;
		if(slots != null) {
			if(slots.size() > 0) {
				ItemSlot item = (ItemSlot) slots.get(itemIndex);
				Npc target;
				if((target = Npc.find(item.itemId, item.slot)) == null) {
					isAttacking = false;
				} else if(Npc.distance(posX + offsetX, posY + offsetY, target.posX, target.posY) <= (chaseRange) || target.hp <= 0) {
					if(Game.tickCount - lastAttack > idleCooldown) {
						activeItem 		= item.itemId;
						item.owner 		= actorModel;
						beginAttack();
						playAttack();
						// After the first attack, later attacks wait 200 ticks.
						idleCooldown 	= 200;
						lastAttack 		= Game.tickCount;
						if(activeSlot == 2) {
							// Slot 2 combos end after the last entry. Slot 5 combos end at entry
							// 3. Both reset to the first entry.
							if(itemIndex >= slots.size() - 1) {
								comboActive = false;
								changeState((byte) 4);
								itemIndex 	= 0;
							}
						} else if(activeSlot == 5 && itemIndex == 3) {
							comboActive = false;
							changeState((byte) 4);
							itemIndex = 0;
						}
					}
				} else {
					targetX = target.posX;
					targetY = target.posY;
					moveTowardTarget();
				}
			}
		}
	}
}
