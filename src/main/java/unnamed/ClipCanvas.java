/*
 * Draws through an MIDP Graphics while keeping its own clip rectangle, an optional origin offset
 * and a cached colour. Coordinates given to the draw methods are shifted by the origin, but clip
 * rectangles are in canvas coordinates. Rectangle work happens in the one shared scratchRect, so
 * each call overwrites what the previous call left there. The clip stack saves clipRect for nested
 * regions, and setClip and popClip apply the result to the Graphics.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClipCanvas {
    Graphics graphics;
    DirectGraphics directGraphics;
    /**
     * Current clip in canvas coordinates, kept within the canvas bounds by setClip.
     */
    Rect clipRect;
    Rect scratchRect;
    int originX;
    int originY;
    int width;
    int height;
    int currentColor;
    /**
     * True when either origin coordinate is non-zero; otherwise the draw methods skip the offset.
     */
    boolean hasOrigin;
    private Rect[] clipStack;
    private int stackTop;
    boolean ready;
    
    public ClipCanvas(final Graphics graphics, final int width, final int height) {
        this.ready = true;
        this.clipRect = new Rect();
        this.scratchRect = new Rect();
        this.clipStack = new Rect[16];
        this.graphics = graphics;
        this.currentColor = graphics.getColor();
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.width = width;
        this.height = height;
        this.clipRect.set(0, 0, width, height);
        for (int i = 0; i < 16; ++i) {
            this.clipStack[i] = new Rect();
        }
    }
    
    public final boolean drawImage(final Image image, int x, int y) {
        if (this.hasOrigin) {
            x += this.originX;
            y += this.originY;
        }
        // The image bounds are cut to the clip and only the visible part is drawn; an image 50
        // wide at x -10 with the clip starting at 0 leaves width 40, taken from source x 10. It
        // returns false when nothing overlaps.
        this.scratchRect.set(x, y, image.getWidth(), image.getHeight());
        if (!this.scratchRect.intersect(this.clipRect)) {
            return false;
        }
        this.graphics.drawRegion(image, this.scratchRect.x - x, this.scratchRect.y - y, this.scratchRect.width, this.scratchRect.height, 0, this.scratchRect.x, this.scratchRect.y, Graphics.TOP | Graphics.LEFT);
        return true;
    }
    
    public final boolean fillIfVisible(final Rect rect, final int frameColor, final int fillColor) {
        if (rect == null) {
            // A null rect means the whole canvas, without the origin offset.
            this.scratchRect.set(0, 0, this.width, this.height);
            // The frame is drawn only when the fill reached the clip.
            if (this.fillRect(this.scratchRect, fillColor)) {
                this.drawFrame(this.scratchRect, frameColor);
                return true;
            }
        }
        else if (this.fillRect(rect, fillColor)) {
            this.drawFrame(rect, frameColor);
            return true;
        }
        return false;
    }
    
    public final boolean drawFrame(final Rect rect, final int color) {
        if (rect != null) {
            if (this.hasOrigin) {
                this.scratchRect.set(rect.x + this.originX, rect.y + this.originY, rect.width, rect.height);
            }
            else {
                this.scratchRect.set(rect.x, rect.y, rect.width, rect.height);
            }
        }
        else {
            this.scratchRect.set(0, 0, this.width, this.height);
            this.scratchRect.intersect(this.clipRect);
            // In the null case the frame is the whole canvas cut to the clip, one row shorter.
            --this.scratchRect.height;
        }
        this.setColor(color);
        // Graphics.drawRect covers width+1 by height+1 pixels, so subtracting one keeps the
        // outline inside the rectangle.
        this.graphics.drawRect(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width - 1, this.scratchRect.height - 1);
        // The outline is drawn either way; the result only reports whether it overlaps the clip.
        return this.scratchRect.intersect(this.clipRect);
    }
    
    public final boolean fillRect(final Rect rect, final int color) {
        if (rect != null) {
            if (this.hasOrigin) {
                this.scratchRect.set(rect.x + this.originX, rect.y + this.originY, rect.width, rect.height);
            }
            else {
                this.scratchRect.set(rect.x, rect.y, rect.width, rect.height);
            }
        }
        else {
            this.scratchRect.set(0, 0, this.width, this.height);
        }
        if (!this.scratchRect.intersect(this.clipRect)) {
            return false;
        }
        this.setColor(color);
        this.graphics.fillRect(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width, this.scratchRect.height);
        return true;
    }
    
    public final boolean drawLine(int x1, int y1, int x2, int y2, final int color) {
        if (this.hasOrigin) {
            x1 += this.originX;
            y1 += this.originY;
            x2 += this.originX;
            y2 += this.originY;
        }
        this.setColor(color);
        // There is no clip check here; the Graphics clip crops the line, and the result is always
        // true.
        this.graphics.drawLine(x1, y1, x2, y2);
        return true;
    }
    
    public final void pushClip() {
        // Saves a copy into one of 16 preallocated slots without touching the Graphics; each push
        // needs a matching popClip.
        this.clipStack[this.stackTop++].set(this.clipRect);
    }
    
    public final void popClip() {
        this.clipRect.set(this.clipStack[--this.stackTop]);
        this.graphics.setClip(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
    }
    
    public final void setClipRect(final int x, final int y, final int width, final int height) {
        this.scratchRect.set(x, y, width, height);
        this.setClip(this.scratchRect);
    }
    
    public final void setClip(final Rect rect) {
        // Starts from the full canvas, so a new clip replaces the old one rather than narrowing
        // it; null gives the full canvas.
        this.clipRect.set(0, 0, this.width, this.height);
        if (rect != null) {
            this.clipRect.intersect(rect);
        }
        this.graphics.setClip(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
    }
    
    public final void setOrigin(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
        this.hasOrigin = (this.originX != 0 || this.originY != 0);
    }
    
    public final void setColor(final int currentColor) {
        // Skips redundant Graphics.setColor calls; the cache stays right only while colours are
        // changed through this method.
        if (this.currentColor != currentColor) {
            this.graphics.setColor(currentColor);
            this.currentColor = currentColor;
        }
    }
}
