package unnamed;

/**
 * Scripted or scene actor driven by a frame path plus one of the move modes: 1 linear, 2 arc, 3
 * then nextAnimation, 4 then hide, 5 constant velocity.
 */
public final class MovingSprite extends Actor {
    

    public byte kind;
    public byte actorType;
    public byte moveMode;
    public byte nextAnimation;
    public int targetX;
    public int targetY;
    public boolean moving;
    
    private int startX;
    private int startY;
    
    private int arcBase;
    private int arcOffset;
    public int elapsed;
    public int duration;
    public int totalDistance;
    public int arcHeight;
    private boolean facingRight;
    
    public byte frameGroup;
    public byte frameIndex;
    private byte frameStep;
    private byte frameValue;
    
    public MovingSprite(GameEngine game) {
        this.game = game;
    }
    
    public final void stopMove() {
        moveMode = 0;
    }
    
    /**
     * Restarts the path from step 0. A negative animation plays the path of its absolute index.
     */
    public final void setAnimation(byte animation) {
        step = 0;
        pathIndex = Math.abs(animation);
        frame = paths[Math.abs(pathIndex)][step][0];
        advance();
    }
    
    /**
     * At the end of a path, mode 3 switches to nextAnimation and mode 4 hides the sprite. Otherwise
     * the path loops and steps again at once.
     */
    private void stepAnimation() {
        if (paused) {
            return;
        }
        
        if (step < paths[pathIndex].length) {
            frame = paths[Math.abs(pathIndex)][step][0];
            if (paths[pathIndex][step].length >= 2) {
                if (movesRight) {
                    x += paths[pathIndex][step][1];
                } else {
                    x -= paths[pathIndex][step][1];
                }
            }
            step++;
            moveToward();
        } else {
            if (moveMode == 3) {
                moveMode = 0;
                setAnimation(nextAnimation);
            } else if (moveMode == 4) {
                moveMode = 0;
                visible = false;
            } else {
                setAnimation((byte)pathIndex);
                stepAnimation();
            }
        }
        nextFrame();
    }
    
    /**
     * Each axis moves by its speed and is clamped at the target, so it never overshoots. Arrival
     * switches to nextAnimation.
     */
    private void moveToward() {
        if (moveMode == 1) { // linear move
            if (x > targetX) {
                x -= speedX;
                if (x < targetX) {
                    x = targetX;
                }
            } else if (x < targetX) {
                x += speedX;
                if (x > targetX) {
                    x = targetX;
                }
            }

            if (y > targetY) {
                y -= speedY;
                if (y < targetY) {
                    y = targetY;
                }
            } else if (y < targetY) {
                y += speedY;
                if (y > targetY) {
                    y = targetY;
                }
            }

            if (x == targetX && y == targetY) {
                moveMode = 0;
                setAnimation(nextAnimation);
                stepAnimation();
            }
        } else if (moveMode == 2) { // arc move
            arcMove();
        } else if (moveMode == 5) { // constant velocity
            x += speedX;
            y += speedY;
        }
    }
    
    /**
     * duration must be nonzero, and at least 2 for a jump in place so that half is nonzero. The
     * step is truncated per tick: distance 100 over 30 ticks moves 3 a tick and covers 90. Exactly
     * at elapsed == half, a jump keeps the previous offset.
     */
    private void arcMove() {
        if (!moving) {
            return;
        }

        elapsed++;
        int stepX = elapsed*(totalDistance/duration);

        if (facingRight) {
            x = startX+stepX;
        } else {
            x = startX-stepX;
        }

        int half = duration>>1;

        if (totalDistance == 0) { // jump in place
            if (elapsed < half) {
                arcOffset = arcBase+2*arcHeight*elapsed/half-arcHeight*elapsed*elapsed/(half*half);
            } else if (elapsed > half) {
                int downTime = elapsed-half;
                arcOffset = arcHeight+arcBase-arcHeight*downTime*downTime/(half*half);
            }
        } else { // parabolic arc
            // Height peaks at arcHeight over arcBase halfway. With height 40, distance 100 and
            // stepX 50, the offset is arcBase+80-40.
            arcOffset = arcBase+4*arcHeight*stepX/totalDistance-4*arcHeight*stepX*stepX/(totalDistance*totalDistance);
        }

        y = startY-arcOffset;
    }
    
    public final void tick() {
        stepAnimation();
        advance();
    }
    
    private void advance() {
        updateHitBox();
        updateBounds();
    }
    
    public final void draw(Sprite sprite) {
        if (!visible || game.canvas.hidePlayer && actorType == game.roles.heroRole) {
            return;
        }

        drawActor(sprite);
        drawFrame();
    }
    
    /**
     * faceTable row is (group-1)*10+index, so group 2, index 3 reads row 13. Group 0 or a row past
     * the end turns the layer off.
     */
    public final void setFrames(byte frameGroup, byte frameIndex) {
        this.frameGroup = frameGroup;
        this.frameIndex = frameIndex;
        frameStep = 0;

        if (this.frameGroup > 0 && (this.frameGroup-1)*10+this.frameIndex < game.roles.faceTable.length) {
            frameValue = game.roles.faceTable[(this.frameGroup-1)*10+this.frameIndex][frameStep][0];
        } else {
            this.frameGroup = 0;
            this.frameIndex = 0;
            frameStep = 0;
            frameValue = 0;
        }
    }
    
    /**
     * Holds the last frame once the layer's steps run out.
     */
    private void nextFrame() {
        if (frameGroup <= 0) {
            return;
        }
        
        if (frameStep < game.roles.faceTable[(frameGroup-1)*10+frameIndex].length) {
            frameValue = game.roles.faceTable[(frameGroup-1)*10+frameIndex][frameStep][0];
            frameStep++;
        }
    }
    
    private void drawFrame() {
        if (frameGroup <= 0) {
            return;
        }
        
        game.canvas.drawLayer(game.roles.faceImages, game.roles.faceModels, 
            game.roles.faceFrames, x, top, frameValue, true, true, false);
    }
    
}
