// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// the flip and rotate manipulations are drawn with MIDP 2.0's Graphics.drawRegion, which keeps the clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;

    public static final int FLIP_VERTICAL = 16384;

    public static final int ROTATE_90 = 90;

    public static final int ROTATE_180 = 180;

    public static final int ROTATE_270 = 270;

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /** Draws the image turned by the manipulation; the Nokia anchor 0 stands for top left. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform;
        switch (manipulation) {
        case FLIP_HORIZONTAL:
            transform = Sprite.TRANS_MIRROR;
            break;
        case FLIP_VERTICAL:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
        case FLIP_HORIZONTAL | FLIP_VERTICAL:
        case ROTATE_180:
            transform = Sprite.TRANS_ROT180;
            break;
        case ROTATE_90:
            transform = Sprite.TRANS_ROT270;
            break;
        case ROTATE_270:
            transform = Sprite.TRANS_ROT90;
            break;
        // Other values, such as a rotation combined with a flip, draw unturned here, whereas
        // Nokia's applies them.
        default:
            transform = Sprite.TRANS_NONE;
            break;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Draws 4444 ARGB pixels (unturned) through drawRGB. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format)
    {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 15 : 15;
                argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8
                        | (p & 15) * 17;
            }
        }
        // Ignores manipulation and format, whereas Nokia's applies both.
        graphics.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
