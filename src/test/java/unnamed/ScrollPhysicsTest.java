package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.field;
import static unnamed.Play.frames;
import static unnamed.Play.receive;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ScrollPhysics as the program uses it: the touch scrolling of a long notice's box (PopupScreen's
 * ScrollBar), driven by the game loop's frames and the pointer.
 */
public class ScrollPhysicsTest {
    private ScrollBar scroll;
    private int x;
    private int y;

    @Before
    public void openALongNotice() throws IOException {
        Play.clear();
        Receiver.received.removeAllElements();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("The roads are closed tonight. ");
        }
        receive(new Packet(Receiver.NOTICE).writeString(text.toString()));
        scroll = (ScrollBar) field(Game.pendingScreen, "scrollArea");
        assertTrue("the text overflows its box", scroll.max > 100);
        x = scroll.x + scroll.width / 2;
        y = scroll.y + scroll.height / 2;
    }

    @After
    public void close() {
        Game.closePopups();
        Game.resetInput();
    }

    @Test
    public void aDragFollowsTheFingerAndAFlickRunsOnAndTheEndsPullBack() {
        // Pulled down past the top: the content stays at 0, the box stretches at half speed.
        Game.pointerDown(x, y);
        Game.runFrame();
        drag(10, 4);
        assertEquals("the target stays at the top", 0, scroll.value);
        assertEquals("10 px in full, then 3 x 10 px at half speed", -25, scroll.offset);
        Game.pointerUp(x, y + 40);
        frames(40);
        assertEquals("it eases back to the top", 0, scroll.offset);

        // Dragged up: the content follows the finger.
        Game.pointerDown(x, y);
        Game.runFrame();
        drag(-10, 3);
        assertEquals(30, scroll.value);
        assertEquals(30, scroll.offset);
        // Let go while moving: the flick carries on, slows down and stops.
        Game.pointerUp(x, y - 30);
        Game.runFrame();
        frames(1);
        assertEquals("10 px a frame at first", 40, scroll.value);
        frames(40);
        int stopped = scroll.value;
        assertTrue("it ran on a good way", stopped > 80);
        frames(5);
        assertEquals("and has stopped", stopped, scroll.value);
        assertEquals(stopped, scroll.offset);
    }

    /** Moves the held pointer by step pixels a frame for the given number of frames. */
    private void drag(int step, int count) {
        int at = Game.pointerY;
        for (int i = 1; i <= count; i++) {
            Game.pointerMoved(x, at + i * step);
            Game.runFrame();
        }
    }
}
