package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.field;
import static unnamed.Play.frames;
import static unnamed.Play.press;
import static unnamed.Play.receive;
import static unnamed.Play.runUntil;
import static unnamed.Play.text;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * PopupScreen's boxes, each opened where the program opens it (a server
 * packet, a game-screen menu row, a lost connection, an item's special view) and driven by the
 * game loop's frames and keys.
 */
public class PopupScreenTest {
    @Before
    public void setUp() {
        Play.clear();
        Receiver.received.removeAllElements();
        Hero.activeWindow = null;
        GameScreen.playerUnit.name = "bob";
    }

    @After
    public void tearDown() {
        Game.closePopups();
        Game.menu.close();
        Hero.activeWindow = null;
        LoginState.loggedIn = false;
        Idle.armed = false;
    }

    @Test
    public void aNoticeFromTheServerShowsAMessageThatOkCloses() throws IOException {
        receive(new Packet(Receiver.NOTICE).writeString("The bridge is open."));
        PopupScreen box = (PopupScreen) Game.pendingScreen;
        assertEquals("The bridge is open.", text(box));

        press(Canvas.KEY_NUM5);
        assertNull("OK closes the message", Game.pendingScreen);
    }

    /** A box given no buttons, or a hint given no button, shows its text and takes keys and taps. */
    @Test
    public void boxesWithoutButtonsShowAndTakeInput() {
        Game.openScreen("Nothing to choose.", (PopupMenu) null);
        Play.paint();
        press(Canvas.KEY_NUM5);
        PopupScreen hint = new PopupScreen();
        hint.showLabel("Look here.", null, 10, 10, 3, 90);
        Game.pendingScreen = hint;
        Play.paint();
        Play.tap(20, 20);
        assertEquals("Look here.", text(hint));
    }

    @Test
    public void aLongNoticeScrolls() throws IOException {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("The roads are closed tonight. ");
        }
        receive(new Packet(Receiver.NOTICE).writeString(text.toString()));
        assertEquals("long-text box", 6, Game.pendingScreen.state);
        ScrollBar scroll = (ScrollBar) field(Game.pendingScreen, "scrollArea");
        assertTrue("it overflows the screen", scroll.max > 0);

