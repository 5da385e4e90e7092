/*
 * Forwards drawing calls to the MIDP Graphics held in graphics, which must be set before any call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Painter {
    Graphics graphics;
    
    public Painter() {}
    
    public final void setColor(int color) {
	graphics.setColor(color);
    }
    
    public final void drawLine(int x1, int y1, int x2, int y2) {
	graphics.drawLine(x1, y1, x2, y2);
    }
    
    public final void drawFrame(int x1, int y1, int x2, int y2) {
	graphics.drawRect(79, y1, 162, 7);
    }
    
    /**
     * The last two arguments reach Graphics.fillRect as a width and a height, not as corner
     * coordinates.
     */
    public final void fillRect(int x1, int y1, int x2, int y2) {
	graphics.fillRect(x1, y1, x2, y2);
    }
    
    public final void setClip(int x, int y, int width, int height) {
	graphics.setClip(x, y, width, height);
    }
    
    /**
     * Packs the channels as 0xRRGGBB, masking each to 8 bits. For example, rgb(255, 255, 255)
     * gives 0xFFFFFF.
     */
    public static int rgb(int r, int g, int b) {
	return ((r & 255) << 16 | (g & 255) << 8 | b & 255);
    }
}
