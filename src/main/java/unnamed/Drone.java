/*
 * Keeps a line-end actor hanging from the rod tip and tracks what is queued on it. Each update
 * plays one path step, drags x toward the rod tip, moves y by speedY, picks a hit shape by rod
 * tier, keeps y between the surface and the ground line, then clears the queue once the player has
 * been held for more than 20 updates. enqueue and dequeue keep load equal to the summed power of
 * the queued slots, and isLoaded compares load with capacity. draw paints a line from the rod tip
 * to (x, y) and then the actor.
 */
package unnamed;

public final class Drone extends Actor {


	public int targetX;

	/**
	 * Slots in the order they were added; each slot indexes game.battle.actors.
	 */
	public byte queue[] = new byte[0];

	public int resetY;

	public int capacity;

	public int limit;

	public int load;

	public int homeY;

	public int currentSpeed;

	public int power;

	private short[][][] shapeTable = {
			{
					{ -6, 7, 6, 19 }, { -6, 0, 6, 19 }, { 0, 0, -15, -1 }
			}, {
					{ -8, 7, 9, 19 }, { -8, 0, 9, 19 }, { 0, 0, -15, -1 }
			}, {
					{ -8, 9, 9, 25 }, { -8, 0, 9, 25 }, { 0, 0, -15, -1 }
			}, {
					{ -11, 7, 11, 25 }, { -11, 0, 11, 25 }, { 0, 0, -15, -1 }
			}, {
					{ -11, 6, 11, 28 }, { -11, 0, 11, 28 }, { 0, 0, -15, -1 }
			}, {
					{ -14, 5, 15, 29 }, { -14, 0, 15, 29 }, { 0, 0, -15, 0 }
			}
	};

	private byte stepOffsets[] = {
			0, 1, 2, 2, 2, 1, 0
	};

	public Drone(GameEngine game) {
		this.game = game;
	}

	public final void enqueue(byte slot) {
		queue = ImageLoader.append(slot, queue);
		// load tracks the summed power of the queued fish.
		load += game.battle.actors[slot].power;
	}

	public final void dequeue(byte slot) {
		queue = ImageLoader.remove(slot, queue);
		load -= game.battle.actors[slot].power;
		// Flooring at 0 keeps isLoaded from seeing a negative load.
		if (load < 0) {
			load = 0;
		}
	}

	private void advanceStep() {
		if (!paused) {
			// Each call plays one step: column 0 is the frame, and an optional column 1 moves x in
			// the facing direction. At the end the step wraps to 0 and the method recurses, so a
			// step still plays this tick; an empty path would recurse without end.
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
				updatePosition();
			} else {
				step = 0;
				advanceStep();
			}
		}
	}

	private void updatePosition() {
		if (game.battle.player != null) {
			trackTarget();
			scroll();
		}
	}

	private void trackTarget() {
		if (game.battle.player == null || game.battle.player.state == 0 || game.battle.player.state == 1) {
			// Example: x 100, rod tip x 80, speed 10 moves x to 95. A y gap of 60 gives maxGap 10,
			// and since 15 > 10, x is pulled to 90.
			targetX = game.battle.getRodTipX();
			if (x > targetX) {
				x -= game.battle.player.speed / 2;
				if (x < targetX) {
					x = targetX;
				}
			} else if (x < targetX) {
				x += game.battle.player.speed / 2;
				if (x > targetX) {
					x = targetX;
				}
			}
			int maxGap = Math.abs(y - game.battle.getRodTipY()) / 6;
			if (Math.abs(x - targetX) > maxGap) {
				if (x > targetX) {
					x = targetX + maxGap;
				} else {
					x = targetX - maxGap;
				}
			}
		}
	}

	private void scroll() {
		if (game.battle.player == null || game.battle.player.state == 0 || game.battle.player.state == 1) {
			if (!game.battle.player.held) {
				y += speedY;
			}
		}
	}

	public final void update() {
		// Bounds must be fresh from applyShape before clampY reads bottom.
		advanceStep();
		applyShape();
		clampY();
		resetAfterDelay();
	}

	private void resetAfterDelay() {
		// After more than 20 held updates, load, queue and resetY are reset.
		if (game.battle.player.held) {
			game.battle.player.heldTicks++;
			if (game.battle.player.heldTicks > 20) {
				game.battle.player.held = false;
				game.battle.player.heldTicks = 0;
				load = 0;
				resetY = homeY;
				queue = new byte[0];
			}
		}
	}

	public final void applyShape() {
		// getRodTier must yield 0..5, the rows of shapeTable.
		frames[0] = shapeTable[game.getRodTier(game.battle.player.rodId)];
		updateHitBox();
		updateBounds();
		if (game.battle.player != null && game.battle.player.state != 0 && game.battle.player.state != 1) {
			finished = false;
		}
	}

	public final void clampY() {
		// getSurfaceY is the lowest y allowed. Snapping re-applies the shape so the bounds follow
		// the new y.
		if (y < game.battle.getSurfaceY()) {
			y = game.battle.getSurfaceY();
			applyShape();
			return;
		}
		if (bottom > game.mapLayer.groundY + game.mapLayer.bottomBarHeight - 10) {
			y = (game.mapLayer.groundY + game.mapLayer.bottomBarHeight - 10) - Math.abs(bottom - boundsY);
			applyShape();
		}
	}

	public final void draw(Sprite sprite) {
		if (visible) {
			int savedY = y;
			// The bob from stepOffsets applies only at the surface and only while drawing; savedY
			// restores y afterwards.
			if (game.battle.player != null && !game.battle.player.held && y == game.battle.getSurfaceY() && game.battle.player.step - 1 >= 0 && game.battle.player.step - 1 < stepOffsets.length) {
				y = y + stepOffsets[game.battle.player.step - 1];
			}
			drawLine(sprite);
			if (!game.battle.player.held) {
				drawActor(sprite);
			}
			y = savedY;
		}
	}

	public final boolean isLoaded() {
		// With capacity 50 the threshold is 35, so load 35 counts as loaded. The load > 0 test
		// keeps an empty line with capacity 0 from counting.
		if (load > 0 && load >= capacity * 70 / 100) {
			return true;
		}
		return false;
	}

	private void drawLine(Sprite sprite) {
		if (game.battle.player != null) {
			if (game.battle.player.held) {
				game.canvas.painter.graphics.setColor(16711680);
			} else
			if (isLoaded() && game.frameCounter % 4 >= 2) {
				game.canvas.painter.graphics.setColor(16711680);
			} else {
				game.canvas.painter.graphics.setColor(7425792);
			}
			game.canvas.painter.graphics.drawLine(sprite.toLocalX(game.battle.getRodTipX()), sprite.toLocalY(game.battle.getRodTipY()), sprite.toLocalX(x), sprite.toLocalY(y));
		}
	}
}
