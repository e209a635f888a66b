/*
 * JUnit checks of start-up through the Harness: the state and menu index of the started canvas,
 * the defaults a fresh engine takes, and that hasSave, menuTab, gold and currentRod hold their
 * values across Harness.restart once the engine reaches state 4 or 11.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletStartsIntoMainMenu() throws Exception {
        Harness.canvas();
        assertEquals(7, Harness.started.state);
        assertEquals(0, Harness.started.menuIndex);
    }

    @Test
    public void newStoreTakesDefaults() throws Exception {
        GameEngine game = Harness.fresh();
        assertEquals(0, game.hasSave);
        assertEquals(0, game.menuTab);
        assertEquals(1, game.slotLevels[0]);
        assertEquals(0, game.slotLevels[1]);
        assertEquals(9, game.currentRod);
        assertEquals(1, game.revives);
        assertEquals(1, game.stats[0]);
    }

    @Test
    public void savedGameContinuesAfterRestart() throws Exception {
        GameEngine game = Harness.fresh();
        Harness.press(-5);
        game.gold = 4321;
        // Frames are stepped one at a time until state 4 or 11, capped at 200, so a stalled engine
        // fails the assertion below instead of looping forever.
        for (int i = 0; i < 200 && game.state != 4 && game.state != 11; i++) {
            Harness.frames(1);
        }
        assertTrue(game.state == 4 || game.state == 11);

        GameEngine restarted = Harness.restart();
        assertEquals(1, restarted.hasSave);
        assertEquals(1, restarted.menuTab);
        assertEquals(4321, restarted.gold);
        assertEquals(9, restarted.currentRod);
    }
}
