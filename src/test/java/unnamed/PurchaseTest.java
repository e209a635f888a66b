/*
 * Runs the SMS purchase flow against the emulator: pay installs Paid as MicroEmulator's SMS test
 * connection, and Paid records the address and text of each message sent. A test that installs
 * nothing gets a failed send. open starts a purchase and waits for the purchase screen (state 17).
 * send presses select, plus a confirm when buyStep is still 0 at the offer, and then polls while
 * buyStep is 2, waiting for the answer from the sending thread. The tests cover a failed purchase,
 * mode 0 needing two messages with progress kept across a restart, mode 1 sending one message, and
 * a revive bought or declined inside a stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.ClosedConnection;

public class PurchaseTest {

    /** The operator answering paid: logs "address|text" for every message sent. */
    static final class Paid implements ClosedConnection, MessageConnection, TextMessage {
        final StringBuffer log = new StringBuffer();
        String address;
        String text;

        /**
         * open, newMessage and send all use this one object, so the text set on the message is the
         * text logged by send.
         */
        public Connection open(String name) {
            address = name;
            return this;
        }

        public Message newMessage(String type) {
            return this;
        }

        public void setPayloadText(String data) {
            text = data;
        }

        public void send(Message msg) {
            log.append(address).append('|').append(text).append('\n');
        }

        /**
         * close does nothing, so the same Paid keeps logging across later purchases.
         */
        public void close() {
        }
    }

    @After
    public void unpaid() {
        // The hook is cleared after each test so the next one starts with no paid connection.
        org.microemu.cldc.sms.Connection.testConnection = null;
    }

    private static Paid pay() {
        Paid paid = new Paid();
        org.microemu.cldc.sms.Connection.testConnection = paid;
        return paid;
    }

    private static void open(GameEngine game, int item, int fromState) {
        game.startPurchase((byte) item, (byte) fromState, (byte) fromState);
        Harness.runUntil(17, 100);
    }

    /** Select (from the offer: confirm, then select), then waits for the SMS thread's answer. */
    private static void send(GameEngine game) throws Exception {
        if (game.buyStep == 0) {
            Harness.press(-6);
        }
        Harness.press(-6);
        // Each poll sleeps 10 ms because the result comes from another thread; after 200 polls it
        // stops, and the assertions then fail.
        for (int i = 0; i < 200 && game.buyStep == 2; i++) {
            Thread.sleep(10);
            Harness.frames(1);
        }
    }

    @Test
    public void unpaidPurchaseFailsAndGrantsNothing() throws Exception {
        GameEngine game = Harness.fresh();
        open(game, 1, 7);
        send(game);
        // buyStep 4 is the failure: nothing is granted, and a restart shows nothing was saved
        // either.
        assertEquals(4, game.buyStep);
        assertEquals(0, game.buyCounts[1]);
        assertEquals(0, game.gold);
        Harness.press(-7);
        Harness.press(-7);
        assertEquals(7, game.state);
        assertEquals(0, Harness.restart().buyCounts[1]);
    }

    @Test
    public void modeZeroNeedsTwoMessagesAndResumesAfterRestart() throws Exception {
        GameEngine game = Harness.fresh();
        assertEquals(0, game.request.mode);
        Paid paid = pay();
        open(game, 0, 7);
        // Mode 0 needs two messages. After the first, buyStep is 3 with progress 1 and the item
        // not yet given.
        assertEquals(2, game.buyRequired);
        send(game);
        assertEquals(3, game.buyStep);
        assertEquals(1, game.buyProgress);
        assertEquals(0, game.buyCounts[0]);

        // The progress of 1 survives a restart, and the second message grants the item.
        game = Harness.restart();
        open(game, 0, 7);
        assertEquals(1, game.buyProgress);
        send(game);
        assertEquals(1, game.buyCounts[0]);
        Harness.press(-7);
        assertEquals(7, game.state);
        String sms = "sms://00002|GAME 231 105 Z600 0 0 0 1 0 01 01 Z600\n";
        // Both messages carry the same address and text, so the log holds that line twice.
        assertEquals(sms + sms, paid.log.toString());
        assertEquals(1, Harness.restart().buyCounts[0]);
    }

    @Test
    public void modeOneSendsTheStoredRequestOnce() throws Exception {
        GameEngine game = Harness.fresh();
        // In mode 1 a single message completes the purchase, granting 50000 gold, which is still
        // there after a restart.
        game.request.mode = 1;
        Paid paid = pay();
        open(game, 1, 7);
        assertEquals(1, game.buyRequired);
        send(game);
        assertEquals("sms://00003|GAME 231 3\n", paid.log.toString());
        assertEquals(1, game.buyCounts[1]);
        assertEquals(50000, game.gold);
        assertEquals(50000, Harness.restart().gold);
    }

    private static GameEngine outOfStamina(GameEngine game) {
        // Dialogs are dismissed with -5, up to 50 presses, before the prompt is forced.
        for (int i = 0; i < 50 && Harness.canvas.dialogActive; i++) {
            Harness.press(-5);
        }
        // Setting revives to 0 and subState to 6 by hand brings up the out-of-stamina prompt. The
        // left soft key then opens the purchase for item 4.
        game.revives = 0;
        game.savedSubState = 0;
        game.subState = 6;
        Harness.press(-6);
        Harness.runUntil(17, 100);
        assertEquals(4, game.buyItem);
        return game;
    }

    @Test
    public void reviveBoughtInStageRevivesAndCancelledFailsTheStage() throws Exception {
        GameEngine game = Harness.fresh();
        Harness.press(-5);
        // Waits up to 400 frames for the stage to be running (state 11, subState 0, stage not
        // over).
        for (int i = 0; i < 400 && (game.state != 11 || game.subState != 0 || game.stageOver); i++) {
            Harness.frames(1);
        }
        assertEquals(11, game.state);
        // Tutorials are another test's subject; they would hold the input here.
        java.util.Arrays.fill(game.tutorialDone, (byte) 1);
        game.tutorialActive = false;
        game.buyCounts[0] = 1;
        pay();
        outOfStamina(game);
        send(game);
        Harness.press(-7);
        assertEquals(11, game.state);
        assertEquals(0, game.subState);
        // The paid revive resumes the stage with revives at 4 and stamina full.
        assertEquals(4, game.revives);
        assertEquals(game.battle.player.maxStamina, game.battle.player.stamina);

        outOfStamina(game);
        // Declining the second offer with the right soft key leaves the stage in subState 5, the
        // failed stage.
        Harness.press(-7);
        assertEquals(11, game.state);
        assertEquals(5, game.subState);
    }
}
