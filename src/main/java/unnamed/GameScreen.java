/*
 * Runs the in-game world screen: it keeps the shared lists of units, notices, missiles, overlays
 * and particles, advances them in update and draws them in paint in a fixed layer order, with
 * units and map sprites merged by depth. Buttons carry an action code, and onButtonPressed,
 * onButtonReleased and onButtonAction switch on it to build menus, open popup screens or send
 * network requests. Static helpers build effect records (Tables, Projectile) and pass them through
 * enqueue into the global or targeted ActionQueue, depending on whether the record has a target.
 * The file also holds a grid path search over the level, lookups over the units list, and a save
 * of three tables every five minutes when not in local mode. Nearly all state is static and is
 * read by the instance kept in Game.gameScreen.
 */
package unnamed;

public final class GameScreen extends BaseScreen {

	public static int frameSeed = -32059;

	/**
	 * The local hero, read by nearly every update and paint step; clearUnits leaves it alive and
	 * only resets its status flags and target.
	 */
	public static Hero playerUnit = new Hero(0, "unname", 0, 0);
	/**
	 * clearUnits spares this unit along with the hero when it marks every other unit dead.
	 */
	public static BaseActor lastTarget = null;

	// Selezionato per essere cliccato
	public static Npc selectedUnit = null;
	// Gestisce un pacchetto di effetti
	private static PopupMenu pendingEffects = new PopupMenu((byte) 0);
	// Unita' attive di gioco
	public static PopupMenu units = new PopupMenu((byte) 0);
	public static PopupMenu projectiles = new PopupMenu((byte) 0);
	public static PopupMenu particles = new PopupMenu((byte) 0);
	/**
	 * Points whose kind is not 0, added by spawnParticle; update removes each one once it reports
	 * dead, and paint draws them after bullets.
	 */
	private static PopupMenu decorations = new PopupMenu((byte) 0);

	/**
	 * Kind-0 points from spawnParticle, updated and dropped when dead like decorations;
	 * clearSprites and clearUnits empty it.
	 */
	public static PopupMenu bullets = new PopupMenu((byte) 0);
	/**
	 * One of the three tables that saveState writes and the static block restores.
	 */
	public static Cache menuBuffer = new Cache();
	public static Cache hudBuffer = new Cache();

	// Gestisce la lista di particelle
	public static PopupMenu overlays = new PopupMenu((byte) 0);
	/**
	 * Guide state: a stage of 0 or more means the guide is running, which turns on its marker, its
	 * bubble, its tick and the bonusLabel entry of the pause menu.
	 */
	public static QuestProgress dialogState = new QuestProgress();
	public static Hud mapLayer = new Hud();

	// Pulsanti unita'
	public Button attackButton;
	public Button skillButton;
	/** The pause menu's quick slots: the stock items the auto skill may use (action 34). */
	public Button slotsButton;
	public Button upgradeButton;
	public Button repairButton;
	public Button sellButton;
	public Button rallyButton;
	private Button cancelButton;
	private Button stopButton;
	public Button moveButton;
	public Button buildButton;
	public Button chatButton;
	public Button pauseButton;

	public Button goldLabel;
	private Button lifeLabel;
	public Button scoreLabel;

	public Button levelLabel;
	public Button bonusLabel;
	private Button shieldLabel;
	private Button speedLabel;
	public Button towerButton;
	private Button powerLabel;
	private Button mineLabel;

	public Button helpButton;
	public Button exitButton;
	public Button restartButton;
	public Button soundButton;
	public Button musicButton;

	/**
	 * Counts down by one per update while positive; during that time skillButton follows its
	 * target on screen and paint draws it.
	 */
	public static byte attackCooldown = 0;
	/**
	 * While true, update places the camera from the touch point less its offset instead of
	 * following the hero; onEnter clears it.
	 */
	public static boolean scrollLocked = false;
	public static boolean questPanelHidden = false;
	public static int touchOffsetX;
	public static int touchOffsetY;
	public static int touchX;
	public static int touchY;
	public static int cameraShake;
	/**
	 * Raised by increaseCooldown only while it is 3 or less, so it peaks at 4; update lowers it by
	 * one every 30 frames.
	 */
	private static int cooldownTicks = 0;

	public static String statusText = "";
	public static long startTime = 0L;
	/**
	 * Passed to Config.formatTime; the text is drawn only when that call returns a non-empty
	 * string.
	 */
	public static long hoverTime = -1L;
	/**
	 * SpecialEffects that update advances and removes once finished; paint draws them after the
	 * global queue.
	 */
	public static PopupMenu effectList = new PopupMenu((byte) 0);

	public static boolean tutorialShown = false;

	/** The form mode whose answers the server wants stamped with the date and time (PromptDialog). */
	public static final short defaultMode = 1;

	/**
	 * HomingMissiles added by launchMissile; update walks it backwards so removeAt does not shift
	 * an entry it has yet to visit.
	 */
	private static PopupMenu shotList = new PopupMenu();
	public static PopupMenu messageList = new PopupMenu((byte) 0);
	public static boolean paused = false;
	public static boolean muted = false;
	/** The phone vibrates when the hero is hurt (the Vibration switch). */
	public static boolean vibration = true;
	public static boolean fastMode = false;
	public static boolean debugMode = false;

	/**
	 * Drawn one entry per Game.lineHeight, starting 15 pixels below the radar area and 10 pixels
	 * in from the right edge.
	 */
	public static String[] chatLines;

	/**
	 * Rectangle drawn tinted with spawnFrame when spawnWidth is positive and hudHidden is false.
	 */
	public int spawnX;
	public int spawnY;
	public int spawnWidth;
	public int spawnHeight;
	public int spawnFrame;

	/**
	 * When true, paint tints the whole level (width and height times 24 pixels) with spawnFrame in
	 * place of the spawn rectangle.
	 */
	public static boolean hudHidden = false;

	public Bitmap mapPointer;

	/**
	 * Drawn near the bottom centre of the screen; update sets it back to null once it reports
	 * finished.
	 */
	public static Radar minimap;

	/**
	 * Cursors into units and Config.sprites for the depth merge in paint, reset at the start of
	 * each merge.
	 */
	private int drawIndex;
	private int spriteIndex;
	private Npc currentDrawable;
	/**
	 * Sentinels given a position of 10000 in paint: once one list runs out, its sentinel always
	 * loses the depth comparison, so the other list is drawn to its end.
	 */
	private Npc defaultDrawable = new Npc();
	private static Sprite currentTop;
	private static Sprite defaultTop = new Sprite();

	/**
	 * Creates the screen lazily on first call and returns the one stored in Game.gameScreen after
	 * that.
	 */
	public static GameScreen getInstance() {
		if (Game.gameScreen == null) {
			Game.gameScreen = new GameScreen();
		}
		return Game.gameScreen;
	}

	/**
	 * Focus and pressed state are cleared before super.onEnter, and the attack button takes
	 * focus. The scroll lock is released on every entry.
	 * The attack button is the left soft key online and offline: the guide waits for it at (1, 9).
	 */
	public final void onEnter() {
		super.focused = null;
		pressedButton = null;
		selectedButton = null;
		super.focused = attackButton;
		super.onEnter();
		scrollLocked = false;
		// Runs after super.onEnter, so the base screen is fully entered before Game is told.
		Game.onScreenEntered();
	}

	/**
	 * Saves the three tables first (skipped in local mode), then releases resources and caches,
	 * drops the four shared images, resets the clock and empties overlays.
	 */
	public static void releaseStatic() {
		if (!Game.localMode) {
			saveState();
		}
		Resources.release();
		EffectCache.clearAll();

		SharedImages.background = null;
		SharedImages.foreground = null;
		SharedImages.shadow = null;
		SharedImages.highlight = null;
		Clock.reset();
		overlays.clear();
	}

	public final boolean isGameScreen() {
		return true;
	}

	/**
	 * The code given to each button is what the handlers switch on: the codes of buttons built
	 * without this (0, 1, 2, 3, 5, 7, 14, 15) match cases of onButtonReleased, and those built
	 * with this match cases of onButtonAction. The same number can therefore mean two things, for
	 * example 15 for helpButton and goldLabel.
	 */
	public GameScreen() {
		upgradeButton = new Button(Assets.upgradeText, 0);
		repairButton = new Button(Assets.defaultLabel, 1);
		sellButton = new Button(Assets.sellText, 2);
		rallyButton = new Button(Assets.rallyText, 3);
		stopButton = new Button(Assets.stopText, 5);
		buildButton = new Button(Assets.buildText, 7);

		// This button is kept in no field; its code 25 makes onButtonAction add a Shade overlay
		// through spawnShade.
		new Button("mua", 25, this);

		pauseButton = new Button(Assets.pauseText, 14);
		helpButton = new Button(Assets.helpText, 15);

		skillButton = new Button(Assets.skillText, 0, this);
		attackButton = new Button(Assets.attackText, 1, this);
		cancelButton = new Button(Assets.cancelText, 4, this);
		moveButton = new Button(Assets.moveText, 6, this);
		scoreLabel = new Button(Assets.scoreText, 8, this);
		levelLabel = new Button(Assets.levelText, 10, this);
		chatButton = new Button(Assets.chatText, 12, this);
		goldLabel = new Button(Assets.goldText, 15, this);
		lifeLabel = new Button(Assets.lifeText, 16, this);

		bonusLabel = new Button(Assets.bonusText, 17, this);
		shieldLabel = new Button(Assets.shieldText, 18, this);
		speedLabel = new Button(Assets.speedText, 19, this);
		towerButton = new Button(Assets.towerText, 20, this);
		powerLabel = new Button(Assets.powerText, 21, this);
		mineLabel = new Button(Assets.defaultLabel, 22, this);
		restartButton = new Button(Assets.defaultLabel, 27, this);
		exitButton = new Button(Assets.exitText, 28, this);
		soundButton = new Button(Assets.soundText, 30, this);
		musicButton = new Button(Assets.defaultLabel, 31, this);
		slotsButton = new Button(Assets.quickSlotsText, 34, this);
	}

