/*
 * Wraps an lcdui Image and draws it through a Painter's Graphics. Loading resolves the name,
 * adding ".png" when it has no dot, fetches the bytes through Serialization.loadResource and
 * decodes them in setImage. A missing resource is reported to GameCore.fatal, while a decode error
 * is ignored. The drawing helpers build flips, tiling and fixed placement from drawRegion and
 * drawImage.
 */
package unnamed;

public class SpriteImage
{
    public javax.microedition.lcdui.Image image;

    public static SpriteImage load(String path)
    {
        SpriteImage sprite = new SpriteImage();
        sprite.loadImage(path);
        return sprite;
    }

    /**
     * Adds ".png" only when the path contains no dot anywhere: "icons/arrow" becomes
     * "icons/arrow.png", while "a.b/c" stays as it is.
     */
    public static LazyString resolvePath(String path)
    {
        LazyString name = new LazyString();
        name.setText(path);
        if(name.indexOf('.') == -1)
            name.appendString(".png");
        return name;
    }

    public final void loadImage(String path)
    {
        LazyString name;
        ByteBlock block;
        if((block = Serialization.loadResource(
                (name = resolvePath(path)).toNativeString())) == null) {
            GameCore.fatal("Could not load image: " +
                              name.toNativeString());
            return;
        } else {
            setImage(block);
            return;
        }
    }

    public final void setImage(ByteBlock block)
    {
        // For the two listed config values, a garbage collection runs before decoding. A decode
        // exception is swallowed and image keeps its old value, which is null on a fresh sprite.
        try {
            LazyString config;
            if((config = GameCore.getInstance().getConfig()) != null
               && (config.equalsText("SKU_V3")
                   || config.equalsText("SKU_V300")))
                System.gc();
            image = javax.microedition.lcdui.Image.createImage(
                    block.data, 0, block.length);
            return;
        } catch(Exception exception) {
            return;
        }
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    public void draw(Painter painter, int x, int y)
    {
        // Anchor 20 is TOP|LEFT, so (x, y) is the top-left corner.
        painter.graphics.drawImage(image, x, y, 20);
    }

    public void drawFixed(Painter painter, int x, int y)
    {
        // Always draws at (160, 30) with anchor 17, TOP|HCENTER, so the top edge is centred
        // horizontally on that point.
        painter.graphics.drawImage(image, 160, 30, 17);
    }

    public void drawRegion(Painter painter, int x, int y,
                           int srcX, int srcY, int w, int h)
    {
        drawRegionTransformed(painter, x, y, srcX, srcY, w, h, 0);
    }

    public final void drawRegionTransformed(Painter painter, int x, int y,
                                       int srcX, int srcY, int w, int h,
                                       int transform)
    {
        // An anchor of 0 is treated as top-left by drawRegion.
        painter.graphics.drawRegion(
                image, srcX, srcY, w, h, transform, x, y, 0);
    }

    /**
     * Walks columns left to right and rows top to bottom, trimming the last tile to what remains;
     * a 16-pixel tile over width 40 gives columns of 16, 16 and 8. Tiles that end at or before the
     * clip's left or top edge, or start past its right or bottom edge, are skipped, and the test
     * uses the full tile size.
     */
    public final void tileFill(Painter painter, int x, int y,
                          int totalWidth, int totalHeight)
    {
        int clipX = painter.graphics.getClipX();
        int clipY = painter.graphics.getClipY();
        int clipWidth = painter.graphics.getClipWidth();
        int clipHeight = painter.graphics.getClipHeight();
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        int tileW = getWidth();
        int tileH = getHeight();
        int step;
        for(; totalWidth > 0; totalWidth -= step) {
            step = Math.min(tileW, totalWidth);
            int visible = 1;
            if((x + tileW) <= clipX)
                visible = 0;
            if(x > clipRight)
                visible = 0;
            if(visible != 0) {
                int rowY = y;
                int stepH;
                for(int remainH = totalHeight;
                    remainH > 0; remainH -= stepH) {
                    stepH = Math.min(tileH, remainH);
                    int visibleY = 1;
                    if((rowY + tileH) <= clipY)
                        visibleY = 0;
                    if(rowY > clipBottom)
                        visibleY = 0;
                    if(visibleY != 0)
                        drawRegion(painter, x, rowY, 0, 0, step, stepH);
                    rowY += stepH;
                }
            }
            x += step;
        }
    }

    /**
     * Builds a horizontal flip from one-pixel columns: output column i comes from source column
     * width-1-i. For width 3, source columns 2, 1 and 0 land at x, x+1 and x+2, at the cost of one
     * drawRegion per column.
     */
    public void drawMirroredH(Painter painter, int x, int y)
    {
        int width = getWidth();
        int height = getHeight();
        for(int i = 0; i < width; i++)
            drawRegion(painter, x + i, y, (width - i) - 1, 0, 1, height);
    }

    /**
     * Same flip done vertically, one row at a time, with row i taken from source row height-1-i.
     */
    public void drawMirroredV(Painter painter, int x, int y)
    {
        int width = getWidth();
        int height = getHeight();
        for(int i = 0; i < height; i++)
            drawRegion(painter, x, y + i, 0, (height - i) - 1, width, 1);
    }

}
