package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fishing stage: the player on the boat, the hook, the fish, the drops and the effects. The
 * hook is cast from the rod tip, sinks, hooks the fish it touches and is reeled back in; the fish
 * it brings to the surface are caught. A load above the rod's capacity breaks the line.
 */
public final class BattleScene {

    public GameEngine game;

    /** [fish id] = {name, description}. */
    public String[][] fishInfo;

    public CooldownRing player;
    public Drone hook;
    public Turret[] actors;

    /** Drops flying to the boat: {active, type (0 gold, 1 exp), amount, x, y, delay}. */
    public int[][] drops;
    /** Labels of collected drops: {ticks left, type, amount, x, y}. */
    public int[][] rewards;

    /** Fish sprites by fish id: spriteTable[id] = {image ids, {body}}; the bank is per body. */
    public byte[][][] spriteTable;
    public byte[][][][] bodyPaths;
    public short[][][] bodyModules;
    public short[][][][] bodyFrames;
    public Image[] partImages;

    /** Effect frames; the player's one-shot animation (frameTable) is drawn from them too. */
    public Image[] effectImages;
    public short[][] effectModules;
    public short[][][] effectFrames;
    public byte[] frameTable = { 0, 0, 1, 1, 2, 2, 1, 1, 0 };
    /** Effect animations, sequences[type][step] = frame: 0 splash, 1-4 bubbles. */
    public byte[][] sequences = { { 0, 0, 0, 0 }, { 1, 1, 2, 2 }, { 1, 2, 1, 2 }, { 2, 2, 1, 1 }, { 1, 1, 1, 2 } };

    /** Running effects: {type + 1 (0 free), step, x, y, facing}. */
    private int[][] effects;
    private int shotX;
    private int shotY;
    private int shotTicks;
    private boolean shotRight;

