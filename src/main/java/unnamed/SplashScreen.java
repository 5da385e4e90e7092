package unnamed;

/**
 * Base of the button menus: a column of ButtonWidgets over a background, moved through with up and
 * down; also holds the background, gradient and text-box painters the other screens share.
 */
abstract class SplashScreen extends EventAdapter
{
    static final int backgroundColor = 0xF8FCFC;

    ButtonWidget[] items;
    int itemCount;
    int selectedIndex;
    LazyString title;
    SpriteImage background;

    /**
     * Creates the itemCount buttons in items; the title screens (true) show the splash
     * background, the others the plain one, or splash_b2 where NICE_BG asks for it.
     */
    void loadResources(boolean splash)
    {
        // items must already have room for itemCount buttons.
        for (int i = 0; i < itemCount; i++) {
            items[i] = new ButtonWidget();
        }
        ImageCache cache = GameCanvas2.instance.imageMgr;
        if (splash) {
            background = cache.getImage("splash_b.png");
        } else if (GameCanvas2.instance.niceBackground) {
            background = cache.getImage("splash_b2.png");
        } else {
            background = null;
        }
    }

    public void onCreate()
    {
        loadResources(false);
    }

    public void onPaint(Painter painter)
    {
        drawBackground(painter, background, backgroundColor);
        if (title != null) {
            BitmapFont font = GameCanvas2.instance.defaultFont;
            ByteText text = title.asBytes();
            font.drawText(painter, text, (320 - font.measureWidth(text)) / 2, 12);
        }
        for (int i = 0; i < itemCount; i++) {
            items[i].paint(painter);
        }
    }

    /** Up (1, 50) and down (6, 56) move the highlight over the visible buttons, wrapping round. */
    public void onKeyDown(int key)
    {
        int step;
        if (key == 1 || key == 50) {
            // Adding itemCount - 1 steps back one without a negative remainder, e.g. with 3 items,
            // 0 goes to 2.
            step = itemCount - 1;
        } else if (key == 6 || key == 56) {
            step = 1;
        } else {
            return;
        }
        items[selectedIndex].selected = false;
        // At least one button must be visible, or this loop never ends; an itemCount of 0 throws
        // on up or down.
        do {
            selectedIndex = (selectedIndex + step) % itemCount;
        } while (!items[selectedIndex].visible);
        items[selectedIndex].selected = true;
    }

    /** Fills the 320x240 screen with color, then draws image centred on it when there is one. */
    static void drawBackground(Painter painter, SpriteImage image, int color)
    {
        painter.setColor(color);
        // The whole screen is cleared each paint, so nothing from a previous screen shows through.
        painter.fillRect(0, 0, 320, 240);
        if (image != null) {
            image.draw(painter, (320 - image.getWidth()) / 2, (240 - image.getHeight()) / 2);
        }
    }

    /** Blends from topColor to bottomColor, one line per row. */
    static void drawGradient(Painter painter, int topColor, int bottomColor, int x, int y, int width, int height)
    {
        // Each row mixes the three 8-bit channels linearly; a height of 0 draws nothing.
        for (int row = 0; row < height; row++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int top = topColor >> shift & 255;
                int bottom = bottomColor >> shift & 255;
                // Multiplying before dividing keeps precision, e.g. from 0 to 255 over 4 rows row
                // 2 gets 127; the last row stops short of bottomColor.
                color |= (top + (bottom - top) * row / height) << shift;
            }
            painter.setColor(color);
            painter.fillRect(x, y + row, width, 1);
        }
    }

    /**
     * Draws text wrapped to width in a framed box centred on x 160, from y down; returns the y
     * below the text.
     */
    static int drawTextBlock(Painter painter, BitmapFont font, int width, ByteText text, int y, int unused)
    {
        int height = font.textHeight(text, width);
        int boxWidth = font.maxLineWidth(text, width) + 8;
        // The box is centred on x 160, with 4 pixels on each side and 2 above and below.
        int boxX = 160 - boxWidth / 2;
        painter.setColor(0xFFFFFF);
        painter.fillRect(boxX, y - 2, boxWidth, height + 4);
        painter.setColor(0);
        painter.graphics.drawRect(boxX, y - 2, boxWidth, height + 4);
        font.alignment = 2;
        font.drawTextAligned(painter, text, 160 - width / 2, y, width);
        font.alignment = 0;
        // The y returned leaves out the 2 pixel frame below the text.
        return y + height;
    }
}
