/*
 * Loads and draws a battle map: a bottom-aligned tiled background image, two scrolling wave strips
 * along the waterline, and a pool of rising particles. loadMap fixes the area at 480 by 320,
 * derives groundY, sizes the camera through the game, and allocates 50 particle slots; unloadMap
 * drops the images. Each frame the caller advances state with scrollWaves and updateParticles and
 * draws with drawBackground, drawWater and drawParticles through the canvas painter, which skips
 * anything off camera. Particle slots are reused in place; a slot is free while its first field is
 * 0. A particle's type selects a frame sequence in game.battle.sequences.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapLayer {

    private GameEngine game;

    public int width;
    public int height;
    public int bottomBarHeight;
    public int groundY;

    private Image[] waveImages;
    private int[] waveWidths = new int[2];
    private int[] waveOffsets = new int[2];
    private final byte[] waveSpeeds = new byte[] { 3, 3 };

    private byte mapId = -1;
    private Image mapImage;
    private int mapImageWidth;
    private int mapImageHeight;

    // Each particle: active, type, x, y, frame, direction, step limit, step count
    private short[][] particles;
    private short spawnInterval;
    private short spawnTimer;
    private byte[] particleTypes = new byte[] { 1, 2, 3, 4 };
    private byte[] particleDirections = new byte[] { 0, 1, 2 };

    public MapLayer(GameEngine game) {
        this.game = game;
    }

    public final void loadMap(byte mapIndex) {
        loadWaveImages();

        // Reloads only when no image is cached or the index changed; the same map keeps its image.
        if (mapImage == null || (mapImage != null && mapId != mapIndex)) {
            mapImage = ImageLoader.loadImage(new StringBuffer().append("/map/").append(mapIndex).append(".png").toString());
        }
        mapImageWidth = mapImage.getWidth();
        mapImageHeight = mapImage.getHeight();

        mapId = mapIndex;
        width = 480;
        height = 320;
        bottomBarHeight = 190;
        // With the fixed sizes, groundY = 320 - 190 - 20 = 110.
        groundY = height - bottomBarHeight - 20;

        game.setupCamera(width, height);

        // Replaces the whole particle array, so every load clears any live particles.
        allocParticles(50);
    }

    public final void unloadMap() {
        releaseWaveImages();
        mapImage = null;
        mapId = -1;
        ImageLoader.collectGarbage();
    }

    private void loadWaveImages() {
        if (waveImages == null) {
            waveImages = new Image[2];
            waveImages[0] = ImageLoader.loadImage("/map/bolang1.png");
            waveImages[1] = ImageLoader.loadImage("/map/bolang2.png");
        }
        waveWidths[0] = waveImages[0].getWidth();
        waveWidths[1] = waveImages[1].getWidth();
        // Restarts both strips at offset zero on each load.
        waveOffsets = new int[waveOffsets.length];
    }

    private void releaseWaveImages() {
        if (waveImages != null) {
            for (byte i = 0; i < waveImages.length; i++) {
                waveImages[i] = null;
            }
            waveImages = null;
        }
    }

    public final void drawBackground() {
        // Tiles enough copies to span the width. Example: a 200 pixel image gives 480/200 + 1 = 3
        // copies covering 600 pixels.
        for (short i = 0; i < width / mapImageWidth + 1; i++) {
            game.canvas.painter.drawIfVisible(mapImage, mapImageWidth * i, height - mapImageHeight, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawWater() {
        drawWaves();
    }

    /**
     * Each offset grows by 3 per call and returns to 0 once it passes the image width. Example:
     * width 100, offset 99 becomes 102, which exceeds 100, so it resets to 0.
     */
    public final void scrollWaves() {
        for (byte i = 0; i < waveOffsets.length; i++) {
            waveOffsets[i] += waveSpeeds[i];
            if (waveOffsets[i] - waveWidths[i] > 0) {
                waveOffsets[i] = 0;
            }
        }
    }

    private void drawWaves() {
        drawWaveRow((byte) 0, groundY);
        // The second strip sits 7 pixels below the first.
        drawWaveRow((byte) 1, groundY + 7);
    }

    private void drawWaveRow(byte index, int y) {
        // This copy sits one width left of the offset, so no gap opens at the left edge as the
        // strip scrolls right.
        game.canvas.painter.drawIfVisible(waveImages[index], waveOffsets[index] - waveWidths[index], y, 0, Graphics.TOP | Graphics.LEFT);
        for (byte k = 0; k < game.canvas.camera.areaWidth / waveWidths[index] + 1; k++) {
            game.canvas.painter.drawIfVisible(waveImages[index], waveOffsets[index] + k * waveWidths[index], y, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void allocParticles(int capacity) {
        particles = new short[capacity][8];
        spawnInterval = 30;
        // Starting at the interval makes the first updateParticles call spawn at once.
        spawnTimer = spawnInterval;
    }

    public final void updateParticles() {
        moveParticles();
        if (particles == null) {
            return;
        }
        spawnTimer++;
        if (spawnTimer >= spawnInterval) {
            spawnTimer = 0;
            spawnParticles(ImageLoader.pick(2, 3));
        }
    }

    private void spawnParticles(int count) {
        if (particles == null) {
            return;
        }
        for (short i = 0; i < count; i++) {
            // Particles start 20 pixels inside each side edge, at groundY + bottomBarHeight = 300,
            // near the bottom of the 320 pixel area.
            spawnParticle(ImageLoader.pick(20, width - 20), groundY + bottomBarHeight);
        }
    }

    private void spawnParticle(int x, int y) {
        if (particles == null) {
            return;
        }
        // Takes the first free slot; when all slots are busy the new particle is dropped.
        for (short i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                particles[i][0] = 1;
                particles[i][1] = particleTypes[ImageLoader.pick(particleTypes.length)];
                particles[i][2] = (short) x;
                particles[i][3] = (short) y;
                particles[i][4] = 0;
                randomizeParticle(i);
                return;
            }
        }
    }

    private void moveParticles() {
        if (particles == null) {
            return;
        }
        for (short i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                continue;
            }
            // A particle is freed once it leaves 0..width horizontally or rises above groundY. At
            // 2 pixels per step, one starting at 300 lasts about 95 steps.
            if (particles[i][2] < 0 || particles[i][2] > width || particles[i][3] < groundY) {
                particles[i][0] = 0;
                continue;
            }
            particles[i][4]++;
            // Types run from 1 to 4, so battle.sequences needs at least five entries.
            if (particles[i][4] >= game.battle.sequences[particles[i][1]].length) {
                // The frame index wraps to 0 at the end of its type's sequence.
                particles[i][4] = 0;
            }
            updateParticle(i);
        }
    }

    private void updateParticle(short i) {
        // When the step count reaches the step limit, the particle gets a new direction and limit.
        if (particles[i][7] >= particles[i][6]) {
            randomizeParticle(i);
        }
        animateParticle(i);
    }

    private void animateParticle(short i) {
        particles[i][7]++;
        // Direction 0 rises straight up, 1 goes up and left, 2 goes up and right, each by 2 pixels
        // per step.
        switch (particles[i][5]) {
            case 0:
                particles[i][3] -= 2;
                break;

            case 1:
                particles[i][2] -= 2;
                particles[i][3] -= 2;
                break;

            case 2:
                particles[i][2] += 2;
                particles[i][3] -= 2;
                break;
        }
    }

    private void randomizeParticle(short i) {
        particles[i][5] = particleDirections[ImageLoader.pick(particleDirections.length)];
        // The step limit is 10 plus ImageLoader.pick(5).
        particles[i][6] = (short) (10 + ImageLoader.pick(5));
        particles[i][7] = 0;
    }

    public final void drawParticles() {
        if (particles == null) {
            return;
        }
        for (short i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                continue;
            }
            game.battle.drawFrame(game.battle.sequences[particles[i][1]][particles[i][4]], particles[i][2], particles[i][3], true);
        }
    }
}
