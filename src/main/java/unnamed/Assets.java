package unnamed;

/**
 * The game's texts and tables: labels, names and the tables the screens index.
 */
public final class Assets {

    /**
     * The string table of TemMidlet.getText, by id: 0 the main menu's title, 1 the game's name,
     * 2 the text shown while loading.
     */
    public static String[] texts = {"Main menu", "Online RPG", "Loading..."};
    public static String profileTitle = "Profile";
    public static String profileNameLabel = "Account: ";
    public static String profilePasswordSaved = "Password saved on this phone";
    public static String profileNoPassword = "No password saved";
    public static String profileVersionLabel = "Save version ";
    public static String profileEmpty = "No account saved on this phone.";
    public static String profileForgetLabel = "Forget";
    public static String levelNeededPrefix = "Needs level ";
    public static String goldSuffix = " gold";

    public static String connectFailedText = "Cannot reach the server. Check server.host and server.port.";
    public static String connectingText = "Connecting...";
    public static String loginTitle = "Log in";
    public static String userLabel = "Name";
    public static String passLabel = "Password";
    public static String loginLabel = "Log in";
    public static String loginHint = "A new name makes a new account.";
    public static String chatToLabel = "To";
    public static String chatAllLabel = "Message to everybody";
    public static String messagesTitle = "Messages";
    public static String messagesEmpty = "No messages yet.";
    public static String sendLabel = "Send";

    /** The NPC menu entry that lists the NPC's tasks, and the title of that list. */
    public static String menuTitle = "Tasks";

    // The world screen's controls (GameScreen), named for what they do.
    // upgradeText to buildText and helpText: a match's actions on the opponent (its menu).
    public static String upgradeText = "Follow";
    public static String defaultLabel = "Go to";
    public static String sellText = "Next opponent";
    public static String rallyText = "Invite to party";
    public static String stopText = "New party";
    public static String buildText = "Challenge";
    public static String pauseText = "Pause";
    public static String helpText = "Give 10 gold";
    public static String skillText = "Skill";
    public static String attackText = "Attack";
    public static String cancelText = "Leave match";
    public static String moveText = "Character";
    public static String scoreText = "Ranking";
    public static String levelText = "Level";
    public static String chatText = "Chat";
    public static String goldText = "Gold shop";
    public static String lifeText = "Auto skill";
    public static String bonusText = "End the guide";
    public static String shieldText = "Companion";
    public static String speedText = "Auto mode";
    public static String towerText = "Add friend";
    public static String powerText = "Power saving";
    public static String exitText = "Language";
    public static String soundText = "Player info";
    public static String extraText = "Map details";
    /** Put before a toggle's name: it is on, or off. */
    public static String onPrefix = "[x] ";
    public static String offPrefix = "[ ] ";
    public static String pointsPrefix = "Pts ";
    public static String inventoryTitle = "Bag";
    public static String itemsTitle = "Items";
    public static String optionsTitle = "Options";
    public static String confirmLeaveText = "Leave the ranked room?";
    public static String notAvailableText = "The gold shop is not available.";
    public static String okText = "OK";
    public static String mapText = "Map";
    public static String closeText = "A key or tap closes";
    public static String lowDetailText = "Low detail";
    public static String effectsText = "Map effects";
    public static String matchTitle = "Match search";
    public static String searchingText = "Looking for an opponent...";
    public static String noMatchText = "No opponent found.";
    public static String matchFoundText = "Opponent found: ";
    /** The title of the match's menu, before the opponent's name. */
    public static String matchWithText = "Match with ";
    /** The rank lists the ranking menu offers; entry i uses rank icon i * 3. */
    public static String[] rankNames = { "All players", "Bronze", "Silver", "Gold", "Master" };
    /** The language codes the language menu offers and sends to the server. */
    public static String[] languages = { "en", "es", "fr" };

