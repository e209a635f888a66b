/*
 * Runs the player actor's frame paths and draws it with a circular gauge of hook load. setState
 * picks path 0, 1 or 2 from held and the hook. Each update then steps the chosen path once,
 * shifting x by the step's offset and, in state 1 only, by speedX and speedY, and picks a new path
 * when one runs out. The same update advances the path-3 overlay while looping and the battle
 * effect started by begin. draw paints the gauge, then the actor, the effect and the overlay, and
 * the gauge reads game.battle.hook whenever held is false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player on the boat, who loops paths 0, 1 or 2. Path 2 is used while held, 1 when the hook
 * is loaded, and 0 otherwise or when no hook exists.
 */
public final class CooldownRing extends Actor {
    
    
    public byte kind;
    
    public int ringRadius;
    public int ringSpeed;
    public int ringTimer;
    public int ringCount;
    public int ringMax;
    public int ringStep;
    public int ringOffset;
    
    public int[] pathSteps = new int[0];
    public boolean looping;
    public int loopIndex;
    public int overlayFrame;
    
    public boolean animating;
    public int animIndex;
    public int animFrame;
    public boolean overlayVisible;
    
    /** The line broke: held for 20 hook updates (heldTicks), then the hook is reset. */
    public boolean held;
    public int heldTicks;
    /** Reeling the hook in. */
    public boolean reeling;
    /** Set with held when the line breaks, for the tutorial hint. */
    public boolean hookLost;
    public byte rodId;
    public int level;
    public int exp;
    public int expToNext;
    public int stamina;
    public int maxStamina;
    public int staminaTick;
    public int power;
    public boolean poweredUp;
    
    public CooldownRing(GameEngine game) {
        this.game = game;
    }
    
    /**
     * State 0 always picks a path again. State 1 keeps the running path and picks again only when
     * pathIndex is outside 0..2 or step has passed the path's last entry. State 2 restarts path 2
     * from its first step.
     */
    public final void setState(byte state) {
        this.state = state;
        switch (this.state) {
            case 0: {
                choosePath();
            } break;
                
            case 1: {
                if (pathIndex != 0 && pathIndex != 1 && pathIndex != 2) {
                    choosePath();
                    return;
                }
                if (step >= paths[Math.abs(pathIndex)].length) {
                    choosePath();
                    return;
                }
            } break;
                
            case 2: {
                startPath((byte)2);
            } break;
        }
    }
    
    /**
     * Shows the first frame of the path at once and refreshes the hit box and bounds, so the actor
     * is consistent before the next update.
     */
    private void startPath(byte path) {
        step = 0;
        pathIndex = path;
        frame = paths[Math.abs(pathIndex)][step][0];
        updateFrame();
    }
    
    private void choosePath() {
        if (game.battle.hook != null){
            if (held) {
                startPath((byte)2);
            } else if (game.battle.hook.isLoaded()) {
                startPath((byte)1);
            } else {
                startPath((byte)0);
            }
        } else {
            startPath((byte)0);
        }
    }
    
    private void stepPath() {
        // Returning early while paused also skips the overlay and effect steps at the end of this
        // method, so they freeze too.
        if (paused) {
            return;
        }
        
        if (step < paths[pathIndex].length) {
            frame = paths[Math.abs(pathIndex)][step][0];
            // An entry with a second value moves x by that amount toward the side the actor faces.
            if (paths[pathIndex][step].length >= 2) {
                if (movesRight) {
                    x += paths[pathIndex][step][1];
                } else {
                    x -= paths[pathIndex][step][1];
                }
            }
            step++;
            applyStep();
        } else {
            // At the end of a path, states 1 and 2 are applied again and any other state becomes
            // 0. The recursive call then plays the new path's first step in this same update.
            if (state == 1) {
                setState(state);
            } else if (state == 2) {
                setState(state);
            } else {
                setState((byte)0);
            }
            stepPath();
            return;
        }
        stepTrail();
        stepAnimation();
    }
    
    private void stepTrail() {
        if (!looping) {
            return;
        }
        
        // Path 3 supplies one overlay frame per update. When it is used up, the overlay stops and
        // pathSteps is emptied.
        if (loopIndex < paths[3].length) {
            overlayFrame = paths[3][loopIndex][0];
            loopIndex++;
        } else {
            looping = false;
            overlayVisible = false;
            pathSteps = new int[0];
        }
    }
    
    private void applyStep() {
        // Only state 1 drifts with speed: speedX follows the facing and speedY is added as it is.
        if (state == 1) {
            if (movesRight) {
                x += speedX;
            } else {
                x -= speedX;
            }
            y += speedY;
        }
    }
    
    public final void update() {
        stepPath();
        updateFrame();
    }
    
