/*
 * JUnit checks of story events: stage events open dialogues, eventDone flags record each event and
 * hold them to their order, scripts wait for input and hand the stage back, and buyCounts[0] picks
 * where a cutscene ends. The engine is driven only by key presses and frame steps, polling the
 * static Harness.canvas flags under iteration caps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

    /**
     * Fails if no dialogue opens within 300 frames.
     */
    private static void waitForDialog() {
        for (int i = 0; i < 300 && !Harness.canvas.dialogActive; i++) {
            Harness.frames(1);
        }
        assertTrue(Harness.canvas.dialogActive);
    }

    /** Pages through the story: dialogues by key, purchase offers cancelled. */
    private static void playUntil(GameEngine game, int state, boolean running) {
        // Stops when both the state and the script-running flag match, within 5000 steps, each
        // doing one thing: key -7 in state 17 once no redraw is pending, key -5 while a dialogue
        // is open, otherwise one frame.
        for (int i = 0; i < 5000 && (game.state != state || game.scripts.running != running); i++) {
            if (game.state == 17 && !Harness.canvas.needsRedraw) {
                Harness.press(-7);
            } else if (Harness.canvas.dialogActive) {
                Harness.press(-5);
            } else {
                Harness.frames(1);
            }
        }
        assertEquals(state, game.state);
    }

    @Test
    public void stageEventOpensItsDialogueAndClosesOnInput() throws Exception {
        GameEngine game = Harness.stage(0, 0);
        waitForDialog();
        assertEquals(1, game.eventDone[0]);
        for (int i = 0; i < 10 && Harness.canvas.dialogActive; i++) {
            Harness.press(-5);
        }
        assertFalse(Harness.canvas.dialogActive);
        assertEquals(11, game.state);
        assertEquals(0, game.eventDone[1]);
    }

    @Test
    public void eventsRunStrictlyInOrder() throws Exception {
        GameEngine game = Harness.fresh();
        // Cleared first so that dialogActive below reflects only event 2.
        Harness.canvas.clearDialog();
        game.selectedIndex = 1;
        // Stage 0's dialogue, then the cutscene, come before anything of stage 1.
        assertFalse(game.triggerEvent((byte) 2));
        game.eventDone[0] = 1;
        assertFalse(game.triggerEvent((byte) 2));
        game.eventDone[1] = 1;
        // With eventDone[0] and [1] set, event 4 is still refused while event 2 fires and sets
        // only its own flag.
        assertFalse(game.triggerEvent((byte) 4));
        assertTrue(game.triggerEvent((byte) 2));
        assertEquals(1, game.eventDone[2]);
        assertEquals(0, game.eventDone[5]);
        assertTrue(Harness.canvas.dialogActive);
        // Harness.canvas is static, so the dialogue is cleared to keep it out of later tests.
        Harness.canvas.clearDialog();
    }

    @Test
    public void scriptedSkillEndsInItsDialogue() throws Exception {
        GameEngine game = Harness.stage(1, 3);
        waitForDialog();
        assertEquals(1, game.eventDone[3]);
        assertEquals(1, game.skillType);
        assertEquals(0, game.subState);
        Harness.canvas.clearDialog();
    }

    @Test
    public void stageScriptWaitsForInputRunsToItsEndAndHandsTheStageBack() throws Exception {
        GameEngine game = Harness.stage(1, 5);
        // With buyCounts[0] at 1, subState 4 and subPhase 0, a single frame moves subState to 7,
        // keeping 4 in prevSubState, and starts the script.
        game.buyCounts[0] = 1;
        game.subState = 4;
        game.subPhase = 0;
        Harness.frames(1);
        assertEquals(7, game.subState);
        assertEquals(4, game.prevSubState);
        assertTrue(game.scripts.running);

        waitForDialog();
        // Twenty idle frames show that the dialogue and script wait for input instead of timing
        // out.
        Harness.frames(20);
        assertTrue(Harness.canvas.dialogActive);
        assertTrue(game.scripts.running);

        // Once state 3 is reached with the script stopped, eventDone[5] is set, subState is back
        // at 4, and the stage then reaches state 14.
        playUntil(game, 3, false);
        assertEquals(1, game.eventDone[5]);
        assertEquals(4, game.subState);
        Harness.runUntil(14, 300);
    }

    /**
     * Starts Harness.stage(0, 1) with buyCounts[0] as given and subState 4 at phase 1 from tick
     * zero, then returns in state 16 with a dialogue still open after 20 frames.
     */
    private static GameEngine cutscene(boolean bought) throws Exception {
        GameEngine game = Harness.stage(0, 1);
        game.buyCounts[0] = (byte) (bought ? 1 : 0);
        game.subState = 4;
        game.subPhase = 1;
        game.phaseTicks = 0;
        Harness.runUntil(16, 300);
        assertEquals(1, game.eventDone[1]);

        waitForDialog();
        Harness.frames(20);
        assertTrue(Harness.canvas.dialogActive);
        assertEquals(16, game.state);
        return game;
    }

    @Test
    public void roleCutsceneEndsInTheStageListWhenNotBought() throws Exception {
        GameEngine game = cutscene(false);
        // The scripted skill plays with the hero hidden; the hero is back once it ends.
        for (int i = 0; i < 3000 && game.subState != 1; i++) {
            Harness.press(-5);
        }
        assertTrue(Harness.canvas.hidePlayer);
        playUntil(game, 14, false);
        assertFalse(Harness.canvas.hidePlayer);
        // Not bought: eventDone[2] stays 0 and slotLevels rise from their defaults of 1 and 0 to 2
        // and 1.
        assertEquals(0, game.subState);
        assertEquals(1, game.eventDone[0]);
        assertEquals(0, game.eventDone[2]);
        assertEquals(2, game.slotLevels[0]);
        assertEquals(1, game.slotLevels[1]);
    }

    @Test
    public void roleCutsceneGoesOnToStageOneWhenBought() throws Exception {
        GameEngine game = cutscene(true);
        // Bought: the story goes on to selectedIndex 1 at tierIndex 0 in state 11.
        playUntil(game, 11, false);
        assertEquals(1, game.selectedIndex);
        assertEquals(0, game.tierIndex);
    }
}
