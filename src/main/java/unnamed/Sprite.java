/*
 * Draws an image either whole, when there is no FrameData, or as animation cells described by a
 * FrameData. A sequence and a time select the frame. Each frame change refreshes cellIndex,
 * boundsRect, baseRect and drawFlags in that order, because placement reads the cell and the flags
 * read the frame. draw places the cell relative to an anchor point, clips it against the
 * ClipCanvas rectangle, and uses directGraphics with a transform for mirrored cells. The plain
 * graphics path is used otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Sprite {

    /**
     * Scratch rectangle, rebuilt on every draw.
     */
    private Rect frameRect = new Rect();
    private Rect boundsRect = new Rect();
    /**
     * Cell placement for anchor (0,0), cached by drawOrigin and copied by draw when x and y are
     * both 0.
     */
    private Rect baseRect = new Rect();

    private Image image;
    private short[] indexTable;

    private FrameData animData;
    /**
     * duration holds an absolute end time (startTime plus the sequence length), not a length.
     */
    private int drawFlags, time, startTime, duration, sequence, frame, cellIndex;
    
    /**
     * animData may be null, and then the whole image is the only frame. sequence -1 means no
     * sequence, and cellIndex, 0 here, selects a still cell.
     */
    public Sprite(Image image, FrameData animData) {
        this.image = image;
        this.animData = animData;
        sequence = -1;
        updateBounds();
        drawOrigin();
        updateFlags();
    }

    public final void release() {
        image = null;
        indexTable = null;
        animData = null;
    }

    final int sequenceDuration(int sequence) {
        // The low six flag bits give frames per second; for example, 8 frames at 16 per second
        // last 500 ms.
        int fps = animData.sequenceFlags[sequence] & 0x3f;

        byte numFrames = animData.sequenceLengths[sequence];
        return 1000 * numFrames / fps;
    }

    public final int getOffsetX() {
        int offsetX = 0;
        if (sequence == -1) {
            return offsetX;
        } else {
            return offsetX + animData.cellOffsetX[sequence][frame];
        }
    }

    public final int getOffsetY() {
        int offsetY = 0;
        if (sequence == -1) {
            return offsetY;
        } else {
            return offsetY + animData.cellOffsetY[sequence][frame];
        }
    }

    public final int getWidth() {
        return boundsRect.width;
    }

    public final int getHeight() {
        return boundsRect.height;
    }

    private void placeRect(Rect rect, int x, int y) {
        if (animData == null) {
            rect.set(x, y, image.getWidth(), image.getHeight());
            return;
        }

        // Distance from the frame's top-left corner to the anchor. Cell flag 2 reflects it across
        // the frame width and flag 1 across its height; for example, width 20 and distance 5
        // become 14.
        int frameX = animData.boundsX[cellIndex] - animData.frameU[cellIndex];
        int frameY = animData.boundsY[cellIndex] - animData.frameV[cellIndex];
        int frameW = animData.frameW[cellIndex];
        int frameH = animData.frameH[cellIndex];

        if (sequence != -1) {
            if ((animData.cellFlags[sequence][frame] & 0x2) != 0) {
                frameX = frameW - 1 - frameX;
            }

            if ((animData.cellFlags[sequence][frame] & 0x1) != 0) {
                frameY = frameH - 1 - frameY;
            }

            frameX -= animData.cellOffsetX[sequence][frame];
            frameY -= animData.cellOffsetY[sequence][frame];
        }

        rect.set(x - frameX, y - frameY, frameW, frameH);
    }

    public final int getTime() {
        return time;
    }

    public final boolean isLooped() {
        return animData != null && sequence != -1 && ((animData.sequenceFlags[sequence] & 0x40) != 0);
    }

    /**
     * A looped sequence never finishes. Otherwise the sequence finishes once time passes the
     * stored end time, and it counts as finished straight away with no animation or sequence.
     */
    public final boolean isFinished() {
        return animData == null || sequence == -1 || ((animData.sequenceFlags[sequence] & 0x40) == 0) && (time > duration);
    }

    public final int getSequence() {
        return sequence;
    }

    public final void setSequence(int sequence, int time) {
        // An out-of-range index falls back to no sequence, which keeps the current cell as a still
        // frame.
        if (sequence < 0 || sequence >= animData.sequenceCount) {
            sequence = -1;
        }

        if (sequence == -1) {
            this.sequence = sequence;
            frame = cellIndex;
            this.startTime = 0;
            this.duration = 0;
            updateBounds();
            drawOrigin();
            updateFlags();
        } else {
            // Frame is reset to 0, so setTime may see no change and skip its refresh; for that
            // reason the refresh calls follow it unconditionally.
            frame = 0;
            this.startTime = time;
            this.duration = time + sequenceDuration(sequence);
            this.sequence = sequence;
            setTime(time);
            updateCell();
            updateBounds();
            drawOrigin();
            updateFlags();
        }
    }

    /**
     * Gives the full sequence length fixed by setSequence, not the time left, since the current
     * time is not read.
     */
    public final int getRemaining() {
        return duration - startTime;
    }

    public final boolean setTime(int time) {
        if (sequence == -1) {
            return false;
        }

        int oldFrame = frame;
        this.time = time;
        int timeDelta = this.time - startTime;
        int fps = animData.sequenceFlags[sequence] & 0x3f;
        // Frames elapsed since startTime; e.g. 10 step and 350 ms elapsed gives frame step 3.
        int step = fps * timeDelta / 1000;

        // A looped sequence wraps, and negative steps count back from the last frame; for example,
        // with 4 frames, step -1 gives 3 and step -2 gives 2. A sequence that is not looped clamps
        // to the first or last frame.
        if ((animData.sequenceFlags[sequence] & 0x40) != 0) {
            byte frameCount = animData.sequenceLengths[sequence];
            if (step < 0) {
                frame = (frameCount + (step + 1) % frameCount) - 1;
            } else {
                frame = step % frameCount;
            }
        } else {
            if (step < 0) {
                frame = 0;
            } else if (step >= animData.sequenceLengths[sequence]) {
                frame = animData.sequenceLengths[sequence] - 1;
            } else {
                frame = step;
            }
        }

        // Returns true only when the frame changed, and only then are the cached cell, bounds and
        // flags recomputed.
        if (oldFrame != frame) {
            updateCell();
            updateBounds();
            drawOrigin();
            updateFlags();
            return true;
        } else {
            return false;
        }
    }

    public final boolean drawAt(int sequence, ClipCanvas canvas, int x, int y) {
        // Restarting at time 0 makes the step 0, so this always draws the sequence's first frame.
        setSequence(sequence, 0);
        return draw(canvas, x, y);
    }

    public final boolean drawWithFlags(ClipCanvas canvas, int x, int y, int extraFlags) {
        int flags = this.drawFlags;
        // Mirrors the cell's place inside the bounds; for example, bounds x 0 and width 40 with a
        // base at x 5 and width 10 shift x by 20, so the cell lands at 25, which is 40 minus 15.
        // The extra flags apply to this call only and are restored afterwards.
        x += boundsRect.x + boundsRect.width - (baseRect.x + baseRect.width) - (baseRect.x - boundsRect.x);
        this.drawFlags |= extraFlags;
        boolean done = draw(canvas, x, y);
        this.drawFlags = flags;

        return done;
    }

    public final boolean draw(ClipCanvas canvas, int x, int y) {
        frameRect.set(baseRect);

        // The cached placement is reused for anchor (0,0); any other anchor recomputes it.
        if (x != 0 || y != 0) {
            placeRect(frameRect, x, y);
        }

        if (animData == null) {
            // Without FrameData, a plain draw goes through the canvas. Mirrored draws are
            // clip-tested here and drawn directly.
            if (drawFlags == 0) {
                return canvas.drawImage(image, frameRect.x, frameRect.y);
            } else {
                int drawX = frameRect.x;
                int drawY = frameRect.y;

                if (canvas.hasOrigin) {
                    drawX += canvas.originX;
                    drawY += canvas.originY;
                }

                canvas.scratchRect.set(drawX, drawY, image.getWidth(), image.getHeight());

                if (!canvas.scratchRect.intersect(canvas.clipRect)) {
                    return false;
                }

                // mirror bits of drawFlags become the transform of the direct graphics
                int transform = 0;
                if ((drawFlags & 0x80000000) != 0) {
                    transform = 8192;
                }
                if ((drawFlags & 0x40000000) != 0) {
                    transform |= 0x4000;
                }

                // directGraphics is used only when a mirror bit is set and the canvas reports it
                // ready; otherwise the image is drawn unmirrored.
                if (canvas.ready && transform != 0) {
                    canvas.directGraphics.drawImage(image, drawX, drawY, 20, transform);
                } else {
                    canvas.graphics.drawImage(image, drawX, drawY, 20);
                }
                return true;
            }
        }

        // Cell flag 4 hides the frame, so nothing is drawn.
        if (sequence != -1 && (((int) animData.cellFlags[sequence][frame]) & 4) != 0) {
            return false;
        }

        if (sequence != -1) {
            frameRect.x -= animData.sequenceX[sequence];
            frameRect.y -= animData.sequenceY[sequence];
        }

        int drawX = frameRect.x;
        int drawY = frameRect.y;
        int drawW = frameRect.width;
        int drawH = frameRect.height;
        short srcX = animData.frameX[cellIndex];
        short srcY = animData.frameY[cellIndex];

        if (canvas.hasOrigin) {
            drawX += canvas.originX;
            drawY += canvas.originY;
        }

        // Unmirrored path: the size is cut to the image, then only the part inside the clip is
        // copied. The source shifts by the amount clipped; for example, a clip starting 3 pixels
        // right of drawX reads from srcX plus 3.
        if (drawFlags == 0) {
            int maxW = image.getWidth() - srcX;
            if (drawW > maxW) {
                drawW = maxW;
            }

            int maxH = image.getHeight() - srcY;
            if (drawH > maxH) {
                drawH = maxH;
            }

            canvas.scratchRect.set(drawX, drawY, drawW, drawH);

            if (!canvas.scratchRect.intersect(canvas.clipRect)) {
                return false;
            }

            canvas.graphics.drawRegion(image, srcX + canvas.scratchRect.x - drawX, srcY + canvas.scratchRect.y - drawY,
                    canvas.scratchRect.width, canvas.scratchRect.height, 0, canvas.scratchRect.x, canvas.scratchRect.y, 20);
            return true;
        } else {
            canvas.scratchRect.set(drawX, drawY, drawW, drawH);
            // Intersecting narrows canvas.clipRect itself, so the clip is saved here and restored
            // at popClip.
            canvas.pushClip();

            // the whole image is drawn, clipped to the cell
            boolean visible = canvas.clipRect.intersect(canvas.scratchRect);
            canvas.graphics.setClip(canvas.clipRect.x, canvas.clipRect.y, canvas.clipRect.width, canvas.clipRect.height);

            if (visible) {
                int transform = 0;
                int imageX;
                if ((drawFlags & 0x80000000) != 0) {
                    transform = 8192;
                    // After a horizontal flip the cell's left edge sits at image width minus srcX
                    // minus the cell width; for example, width 100, srcX 10 and cell width 20 give
                    // imageX = drawX - 70. The vertical case works the same way.
                    imageX = drawX - (image.getWidth() - srcX - drawW);
                } else {
                    imageX = drawX - srcX;
                }

                int imageY;
                if ((drawFlags & 0x40000000) != 0) {
                    transform |= 0x4000;
                    imageY = drawY - (image.getHeight() - srcY - drawH);
                } else {
                    imageY = drawY - srcY;
                }

                if (canvas.ready && transform != 0) {
                    canvas.directGraphics.drawImage(image, imageX, imageY, 20, transform);
                } else {
                    canvas.graphics.drawImage(image, imageX, imageY, 20);
                }
            }

            canvas.popClip();
            // Returns true even when the cell lay outside the clip.
            return true;
        }
    }

    private void updateBounds() {
        if (animData == null) {
            boundsRect.set(0, 0, image.getWidth(), image.getHeight());
            return;
        }

        short boundsX;
        short boundsY;
        short boundsW;
        short boundsH;

        if (sequence == -1) {
            boundsX = animData.boundsX[cellIndex];
            boundsY = animData.boundsY[cellIndex];
            boundsW = animData.boundsW[cellIndex];
            boundsH = animData.boundsH[cellIndex];
        } else {
            boundsX = animData.sequenceX[sequence];
            boundsY = animData.sequenceY[sequence];
            boundsW = animData.sequenceW[sequence];
            boundsH = animData.sequenceH[sequence];
        }

        // Bounds are stored with their sign flipped, so boundsRect.x is the left edge relative to
        // the anchor.
        boundsRect.set(0 - boundsX, 0 - boundsY, boundsW, boundsH);
    }

    private void drawOrigin() {
        placeRect(baseRect, 0, 0);
    }

    private void updateCell() {
        if (sequence == -1) {
            cellIndex = frame;
            return;
        }

        // With a sequence, the cell comes from the sequence's frame table; without one, frame
        // already holds the cell.
        cellIndex = animData.cells[sequence][frame];
    }

    private void updateFlags() {
        drawFlags = 0;

        if (animData != null && sequence != -1) {
            byte flags = animData.cellFlags[sequence][frame];

            if ((flags & 2) != 0) {
                // Cell flag 2 becomes bit 31 and flag 1 becomes bit 30; draw reads these as
                // horizontal and vertical mirroring.
                drawFlags |= 0x80000000;
            }

            if ((flags & 1) != 0) {
                drawFlags |= 0x40000000;
            }
        }
    }

    /**
     * Requires a sequence and FrameData, since sequence -1 would index the arrays at -1.
     */
    public final int getFrameFlags() {
        return animData.cellFlags[sequence][frame];
    }
}