	/**
	 * Points each field button's text back at the current Assets strings. The on/off labels get
	 * their prefixes again later, when the pause or options menu is built.
	 */
	public final void refreshLabels() {
		upgradeButton.text = Assets.upgradeText;
		repairButton.text = Assets.defaultLabel;
		sellButton.text = Assets.sellText;
		rallyButton.text = Assets.rallyText;
		stopButton.text = Assets.stopText;
		buildButton.text = Assets.buildText;
		pauseButton.text = Assets.pauseText;

		helpButton.text = Assets.helpText;

		skillButton.text = Assets.skillText;
		attackButton.text = Assets.attackText;
		cancelButton.text = Assets.cancelText;
		moveButton.text = Assets.moveText;
		scoreLabel.text = Assets.scoreText;
		levelLabel.text = Assets.levelText;
		chatButton.text = Assets.chatText;
		goldLabel.text = Assets.goldText;
		lifeLabel.text = Assets.lifeText;
		bonusLabel.text = Assets.bonusText;
		shieldLabel.text = Assets.shieldText;
		speedLabel.text = Assets.speedText;
		towerButton.text = Assets.towerText;
		powerLabel.text = Assets.powerText;
		mineLabel.text = Assets.defaultLabel;
		restartButton.text = Assets.defaultLabel;
		exitButton.text = Assets.exitText;
	}

	/**
	 * Code 2 opens the match search over this screen before the base class handles the press.
	 */
	public final void onButtonPressed(int down, int y) {
		switch (down) {
		case 2:
			Game.matchSearch.open(this);
			break;
		default: break;
		}
		super.onButtonPressed(down, y);
	}

	/**
	 * Every case that names an opponent first checks Session.current; code 5 and the exit part of
	 * code 2 run without a match.
	 */
	public final void onButtonReleased(int down, int y) {
		switch (down) {
		case 0:
			if (Session.current != null) {
				Network.getInstance().sendCommand((byte) 0, Session.current.opponentName);
			}
			break;
		case 1:
			if (Session.current != null) {
				Network.getInstance().sendToPlayer(Session.current.opponentName, (byte) 0);
			}
			break;
		case 2:
			if (Session.current != null) {
				// Leaving the match opens text input addressed to the opponent (when there is
				// one), then ends the match and asks for the next one.
				Game.textInput.open(Session.current.opponentName, "", "", (byte) 0, true);
			}
			Game.exitMatch();
			// The search onButtonPressed opened asks the server for the next opponent.
			Network.getInstance().requestMatch((byte) 59);
			break;
		case 3:
			if (Session.current != null) {
				Network.getInstance().sendRequest((byte) 1, Session.current.opponentName);
			}
			break;
		case 5:
			Network.getInstance().sendRequest((byte) 0, "");
			break;
		case 7:
			if (Session.current != null) {
				Network.getInstance().sendChallenge((byte) 0, Session.current.opponentName, (byte) 0, (short) 0, 0);
			}
			break;
		case 14: {
			// The pause menu is rebuilt on every press, so which entries appear and their on/off
			// prefixes always follow the current state.
			PopupMenu pauseMenu = new PopupMenu((byte) 0);
			pauseMenu.add(this.goldLabel);
			pauseMenu.add(this.chatButton);
			// The character tab once the server has sent the character, and the card of a player
			// picked on the map.
			if (Hero.character != null) {
				pauseMenu.add(this.moveButton);
			}
			if (selectedUnit != null && selectedUnit.isHuman()) {
				pauseMenu.add(this.soundButton);
			}
			pauseMenu.add(this.exitButton);
			pauseMenu.add(new Button(Assets.optionsTitle, 40, this));
			pauseMenu.add(new Button(Assets.switchTitle, 41, this));
			pauseMenu.add(new Button(Assets.partyTitle, 42, this));
			String levelText = Assets.onPrefix + " " + Assets.levelText;

			// With a ranking other than 0 the score entry is added and the level entry reads off;
			// with ranking 0 it reads on.
			if (playerUnit.ranking != 0) {
				pauseMenu.add(this.scoreLabel);
				levelText = Assets.offPrefix + " " + Assets.levelText;
			}
			this.levelLabel.text = levelText;
			pauseMenu.add(this.levelLabel);

			// An autoSkill of 0 or more counts as on, matching the toggle in action 16, which sets
			// -1 for off and 0 for on.
			if (Hero.autoSkill >= 0) {
				lifeLabel.text = Assets.onPrefix + Assets.lifeText;
			} else {
				lifeLabel.text = Assets.offPrefix + Assets.lifeText;
			}
			pauseMenu.add(this.lifeLabel);
			// With the auto skill on, its quick slots: the stock items it may use.
			if (Hero.autoSkill >= 0) {
				pauseMenu.add(this.slotsButton);
			}
			if (Hero.companion != null) {
				shieldLabel.text = Assets.onPrefix + Assets.shieldText;
			} else {
				shieldLabel.text = Assets.offPrefix + Assets.shieldText;
			}
			pauseMenu.add(this.shieldLabel);
			if (Hero.autoMode) {
				speedLabel.text = Assets.onPrefix + Assets.speedText;
			} else {
				speedLabel.text = Assets.offPrefix + Assets.speedText;
			}
			pauseMenu.add(this.speedLabel);
			// The bonus entry (code 17, quit the guide) is only offered while the guide is
			// running.
			if (dialogState.stage >= 0) {
				pauseMenu.add(this.bonusLabel);
			}
			Game.menu.show(pauseMenu, 2, Assets.pauseText, false, null);
			break;
		}
		case 15:
			if (Session.current != null) {
				Network.getInstance().sendGift((byte) 10, Session.current.opponentName);
			}
			break;

		default:
			break;

		}
		super.onButtonReleased(down, y);
	}

