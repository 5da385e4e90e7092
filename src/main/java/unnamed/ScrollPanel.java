/*
 * Draws a rectangular region of a SpriteImage. offsetX, offsetY, width and height select that
 * region, and when mirrored is set the flip offsets shift the position it is drawn at.
 */
package unnamed;

final class ScrollPanel extends SpriteImage {

    public ScrollPanel() {
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void draw(Painter painter, int x, int y) {
        if (mirrored) {
            x -= flipOffsetX;
            y -= flipOffsetY;
        }

        super.drawRegion(painter, x, y, offsetX, offsetY, width, height);
    }

    /**
     * Ignores x and y and centres the panel on column 160 at row 30; for example, width 100 draws
     * at x 110.
     */
    public final void drawFixed(Painter painter, int x, int y) {
        draw(painter, 160 - width / 2, 30);
    }

    /**
     * Arguments are relative to the panel. Negative offsets clamp to 0 and the size is cut at the
     * panel edge; for example, offset 30 and width 50 in a 60-wide panel draw 30 pixels. The
     * panel's own offset is added after that.
     */
    public final void drawRegion(Painter painter, int x, int y, int offsetX, int offsetY, int width, int height) {
        if (offsetX < 0) {
            offsetX = 0;
        }

        if (offsetY < 0) {
            offsetY = 0;
        }

        if (offsetX + width > this.width) {
            width = this.width - offsetX;
        }

        if (offsetY + height > this.height) {
            height = this.height - offsetY;
        }

        offsetX += this.offsetX;
        offsetY += this.offsetY;

        if (mirrored) {
            x -= flipOffsetX;
            y -= flipOffsetY;
        }

        super.drawRegion(painter, x, y, offsetX, offsetY, width, height);
    }

    /**
     * Swaps in the reflected flip offset for the parent call only; for example, width 20 with
     * flipOffsetX 3 uses 16.
     */
    public final void drawMirroredH(Painter painter, int x, int y) {
        int offsetX = flipOffsetX;
        flipOffsetX = width - flipOffsetX - 1;
        super.drawMirroredH(painter, x, y);
        flipOffsetX = offsetX;
    }

    public final void drawMirroredV(Painter painter, int x, int y) {
        int offsetY = flipOffsetY;
        flipOffsetY = height - flipOffsetY - 1;
        super.drawMirroredV(painter, x, y);
        flipOffsetY = offsetY;
    }

    int offsetX;
    int offsetY;
    int width;
    int height;
    int flipOffsetX;
    int flipOffsetY;
    boolean mirrored;
}