    // The tutorial (QuestProgress).
    /** The hint popups' button: on to the next hint. */
    public static String BUTTON_CANCEL = "Next";
    /** The opening question's button that starts the guide. */
    public static String BUTTON_HINT = "Show me";
    /** The opening question's button that skips the guide. */
    public static String BUTTON_OK = "Skip";
    /** The opening question. */
    public static String POPUP_SCREEN = "Would you like a short guide to the game?";
    /** What the hero says once a scripted scene is over: nothing. */
    public static String DEFAULT_MESSAGE = "";
    /** The entries of the community list in the tab window (the guide counts its rows). */
    public static String[] labels = { "Players online", "Friends", "Party", "Messages", "Settings" };
    /** The guide's hints, a row per stage and an entry per step; "" shows nothing. */
    public static String[][] defaultScript = {
        { "Welcome! This short guide shows you how to play.",
          "Your hero is the one in the middle of the screen.",
          "Walk with the pad or with the keys 2, 4, 6 and 8.",
          "Press 5 to act on what stands in front of you.",
          "Walk to the marker on the ground." },
        { "Well done! Now a look at the screen.",
          "Your name, level and health show at the top. Walk on when you have seen them.",
          "",
          "The map in the corner shows where you are.",
          "Units near you show on the map as dots. Walk on to go on.",
          "",
          "You can play matches against other players.",
          "Matches give gold and experience.",
          "The attack control (left soft key) opens your bag.",
          "Use the attack control now to open your bag." },
        { "This window holds your bag and your settings.",
          "The tabs at the top switch between its pages.",
          "Your bag lists everything you carry.",
          "Move through the slots with 4 and 6, then press 5 on the potion to use it.",
          "Use the potion: press 5 on it, or tap it twice.",
          "A used item is gone from your bag.",
          "Some items are worn instead.",
          "Worn items make your hero stronger.",
          "Each part of your body takes one item. Now wear a piece of gear: press 5 on it, or tap it twice.",
          "Wear a piece of gear: press 5 on it, or tap it twice.",
          "",
          "Good. Your hero wears it now.",
          "Leave the bag when you are done." },
        { "The shop sells what your bag lacks.",
          "Each item's price shows under it.",
          "Your gold shows at the top of the shop.",
          "Some items need a higher level.",
          "Pick this item to buy it.",
          "What you buy goes straight into your bag.",
          "You can sell items back for half their price.",
          "The list above shows what you own.",
          "Close the shop to go on." },
        { "This window shows your hero's stats.",
          "Strength raises the damage you deal.",
          "Defence lowers the damage you take.",
          "Each new level gives you points to spend.",
          "Pick a stat and press 5 to raise it.",
          "Skills are learned in the next tab.",
          "Each skill costs energy to use.",
          "Put skills on the skill bar to use them.",
          "The skill bar holds five skills.",
          "Close this window with the back key." },
        { "",
          "The radar shows who is near you.",
          "Red dots are enemies, blue dots friends.",
          "Your health bar sits at the top left.",
          "Your score sits at the top right.",
          "The right soft key opens the menu.",
          "Chat lines show along the bottom.",
          "Now try a match on your own." },
        { "You are ready for a real match.",
          "Matches pair you with players of your level.",
          "Use the attack control to open the window again." },
        { "This is the list of players online.",
          "Pick a player to see their card.",
          "The card shows their level and rank.",
          "You can ask them to be friends from here.",
          "Friends show at the top of the list.",
          "You can chat with friends at any time.",
          "Pick a friend to send a message.",
          "Messages arrive even while you play.",
          "Play together with friends in a party.",
          "Close the list to go on." },
        { "The party window lists your party.",
          "The party leader decides who may invite.",
          "Each member's health shows under the name.",
          "The map and area show where each member is.",
          "Pick a member to target or message them.",
          "Leave the party from the party menu.",
          "The leader can also remove members.",
          "Open the party menu here.",
          "Party members share the rewards of a match.",
          "Stay close to your party in a fight." },
        { "Last of all: your settings.",
          "Pick the settings entry in this list.",
          "Sound and music can be switched on and off.",
          "The left column holds the game settings.",
          "The right column holds the control settings.",
          "Your settings are kept for next time.",
          "That is all. Have fun playing!" }
    };
    /** The hints that read otherwise on a touch screen; the same shape as defaultScript. */
    public static String[][] scripts = {
        { "", "", "", "Tap what stands in front of you to act on it.", "" },
        { "", "", "", "", "", "", "", "", "", "" },
        { "", "", "Tap a slot to see what it holds.", "Drag the list to see more slots; tap the potion twice to use it.", "", "", "",
          "A worn item goes back to your bag when another takes its place.", "", "", "", "", "" },
        { "", "", "", "", "", "", "", "", "Tap the close box to go on." },
        { "", "", "", "", "", "", "", "", "", "" },
        { "", "", "", "", "", "", "", "" },
        { "", "", "" },
        { "", "", "", "", "", "", "Tap a friend to send a message.", "", "", "Tap the close box to go on." },
        { "", "", "", "", "", "", "", "Tap the party menu here.", "", "" },
        { "", "Tap the settings entry in this list.", "", "", "", "Your settings are kept for next time.", "" }
    };

