/*
 * Wraps a bitmap font image and its parsed glyph data for the static TextRenderer, and adds
 * drawing, wrapping and measuring on top of it. load must run first, since it builds nativeFont
 * and copies the metrics. TextRenderer keeps one current font, so each method selects nativeFont
 * with setData before use, in case another font was made current in between. Wrapping goes through
 * getLineBreaks, whose array holds the line count in entry 0 followed by the line boundaries. The
 * alignment field chooses both the Graphics anchor and how far a box's x is shifted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    private Image fontImage;
    Object nativeFont;
    /**
     * 0 is left, 2 is centre and any other value is right; GameMenu sets it for a single draw and
     * puts it back to 0.
     */
    int alignment;
    int emWidth;
    int lineHeight;
    int leading;
    
    public BitmapFont() {
        this.alignment = 0;
    }
    
    public final void load(final String imageName, final String fontName) {
        try {
            this.fontImage = Image.createImage("/" + imageName);
        }
        catch (Exception ex) {
            GameCore.fatal("could not load font image: " + imageName);
        }
        this.nativeFont = TextRenderer.parseData(this.fontImage, Serialization.loadResource(fontName).data);
        // setData must come before the metric getters below, which read the current font.
        TextRenderer.setData(this.nativeFont);
        this.emWidth = TextRenderer.getEmWidth();
        this.lineHeight = TextRenderer.getRowHeight();
        this.leading = TextRenderer.getLeading();
    }

    // Graphics anchor for the current alignment: 0 = top-left, 2 = top-centre, otherwise top-right
    int baselineOffset() {
        int anchor;
        if (this.alignment == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        else if (this.alignment == 2) {
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        else {
            anchor = Graphics.TOP | Graphics.RIGHT;
        }

        return anchor;
    }
    
    public final short[] getLineBreaks(final ByteText text, final int width) {
        short[] lineBreaks = null;
        TextRenderer.setData(this.nativeFont);
        try {
            // With a null array wrapText supplies its own; if that throws, the retry fills a
            // 1024-entry array instead, and needing more than that is fatal.
            lineBreaks = TextRenderer.wrapText(text, null, width, (short)'|');
        }
        catch (Exception ignored) {
            try {
                lineBreaks = new short[1024];
                TextRenderer.wrapText(text, lineBreaks, width, (short)'|');
            }
            catch (Exception ex) {
                GameCore.fatal("maximum number of line breaks exceeded in FGFont.getLineBreaks");
            }
        }
        return lineBreaks;
    }

    public final void drawText(final Painter painter, final ByteText text, final int x, final int y) {
        TextRenderer.setGraphics(painter.graphics);
        TextRenderer.setData(this.nativeFont);
        TextRenderer.drawText(text, x, y, this.baselineOffset());
    }
    
    public final void drawTextAligned(final Painter painter, final ByteText text, int x, final int y, final int width) {
        // Moves x from the box's left edge to the anchor point: with x 40 and width 240, centre
        // gives 160 and right gives 280.
        if (this.alignment == 2) {
            x += width / 2;
        }
        else if (this.alignment == 1) {
            x += width;
        }
        TextRenderer.setGraphics(painter.graphics);
        TextRenderer.setData(this.nativeFont);
        final short[] lineBreaks = this.getLineBreaks(text, width);
        TextRenderer.drawLines(text, lineBreaks, 1, lineBreaks[0], x, y, this.baselineOffset());
    }
    
    /**
     * Draws at most maxLines of the wrapped text, starting at line firstLine (1 is the first).
     */
    public final void drawLines(final Painter painter, final ByteText text, final int firstLine, final int maxLines, int x, final int y, final int width) {
        TextRenderer.setGraphics(painter.graphics);
        TextRenderer.setData(this.nativeFont);
        final short[] lineBreaks = this.getLineBreaks(text, width);
        // Example: 5 lines, firstLine 4 and maxLines 3 give min(3, 2) = 2; a firstLine past the
        // last line gives 0 or less, and nothing is drawn.
        final int count = Math.min(maxLines, lineBreaks[0] - firstLine + 1);
        if (count <= 0) {
            return;
        }
        if (this.alignment == 2) {
            x += width / 2;
        }
        else if (this.alignment == 1) {
            x += width;
        }
        TextRenderer.drawLines(text, lineBreaks, firstLine, count, x, y, this.baselineOffset());
    }

    public final void drawSequence(final Painter painter, final Label label, final int x, final int y) {
        TextRenderer.setGraphics(painter.graphics);
        TextRenderer.setData(this.nativeFont);
        final short lines = label.lineBreaks[0];
        final short limit = label.lineBreaks[0];
        int count = lines;
        // Both bounds read entry 0, so count always equals the line count here.
        if (count - 1 >= limit) {
            count = limit + 1;
        }
        TextRenderer.drawLines(label.text, label.lineBreaks, 1, count, x, y, this.baselineOffset());
    }
    
    public final int measureWidth(final ByteText text) {
        TextRenderer.setData(this.nativeFont);
        return TextRenderer.measureText(text);
    }
    
    /**
     * The wrapped text height: lines times line height.
     */
    public final int textHeight(final ByteText text, final int width) {
        return this.lineCount(text, width) * this.lineHeight;
    }
    
    public final int lineCount(final ByteText text, final int width) {
        return this.getLineBreaks(text, width)[0];
    }
    
    public final int maxLineWidth(final ByteText text, final int width) {
        TextRenderer.setData(this.nativeFont);
        final short[] lineBreaks = this.getLineBreaks(text, width);
        int max = 0;
        // Line i runs from entry i+1 to entry i+2, so n lines need n+1 boundaries after the count;
        // text that wraps to no lines returns 0.
        for (int i = 0, size = lineBreaks[0]; i < size; ++i) {
            final short start = lineBreaks[i + 1];
            final int measureRange;
            if ((measureRange = TextRenderer.measureRange(text, start, lineBreaks[i + 2] - start)) > max) {
                max = measureRange;
            }
        }
        return max;
    }
}