	/**
	 * Handles the codes of buttons built with this; the base class runs after the switch unless a
	 * case returns.
	 */
	public final void onButtonAction(int down, int y) {
		switch (down) {
		case 0:
			// Returning here skips super.onButtonAction as well, unlike the break used by the
			// other branches.
			if (Hud.isMenuOpen()) {
				return;
			}

			if (selectedUnit != null) {
				// Online, tapping another player presses soundButton, whose code 30 sends action 1
				// with that player's id.
				if (selectedUnit.isHuman() && !Game.localMode) {
					soundButton.press();
					break;
				}

				// An enemy (team 0) already in range is left as it is; only a pending skill
				// selection on skillButton is dropped.
				if (playerUnit.isInRange(selectedUnit) && selectedUnit.team == 0) {
					if (selectedButton == skillButton) {
						selectedButton = null;
					}
					break;
				}
				// Any other target becomes the hero's target: auto skill mode 1 is reset, the hero
				// is told, and attackCooldown drops to 0 so the floating skill button disappears.
				selectedUnit.select();
				if (Hero.autoSkill == 1) {
					Hero.resetAutoSkill();
				}
				playerUnit.onTargetChanged();
				attackCooldown = 0;
				// A foe made the target gets the first ready skill of the bar.
				if (Npc.isLiveFoe(selectedUnit)) {
					playerUnit.useSkill(Hero.readySkill(), selectedUnit);
				}
			}

			break;
		case 1:
			Game.closePopups();
			// A human hero gets the inventory and sound tab window, as in showLocalMenu but
			// without clearing equipped and stash. Otherwise the match search opens, and the
			// request uses the same code 59 as the release of code 2.
			if (playerUnit.isHuman()) {
				Game.closePopups();

				PopupMenu localGame = new PopupMenu((byte) 0);
				localGame.add(new TabPage(Item.inventory, (byte) 16,
						Assets.inventoryTitle, -1, (byte) 0));
				PopupMenu soundMenu = new PopupMenu((byte) 0);
				localGame.add(new TabPage(soundMenu, (byte) 15,
						Assets.soundText, -1, (byte) 0));

				Game.tabWindow = new Sound();
				Game.tabWindow.selected = 0;
				Game.tabWindow.setPages(localGame);
				Game.tabWindow.setOwner(getInstance());
				// The guide's (1, 9) and (6, 2) wait for this window; their next stages show in it.
				if (dialogState.isAt(1, 9) || dialogState.isAt(6, 2)) {
					dialogState.advanceStage();
					dialogState.advanceState();
				}
				break;
			}

			Game.matchSearch.open(Game.gameScreen);

			Network.getInstance().requestMatch((byte) 59);

			// At guide point (1, 9) the search also starts from state 0, and the guide steps on
			// once; the (6, 2) check is then skipped by the break.
			if (dialogState.isAt(1, 9)) {
				Game.matchSearch.state = 0;
				dialogState.advanceStage();
				dialogState.advanceState();
				break;
			}
			if (dialogState.isAt(6, 2)) {
				dialogState.advanceStage();
				dialogState.advanceState();
			}
			break;
		case 4:
			Game.exitMatch();
			break;
		case 6:
			if (Hero.character != null) {
				Game.openCharacter();
			}
			break;
		case 8: {
			PopupMenu stat = new PopupMenu((byte) 0);

			// Builds the rank list with code 9. Entry 0 appears only when ranking is not -1,
			// carries -1 and has no icon; entry i carries i and uses icon frame i times 3, so
			// entry 2 uses frame 6.
			for (int i = 0; i < Assets.rankNames.length; i++) {

				if (i > 0 || playerUnit.ranking != -1) {
					Button playerButton;
					if (i != 0) {
						playerButton = new Button(Assets.rankNames[i], 9, i, this);
						playerButton.setIcon(Draw.rankIcons, 3, i * 3);
					} else {
						playerButton = new Button(Assets.rankNames[i], 9, -1, this);
					}
					stat.add(playerButton);
				}
			}
			Game.menu.show(stat, 4, Assets.scoreText, false, null);
			break;
		}
		case 9:
			// y is the value stored on the rank entry: -1 for entry 0 or the rank index.
			Network.getInstance().joinRoom((byte) y);
			break;

		case 10:
			// With a ranking the player must confirm through a prompt whose button carries code
			// 24, which joins room 0 and closes popups; without one, room -1 is joined at once.
			if (playerUnit.ranking != 0) {
				Game.showPrompt(Assets.confirmLeaveText, new Button(Assets.offPrefix, 24, this));
			} else {
				Network.getInstance().joinRoom((byte) -1);
			}
			break;

		case 12:
			Game.textInput.open("", "", "", (byte) 0, true);
			break;
		case 13:
			Network.getInstance().selectRoom((byte) y);
			break;
		case 15:
			// When Notifier is not available, a command is sent and a notice is shown. Otherwise
			// the notifier is reset to its default mode and page 0, reloaded and laid out before
			// it opens over this screen.
			if (!Notifier.available) {
				Network.getInstance().sendCommand((byte) 4, "");
				Game.openScreen(Assets.notAvailableText, new Button(Assets.okText, -1));
			} else {
				Notifier.getInstance().mode = Notifier.defaultMode;
				Notifier.getInstance().page = 0;
				Notifier.getInstance().clear();
				Notifier.getInstance().loadTabs();
				Notifier.getInstance().loadItems();
				Notifier.getInstance().layout();
				Notifier.getInstance().title = Assets.goldText;
				Notifier.getInstance().category = 99;

				Notifier.getInstance().open(this);
			}
			break;
		case 16:
			// Toggles auto skill between -1 (off) and 0 (on); only turning it on queues the
			// percent settings screen.
			if (Hero.autoSkill >= 0) {
				Hero.autoSkill = -1;
				Hero.autoSkillOn = false;
			} else {
				Hero.autoSkill = 0;
				Hero.autoSkillOn = true;
				// Turned on, the auto skill asks its settings (PopupScreen's percent box).
				PopupScreen settings = new PopupScreen();
				settings.showPercentSettings();
				Game.pendingScreen = settings;
			}
			break;
		case 17:
			// Quitting the guide during its opening walk gives the hero back to the player.
			Unit.pauseMoves = false;
			dialogState.bubble = null;
			dialogState.stage = -1;
			dialogState.step = 0;
			dialogState.advanceState();
			dialogState.save();
			break;
		case 18:
			// Dismissing only flags the companion; update sets Hero.companion to null on the next
			// frame and refreshes the tips.
			if (Hero.companion != null) {
				Hero.companion.removed = true;
			} else {
				Game.enableCompanion();
			}
			break;
		case 19:
			// Turning auto mode off just refreshes the tips; turning it on also queues the control
			// options screen.
			if (Hero.autoMode) {
				Hero.autoMode = false;
				Tips.refresh();
			} else {
				Game.enableAutoMode();
				// With the hero acting by himself the player picks how the controls show.
				PopupScreen controls = new PopupScreen();
				controls.showOptions();
				Game.pendingScreen = controls;
			}
			break;
		case 20:
			if (Session.current != null) {
				Network.getInstance().sendFriendRequest((byte) 0, Session.current.opponentName);
			}
			break;
		case 21:
			Game.showPowerMenu();
			break;
		case 22:
			// Flips the extra HUD option; showOptions reads the same flag for the on/off prefix of
			// mineLabel.
			Hud.extraEnabled = !Hud.extraEnabled;
			Tips.update();
			break;
		case 40:
			showOptions();
			break;
		case 41: {
			PopupScreen switches = new PopupScreen();
			switches.showSwitches();
			Game.pendingScreen = switches;
			break;
		}
		case 42: {
			// The party window, also when the first one was closed; without a party it says so.
			PopupScreen party = new PopupScreen();
			party.showParty();
			Game.pendingScreen = party;
			break;
		}
		case 24:
			Network.getInstance().joinRoom((byte) 0);
			Game.closePopups();
			break;

		case 25:
			spawnShade((byte) 0, false, -4, 300);
			break;
		case 26:
			Item itemGroup;
			// A fallen hero uses nothing until he stands up.
			if (playerUnit.health <= 0) {
				break;
			}
			// y is the item's index as given by setItems, so it is checked against the current
			// itemList before use.
			if (y >= 0 && y <= (itemList.size() - 1)) {
				if ((itemGroup = (InventoryItem) itemList.get(y)) != null) {
					Network.getInstance().useItem((short) itemGroup.id);
				}
			}
			break;
		case 27:
			Network.getInstance().sendServerCommand((short) -56, (byte) 0, (byte) 0);
			break;
		case 28: {
			PopupMenu languages = new PopupMenu((byte) 0);
			for (int i = 0; i < Assets.languages.length; i++) {
				languages.add(new Button(Assets.languages[i], 29, i, this));
			}
			Game.menu.show(languages, 4, Assets.exitText, false, null);
			break;
		}
		case 29:
			// y comes from the language list built by case 28, so it indexes Assets.languages
			// directly.
			playerUnit.language = Assets.languages[y];
			Network.getInstance().setLanguage(Assets.languages[y]);
			break;
		case 30:
			if (selectedUnit != null) {
				if (selectedUnit.isHuman()) {
					Network.getInstance().sendAction(1, null, "", (short) selectedUnit.id,
							0, (byte) 0);
				}
			}
			break;
		case 31:
			if (selectedUnit != null) {
				if (selectedUnit.isMerchant()) {
					// The shop request carries the merchant's id plus 1000; id 5 sends 1005.
					Network.getInstance().openShop((short) (selectedUnit.id + 1000));
				}
			}
			break;
		case 34:
			// The quick slots, filled from the stock items the player carries.
			if (Hero.fillStock() == 0) {
				Game.openScreen(Assets.outOfStockMessage);
			} else {
				PopupScreen slots = new PopupScreen();
				slots.showShop();
				Game.pendingScreen = slots;
			}
			break;
		default:
			break;
		}
		super.onButtonAction(down, y);
	}

	/**
	 * Unlike the tab window of action 1, this first empties the equipped and stash lists and does
	 * not step the guide.
	 */
	public static void showLocalMenu() {
		Game.closePopups();

		Item.equipped.clear();
		Item.stash.clear();

		PopupMenu localGame = new PopupMenu((byte) 0);
		localGame.add(new TabPage(Item.inventory, (byte) 16,
				Assets.inventoryTitle, -1, (byte) 0));
		PopupMenu soundMenu = new PopupMenu((byte) 0);
		localGame.add(new TabPage(soundMenu, (byte) 15,
				Assets.soundText, -1, (byte) 0));

		Game.tabWindow = new Sound();
		Game.tabWindow.selected = 0;
		Game.tabWindow.setPages(localGame);
		Game.tabWindow.setOwner(getInstance());
	}

	/** Whether the menu last shown is the match's (showMatchActions). */
	private boolean matchShown;

	/**
	 * While a match stands (Session.current), its actions on the opponent show in the menu, with
	 * the HUD under it (paint), whenever the world screen has nothing else open. The menu goes
	 * with the match, and gives way to a popup that came under it (an answer of the server).
	 */
	private void showMatchActions() {
		// The menu is closed only if this method opened it, and only once the match has ended or
		// another screen is waiting to show.
		if (matchShown && Game.menu.visible && (Session.current == null || Game.pendingScreen != null)) {
			Game.menu.close();
		}
		if (Session.current == null) {
			matchShown = false;
			return;
		}
		// The match menu is not built while any menu, top layer, tab, other screen or message
		// compose is active; it appears on a later frame once they are gone.
		if (Game.menu.visible || Game.topLayer() != null || BaseTab.current() != null || Game.currentScreen != this
				|| MessageDialog.composing) {
			return;
		}
		PopupMenu actions = new PopupMenu((byte) 0);
		actions.add(upgradeButton);
		actions.add(repairButton);
		actions.add(buildButton);
		actions.add(helpButton);
		actions.add(towerButton);
		actions.add(rallyButton);
		actions.add(stopButton);
		actions.add(sellButton);
		actions.add(cancelButton);
		Game.menu.show(actions, 2, Assets.matchWithText + Session.current.opponentName, false, null);
		matchShown = true;
	}

	private static int shakeX = 0;
	private static int shakeY = 0;

