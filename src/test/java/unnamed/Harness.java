package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in a headless MicroEmulator, stops its loop thread and lets the
 * tests run its frames one by one.
 */
final class Harness {

    static GameCanvas canvas;
    /** The engine the MIDlet started with, as it first reached the main menu. */
    static GameEngine started;

    static synchronized GameCanvas canvas() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "main.GameMIDlet",
                    "--propertiesjad", "game.jad" });
            for (int i = 0; i < 200 && canvas == null; i++) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
                    canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
                } else {
                    Thread.sleep(50);
                }
            }
            // The real loop thread runs the start on to the title, key 5 opens the main menu,
            // then the tests take over.
            for (int i = 0; i < 400 && canvas.game.state != 6; i++) {
                Thread.sleep(50);
            }
            InputHandler.keyDown('5');
            for (int i = 0; i < 100 && canvas.game.state != 7; i++) {
                Thread.sleep(50);
            }
            InputHandler.releaseKey('5');
            canvas.stop();
            Thread.sleep(300);
            started = canvas.game;
        }
        return canvas;
    }

    /** A new engine over an empty save store, run on to the main menu (state 7). */
    static GameEngine fresh() throws Exception {
        canvas();
        try {
            RecordStore.deleteRecordStore("DYDR2_TX_N7370_S_2");
        } catch (Exception none) {
        }
        return restart();
    }

    /** A new engine over the current save store, as after closing and starting the game again. */
    static GameEngine restart() {
        InputHandler.clearInput();
        canvas.paused = false;
        canvas.game = new GameEngine(canvas);
        runUntil(6, 400);
        press('5');
        runUntil(7, 100);
        return canvas.game;
    }

    /** A new game loaded into a stage by the loader, with the tutorials and the first events done. */
    static GameEngine stage(int index, int eventsDone) throws Exception {
        GameEngine game = fresh();
        canvas.clearDialog();
        for (int i = 0; i < game.tutorialDone.length; i++) {
            game.tutorialDone[i] = 1;
        }
        for (int i = 0; i < eventsDone; i++) {
            game.eventDone[i] = 1;
        }
        game.selectedIndex = (byte) index;
        game.tierIndex = 0;
        game.nextAction = 1;
        game.setState((byte) 3);
        runUntil(11, 300);
        return game;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.runFrame();
            paint();
        }
    }

    /** Runs frames until the engine reaches state, failing after max frames. */
    static void runUntil(int state, int max) {
        for (int i = 0; i < max; i++) {
            if (canvas.game.state == state && !canvas.needsRedraw && !canvas.effectActive) {
                return;
            }
            frames(1);
        }
        throw new AssertionError("state " + state + " not reached, at " + canvas.game.state);
    }

    /** A key press seen by the next frame, released after it. */
    static void press(int keyCode) {
        InputHandler.keyDown(keyCode);
        frames(1);
        InputHandler.releaseKey(keyCode);
        frames(1);
    }

    static void tap(int x, int y) {
        InputHandler.touchDown(x, y);
        InputHandler.touchUp(x, y);
        frames(1);
        frames(1);
    }

    static void tap(int[] rect) {
        tap(rect[0] + rect[2] / 2, rect[1] + rect[3] / 2);
    }

    /** Paints the current screen into an image, so a drawing fault fails the test. */
    static void paint() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
    }
}
