/*
 * Plays an effect animation as a Sprite. Each constructor sets the position, the mode (1–3) and
 * the loop settings, then either builds the animation by id alone (initDefaults) or calls
 * initFromData. initFromData takes the bytes it was given, otherwise the static dataCache,
 * otherwise the stored record; if all of these are empty it leaves a placeholder entry. Each
 * frame, paint or paintAt draws the parts of the current sequence entry from EffectCache's bitmap,
 * and advanceFrame moves frameIndex according to loopMode and fires the sound triggers that
 * setupTriggers chose. Any exception while drawing or stepping clears active and loaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;

// 특수 효과
public final class SpecialEffect extends Sprite{

	/**
	 * This comes from the static AnimationData.cache keyed by effect id, so all effects with the
	 * same id share one instance.
	 */
	private AnimationData animation;

	/**
	 * In loopMode 0 this counts the advanceFrame calls spent on the last frame before the
	 * animation restarts.
	 */
	private int frameTimer = 0;
	private boolean active = true;
	private boolean loaded = false;
	private int loopMode;
	/**
	 * The meaning depends on loopMode: call count in mode 0, whole seconds in mode 2, and the
	 * argument to MathUtil.random in modes 3 and 4.
	 */
	private int loopDelay;
	private int frameIndex;
	private long lastLoopTime;
	public boolean finished;
	/**
	 * The value −1 means no trigger; fireTrigger then returns false.
	 */
	private int triggerType = -1;
	private int triggerDelay = -1;
	/**
	 * These static timestamps are shared by every instance, so a trigger sound is throttled across
	 * all effects, not per effect.
	 */
	private static long lastFlashTime = 0L;
	private static long lastSmokeTime = 0L;
	private static long lastStunTime = 0L;
	private static long lastHealTime = 0L;
	/**
	 * This is an absolute time compared with Clock.now(). Past it, a mode 2 effect sets finished,
	 * and both isType…Active checks return false.
	 */
	private long expireTime;
	private short repeatCount;
	/**
	 * Set to 1 by the constructors that take image data. While such an effect isn't loaded, paint,
	 * paintAt and advanceFrame retry or skip instead of drawing.
	 */
	private byte sourceType = 0;

	/**
	 * Maps the effect id as text to a TimedBytes entry. An entry with no data marks a request
	 * already made, so it is not repeated.
	 */
	public static Cache dataCache = new Cache();
	private int offsetX;
	private int offsetY;
	/**
	 * Selects which of isTypeOneActive or isTypeTwoActive can return true.
	 */
	private byte kind;

	/**
	 * Expects at least eight ';'-separated numeric fields: animId, effectId, x, y, the draw
	 * offsets, loopMode and loopDelay. For example, "3;5;10;20;0;0;1;0" with scaleFactor 2 puts
	 * the effect at (20, 40). A missing or non-numeric field makes the constructor throw.
	 */
	public SpecialEffect(String effectInfo){
		mode = 1;
		String[] infoParts = FontLib.split(effectInfo, ";");
		animId = Short.parseShort(infoParts[0]);
		effectId = Short.parseShort(infoParts[1]);
		posX = Integer.parseInt(infoParts[2]) * Config.scaleFactor;
		posY = Integer.parseInt(infoParts[3]) * Config.scaleFactor;
		drawOffsetX = Integer.parseInt(infoParts[4]);
		drawOffsetY = Integer.parseInt(infoParts[5]);
		loopMode = Integer.parseInt(infoParts[6]);
		loopDelay = Integer.parseInt(infoParts[7]);
		width = 70;
		height = 70;
		initDefaults();
	}

	/**
	 * The repeatCount argument becomes loopMode, and w, h and repeatDelay are not stored. With
	 * loopDelay 0, loopMode 0 restarts on the first call after the last frame.
	 */
	public SpecialEffect(int effId, int x, int y, int w, int h, int repeatCount, int repeatDelay){
		mode = 1;
		animId = (short) effId;
		effectId = (short) effId;
		posX = x;
		posY = y;
		drawOffsetX = 0;
		drawOffsetY = 0;
		loopMode = repeatCount;
		loopDelay = 0;
		width = 70;
		height = 70;
		offsetX = 0;
		offsetY = 0;
		initDefaults();
	}

	/**
	 * Here _type is the expiry time, and repeatCount, repeatDelay, duration and d2 are not stored.
	 * With loopMode 0 and loopDelay 0, the effect loops until the expiry sets finished.
	 */
	public SpecialEffect(int effId, int x, int y, int repeatCount, int repeatDelay, int duration, int d2, byte[] imagedata,long _type, byte _kind, int _offx, int _offy){
		sourceType = 1;
		mode = 2;
		animId = (short) effId;
		effectId = (short) effId;
		posX = x;
		posY = y;
		drawOffsetX = 0;
		drawOffsetY = 0;
		loopMode = 0;
		loopDelay = 0;
		width = 70;
		height = 70;
		expireTime = _type;
        this.kind = _kind;
        this.offsetX = _offx;
        this.offsetY = _offy;
		initFromData(imagedata);
	}

	public SpecialEffect(int effId, int x, int y, int repeatCount, byte[] imagedata){
		sourceType = 1;
		mode = 1;
		animId = (short) effId;
		effectId = (short) effId;
		posX = x;
		posY = y;
		drawOffsetX = 0;
		drawOffsetY = 0;
		loopMode = repeatCount;
		loopDelay = 0;
		width = 70;
		height = 70;
		offsetX = 0;
		offsetY = 0;
		initFromData(imagedata);
	}

	// 일반 효과
	public SpecialEffect(int effId, int x, int y, byte[] imagedata){
		sourceType = 1;
		mode = 3;
		animId = (short) effId;
		effectId = (short) effId;
		posX = x;
		posY = y;
		width = 70;
		height = 70;
		offsetX = 0;
		offsetY = 0;
		initFromData(imagedata);
	}

	/**
	 * The record starts with a short length followed by that many bytes. A missing record gives
	 * null, and any exception, such as a negative length, is swallowed and also gives null.
	 */
	private byte[] loadEffectData(){
		byte[] data = null;
		try{
			byte[] cachedData;
			if ((cachedData = MathUtil.read("data_eff" + effectId)) != null){
				ByteArrayInputStream stream = new ByteArrayInputStream(cachedData);
				DataInputStream dis = new DataInputStream(stream);
				data = new byte[(short) dis.readShort()];
				dis.read(data);
				dis.close();
			}
		} catch (Exception e){
		}
		return data;
	}

	/**
	 * With loopMode 3, repeatTotal is the number of restarts allowed, and loopDelay 5 is the
	 * argument passed to MathUtil.random when deciding each restart.
	 */
	public SpecialEffect(int effId, int x, int y, int repeatCount, byte[] imagedata, short repeatTotal){
		sourceType = 1;
		mode = 1;
		animId = (short) effId;
		effectId = (short) effId;
		posX = x;
		posY = y;
		drawOffsetX = 0;
		drawOffsetY = 0;
		loopMode = repeatCount;
		loopDelay = 5;
		width = 70;
		height = 70;
		offsetX = 0;
		offsetY = 0;
		this.repeatCount = repeatTotal;
		initFromData(imagedata);
	}

	/**
	 * Supplied bytes take priority. Otherwise dataCache is checked, then the stored record, and
	 * the first source with data builds the animation and sets the triggers.
	 */
	private void initFromData(byte[] imagedata){
		if (imagedata != null && imagedata.length > 0){
			animation = getAnimation(effectId, imagedata);
			lastLoopTime = Game.currentTime;
			active = true;
			loaded = true;
			// 트리거설정
			setupTriggers();
		} else{
			TimedBytes entry;
			// An entry that already exists, with or without data, skips the storage read and the
			// request below.
			if ((entry = (TimedBytes) SpecialEffect.dataCache.get(effectId + "")) == null){
				byte[] cachedImage;
				if ((cachedImage = loadEffectData()) != null && cachedImage.length > 0){
					entry = new TimedBytes();
					entry.data = cachedImage;
					SpecialEffect.dataCache.put(effectId + "", entry);
					animation = getAnimation(effectId, entry.data);
					lastLoopTime = Game.currentTime;
					active = true;
					loaded = true;
					entry.timestamp = (int) (Clock.now() / 1000L);
					// 트리거설정
					setupTriggers();
				} else{
					// The empty placeholder stops later retries from reading storage or calling
					// EffectCache.get again. This lasts until purgeOldCache drops the entry after
					// 60 seconds, or until something fills entry.data.
					entry = new TimedBytes();
					SpecialEffect.dataCache.put(effectId + "", entry);
					EffectCache.get(effectId);
					entry.timestamp = (int) (Clock.now() / 1000L);
				}
			}
			// This also runs right after the fresh-load branch above, so that path builds from the
			// same entry twice.
			if (entry != null && entry.data != null && entry.data.length > 0){
				animation = getAnimation(effectId, entry.data);
				lastLoopTime = Game.currentTime;
				active = true;
				loaded = true;
				// 트리거설정
				setupTriggers();
			}
		}
	}

	/**
	 * No bytes are passed, so getAnimation returns any animation already cached for effectId and
	 * otherwise builds one from null.
	 */
	private void initDefaults(){
		animation = getAnimation(effectId, null);
		lastLoopTime = Game.currentTime;
		active = true;
		loaded = true;
		setupTriggers();
	}

	/**
	 * Draws the current frame with no pause or effect-level check. Only mode 4 uses this.
	 */
	private void paintLoop(final Graphics graphics){
		if (this.sourceType == 1 && !this.loaded){
			initFromData((byte[]) null);
			return;
		}
		try{
			if (animation != null && active){
				// frameSequence maps the sequence position to a frame number. Each part's module
				// id, as text, selects a source rectangle in the bitmap, and the part is placed
				// relative to posX/posY plus the draw offset.
				int frame = this.animation.frameSequence[this.frameIndex];
				int partCount = this.animation.frames[frame].parts.length;
				for (int n = 0; n < partCount; ++n){
					FrameInfo frameInfo = (FrameInfo) this.animation.modules.get(this.animation.frames[frame].parts[n].moduleId + "");
					Bitmap bitmap = EffectCache.get(effectId);
					// A part is skipped while its module or the bitmap is missing, so the effect
					// appears once EffectCache has the image.
					if (frameInfo != null && bitmap != null && bitmap.image != null){
						graphics.drawRegion(bitmap, frameInfo.srcX, frameInfo.srcY, frameInfo.srcWidth, frameInfo.srcHeight, 0, posX + drawOffsetX + this.animation.frames[frame].parts[n].x, posY + drawOffsetY + this.animation.frames[frame].parts[n].y, 0/*TRANS_NONE*/);
					}
				}
			}
		} catch (Exception e){
			new StringBuffer("paint effauto null img1: ").append(e.toString());
			// For sourceType 1 effects, clearing loaded makes the next paint call reload the data.
			// Other effects stop drawing in the general branch, because that branch needs loaded.
			this.active = false;
			this.loaded = false;
		}
	}

	public final void paint(final Graphics graphics){
		if (this.sourceType == 1 && !this.loaded){
			initFromData((byte[]) null);
			return;
		}
		//일반 이펙트
		if (this.mode == 3){
			try{
				if (this.animation != null && this.active){
					int frame = this.animation.frameSequence[this.frameIndex];
					int partCount = this.animation.frames[frame].parts.length;
					for (int n = 0; n < partCount; ++n){
						FrameInfo frameInfo = (FrameInfo) this.animation.modules.get(this.animation.frames[frame].parts[n].moduleId + "");
						Bitmap bitmap = EffectCache.get(effectId);
						if (frameInfo != null && bitmap != null && bitmap.image != null){
							graphics.drawRegion(bitmap, frameInfo.srcX, frameInfo.srcY, frameInfo.srcWidth, frameInfo.srcHeight, 0, posX + drawOffsetX + this.animation.frames[frame].parts[n].x, posY + drawOffsetY + this.animation.frames[frame].parts[n].y, 0/*TRANS_NONE*/);
						}
					}
				}
			} catch (Exception e){
				new StringBuffer("paint effauto null img1: ").append(e.toString());
				this.active = false;
				this.loaded = false;
			}
		} else if (this.mode == 4){
			paintLoop(graphics);
		} else if ((!GameScreen.paused && this.loaded && Config.effectLevel != Config.effectLevelOff) || Game.topLayer() != null){
			try{
				if (this.animation != null && this.active){
					int frame = this.animation.frameSequence[this.frameIndex];
					int partCount = this.animation.frames[frame].parts.length;
					for (int n = 0; n < partCount; ++n){
						FrameInfo frameInfo = (FrameInfo) this.animation.modules.get(this.animation.frames[frame].parts[n].moduleId + "");
						Bitmap bitmap = EffectCache.get(effectId);
						if (frameInfo != null && bitmap != null && bitmap.image != null){
							graphics.drawRegion(bitmap, frameInfo.srcX, frameInfo.srcY, frameInfo.srcWidth, frameInfo.srcHeight, 0, posX + drawOffsetX + this.animation.frames[frame].parts[n].x, posY + drawOffsetY + this.animation.frames[frame].parts[n].y, 0/*TRANS_NONE*/);
						}
					}
				}
			} catch (Exception e){
				new StringBuffer("paint effauto null img1: ").append(effectId).append(" ").append(e.toString()).append(" ").append(animation.frameSequence.length);
				this.active = false;
				this.loaded = false;
			}
		}
	}

	/**
	 * Draws at the caller's point plus offsetX/offsetY instead of posX/posY. Unlike paint, there
	 * is no topLayer override.
	 */
	public final void paintAt(final Graphics graphics, final int n, final int n2){
		if (this.sourceType == 1 && !this.loaded){
			initFromData((byte[]) null);
			return;
		}
		if (!GameScreen.paused && this.loaded && Config.effectLevel != Config.effectLevelOff){
			try{
				if (this.animation != null && this.active){
					int frame = this.animation.frameSequence[this.frameIndex];
					int partCount = this.animation.frames[frame].parts.length;
					for (int n3 = 0; n3 < partCount; ++n3){
						FrameInfo frameInfo = (FrameInfo) this.animation.modules.get(this.animation.frames[frame].parts[n3].moduleId + "");
						Bitmap bitmap = EffectCache.get(effectId);
						if (frameInfo != null && bitmap != null && bitmap.image != null){
							graphics.drawRegion(bitmap, frameInfo.srcX, frameInfo.srcY, frameInfo.srcWidth, frameInfo.srcHeight, 0, n + drawOffsetX + this.animation.frames[frame].parts[n3].x + this.offsetX, n2 + drawOffsetY + this.animation.frames[frame].parts[n3].y + this.offsetY, 0/*TRANS_NONE*/);
						}
					}
				}
			} catch (Exception e){
				new StringBuffer("paint effauto null img ").append(effectId).append(" ").append(e.toString());
				this.active = false;
				this.loaded = false;
			}
		}
	}

	/**
	 * Returns true only while expireTime is still ahead of Clock.now() and kind is 1.
	 */
	public final boolean isTypeOneActive(){
		if (expireTime - Clock.now() > 0 && this.kind == 1){
			return true;
		}
		return false;
	}

	public final boolean isTypeTwoActive(){
		if (expireTime - Clock.now() > 0 && this.kind == 2){
			return true;
		}
		return false;
	}

	public final void advanceFrame(){
		if (this.sourceType == 1 && !this.loaded){
			return;
		}
		try{
			// 일반 이펙트
			if (mode == 3){
				// Wraps when frameIndex reaches length − 1, so the last sequence entry is never
				// drawn. For example, with length 5, entries 0–3 play and then finished is set,
				// but looping continues.
				++this.frameIndex;
				if (this.frameIndex >= this.animation.frameSequence.length - 1){
					this.frameIndex = 0;
					this.finished = true;
				}
				return;
			}
			else if ((GameScreen.paused || !this.loaded || Config.effectLevel == Config.effectLevelOff) && Game.topLayer() == null){
				return;
			} else{
				// 만료 시간이 지나면 종료
				if (this.mode == 2 && expireTime - Clock.now() < 0){
					this.finished = true;
				}
				// 마지막 프레임에서 멈추는 애니메이션
				if (effectId == 51){
					++this.frameIndex;
					if (this.frameIndex >= this.animation.frameSequence.length - 1){
						this.frameIndex = this.animation.frameSequence.length - 1;
					}
				}
				// 마지막 프레임에 도달하면 반복 방식에 따라 처리
				else if (this.frameIndex >= this.animation.frameSequence.length - 1){
					// The loop mode is applied only once the last entry has been shown for one
					// call. Before that, the else branch below increments frameIndex.
					switch (this.loopMode){
						case 0:
							// For example, with loopDelay 3, the call that sets the timer to 1 and
							// the call that sets it to 2 leave the effect hidden, and the call
							// that reaches 3 restarts it.
							++this.frameTimer;
							this.active = false;
							if (this.frameTimer >= this.loopDelay){
								this.frameTimer = 0;
								this.active = true;
								this.frameIndex = 0;
							}
							break;
						case 1:
							this.frameIndex = 0;
							break;
						case 2:
							this.active = false;
							// 일정 간격으로 반복
							if (Game.frameCount % 5 == 0 && (Game.currentTime - this.lastLoopTime) / 1000L > this.loopDelay){
								this.lastLoopTime = Game.currentTime;
								this.frameIndex = 0;
								this.active = true;
							}
							break;
						case 3:
							// 지정 횟수만큼 반복
							if (this.repeatCount > 0 && MathUtil.random(this.loopDelay) == 0){
								this.repeatCount--;
								this.frameIndex = 0;
							} else if (this.repeatCount <= 0){
								this.finished = true;
								this.active = false;
								this.loaded = false;
							}
							break;
						case 4:
							// 무작위로 반복
							if (MathUtil.random(this.loopDelay) == 0){
								this.frameIndex = 0;
								// The empty body is intended: && evaluates left to right, so
								// fireTrigger runs only when a trigger is set and the random draw
								// is 0.
								if (this.triggerType >= 0 && MathUtil.random(this.triggerDelay) == 0 && this.fireTrigger()){
								}
							}
							break;
					}
				}
				// 현재 애니메이션이 끝나지 않았다면
				else{
					++this.frameIndex;
				}
			}
		} catch (Exception e){
			new StringBuffer("eff=").append(effectId).append(e.toString());
			this.active = false;
			this.loaded = false;
		}
		{
		// Runs after every call that gets past the early returns, including after a caught
		// exception. Types 49, 50 and 52 fire at fixed sequence positions.
		if (triggerType == 48){
			if (MathUtil.random(this.triggerDelay) == 0 && this.fireTrigger()){
			}
		} else if (this.triggerType == 49){
			if ((this.frameIndex == 35 || this.frameIndex == 43) && this.fireTrigger()){}
			else if (this.frameIndex == 125 && this.fireTrigger()){
			}
		} else if (this.triggerType == 52){
			if (this.frameIndex == 50 && this.fireTrigger()){
			}
		}
		else if (this.triggerType == 54){
			// Fires only on positions that are multiples of 5, and only when the elapsed time
			// divided by 100 exceeds 48, which means at least 4900 units since the last stun sound
			// from any effect.
			if (this.frameIndex % 5 == 0 && (Game.currentTime - this.lastStunTime) / 100L > 48L && this.fireTrigger()){
				this.lastStunTime = Game.currentTime;
			}
		}
		else if (this.triggerType == 53){
			// On top of the throttle, this also requires the main screen to be showing.
			if (this.frameIndex % 5 == 0 && (Game.currentTime - this.lastFlashTime) / 100L > 68L && Game.currentScreen == Game.mainScreen && this.fireTrigger()){
				this.lastFlashTime = Game.currentTime;
			}
		}
		else if (this.triggerType == 55){
			if (this.frameIndex % 5 == 0 && (Game.currentTime - this.lastSmokeTime) / 100L > 28L && this.fireTrigger()){
				this.lastSmokeTime = Game.currentTime;
			}
		} else if (this.triggerType == 50){
			if (this.frameIndex == 30 && this.fireTrigger()){
			}
		}
		else if (this.triggerType == 56){
			if (this.frameIndex % 5 == 0 && (Game.currentTime - SpecialEffect.lastHealTime) / 100L > 48L && this.fireTrigger()){
				SpecialEffect.lastHealTime = Game.currentTime;
			}
		}
		}
	}

	/**
	 * imagedata is used only the first time an id is built; later calls return the cached
	 * animation and ignore their bytes.
	 */
	private static AnimationData getAnimation(int imageId, byte[] imagedata){
		AnimationData animationData;
		if ((animationData = (AnimationData) AnimationData.cache.get(imageId + "")) == null){
			animationData = new AnimationData(imageId, imagedata);
			AnimationData.cache.put(imageId + "", animationData);
		}
		return animationData;
	}

	// 새로운 이펙트 패킷 전송
	public static Bitmap newPacket(int effectId){
		// Sends code 111 with the effect id through Network and returns a new empty Bitmap.
		Bitmap packet = new Bitmap();
		Network.getInstance().send((byte) 111, (short) effectId);
		return packet;
	}

	private void setupTriggers(){
		// Ids not listed keep triggerType −1. Type 47 (effect 29) is not handled in advanceFrame's
		// trigger block, so it can fire only from loopMode 4.
		switch (effectId){
			case 7:
				triggerType = 48;
				triggerDelay = 200;
				break;
			case 6:
				triggerType = 50;
				triggerDelay = 2;
				break;
			case 12:
				triggerType = 52;
				triggerDelay = 2;
				break;
			case 9:
				triggerDelay = 2;
				triggerType = 52;
				break;
			case 11:
				triggerType = 49;
				triggerDelay = 2;
				break;
			case 28:
				triggerType = 54;
				triggerDelay = 2;
				break;
			case 32:
			case 17:
			case 15:
			case 18:
			case 0:
			case 30:
				triggerType = 53;
				triggerDelay = 2;
				break;
			case 19:
			case 20:
			case 31:
				triggerType = 55;
				triggerDelay = 2;
				break;
			case 22:
				triggerType = 56;
				triggerDelay = 2;
				break;
			case 29:
				triggerType = 47;
				triggerDelay = 3;
				break;
		}
	}

	/**
	 * Plays the sound cue of this effect's trigger type (a tone offset per type, see Sound.cue).
	 * Effects without a trigger play nothing and return false.
	 */
	private boolean fireTrigger(){
		if (this.triggerType < 0){
			return false;
		}
		// Types 47..56 map to tone offsets 1..10 above the interface's base note.
		Sound.cue = this.triggerType - 46;
		return true;
	}

	public final void setAltitude(final int altitude){
		// Values outside the short range wrap when cast.
		this.altitude = (short) altitude;
	}

	/**
	 * Drops entries stamped more than 60 seconds ago (timestamps are in seconds), placeholders
	 * included, so their data is looked for again.
	 */
	public static void purgeOldCache(){
		String key;
		// Entries are stamped in seconds in initFromData. Each entry is checked once per call, and
		// expired keys are removed during the walk.
		Enumeration enumeration = SpecialEffect.dataCache.map.keys();
		while (enumeration.hasMoreElements()){
			TimedBytes cacheEntry = (TimedBytes) SpecialEffect.dataCache.get(key = (String) enumeration.nextElement());
			if (Game.currentTime / 1000L - cacheEntry.timestamp > 60){
				SpecialEffect.dataCache.remove(key);
			}
		}
	}
}