    // The popups (PopupScreen).
    public static String cancelLabel = "Cancel";
    public static String backLabel = "Back";
    public static String exitLabel = "Exit";
    public static String reloginLabel = "Log in again";
    public static String selectLabel = "Select";
    public static String linkLabel = "Open link";
    public static String timeoutMessage = "The server does not answer. Please try again later.";
    public static String disconnectedMessage = "The connection to the server was lost.";
    public static String reconnectMessage = "Logging in again...";
    /** A question from the server: its header and answers. */
    public static String choiceHeader = "Question";
    public static String acceptLabel = "Yes";
    public static String acceptAltLabel = "OK";
    /** A task offer: close it, answer it, and the question before the answer goes out. */
    public static String requestAcceptLabel = "Later";
    public static String confirmLabel = "Answer";
    public static String requestPromptPrefix = "Send your answer to ";
    public static String promptConfirmLabel = "Yes";
    /** The party window. */
    public static String partyTitle = "Party";
    public static String noPartyText = "You are not in a party.";
    public static String levelPrefix = "Lv.";
    public static String areaPrefix = "Area ";
    public static String memberMenuLabel = "Member";
    public static String memberTargetLabel = "Target";
    public static String memberMessageLabel = "Message";
    public static String memberActionPrefix = "Kick";
    /** Ends the kick label ("Kick Bob out of party") and labels the leave button. */
    public static String partyActionLabel = "out of party";
    public static String partyMenuTitle = "Party menu";
    public static String partyOptionLabel = "Invites by members on/off";
    public static String partyInputLabel = "Party chat";
    public static String memberPromptPrefix = "Remove ";
    public static String partyPrompt = "Leave the party?";
    /** The settings boxes. */
    public static String settingsTitle = "Settings";
    /** Auto play: the two thresholds and the toggle (off, on). */
    public static String[] percentOptionNames = { "Heal below", "Energy at" };
    public static String[] toggleNames = { "Other units: hidden", "Other units: shown" };
    /** The touch controls; the last value of the first row hides them. */
    public static String[] optionNames = { "Controls", "Pad side", "Buttons" };
    public static String[][] optionValues = {
        { "Small", "Large", "Hidden" },
        { "Left", "Right" },
        { "Side by side", "Stacked" }
    };
    public static String switchTitle = "Sound";
    public static String[] switchNames = { "Sound", "Vibration" };
    public static String switchOffLabel = "Off";
    public static String switchOnLabel = "On";
    public static String outOfStockMessage = "You have none of these left.";
    public static String quickSlotsText = "Quick slots";
    /** The download box. */
    public static String progressTitle = "Download";
    public static String progressText = "Loading the game data...";
    public static String progressDoneMessage = "The game data is ready.";
    /** An item's detail box. */
    public static String detailLabel = "Details";
    public static String entryLevelLabel = "Level ";
    public static String durationLabel = "Lasts ";
    public static String[] valueNames = { "Attack", "Defence", "Speed" };

