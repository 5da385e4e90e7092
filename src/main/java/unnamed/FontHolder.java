/*
 * Wraps one bitmap font built from an image and a data block, and makes it the renderer's current
 * font before every measure or draw. The static loadedFontId is shared by all instances and
 * records which font id the renderer was last given, so activate only calls setFont when that id
 * differs. load has to run first: it creates the font object, activates it, and then reads line
 * height and ascent from the renderer.
 */
package unnamed;

import javax.microedition.lcdui.Image;

class FontHolder
{
    private int fontId;
    private Object font;
    private Image image;
    private byte[][] fontData;
    private int lastIndex;
    // Id of the font currently set on the renderer
    private static int loadedFontId = -1;
    private int spacing;
    private int height;

    FontHolder(int id)
    {
        this.lastIndex = -1;
        this.fontId = id;
    }

    public final boolean activate()
    {
        if(loadedFontId == this.fontId)
        {
            return false;
        }
        else
        {
            TextRenderer2.setFont(this.font);
            loadedFontId = this.fontId;
            return true;
        }
    }

    /**
     * Builds the font from the image and the single data block, then caches metrics; returns false
     * when createFont gave null, though height and spacing are still read.
     */
    public final boolean load(int imageId, int dataId, int unused, boolean unusedFlag)
    {
        this.image = Rng.loadImage(imageId, false);

        this.fontData = new byte[1][];

        for(int i = 0; i < 1; ++i)
        {
            this.fontData[i] = Rng.readBytes(dataId);
        }

        this.lastIndex = 0;
        this.font = TextRenderer2.createFont(this.image, this.fontData[this.lastIndex]);

        // Activation must come before getLineHeight and getAscent, because those read whatever
        // font the renderer currently holds.
        this.activate();
        this.height = TextRenderer2.getLineHeight();
        // Half the ascent, rounded up: an ascent of 11 gives (11 + 1) >> 1 = 6, which the draw
        // methods add to y.
        this.spacing = TextRenderer2.getAscent() + 1 >> 1;
        if(this.font == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    final int measureText(ByteText text)
    {
        this.activate();
        return TextRenderer2.measureText(text);
    }

    final int measureTextAt(ByteText text, int start, int end)
    {
        this.activate();
        return TextRenderer2.measureAt(text, start, end);
    }

    final void drawText(ClipCanvas canvas, ByteText text, int x, int y)
    {
        this.activate();
        // Callers pass coordinates relative to the canvas; both axes are shifted by its origin
        // here.
        x += canvas.originX;
        TextRenderer2.drawText(text, x, y + this.spacing + canvas.originY, 0);
    }

    final void drawTextBounded(ClipCanvas canvas, ByteText text, int start, int end, int x, int y)
    {
        this.activate();
        x += canvas.originX;
        TextRenderer2.drawString(text, start, end, x, y + this.spacing + canvas.originY, 0);
    }

    final int getHeight()
    {
        return this.height;
    }
}
