package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Graphics with a software clip rect and optional origin offset; scratchRect is reused by
 * every call, so results are valid only until the next one.
 */
public class ClipCanvas {
    Graphics graphics;
    DirectGraphics directGraphics;
    Rect clipRect;
    Rect scratchRect;
    int originX;
    int originY;
    int width;
    int height;
    int currentColor;
    boolean hasOrigin;
    private Rect[] clipStack;
    private int stackTop;
    boolean ready;
    
    public ClipCanvas(final Graphics graphics, final int width, final int height) {
        this.ready = true;
        this.clipRect = new Rect();
        this.scratchRect = new Rect();
        // Fixed 16-level clip stack; more than 16 pushes without pops overflows the array.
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
    
    public final boolean drawImage(final Image image, int n, int n2) {
        if (this.hasOrigin) {
            n += this.originX;
            n2 += this.originY;
        }
        this.scratchRect.set(n, n2, image.getWidth(), image.getHeight());
        if (!this.scratchRect.intersect(this.clipRect)) {
            return false;
        }
        // Only the visible part of the image is drawn; source offsets are the clipped position
        // minus the image position.
        this.graphics.drawRegion(image, this.scratchRect.x - n, this.scratchRect.y - n2, this.scratchRect.width, this.scratchRect.height, 0, this.scratchRect.x, this.scratchRect.y, 20);
        return true;
    }
    
    public final boolean fillIfVisible(final Rect rect, final int n, final int n2) {
        if (rect == null) {
            this.scratchRect.set(0, 0, this.width, this.height);
            if (this.fillRect(this.scratchRect, n2)) {
                this.drawFrame(this.scratchRect, n);
                return true;
            }
        }
        else if (this.fillRect(rect, n2)) {
            this.drawFrame(rect, n);
            return true;
        }
        return false;
    }
    
    public final boolean drawFrame(final Rect rect, final int n) {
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
            final Rect scratchRect;
            // The full-screen frame is drawn one pixel shorter at the bottom.
            --(scratchRect = this.scratchRect).height;
        }
        this.setColor(n);
        // drawRect covers width+1 by height+1 pixels, hence the minus ones.
        this.graphics.drawRect(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width - 1, this.scratchRect.height - 1);
        // The return value only reports visibility; the outline is drawn unclipped by this check.
        return this.scratchRect.intersect(this.clipRect);
    }
    
    public final boolean fillRect(final Rect rect, final int n) {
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
        this.setColor(n);
        this.graphics.fillRect(this.scratchRect.x, this.scratchRect.y, this.scratchRect.width, this.scratchRect.height);
        return true;
    }
    
    public final boolean drawLine(int n, int n2, int n3, int n4, final int n5) {
        if (this.hasOrigin) {
            n += this.originX;
            n2 += this.originY;
            n3 += this.originX;
            n4 += this.originY;
        }
        this.setColor(n5);
        this.graphics.drawLine(n, n2, n3, n4);
        return true;
    }
    
    public final void pushClip() {
        // Only the soft clip is saved; Graphics' clip is restored in popClip.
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
        // The new clip is always confined to the canvas bounds; null means the whole canvas.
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
        // Color is cached so unchanged colors skip the Graphics call; it assumes nothing else
        // changes the Graphics color.
        if (this.currentColor != currentColor) {
            this.graphics.setColor(currentColor);
            this.currentColor = currentColor;
        }
    }
}