    private static final byte[][][] FISH_PATHS = { { { 0 }, { 0 }, { 1 }, { 1 } }, { { 0 }, { 1 } }, { { 1 }, { 0 } }, { { 1 } }, { { 1 } } };
    private static final byte[][][] PLAYER_PATHS = { { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } }, { { 0 }, { 0 } }, { { 0 }, { 0 } }, { { 0 } } };

    public BattleScene(GameEngine game) {
        this.game = game;
        String[] stems = { "C\u00e1 Ch\u00e9p", "C\u00e1 Tr\u00edch", "C\u00e1 Thu", "C\u00e1 M\u00fa", "C\u00e1 H\u1ed3ng", "C\u00e1 N\u00f3c", "C\u00e1 \u0110u\u1ed1i", "C\u00e1 Ki\u1ebfm", "C\u00e1 Ng\u1eeb",
                "C\u00e1 Ch\u00ecnh", "C\u00e1 H\u1ec1", "C\u00e1 B\u01a1n", "C\u00e1 M\u1eadp" };
        String[] stemTexts = { "S\u1ed1ng \u1edf n\u01b0\u1edbc l\u1eb7ng, r\u1ea5t d\u1ec5 c\u00e2u.", "B\u01a1i theo \u0111\u00e0n l\u1edbn g\u1ea7n m\u1eb7t n\u01b0\u1edbc.", "Th\u00e2n thon d\u00e0i, b\u01a1i r\u1ea5t nhanh.",
                "\u1ea8n m\u00ecnh trong r\u1ea1n \u0111\u00e1 ng\u1ea7m.", "Th\u1ecbt th\u01a1m ngon, ai c\u0169ng \u01b0a.", "G\u1eb7p nguy li\u1ec1n ph\u1ed3ng tr\u00f2n nh\u01b0 qu\u1ea3 b\u00f3ng.",
                "Th\u00e2n d\u1eb9t, l\u01b0\u1edbt \u00eam d\u01b0\u1edbi \u0111\u00e1y bi\u1ec3n.", "M\u0169i d\u00e0i nh\u01b0 thanh ki\u1ebfm s\u1eafc.", "Kh\u1ecfe m\u1ea1nh, k\u00e9o c\u1ea7n r\u1ea5t m\u1ea1nh.",
                "Th\u00e2n d\u00e0i tr\u01a1n, kh\u00f3 n\u1eafm gi\u1eef.", "S\u1ed1ng gi\u1eefa r\u1eb7ng h\u1ea3i qu\u1ef3.", "Hai m\u1eaft n\u1eb1m c\u00f9ng m\u1ed9t b\u00ean \u0111\u1ea7u.",
                "Hung d\u1eef, ch\u00faa t\u1ec3 bi\u1ec3n s\u00e2u." };
        String[] colors = { "V\u00e0ng", "B\u1ea1c", "\u0110\u1ecf", "Xanh", "\u0110en" };
        String[] colorTexts = { "V\u1ea3y v\u00e0ng \u00f3ng \u00e1nh.", "V\u1ea3y b\u1ea1c l\u1ea5p l\u00e1nh.", "To\u00e0n th\u00e2n \u0111\u1ecf r\u1ef1c.", "M\u00e0u xanh nh\u01b0 n\u01b0\u1edbc bi\u1ec3n.",
                "M\u00e0u \u0111en, hi\u1ebfm g\u1eb7p." };
        String[][] rare = { { "C\u1ef1 K\u00ecnh", "C\u00e1 voi kh\u1ed5ng l\u1ed3, s\u1ee9c m\u1ea1nh kinh ng\u01b0\u1eddi." },
                { "H\u1ea3i Qu\u00e1i", "Qu\u00e1i v\u1eadt bi\u1ec3n s\u00e2u, \u00edt ai th\u1ea5y \u0111\u01b0\u1ee3c." },
                { "B\u1ea1ch Tu\u1ed9c V\u01b0\u01a1ng", "T\u00e1m x\u00fac tu qu\u1ea5n ch\u1eb7t m\u1ecdi con m\u1ed3i." },
                { "Ma Ng\u01b0", "C\u00e1 ma \u1ea9n hi\u1ec7n trong s\u01b0\u01a1ng m\u00f9." }, { "Long V\u01b0\u01a1ng", "Vua c\u1ee7a bi\u1ec3n c\u1ea3, oai phong l\u1eabm li\u1ec7t." },
                { "Th\u1ee7y Qu\u00e1i", "Canh gi\u1eef \u0111\u00e1y h\u1ed3 t\u1eeb ng\u00e0n n\u0103m." }, { "Kim Long Ng\u01b0", "C\u00e1 r\u1ed3ng v\u00e0ng, \u0111i\u1ec1m l\u00e0nh hi\u1ebfm c\u00f3." },
                { "S\u00f2 Ng\u1ecdc", "B\u00ean trong c\u00f3 vi\u00ean ng\u1ecdc s\u00e1ng." }, { "R\u00f9a V\u00e0ng", "R\u00f9a th\u1ea7n mang l\u1ea1i may m\u1eafn." },
                { "Sao Bi\u1ec3n", "N\u0103m c\u00e1nh, b\u00e1m ch\u1eb7t v\u00e0o \u0111\u00e1." }, { "R\u01b0\u01a1ng B\u00e1u", "Ch\u1ee9a \u0111\u1ea7y v\u00e0ng b\u1ea1c ch\u00e2u b\u00e1u." },
                { "B\u00ecnh C\u1ed5", "B\u00e1u v\u1eadt ch\u00ecm t\u1eeb th\u1eddi xa x\u01b0a." } };
        fishInfo = new String[75][];
        spriteTable = new byte[75][][];
        for (int i = 0; i < 75; i++) {
            if (i < 63) {
                fishInfo[i] = new String[] { join(stems[i / 5], " ", colors[i % 5]), join(stemTexts[i / 5], " ", colorTexts[i % 5]) };
            } else {
                fishInfo[i] = rare[i - 63];
            }
            // Bodies 0-4 are the common fish, 5 the bosses (63-69), 6 the treasures (70-74).
            byte body = (byte) (i >= 70 ? 6 : i >= 63 ? 5 : i % 5);
            spriteTable[i] = new byte[][] { { body }, { body } };
        }
    }

    private static String join(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    /** First set-up step: the hook with the rod's stats; a retry comes back here without a release. */
    public final void setupRod(byte rod) {
        hook = new Drone(game);
        hook.speed = game.getRodSpeed(rod);
        hook.currentSpeed = hook.speed;
        hook.capacity = game.getRodLoad(rod);
        hook.power = game.getRodPower(rod);
        hook.movesRight = true;
        hook.paths = new byte[][][] { { { 0 } } };
        hook.frames = new short[1][][];
        hook.images = new Image[] { ImageLoader.loadImage("/hook/0.png") };
        hook.partLayout = ImageLoader.loadModel(1, 5, "/hook/hook.mou");
        actors = new Turret[0];
        drops = new int[40][6];
        rewards = new int[20][5];
        effects = new int[30][5];
        shotTicks = 0;
    }

    public final void setupPlayer() {
        player = new CooldownRing(game);
        player.level = game.stats[0];
        player.exp = game.stats[1];
        player.expToNext = GameEngine.expForLevel(player.level);
        player.maxStamina = game.maxStamina(player.level);
        player.stamina = player.maxStamina;
        player.rodId = game.currentRod;
        player.speed = 8;
        player.movesRight = true;
        player.x = game.mapLayer.width / 2;
        player.y = game.mapLayer.groundY;
        player.paths = PLAYER_PATHS;
        player.images = new Image[] { ImageLoader.loadImage("/player/0.png") };
        player.partLayout = ImageLoader.loadModel(1, 5, "/player/player.mou");
        player.frames = ImageLoader.loadFrames(1, 4, "/player/player.fl", "/player/player.frm");
    }

    /** Loads fish body 0..6 of the sprite bank. */
    public final void loadFishGroup(byte body) {
        if (body == 0) {
            bodyPaths = new byte[7][][][];
            bodyModules = new short[7][][];
            bodyFrames = new short[7][][][];
            partImages = new Image[7];
        }
        String name = String.valueOf(body);
        bodyPaths[body] = FISH_PATHS;
        bodyModules[body] = ImageLoader.loadModel(1, 5, join("/fish/", name, ".mou"));
        bodyFrames[body] = ImageLoader.loadFrames(2, 4, join("/fish/", name, ".fl"), join("/fish/", name, ".frm"));
        partImages[body] = ImageLoader.loadImage(join("/fish/", name, ".png"));
    }

    public final void loadEffects(byte part) {
        switch (part) {
            case 0:
                effectImages = new Image[] { ImageLoader.loadImage("/effect/0.png") };
                break;
            case 1:
                effectModules = ImageLoader.loadModel(3, 5, "/effect/effect.mou");
                break;
            case 2:
                effectFrames = ImageLoader.loadFrames(3, 4, "/effect/effect.fl", "/effect/effect.frm");
                break;
        }
    }

    public final void finishSetup() {
        hook.x = getRodTipX();
        hook.y = hook.homeY = hook.resetY = getSurfaceY();
        player.setState((byte) 0);
        player.update();
        hook.applyShape();
        game.canvas.camera.setPosition(player.x - 120, 0);
    }

    public final void releaseFish() {
        actors = null;
        bodyModules = null;
        bodyFrames = null;
        partImages = null;
    }

    public final void releaseEffects() {
        effectImages = null;
        effectModules = null;
        effectFrames = null;
        effects = null;
    }

    public final void releasePlayer() {
        player = null;
    }

    public final void releaseDrops() {
        drops = null;
        rewards = null;
    }

    public final void releaseHook() {
        hook = null;
    }

    /**
     * Adds one fish picked by the stage's weights (game.drops rows: ids, values, kinds, weights).
     * The timed bosses (game.bossIds) are left to the boss timer. At load time the fish are spread
     * over the map; later ones swim in from a side.
     */
    public final void spawnFish(boolean initial) {
        int total = 0;
        for (int k = 0; k < game.drops[0].length; k++) {
            if (!contains(game.bossIds, game.drops[0][k])) {
                total += game.drops[3][k];
            }
        }
        if (total <= 0) {
            return;
        }
        int roll = ImageLoader.pick(total);
        for (int k = 0; k < game.drops[0].length; k++) {
            if (!contains(game.bossIds, game.drops[0][k])) {
                roll -= game.drops[3][k];
                if (roll < 0) {
                    addFish(k, initial);
                    return;
                }
            }
        }
    }

    private static boolean contains(byte[] list, int value) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return true;
            }
        }
        return false;
    }

    private void addFish(int k, boolean initial) {
        Turret t = new Turret(game);
        t.fishId = (byte) game.drops[0][k];
        t.level = (byte) game.drops[1][k];
        t.mode = (byte) game.drops[2][k];
        // Weight on the hook: ten per point of value.
        t.power = t.level * 10;
        t.golden = t.mode == 1 && ImageLoader.pick(100) < 30;
        byte body = spriteTable[t.fishId][1][0];
        t.paths = bodyPaths[body];
        t.partLayout = bodyModules[body];
        t.frames = bodyFrames[body];
        t.images = new Image[spriteTable[t.fishId][0].length];
        for (int i = 0; i < t.images.length; i++) {
            t.images[i] = partImages[spriteTable[t.fishId][0][i]];
        }
        t.active = true;
        t.canMove = true;
        t.checkVisible = true;
        t.movesRight = ImageLoader.pick(2) == 0;
        int width = game.mapLayer.width;
        t.x = initial ? ImageLoader.pick(20, width - 20) : t.movesRight ? -30 : width + 30;
        t.y = ImageLoader.pick(game.mapLayer.groundY + 40, game.mapLayer.groundY + game.mapLayer.bottomBarHeight - 40);
        t.speed = ImageLoader.pick(1, 3);
        t.moveType = (byte) ImageLoader.pick(3);
        t.verticalSpeed = 1;
        // Everything but the common fish trails bubbles.
        t.canShoot = t.mode != 0;
        t.effectId = 1;
        t.mover = new MoveController(game, t);
        t.setState((byte) 1);
        if (t.mode == 2) {
            t.hp = t.maxHp = t.level * 100;
            // A boss crossing the screen's middle starts the stage's trigger-3 event.
            t.checkRange = game.hasStageEvent();
        }
        int slot = freeSlot();
        actors[slot] = t;
    }

    /** A free slot that no hooked fish still holds; the array grows when none is left. */
    private int freeSlot() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null && !contains(hook.queue, i)) {
                return i;
            }
        }
        Turret[] grown = new Turret[actors.length + 1];
        System.arraycopy(actors, 0, grown, 0, actors.length);
        actors = grown;
        return actors.length - 1;
    }

    /**
     * Stage input: 4/6/LEFT/RIGHT (or a drag) move the boat; 8/DOWN/5/FIRE or a tap casts the
     * hook and then reels it in; 7 or button 0 starts the charge skill, 9 or button 1 the power
     * skill.
     */
    public final void update() {
        if (game.subState == 0) {
            if ((InputHandler.pressKey(128) || InputHandler.isTouchInRect(game.canvas.buttonRects[0])) && game.skillInfo[0] > 0) {
                game.startSkill((byte) 0, false);
                return;
            }
            if ((InputHandler.pressKey(512) || InputHandler.isTouchInRect(game.canvas.buttonRects[1]))
                    && player.power >= GameEngine.chargeCost()) {
                game.startSkill((byte) 1, false);
                return;
            }
        }
        if (InputHandler.pressKey(16400) || InputHandler.isKeyHeld(16400)) {
            move(false);
        } else if (InputHandler.pressKey(32832) || InputHandler.isKeyHeld(32832)) {
            move(true);
        } else if (player.state == 1) {
            player.setState((byte) 0);
        }
        if (InputHandler.pressKey(8448 | 262176) || InputHandler.isGestureDone() && !onButton()) {
            if (player.held) {
                return;
            }
            if (hook.speedY == 0) {
                hook.speedY = hook.currentSpeed;
            } else if (!player.reeling) {
                reel();
            }
        }
    }

    private boolean onButton() {
        for (int i = 0; i < game.canvas.buttonRects.length; i++) {
            if (InputHandler.isTouchInRect(game.canvas.buttonRects[i])) {
                return true;
            }
        }
        return false;
    }

    private void move(boolean right) {
        player.movesRight = right;
        player.speedX = player.speed;
        if (player.state != 1) {
            player.setState((byte) 1);
        }
    }

    private void reel() {
        player.reeling = true;
        hook.speedY = -hook.currentSpeed;
    }

    /** Per-tick play: boat, hook, hooking, the catch at the surface, the boss timer and the camera. */
    public final void updateMovement() {
        player.update();
        if (player.x < 24) {
            player.x = 24;
        } else if (player.x > game.mapLayer.width - 24) {
            player.x = game.mapLayer.width - 24;
        }
        // As in GameEngine.applyRodStats: a loaded hook sinks at half speed, reeling is full speed.
        hook.currentSpeed = !player.reeling && hook.isLoaded() ? hook.speed / 2 : hook.speed;
        if (hook.speedY > 0) {
            hook.speedY = hook.currentSpeed;
        } else if (hook.speedY < 0) {
            hook.speedY = -hook.currentSpeed;
        }
        hook.update();
        if (player.hookLost && !player.held) {
            // The broken line is back: a new hook at the surface.
            player.hookLost = false;
            hook.y = hook.resetY;
            hook.applyShape();
        }
        if (!player.held) {
            if (hook.speedY > 0 && hook.bottom >= game.mapLayer.groundY + game.mapLayer.bottomBarHeight - 10) {
                reel();
            } else if (hook.speedY < 0 && hook.y <= getSurfaceY()) {
                land();
            } else if (hook.speedY != 0) {
                for (int i = 0; i < actors.length && !player.held; i++) {
                    Turret fish = actors[i];
                    if (fish != null && fish.active && fish.visible && !fish.caught && !fish.escaping && fish.state != 3
                            && ImageLoader.intersects(hook.hitX, hook.hitY, hook.hitRight, hook.hitBottom, fish.left, fish.top, fish.right, fish.bottom)) {
                        hookFish(i);
                    }
                }
            }
        }
        for (int i = 0; i < hook.queue.length; i++) {
            Turret fish = actors[hook.queue[i]];
            if (fish != null && !fish.escaping) {
                fish.x = hook.x;
                fish.y = hook.bottom + 4;
                fish.refresh();
            }
        }
        if (game.bossActive && !bossAlive() && --game.bossTimer <= 0) {
            game.bossTimer = 150;
            for (int k = 0; k < game.drops[0].length; k++) {
                if (game.drops[0][k] == game.bossIds[0]) {
                    addFish(k, false);
                    break;
                }
            }
        }
        game.canvas.camera.setPosition(player.x - 120, 0);
    }

    private boolean bossAlive() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && !actors[i].caught && contains(game.bossIds, actors[i].fishId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A boss with more hp than the rod's power takes the blow, jumps clear and pulls the line back.
     * Any other fish goes on the hook; a load above capacity breaks the line.
     */
    private void hookFish(int slot) {
        Turret fish = actors[slot];
        if (fish.mode == 2 && fish.hp > hook.power) {
            fish.hp -= hook.power;
            fish.hitCount++;
            fish.escaping = true;
            fish.landY = fish.y;
            fish.setState((byte) 4);
            fish.startMove(60, 50, 12, 0, fish.movesRight);
            reel();
            return;
        }
        fish.setState((byte) 3);
        hook.enqueue((byte) slot);
        if (hook.load > hook.capacity) {
            player.held = true;
            player.hookLost = true;
            player.heldTicks = 0;
            player.reeling = false;
            hook.speedY = 0;
            for (int i = 0; i < hook.queue.length; i++) {
                Turret queued = actors[hook.queue[i]];
                queued.escaping = true;
                queued.speed *= 2;
                queued.mover.reset();
                queued.setState((byte) 1);
            }
        }
    }

    /** The hook is back at the surface: everything on it is caught. */
    private void land() {
        byte[] caught = hook.queue;
        hook.queue = new byte[0];
        hook.load = 0;
        hook.speedY = 0;
        player.reeling = false;
        for (int i = 0; i < caught.length; i++) {
            Turret fish = actors[caught[i]];
            if (fish != null && !fish.caught) {
                catchFish(fish);
            }
        }
    }

    /**
     * The catch feedback, as the charge skill does it in GameEngine.updateSkill; fishCaught is
     * counted when the fish is retired in updateActors, for the skill's catches too.
     */
    private void catchFish(Turret fish) {
        fish.dying = true;
        fish.active = false;
        fish.caught = true;
        fish.setState((byte) 5);
        byte slot = game.indexOfCollection(fish.fishId);
        if (slot >= 0) {
            game.collected[slot] = 1;
        }
        for (int r = 0; r < game.rewardPairs.length; r += 2) {
            if (game.rewardPairs[r] == fish.fishId) {
                game.rewardCounts[r + 1]++;
                break;
            }
        }
        if (fish.mode == 2) {
            game.bossCaught++;
            if (fish.hp == fish.maxHp) {
                game.instantBossKill = true;
            }
            fish.hp = 0;
        }
        if (fish.mode == 1) {
            game.addDrop(fish.golden ? (byte) 1 : (byte) 2, fish.level);
        } else {
            int exp = game.expReward(game.selectedIndex, fish.level, player.level);
            int gold = game.goldReward(game.selectedIndex, fish.level);
            if (exp > 0) {
                spawnDrop((byte) 1, exp, ImageLoader.pick(fish.x - 20, fish.x + 20), fish.y, 0);
            }
            if (gold > 0) {
                spawnDrop((byte) 0, gold, ImageLoader.pick(fish.x - 20, fish.x + 20), fish.y, 0);
            }
        }
        player.power += fish.level * 50;
        if (player.power > GameEngine.chargeCost()) {
            player.power = GameEngine.chargeCost();
        }
        if (game.subState == 1) {
            game.caughtCount++;
        } else if (!contains(game.bossIds, fish.fishId)) {
            spawnFish(false);
        }
    }

    /** Retires caught fish, frees fish that fled off the map, moves the rest and the effects. */
    public final void updateActors() {
        for (int i = 0; actors != null && i < actors.length; i++) {
            Turret fish = actors[i];
            if (fish == null) {
                continue;
            }
            if (fish.dying) {
                if (fish.caught) {
                    game.fishCaught++;
                }
                if (contains(hook.queue, i)) {
                    hook.dequeue((byte) i);
                }
                actors[i] = null;
                continue;
            }
            if (!fish.canMove) {
                // Frozen by a stage event until its dialogue is closed.
                if (game.canvas.dialogActive) {
                    continue;
                }
                fish.canMove = true;
            }
            fish.update();
            if (fish.escaping && fish.mode == 2 && !fish.running) {
                fish.escaping = false;
                fish.mover.reset();
            }
            if (fish.x < -40 || fish.x > game.mapLayer.width + 40) {
                if (fish.escaping) {
                    actors[i] = null;
                    spawnFish(false);
                } else {
                    fish.movesRight = fish.x < 0;
                }
            }
        }
        for (int i = 0; effects != null && i < effects.length; i++) {
            if (effects[i][0] != 0 && ++effects[i][1] >= sequences[effects[i][0] - 1].length) {
                effects[i][0] = 0;
            }
        }
    }

    /**
     * Drops fly to the boat and are paid there; the player levels up from exp, and the saved stats
     * follow the player so that leaving the stage keeps the progress.
     */
    public final void updateDrops() {
        for (int i = 0; drops != null && i < drops.length; i++) {
            int[] drop = drops[i];
            if (drop[0] == 0) {
                continue;
            }
            if (drop[5] > 0) {
                drop[5]--;
                continue;
            }
            int dx = player.x - drop[3];
            int dy = player.y - 20 - drop[4];
            if (Math.abs(dx) <= 12 && Math.abs(dy) <= 12) {
                drop[0] = 0;
                pay(drop[1], drop[2], drop[3], drop[4]);
            } else {
                drop[3] += dx / 3 + (dx > 0 ? 4 : dx < 0 ? -4 : 0);
                drop[4] += dy / 3 + (dy > 0 ? 4 : dy < 0 ? -4 : 0);
            }
        }
        for (int i = 0; rewards != null && i < rewards.length; i++) {
            if (rewards[i][0] > 0) {
                rewards[i][0]--;
                rewards[i][4] -= 2;
            }
        }
        while (player.level < 99 && player.exp >= player.expToNext) {
            player.exp -= player.expToNext;
            player.level++;
            player.expToNext = GameEngine.expForLevel(player.level);
            player.maxStamina = game.maxStamina(player.level);
        }
        if (player.level >= 99 && player.exp > player.expToNext) {
            player.exp = player.expToNext;
        }
        game.stats[0] = player.level;
        game.stats[1] = player.exp;
    }

    private void pay(int type, int amount, int x, int y) {
        if (type == 0) {
            game.gold += amount;
            if (game.gold > 9999999) {
                game.gold = 9999999;
            }
        } else {
            player.exp += amount;
            game.addExp(amount, player.level);
        }
        for (int i = 0; i < rewards.length; i++) {
            if (rewards[i][0] == 0) {
                rewards[i] = new int[] { 10, type, amount, x, y };
                return;
            }
        }
    }

    /** A gold (type 0) or exp (type 1) drop; with every slot taken it is paid at once. */
    public final void spawnDrop(byte type, int amount, int x, int y, int delay) {
        for (int i = 0; i < drops.length; i++) {
            if (drops[i][0] == 0) {
                drops[i] = new int[] { 1, type, amount, x, y, delay };
                return;
            }
        }
        pay(type, amount, x, y);
    }

    public final boolean inView(int y) {
        Sprite camera = game.canvas.camera;
        return y >= camera.posY && y <= camera.posY + camera.height;
    }

    /** Power skill start: the player's one-shot animation. */
    public final void begin() {
        player.begin();
    }

    /** Power skill cast: a shot from (x, y) flying outward, toward the tapped point. */
    public final void castShot(int x, int y, boolean right) {
        shotX = x;
        shotY = y;
        shotRight = right;
        shotTicks = 8;
    }

    /** Power skill tick: the shot catches the fish it touches and strikes the first boss. */
    public final void updateShot() {
        if (shotTicks <= 0) {
            return;
        }
        shotTicks--;
        shotX += shotRight ? 20 : -20;
        startEffect((byte) 2, shotX, shotY, shotRight);
        for (int i = 0; i < actors.length; i++) {
            Turret fish = actors[i];
            if (fish != null && fish.visible && !fish.caught && !fish.escaping
                    && ImageLoader.intersects(shotX - 16, shotY - 16, shotX + 16, shotY + 16, fish.left, fish.top, fish.right, fish.bottom)) {
                if (fish.mode != 2) {
                    catchFish(fish);
                } else {
                    // The same blow as the charge skill's.
                    fish.hp -= 7000 + player.level * 100;
                    if (fish.hp < 0) {
                        fish.hp = 0;
                    }
                    fish.hitCount++;
                    shotTicks = 0;
                    return;
                }
            }
        }
    }

    /** The rod tip: start of the line. */
    public final int getRodTipX() {
        return player.movesRight ? player.x + 24 : player.x - 24;
    }

    public final int getRodTipY() {
        return player.y - 40;
    }

    /** The water surface, where the hook rests. */
    public final int getSurfaceY() {
        return game.mapLayer.groundY + 10;
    }

    /** Starts effect id at (x, y). */
    public final void startEffect(byte id, int x, int y, boolean facing) {
        for (int i = 0; effects != null && i < effects.length; i++) {
            if (effects[i][0] == 0) {
                effects[i] = new int[] { id + 1, 0, x, y, facing ? 1 : 0 };
                return;
            }
        }
    }

    public final void drawFrame(int frame, int x, int y, boolean facing) {
        game.canvas.drawLayer(effectImages, effectModules, effectFrames, x, y, frame, facing, true, false);
    }

    /** The stage's actors, drops, reward labels and effects, drawn by the canvas in states 11 and 15. */
    public final void paint() {
        if (player == null) {
            return;
        }
        Sprite camera = game.canvas.camera;
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].draw(camera);
            }
        }
        hook.draw(camera);
        player.draw(camera);
        Graphics g = game.canvas.painter.graphics;
        for (int i = 0; i < drops.length; i++) {
            if (drops[i][0] != 0) {
                g.setColor(drops[i][1] == 0 ? 0xffd700 : 0x40ff40);
                g.fillArc(camera.toLocalX(drops[i][3]) - 4, camera.toLocalY(drops[i][4]) - 4, 8, 8, 0, 360);
            }
        }
        for (int i = 0; i < rewards.length; i++) {
            if (rewards[i][0] > 0) {
                game.canvas.drawOutlinedText(new StringBuffer().append('+').append(rewards[i][2]).toString(), camera.toLocalX(rewards[i][3]), camera.toLocalY(rewards[i][4]), Graphics.HCENTER | Graphics.BASELINE,
                        rewards[i][1] == 0 ? 0xffd700 : 0x40ff40);
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] != 0) {
                drawFrame(sequences[effects[i][0] - 1][effects[i][1]], effects[i][2], effects[i][3], effects[i][4] != 0);
            }
        }
    }
}