        press(Canvas.KEY_NUM8);
        assertEquals(Game.lineHeight, scroll.value);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        assertEquals("not above the top", 0, scroll.value);
        press(Canvas.KEY_NUM5);
        assertNull("OK closes it", Game.pendingScreen);
    }

    @Test
    public void aLinkNoticeOffersItsLink() throws IOException {
        receive(new Packet(Receiver.LINK).writeString("Read the guide?").writeString("http://127.0.0.1/guide"));
        PopupScreen box = (PopupScreen) Game.pendingScreen;
        assertEquals("Read the guide?", text(box));
        assertEquals("http://127.0.0.1/guide", field(box, "link"));
        PopupMenu buttons = (PopupMenu) field(box, "buttons");
        assertEquals(Assets.linkLabel, ((Button) buttons.get(0)).text);

        // Cancel (the second button) closes it without opening the link.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        assertNull(Game.pendingScreen);
    }

    @Test
    public void turningAutoModeOnAsksHowTheControlsShow() {
        Hero.autoMode = false;
        GameScreen.getInstance().onButtonAction(19, 0);
        assertTrue(Hero.autoMode);
        assertEquals("options box", 7, Game.pendingScreen.state);

        // Controls: Small -> Large; pad side (row 2): Left -> Right.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM6);
        press(Play.SOFT_LEFT);
        assertNull("Ok closes the box", Game.pendingScreen);
        assertEquals(1, Layout.current.kind);
        assertEquals(1, Layout.current.layer);
        assertEquals(0, Layout.current.variant);
        Layout.current = new CellCode((byte) 0, (byte) 0, (byte) 0);
        Hero.autoMode = false;
    }

    @Test
    public void joiningAPartyShowsItsWindowAndAMemberMenu() throws IOException {
        receive(new Packet(Receiver.PARTY).writeByte(2).writeString("bob")
                .writeString("bob").writeShort(3).writeInt(40).writeInt(50).writeByte(0).writeByte(0).writeShort(48).writeShort(48)
                .writeString("ann").writeShort(5).writeInt(10).writeInt(60).writeByte(1).writeByte(2).writeShort(96).writeShort(24));
        assertTrue(Game.pendingScreen instanceof PopupScreen);
        assertEquals("party window", 2, Game.pendingScreen.state);

        // Down to ann's row, right to the member button, fire: the member menu opens.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        assertTrue("member menu", Game.menu.visible);
        PopupMenu rows = (PopupMenu) field(Game.menu, "items");
        assertEquals(Assets.memberTargetLabel, ((Button) rows.get(0)).text);
        assertEquals(Assets.memberMessageLabel, ((Button) rows.get(1)).text);
        assertEquals("the owner may kick", 3, rows.size());

        // A later update of the party does not open a second window; the open one follows it.
        Game.menu.close();
        Widget window = Game.pendingScreen;
        receive(new Packet(Receiver.PARTY).writeByte(0));
        assertSame(window, Game.pendingScreen);
        assertNull(Hero.activeWindow);
    }

    @Test
    public void turningAutoSkillOnAsksItsPercentSettings() {
        Hero.autoSkill = -1;
        Hero.autoSkillOn = false;
        PopupScreen.percents[0] = 50;
        // The hero's first update has filled his skill bars, as in play.
        GameScreen.playerUnit.update();
        GameScreen.getInstance().onButtonAction(16, 0);
        assertEquals("percent settings", 4, Game.pendingScreen.state);

        press(Canvas.KEY_NUM6);
        assertEquals(60, PopupScreen.percents[0]);
        press(Play.SOFT_LEFT);
        assertTrue(Hero.autoSkillOn);
        assertNull("Ok closes the box", Game.pendingScreen);
    }

    @Test
    public void aLostConnectionWaitsThenOffersReloginAndExit() {
        // In the world (a screen other than the main menu), logged in.
        Game.navigate(Config.menuScreen);
        Game.currentScreen = new BaseScreen();
        LoginState.loggedIn = true;
        Network network = Network.getInstance();
        network.running = true;
        network.connectionLost();
        PopupScreen wait = (PopupScreen) Game.pendingScreen;
        assertEquals(Assets.disconnectedMessage, text(wait));

        frames(1200);
        assertSame("still waiting", wait, Game.pendingScreen);
        Game.runFrame();
        PopupScreen offer = (PopupScreen) Game.pendingScreen;
        assertTrue(offer != wait);
        assertEquals(Assets.disconnectedMessage, text(offer));
        assertTrue("the idle relogin is armed", Idle.armed);

        // Exit (the second button) disarms it and closes.
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM5);
        assertFalse(Idle.armed);
        assertNull(Game.pendingScreen);
        assertSame("back at the main menu", Game.mainScreen, Game.currentScreen);
    }

    @Test
    public void reloginAfterALostConnectionUsesTheStoredLogin() throws IOException {
        Game.navigate(Config.menuScreen);
        // The server that goes away is one of its own; the shared one comes up in its place.
        int back = Play.server();
        StandInServer first = StandInServer.start();
        try {
            String name = "relog" + first.port;
            Play.logIn(name);
            // The new player ends the guide (its pause-menu row); then the server goes away: the
            // game waits, then offers to log in again.
            GameScreen.getInstance().onButtonAction(17, 0);
            Game.closePopups();
            first.stop();
            assertTrue(runUntil(() -> Game.pendingScreen != null && Assets.disconnectedMessage.equals(text(Game.pendingScreen))));
            System.setProperty("server.port", String.valueOf(back));
            frames(1201);
            assertEquals(Assets.disconnectedMessage, text(Game.pendingScreen));
            Credentials.user.set("");
            press(Canvas.KEY_NUM5);
            assertTrue(runUntil(() -> LoginState.loggedIn && Game.pendingScreen == null));
            assertEquals("logged in again under the stored name", name, GameScreen.playerUnit.name);
            assertFalse(Idle.armed);
        } finally {
            Network.getInstance().disconnect();
            first.stop();
        }
    }

    @Test
    public void anItemsSpecialViewOpensItsDetailPage() {
        Tooltip item = new Tooltip();
        item.name = "Old ring";
        item.description = new String[] {"A ring."};
        Game.openSpecial(item, (byte) 1);
        assertEquals("entry view", 14, Game.pendingScreen.state);
        assertSame(item, PopupScreen.entry);

        Game.tabWindow = null;
        press(Canvas.KEY_NUM5);
        assertTrue("Detail opens the tab window on the entry", Game.tabWindow != null);
    }
}
