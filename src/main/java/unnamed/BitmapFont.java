package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Text drawing through the shared TextRenderer, which holds one active font; each call re-selects
 * this font's data first.
 */
final class BitmapFont {
    private Image fontImage;
    Object nativeFont;
    int alignment;
    int ascent;
    int lineHeight;
    int descent;
    
    public BitmapFont() {
        this.alignment = 0;
    }
    
    public final void load(final String s, final String s2) {
        try {
            this.fontImage = Image.createImage("/" + s);
        }
        catch (Exception ex) {
            // fatal is followed by parseData; with no image that gets null.
            GameCore.fatal("could not load font image: " + s);
        }
        this.nativeFont = TextRenderer.parseData(this.fontImage, Serialization.loadResource(s2).data);
        TextRenderer.setData(this.nativeFont);
        this.ascent = TextRenderer.getLineHeight();
        this.lineHeight = TextRenderer.getRowHeight();
        this.descent = TextRenderer.getAscent();
    }

    // Graphics anchor for the current alignment: 0 = top-left, 2 = top-centre, otherwise top-right
    int baselineOffset() {
        int n;
        if (this.alignment == 0) {
            n = 20;
        }
        else if (this.alignment == 2) {
            n = 17;
        }
        else {
            n = 24;
        }

        return n;
    }
    
    public final short[] getLineBreaks(final ByteText byteText, final int n) {
        short[] wrapText = null;
        TextRenderer.setData(this.nativeFont);
        try {
            // First attempt lets the renderer size the break table; on failure a fixed 1024-entry
            // table is tried.
            wrapText = TextRenderer.wrapText(byteText, null, n, (short)124);
        }
        catch (Exception ignored) {
            try {
                wrapText = new short[1024];
                TextRenderer.wrapText(byteText, wrapText, n, (short)124);
            }
            catch (Exception ex) {
                GameCore.fatal("maximum number of line breaks exceeded in FGFont.getLineBreaks");
            }
        }
        return wrapText;
    }

    public final void drawText(final Painter painter, final ByteText byteText, final int n, final int n2) {
        final Painter painter2 = painter;
        TextRenderer.setGraphics(painter2.graphics);
        final Object nativeFont = this.nativeFont;
        TextRenderer.setData(nativeFont);
        TextRenderer.drawText(byteText, n, n2, this.baselineOffset());
    }
    
    public final void drawTextAligned(final Painter painter, final ByteText byteText, int n, final int n2, final int n3) {
        if (this.alignment == 2) {
            n += n3 / 2;
        }
        else if (this.alignment == 1) {
            n += n3;
        }
        final Painter painter2 = painter;
        TextRenderer.setGraphics(painter2.graphics);
        final Object nativeFont = this.nativeFont;
        TextRenderer.setData(nativeFont);
        final short[] lineBreaks = this.getLineBreaks(byteText, n3);
        // Table layout: entry 0 is the line count, entries 1.. are line start offsets, so lines
        // 1..count are drawn.
        TextRenderer.drawLines(byteText, lineBreaks, 1, lineBreaks[0], n, n2, this.baselineOffset());
    }
    
    /**
     * Draws at most maxLines of the wrapped text, starting at line firstLine (1 is the first).
     */
    public final void drawLines(final Painter painter, final ByteText byteText, final int firstLine, final int maxLines, int n, final int n2, final int n3) {
        TextRenderer.setGraphics(painter.graphics);
        TextRenderer.setData(this.nativeFont);
        final short[] lineBreaks = this.getLineBreaks(byteText, n3);
        final int count = Math.min(maxLines, lineBreaks[0] - firstLine + 1);
        if (count <= 0) {
            return;
        }
        if (this.alignment == 2) {
            n += n3 / 2;
        }
        else if (this.alignment == 1) {
            n += n3;
        }
        TextRenderer.drawLines(byteText, lineBreaks, firstLine, count, n, n2, this.baselineOffset());
    }

    public final void drawSequence(final Painter painter, final Label label, final int n, final int n2) {
        final Painter painter2 = painter;
        TextRenderer.setGraphics(painter2.graphics);
        final Object nativeFont = this.nativeFont;
        TextRenderer.setData(nativeFont);
        final short n3 = label.lineBreaks[0];
        final short n4 = label.lineBreaks[0];
        int n5 = n3;
        // Both bounds read entry 0, so n5 always equals the line count here.
        if (n5 - 1 >= n4) {
            n5 = n4 + 1;
        }
        TextRenderer.drawLines(label.text, label.lineBreaks, 1, n5, n, n2, this.baselineOffset());
    }
    
    public final int measureWidth(final ByteText byteText) {
        TextRenderer.setData(this.nativeFont);
        return TextRenderer.measureText(byteText);
    }
    
    /**
     * Despite the name this returns the wrapped text height: lines times line height.
     */
    public final int stringWidth(final ByteText byteText, final int n) {
        return this.lineCount(byteText, n) * this.lineHeight;
    }
    
    public final int lineCount(final ByteText byteText, final int n) {
        return this.getLineBreaks(byteText, n)[0];
    }
    
    public final int maxLineWidth(final ByteText byteText, final int n) {
        TextRenderer.setData(this.nativeFont);
        final short[] lineBreaks = this.getLineBreaks(byteText, n);
        int max = 0;
        for (int i = 0, size = lineBreaks[0]; i < size; ++i) {
            final short n2 = lineBreaks[i + 1];
            final int measureRange;
            // Each line's width spans from its start offset to the next entry, so the table holds
            // count+1 offsets.
            if ((measureRange = TextRenderer.measureRange(byteText, n2, lineBreaks[i + 2] - n2)) > max) {
                max = measureRange;
            }
        }
        return max;
    }
}
