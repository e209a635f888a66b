package unnamed;

/**
 * Static input state shared by the whole program. Call tick once per frame; the pressKey, isKeyHeld
 * and gesture queries then report what happened during the frame just ended.
 */
public final class InputHandler {

    public static boolean enabled = true;

    public static int startX;
    public static int startY;

    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;

    private static int prevHeldKeys = 0;
    private static int prevPressedKeys = 0;

    private static int touchX;
    private static int touchY;

    private static byte touchState;

    private static byte gesture;
    private static byte holdTimer;
    private static int lastTouchX;
    private static int lastTouchY;
    private static int repeatTimer;

    public static byte prevTouchState;
    public static byte pendingDrag;

    private static int savedX;
    private static int savedY;

    private static byte prevGesture;

    // Maps key codes and game actions to button bits.
    private static int keyMask(int key) {
        // Each mapped key gets its own bit; a few codes share one (-1 and 1, -5, -20 and 20, ...).
        // Keys not listed give 0, so pressing or releasing them changes nothing.
        switch (key) {
            case '1': return 2;
            case '#': return 1024;
            case '*': return 2048;
            case '0': return 1;
            case '2': return 4;
            case '4': return 16;
            case '6': return 64;
            case '8': return 256;
            case '7': return 128;
            case '3': return 8;
            case '9': return 512;
            case '5': return 32;
            case -1: case 1: return 4096;
            case -2: case 6: return 8192;
            case -3: case 2: return 16384;
            case -4: case 5: return 32768;
            case -5: case -20: case 20: return 262144;
            case -6: case -21: case 21: return 65536;
            case -7: case -22: case 22: return 131072;
            default: return 0;
        }
    }

    public static final void clearInput() {
        heldKeys = pressedKeys = releasedKeys = 0;
        touchState = 0;
    }

    /**
     * The snapshot must be taken before the per-frame masks are cleared, or pressKey would never
     * see a press. Because prevGesture is copied before 2 becomes 3, isGestureDone is true for
     * exactly one frame.
     */
    public static final void tick() {
        prevPressedKeys = pressedKeys;
        prevHeldKeys = heldKeys;
        savedX = touchX;
        savedY = touchY;
        prevGesture = gesture;
        prevTouchState = touchState;

        pressedKeys = 0;
        releasedKeys = 0;

        if (gesture == 2)
            gesture = 3;
        countDown();
    }

    public static final void clearPrevKeys() {
        prevPressedKeys = 0;
        prevHeldKeys = 0;
    }

    public static final boolean pressKey(int key) {
        return (prevPressedKeys & key) != 0;
    }

    public static final boolean isKeyHeld(int key) {
        return (prevHeldKeys & key) != 0;
    }

    public static final void keyDown(int key) {
        // While input is disabled, every event wipes the current key and touch state rather than
        // just being ignored.
        if (!enabled) { clearInput(); return; }
        int n = keyMask(key);
        pressedKeys |= n;
        heldKeys |= n;
    }

    public static final void releaseKey(int key) {
        if (!enabled) { clearInput(); return; }
        int n = keyMask(key);
        releasedKeys |= n;
        heldKeys &= ~n;
    }

    private static void pressBits(int key) {
        if (!enabled) { clearInput(); return; }
        pressedKeys |= key;
        heldKeys |= key;
    }

    private static void releaseBits(int key) {
        if (!enabled) { clearInput(); return; }
        releasedKeys |= key;
        heldKeys &= ~key;
    }

    // Bounds are {x, y, width, height}, with a 5 pixel margin.
    private static boolean isNear(int[] bounds, int x, int y) {
        return x >= bounds[0] - 5
            && x <= bounds[0] + bounds[2] + 5
            && y >= bounds[1] - 5
            && y <= bounds[1] + bounds[3] + 5;
    }

    /**
     * Both timers count down and stop at 0. A touch that is held for holdTimer frames without
     * dragging counts as a finished gesture even before release.
     */
    private static void countDown() {
        if (holdTimer > 0) holdTimer--; else holdTimer = 0;
        if (repeatTimer > 0) repeatTimer--; else repeatTimer = 0;

        if (gesture == 1 && holdTimer <= 0 && pendingDrag <= 0)
            gesture = 2;
    }

    public static final void touchDown(int x, int y) {
        touchX = x;
        touchY = y;
        touchState = 1;

        startX = touchX;
        startY = touchY;
        gesture = 1;
        pendingDrag = 0;
        repeatTimer = 0;
        // After this, two tick calls without a drag turn the touch into a completed
        // gesture.
        holdTimer = 2;
        lastTouchX = touchX;
        lastTouchY = touchY;
    }

    // A drag of more than 15 pixels presses the direction keys it points to.
    public static final void touchDrag(int x, int y) {
        touchX = x;
        touchY = y;
        touchState = 1;

        int dx = touchX - lastTouchX;
        int dy = touchY - lastTouchY;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);

        // The 15 pixels are measured from the last point that crossed the threshold. That point
        // moves even while repeatTimer blocks key changes, so the movement made then produces no
        // key.
        if (adx > 15 || ady > 15) {
            lastTouchX = touchX;
            lastTouchY = touchY;
            pendingDrag = 1;

            if (repeatTimer <= 0) {
                if (adx > 15) {
                    if (dx > 0) {
                        // Each mask holds two key bits: 16400 = 16384|16, 32832 = 32768|64, 4100 =
                        // 4096|4, 8448 = 8192|256. The opposite direction is released first so
                        // both are never held together.
                        releaseBits(16400);
                        pressBits(32832);
                    } else if (dx < 0) {
                        releaseBits(32832);
                        pressBits(16400);
                    }
                }
                if (ady > 15) {
                    if (dy > 0) {
                        releaseBits(4100);
                        pressBits(8448);
                    } else if (dy < 0) {
                        releaseBits(8448);
                        pressBits(4100);
                    }
                }
                // Direction keys can change at most once every 3 frames.
                repeatTimer = 3;
            }
        }
    }

    public static final void touchUp(int x, int y) {
        touchX = x;
        touchY = y;
        // Releasing the finger drops every held key, including keys pressed by a drag, without
        // recording them as released.
        clearInput();

        // A hold that has already reported its gesture (3), or any drag, does not report again on
        // release.
        if (gesture != 3 && pendingDrag <= 0)
            gesture = 2;
    }

    public static final boolean isGestureDone() {
        return prevGesture == 2;
    }

    public static final int touchX() {
        return savedX;
    }

    public static final int touchY() {
        return savedY;
    }

    public static final boolean isTouchInRect(int[] bounds) {
        if (bounds == null || bounds.length < 4) return false;
        // Uses the previous frame's position, and only on the single frame after a gesture
        // completes.
        if (!isGestureDone()) return false;
        return isNear(bounds, savedX, savedY);
    }

    private static boolean isPrevTouchActive() {
        return prevTouchState != 0;
    }

    public static final boolean wasTouchInRect(int[] bounds) {
        if (bounds == null || bounds.length < 4) return false;
        if (!isPrevTouchActive()) return false;
        // The touch must have both started and last been seen inside the margin, so a swipe
        // passing through does not count.
        if (!isNear(bounds, startX, startY)) return false;
        return isNear(bounds, savedX, savedY);
    }
}