    // The character tab (CommandTab), the player card (ShopScreen) and the tab window (Sound).
    public static String BACK = "Back";
    public static String CONFIRM = "OK";
    public static String LEFT = "Choose";
    public static String RIGHT = "Equip";
    public static String INFO = "Info";
    public static String EQUIP = "Equip";
    public static String PREV = "Page 2";
    public static String NEXT = "Page 1";
    public static String LOADING = "Loading...";
    public static String NO_ITEMS = "No items for this slot.";
    public static String EMPTY_PAGE = "Nothing here yet.";
    public static String TEXT_CLOSE = "Close";
    public static String TEXT_CONFIRM = "Actions";
    public static String TEXT_MODE = "Change mode";
    public static String TEXT_POPUP = "Buy";
    public static String TEXT_PAGE_ONE = "Page 2";
    public static String TEXT_PAGE_TWO = "Page 1";
    public static String TEXT_MENU_ONE = "Send message";
    public static String TEXT_MENU_TWO = "View card";
    public static String TEXT_MENU_THREE = "Invite to party";
    public static String TEXT_MENU_FOUR = "Challenge";
    public static String TEXT_MENU_FIVE = "Follow";
    public static String TEXT_TITLE = "Player";
    public static String TEXT_NAME = "Name: ";
    // The rebuild tab's buttons (RebuildScreen): shuffle, rebuild (and pick), take, again, back.
    public static Bitmap iconOne = Bitmap.load("/interface/rebuild_shuffle.png");
    public static Bitmap iconTwo = Bitmap.load("/interface/rebuild_start.png");
    public static Bitmap iconThree = Bitmap.load("/interface/rebuild_take.png");
    public static Bitmap iconFour = Bitmap.load("/interface/rebuild_again.png");
    public static Bitmap iconBack = Bitmap.load("/interface/rebuild_back.png");
    public static Bitmap iconBackActive = Bitmap.load("/interface/rebuild_back_active.png");

    /**
     * Takes the world screen's labels in another language (the server's answer to
     * Network.setLanguage), in the order GameScreen.refreshLabels reads them; missing ones stay.
     */
    public static void setLabels(String[] t) {
        String[] old = {upgradeText, defaultLabel, sellText, rallyText, stopText, buildText, pauseText,
                helpText, skillText, attackText, cancelText, moveText, scoreText, levelText, chatText, goldText,
                lifeText, bonusText, shieldText, speedText, towerText, powerText, exitText};
        String[] n = new String[old.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = i < t.length ? t[i] : old[i];
        }
        upgradeText = n[0]; defaultLabel = n[1]; sellText = n[2]; rallyText = n[3]; stopText = n[4];
        buildText = n[5]; pauseText = n[6]; helpText = n[7]; skillText = n[8]; attackText = n[9];
        cancelText = n[10]; moveText = n[11]; scoreText = n[12]; levelText = n[13]; chatText = n[14];
        goldText = n[15]; lifeText = n[16]; bonusText = n[17]; shieldText = n[18]; speedText = n[19];
        towerText = n[20]; powerText = n[21]; exitText = n[22];
    }
    /** The intro story's pages, one paragraph each (the short story shows the first two). */
    public static String[] storyTexts = {
        "The old kingdom has fallen silent. Its knights are gone, and monsters roam the roads "
            + "that once led travellers safely from town to town.",
        "You wake in a quiet village at the edge of the wilds, with a worn sword and little "
            + "else. The villagers ask for help, and every path out of town holds danger.",
        "Talk to the people you meet, take on their tasks, and grow strong enough to bring the "
            + "light back to the land. Your journey starts now."};
    /** The story's skip button face, also the next-page mark of a typed page. */
    public static Bitmap buttonImage = Bitmap.load("/interface/story_next.png");
    /** Caption of a prompt's close box (the box shows its icon only). */
    public static String blankIcon = "Close";
    /** The message shown once a form's answers are sent. */
    public static String mainScreen = "Answers sent.";
    /** Starts a prompt's price line: the unit price, then the total for the typed amount. */
    public static String priceLabel = "Price:";
}
