/*
 * Describes a view window that sits at (posX, posY) in world space and at (offsetX, offsetY) on
 * screen, along with an area the window must stay inside. toLocal and toGlobal convert between the
 * two spaces and are inverses. setPosition and clampPosition keep the window inside the area.
 * isColliding builds a rectangle from an anchor point and tests whether it overlaps the window.
 */
package unnamed;

public final class Sprite {

    public int offsetX;

    public int offsetY;

    public int posX;

    public int posY;

    public int width;

    public int height;

    public int areaX;

    public int areaY;

    public int areaWidth;

    public int areaHeight;

    public ImageDrawer painter;
    /// collision
    public int left;
    public int right;
    public int top;
    public int bottom;

    public final int toLocalX(int x) {
        // Example: posX 100 and offsetX 10 map world x 150 to screen x 60; toGlobalX(60) gives 150
        // back.
        return (x - this.posX) + this.offsetX;
    }

    public final int toLocalY(int y) {
        return (y - this.posY) + this.offsetY;
    }

    public final int toGlobalX(int x) {
        return (x + this.posX) - this.offsetX;
    }

    public final int toGlobalY(int y) {
        return (y + this.posY) - this.offsetY;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        // Clamps with zero delta, so the area and size must be set before the position.
        clampPosition(0, 0);
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.areaX = x;
        this.areaY = y;
        this.areaWidth = width;
        this.areaHeight = height;
    }

    private void setRect(int x, int y, int width, int height) {
        left = x;
        right = x + width;
        top = y;
        bottom = y + height;
    }

    // direction picks the anchor corner; 4..7 swap width and height
    public final boolean isColliding(int x, int y, int width, int height, int direction) {
        switch (direction) {
            case 0:
                setRect(x, y, width, height);
                break;

            case 1:
                setRect(x, y - height, width, height);
                break;

            case 2:
                setRect(x - width, y, width, height);
                break;

            case 3:
                setRect(x - width, y - height, width, height);
                break;

            case 4:
                setRect(x, y, height, width);
                break;

            case 5:
                setRect(x - height, y, height, width);
                break;

            case 6:
                setRect(x, y - width, height, width);
                break;

            case 7:
                setRect(x - height, y - width, height, width);
                break;

            default:
                break;
        }
        // Example for direction 3: x 50, y 40, width 10, height 6 gives left 40, right 50, top 34,
        // bottom 40. Any other direction value keeps the rectangle from the previous call.
        return ImageLoader.intersects(left, top, right, bottom, posX, posY, posX + this.width, posY + this.height);
    }

    /**
     * Moves by (dx, dy) but snaps to an edge once it is reached: with area 0..240, width 40, posX
     * 195 and dx 10, posX becomes 200, not 205.
     */
    public final void clampPosition(int dx, int dy) {
        // The lower edge is tested first, so an area narrower than the width pins posX to areaX.
        if (posX + dx <= areaX) {
            posX = areaX;
        } else if (posX + dx + width >= areaX + areaWidth) {
            posX = areaX + areaWidth - width;
        } else {
            posX = posX + dx;
        }

        if (posY + dy <= areaY) {
            posY = areaY;
        } else if (posY + dy + height >= areaY + areaHeight) {
            posY = areaY + areaHeight - height;
        } else {
            posY = posY + dy;
        }
    }
}
