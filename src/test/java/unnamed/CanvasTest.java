/*
 * Works through the canvas's menu screens with key presses and taps, using Harness: the new-game
 * overwrite prompt, continue, help and about, quit, the in-stage menu, the stage list's refusals,
 * rod choice and the rod shop, the item shop, achievements and the collection, and pausing while
 * hidden. menu puts a new engine with an empty save on an entry of main-menu tab 1. list sets
 * stage 0 as cleared so continue opens its sub-menu list, then moves down it. Assertions read
 * engine and canvas fields, and the text checks compare the game's own strings. The canvas is
 * shared by all tests, so a test that changes canvas flags resets them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CanvasTest {

    /**
     * Key codes of the left and right soft keys, as passed to Harness.press.
     */
    private static final int LSK = -6, RSK = -7;

    /** The main menu with a save, on the given entry of tab 1 {new, continue, help, about, link, quit}. */
    private static GameEngine menu(int index) throws Exception {
        GameEngine game = Harness.fresh();
        // The tab and entry are set directly instead of being reached with keys.
        game.menuTab = 1;
        game.menuIndex = (byte) index;
        return game;
    }

    /** The sub-menu list opened by "continue", moved to the given position {9, 10, 5, 6, 7, 8}. */
    private static GameEngine list(int pos) throws Exception {
        GameEngine game = menu(1);
        // With slotLevels[0] at 2, continue opens the list (state 14) instead of going straight to
        // stage 0.
        game.slotLevels[0] = 2;
        Harness.press('5');
        Harness.runUntil(14, 50);
        // Each '6' press moves down one entry, and the assertion checks the list reached pos.
        for (int i = 0; i < pos; i++) {
            Harness.press('6');
        }
        assertEquals(pos, game.listPos);
        return game;
    }

    @Test
    public void newGameAsksBeforeOverwritingTheSave() throws Exception {
        GameEngine game = menu(0);
        // Popup 1 asks first. Cancel closes it and leaves the menu in state 7, while the left soft
        // key confirms and moves to state 3, the same state Harness.stage loads a stage from.
        Harness.press('5');
        assertEquals(1, Harness.canvas.popup);
        Harness.tap(Harness.canvas.cancelButtonRect);
        assertEquals(0, Harness.canvas.popup);
        assertEquals(7, game.state);
        Harness.press('5');
        Harness.press(LSK);
        assertEquals(0, Harness.canvas.popup);
        assertEquals(1, game.nextAction);
        assertEquals(3, game.state);
    }

    @Test
    public void continueGoesToStageZeroUntilItIsCleared() throws Exception {
        GameEngine game = menu(1);
        // On a save where stage 0 is not cleared, continue picks stage 0 and starts it at once.
        Harness.press('5');
        assertEquals(1, game.nextAction);
        assertEquals(0, game.selectedIndex);

        game = list(0);
        assertEquals(9, game.currentChoices[0]);
        assertTrue(game.cursorOnList);
        assertTrue(Harness.canvas.stageText.startsWith("Bãi Cát Vàng. Chuyên gia|"));
    }

    @Test
    public void helpPagesWrapAndAboutGoesBack() throws Exception {
        GameEngine game = menu(2);
        Harness.press('5');
        // In help (state 9), '6' goes to page 1. Pressing '4' twice from there goes 1, 0, then
        // wraps to the last page.
        Harness.runUntil(9, 20);
        Harness.press('6');
        assertEquals(1, Harness.canvas.helpPage);
        Harness.press('4');
        Harness.press('4');
        assertEquals(Harness.canvas.helpPages.length - 1, Harness.canvas.helpPage);
        // Leaving help returns to the menu and resets helpPage to 0 for the next visit.
        Harness.press(RSK);
        assertEquals(7, game.state);
        assertEquals(0, Harness.canvas.helpPage);

        game.menuIndex = 3;
        // With entry 3 selected, this tap must bring the engine to state 10 within 20 frames.
        Harness.tap(45 + 75, 300);
        Harness.runUntil(10, 20);
        Harness.tap(Harness.canvas.backButtonRect);
        assertEquals(7, game.state);
    }

    @Test
    public void quitAsksThenStopsTheLoop() throws Exception {
        GameEngine game = menu(5);
        Harness.press('5');
        // Quit asks with popup 3. The right soft key cancels, and the OK button sets quit.
        assertEquals(3, Harness.canvas.popup);
        Harness.press(RSK);
        assertEquals(0, Harness.canvas.popup);
        assertFalse(Harness.canvas.quit);
        Harness.press('5');
        Harness.tap(Harness.canvas.okButtonRect);
        assertTrue(Harness.canvas.quit);
        // quit is cleared because the canvas, and with it this flag, is shared with the tests that
        // follow.
        Harness.canvas.quit = false;
        assertEquals(7, game.state);
    }

    @Test
    public void inStageMenuOpensAtItsEndsAndResumes() throws Exception {
        GameEngine game = Harness.fresh();
        // All tutorials and events are marked done so no dialog takes the input once the stage
        // starts.
        for (int i = 0; i < game.tutorialDone.length; i++) {
            game.tutorialDone[i] = 1;
        }
        for (int i = 0; i < game.eventDone.length; i++) {
            game.eventDone[i] = 1;
        }
        game.nextAction = 1;
        game.setState((byte) 3);
        Harness.runUntil(11, 300);
        // The right soft key opens the in-stage menu on choice 8, with the cursor off the list.
        // Two more presses return to the stage (state 11).
        Harness.press(RSK);
        Harness.runUntil(14, 20);
        assertEquals(8, game.currentChoices[game.listPos]);
        assertFalse(game.cursorOnList);
        Harness.press(RSK);
        Harness.press(RSK);
        assertEquals(11, game.state);

        // The on-screen button opens the same menu on choice 3 instead.
        Harness.tap(Harness.canvas.buttonRects[2]);
        Harness.runUntil(14, 20);
        assertEquals(3, game.currentChoices[game.listPos]);
        for (int i = 0; i < 3; i++) {
            Harness.press('6');
        }
        // The presses that follow must reach state 8. From there, the right soft key goes back to
        // the menu, and '2' then '5' resume the stage.
        Harness.press('5');
        Harness.press('8');
        Harness.press('5');
        assertEquals(8, game.state);
        Harness.press(RSK);
        assertEquals(14, game.state);
        Harness.press('2');
        Harness.press('5');
        assertEquals(11, game.state);
    }

    @Test
    public void stageListRefusesLockedTierAndLowLevel() throws Exception {
        GameEngine game = list(0);
        // Two selects reach the tier screen (state 12) with tierIndex 1. Choosing the next tier
        // raises popup 1, which closes by itself within 21 frames.
        Harness.press('5');
        Harness.press('5');
        assertEquals(12, game.state);
        assertEquals(1, game.tierIndex);
        Harness.press('6');
        Harness.press('5');
        assertEquals(1, Harness.canvas.difficultyPopup);
        Harness.frames(21);
        assertEquals(0, Harness.canvas.difficultyPopup);
        Harness.press(RSK);
        assertEquals(14, game.state);

        // Stage 8 is opened, and the grid cursor is placed on page 1, row 0, column 0, which
        // selects stage 8.
        game.slotLevels[8] = 1;
        Harness.canvas.page = 1;
        Harness.canvas.row = 0;
        Harness.canvas.column = 0;
        Harness.press('5');
        assertEquals(8, game.selectedIndex);
        Harness.press('5');
        // Popup 2 refuses the stage. Once stats[0] (the level) is raised to 10, the same press
        // starts loading it.
        assertEquals(2, Harness.canvas.difficultyPopup);
        Harness.frames(21);
        game.stats[0] = 10;
        Harness.press('5');
        assertEquals(3, game.state);
        assertEquals(1, game.nextAction);
    }

    @Test
    public void rodChoiceEquipsAndShopGivesEachOutcome() throws Exception {
        GameEngine game = list(1);
        // Rod 2 is owned before the rod choice opens, which starts with the cursor on 9.
        game.ownedFlags[2] = 1;
        Harness.press('5');
        Harness.press('5');
        assertEquals(1, game.popupStep);
        assertEquals(9, game.cursor);
        // Seven presses of '4' bring rodCursor to 0, and the select button then equips rod 2.
        for (int i = 0; i < 7; i++) {
            Harness.press('4');
        }
        assertEquals(0, Harness.canvas.rodCursor);
        Harness.tap(Harness.canvas.rodSelectRect);
        assertEquals(2, game.currentRod);

        Harness.press(RSK);
        Harness.press('4');
        Harness.press('0');
        assertEquals(13, game.state);
        game.shopUnlocked[0] = game.shopUnlocked[1] = 1;
        // Each row holds {shopCursor, gold, expected shopStep}. Every case passes the confirmation
        // step 1 and then shows its own outcome step, which clears after 21 frames.
        int[][] cases = { { 0, 0, 4 }, { 1, 0, 3 }, { 1, 5000, 5 }, { 0, 3500, 2 } };
        for (int i = 0; i < cases.length; i++) {
            game.shopCursor = (byte) cases[i][0];
            game.gold = cases[i][1];
            // Only the last case leaves rod 2 unowned.
            game.ownedFlags[2] = (byte) (i == 3 ? 0 : 1);
            Harness.press('5');
            assertEquals(1, game.shopStep);
            Harness.press('5');
            assertEquals(cases[i][2], game.shopStep);
            Harness.frames(21);
            assertEquals(0, game.shopStep);
        }
        assertEquals(3, game.currentRod);
        assertEquals(1, game.ownedFlags[2]);
        // Gold is reset for each case, so only the last one's spend shows: 3500 drops to 500, and
        // the rod ends as rod 3 with rod 2 owned.
        assertEquals(500, game.gold);
    }

    @Test
    public void itemShopShowsEachScreen() throws Exception {
        GameEngine game = list(5);
        Harness.press('5');
        // Selecting the first item shows its description, and confirming reaches step 4 with at
        // least one unit given.
        assertEquals(Harness.canvas.describeShopItem((byte) 0), Harness.canvas.itemText);
        Harness.press('5');
        assertEquals(4, game.popupStep);
        assertTrue(Harness.canvas.rewardAmount >= 1);
        Harness.frames(21);
        // With chargeTicks at the full charge duration, the next select reaches step 5 and sets
        // gold to 60.
        game.chargeTicks = game.getChargeDuration();
        Harness.press('5');
        assertEquals(5, game.popupStep);
        assertEquals(60, game.gold);
        Harness.frames(21);

        Harness.press('6');
        Harness.press('5');
        assertEquals(1, game.popupStep);
        Harness.frames(21);

        // One earlier purchase of item 0 and an opened stage 1 lead to the confirmation step 6.
        // Confirming then reaches step 7 with the message that gold is short.
        game.buyCounts[0] = 1;
        game.slotLevels[1] = 2;
        Harness.press('4');
        Harness.press('8');
        Harness.press('5');
        assertEquals(6, game.popupStep);
        assertTrue(Harness.canvas.messageText.endsWith("|Xác nhận mua?"));
        Harness.press('5');
        assertEquals(7, game.popupStep);
        assertEquals("Vàng không đủ!", Harness.canvas.messageText);
        Harness.frames(21);

        Harness.press('8');
        Harness.press('8');
        Harness.press('5');
        // The summary entry shows 0 gold spent, and the right soft key closes the popup (step 0).
        assertTrue(Harness.canvas.messageText.indexOf("Đã tiêu: 0 đồng") > 0);
        Harness.press(RSK);
        assertEquals(0, game.popupStep);
    }

    @Test
    public void achievementsAndCollectionListPageByPage() throws Exception {
        GameEngine game = list(2);
        Harness.press('5');
        // Four presses of '6' page the achievement list from page 0 to page 1.
        assertTrue(Harness.canvas.achievementText.startsWith("Câu 20 con cá"));
        for (int i = 0; i < 4; i++) {
            Harness.press('6');
        }
        assertEquals(1, Harness.canvas.page);
        Harness.press(RSK);

        Harness.press('6');
        Harness.press('6');
        // With only entry 0 collected, the marker string is missing from its text and appears for
        // the next entry.
        game.collected[0] = 1;
        Harness.press('5');
        assertFalse(game.cursorOnList);
        assertTrue(Harness.canvas.collectionText.indexOf("Chưa có") < 0);
        Harness.press('6');
        assertTrue(Harness.canvas.collectionText.indexOf("Chưa có") > 0);
    }

    @Test
    public void hiddenScreenPausesUntilResumed() throws Exception {
        GameEngine game = menu(0);
        // hideNotify pauses the canvas. The key and tap that follow change neither frameCounter
        // nor the popup.
        Harness.canvas.hideNotify();
        int frame = game.frameCounter;
        Harness.press('5');
        Harness.tap(Harness.canvas.okButtonRect);
        assertTrue(Harness.canvas.paused);
        assertEquals(frame, game.frameCounter);
        assertEquals(0, Harness.canvas.popup);
        // A tap at this point resumes the canvas. After hiding it again, the right soft key
        // resumes it as well.
        Harness.tap(235 - Harness.canvas.width, 314 - Harness.canvas.height / 2);
        assertFalse(Harness.canvas.paused);
        Harness.canvas.hideNotify();
        Harness.press(RSK);
        assertFalse(Harness.canvas.paused);
    }
}
