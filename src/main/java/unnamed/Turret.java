/*
 * Animates a path-driven actor whose state picks a path segment and which can jump along a
 * parabolic arc. update runs advance, refresh and fire in that order. advance plays one step and,
 * in state 1, adds straight motion. updateArc moves along the arc set up by startMove, and landing
 * in state 4 returns the actor to state 0 and starts effect 0. refresh rebuilds the bounds and can
 * fire stage event 3. draw adds a name label and a health bar for target fish, and fire starts
 * effects on a cooldown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Turret extends Actor {


	public byte kind;

	public boolean looping;

	public boolean hidden;

	public int landY;

	public int counter;

	public int total;

	public MoveController mover;

	public byte fadeMode;

	public byte mode;

	public boolean flashing;

	public int power;

	public int hp;

	public int maxHp;

	/** Fish id. */
	public byte fishId;

	/** Fish value, the level passed to the catch rewards. */
	public byte level;

	public byte moveType;

	public int verticalSpeed;

	public int hitCount;

	public boolean caught;

	public boolean active;

	public boolean escaping;

	public boolean dying;

	public boolean golden;

	public boolean canMove;

	public byte colorMode;

	public boolean canShoot;

	public byte effectId;

	public int cooldown;

	public int delay;

	public boolean checkRange;

	public boolean running;

	private int startX;

	private int startY;

	private int baseY;

	private int arcOffset;

	public int tick;

	public int duration;

	public int distance;

	public int amplitude;

	private boolean forward;

	public Turret(GameEngine game) {
		this.game = game;
	}

	public final void setState(byte state) {
		this.state = state;
		// States 2 and any other value only change state and keep the current segment.
		switch (this.state) {
		case 0:
			setSegment((byte) 0);
			return;

		case 1:
			chooseSegment();
			return;

		case 3:
			setSegment((byte) 2);
			return;

		case 4:
			setSegment((byte) 3);
			return;

		case 5:
			setSegment((byte) 4);
			break;

		default:
			break;
		}
	}

	private void setSegment(byte id) {
		step = 0;
		pathIndex = id;
		frame = paths[Math.abs(pathIndex)][step][0];
		refresh();
	}

	private void chooseSegment() {
		// Segment 1 is chosen only when speedX exceeds speed; a tie gives segment 0.
		if (speedX > speed) {
			setSegment((byte) 1);
		} else {
			setSegment((byte) 0);
		}
	}

	public final void advance() {
		if (!paused) {
			if (step < paths[pathIndex].length) {
				frame = paths[Math.abs(pathIndex)][step][0];
				if (paths[pathIndex][step].length >= 2) {
					if (movesRight) {
						x = x + paths[pathIndex][step][1];
					} else {
						x = x - paths[pathIndex][step][1];
					}
				}
				step = step + 1;
				moveStep();
			} else {
				// During a move the last step is held instead of restarted, and only mode 1
				// restarts the segment. The recursive call plays a step in this same tick, so
				// paths[pathIndex] must not be empty.
				if (running) {
					step = step - 1;
					if (mode == 1) {
						setState(state);
					}
				} else {
					step = 0;
					setState(state);
				}
				advance();
			}
			// The mover runs only in states 0 and 1.
			if (mover != null && (state == 0 || state == 1)) {
				mover.update();
			}
		}
	}

	private void moveStep() {
		if (state == 1) {
			if (movesRight) {
				x = x + speedX;
			} else {
				x = x - speedX;
			}
			y = y + speedY;
		}
		updateArc();
	}

	/**
	 * Later ticks of updateArc divide by duration, so duration must be nonzero. With distance 0 it
	 * also divides by half of it, so it must be at least 2.
	 */
	public final void startMove(int distance, int height, int duration, int baseY, boolean forward) {
		running = true;
		this.forward = forward;
		startX = x;
		startY = y;
		arcOffset = 0;
		tick = 0;
		this.baseY = baseY;
		this.duration = duration;
		this.distance = distance;
		amplitude = height;
		// A distance shorter than the duration would give a per-tick step of 0 in integer
		// division, so it becomes 0 and the arc uses the time-based formula.
		if (this.distance < this.duration) {
			this.distance = 0;
		}
	}

	// moves along a parabolic arc; with no distance the arc is split at half the duration
	private void updateArc() {
		if (running) {
			tick = tick + 1;
			// Example: distance 40 over duration 20 moves x 2 per tick; at tick 10, i is 20 and
			// the offset reaches its peak of 4*30*20/40 - 4*30*400/1600 = 30 for amplitude 30 and
			// baseY 0.
			int i = tick * (distance / duration);
			if (forward) {
				x = startX + i;
			} else {
				x = startX - i;
			}
			int half = duration >> 1;
			if (distance == 0) {
				// Example with duration 20, half 10, amplitude 30 and baseY 0: tick 5 gives
				// 60*5/10 - 750/100 = 23, tick 15 gives 30 - 7 = 23, and tick 20 gives 0. At tick
				// 10 neither branch runs, so the offset from tick 9 is kept.
				if (tick < half) {
					arcOffset = baseY + 2 * amplitude * tick / half - amplitude * tick * tick / (half * half);
				} else if (tick > half) {
					int elapsed = tick - half;
					arcOffset = amplitude + baseY - amplitude * elapsed * elapsed / (half * half);
				}
			} else {
				arcOffset = baseY + 4 * amplitude * i / distance - 4 * amplitude * i * i / (distance * distance);
			}
			if (mode != 1 && tick < half) {
				// This cancels the step++ in advance, so the frame is held through the rise unless
				// mode is 1.
				step = step - 1;
			}
			y = startY - arcOffset;
			// In state 4, reaching landY ends the move, snaps y to landY and starts effect 0.
			if (state == 4 && y >= landY) {
				running = false;
				y = landY;
				setState((byte) 0);
				advance();
				game.battle.startEffect((byte) 0, x, y, movesRight);
			}
		}
	}

	public final void update() {
		advance();
		refresh();
		fire();
	}

	public final void refresh() {
		updateHitBox();
		updateBounds();
		if (checkRange) {
			finished = false;
			landed = false;
			if (movesRight) {
				// Passing local x 120 in the facing direction fires stage event 3.
				if (game.canvas.camera.toLocalX(x) >= 120) {
					game.triggerEvent((byte) 3);
				}
				return;
			}
			if (game.canvas.camera.toLocalX(x) <= 120) {
				game.triggerEvent((byte) 3);
			}
		}
	}

	public final void draw(Sprite sprite) {
		if (visible) {
			if (checkVisible) {
				inView = game.battle.inView(y);
			}
			drawActor(sprite);
			drawLabel();
			drawBar();
		}
	}

	private void drawLabel() {
		if (!hidden && game.battle.inView(y) && game.isTargetFish(fishId)) {
			// Entry 1 of shape box 1 is its top, so the label sits 10 above it.
			game.canvas.drawOutlinedText(game.battle.fishInfo[fishId][0], game.canvas.camera.toLocalX(x), game.canvas.camera.toLocalY(frames[0][1][1] + y - 10), Graphics.HCENTER | Graphics.BASELINE, 16318322);
		}
	}

	private void drawBar() {
		if (mode == 2 && !hidden && game.battle.inView(y) && game.isTargetFish(fishId)) {
			// The bar is two thirds of shape box 1's width: entries 0 and 2 span -20..20, giving
			// 26.
			int i = Math.abs(frames[0][1][0] - frames[0][1][2]) * 2 / 3;
			int j = game.canvas.camera.toLocalX(x - i / 2);
			int k = game.canvas.camera.toLocalY(frames[0][1][3] + y + 5);
			game.canvas.painter.graphics.setColor(3500880);
			game.canvas.painter.graphics.fillRect(j, k, i, 7);
			game.canvas.painter.graphics.setColor(1515028);
			game.canvas.painter.graphics.fillRect(j, k + 8 - 1, i, 1);
			game.canvas.painter.graphics.setColor(1263943);
			game.canvas.painter.graphics.fillRect(j + i - 1, k + 1, 1, 6);
			game.canvas.painter.graphics.setColor(1263943);
			game.canvas.painter.graphics.fillRect(j + 1, k + 8 - 2, i - 1, 1);
			game.canvas.painter.graphics.setColor(3541511);
			game.canvas.painter.graphics.fillRect(j + 1, k + 1, i - 2, 5);
			if (hp > 0 && maxHp > 0) {
				// pairs of color and row height
				int bands[] = { 16318322, 1, 3010560, 3, 170837, 1 };
				int rowY = k + 1;
				for (byte index = 0; index < bands.length; index = (byte) (index + 2)) {
					game.canvas.painter.graphics.setColor(bands[index]);
					// Each band fills (i - 2) * hp / maxHp; for hp 5 of 10 with i 26 that is 12.
					// The row heights 1, 3 and 1 add up to the 5-pixel inner height.
					game.canvas.painter.graphics.fillRect(j + 1, rowY, (i - 2) * hp / maxHp, bands[index + 1]);
					rowY += bands[index + 1];
				}

			}
		}
	}

	private void fire() {
		if (canShoot) {
			if (cooldown <= 0) {
				if (game.battle.inView(y)) {
					// The effect starts at the front edge, right when facing right and left
					// otherwise.
					game.battle.startEffect(effectId, !movesRight ? left : right, y, movesRight);
					// The next shot waits for the effect's length plus pick(3, 8). Out of
					// view the cooldown stays at zero, so it fires as soon as inView holds
					// again.
					cooldown = game.battle.sequences[effectId].length + ImageLoader.pick(3, 8);
				}
			} else {
				cooldown = cooldown - 1;
			}
		}
	}
}
