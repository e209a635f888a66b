/*
 * Drives a Turret's velocity with two states. State 0 picks speedX and speedY from the entity's
 * moveType and enters state 1. State 1 reverses vertical movers at their limits and counts ticks
 * until stateDuration runs out, then returns to state 0 to choose again. A duration of -1 keeps
 * state 1 with no time limit. update is meant to be called once per tick.
 */
package unnamed;

public final class MoveController {

    private GameEngine game;
    private Turret entity;

    // 0: choose the next motion, 1: moving
    private byte state;
    private int stateTicks;
    /**
     * Number of ticks state 1 lasts; -1 means no limit.
     */
    private int stateDuration;

    public MoveController(GameEngine game, Turret entity) {
        this.game = game;
        this.entity = entity;
        setState((byte) 0);
    }

    private void setState(byte newState) {
        state = newState;
        stateTicks = 0;
    }

    public final void update() {
        switch (state) {
            case 0:
                switch (entity.moveType) {
                    case 0:
                        entity.speedX = entity.speed;
                        entity.speedY = 0;
                        stateDuration = -1;
                        setState((byte) 1);
                        break;

                    case 1:
                        entity.speedX = entity.speed;
                        // A negative speedY moves upward, since updateMove treats positive speedY
                        // as heading toward the bottom of the view.
                        entity.speedY = -entity.verticalSpeed;
                        stateDuration = -1;
                        setState((byte) 1);
                        break;

                    case 2:
                        // When pick(100) is below 30, moves at 1.5 times speed for 20 ticks (speed
                        // 4 gives 6). Otherwise moves at normal speed for as many ticks as
                        // entity.frames[0] has entries.
                        if (ImageLoader.pick(100) < 30) {
                            startMove(entity.speed * 3 / 2);
                        } else {
                            entity.speedX = entity.speed;
                            entity.speedY = 0;
                            stateDuration = entity.frames[0].length;
                            setState((byte) 1);
                        }
                        break;
                }

                // Puts the entity into its state 1 and advances it once, returning early so this
                // tick does no more.
                if (entity.state != 1) {
                    entity.setState((byte) 1);
                    entity.advance();
                    return;
                }
                break;

            case 1:
                updateMove();
                break;
        }
    }

    /**
     * Public so callers can force a timed horizontal move that replaces the current one.
     */
    public final void startMove(int speedX) {
        entity.speedX = speedX;
        entity.speedY = 0;
        stateDuration = 20;
        setState((byte) 1);
    }

    private void updateMove() {
        // Vertical movers bounce between the bottom of the view and just below the waterline.
        if (entity.moveType == 1) {
            if (entity.speedY > 0) {
                if (entity.bottom >= game.canvas.camera.height) {
                    entity.speedY = -entity.speedY;
                }
            } else {
                if (entity.top <= game.mapLayer.groundY + 10) {
                    entity.speedY = -entity.speedY;
                }
            }
        }

        // Ticks are counted only for timed moves; a duration of -1 never ends.
        if (stateDuration >= 0) {
            stateTicks++;
            if (stateTicks >= stateDuration) {
                setState((byte) 0);
            }
        }
    }

    public final void reset() {
        setState((byte) 0);
    }
}