    private void updateFrame() {
        updateHitBox();
        updateBounds();
    }
    
    public final void draw(Sprite sprite) {
        if (!visible) {
            return;
        }

        drawRing(sprite);
        drawActor(sprite);
        drawAnimation();
        drawSelf();
    }
    
    private void drawSelf() {
        if (!looping) {
            return;
        }
        
        // While looping, the overlay frame is drawn with the actor's own images, layout and frames
        // at its position.
        game.canvas.drawLayer(images, partLayout, frames, x, y, overlayFrame, movesRight, true, false);
    }
    
    // progress ring around the logo: red while held, blinking when the hook is loaded, green otherwise
    private void drawRing(Sprite sprite) {
        // The 30 by 30 gauge box sits 20 pixels left of and above the actor's left/top corner.
        int localX = sprite.toLocalX(left-15-5);
        int localY = sprite.toLocalY(top-15-5);
        
        // Three stacked discs, 30, 28 and 26 wide, leave a one-pixel black rim and a light ring
        // around the dark face.
        game.canvas.painter.graphics.setColor(0x000000);
        game.canvas.painter.graphics.fillArc(localX, localY, 30, 30, 0, 360);
        game.canvas.painter.graphics.setColor(0xfcee90);
        game.canvas.painter.graphics.fillArc(localX+1, localY+1, 28, 28, 0, 360);
        game.canvas.painter.graphics.setColor(0x3f4f3d);
        game.canvas.painter.graphics.fillArc(localX+2, localY+2, 26, 26, 0, 360);
        
        // Progress maps to 0..336 degrees. Hook load 5 of 20 gives 84. While held, heldTicks counts
        // up to 20, so heldTicks 10 gives 168.
        int angle = 0;
        if (held) {
            game.canvas.painter.graphics.setColor(0xff2525);
            // heldTicks 0 gives the full 336 and heldTicks 20 gives 0, so the red arc empties
            // during the hold.
            angle = 336*(20-heldTicks)/20;
        } else {
            if (game.battle.hook.isLoaded()) {
                // frameCounter parity swaps the two colours every frame, so a loaded hook blinks.
                if (game.frameCounter%2 == 0) {
                    game.canvas.painter.graphics.setColor(0xffb178);
                } else {
                    game.canvas.painter.graphics.setColor(0xff2525);
                }
                angle = 336*game.battle.hook.load/game.battle.hook.capacity;
            } else {
                game.canvas.painter.graphics.setColor(0x00ff00);
                angle = 336*game.battle.hook.load/game.battle.hook.capacity;
                // Integer division can round a small load down to 0. Load 1 of capacity 400 gives
                // 336/400 = 0, which is bumped to 1 and becomes 13 after the offset below, so the
                // arc still shows.
                if (angle <= 0 && game.battle.hook.load > 0) {
                    angle = 1;
                }
            }
        }
        // Adding 12 and then clamping maps an angle of 0 to no arc at all (12 becomes 0) and keeps
        // a full load at 348. Only a result above 348 is cut to 336.
        angle += 12;
        if (angle > 348) {
            angle = 336;
        } else if (angle <= 12) {
            angle = 0;
        }
        
        // fillArc counts degrees anticlockwise from three o'clock. Starting at 450-angle and
        // sweeping by angle ends at twelve o'clock, so the fill grows clockwise from the top.
        game.canvas.painter.graphics.fillArc(localX+2, localY+2, 26, 26, 360-angle+90, angle);
        game.canvas.painter.graphics.drawImage(game.canvas.logoImage, localX+11, localY+11, Graphics.HCENTER|Graphics.VCENTER);
    }

    /**
     * Restarts the effect at frameTable entry 0 and steps it once, leaving entry 0 as the frame
     * and animIndex at 1.
     */
    public final void begin() {
        animating = true;
        animIndex = 0;
        animFrame = game.battle.frameTable[animIndex];
        stepAnimation();
    }
    
    /**
     * Reads one frameTable entry per update. After the last entry, animating turns off and the
     * index and frame fall back to entry 0.
     */
    private void stepAnimation() {
        if (!animating) {
            return;
        }
        
        if (animIndex < game.battle.frameTable.length) {
            animFrame = game.battle.frameTable[animIndex];
            animIndex++;
        } else {
            animating = false;
            animIndex = 0;
            animFrame = game.battle.frameTable[animIndex];
        }
    }
    
    private void drawAnimation() {
        if (!animating) {
            return;
        }
        
        // The effect is anchored at x and the actor's bottom edge.
        game.canvas.drawLayer(game.battle.effectImages, game.battle.effectModules, game.battle.effectFrames, x, bottom, animFrame, movesRight, true, false);
    }
    
}
