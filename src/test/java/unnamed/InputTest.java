/*
 * Checks InputHandler's static input state directly, without the game. A key or touch event is
 * only seen after tick; a press lasts one tick, while a hold lasts until release and the next
 * tick. Events arriving while input is disabled are dropped. A tap hits a rect within a small
 * margin and counts once. A drag turns into direction bits rather than a tap. reset enables input,
 * clears it and ticks twice so nothing carries over between tests.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class InputTest {

    @Before
    public void reset() {
        InputHandler.enabled = true;
        InputHandler.clearInput();
        InputHandler.tick();
        InputHandler.tick();
    }

    @Test
    public void pressIsSeenForExactlyOneFrame() {
        InputHandler.keyDown('5');
        // Key '5' shows up as bit 32, but only after tick.
        assertFalse(InputHandler.pressKey(32));
        InputHandler.tick();
        assertTrue(InputHandler.pressKey(32));
        assertTrue(InputHandler.isKeyHeld(32));
        InputHandler.tick();
        assertFalse(InputHandler.pressKey(32));
        assertTrue(InputHandler.isKeyHeld(32));
        InputHandler.releaseKey('5');
        InputHandler.tick();
        assertFalse(InputHandler.isKeyHeld(32));
    }

    @Test
    public void disabledInputClearsPressesAndSnapshot() {
        InputHandler.keyDown(-5);
        InputHandler.tick();
        // Once clearPrevKeys runs, the press that was just ticked is no longer reported.
        InputHandler.clearPrevKeys();
        assertFalse(InputHandler.pressKey(262144));
        InputHandler.enabled = false;
        InputHandler.keyDown(-5);
        InputHandler.enabled = true;
        InputHandler.tick();
        assertFalse(InputHandler.pressKey(262144));
    }

    @Test
    public void tapCountsInsideRectWithMarginOnlyOnce() {
        // The rect is {x, y, width, height}. (144, 124) lies 4 pixels past the right and bottom
        // edges and still counts, and only for one tick. (150, 110) lies 10 pixels past the right
        // edge and completes a gesture that misses.
        int[] rect = { 100, 100, 40, 20 };
        InputHandler.touchDown(144, 124);
        InputHandler.touchUp(144, 124);
        InputHandler.tick();
        assertTrue(InputHandler.isTouchInRect(rect));
        InputHandler.tick();
        assertFalse(InputHandler.isTouchInRect(rect));

        InputHandler.touchDown(150, 110);
        InputHandler.touchUp(150, 110);
        InputHandler.tick();
        assertTrue(InputHandler.isGestureDone());
        assertFalse(InputHandler.isTouchInRect(rect));
    }

    @Test
    public void dragPressesDirectionKeysAndIsNoTap() {
        InputHandler.touchDown(100, 100);
        // A 30-pixel drag to the right sets bits 32768 and 64 but not 16384. After release it is
        // neither a finished gesture nor a held key.
        InputHandler.touchDrag(130, 102);
        InputHandler.tick();
        assertTrue(InputHandler.pressKey(32768));
        assertTrue(InputHandler.pressKey(64));
        assertFalse(InputHandler.pressKey(16384));
        InputHandler.touchUp(130, 102);
        InputHandler.tick();
        assertFalse(InputHandler.isGestureDone());
        assertFalse(InputHandler.isKeyHeld(32768));
    }
}
