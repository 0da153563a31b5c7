/*
 * Draws and drives one animated actor that either copies its position from a source Npc or starts
 * at a random entry of spawnPoints. draw picks a cell from frameTable by direction, state and
 * frame, then paints it between the shadow, effect and front-layer passes. attackTargets walks the
 * targets list by itemIndex: it strikes the current target when it is in chaseRange and the
 * cooldown has passed, and otherwise moves toward it. The shared fields mode, state, idleCooldown
 * and lastAttack tie these steps together.
 */
package unnamed;

public final class ActorSprite extends BaseActor {
	/**
	 * The byte position arguments reach only the base constructor; home, start and current
	 * position are then overwritten from source. This kind keeps a short leash: roamRadius 60,
	 * chaseRange 30, aggression 0.
	 */
	public ActorSprite(Npc source,short head, byte posX, byte posY, byte posZ) {
		super(posX, posY, posZ);
		leader = source;
		stepRate = 9;
		id = source.id;
		homeX = source.posX;
		homeY = source.posY;
		this.posX = source.posX;
		this.posY = source.posY;
		startX = source.posX;
		startY = source.posY;
		frameWidth = -1;
		frameHeight = -1;
		roamRadius = 60;
		state = 0;
		mode = 4;
		direction = 0;
		runState = 0;
		idleLimit = MathUtil.randomRange(50, 70);
		aggression = 0;
		chaseRange = 30;
		idleCooldown = 0;
	}

	/**
	 * This kind has no leader and uses position as its id. It roams wider and chases further (120
	 * and 200) with aggression 3.
	 */
	public ActorSprite(short head, int position, byte posX, byte posY, byte posZ) {
		super(posX, posY, posZ);
		leader = null;
		stepRate = 9;
		id = position;
		// x and y come from one random spawn point, so the actor starts on one of the list's
		// entries.
		Point spawn = spawnPoints[MathUtil.random(spawnPoints.length)];
		int x = spawn.x;
		int y = spawn.y;
		homeX = x;
		homeY = y;
		this.posX = x;
		this.posY = y;
		startX = x;
		startY = y;
		frameWidth = -1;
		frameHeight = -1;
		roamRadius = 120;
		state = 0;
		mode = 4;
		direction = 0;
		runState = 0;
		idleLimit = MathUtil.randomRange(50, 70);
		aggression = 3;
		chaseRange = 200;
		idleCooldown = 0;
	}

	public final void draw(Graphics g) {
		try {
			drawShadow(g, posX, posY);
			paintBackEffects(g);
			int frameIndex = 0;
			int columnIndex = 0;
			SpriteRef spriteRef = ItemLoader.load((short) spriteId);
			
			// Before the frame lookup, a running actor in state 0 or 1 switches to moveState.
			if(runState == 1 && (state == 1 || state == 0)) {
				state = moveState;
			}
			int directionIndex = direction;
			// Out-of-range directions fall back to row 0 and overlong frame counters restart at 0.
			// States above 2 share column 2, so no lookup leaves the table.
			if(directionIndex > frameTable.length - 1) {	directionIndex = 0; }
			if(frame > frameTable[directionIndex][state > 2 ? 2 : state].length - 1) {	frame = 0;}
			if(spriteRef.image != null) {
				// The frame size is set once, on the first draw that has an image, from a sheet
				// two cells wide.
				if(frameWidth < 0) {		
					frameHeight = spriteRef.image.getHeight() / rowsPerSheet;
					frameWidth = spriteRef.image.getWidth() / 2;
				}
				// Each table entry yields x = entry / 3 cells and y = entry % 3 cells, so entry 4
				// maps to (frameWidth, frameHeight).
				frameIndex = frameTable[directionIndex][state > 2 ? 2 : state][frame] / 3 * frameWidth;
				columnIndex = frameTable[directionIndex][state > 2 ? 2 : state][frame] % 3 * frameHeight;
				if(showLabel) {
					g.drawRegion(spriteRef.image, frameIndex, columnIndex, frameWidth, frameHeight, state > 2 ? 2 : 0, posX + xOffset, posY + groundOffset + 4, 33);
					// The marker alternates between two 17-pixel rows every two frames, and any
					// direction other than 0 shifts it down 34. For example, direction 1 at
					// frameCount 6 gives 34 + 17 = 51.
					int iconY = (directionIndex != 0 ? 2 : 0) * 17 + Game.frameCount / 2 % 2 * 17;
					g.drawRegion(Npc.markerImage, 0, iconY, 28, 17, 0, posX + 1 + xOffset, posY + groundOffset - 4, 3);
				} else {
					g.drawRegion(spriteRef.image, frameIndex, columnIndex, frameWidth, frameHeight, state > 2 ? 2 : 0, posX + xOffset, posY, 33);
				}
			}
			paintFrontEffects(g);
			paintFrontLayer(g, posX, posY);
		} catch(Exception ex) {
			Exception e = ex;
			e.printStackTrace();
			e.toString();
		}
	}

	protected final void attackTargets() {
		
		// The model is created once and assigned as owner to every item that gets attacked.
		if(actorModel == null) actorModel = new ModelIndex((byte) 2);
		
		
		mode = 9;
		if(targets != null) {
			if(targets.size() > 0) {
				ItemSlot item = (ItemSlot) targets.get(itemIndex);
				Npc target;
				if((target = Npc.find(item.itemId, item.slot)) == null) {
					attacking = false;
				} else if(Npc.distance(posX + moveX, posY + moveY, target.posX, target.posY) <= (chaseRange) || target.health <= 0) {
					if(Game.frameCount - lastAttack > idleCooldown) {
						lastTargetId 		= item.itemId;
						item.owner 		= actorModel;
						beginAttack();
						playAttack();
						// After each strike the actor waits 200 frames. The first strike is only
						// delayed by idleCooldown starting at 0.
						idleCooldown 	= 200;
						lastAttack 		= Game.frameCount;
						// Slot 2 ends the combo after the last target in the list, and slot 5 ends
						// it at index 3. Both reset to mode 4 and index 0.
						if(activeSlot == 2) {
							if(itemIndex >= targets.size() - 1) {
								comboActive = false;
								setMode((byte) 4);
								itemIndex 	= 0;
							}
						} else if(activeSlot == 5 && itemIndex == 3) {
							comboActive = false;
							setMode((byte) 4);
							itemIndex = 0;
						}
					}
				} else {
					goalX = target.posX;
					goalY = target.posY;
					moveTowardTarget();
				}
			}
		}
	}
}
