/*
 * Draws images and image regions onto a MIDP Graphics target under the eight transform codes 0 to
 * 7 used by drawRegion, and skips images that fall outside a camera rectangle. drawIfVisible tests
 * an image's bounds in world coordinates against the camera, then passes camera-local coordinates
 * to drawSprite. drawSprite uses plain drawImage when there is no transform. The graphics and
 * camera fields are public and must be set before any draw call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDrawer {

    public Graphics graphics;
    public Sprite camera;

    /**
     * Keeps the drawn region anchored at destX/destY by moving the top-left point by the region's
     * size. For transforms 4 to 7 the region is drawn h wide and w tall, so the shifts swap.
     * Example: w=10, h=20, transform 5, dest (100,50) is drawn at (80,50). A transform outside 0
     * to 7 draws nothing.
     */
    public final void drawTransformed(Image image, int srcX, int srcY, int w, int h, int transform, int destX, int destY) {
        int topLeft = Graphics.TOP | Graphics.LEFT;
        switch (transform) {
            case 0:
                graphics.drawRegion(image, srcX, srcY, w, h, transform, destX, destY, topLeft);
                break;
            case 1:
                graphics.drawRegion(image, srcX, srcY, w, h, transform, destX, destY - h, topLeft);
                break;
            case 2:
                graphics.drawRegion(image, srcX, srcY, w, h, transform, destX - w, destY, topLeft);
                break;
            case 3:
                graphics.drawRegion(image, srcX, srcY, w, h, transform, destX - w, destY - h, topLeft);
                break;
            case 4:
                graphics.drawRegion(image, srcX, srcY, w, h, transform, destX, destY, topLeft);
                break;
            case 5:
                graphics.drawRegion(image, srcX, srcY, w, h, transform, destX - h, destY, topLeft);
                break;
            case 6:
                graphics.drawRegion(image, srcX, srcY, w, h, transform, destX, destY - w, topLeft);
                break;
            case 7:
                graphics.drawRegion(image, srcX, srcY, w, h, transform, destX - h, destY - w, topLeft);
                break;
        }
    }

    public final void drawSprite(Image image, int x, int y, int transform, int anchor) {
        // Transform 0 goes through drawImage; any other transform draws the whole image as one
        // region with the caller's anchor.
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    // Draws only when the image overlaps the camera view, in camera coordinates.
    public final void drawIfVisible(Image image, int x, int y, int transform, int anchor) {
        boolean visible = false;
        if (transform < 4) {
            visible = ImageLoader.intersects(x, y, x + image.getWidth(), y + image.getHeight(), camera.posX, camera.posY, camera.posX + camera.width, camera.posY + camera.height);
        } else if (transform == 5 && anchor == (Graphics.VCENTER | Graphics.RIGHT)) {
            // The box ends at x and is centred on y, sized by the rotated image: image height
            // wide, image width tall.
            visible = ImageLoader.intersects(x - image.getHeight(), y - (image.getWidth() >> 1), x, y + (image.getWidth() >> 1), camera.posX, camera.posY, camera.posX + camera.width, camera.posY + camera.height);
        } else {
            // The remaining transforms test a box from (x,y) with width and height swapped.
            visible = ImageLoader.intersects(x, y, x + image.getHeight(), y + image.getWidth(), camera.posX, camera.posY, camera.posX + camera.width, camera.posY + camera.height);
        }
        if (visible) {
            // Only the draw position becomes camera-local; the visibility test above uses world
            // coordinates.
            drawSprite(image, camera.toLocalX(x), camera.toLocalY(y), transform, anchor);
        }
    }
}
