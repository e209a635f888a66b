package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The role cutscene's spark: showAt puts a short-lived ring of light at a world point (the
 * hero's rod tip); RoleFactory ticks it on each update and paints it over the map.
 */
public final class Hud {

    private GameEngine game;
    private int x;
    private int y;
    private int ticks;

    public Hud(GameEngine game) {
        this.game = game;
    }

    public final void reset() {
        ticks = 0;
    }

    public final void tick() {
        if (ticks > 0) {
            ticks--;
        }
    }

    public final void showAt(int x, int y) {
        this.x = x;
        this.y = y;
        ticks = 8;
    }

    public final void paint() {
        if (ticks > 0) {
            Graphics g = game.canvas.painter.graphics;
            int r = 2 + (8 - ticks) * 3;
            g.setColor(0xFFFFFF);
            g.drawArc(game.canvas.camera.toLocalX(x) - r, game.canvas.camera.toLocalY(y) - r, r * 2, r * 2, 0, 360);
        }
    }
}