	/**
	 * Draws in world space first (backdrop, level, ground, panels, points, units and sprites by
	 * depth, missiles, fog, effects, notices, overlays), then resets the origin for the HUD, the
	 * radar, the guide bubble, messages and chat.
	 */
	public final void paint(Graphics g) {
		try {
			shakeX = 0;
			shakeY = 0;
			// Above 100 ticks only a vertical jitter is used. At 101 the count is set to 0 before
			// the decrement, so 105 gives five vertical frames (105 down to 101) and then stops
			// instead of running on in the mixed mode. From 100 down, both axes jitter.
			if (Config.shakeTicks > 0) {
				if (Config.shakeTicks > 100) {
					shakeY = MathUtil.jitter(3);
					if (Config.shakeTicks == 101) Config.shakeTicks = 0;
				} else {
					shakeY = MathUtil.jitter(3);
					shakeX = MathUtil.randomRange(0, 2);
				}
				Config.shakeTicks--;
			}
			g.translate(shakeX, shakeY);

			//Disegno la mappa sullo schermo
			g.translate(-camera.x, -camera.y);

			if (Game.backdrop != null) {
				Game.backdrop.draw(g);
			}

			// Stage 9 fills the visible area with a solid colour before the level is drawn over
			// it.
			if (Config.stage == 9) {
				g.setColor(0x059BC2);
				g.fillRect(camera.x, camera.y, Game.screenWidth, Game.screenHeight);
			}
			Game.level.draw(g);

			mapLayer.drawGround(g);

			if (hudHidden) {
				g.fillTinted(0, 0, Game.level.width * 24, Game.level.height * 24, spawnFrame);
			} else if (spawnWidth > 0) {
				g.drawTinted(spawnX, spawnY, spawnWidth, spawnHeight, spawnFrame);
			}

			for (int i = 0; i < Config.panels.size(); i++) {
				((Panel) Config.panels.get(i)).draw(g);
			}

			for (int i = 0; i < bullets.size(); i++) {
				((Point) bullets.get(i)).draw(g);
			}

			for (int i = 0; i < decorations.size(); i++) {
				((Point) decorations.get(i)).draw(g);
			}

			// The guide marker shows only when no menu, popup, busy indicator or pending screen
			// covers the game screen.
			if (dialogState.stage >= 0 && !Game.menu.visible && Game.popup == null && Game.currentScreen == this
					&& !BusyIndicator.active && Game.pendingScreen == null
					&& Game.currentScreen == Game.gameScreen) {
				dialogState.renderMarker(g);
			}
			// Disabilitato Per multiplayer
			if (Game.localMode && Hero.throwFrames > 0 && playerUnit.weapon != null && Hero.throwX >= 0) {
				// Frame index is (4 - throwFrames / 2) modulo the frame count; with four frames,
				// throwFrames 8, 6, 4 and 2 give frames 0, 1, 2 and 3.
				Hud.throwAnim.drawFrameAt((4 - Hero.throwFrames / 2) % Hud.throwAnim.count,
						Hero.throwX, Hero.throwY, 0, 3, g);
			}

			ActionQueue.targeted.draw(g);

			for (int i = 0; i < Layer.layers.size(); i++) {
				((Layer) Layer.layers.get(i)).drawBack(g);
			}

			//Per le fx
			Fx.draw(g);
			// Disegno unita' e sprite della mappa ordinati per profondita'
			try {
				// Merges units (sorted by depth in update) with Config.sprites. A sprite is drawn
				// first when the unit's posY plus depthOffset is at least the sprite's baseY plus
				// one tile: a unit at 100 against a sprite at 60 with a tile of 24 draws the
				// sprite, since 100 >= 84.
				drawIndex = 0;
				spriteIndex = 0;
				((Npc) defaultDrawable).posY = 10000;
				((Sprite) defaultTop).baseY = 10000;
				while (drawIndex < units.size() || spriteIndex < Config.sprites.size()) {
					currentDrawable = defaultDrawable;
					currentTop = defaultTop;

					if (drawIndex < units.size()) {
						currentDrawable = (Npc) units.get(drawIndex);
					}

					if (spriteIndex < Config.sprites.size()) {
						currentTop = (Sprite) Config.sprites.get(spriteIndex);
					}

					if (currentTop != null && ((Npc) currentDrawable).posY + currentDrawable.depthOffset >= ((Sprite) currentTop).baseY
							+ Config.tileSize) {
						if (currentTop.isVisible() && currentTop != null) {
							currentTop.paint(g);
						}
						spriteIndex++;
						continue;
					}

					if (Npc.isVisible(currentDrawable) && !currentDrawable.dying
							&& !currentDrawable.dead) {
						currentDrawable.draw(g);

						if (currentDrawable.label != null && currentDrawable.label.text != null) {
							currentDrawable.label.draw(g);
						}
					}
					drawIndex++;
					// A null entry in the sprite list is passed over together with the unit drawn
					// on this pass.
					if (currentTop == null) spriteIndex++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int i = 0; i < shotList.size(); i++) {
				HomingMissile temp;
				if ((temp = (HomingMissile) shotList.get(i)) != null) {
					temp.draw(g);
				}
			}

			for (int i = 0; i < Layer.layers.size(); i++) {
				((Layer) Layer.layers.get(i)).drawFront(g);
			}

			for (int i = 0; i < Config.fogParticles.size(); i++) {
				Point fog = (Point) Config.fogParticles.get(i);
				// Each fog particle moves by frameCount % 6 times its step, so its offset cycles
				// through six positions and starts over.
				g.drawRegion(Draw.fogImage, 0, 0, 12, 16, Config.fogFrameTransforms[fog.frame],
						fog.x + Game.frameCount % 6 * fog.dx, fog.y + Game.frameCount % 6 * fog.dy, 3);
				Draw.drawString(g, fog.text, fog.textX + Game.frameCount % 6 * fog.dx,
						fog.textY + Game.frameCount % 6 * fog.dy, fog.textStyle);
			}

			// Team 1 units get no selection mark.
			if (selectedUnit != null && selectedUnit.team != 1) {
				selectedUnit.drawSelection(g);
			}
			// The notice count is taken here, before the queues and effect lists are drawn; the
			// notice loop uses it as its bound.
			int size = pendingEffects.size();

			ActionQueue.global.draw(g);
			if (effectList.size() > 0) {
				for (int i = 0; i < effectList.size(); i++) {
					SpecialEffect effect;
					if ((effect = (SpecialEffect) effectList.get(i)) != null) {
						effect.paint(g);
					}
				}
			}

			for (int i = 0; i < size; i++) {
				Effect temp = (Effect) pendingEffects.get(i);

				// Notices off screen (with a 10 by 10 box), finished, or idle and waiting for
				// reuse are skipped.
				if (Effect.isOnScreen(temp.x, temp.y, 10, 10) && !temp.done && !temp.idle) {
					temp.draw(g);
				}
			}

			for (int i = 0; i < overlays.size(); i++) {
				((Shade) overlays.get(i)).draw(g);
			}

			Npc.drawNames(g);
			// From here on drawing is in screen space; the camera and shake offsets no longer
			// apply.
			Game.resetOrigin(g);
			if (attackCooldown > 0 && skillButton != null) {
				skillButton.draw(g, skillButton.x, skillButton.y);
			}

			// The HUD draws only on this screen with no pending screen or busy indicator. A menu
			// is allowed while the session state is 2. A popup is allowed during guide stage 5
			// before step 8, and in local mode during guide stages 0 and 1.
			if ((!Game.menu.visible || Session.state == 2)
					&& (Game.popup == null || dialogState.stage == 5 && dialogState.step < 8
							|| Game.localMode && (dialogState.stage == 0 || dialogState.stage == 1))
					&& Game.currentScreen == this && !BusyIndicator.active && Game.pendingScreen == null
					&& Game.currentScreen == Game.gameScreen) {
				// While the hero is mounted, none of this block is drawn: score, timer, radar,
				// bars, chat and badge.
				if (playerUnit.mount == null) {
					if (Game.localMode) {
						// Locally the radar sits at the top-right corner; online it sits at the
						// bottom right, 3 pixels in and 23 up from the edge.
						g.translate(Game.screenWidth - Game.radar.columns * Level.cellSize, 0);
					} else {
						g.translate(Game.screenWidth - Game.radar.columns * Level.cellSize - 3,
								Game.screenHeight - 23 - Game.radar.rows * Level.cellSize);
					}

					if (Game.localMode) {
						if (!Hud.isMenuOpen() && !Hud.isCoopMode()) {
							Draw.drawFrame(g, Game.radar.columns * Level.cellSize - 40, Game.radar.rows * Level.cellSize - 19, 40, 35, 1);
							FontLib.large.drawString(g, Assets.pointsPrefix + Config.formatScore(),
									Game.radar.columns * Level.cellSize - 37 + 17, Game.radar.rows * Level.cellSize + 3, 2);
						}

						// Timed levels show the timer and the formatted hoverTime; other levels
						// show Config.statusMessage when it is not empty.
						if (Hud.isTimedLevel(Game.level.type)) {
							Hud.drawTimer(g);
							String text;
							if (!(text = Config.formatTime(hoverTime)).equals("")) {
								g.dim(Game.radar.columns * Level.cellSize - Game.screenWidth / 2 - 18, Game.radar.rows * Level.cellSize - 38, 36, 17);
								Draw.drawString(g, text, Game.radar.columns * Level.cellSize - Game.screenWidth / 2, Game.radar.rows * Level.cellSize - 35, 2);
							}
						} else {
							String text;
							if (!(text = Config.statusMessage()).equals("")) {
								FontLib.small.drawString(g, text, Game.radar.columns * Level.cellSize - 42, Game.radar.rows * Level.cellSize + 3, 1);
							}
						}
					} else if (Game.compactLayout) {
						FontLib.medium.drawString(g, Assets.pointsPrefix + Config.formatScore(), 14, -13, 2);
						if (Hud.isTimedLevel(Game.level.type)) {
							Hud.drawTimer(g);
							String text;
							if (!(text = Config.formatTime(hoverTime)).equals("")) {
								Draw.drawString(g, text, 14, -30, 1);
							}
						} else {
							String text;
							if (!(text = Config.statusMessage()).equals("")) {
								FontLib.small.drawString(g, text, 14, -30, 1);
							}
						}
					} else {
						Draw.drawFrame(g, Game.radar.columns * Level.cellSize - 37, -17, 40, 35, 1);
						FontLib.large.drawString(g, Assets.pointsPrefix + Config.formatScore(),
								Game.radar.columns * Level.cellSize - 34 + 17, -14, 2);

						if (Hud.isTimedLevel(Game.level.type)) {
							Hud.drawTimer(g);
							String text;
							if (!(text = Config.formatTime(hoverTime)).equals("")) {
								Draw.drawString(g, text, Game.radar.columns * Level.cellSize - 39, -14, 1);
							}
						} else {
							String text;
							if (!(text = Config.statusMessage()).equals("")) {
								FontLib.small.drawString(g, text, Game.radar.columns * Level.cellSize - 39, -14, 1);
							}
						}
					}

					Game.radar.draw(g);

					Game.resetOrigin(g);

					mapLayer.drawTopBar(g, Game.screenWidth);

					// A hero in state 4 dims the whole screen; otherwise a hurt hero gets the hurt
					// effect at his hurt level, and both are skipped while the clock is paused.
					if (playerUnit != null && !Clock.paused) {
						if (playerUnit.state == 4) {
							g.dim(0, 0, Game.screenWidth, Game.screenHeight);
						} else if (playerUnit.hurt) {
							Hud.drawHurtEffect(g, playerUnit.hurtLevel);
						}
					}
					Hud.drawInfo(g, 0, 0, !Game.compactLayout, FontLib.small);

					mapLayer.drawBar(g, 0);
					mapLayer.drawStatusBar(g, Game.screenWidth / 2 + 20, 0);

					Hud.drawQuestIcon(g);
					if (!Game.localMode && playerUnit.state != 4) {
						Hud.drawActionBar(g);
					}
					Hud.drawChat(g);
					if (!Game.menu.visible) {
						mapLayer.drawButtons(g);
					}
					// The badge count is shown as is up to 20 and as "20+" above that.
					if (Hud.badgeCount > 0) {
						g.drawImage(Draw.badgeImage, Hud.badgeX, Hud.badgeY, 0);
						String temp = "" + Hud.badgeCount;
						if (Hud.badgeCount > 20) {
							temp = "20+";
						}
						Draw.drawString(g, temp, Hud.badgeX + 17, Hud.badgeY - 1, 0);
					}
				}
				Game.resetOrigin(g);

				// The on-screen controls appear only with no map popup and no menu, and the pad
				// draws only in touch mode.
				if (mapLayer.activePopup == null && Hud.showControls && !Game.menu.visible) {
					if (Game.localMode)
						drawSoloControls(g);
					else
						drawOnlineControls(g);
				}

				if (mapPointer != null)
					g.drawImage(mapPointer, 5, 46, 0);
			}
			Game.resetOrigin(g);

			// When the quest overlay is forced or the HUD is reduced, the panel ignores
			// questPanelHidden.
			if (!Game.questOverlayForced && !Config.reducedHud) {
				if (!questPanelHidden && dialogState.stage >= 0 && !Game.menu.visible && Game.popup == null && !BusyIndicator.active) {
					if (Game.pendingScreen == null && Game.currentScreen == Game.gameScreen)
						dialogState.renderBubble(g);
				}
			} else {
				if (dialogState.stage >= 0 && !Game.menu.visible && Game.popup == null && !BusyIndicator.active) {
					if (Game.pendingScreen == null && Game.currentScreen == Game.gameScreen)
						dialogState.renderBubble(g);
				}
			}

			Hud.drawNotifications(g);
			Hud.drawTooltips(g);
			if (Hud.debugLevel == 1) {
				Hud.drawDebug(g);
			}
			for (int i = 0; i < messageList.size(); i++) {
				Message msg;
				if ((msg = (Message) messageList.get(i)) != null) {
					msg.draw(g);
				}
			}
			if (minimap != null) {
				minimap.draw(g, Game.screenWidth / 2 - 31, Game.screenHeight - 30);
			}
			Game.resetOrigin(g);
			// Chat lines are drawn last, over everything else.
			if (chatLines != null && chatLines.length > 0) {
				for (int i = 0; i < chatLines.length; i++) {
					Draw.drawString(g, chatLines[i], Game.screenWidth - 10,
							Game.radar.rows * Level.cellSize + 15 + i * Game.lineHeight, 1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Per frame: match menu, points, messages, minimap, panels, guide, throw counter, backdrop,
	 * sprites, units, missiles, depth sort, crowding, notices, camera, radar, overlays, periodic
	 * cleanup, selection and companion checks, skill button, save, cooldown, queues, effects, HUD
	 * and layers.
	 */
	public final void update() {
		try {
			showMatchActions();
			for (int i = 0; i < decorations.size(); i++) {
				Point temp;
				(temp = (Point) decorations.get(i)).update();
				// Rimuovo la particella dalla lista
				if (temp.dead) {
					decorations.remove(temp);
					// The index is stepped back after a removal so the entry that moved into this
					// slot is not skipped.
					i--;
				}
			}

			for (int i = 0; i < bullets.size(); i++) {
				Point temp;
				(temp = (Point) bullets.get(i)).update();

				if (temp.dead) {
					bullets.remove(temp);
					i--;
				}
			}

			for (int i = 0; i < messageList.size(); i++) {
				Message msg;
				(msg = (Message) messageList.get(i)).update();
				if (msg.done) {
					messageList.remove(msg);
					i--;
				}
			}
			if (minimap != null) {
				minimap.update();
				if (minimap.finished) {
					minimap = null;
				}
			}

			for (int i = 0; i < Config.panels.size(); i++) {
				((Panel) Config.panels.get(i)).update();
			}

			if (dialogState.stage >= 0) {
				dialogState.tick();
			}
			if (Hero.throwFrames > 0)
				Hero.throwFrames--;
			if (Game.backdrop != null) {
				Game.backdrop.update();
			}

			for (int i = 0; i < Config.sprites.size(); i++) {
				Sprite st;
				if ((st = (Sprite) Config.sprites.get(i)).state == 1) {
					st.advanceFrame();
				}
			}

			for (int i = 0; i < units.size(); i++) {
				Npc unit;
				// A dying unit counts five frames and is then marked dead; a dead or null unit is
				// removed on a later pass.
				if ((unit = (Npc) units.get(i)).dying && !unit.dead) {
					unit.deathTicks++;

					if (unit.deathTicks >= 5) {
						unit.dead = true;
					}

				} else if (unit != null && !unit.dead) {
					unit.update();
					// Depth is refreshed after the unit moves, so the sort below and the merge in
					// paint use this frame's position.
					unit.depth = unit.posY + unit.depthOffset;
				} else {
					units.removeAt(i);
					i--;
				}
			}
			for (int i = shotList.size() - 1; i >= 0; i--) {
				HomingMissile spec;
				(spec = (HomingMissile) shotList.get(i)).update();
				if (spec.done) {
					shotList.removeAt(i);
				}
			}
			MathUtil.sortByDepth(units);

			// Every 50 frames every crowded flag is cleared, then set on each pair of team 0 units
			// within 20 pixels on both axes; units at (100, 100) and (115, 118) are both marked.
			if (Game.frameCount % 50 == 0) {
				for (int i = 0; i < units.size(); i++) {
					((Npc) units.get(i)).crowded = false;
				}
				for (int i = 0; i < units.size() - 1; i++) {
					Npc first;
					if ((first = (Npc) units.get(i)) != null && first.team == 0) {
						for (int j = i + 1; j < units.size(); j++) {
							Npc other;
							if ((other = (Npc) units.get(j)).team == 0
									&& other != null && MathUtil.abs(first.posX - other.posX) <= 20
									&& MathUtil.abs(first.posY - other.posY) <= 20) {
								first.crowded = true;
								other.crowded = true;
							}
						}
					}
				}
			}

			// Null or finished notices are removed; idle ones stay in place without updates so
			// showNotice can reuse their slot.
			for (int i = 0; i < pendingEffects.size(); i++) {
				Effect temp;
				if ((temp = (Effect) pendingEffects.get(i)) != null && !temp.done) {
					if (!temp.idle) {
						temp.update();
					}
				} else {
					pendingEffects.remove(temp);
					i--;
				}
			}

			// The centred mode fixes the camera on the map's middle; otherwise it follows the
			// hero, or the touch drag while scrollLocked is set.
			if (Config.cameraMode == Config.centeredCamera) {
				camera.setTarget(camera.maxX / 2, camera.maxY / 2);
			} else if (playerUnit.mount == null) {
				if (scrollLocked) {
					// Camera trascinata dal tocco, limitata ai bordi della mappa
					ScrollCamera view = camera;
					// The drag target is clamped to 0 and to the camera's maximum: a touch at 30
					// with an offset of 50 gives -20, which becomes 0. Both position and target
					// are set, so the camera jumps there without easing.
					int targetX = touchX - touchOffsetX;
					int targetY = touchY - touchOffsetY;
					if (targetX < 0) {
						targetX = 0;
					}
					if (targetX > view.maxX) {
						targetX = view.maxX;
					}
					if (targetY < 0) {
						targetY = 0;
					}
					if (targetY > view.maxY) {
						targetY = view.maxY;
					}
					view.x = targetX;
					view.y = targetY;
					view.targetX = targetX;
					view.targetY = targetY;
				} else {
					camera.setTarget(((Npc) playerUnit).posX - Game.centerX,
							((Npc) playerUnit).posY - Game.centerY);
				}
			} else {
				Npc toFollow;
				// When mounted and the followed unit exists, the camera keeps the hero's x but
				// takes that unit's y, raised by a further quarter of the half screen height.
				if ((toFollow = Npc.find(playerUnit.mount.followId, (byte) 2)) != null) {
					camera.setTarget(((Npc) playerUnit).posX - Game.centerX,
							toFollow.posY - Game.centerY - Game.centerY / 4);
				} else {
					camera.setTarget(((Npc) playerUnit).posX - Game.centerX,
							((Npc) playerUnit).posY - Game.centerY);
				}
			}

			camera.step();

			// The radar view is centred on the hero's tile: at posX 480 with 24-pixel tiles the
			// hero is on column 20; with 10 radar columns the view starts at column 15, times
			// cellSize.
			Game.radar.viewport.setTarget(
					(((Npc) playerUnit).posX / Config.tileSize - Game.radar.columns / 2) * Level.cellSize,
					(((Npc) playerUnit).posY / Config.tileSize - Game.radar.rows / 2) * Level.cellSize);
			Game.radar.viewport.step();

			// Shade.flush runs once, after all overlays are updated, and only when at least one
			// overlay existed this frame.
			boolean drawAll = false;
			for (int i = 0; i < overlays.size(); i++) {
				drawAll = true;
				Shade temp;
				(temp = (Shade) overlays.get(i)).update();
				// Kind 4 leaves when finished, kind 5 when finished and out of particles, every
				// other kind as soon as it has no particles.
				if (temp.kind == 4) {
					if (temp.finished) {
						overlays.remove(temp);
						i--;
					}
				} else if (temp.kind == 5) {
					if (temp.finished && temp.particles.size() == 0) {
						overlays.remove(temp);
						i--;
					}
				} else if (temp.particles.size() == 0) {
					overlays.remove(temp);
					i--;
				}
			}

			if (drawAll)
				Shade.flush();

			// Altre Pulizie meno frequenti
			if (Game.frameCount % 200 == 0) {
				EffectCache.expire();
				Resources.cleanup();
				GcUtil.collectGarbage();
				MathUtil.cleanup();
				Timer.cleanup();
				Npc.cleanup();
				SpecialEffect.purgeOldCache();
			}

			// A dead selection is dropped here so later frames never draw or act on it.
			if (selectedUnit != null && selectedUnit.dead) {
				selectedUnit = null;
			}
			if (Hero.companion != null && Hero.companion.removed) {
				Hero.companion = null;
				Tips.refresh();
			}
			// While the cooldown runs, the skill button is moved 30 pixels above its target's head
			// in screen coordinates; if the target is no longer found, the cooldown is cut to 0.
			if (attackCooldown > 0) {
				if (skillButton != null) {
					Npc pt;
					if ((pt = Npc.find(skillButton.targetId, (byte) 0)) == null)
						attackCooldown = 0;
					else
						skillButton.setPosition(pt.posX - camera.x,
								pt.posY - camera.y - pt.elevation - 30);
				}
				attackCooldown--;
			}
			// Outside local mode the tables are saved again once more than 300 seconds have passed
			// since the last save.
			if (!Game.localMode && (Game.currentTime - lastSaveTime) / 1000L > 300L) {
				saveState();
			}
			if (cooldownTicks > 0 && Game.frameCount % 30 == 0) {
				cooldownTicks--;
			}
			ActionQueue.global.update();
			ActionQueue.targeted.update();

			if (effectList.size() > 0) {
				for (int i = 0; i < effectList.size(); i++) {
					SpecialEffect effect;
					if ((effect = (SpecialEffect) effectList.get(i)) != null && effect.finished) {
						effectList.remove(effect);
						i--;
						continue;
					}
					if (effect != null) {
						effect.advanceFrame();
					}
				}
			}
			Hud.tick();
			for (int i = 0; i < Layer.layers.size(); i++) {
				((Layer) Layer.layers.get(i)).update();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static long lastSaveTime;
	/**
	 * Records the time first, so update measures the next five minutes from this save.
	 */
	private static void saveState() {
		lastSaveTime = Game.currentTime;

		ItemLoader.save(Actor.itemFilter);
		ItemLoader.save(menuBuffer);
		ItemLoader.save(Item.purchases);
	}

	/** The tables saveState writes are read back, in its order, when the game starts. */
	static {
		ItemLoader.restore(Actor.itemFilter);
		ItemLoader.restore(menuBuffer);
		ItemLoader.restore(Item.purchases);
	}

	/**
	 * The hero's own input is processed even while Game.inputLocked blocks the screen's button and
	 * radar handling.
	 */
	public final void handleInput() {
		if (!Game.inputLocked) {
			super.handleInput();
			MiniMap.openFromRadar();
		}
		if (playerUnit != null)
			playerUnit.processInput();
	}

	/**
	 * Lays out controls only in local mode; the floating skill button is laid out only while its
	 * cooldown runs.
	 */
	public final void layoutControls() {
		if (Game.localMode) {
			if (attackCooldown > 0 && skillButton != null) {
				skillButton.layout();
			}
			super.layoutControls();

			mapLayer.layoutButtons();
		}
	}

	/**
	 * The list that action 26 indexes; setItems replaces it.
	 */
	private PopupMenu itemList = new PopupMenu((byte) 0);

	/**
	 * Each non-null item gets a code-26 button carrying its index in m, which is the index action
	 * 26 reads from itemList; null entries get no button, so indexes may skip.
	 */
	public final void setItems(PopupMenu m) {
		itemList = new PopupMenu((byte) 0);
		itemList = m;

		PopupMenu itemPage = new PopupMenu((byte) 0);

		for (int i = 0; i < m.size(); i++) {
			Item temp;
			if ((temp = (InventoryItem) m.get(i)) != null) {
				String label = temp.name;
				itemPage.add(new Button(label, 26, i, this));
				Game.menu.show(itemPage, 2, Assets.itemsTitle, false, null);
			}
		}
	}

	/**
	 * Builds the options menu, with on/off prefixes taken from the same flags that actions 16, 18,
	 * 19 and 22 toggle; powerLabel (code 21) opens the power menu.
	 */
	public final void showOptions() {
		PopupMenu pauseMenu = new PopupMenu((byte) 0);
		if (Hero.autoSkill >= 0) {
			getInstance().lifeLabel.text = Assets.onPrefix + Assets.lifeText;
		} else {
			getInstance().lifeLabel.text = Assets.offPrefix + Assets.lifeText;
		}
		pauseMenu.add(getInstance().lifeLabel);
		if (Hero.companion != null) {
			getInstance().shieldLabel.text = Assets.onPrefix + Assets.shieldText;
		} else {
			getInstance().shieldLabel.text = Assets.offPrefix + Assets.shieldText;
		}
		pauseMenu.add(getInstance().shieldLabel);
		if (Hero.autoMode) {
			getInstance().speedLabel.text = Assets.onPrefix + Assets.speedText;
		} else {
			getInstance().speedLabel.text = Assets.offPrefix + Assets.speedText;
		}
		pauseMenu.add(getInstance().speedLabel);
		pauseMenu.add(getInstance().powerLabel);
		mineLabel.text = Assets.offPrefix + Assets.extraText;
		if (Hud.extraEnabled) {
			mineLabel.text = Assets.onPrefix + Assets.extraText;
		}
		pauseMenu.add(getInstance().mineLabel);
		Game.menu.show(pauseMenu, 2, Assets.optionsTitle, false, null);
	}

	/**
	 * In an arena level with the clock paused, an effect whose id is not the hero's raises
	 * Tables.remoteEffects, which stops at 4 because it only counts up from 3 or less; the effect
	 * is dispatched either way.
	 */
	public static void applyEffect(int type, int effectType, byte effectSize, PopupMenu effectList) {
		ItemSlot temp = new ItemSlot((short) effectType, effectSize);
		if (Clock.paused && Hud.isArenaLevel(Game.level.type)) {
			if (effectType != playerUnit.id && Tables.remoteEffects <= 3) {
				Tables.remoteEffects++;
			}
			dispatchEffect(type, temp, effectList);
			return;
		}
		dispatchEffect(type, temp, effectList);
	}

	/**
	 * Codes 116 to 123 expand into pairs of record types, some with one record per non-null target
	 * built while pl holds only that target. For example 119 queues 114 and 115 for all targets,
	 * and 118 queues 65 and then one 62 per target.
	 */
	private static void dispatchEffect(int actionType, ItemSlot effect, PopupMenu targets) {
		if (actionType == 119) {
			enqueue(new Tables(114, effect, targets, 0));
			enqueue(new Tables(115, effect, targets, 0));
		} else if (actionType == 118) {
			enqueue(new Tables(65, effect, targets, 0));
			PopupMenu pl = new PopupMenu();
			for (int i = 0; i < targets.size(); i++) {
				ItemSlot pa;
				if ((pa = (ItemSlot) targets.get(i)) != null) {
					pl.add(pa);
					enqueue(new Tables(62, effect, pl, 0));
					pl.clear();
				}
			}
		} else if (actionType == 117) {
			enqueue(new Tables(20, effect, targets, 0));
			enqueue(new Tables(91, effect, targets, 0));
		} else if (actionType == 116) {
			enqueue(new Tables(53, effect, targets, 0));
			enqueue(new Tables(77, effect, targets, 0));
		} else if (actionType == 123) {
			enqueue(new Tables(60, effect, targets, 0));
			PopupMenu pl = new PopupMenu();
			for (int i = 0; i < targets.size(); i++) {
				ItemSlot pa;
				if ((pa = (ItemSlot) targets.get(i)) != null) {
					pl.add(pa);
					enqueue(new Tables(49, effect, pl, 0));
					pl.clear();
				}
			}
		} else if (actionType == 122) {
			PopupMenu pl = new PopupMenu();
			for (int i = 0; i < targets.size(); i++) {
				ItemSlot pa;
				if ((pa = (ItemSlot) targets.get(i)) != null) {
					pl.add(pa);
					enqueue(new Tables(51, effect, pl, 0));
					pl.clear();
				}
			}
			enqueue(new Tables(66, effect, targets, 0));
		} else if (actionType == 121) {
			enqueue(new Tables(34, effect, targets, 0));
			PopupMenu pl = new PopupMenu();
			for (int i = 0; i < targets.size(); i++) {
				ItemSlot pa;
				if ((pa = (ItemSlot) targets.get(i)) != null) {
					pl.add(pa);
					enqueue(new Tables(55, effect, pl, 0));
					pl.clear();
				}
			}
		} else if (actionType == 120) {
			PopupMenu pl = new PopupMenu();
			for (int i = 0; i < targets.size(); i++) {
				ItemSlot pa;
				if ((pa = (ItemSlot) targets.get(i)) != null) {
					pl.add(pa);
					enqueue(new Tables(54, effect, pl, 0));
					pl.clear();
				}
			}
			enqueue(new Tables(11, effect, targets, 0));
		} else if (!Hud.isCoopMode() && !Hud.isArenaLevel(Game.level.type)) {
			enqueue(new Tables(actionType, effect, targets, 0));
		} else {
			// The hero's own effects are always queued; another player's are queued only while the
			// matching queue holds 20 entries or fewer.
			if (effect.itemId == playerUnit.id) {
				enqueue(new Tables(actionType, effect, targets, 0));
				return;
			}
			// Oltre 20 effetti in coda quelli degli altri giocatori vengono scartati
			Tables temp;
			if ((temp = new Tables(actionType, effect, targets, 0)).targetId == -1) {
				if (ActionQueue.global.size() <= 20) {
					enqueue(temp);
					return;
				}
			} else if (ActionQueue.targeted.size() <= 20) {
				enqueue(temp);
				return;
			}
		}
	}

	/**
	 * Queues one record against a single target slot built from mana and data and placed at pixel
	 * position (time, elem).
	 */
	public static void applyTargetedEffect(int actionType, int effectType, byte effectSize, int mana, byte data, int time, int elem) {
		PopupMenu targets = new PopupMenu((byte) 0);
		ItemSlot temp;
		(temp = new ItemSlot((short) mana, data)).setPixelPosition(time, elem);
		targets.add(temp);
		ItemSlot temp2 = new ItemSlot((short) effectType, effectSize);
		enqueue(new Tables(actionType, temp2, targets, 0));
	}

	/**
	 * Always queues type 68: the given action type goes into the effect slot, the target slot sits
	 * at pixel position (0, mana), and manaSize is passed as the record's last argument.
	 */
	public static void applyManaEffect(int actionType, int effectType, byte effectSize, int mana, byte manaSize) {
		PopupMenu targets = new PopupMenu((byte) 0);
		ItemSlot temp;
		(temp = new ItemSlot((short) effectType, effectSize)).setPixelPosition(0, mana);
		targets.add(temp);
		ItemSlot temp2 = new ItemSlot((short) actionType, (byte) 0);
		enqueue(new Tables(68, temp2, targets, manaSize));
	}

	/**
	 * Uses an effect size of 1; types for which Tables.isPerTarget is true get one record per
	 * target, each with its own one-entry list.
	 */
	public static void applyGroupEffect(int actionType, int effectType, PopupMenu targets, byte time) {
		ItemSlot temp2 = new ItemSlot((short) effectType, (byte) 1);

		if (!Tables.isPerTarget(actionType)) {
			enqueue(new Tables(actionType, temp2, targets, time));
			return;
		}
		for (int i = 0; i < targets.size(); i++) {
			PopupMenu pl = new PopupMenu((byte) 0);
			pl.add((ItemSlot) targets.get(i));
			enqueue(new Tables(actionType, temp2, pl, time));
		}
	}

	/**
	 * A unit at x 216 or less gets three records with direction 0, one at 384 or more gets three
	 * with direction 1, and one in between gets none. From (200, 100) the start is (200, 112) and
	 * the ends are (128, 244), (200, 292) and (320, 220).
	 */
	public static void launchBounce(int effectSize) {
		Npc temp;
		if ((temp = Npc.find(effectSize, (byte) 1)).posX <= 216) {
			for (int i = 0; i < 3; i++) {
				ActionQueue.addTargeted(new Tables(temp.posX, temp.posY + 12, temp.posX
						+ bounceOffsets[0][i], temp.posY
						+ bounceOffsets[1][i], (byte) 0));
			}
			return;
		}
		if (temp.posX >= 384) {
			for (int i = 0; i < 3; i++) {
				ActionQueue.addTargeted(new Tables(temp.posX, temp.posY + 12, temp.posX
						+ bounceOffsets[0][i], temp.posY
						+ bounceOffsets[1][i], (byte) 1));
			}
		}
	}

	/**
	 * Row 0 holds the x offsets and row 1 the y offsets of the three bounce ends.
	 */
	private static short[][] bounceOffsets = {
		{-72, 0, 120},
		{144, 192, 120}
	};

	/**
	 * Like spawnSkillEffect, but takes the effect size as a byte and fx as the record's last
	 * argument.
	 */
	public static void applyReloadEffect(int actionType, int effectType, byte effectSize, PopupMenu targets, byte fx, int reload) {
		ItemSlot temp2 = new ItemSlot((short) effectType, effectSize);
		Tables newOne;
		((Effect) (newOne = new Tables(actionType, temp2, targets, fx))).reload = reload;
		enqueue(newOne);
	}

	public static void applyTargetedFxEffect(int actionType, int effectType, byte effectSize, int mana, byte manaSize, int deses, int type, byte fx) {
		PopupMenu targets = new PopupMenu((byte) 0);
		ItemSlot temp;
		(temp = new ItemSlot((short) mana, manaSize)).setPixelPosition(deses, type);
		targets.add(temp);
		ItemSlot temp2 = new ItemSlot((short) effectType, effectSize);
		enqueue(new Tables(actionType, temp2, targets, fx));
	}

	public static Sprite createEffect(String name) {
		return new SpecialEffect(name);
	}

	public static void spawnSkillEffect(int skillID, int effectType, int effectSize, PopupMenu targets, int reload, int fx) {
		ItemSlot temp2 = new ItemSlot((short) effectType, (byte) effectSize);
		Tables newOne;
		((Effect) (newOne = new Tables(skillID, temp2, targets, fx))).reload = reload;
		enqueue(newOne);
	}

	/**
	 * A record whose targetId is -1 goes to the global queue; any other goes to the targeted
	 * queue.
	 */
	private static void enqueue(Effect e) {
		if (e.targetId != -1) {
			ActionQueue.addTargeted(e);
			return;
		}
		ActionQueue.addGlobal(e);
	}

	public static void spawnProjectile(int type, int x, int y) {
		enqueue(new Projectile(type, x, y));
	}

	/**
	 * Type 57 with a target; spawnTimedProjectile uses type 47 with a time instead.
	 */
	public static void spawnBurst(int x, int y, int target) {
		enqueue(new Projectile(57, x, y, target));
	}

	public static void spawnAimedProjectile(int type, int x, int y, int target) {
		enqueue(new Projectile(type, x, y, target, (byte) -1));
	}

	public static void spawnTimedProjectile(int x, int y, long time) {
		enqueue(new Projectile(47, x, y, time));
	}

	public static void addStatus(int key, int actionType, int type, int value, short creatureID, byte team) {
		enqueue(new Tables(key, actionType, type, value, creatureID, team));
	}

	/**
	 * In coop mode notices owned by other players are ignored. The notice takes the first idle,
	 * unfinished slot, or is appended when there is none.
	 */
	public static void showNotice(String text, int x, int y, int color, int ownerId) {
		if (Hud.isCoopMode() && ownerId != GameScreen.playerUnit.id) {
			return;
		}
		Notice notice = new Notice(text, x, y, color);

		int freePosition;
		if ((freePosition = findFree(pendingEffects)) == pendingEffects.size()) {
			pendingEffects.add(notice);
			return;
		}
		pendingEffects.insert(notice, freePosition);
	}

	/**
	 * The same slot reuse as showNotice, but without the owner filter, so it shows in coop mode
	 * too.
	 */
	public static void showGlobalNotice(String text, int x, int y, int color) {
		Notice notice = new Notice(text, x, y, color);

		int freePosition;
		if ((freePosition = findFree(pendingEffects)) == pendingEffects.size()) {
			pendingEffects.add(notice);
			return;
		}
		pendingEffects.insert(notice, freePosition);
	}

	/**
	 * Like showNotice, but built with the extra argument 8 of the four-number Notice constructor.
	 */
	public static void showSmallNotice(String text, int x, int y, int color, int ownerId) {
		if (Hud.isCoopMode() && ownerId != GameScreen.playerUnit.id) {
			return;
		}
		Notice notice = new Notice(text, x, y, 8, color);

		int freePosition;
		if ((freePosition = findFree(pendingEffects)) == pendingEffects.size()) {
			pendingEffects.add(notice);
			return;
		}
		pendingEffects.insert(notice, freePosition);
	}

	public static void addUnit(Npc particle) {
		units.add(particle);
	}

	/**
	 * Reset to 0 at the start of each findPath call.
	 */
	private int pathLength;
	private int pathStep;

	// Ricerca del percorso sulla griglia della mappa, senza ricorsione
	public final short[] findPath(int sX, int sY, int endx, int endy, int limite) {
		if (Npc.distance(sX * Config.tileSize, sY * Config.tileSize, endx * Config.tileSize, endy * Config.tileSize) <= Config.tileSize) return null;

		pathLength = 0;
		pathStep = 0;

		// Inizializzo i Nodi a 0
		for (int i = 0; i < Game.level.pathGrid.length; i++) {
			for (int j = 0; j < Game.level.pathGrid[i].length; j++) {
				int vblocco;
				if ((vblocco = (j + 0) * Game.level.width + (i + 0)) < Game.level.tiles.length) {
					if (Game.level.tiles[vblocco] != 1 && Game.level.tiles[vblocco] != -1) {
						Game.level.pathGrid[i][j] = 0;
					} else {
						Game.level.pathGrid[i][j] = -1;
					}
				}
			}
		}

		int x = sX;
		int y = sY;
		short posX = (short) sX;
		short posY = (short) sY;

		// The start gets 1 and each newly reached cell gets the current step count, so numbers
		// grow by one along every step taken.
		Game.level.pathGrid[sX][sY] = 1;
		short maxdist = 2;

		int ex_ = Game.level.pathGrid.length;
		int ey_ = Game.level.pathGrid[0].length;
		int test = 0;

		while (++test <= 1000) {

			int bestx = -1, besty = -1;

			// Every free neighbour is stamped, and the one nearest the end becomes the next
			// position.
			if (x + 1 < ex_ && Game.level.pathGrid[x + 1][y] == 0) {
				Game.level.pathGrid[x + 1][y] = (byte) maxdist;

				bestx = x + 1;
				besty = y;
			}
			if (x - 1 >= 0 && Game.level.pathGrid[x - 1][y] == 0) {
				Game.level.pathGrid[x - 1][y] = (byte) maxdist;
				if (bestx == -1 || MathUtil.distance(bestx, besty, endx, endy) > MathUtil.distance(x - 1, y, endx, endy)) {
					bestx = x - 1;
					besty = y;
				}
			}
			if (y + 1 < ey_ && Game.level.pathGrid[x][y + 1] == 0) {
				Game.level.pathGrid[x][y + 1] = (byte) maxdist;
				if (bestx == -1 || MathUtil.distance(bestx, besty, endx, endy) > MathUtil.distance(x, y + 1, endx, endy)) {
					bestx = x;
					besty = y + 1;
				}
			}
			if (y - 1 >= 0 && Game.level.pathGrid[x][y - 1] == 0) {
				Game.level.pathGrid[x][y - 1] = (byte) maxdist;
				if (bestx == -1 || MathUtil.distance(bestx, besty, endx, endy) > MathUtil.distance(x, y - 1, endx, endy)) {
					bestx = x;
					besty = y - 1;
				}
			}
			boolean goDeep = true;
			if (bestx != -1) {
				goDeep = false;
				x = bestx;
				y = besty;
			} else {
				// With no free neighbour the position moves to (1000, 1000); its large distance
				// lets any open frontier cell win the scan below.
				y = 1000;
				x = 1000;
			}

			// Cerco il nodo di frontiera con la stima migliore
			for (short i = 0; i < ex_; i++) {
				for (short j = 0; j < ey_; j++) {
					if (Game.level.pathGrid[i][j] > 1) {
						byte[][] map = Game.level.pathGrid;
						if ((i + 1 < map.length && map[i + 1][j] == 0
								|| i - 1 >= 0 && map[i - 1][j] == 0
								|| j + 1 < map[i].length && map[i][j + 1] == 0
								|| j - 1 >= 0 && map[i][j - 1] == 0)
								&& Game.level.pathGrid[i][j] + MathUtil.distance(i, j, endx, endy) < maxdist + MathUtil.distance(x, y, endx, endy)) {
							x = i;
							y = j;
							maxdist = (short) Game.level.pathGrid[i][j];
							goDeep = false;
						}
					}
				}
			}

			// At the end the path is read back by moving each time to a neighbour whose number is
			// one lower, until the start is reached.
			if (x == endx && y == endy) {
				// The grid holds bytes, so a step count of 127 or more is reported with the
				// failure-length array.
				if (maxdist >= 127) return new short[limite + 1];
				int offset = 0;
				short[] wayPoints = new short[maxdist];

				do {
					wayPoints[offset++] = (short) ((x << 8) + y);
					if (x + 1 < ex_ && Game.level.pathGrid[x + 1][y] == Game.level.pathGrid[x][y] - 1) {
						x = (short) (x + 1);
					} else if (x - 1 >= 0 && Game.level.pathGrid[x - 1][y] == Game.level.pathGrid[x][y] - 1) {
						x = (short) (x - 1);
					} else if (y + 1 < ey_ && Game.level.pathGrid[x][y + 1] == Game.level.pathGrid[x][y] - 1) {
						y = (short) (y + 1);
					} else if (y - 1 >= 0 && Game.level.pathGrid[x][y - 1] == Game.level.pathGrid[x][y] - 1) {
						y = (short) (y - 1);
					}
				}
				while (!(x == posX && y == posY));

				// The last slot is always set to the start tile, whatever the walk back wrote
				// there.
				wayPoints[maxdist - 1] = (short) ((sX << 8) + sY);
				return wayPoints;
			}

			// When no neighbour and no frontier cell remains, the end cannot be reached.
			if (goDeep) {
				return new short[limite + 1];
			}
			maxdist++;
			// Past limite steps the search gives up with an empty array of maxdist entries.
			if (maxdist > limite) return new short[maxdist];

		}
		return new short[limite + 1];
	}

	/**
	 * Returns the index of the first idle, unfinished effect, or the list size when there is none;
	 * callers append in that case.
	 */
	private static int findFree(PopupMenu m) {
		int size = m.size();
		for (int i = 0; i < m.size(); i++) {
			Effect temp;
			if ((temp = (Effect) m.get(i)).idle && !temp.done) {
				return i;
			}
		}
		return size;
	}

	public static void clearSprites() {
		Config.sprites.clear();
		bullets.clear();
	}

	/**
	 * Every unit except the hero and lastTarget is marked dead with its status flags cleared, so
	 * update removes it; the queues, notices, markers and effect list are emptied and the hero's
	 * flags reset.
	 */
	public static void clearUnits() {
		for (int i = 0; i < units.size(); i++) {
			Npc drawable;
			if ((drawable = (Npc) units.get(i)) != playerUnit && drawable != lastTarget) {
				drawable.dead = true;
				drawable.disabled = false;
				drawable.slowed = false;
				drawable.silenced = false;
				drawable.powerless = false;
				drawable.marked = false;
				drawable.doomed = false;
				drawable.exorcised = false;
			}
		}
		pendingEffects.clear();
		bullets.clear();
		ActionQueue.global.clear();
		ActionQueue.targeted.clear();
		((Npc) playerUnit).target = null;
		Level.markers.clear();
		effectList.clear();
		playerUnit.disabled = false;
		playerUnit.silenced = false;
		playerUnit.powerless = false;
		playerUnit.slowed = false;
		playerUnit.marked = false;
		playerUnit.doomed = false;
		playerUnit.exorcised = false;

		Fx.active = false;
	}

	/**
	 * Only tile value 2 counts as blocked here, unlike findPath, which blocks 1 and -1.
	 */
	public static boolean isBlocked(int x, int y) {
		if (Game.level.tileAt(x, y) == 2) return true;

		return false;
	}

	public static void spawnShade(byte type, boolean gravity, int xMod, int yMod) {
		Shade particle = new Shade(type, gravity, xMod, yMod);
		overlays.add(particle);
	}

	/**
	 * Bounds are inclusive on all four sides and in world coordinates.
	 */
	public static boolean isOnScreen(int x, int y) {
		if (x >= camera.x && x <= camera.x + Game.screenWidth &&
				y >= camera.y && y <= camera.y + Game.screenHeight) {
			return true;
		}
		return false;
	}

	public static void increaseCooldown() {
		if (cooldownTicks <= 3) {
			cooldownTicks++;
		}
	}

	/**
	 * Nothing is made in low detail or outside stages 3 and 8, and kind 1 makes nothing either.
	 * Kind 0 drifts with a random life and goes to bullets; other kinds keep a life of 40 and go
	 * to decorations. remove chooses the start frame: 1 gives 0, 0 gives 3, 2 gives 6, 3 gives 5.
	 */
	public static void spawnParticle(int x, int y, int color, int remove) {
		if (Game.lowDetail) {
			return;
		}
		if (Config.stage != 3 && Config.stage != 8) {
			return;
		}

		Point particle = new Point();
		particle.x = x;
		particle.y = y;
		particle.kind = color;
		particle.life = 40;

		if (particle.kind == 0) {
			particle.life = MathUtil.randomRange(28, 43);
			particle.speed = 1;
			particle.drifting = true;
			particle.peak = MathUtil.randomRange(particle.life / 2 - 5, particle.life / 2 + 6);

		} else if (particle.kind == 1) {
			return;
		}
		if (remove == 1)
			particle.frame = 0;
		else if (remove == 0)
			particle.frame = 3;
		else if (remove == 2)
			particle.frame = 6;
		else if (remove == 3)
			particle.frame = 5;

		if (particle.kind == 0) {
			bullets.add(particle);
			return;
		}
		decorations.add(particle);
	}

	/**
	 * If the global queue already holds an unfinished record with this key for this creature, its
	 * duration, target animation and disable data are refreshed, and one flag is set by key: 101
	 * silenced, 102 powerless, 107 doomed, 103 exorcised, any other disabled. Only without such a
	 * record is a new timed record added to the targeted queue.
	 */
	public static void applyDisable(int key, int actionType, int type, int value, short creatureID, byte team, short time) {
		Effect temp;
		for (int j = 0; j < ActionQueue.global.size(); j++) {
			if ((temp = (Effect) ActionQueue.global.get(j)) != null && !temp.done
					&& temp.type == key && temp.target != null
					&& temp.target.id == creatureID) {

				temp.setDuration((short) value);
				temp.target.animFrame = 0;
				((Npc) temp.target).animTimer = 0;
				((Npc) temp.target).disabledAction = actionType;
				temp.target.disabledType = type;
				if (key == 101) {
					temp.target.silenced = true;
					return;
				}
				if (key == 102) {
					temp.target.powerless = true;
					return;
				}
				if (key == 107) {
					temp.target.doomed = true;
					return;
				}
				if (key == 103) {
					temp.target.exorcised = true;
					return;
				}
				temp.target.disabled = true;
				return;
			}
		}
		Tables disabler;
		(disabler = new Tables(key, actionType, type, value, creatureID, team)).setTimer(time, (byte) 1);
		ActionQueue.addTargeted(disabler);
	}

	/**
	 * Returns the first unit for which sameAs is true, or null.
	 */
	public static Npc findSame(Npc status) {
		for (int i = 0; i < units.size(); i++) {
			Npc c;
			if ((c = (Npc) units.get(i)) != null && c.sameAs(status)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Matches team 0 only; findPlayer matches team 1 and findUnit the given team.
	 */
	public static Npc findEnemy(short id) {
		for (int i = 0; i < units.size(); i++) {
			Npc temp;
			if ((temp = (Npc) units.get(i)) != null && temp.team == 0 && temp.id == id) {
				return temp;
			}
		}
		return null;
	}

	public static Npc findPlayer(short id) {
		for (int i = 0; i < units.size(); i++) {
			Npc temp;
			if ((temp = (Npc) units.get(i)) != null && temp.team == 1
					&& temp.id == id) {
				return temp;
			}
		}
		return null;
	}

	public static Npc findUnit(short id, byte team) {
		for (int i = 0; i < units.size(); i++) {
			Npc temp;
			if ((temp = (Npc) units.get(i)) != null && temp.team == team
					&& temp.id == id) {
				return temp;
			}
		}
		return null;
	}

	/**
	 * Returns the first unit with the id on any team, so a team 0 and a team 1 unit sharing an id
	 * resolve to whichever comes first.
	 */
	public static Npc findById(short id) {
		for (int i = 0; i < units.size(); i++) {
			Npc temp;
			if ((temp = (Npc) units.get(i)) != null && temp.id == id) {
				return temp;
			}
		}
		return null;
	}

	/**
	 * The missile is kept in shotList, where update advances it until done and paint draws it
	 * after units.
	 */
	public static void launchMissile(Npc source, Npc target, int effectType, int effectLevel, int instanceOf, short type, int effectX, int targetZ) {
		HomingMissile particle;
		(particle = new HomingMissile()).launch(15, effectType, effectLevel, instanceOf, type, source, target);
		particle.ownerId = effectX;
		particle.targetId = targetZ;
		shotList.add(particle);
	}

	/**
	 * The on-screen pad of a touch screen, above the soft keys: the four walking arrows (keys 2,
	 * 4, 6, 8) round the action key 5.
	 */
	private void drawPad(Graphics g) {
		if (!Game.touchMode) {
			return;
		}
		// Where the pad sits and how big it is follow the control options (Layout, Dialog).
		int r = (Dialog.right - Dialog.left) / 2;
		// A zero radius from the control options means no pad is drawn.
		if (r == 0) {
			return;
		}
		int cx = Dialog.left + r;
		int cy = Dialog.top + r;
		g.setColor(0x303030);
		g.g.drawArc(cx - r, cy - r, 2 * r, 2 * r, 0, 360);
		g.setColor(0xD0D0D0);
		// The four arrows point up, down, left and right; each is 16 pixels wide, 12 deep, and
		// starts 2 pixels inside the ring.
		g.g.fillTriangle(cx, cy - r + 2, cx - 8, cy - r + 14, cx + 8, cy - r + 14);
		g.g.fillTriangle(cx, cy + r - 2, cx - 8, cy + r - 14, cx + 8, cy + r - 14);
		g.g.fillTriangle(cx - r + 2, cy, cx - r + 14, cy - 8, cx - r + 14, cy + 8);
		g.g.fillTriangle(cx + r - 2, cy, cx + r - 14, cy - 8, cx + r - 14, cy + 8);
		g.fillArc(cx - 7, cy - 7, 14, 14, 0, 360);
	}

	/**
	 * Local play: the pad only.
	 */
	private void drawSoloControls(Graphics g) {
		drawPad(g);
	}

	/**
	 * Online play: the pad and, above it, the attack key with its cooldown.
	 */
	private void drawOnlineControls(Graphics g) {
		drawPad(g);
		if (!Game.touchMode) {
			return;
		}
		if (Dialog.right == Dialog.left) {
			return;
		}
		// The attack key is centred on the first anchor with a radius of 18; it is drawn darker
		// while attackCooldown is positive.
		int cx = Dialog.anchors[0][0];
		int cy = Dialog.anchors[0][1];
		g.setColor(attackCooldown > 0 ? 0x604040 : 0xC04040);
		g.fillArc(cx - 18, cy - 18, 36, 36, 0, 360);
		FontLib.label.drawString(g, Assets.attackText, cx, cy - 6, 2);
	}
}
