package unnamed;

public final class Drone extends Actor {

	private GameState game;

	public int targetX;

	public byte queue[] = new byte[0];

	public int resetY;

	public int capacity;

	public int limit;

	public int load;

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

	public Drone(GameState game) {
		this.game = game;
	}

	public final void enqueue(byte kind) {
		queue = ImageLoader.append(kind, queue);
		// load tracks the summed power of the queued kinds.
		load += game.map.items[kind].power;
	}

	public final void dequeue(byte kind) {
		queue = ImageLoader.remove(kind, queue);
		load -= game.map.items[kind].power;
		// Keeps load from going negative.
		if (load < 0) {
			load = 0;
		}
	}

	private void advanceStep() {
		if (!paused) {
			if (step < moves[pattern].length) {
				stepX = moves[Math.abs(pattern)][step][0];
				if (moves[pattern][step].length >= 2) {
					if (facingRight) {
						x = x + moves[pattern][step][1];
					} else {
						x = x - moves[pattern][step][1];
					}
				}
				step = step + 1;
				updatePosition();
			} else {
				// The animation loops: wrapping to 0 and recursing plays step 0 in this same tick,
				// so the pattern must not be empty.
				step = 0;
				advanceStep();
			}
		}
	}

	private void updatePosition() {
		if (game.map.actor != null) {
			trackTarget();
			scroll();
		}
	}

	private void trackTarget() {
		if (game.map.actor == null || game.map.actor.state == 0 || game.map.actor.state == 1) {
			targetX = game.map.getTargetX();
			if (x > targetX) {
				// Approaches at half the actor's speed and stops at targetX without overshooting.
				x -= game.map.actor.speed / 2;
				if (x < targetX) {
					x = targetX;
				}
			} else if (x < targetX) {
				x += game.map.actor.speed / 2;
				if (x > targetX) {
					x = targetX;
				}
			}
			// The horizontal gap may not exceed a sixth of the vertical gap: 60 apart vertically
			// allows 10.
			int i = Math.abs(y - game.map.getTargetY()) / 6;
			if (Math.abs(x - targetX) > i) {
				if (x > targetX) {
					x = targetX + i;
				} else {
					x = targetX - i;
				}
			}
		}
	}

	private void scroll() {
		if (game.map.actor == null || game.map.actor.state == 0 || game.map.actor.state == 1) {
			if (!game.map.actor.held) {
				y += speedY;
			}
		}
	}

	public final void update() {
		advanceStep();
		applyShape();
		clampY();
		resetAfterDelay();
	}

	private void resetAfterDelay() {
		// Requires the actor to be a CooldownRing. After more than 20 held updates, load, queue
		// and resetY are reset.
		if (game.map.actor.held) {
			((CooldownRing) game.map.actor).counter = ((CooldownRing) game.map.actor).counter + 1;
			if (((CooldownRing) game.map.actor).counter > 20) {
				game.map.actor.held = false;
				((CooldownRing) game.map.actor).counter = 0;
				load = 0;
				resetY = homeY;
				queue = new byte[0];
			}
		}
	}

	public final void applyShape() {
		// toShapeIndex must yield 0..5, the rows of shapeTable.
		frames[0] = shapeTable[game.toShapeIndex(game.map.actor.kind)];
		updateAnimation();
		updateBounds();
		if (game.map.actor != null && game.map.actor.state != 0 && game.map.actor.state != 1) {
			finished = false;
		}
	}

	public final void clampY() {
		// getFloorY is the lowest y allowed. Snapping re-applies the shape so the bounds follow
		// the new y.
		if (y < game.map.getFloorY()) {
			y = game.map.getFloorY();
			applyShape();
			return;
		}
		if (groundCheckY > game.ground.posY + game.ground.posX - 10) {
			y = (game.ground.posY + game.ground.posX - 10) - Math.abs(groundCheckY - groundOffset);
			applyShape();
		}
	}

	public final void draw(Sprite sprite) {
		if (visible) {
			int i = y;
			// Bobs by the actor's step only at the floor and when not held. y is restored after
			// drawing, so the offset never accumulates.
			if (game.map.actor != null && !game.map.actor.held && y == game.map.getFloorY() && game.map.actor.step - 1 >= 0 && game.map.actor.step - 1 < stepOffsets.length) {
				y = y + stepOffsets[game.map.actor.step - 1];
			}
			drawLine(sprite);
			if (!game.map.actor.held) {
				drawActor(sprite);
			}
			y = i;
		}
	}

	public final boolean isLoaded() {
		// Loaded at 70% of capacity, rounded down: capacity 50 needs 35. load > 0 keeps a drone
		// with capacity 0 from counting.
		if (load > 0 && load >= capacity * 70 / 100) {
			return true;
		}
		return false;
	}

	private void drawLine(Sprite sprite) {
		if (game.map.actor != null) {
			if (game.map.actor.held) {
				game.canvas.painter.graphics.setColor(16711680);
			} else
			if (isLoaded() && game.tickCount % 4 >= 2) {
				game.canvas.painter.graphics.setColor(16711680);
			} else {
				game.canvas.painter.graphics.setColor(7425792);
			}
			game.canvas.painter.graphics.drawLine(sprite.toLocalX(game.map.getTargetX()), sprite.toLocalY(game.map.getTargetY()), sprite.toLocalX(x), sprite.toLocalY(y));
		}
	}
}
