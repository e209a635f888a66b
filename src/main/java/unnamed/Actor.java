package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Base of every animated actor: the player, the hook, the fish and the scripted roles. Each frame
 * of frames reads row 0 the hit box and row 1 the body box, both {x1, y1, x2, y2} relative to
 * (x, y) when facing right; rows 2 and up are parts {module, dx, dy, transform}, drawn by the
 * canvas's drawLayer.
 */
public abstract class Actor {

    public GameEngine game;

    public int x;
    public int y;
    public int speedX;
    public int speedY;
    public int speed;
    public boolean movesRight;
    public byte state;

    /** Animation table: paths[path][step] = {frame[, dx]}. */
    public byte[][][] paths;
    public int pathIndex;
    public int step;
    public int frame;
    public boolean paused;
    public boolean visible = true;

    public Image[] images;
    /** Modules {image, x, y, w, h}. */
    public short[][] partLayout;
    public short[][][] frames;

    /** Body box in the world, from row 1 of the current frame. */
    public int left;
    public int right;
    public int top;
    public int bottom;
    /** y at the time the boxes were last computed. */
    public int boundsY;
    public boolean bodyActive;

    /** Hit box in the world, from row 0 of the current frame. */
    public int hitX;
    public int hitY;
    public int hitRight;
    public int hitBottom;
    public boolean hitActive;

    public boolean finished;
    public boolean landed;
    public boolean checkVisible;
    public boolean inView;

    /** Recomputes the hit box from row 0 of the current frame. */
    public void updateHitBox() {
        if (frames == null || frame < 0 || frame >= frames.length || frames[frame].length < 1) {
            hitActive = false;
            return;
        }
        short[] box = frames[frame][0];
        hitActive = box[2] > box[0] && box[3] > box[1];
        hitX = movesRight ? x + box[0] : x - box[2];
        hitRight = movesRight ? x + box[2] : x - box[0];
        hitY = y + box[1];
        hitBottom = y + box[3];
    }

    /** Recomputes the body box from row 1 of the current frame. */
    public void updateBounds() {
        boundsY = y;
        if (frames == null || frame < 0 || frame >= frames.length || frames[frame].length < 2) {
            bodyActive = false;
            left = right = x;
            top = bottom = y;
            return;
        }
        short[] box = frames[frame][1];
        bodyActive = box[2] > box[0] && box[3] > box[1];
        left = movesRight ? x + box[0] : x - box[2];
        right = movesRight ? x + box[2] : x - box[0];
        top = y + box[1];
        bottom = y + box[3];
    }

    public void drawActor(Sprite sprite) {
        if (images == null || partLayout == null || frames == null) {
            return;
        }
        game.canvas.drawLayer(images, partLayout, frames, x, y, frame, movesRight, true, false);
    }
}
